/*
 * Implements FirebaseAnalytics with no effect: every method returns without using its arguments,
 * nothing is stored or sent, and isEnabled is false.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;
import android.os.Bundle;

/**
 * No-op implementation of FirebaseAnalytics
 */
public class FirebaseAnalyticsEmptyImpl implements FirebaseAnalytics {

    @Override
    public void init(Context context) {

    }

    @Override
    public void clean() {

    }

    @Override
    public void setFirebaseDoNotTrack(Context context, boolean doNotTrack) {

    }

    /**
     * The event name and the extras Bundle are not read.
     */
    @Override
    public void trackEvent(String event, Bundle extras) {

    }

    @Override
    public void onStreamStart(String stream) {

    }

    @Override
    public void onStreamStop(String stream) {

    }

    @Override
    public void onStreamStartCar(String stream) {

    }

    @Override
    public void onStreamStopCar(String stream) {

    }

    /**
     * False in every case, since init stores nothing that could turn it on.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }
}
