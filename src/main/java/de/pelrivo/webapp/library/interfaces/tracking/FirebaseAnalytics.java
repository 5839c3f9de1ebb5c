/*
 * Analytics tracker contract: named events with Bundle extras, plus stream starts and stops
 * reported separately for car playback.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;
import android.os.Bundle;

/**
 * Tracking contract for Firebase Analytics events and streams.
 */
public interface FirebaseAnalytics {

    /**
     * DynamicLoader instantiates this class reflectively, then calls init; on failure the
     * Application keeps its default.
     */
    String IMPL_CLASS_NAME = "de.pelrivo.analytics_firebase.FirebaseAnalyticsImpl";

    void init(Context context);

    /**
     * Reset
     */
    void clean();

    void setFirebaseDoNotTrack(Context context, boolean doNotTrack);

    void trackEvent(String event, Bundle extras);

    void onStreamStart(String stream);

    void onStreamStop(String stream);

    void onStreamStartCar(String stream);

    void onStreamStopCar(String stream);

    boolean isEnabled();
}
