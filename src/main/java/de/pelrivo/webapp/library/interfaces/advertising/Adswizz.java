/*
 * Single-method contract taking the user's Adswizz consent flag with a Context.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;

/**
 * Adswizz SDK.
 */
public interface Adswizz {

    void setUserConsent(Context context, boolean userConsent);
}
