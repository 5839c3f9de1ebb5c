package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;
import android.content.Context;

import de.pelrivo.webapp.library.interfaces.tracking.data.MatomoMediaEvent;

import java.util.Map;

/**
 * Interface for Tracking Events and PageViews to MATOMO
 *
 */
public interface MatomoTracker {
    /**
     * Tracking contract for events, page views, app lifecycle and streams.
     */
    String TAG = "MatomoTracker";

    /**
     * Key names for the entries of an event map.
     */
    String KEY_NAME = "name";
    String KEY_VALUE = "value";
    String KEY_ACTION = "action";
    String KEY_CATEGORY = "category";

    void init(Context context);

    void onMatomoBaseConfigUpdated();

    /**
     * onAppInstalled helper method when app launched first
     * @return bool for trackingStatus if tracked
     */
    boolean onAppInstalled(Context context);

    /**
     * onAppOpened helper method when app is opened not from a push notification
     */
    void onAppOpened(Context context);

    /**
     * onAndroidAutoOpened
     */
    void onAndroidAutoOpened();

    /**
     * Reports whether tracking is switched on or off.
     */
    void onTrackStatus(Context context, boolean isTracking);

    /**
     * pushNotificationClicked
     *
     * @param notificationId id of the clicked notification
     */
    void onPushNotificationClicked(Context context, String notificationId);

    /**
     * sendMatomoEvent Matomo event
     */
    boolean matomoEvent(Map<String, Object> event);

    /**
     * sendMatomoPageView Matomo pageview
     */
    void matomoPageView(Activity activity, String title, String path);

    /**
     * @param streamId
     * @param streamName
     * @param streamUrl
     * @param timeStamp media current position
     */
    void onStreamStart(String streamId, String streamName, String streamUrl, Float timeStamp);

    /**
     * @param streamId
     * @param streamName
     */
    void onStreamStartCar(String streamId, String streamName);

    /**
     * @param streamId
     * @param streamName
     * @param streamUrl
     * @param timeStamp  media current position
     */
    void onStreamStop(String streamId, String streamName, String streamUrl, Float timeStamp);


    /**
     * @param streamId
     * @param streamName
     */
    void onStreamStopCar(String streamId, String streamName);

    /**
     * Callbacks with no arguments for the outcome of a stream download.
     */
    void onStreamDownloadCompleted();

    void onStreamDownloadFailed();

    /**
     * Reset
     */
    void clean();

    /**
     * @deprecated
     * @param streamId
     */
    @Deprecated
    void onStreamStart(String streamId);
    /**
     * @deprecated
     * @param streamId
     */
    @Deprecated
    void onStreamStop(String streamId);

    /**
     * Default bodies do nothing, so implementations only override the media callbacks they need.
     */
    default void onMediaStartEvent(MatomoMediaEvent matomoMediaEvent) {

    }

    default void onMediaStopEvent() {

    }
}
