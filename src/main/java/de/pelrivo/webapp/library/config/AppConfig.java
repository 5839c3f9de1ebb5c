/*
 * Reads three live-stream switches for the media notification from bool resources once, in the
 * constructor, and hands them out through getters; the values stay fixed for the object's life.
 */
package de.pelrivo.webapp.library.config;

import android.content.Context;

import de.pelrivo.webapp.library.R;

/**
 * The app's switches for the media notification, read once from bool resources.
 */
public class AppConfig {

    private final boolean notificationFastFwdAndRewindForSeekableLiveStreams;
    private final boolean notificationPauseForLiveStreams;
    private final boolean stopIconForLiveStreamsWithPauseAction;

    /**
     * Each value is resolved for the resource configuration current at construction, so a later
     * configuration change is only seen by a new AppConfig.
     */
    public AppConfig(Context context) {
        notificationFastFwdAndRewindForSeekableLiveStreams = context.getResources().getBoolean(R.bool.show_notification_fast_fwd_and_rewind_for_seekable_live_streams);
        notificationPauseForLiveStreams = context.getResources().getBoolean(R.bool.show_notification_pause_for_live_streams);
        stopIconForLiveStreamsWithPauseAction = context.getResources().getBoolean(R.bool.show_stop_icon_for_live_streams_with_pause_action);
    }

    public boolean showNotificationFastFwdAndRewindActionsForSeekableLiveStreams() {
        return notificationFastFwdAndRewindForSeekableLiveStreams;
    }

    public boolean showNotificationPauseForLiveStreams() {
        return notificationPauseForLiveStreams;
    }

    public boolean showStopIconForLiveStreamsWithPauseAction() {
        return stopIconForLiveStreamsWithPauseAction;
    }
}
