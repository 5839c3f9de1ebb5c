/*
 * Single-method contract taking the user's Adex consent flag with a Context.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * Adex tracking.
 */
public interface AdexInterface {

    void setUserConsent(Context context, boolean userConsent);
}
