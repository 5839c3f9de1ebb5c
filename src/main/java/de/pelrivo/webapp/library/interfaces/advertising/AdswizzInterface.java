/*
 * Contract for Adswizz: a consent setter, an enabled flag and a listener id.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;

/**
 * Adswizz advertising.
 */
public interface AdswizzInterface {

    void setUserConsent(Context context, boolean userConsent);

    boolean isAdswizzEnabled();

    String getListenerId();
}
