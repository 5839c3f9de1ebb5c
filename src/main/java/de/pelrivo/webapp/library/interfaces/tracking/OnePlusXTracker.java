/*
 * Contract for passing 1PlusX consent with a Context, plus a reset.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * 1PlusX tracking.
 */
public interface OnePlusXTracker {

    void setUserConsent(Context context, boolean userConsent);

    /**
     * Reset
     */
    void clean();
}
