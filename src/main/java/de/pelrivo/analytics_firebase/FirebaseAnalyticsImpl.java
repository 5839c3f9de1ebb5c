/*
 * Implements the web app library's FirebaseAnalytics interface by forwarding each call to the
 * single shared FirebaseTrackingHelper instance. Stream events pass null extras, so the helper
 * builds a fresh Bundle for each one.
 */
package de.pelrivo.analytics_firebase;

import android.content.Context;
import android.os.Bundle;

import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalytics;

public class FirebaseAnalyticsImpl implements FirebaseAnalytics {
    @Override
    public void init(Context context) {
        FirebaseTrackingHelper.getInstance().init(context);
    }


    @Override
    public void clean() {
        FirebaseTrackingHelper.getInstance().clean();
    }


    /**
     * The flag is inverted: doNotTrack true becomes consentGranted false, which turns collection
     * off and denies all four consent types.
     */
    @Override
    public void setFirebaseDoNotTrack(Context context, boolean doNotTrack) {
        FirebaseTrackingHelper.getInstance().setFirebaseAnalyticsConsent(context, !doNotTrack);
    }


    @Override
    public void trackEvent(String event, Bundle extras) {
        FirebaseTrackingHelper.getInstance().trackEvent(event, extras);
    }


    /**
     * A null extras bundle makes the helper create an empty Bundle before adding the stream name.
     */
    @Override
    public void onStreamStart(String stream) {
        FirebaseTrackingHelper.getInstance().onStreamStart(stream, null);
    }


    @Override
    public void onStreamStop(String stream) {
        FirebaseTrackingHelper.getInstance().onStreamStop(stream, null);
    }

    @Override
    public void onStreamStartCar(String stream) {
        FirebaseTrackingHelper.getInstance().onStreamStartCar(stream, null);
    }


    @Override
    public void onStreamStopCar(String stream) {
        FirebaseTrackingHelper.getInstance().onStreamStopCar(stream, null);
    }


    /**
     * Always true, even before init or after consent is withdrawn.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }
}
