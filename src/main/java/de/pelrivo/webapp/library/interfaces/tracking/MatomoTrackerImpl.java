/*
 * Implements MatomoTracker with no effect: each method ignores its arguments and keeps no state,
 * and the two methods with a boolean result return false.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * No-op implementation of MatomoTracker
 */
public class MatomoTrackerImpl implements MatomoTracker {

    @Override
    public void init(Context context) {

    }

    @Override
    public void onMatomoBaseConfigUpdated() {

    }

    /**
     * False: no install is recorded or reported.
     */
    @Override
    public boolean onAppInstalled(Context context) {
        return false;
    }

    @Override
    public void onAppOpened(Context context) {

    }

    @Override
    public void onAndroidAutoOpened() {

    }

    @Override
    public void onTrackStatus(Context context, boolean isTracking) {

    }

    @Override
    public void onPushNotificationClicked(Context context, String notificationId) {

    }

    /**
     * False: the event map is neither read nor sent.
     */
    @Override
    public boolean matomoEvent(Map<String, Object> event) {
        return false;
    }

    /**
     * No page view is recorded; activity, title and path are unused.
     */
    @Override
    public void matomoPageView(Activity activity, String title, String path) {

    }

    /**
     * Does nothing, like the id-only onStreamStart overload further down.
     */
    @Override
    public void onStreamStart(String streamId, String streamName, String streamUrl, Float timeStamp) {

    }

    @Override
    public void onStreamStartCar(String streamId, String streamName) {

    }

    @Override
    public void onStreamStop(String streamId, String streamName, String streamUrl, Float timeStamp) {

    }

    @Override
    public void onStreamStopCar(String streamId, String streamName) {

    }

    @Override
    public void onStreamDownloadCompleted() {

    }

    @Override
    public void onStreamDownloadFailed() {

    }

    @Override
    public void clean() {

    }

    /**
     * Id-only overloads of onStreamStart and onStreamStop, also empty.
     */
    @Override
    public void onStreamStart(String streamId) {

    }

    @Override
    public void onStreamStop(String streamId) {

    }
}
