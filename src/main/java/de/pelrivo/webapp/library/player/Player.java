/*
 * Keeps one process-wide object that binds ExoPlayerService and passes commands and queries on to
 * it. bindService starts the binding; onServiceConnected stores the service, registers
 * serviceListener and runs attachSetup, so a setup() made before the connection is applied then,
 * and one made after is applied at once. playStream loads a PlayerPlayData into the service and
 * adds seekListener; serviceListener then drives MediaNotification and the stream start and stop
 * events, while seekListener reports seeks and skips. playData (the loaded item) and
 * startedPlayData (the item whose start the trackers got) are shared by all of these, so each play
 * sends one STREAM_START and one STREAM_STOPPED.
 */
package de.pelrivo.webapp.library.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.Player.Listener;
import androidx.media3.common.Player.PositionInfo;
import androidx.media3.ui.PlayerView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastStreamEvent;
import de.pelrivo.webapp.library.interfaces.tracking.data.MatomoMediaEvent;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.List;
import java.util.Map;

/**
 * Process-wide player: binds ExoPlayerService, plays PlayerPlayData on it and keeps the media
 * notification and the trackers in step with the service's callbacks.
 */
public class Player {
    private static final String TAG = "Player";

    /**
     * Modes of setup(); the fullscreen video screen uses MODE_FULLSCREEN_VIDEO, which suppresses
     * the media notification.
     */
    public static final int MODE_AUDIO = 1;
    public static final int MODE_FULLSCREEN_VIDEO = 2;

    /**
     * Created on the first getInstance call and kept for the process; reset() clears the fields
     * but keeps this object.
     */
    private static Player instance;

    /**
     * Application context from bindService or setup, used for MediaNotification; holding the
     * application context keeps no Activity referenced from this process-wide object.
     */
    private Context context;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and unBindService; null means
     * not bound.
     */
    private ExoPlayerService service;
    /**
     * Held so attachSetup can apply the view and listener when the service connects after setup()
     * was called.
     */
    private PlayerView playerView;
    private ExoPlayerService.ExoPlayerListener setupListener;
    /**
     * True from setup() until reset(), even while attachSetup still waits for the connection.
     */
    private boolean playerSetupDone = false;
    private boolean fullScreenVideo = false;
    /**
     * Item last passed to playStream; null before that and after reset.
     */
    private PlayerPlayData playData;
    /**
     * Item whose STREAM_START the trackers got and whose STREAM_STOPPED is still due; compared
     * with playData by reference.
     */
    private PlayerPlayData startedPlayData;

    /**
     * Creates the object on the first call and returns the same one afterwards.
     */
    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // The binder is the service's LocalBinder, which hands out the service object itself.
            service = ((ExoPlayerService.LocalBinder) binder).getService();
            // serviceListener stays registered until unBindService removes it.
            service.registerListener(serviceListener);
            // Applies a setup() that came before the connection; without it an early PlayerView
            // would have no player.
            attachSetup();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // Android calls this when the bound service is lost, not on unbind; only service is
            // cleared, so playData and the setup are kept for a new connection.
            service = null;
        }
    };

    /**
     * Starts binding; isServiceBound() turns true once the service is connected.
     */
    public boolean bindService(Context context) {
        // Set before binding, so the listeners have a context even when setup() is never called.
        this.context = context.getApplicationContext();
        // BIND_AUTO_CREATE creates the service if needed; true only means binding started, since
        // service arrives later in onServiceConnected.
        return context.bindService(new Intent(context, ExoPlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unBindService(Context context) {
        // Listeners are removed only while connected; with service null there is nothing to remove
        // them from.
        if (service != null) {
            service.unregisterListener(serviceListener);
            service.removePlayerListener(seekListener);
        }
        // Must be the same connection object that was given to bindService.
        context.unbindService(connection);
        // Cleared here because unbinding does not call onServiceDisconnected.
        service = null;
    }

    public boolean isServiceBound() {
        return service != null;
    }

    /**
     * Attaches the PlayerView (null for audio) to the service's player once it is bound; the
     * listener, when given, is registered on the service with it.
     */
    public void setup(Context context, PlayerView playerView, ExoPlayerService.ExoPlayerListener listener, int mode) {
        this.context = context.getApplicationContext();
        this.playerView = playerView;
        this.setupListener = listener;
        // Only MODE_FULLSCREEN_VIDEO sets the flag; MODE_AUDIO and any other int count as not
        // fullscreen.
        this.fullScreenVideo = mode == MODE_FULLSCREEN_VIDEO;
        // When unbound, the view and listener wait in the fields until onServiceConnected calls
        // attachSetup.
        if (service != null) {
            attachSetup();
        }
        playerSetupDone = true;
    }

    /**
     * Needs service non-null; it is called only from onServiceConnected and from setup when bound.
     */
    private void attachSetup() {
        if (setupListener != null) {
            service.registerListener(setupListener);
        }
        if (playerView != null) {
            // Connects the view to the service's ExoPlayer; reset() disconnects it with
            // setPlayer(null).
            playerView.setPlayer(service.getExoPlayer());
        }
    }

    public boolean isPlayerSetupDone() {
        return playerSetupDone;
    }

    public boolean isFullScreenVideo() {
        return fullScreenVideo;
    }

    /**
     * Loads the stream at its start position; it plays right away only when the play data asks to
     * start playback.
     */
    public void playStream(PlayerPlayData playData) {
        // Needs a bound service, because service is used without a null check; playData itself
        // must be non-null.
        Log.d(TAG, "playStream :: " + playData.streamUrl);
        // Ends the tracked play of the previous item before playData is replaced; onStreamStart
        // compares against the new playData, so without this the old item's stop would not be
        // sent.
        trackStreamStop();
        this.playData = playData;
        // metaData is optional; without it the service gets a null play bundle.
        Bundle playBundle = playData.metaData != null ? playData.metaData.playBundle : null;
        // The seek to the start position is not a user's seek: the seek listener is added after it.
        service.removePlayerListener(seekListener);
        service.setCurrentMediaInfos(new ExoPlayerService.MediaInfos(playData.streamUrl, playData.streamUrl, playBundle));
        service.preparePlayer();
        // startPosition is in milliseconds, as seekTo takes it: 30000 loads the item 30 s in.
        service.getExoPlayer().seekTo(playData.startPosition);
        service.addPlayerListener(seekListener);
        // With startPlaybackOnResume false the item stays loaded at startPosition without playing.
        if (playData.startPlaybackOnResume) {
            service.play(false);
        }
    }

    public void pauseStream() {
        // Does nothing when unbound.
        if (service != null) {
            service.pause();
        }
    }

    public void stopStream() {
        // Does nothing when unbound, like pauseStream.
        if (service != null) {
            service.stop();
        }
    }

    /**
     * Ends the current stream for the trackers, detaches the video view and forgets the stream and
     * the setup.
     */
    public void reset() {
        // Sends STREAM_STOPPED while startedPlayData is still set; the binding and the service's
        // own playback are left as they are.
        trackStreamStop();
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        playerView = null;
        setupListener = null;
        playerSetupDone = false;
        fullScreenVideo = false;
        playData = null;
    }

    /**
     * False when no item is loaded, so having no item and having a video item give the same
     * answer.
     */
    public boolean isStreamTypeAudio() {
        return playData != null && !playData.isVideo;
    }

    public long getCurrentPosition() {
        // 0 when unbound.
        return service != null ? service.getCurrentPosition() : 0;
    }

    /**
     * isPlaying, isBuffering, isLoading, isLiveStream and canSeek need a bound service; with
     * service null each throws NullPointerException.
     */
    public boolean isPlaying() {
        return service.isPlaying();
    }

    public boolean isBuffering() {
        return service.isBuffering();
    }

    public boolean isLoading() {
        return service.isLoading();
    }

    public boolean isLiveStream() {
        return service.isLiveStream();
    }

    public boolean canSeek() {
        return service.canSeek();
    }

    public void registerPlayerListener(ExoPlayerService.ExoPlayerListener listener) {
        // Needs a bound service, as do registerVideoListener and updateMediaMetadataToService.
        service.registerListener(listener);
    }

    public void unregisterPlayerListener(ExoPlayerService.ExoPlayerListener listener) {
        // Does nothing when unbound, like unregisterVideoListener.
        if (service != null) {
            service.unregisterListener(listener);
        }
    }

    public void registerVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        service.registerVideoListener(listener);
    }

    public void unregisterVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        if (service != null) {
            service.unregisterVideoListener(listener);
        }
    }

    public MetaData getMetaData() {
        // Null when no item is loaded or the item has no metadata.
        return playData != null ? playData.metaData : null;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        // Null when unbound.
        return service != null ? service.getMediaSessionToken() : null;
    }

    public void updateNotificationBuilderToService(NotificationCompat.Builder builder) {
        // When unbound the builder is dropped, not kept for a later connection.
        if (service != null) {
            service.updateNotificationBuilder(builder);
        }
    }

    public void updateMediaMetadataToService(ExoPlayerService.MediaMetadata metadata) {
        service.updateMediaMetadata(metadata);
    }

    /**
     * Sends a stream event of the item to QuantumCast, Firebase and Matomo.
     */
    private void trackStreamEvent(PlayerPlayData playData, QuantumCastStreamEvent event) {
        // Items without tracking data send nothing; for such an item seeks, skips, start and stop
        // are all dropped here.
        if (playData == null || playData.trackingData == null) {
            return;
        }
        TrackingData tracking = playData.trackingData;
        Application app = Application.getInstance();
        // QuantumCast gets every event kind, seeks and skips included, when the item carries
        // QuantumCast data.
        if (tracking.quantumTrackingData != null) {
            // Uses the item's own context, not this object's application context.
            app.getQuantumCastTracker().streamEvent(playData.context, event, tracking.quantumTrackingData);
        }
        // Firebase and Matomo get only start and stop; seek and skip events end at QuantumCast.
        if (event == QuantumCastStreamEvent.STREAM_START) {
            app.getFirebaseTracker().onStreamStart(tracking.firebaseTitle);
            app.getMatomoTracker().onMediaStartEvent(tracking.matomoMediaEvent);
        } else if (event == QuantumCastStreamEvent.STREAM_STOPPED) {
            app.getFirebaseTracker().onStreamStop(tracking.firebaseTitle);
            app.getMatomoTracker().onMediaStopEvent();
        }
    }

    /**
     * The item whose start went to the trackers ends there: on stop, at its end, or when another
     * item replaces it.
     */
    private void trackStreamStop() {
        // The null check means repeated calls send STREAM_STOPPED once: playStream, reset,
        // onStreamStop and onStreamComplete can all reach here for the same item.
        if (startedPlayData != null) {
            trackStreamEvent(startedPlayData, QuantumCastStreamEvent.STREAM_STOPPED);
            // Cleared so a later onStreamStart of the same playData counts as a new play; for
            // example, stopping and then playing again sends a new STREAM_START.
            startedPlayData = null;
        }
    }

    // Follows the service: notification shown on start, play control on pause, hidden on stop
    // (MediaNotification itself stays away while fullscreen video plays).
    private final ExoPlayerService.ExoPlayerListener serviceListener = new ExoPlayerService.ExoPlayerListener() {
        // Audio track, buffering and metadata callbacks are ignored by this listener.
        @Override
        public void onAudioTrackCreated(AudioTrack audioTrack) {
        }

        @Override
        public void onStreamStart() {
            // context is non-null here, because bindService stores it before any connection can
            // call back.
            MediaNotification notification = MediaNotification.getInstance().with(context);
            MetaData metaData = getMetaData();
            // Without metadata the title, text and cover setters are skipped.
            if (metaData != null) {
                notification.setContentTitle(metaData.metaTitle);
                notification.setContentText(metaData.metaArtist);
                notification.setLargeIconURL(metaData.metaCover);
            }
            notification.show();
            // A resume after pause or buffering is the same play of the item for the trackers.
            if (startedPlayData != playData) {
                // Example: playStream(A) and then start send STREAM_START for A; pausing and
                // starting again find startedPlayData == A and send nothing; playStream(B) sends
                // STREAM_STOPPED for A, and B's start sends STREAM_START for B. After reset
                // playData is null, so null != null is false and nothing is sent.
                startedPlayData = playData;
                trackStreamEvent(playData, QuantumCastStreamEvent.STREAM_START);
            }
        }

        @Override
        public void onStreamComplete() {
            // Completion is handled as a stop: the notification is hidden and STREAM_STOPPED is
            // sent once.
            onStreamStop();
        }

        @Override
        public void onStreamStop() {
            MediaNotification.getInstance().with(context).hide();
            // Ends the tracked play; a later onStreamComplete for the same item then sends nothing
            // more.
            trackStreamStop();
        }

        @Override
        public void onStreamPause() {
            // Pause keeps the notification with its play control and sends no tracker event; the
            // next onStreamStart is a resume of the same play.
            MediaNotification.getInstance().with(context).updateForNotificationPlayStop(true);
        }

        // An error neither hides the notification nor ends the tracked play; that waits for a
        // stop, a completion, playStream or reset.
        @Override
        public void onStreamError(Exception e) {
        }

        @Override
        public void onStreamBuffering() {
        }

        @Override
        public void onMetaDataUpdate(String title, String artist) {
        }
    };

    // Seeks within the item and skips to another item, made on the service's player.
    private final Listener seekListener = new Listener() {
        @Override
        public void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {
            // Only seeks are reported; other discontinuities, such as the automatic move to the
            // next item, return here.
            if (reason != androidx.media3.common.Player.DISCONTINUITY_REASON_SEEK) {
                return;
            }
            // A changed item index is a skip: index 2 to 3 is SKIP_FWD, and 3 to 2 is SKIP_BWD.
            if (newPosition.mediaItemIndex != oldPosition.mediaItemIndex) {
                trackStreamEvent(playData, newPosition.mediaItemIndex > oldPosition.mediaItemIndex
                        ? QuantumCastStreamEvent.SKIP_FWD : QuantumCastStreamEvent.SKIP_BWD);
            } else {
                // Within one item a later position is SEEK_FWD; anything else, even 5000 to 5000
                // ms, is SEEK_BWD. The event goes with playData, the loaded item.
                trackStreamEvent(playData, newPosition.positionMs > oldPosition.positionMs
                        ? QuantumCastStreamEvent.SEEK_FWD : QuantumCastStreamEvent.SEEK_BWD);
            }
        }
    };

    private static String getString(Map<String, Object> map, String key) {
        // A missing key hands null to convertToString.
        return SubCommandInterface.convertToString(map.get(key));
    }

    /**
     * metaTitle, metaArtist and metaCover fill the media notification; playBundle goes to the
     * service with the stream in playStream.
     */
    public static class MetaData {
        public String metaTitle;
        public String metaArtist;
        public String metaCover;
        public String metaAlbum;
        public boolean hasPlaylist;
        public Bundle playBundle;

        public MetaData(String metaTitle, String metaArtist, String metaCover, String metaAlbum, boolean hasPlaylist, Bundle playBundle) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCover;
            this.metaAlbum = metaAlbum;
            this.hasPlaylist = hasPlaylist;
            this.playBundle = playBundle;
        }
    }

    /**
     * What the trackers get for the item.
     */
    public static class TrackingData {
        public String atinternetTitle;
        /**
         * trackStreamEvent reads firebaseTitle, matomoMediaEvent and quantumTrackingData.
         */
        public String firebaseTitle;
        public String ivwCategory;
        public QuantyooTrackingData quantyooTrackingData;
        public MatomoTrackingData matomoTrackingData;
        public MatomoMediaEvent matomoMediaEvent;
        /**
         * Null skips QuantumCast for the item, while Firebase and Matomo still get start and stop.
         */
        public QuantumTrackingData quantumTrackingData;

        public void setAtinternetTitle(String atinternetTitle) {
            this.atinternetTitle = atinternetTitle;
        }

        public void setFirebaseTitle(String firebaseTitle) {
            this.firebaseTitle = firebaseTitle;
        }

        public void setIvwCategory(String ivwCategory) {
            this.ivwCategory = ivwCategory;
        }

        public void setQuantyooTrackingData(QuantyooTrackingData quantyooTrackingData) {
            this.quantyooTrackingData = quantyooTrackingData;
        }

        public void setMatomoTrackingData(MatomoTrackingData matomoTrackingData) {
            this.matomoTrackingData = matomoTrackingData;
        }

        public void setMatomoMediaEvent(MatomoMediaEvent matomoMediaEvent) {
            this.matomoMediaEvent = matomoMediaEvent;
        }

        public void setQuantumTrackingData(QuantumTrackingData quantumTrackingData) {
            this.quantumTrackingData = quantumTrackingData;
        }
    }

    public static class QuantyooTrackingData {
        public String trackingTitle;
        public String title;
        public String imageUrl;
        public String description;
        public boolean isLive;

        public QuantyooTrackingData(String trackingTitle, String title, String imageUrl, String description, boolean isLive) {
            this.trackingTitle = trackingTitle;
            this.title = title;
            this.imageUrl = imageUrl;
            this.description = description;
            this.isLive = isLive;
        }
    }

    /**
     * Built from the Matomo parameter, a JSON object such as {"name": "Media name"}.
     */
    public static class MatomoTrackingData {
        public String name;

        public MatomoTrackingData(String matomoParameter) {
            // matomoParameter must be JSON object text, which JSONUtils.JSONToMap parses.
            name = getString(JSONUtils.JSONToMap(matomoParameter), "name");
        }
    }

    /**
     * Built from the QuantumCast parameter, a JSON object whose keys are the field names, such as
     * {"currentUrl": "https://...", "streamType": "stream", "channelKey": "one"}.
     */
    public static class QuantumTrackingData {
        public String currentUrl;
        public String streamType;
        public String channelKey;
        public String channelName;
        public String channelDesc;
        public String channelCover;
        public String podcastEpisodeArtist;
        public String podcastEpisodeTitle;
        public String podcastName;
        public String podcastEpisodeSubtitle;
        /**
         * Kept as parsed, without convertToString, unlike the string fields.
         */
        public Object podcastEpisodeNumber;
        public String podcastEpisodeCover;
        public Object podcastEpisodeDuration;
        public Object podcastEpisodePos;
        public String aodSubTitle;
        public String aodTitle;
        public String aodCover;
        public Object aodDuration;
        public Object aodPos;

        public QuantumTrackingData(String quantumCastParameter) {
            // Parsed once; each field reads its own key, and a missing key gives
            // convertToString(null) for string fields and null for Object fields.
            Map<String, Object> map = JSONUtils.JSONToMap(quantumCastParameter);
            currentUrl = getString(map, "currentUrl");
            streamType = getString(map, "streamType");
            channelKey = getString(map, "channelKey");
            channelName = getString(map, "channelName");
            channelDesc = getString(map, "channelDesc");
            channelCover = getString(map, "channelCover");
            podcastEpisodeArtist = getString(map, "podcastEpisodeArtist");
            podcastEpisodeTitle = getString(map, "podcastEpisodeTitle");
            podcastName = getString(map, "podcastName");
            podcastEpisodeSubtitle = getString(map, "podcastEpisodeSubtitle");
            podcastEpisodeNumber = map.get("podcastEpisodeNumber");
            podcastEpisodeCover = getString(map, "podcastEpisodeCover");
            podcastEpisodeDuration = map.get("podcastEpisodeDuration");
            podcastEpisodePos = map.get("podcastEpisodePos");
            aodSubTitle = getString(map, "aodSubTitle");
            aodTitle = getString(map, "aodTitle");
            aodCover = getString(map, "aodCover");
            aodDuration = map.get("aodDuration");
            aodPos = map.get("aodPos");
        }
    }

    public static class AdswizzConfig {
    }

    /**
     * Fields are final; onStreamStart compares items by reference, so passing the same object
     * again is the same play, while an equal copy is a new one.
     */
    public static class PlayerPlayData {
        /**
         * Passed with QuantumCast events; playback itself runs on the service.
         */
        public final Context context;
        public final String streamUrl;
        public final String subtitleUrl;
        public final String tag;
        public final boolean isVideo;
        public final MetaData metaData;
        public final TrackingData trackingData;
        public final AdswizzConfig adswizzConfig;
        /**
         * Milliseconds, passed to seekTo in playStream.
         */
        public final long startPosition;
        public final long duration;
        public final float playbackSpeed;
        public final int maxBitrate;
        public final List<PlaylistMediaItem> playlist;
        public final boolean startPlaybackOnResume;

        /**
         * duration -1 is unknown and maxBitrate Integer.MIN_VALUE unset; startPlaybackOnResume
         * false loads the stream at startPosition without playing it.
         */
        public PlayerPlayData(Context context, String streamUrl, String subtitleUrl, String tag, boolean isVideo,
                              MetaData metaData, TrackingData trackingData, AdswizzConfig adswizzConfig,
                              long startPosition, long duration, float playbackSpeed, int maxBitrate,
                              List<PlaylistMediaItem> playlist, boolean startPlaybackOnResume) {
            this.context = context;
            this.streamUrl = streamUrl;
            this.subtitleUrl = subtitleUrl;
            this.tag = tag;
            this.isVideo = isVideo;
            this.metaData = metaData;
            this.trackingData = trackingData;
            this.adswizzConfig = adswizzConfig;
            this.startPosition = startPosition;
            this.duration = duration;
            this.playbackSpeed = playbackSpeed;
            this.maxBitrate = maxBitrate;
            // Kept as given, not copied.
            this.playlist = playlist;
            this.startPlaybackOnResume = startPlaybackOnResume;
        }
    }
}
