/*
 * Contract for Quantyoo consent, an enabled flag and the Quantyoo user id.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * Quantyoo tracking.
 */
public interface QuantyooTracking {

    void setUserConsent(Context context, boolean userConsent);

    boolean isEnabled();

    String getQuantyooUserId();
}
