/*
 * Implements OnePlusXTracker with no effect: consent is ignored, and clean has no state to reset.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * No-op implementation of OnePlusXTracker
 */
public class OnePlusXTrackerEmptyImpl implements OnePlusXTracker {

    @Override
    public void setUserConsent(Context context, boolean userConsent) {

    }

    @Override
    public void clean() {

    }
}
