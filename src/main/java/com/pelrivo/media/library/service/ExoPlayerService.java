/*
 * Runs a bound service that owns one ExoPlayer and one MediaSessionCompat, both made in onCreate
 * and released in onDestroy, and hands itself to in-process clients through LocalBinder. Clients
 * drive playback, tuning, positions and the queue through the public methods, most of which either
 * pass straight to the player or read it back. Player events enter through playerListener, which
 * first calls onPlayerChanged to refresh the previous-state pair, the current item's progress and
 * the session's playback state, then fans them out to the registered listeners. Media buttons
 * reach mediaSessionCallback from the session or from onStartCommand and map onto the same
 * transport methods. Going to the foreground uses the builder passed to updateNotificationBuilder,
 * so that call comes first.
 */
package com.pelrivo.media.library.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.pelrivo.media.library.service.abstraction.KonsolePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound playback service over one media3 ExoPlayer. The playlist queue is the player's media item
 * list, each item carrying its MediaInfos as tag. While a custom KonsolePlayer is set, every player
 * call goes to it instead.
 */
public class ExoPlayerService extends Service {
    private static final String TAG = "ExoPlayerService";

    /**
     * Only metadataReceiver listens for this action, and it is registered as not exported, so
     * broadcasts from other apps do not reach it.
     */
    private static final String METADATA_UPDATE_ACTION = "com.pelrivo.mediasession.metadata.update";
    // MediaNotification posts under this id on this channel, so the foreground notification is its.
    private static final int NOTIFICATION_ID = 1;
    /**
     * Sent with every state that updateSessionPlaybackState publishes, so session controllers know
     * which commands they may offer.
     */
    private static final long SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO;

    private final IBinder binder = new LocalBinder();
    private ExoPlayer exoPlayer;
    private MediaSessionCompat mediaSession;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Null means the ExoPlayer path; a non-null value takes over every delegating method at once.
     */
    private KonsolePlayer customPlayer;
    /**
     * Copy-on-write lets a listener unregister itself inside a callback: each loop walks a
     * snapshot, so no ConcurrentModificationException arises.
     */
    private final List<ExoPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ExoVideoPlayerListener> videoListeners = new CopyOnWriteArrayList<>();
    private PlayerAnalyticsListener analyticsListener;
    private PlayerTimelineListener timelineListener;
    /**
     * lastState and lastPlayWhenReady hold the pair onPlayerChanged saw most recently;
     * previousPlaybackState holds the pair before that.
     */
    private int lastState = Player.STATE_IDLE;
    private boolean lastPlayWhenReady = false;
    private Pair<Integer, Boolean> previousPlaybackState = new Pair<>(Player.STATE_IDLE, false);
    // The item that last left the current slot, so its progress can still be looked up by id.
    private MediaInfos previousMediaInfos;

    /**
     * The binder returns this object itself, so it is only usable by clients in the same process.
     */
    public class LocalBinder extends Binder {
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

    /**
     * The order matters: updateSessionPlaybackState reads exoPlayer and writes mediaSession, so
     * both must exist first, and the receiver writes to the session, so it is registered last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        exoPlayer = new ExoPlayer.Builder(this).build();
        exoPlayer.addListener(playerListener);
        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setActive(true);
        // Publishes an initial session state; the fresh player is idle, so this is STOPPED at
        // position 0.
        updateSessionPlaybackState();
        ContextCompat.registerReceiver(this, metadataReceiver, new IntentFilter(METADATA_UPDATE_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media buttons (MediaButtonReceiver forwards the notification's actions here) go straight to
        // the session callback in this process.
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            mediaSessionCallback.onMediaButtonEvent(intent);
        // Without a builder the service stays in the background; startPlayerForegroundService has
        // no such check and needs the builder set.
        if (notificationBuilder != null)
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        // NOT_STICKY: if the system kills the process, the service is not recreated without a new
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The receiver is unregistered before the session is released, since its handler writes to
        // mediaSession.
        unregisterReceiver(metadataReceiver);
        mediaSession.release();
        exoPlayer.release();
        super.onDestroy();
    }

    /**
     * Hands out the ExoPlayer even while a custom player is set, so calls made on it go around the
     * delegation.
     */
    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    public void setNewCustomPlayer(KonsolePlayer playerImplementation) {
        customPlayer = playerImplementation;
    }

    public void resetToDefaultPlayer() {
        customPlayer = null;
    }

    // Transport

    public void preparePlayer() {
        if (customPlayer != null) { customPlayer.prepare(); return; }
        exoPlayer.prepare();
    }

    public void play(boolean isPreviousPlaylistItem) {
        if (customPlayer != null) { customPlayer.play(isPreviousPlaylistItem); return; }
        Log.d(TAG, "play :: previous playlist item = " + isPreviousPlaylistItem);
        // After stop() the player is IDLE, so a later play re-prepares the current item before
        // playing it; a READY or BUFFERING player is played directly.
        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE)
            exoPlayer.prepare();
        exoPlayer.play();
    }

    public void pause() {
        if (customPlayer != null) { customPlayer.pause(); return; }
        exoPlayer.pause();
    }

    public void pause(boolean isPreviousPlaylistItem) {
        if (customPlayer != null) { customPlayer.pause(isPreviousPlaylistItem); return; }
        // On the ExoPlayer path the flag is only logged; it does not change how the player pauses.
        Log.d(TAG, "pause :: previous playlist item = " + isPreviousPlaylistItem);
        exoPlayer.pause();
    }

    public void resume() {
        if (customPlayer != null) { customPlayer.resume(); return; }
        exoPlayer.play();
    }

    public void stop() {
        if (customPlayer != null) { customPlayer.stop(); return; }
        // stop() on the default path is stop(false), which keeps the current position.
        stop(false);
    }

    public void stop(boolean resetSourcePosition) {
        if (customPlayer != null) { customPlayer.stop(resetSourcePosition); return; }
        // stop leaves the player IDLE with the queue intact; the optional seek returns the current
        // item to its default position, and the foreground notification is removed while the
        // service itself keeps running.
        exoPlayer.stop();
        if (resetSourcePosition)
            exoPlayer.seekToDefaultPosition();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    public void goLive() {
        if (customPlayer != null) { customPlayer.goLive(); return; }
        // For a live window the default position lies near the live edge, so this jumps back to
        // live.
        exoPlayer.seekToDefaultPosition();
    }

    /**
     * Seeks seekTime ms forward or back from the current position, never before 0.
     */
    public void seek(boolean forward, int seekTime) {
        if (customPlayer != null) { customPlayer.seek(forward, seekTime); return; }
        // From 3000 ms, back by 5000 gives max(0, -2000) = 0; forward by 5000 gives 8000.
        exoPlayer.seekTo(Math.max(0, exoPlayer.getCurrentPosition() + (forward ? seekTime : -seekTime)));
    }

    public void seekToUnixTimeStampMs(long unixTimeStampMs) {
        if (customPlayer != null) { customPlayer.seekToUnixTimeStampMs(unixTimeStampMs); return; }
        Timeline.Window window = getCurrentWindow();
        // Converts wall-clock time to a window position: with a window starting at 1,000,000 ms, a
        // target of 1,030,000 seeks to 30,000. Without a timeline or a window start time, nothing
        // happens.
        if (window != null && window.windowStartTimeMs != C.TIME_UNSET)
            exoPlayer.seekTo(unixTimeStampMs - window.windowStartTimeMs);
    }

    // State

    public int getPlaybackState() {
        if (customPlayer != null) return customPlayer.getPlaybackState();
        return exoPlayer.getPlaybackState();
    }

    public boolean getPlayWhenReady() {
        if (customPlayer != null) return customPlayer.getPlayWhenReady();
        return exoPlayer.getPlayWhenReady();
    }

    /**
     * The (playback state, playWhenReady) pair before the last change of either.
     */
    public Pair<Integer, Boolean> getPreviousPlaybackState() {
        if (customPlayer != null) return customPlayer.getPreviousPlaybackState();
        // Reflects the pairs as onPlayerChanged last recorded them, not a fresh read of the
        // player.
        return previousPlaybackState;
    }

    public boolean isPlaying() {
        if (customPlayer != null) return customPlayer.isPlaying();
        return exoPlayer.isPlaying();
    }

    public boolean isBuffering() {
        if (customPlayer != null) return customPlayer.isBuffering();
        // Reads the state only, so it reports buffering whether or not playWhenReady is set.
        return exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public boolean isLoading() {
        if (customPlayer != null) return customPlayer.isLoading();
        return exoPlayer.isLoading();
    }

    public boolean isLiveStream() {
        if (customPlayer != null) return customPlayer.isLiveStream();
        return exoPlayer.isCurrentMediaItemLive();
    }

    public boolean canSeek() {
        if (customPlayer != null) return customPlayer.canSeek();
        return exoPlayer.isCurrentMediaItemSeekable();
    }

    // Tuning

    /**
     * Returns false, and changes nothing, for a speed that is not above 0.
     */
    public boolean setPlaybackSpeed(float playbackSpeed) {
        if (customPlayer != null) return customPlayer.setPlaybackSpeed(playbackSpeed);
        // A speed of 0 or below returns false with no change; withSpeed keeps the current pitch,
        // so 1.5 changes only the speed.
        if (playbackSpeed <= 0)
            return false;
        exoPlayer.setPlaybackParameters(exoPlayer.getPlaybackParameters().withSpeed(playbackSpeed));
        return true;
    }

    /**
     * Returns false, and changes nothing, for a pitch that is not above 0.
     */
    public boolean setPlaybackPitch(float playbackPitch) {
        if (customPlayer != null) return customPlayer.setPlaybackPitch(playbackPitch);
        if (playbackPitch <= 0)
            return false;
        PlaybackParameters parameters = exoPlayer.getPlaybackParameters();
        // Keeps the current speed and replaces only the pitch.
        exoPlayer.setPlaybackParameters(new PlaybackParameters(parameters.speed, playbackPitch));
        return true;
    }

    public void setMaxBitrateForCurrentStream(int bitrate) {
        if (customPlayer != null) { customPlayer.setMaxBitrate(bitrate); return; }
        // One cap is set for both video and audio. It stays in the player's track selection
        // parameters, so later items are also held to it until it is set again.
        exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
                .setMaxVideoBitrate(bitrate).setMaxAudioBitrate(bitrate).build());
    }

    public PlaybackParameters getPlaybackParameters() {
        if (customPlayer != null) return customPlayer.getPlaybackParameters();
        return exoPlayer.getPlaybackParameters();
    }

    public void setVolume(float volume) {
        if (customPlayer != null) { customPlayer.setVolume(volume); return; }
        exoPlayer.setVolume(volume);
    }

    public float getVolume() {
        if (customPlayer != null) return customPlayer.getVolume();
        return exoPlayer.getVolume();
    }

    // Positions (ms) and live times (unix ms; C.TIME_UNSET when the stream has no wall-clock time)

    public long getCurrentPosition() {
        if (customPlayer != null) return customPlayer.getCurrentPosition();
        return exoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        if (customPlayer != null) return customPlayer.getDuration();
        return exoPlayer.getDuration();
    }

    public long getBufferedPosition() {
        if (customPlayer != null) return customPlayer.getBufferedPosition();
        return exoPlayer.getBufferedPosition();
    }

    public long getBufferedDuration() {
        if (customPlayer != null) return customPlayer.getBufferedDuration();
        // A length of buffered media ahead of the current position, unlike getBufferedPosition,
        // which is a position.
        return exoPlayer.getTotalBufferedDuration();
    }

    public long getCurrentLiveOffset() {
        if (customPlayer != null) return customPlayer.getCurrentLiveOffset();
        return exoPlayer.getCurrentLiveOffset();
    }

    public long getDefaultLivePosition() {
        if (customPlayer != null) return customPlayer.getDefaultLivePosition();
        Timeline.Window window = getCurrentWindow();
        // The position within the current window; TIME_UNSET while the timeline is empty.
        return window != null ? window.getDefaultPositionMs() : C.TIME_UNSET;
    }

    public long getCurrentStreamUnixTimeMs() {
        if (customPlayer != null) return customPlayer.getCurrentStreamUnixTimeMs();
        Timeline.Window window = getCurrentWindow();
        // The window's wall-clock time now, taken from the stream clock rather than from the
        // playback position.
        return window != null && window.windowStartTimeMs != C.TIME_UNSET ? window.getCurrentUnixTimeMs() : C.TIME_UNSET;
    }

    public long getCurrentPositionInUnixTimeMs() {
        if (customPlayer != null) return customPlayer.getCurrentPositionInUnixTimeMs();
        Timeline.Window window = getCurrentWindow();
        // Window start plus playback position, the reverse of seekToUnixTimeStampMs: a start of
        // 1,000,000 at position 30,000 gives 1,030,000.
        return window != null && window.windowStartTimeMs != C.TIME_UNSET
                ? window.windowStartTimeMs + exoPlayer.getCurrentPosition() : C.TIME_UNSET;
    }

    public long getDefaultLivePositionUnixTimeMs() {
        if (customPlayer != null) return customPlayer.getDefaultLivePositionUnixTimeMs();
        Timeline.Window window = getCurrentWindow();
        // Same as above, but with the window's default position in place of the current playback
        // position.
        return window != null && window.windowStartTimeMs != C.TIME_UNSET
                ? window.windowStartTimeMs + window.getDefaultPositionMs() : C.TIME_UNSET;
    }

    public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs() {
        if (customPlayer != null) return customPlayer.getCurrentStreamAndPositionUnixTimeMs();
        // The two values are read one after the other, not as one atomic snapshot.
        return new Pair<>(getCurrentStreamUnixTimeMs(), getCurrentPositionInUnixTimeMs());
    }

    public LiveStreamData getCurrentLiveStreamData() {
        if (customPlayer != null) return customPlayer.getCurrentLiveStreamData();
        // These getters run on the ExoPlayer path, since a custom player has already returned
        // above.
        return new LiveStreamData(isLiveStream(), getCurrentLiveOffset(), getCurrentStreamUnixTimeMs(),
                getCurrentPositionInUnixTimeMs());
    }

    @Nullable
    private Timeline.Window getCurrentWindow() {
        Timeline timeline = exoPlayer.getCurrentTimeline();
        // An empty timeline has no window at the current index, so null is returned instead of
        // calling getWindow.
        if (timeline.isEmpty())
            return null;
        // A new Window is filled on each call, so callers may keep the result without it changing
        // under them.
        return timeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), new Timeline.Window());
    }

    // Listeners

    public void registerListener(ExoPlayerListener listener) {
        if (customPlayer != null) { customPlayer.registerListener(listener); return; }
        // Duplicates are ignored, judged by equals, so a listener registered twice still hears
        // each event once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void unregisterListener(ExoPlayerListener listener) {
        if (customPlayer != null) { customPlayer.unregisterListener(listener); return; }
        listeners.remove(listener);
    }

    public void registerVideoListener(ExoVideoPlayerListener listener) {
        if (customPlayer != null) { customPlayer.registerVideoListener(listener); return; }
        if (!videoListeners.contains(listener))
            videoListeners.add(listener);
    }

    public void unregisterVideoListener(ExoVideoPlayerListener listener) {
        if (customPlayer != null) { customPlayer.unregisterVideoListener(listener); return; }
        videoListeners.remove(listener);
    }

    public void setAnalyticsListener(PlayerAnalyticsListener listener) {
        if (customPlayer != null) { customPlayer.setAnalyticsListener(listener); return; }
        // Only one analytics listener is held at a time: the previous one comes off the player
        // before the new one goes on.
        removeAnalyticsListener();
        analyticsListener = listener;
        exoPlayer.addAnalyticsListener(listener);
    }

    public void removeAnalyticsListener() {
        if (customPlayer != null) { customPlayer.removeAnalyticsListener(); return; }
        if (analyticsListener != null)
            exoPlayer.removeAnalyticsListener(analyticsListener);
        analyticsListener = null;
    }

    public void setPlayerTimelineListener(PlayerTimelineListener listener) {
        if (customPlayer != null) { customPlayer.setPlayerTimelineListener(listener); return; }
        // A single slot: setting another listener replaces this one, and only the held listener is
        // called from onTimelineChanged.
        timelineListener = listener;
    }

    public void removePlayerTimelineListener() {
        if (customPlayer != null) { customPlayer.removePlayerTimelineListener(); return; }
        timelineListener = null;
    }

    @Nullable
    public PlayerTimelineListener getPlayerTimelineListener() {
        if (customPlayer != null) return customPlayer.getPlayerTimelineListener();
        return timelineListener;
    }

    public void addPlayerListener(Player.Listener listener) {
        if (customPlayer != null) { customPlayer.addPlayerListener(listener); return; }
        // Goes straight onto the ExoPlayer beside playerListener, so it hears raw player events
        // without the service's own handling.
        exoPlayer.addListener(listener);
    }

    public void removePlayerListener(Player.Listener listener) {
        if (customPlayer != null) { customPlayer.removePlayerListener(listener); return; }
        exoPlayer.removeListener(listener);
    }

    // Media infos and the playlist queue

    /**
     * Makes the item the only one in the queue.
     */
    public void setCurrentMediaInfos(MediaInfos media) {
        if (customPlayer != null) { customPlayer.setCurrentMediaInfos(media); return; }
        // setMediaItem replaces the whole queue with this one item.
        exoPlayer.setMediaItem(toMediaItem(media));
    }

    /**
     * Makes the list the queue, starting at its first item.
     */
    public void setCurrentMediaInfos(List<MediaInfos> mediaList) {
        if (customPlayer != null) { customPlayer.setCurrentMediaInfos(mediaList); return; }
        exoPlayer.setMediaItems(toMediaItems(mediaList));
    }

    /**
     * Makes the list the queue, starting at the given item.
     */
    public void setCurrentMediaInfos(MediaInfos media, List<MediaInfos> mediaList) {
        if (customPlayer != null) { customPlayer.setCurrentMediaInfos(media, mediaList); return; }
        // indexOf compares with MediaInfos equality, which is not overridden, so media has to be
        // the very instance in mediaList; otherwise indexOf yields -1.
        exoPlayer.setMediaItems(toMediaItems(mediaList), mediaList.indexOf(media), C.TIME_UNSET);
    }

    @Nullable
    public MediaInfos getCurrentMediaInfos() {
        if (customPlayer != null) return customPlayer.getCurrentMediaInfos();
        // The MediaInfos is the tag stored by toMediaItem; null when the player has no current
        // item.
        return toMediaInfos(exoPlayer.getCurrentMediaItem());
    }

    public List<MediaInfos> getCurrentMediaInfosList() {
        if (customPlayer != null) return customPlayer.getCurrentMediaInfosList();
        return getPlaylistQueue();
    }

    /**
     * The queued item with this id, else the item that last left the current slot when its id
     * matches, else null.
     */
    @Nullable
    public MediaInfos getMediaInfos(String mediaId) {
        if (customPlayer != null) return customPlayer.getMediaInfos(mediaId);
        // Walks a freshly built queue in order, so with duplicate ids the first match wins; only
        // when no queued item matches is the item that last left the current slot checked.
        for (MediaInfos infos : getPlaylistQueue()) {
            if (infos.getMediaId().equals(mediaId))
                return infos;
        }
        if (previousMediaInfos != null && previousMediaInfos.getMediaId().equals(mediaId))
            return previousMediaInfos;
        return null;
    }

    @Nullable
    public MediaInfos getCurrentPlaylistItem() {
        if (customPlayer != null) return customPlayer.getCurrentPlaylistItem();
        return getCurrentMediaInfos();
    }

    /**
     * C.INDEX_UNSET while the queue is empty.
     */
    public int getCurrentPlaylistIndex() {
        if (customPlayer != null) return customPlayer.getCurrentPlaylistItemPosition();
        // With an empty queue this gives INDEX_UNSET rather than the player's index, which can
        // still read 0.
        return exoPlayer.getMediaItemCount() == 0 ? C.INDEX_UNSET : exoPlayer.getCurrentMediaItemIndex();
    }

    public List<MediaInfos> getPlaylistQueue() {
        if (customPlayer != null) return customPlayer.getPlaylistItems();
        // Builds a new list on each call, but its elements are the tag objects, so the progress
        // fields onPlayerChanged writes onto them show here.
        List<MediaInfos> queue = new ArrayList<>();
        for (int i = 0; i < exoPlayer.getMediaItemCount(); i++)
            queue.add(toMediaInfos(exoPlayer.getMediaItemAt(i)));
        return queue;
    }

    public MediaInfos getPlaylistItemAt(int position) {
        if (customPlayer != null) return customPlayer.getPlaylistItemAt(position);
        return toMediaInfos(exoPlayer.getMediaItemAt(position));
    }

    public int getPlaylistCount() {
        if (customPlayer != null) return customPlayer.getPlaylistItemsCount();
        return exoPlayer.getMediaItemCount();
    }

    public void playNext() {
        if (customPlayer != null) { customPlayer.playNext(); return; }
        exoPlayer.seekToNextMediaItem();
    }

    public void playPrevious() {
        if (customPlayer != null) { customPlayer.playPrevious(); return; }
        exoPlayer.seekToPreviousMediaItem();
    }

    public boolean hasNext() {
        if (customPlayer != null) return customPlayer.hasNext();
        return exoPlayer.hasNextMediaItem();
    }

    public boolean hasPrevious() {
        if (customPlayer != null) return customPlayer.hasPrevious();
        return exoPlayer.hasPreviousMediaItem();
    }

    public boolean isStartPlaylistItemPossible(int position) {
        if (customPlayer != null) return customPlayer.isPlaylistItemAvailable(position);
        // With three items, positions 0, 1 and 2 pass and 3 does not.
        return position >= 0 && position < exoPlayer.getMediaItemCount();
    }

    public void startSpecificPlaylistItem(int position) {
        if (customPlayer != null) { customPlayer.startPlaylistItemAt(position); return; }
        // Moves to the item's default position, then play(false) prepares it first when the player
        // is idle.
        exoPlayer.seekToDefaultPosition(position);
        play(false);
    }

    public void addToPlaylistQueue(MediaInfos item) {
        if (customPlayer != null) { customPlayer.addItemToPlaylist(item); return; }
        exoPlayer.addMediaItem(toMediaItem(item));
    }

    public void addToPlaylistQueue(int position, MediaInfos item) {
        if (customPlayer != null) { customPlayer.addItemToPlaylist(position, item); return; }
        exoPlayer.addMediaItem(position, toMediaItem(item));
    }

    public void addToPlaylistQueue(List<MediaInfos> items) {
        if (customPlayer != null) { customPlayer.addItemsToPlaylist(items); return; }
        exoPlayer.addMediaItems(toMediaItems(items));
    }

    public void addToPlaylistQueue(int position, List<MediaInfos> items) {
        if (customPlayer != null) { customPlayer.addItemsToPlaylist(position, items); return; }
        exoPlayer.addMediaItems(position, toMediaItems(items));
    }

    public void clearPlaylistQueue() {
        if (customPlayer != null) { customPlayer.clearPlaylistQueue(); return; }
        exoPlayer.clearMediaItems();
    }

    public void removeFromPlaylist(int index) {
        if (customPlayer != null) { customPlayer.removePlaylistItem(index); return; }
        exoPlayer.removeMediaItem(index);
    }

    public void movePlaylistItem(int fromIndex, int toIndex) {
        if (customPlayer != null) { customPlayer.movePlaylistItem(fromIndex, toIndex); return; }
        exoPlayer.moveMediaItem(fromIndex, toIndex);
    }

    private static MediaItem toMediaItem(MediaInfos infos) {
        // The MediaInfos rides along as the tag, which is how toMediaInfos and every queue reader
        // get it back from a MediaItem.
        return new MediaItem.Builder().setMediaId(infos.getMediaId()).setUri(infos.getUrl()).setTag(infos).build();
    }

    private static List<MediaItem> toMediaItems(List<MediaInfos> infosList) {
        List<MediaItem> items = new ArrayList<>();
        for (MediaInfos infos : infosList)
            items.add(toMediaItem(infos));
        return items;
    }

    @Nullable
    private static MediaInfos toMediaInfos(@Nullable MediaItem item) {
        // The cast relies on every queued item coming through toMediaItem; a null item or one
        // without localConfiguration gives null.
        return item != null && item.localConfiguration != null ? (MediaInfos) item.localConfiguration.tag : null;
    }

    // Session and notification

    public MediaSessionCompat.Token getMediaSessionToken() {
        if (customPlayer != null) return customPlayer.getMediaSessionToken();
        return mediaSession.getSessionToken();
    }

    /**
     * Starts this service and puts it in the foreground with the notification builder it was last
     * handed (updateNotificationBuilder).
     */
    public void startPlayerForegroundService() {
        if (customPlayer != null) { customPlayer.startForegroundService(); return; }
        // The service starts itself so it outlives unbinding, then goes to the foreground at once
        // with the stored builder.
        ContextCompat.startForegroundService(this, new Intent(this, ExoPlayerService.class));
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void updateNotificationBuilder(NotificationCompat.Builder builder) {
        notificationBuilder = builder;
    }

    public void updateMediaMetadata(MediaMetadata metadata) {
        Log.d(TAG, "updateMediaMetadata :: " + metadata.title);
        // Not passed to a custom player. The real bitmap wins; without it the placeholder is used,
        // and with neither the album art is null.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, metadata.coverURL)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        metadata.bitmap != null ? metadata.bitmap : metadata.placeholderBitmap)
                .build());
    }

    private void updateSessionPlaybackState() {
        // isPlaying wins, then BUFFERING, then READY maps to PAUSED, and IDLE or ENDED map to
        // STOPPED; for example, READY with playWhenReady false shows as PAUSED.
        int state = exoPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING
                : exoPlayer.getPlaybackState() == Player.STATE_BUFFERING ? PlaybackStateCompat.STATE_BUFFERING
                : exoPlayer.getPlaybackState() == Player.STATE_READY ? PlaybackStateCompat.STATE_PAUSED
                : PlaybackStateCompat.STATE_STOPPED;
        // Position and speed are sent with the state so controllers can move their progress on
        // between updates.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(SESSION_ACTIONS)
                .setState(state, exoPlayer.getCurrentPosition(), exoPlayer.getPlaybackParameters().speed).build());
    }

    // MediaNotification sends this while the player is not bound to the service.
    private final BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries only text, so both bitmaps are null and updateMediaMetadata
            // sets no album art bitmap.
            updateMediaMetadata(new MediaMetadata(intent.getStringExtra("metaTitle"),
                    intent.getStringExtra("metaArtist"), intent.getStringExtra("metaCover"), null, null, false));
        }
    };

    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the down event acts, so one press, sent as down and up, triggers one action; an
            // intent without a key event is not handled.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            Log.d(TAG, "onMediaButtonEvent :: " + event.getKeyCode());
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY: onPlay(); return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: onPause(); return true;
                case KeyEvent.KEYCODE_MEDIA_STOP: onStop(); return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND: onRewind(); return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: onFastForward(); return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT: onSkipToNext(); return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: onSkipToPrevious(); return true;
                // Keys not listed, such as play/pause toggles, are left to the base callback's own
                // handling.
                default: return super.onMediaButtonEvent(mediaButtonEvent);
            }
        }

        @Override
        public void onPlay() {
            // Uses play(false), so a stopped, idle player is prepared again before playing.
            play(false);
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onRewind() {
            // The player's seek increments are cut to int, and seek keeps the result at 0 or
            // above.
            seek(false, (int) exoPlayer.getSeekBackIncrement());
        }

        @Override
        public void onFastForward() {
            seek(true, (int) exoPlayer.getSeekForwardIncrement());
        }

        @Override
        public void onSkipToNext() {
            playNext();
        }

        @Override
        public void onSkipToPrevious() {
            playPrevious();
        }
    };

    /**
     * Keeps the previous (state, playWhenReady) pair, the current item's progress and the session's
     * playback state in step with the player.
     */
    private void onPlayerChanged() {
        int state = exoPlayer.getPlaybackState();
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        // The pair moves only on a real change: from (READY, true), a pause makes previous (READY,
        // true) and last (READY, false), and calls with no change leave both as they are.
        if (state != lastState || playWhenReady != lastPlayWhenReady) {
            previousPlaybackState = new Pair<>(lastState, lastPlayWhenReady);
            lastState = state;
            lastPlayWhenReady = playWhenReady;
        }
        MediaInfos current = toMediaInfos(exoPlayer.getCurrentMediaItem());
        if (current != null) {
            current.playProgressPosition = exoPlayer.getCurrentPosition();
            // An unknown duration (TIME_UNSET) does not overwrite a duration recorded earlier.
            if (exoPlayer.getDuration() != C.TIME_UNSET)
                current.trackDuration = exoPlayer.getDuration();
        }
        updateSessionPlaybackState();
    }

    // ExoPlayer calls this on the main thread (the player is built there), so listeners hear it there.
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            MediaInfos old = toMediaInfos(oldPosition.mediaItem);
            // Compared by reference: only a move to a different item, such as an auto-advance or a
            // seek to another item, saves the outgoing item's final position and keeps it as
            // previousMediaInfos.
            if (old != null && old != toMediaInfos(newPosition.mediaItem)) {
                old.playProgressPosition = oldPosition.positionMs;
                previousMediaInfos = old;
            }
            onPlayerChanged();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.d(TAG, "onPlaybackStateChanged :: " + playbackState);
            // Runs before the listeners so that getPreviousPlaybackState is already current when
            // they react.
            onPlayerChanged();
            for (ExoPlayerListener listener : listeners) {
                // READY produces no callback here; the start is reported from onIsPlayingChanged
                // instead.
                if (playbackState == Player.STATE_BUFFERING)
                    listener.onStreamBuffering();
                else if (playbackState == Player.STATE_ENDED)
                    listener.onStreamComplete();
                else if (playbackState == Player.STATE_IDLE)
                    listener.onStreamStop();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Only the change to playing is reported here; a stop to playing reaches listeners
            // through the pause and state callbacks.
            if (isPlaying) {
                for (ExoPlayerListener listener : listeners)
                    listener.onStreamStart();
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            onPlayerChanged();
            // Every change to false is reported as a pause, whatever the reason code.
            if (!playWhenReady) {
                for (ExoPlayerListener listener : listeners)
                    listener.onStreamPause();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(TAG, "onPlayerError", error);
            for (ExoPlayerListener listener : listeners)
                listener.onStreamError(error);
        }

        @Override
        public void onMediaMetadataChanged(androidx.media3.common.MediaMetadata mediaMetadata) {
            // CharSequence values become String, and a missing value stays null.
            String title = mediaMetadata.title != null ? mediaMetadata.title.toString() : null;
            String artist = mediaMetadata.artist != null ? mediaMetadata.artist.toString() : null;
            for (ExoPlayerListener listener : listeners)
                listener.onMetaDataUpdate(title, artist);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // Only the single listener held by setPlayerTimelineListener hears timeline changes.
            if (timelineListener != null)
                timelineListener.onTimelineChanged(timeline);
        }

        @Override
        public void onRenderedFirstFrame() {
            for (ExoVideoPlayerListener listener : videoListeners)
                listener.onRenderedFirstFrame();
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // The video size fields are forwarded as they are, rotation and pixel aspect ratio
            // included.
            for (ExoVideoPlayerListener listener : videoListeners)
                listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees,
                        videoSize.pixelWidthHeightRatio);
        }
    };

    /**
     * Playback callbacks, delivered on the main thread.
     */
    public interface ExoPlayerListener {
        void onAudioTrackCreated(AudioTrack audioTrack);

        void onStreamStart();

        /** The media ended (STATE_ENDED). */
        void onStreamComplete();

        void onStreamStop();

        void onStreamPause();

        void onStreamError(Exception e);

        void onStreamBuffering();

        void onMetaDataUpdate(String title, String artist);
    }

    public interface ExoVideoPlayerListener {
        void onRenderedFirstFrame();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * Added to the player's analytics listeners while it is set.
     */
    public interface PlayerAnalyticsListener extends AnalyticsListener {
    }

    public interface PlayerTimelineListener {
        void onTimelineChanged(Timeline timeline);
    }

    /**
     * One playable item: its id, url and the caller's play bundle, with the last known play position
     * and track duration in ms.
     */
    public static class MediaInfos {
        private final String mediaId;
        private final String url;
        private final Bundle playBundle;
        /**
         * Package-private so the service can write them; both are 0 until the player first reports
         * on the item.
         */
        long playProgressPosition;
        long trackDuration;

        public MediaInfos(String mediaId, String url, Bundle playBundle) {
            this.mediaId = mediaId;
            this.url = url;
            this.playBundle = playBundle;
        }

        public String getMediaId() {
            return mediaId;
        }

        public String getUrl() {
            return url;
        }

        @Nullable
        public Bundle getPlayBundle() {
            return playBundle;
        }

        public long getPlayProgressPosition() {
            return playProgressPosition;
        }

        public long getTrackDuration() {
            return trackDuration;
        }
    }

    /**
     * What the media session shows: title, artist, cover (URL and bitmap, or the placeholder).
     */
    public static class MediaMetadata {
        public final String title;
        public final String artist;
        public final String coverURL;
        public final Bitmap bitmap;
        public final Bitmap placeholderBitmap;
        public final boolean flag;

        public MediaMetadata(String title, String artist, String coverURL, Bitmap bitmap, Bitmap placeholderBitmap, boolean flag) {
            this.title = title;
            this.artist = artist;
            this.coverURL = coverURL;
            this.bitmap = bitmap;
            this.placeholderBitmap = placeholderBitmap;
            this.flag = flag;
        }
    }

    /**
     * Live offset and wall-clock times (ms) of the current stream when it was asked for.
     */
    public static class LiveStreamData {
        /**
         * Filled from the getters above, so the time fields hold TIME_UNSET when the stream has no
         * wall-clock start.
         */
        public final boolean isLive;
        public final long liveOffsetMs;
        public final long streamUnixTimeMs;
        public final long positionUnixTimeMs;

        public LiveStreamData(boolean isLive, long liveOffsetMs, long streamUnixTimeMs, long positionUnixTimeMs) {
            this.isLive = isLive;
            this.liveOffsetMs = liveOffsetMs;
            this.streamUnixTimeMs = streamUnixTimeMs;
            this.positionUnixTimeMs = positionUnixTimeMs;
        }
    }
}
