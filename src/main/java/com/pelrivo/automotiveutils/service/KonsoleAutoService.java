/*
 * Serves Android Auto's browse tree and plays the chosen stream in an ExoPlayer behind a
 * MediaSessionCompat. onLoadChildren fetches children from the application's KonsoleAutoInterface
 * on one background thread and turns them into media items. It then caches each channel by id on
 * the main looper, so onPlayFromMediaId can find it later; a channel can be played only after it
 * has been listed. Player events are mirrored into the session's playback state, and player errors
 * schedule delayed re-prepares up to the count in the static config. onCreate builds the player
 * and session that every other callback uses.
 */
package com.pelrivo.automotiveutils.service;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Android Auto media browser: browses the channels of the app's KonsoleAutoInterface and plays
 * them in its own media session.
 */
public class KonsoleAutoService extends MediaBrowserServiceCompat {
    private static final String TAG = KonsoleAutoService.class.getSimpleName();

    /**
     * Media id of the top level; onLoadChildren asks getStreamChannels for it instead of
     * getSubChannels.
     */
    private static final String ROOT_ID = "konsole_auto_root";

    /**
     * Shared by every instance and read at each playback error, so a config passed to setConfig
     * applies from the next error on. The default builder leaves retryCount at 0, so by default no
     * error is retried.
     */
    private static KonsoleAutoConfig config = new KonsoleAutoConfig.Builder().build();

    /**
     * Every channel listed so far, keyed by channelId; a later list overwrites earlier entries
     * with the same id. The executor thread never touches it: onLoadChildren reads it before
     * handing off and writes it in a block posted to the main looper.
     */
    private final Map<String, ChannelModel> channels = new HashMap<>();
    /**
     * A single worker, so child loads run one at a time in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks cancels exactly the pending retry.
     */
    private final Runnable retryRunnable = this::retryPlayback;

    private KonsoleAutoInterface autoInterface;
    private MediaSessionCompat mediaSession;
    private ExoPlayer player;
    /**
     * Errors retried since the current channel started; playChannel resets it.
     */
    private int retries;

    public static void setConfig(KonsoleAutoConfig autoConfig) {
        config = autoConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast throws ClassCastException if the application does not implement
        // KonsoleAutoInterface.
        autoInterface = (KonsoleAutoInterface) getApplication();

        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onEvents(@NonNull Player p, @NonNull Player.Events events) {
                // onEvents delivers a batch of changes at once, so the session state is recomputed
                // once per batch.
                updatePlaybackState();
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.e(TAG, "playback error, retry " + retries + "/" + config.retryCount, error);
                // With retryCount 3 the counter goes from 0 to 1, 2 and 3 on the first three
                // errors, and each of them schedules a retry; on the fourth error 3 < 3 is false,
                // so nothing is scheduled and the session stays in STATE_ERROR.
                if (retries < config.retryCount) {
                    retries++;
                    handler.postDelayed(retryRunnable, config.retryDelay);
                }
            }
        });

        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // Only ids cached by an earlier onLoadChildren are found here.
                playChannel(channels.get(mediaId));
            }

            @Override
            public void onPlay() {
                player.play();
            }

            @Override
            public void onPause() {
                player.pause();
            }

            @Override
            public void onStop() {
                // Cancels a scheduled retry so it cannot re-prepare the player after the stop.
                handler.removeCallbacks(retryRunnable);
                player.stop();
            }
        });
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());
        // The player is idle at this point, so this publishes STATE_STOPPED and clients see a
        // state before any playback.
        updatePlaybackState();
    }

    @Override
    public void onDestroy() {
        // The pending retry is removed first so it cannot call prepare on the released player;
        // shutdownNow interrupts a load still running.
        handler.removeCallbacks(retryRunnable);
        executor.shutdownNow();
        player.release();
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, with no extras.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Looked up here rather than in the background task, which keeps the channels map off the
        // executor thread. For ROOT_ID the result is null and unused.
        ChannelModel parent = channels.get(parentId);
        // Detaching lets this method return before the result exists; MediaBrowserServiceCompat
        // rejects a return with neither detach nor sendResult.
        result.detach();
        // getSubChannels blocks on HTTP and the data stores
        executor.execute(() -> {
            List<ChannelModel> list = ROOT_ID.equals(parentId)
                    ? autoInterface.getStreamChannels(this)
                    : autoInterface.getSubChannels(this, parent);
            List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
            // A null list from the interface gives the client an empty list.
            if (list != null) {
                for (ChannelModel channel : list) {
                    // Runs on the worker thread too, so getIconUriForChannel and
                    // getBitmapForChannel may also block.
                    items.add(createMediaItem(channel));
                }
            }
            // Caching and sending happen together on the main looper, so every returned channel is
            // in the map before a client can pick it.
            handler.post(() -> {
                if (list != null) {
                    for (ChannelModel channel : list) {
                        channels.put(channel.channelId, channel);
                    }
                }
                result.sendResult(items);
            });
        });
    }

    private MediaBrowserCompat.MediaItem createMediaItem(ChannelModel channel) {
        // The media id is the channelId, the same key that onLoadChildren stores the channel under
        // in channels.
        MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder()
                .setMediaId(channel.channelId)
                .setTitle(channel.name)
                .setSubtitle(channel.shortDesc)
                .setMediaUri(channel.streamUrl != null ? Uri.parse(channel.streamUrl) : null);
        Uri iconUri = autoInterface.getIconUriForChannel(this, channel);
        // Only Uri.EMPTY selects the bitmap branch; any other value, null included, is set as the
        // icon URI and getBitmapForChannel is not called.
        if (!Uri.EMPTY.equals(iconUri)) {
            description.setIconUri(iconUri);
        } else {
            Bitmap bitmap = autoInterface.getBitmapForChannel(this, channel);
            description.setIconBitmap(bitmap);
        }
        // A browsable channel opens as a folder in the browse tree; any other channel is only
        // playable.
        return new MediaBrowserCompat.MediaItem(description.build(), channel.isBrowsable
                ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    private void playChannel(ChannelModel channel) {
        Log.d(TAG, "playChannel: " + channel.channelId + " " + channel.streamUrl);
        // The previous channel's retry state is cleared first, so a retry scheduled for it cannot
        // re-prepare the new stream.
        handler.removeCallbacks(retryRunnable);
        retries = 0;
        // Metadata is set before preparing, so clients show the title while the stream buffers.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, channel.channelId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, channel.name)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, channel.shortDesc)
                .build());
        player.setMediaItem(MediaItem.fromUri(channel.streamUrl));
        player.prepare();
        player.play();
    }

    private void retryPlayback() {
        Log.d(TAG, "retryPlayback " + retries);
        // After an error the player keeps its media item, so prepare alone reloads the same
        // stream, with the earlier play request still in force.
        player.prepare();
    }

    private void updatePlaybackState() {
        int state;
        // Order matters: a playing player reports PLAYING, an error wins over the buffering and
        // ready checks, READY without playing counts as paused, and IDLE or ENDED fall through to
        // STOPPED.
        if (player.isPlaying()) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else if (player.getPlayerError() != null) {
            state = PlaybackStateCompat.STATE_ERROR;
        } else if (player.getPlaybackState() == Player.STATE_BUFFERING) {
            state = PlaybackStateCompat.STATE_BUFFERING;
        } else if (player.getPlaybackState() == Player.STATE_READY) {
            state = PlaybackStateCompat.STATE_PAUSED;
        } else {
            state = PlaybackStateCompat.STATE_STOPPED;
        }
        // The same four actions are offered in every state; position is reported as unknown, at
        // speed 1.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    /**
     * Set by the app with setConfig: a failed playback is retried retryCount times, retryDelay ms
     * apart.
     */
    public static class KonsoleAutoConfig {
        private final int retryCount;
        private final boolean shouldRememberState;
        /**
         * Milliseconds, passed to Handler.postDelayed; 0 runs the retry on the next turn of the
         * main looper.
         */
        private final long retryDelay;
        private final boolean retryWhenNetworkRestored;

        private KonsoleAutoConfig(Builder builder) {
            retryCount = builder.retryCount;
            shouldRememberState = builder.shouldRememberState;
            retryDelay = builder.retryDelay;
            retryWhenNetworkRestored = builder.retryWhenNetworkRestored;
        }

        /**
         * Unset fields keep the Java defaults: 0 retries, 0 ms delay, both flags false.
         */
        public static class Builder {
            private int retryCount;
            private boolean shouldRememberState;
            private long retryDelay;
            private boolean retryWhenNetworkRestored;

            public Builder setRetryCount(int retryCount) {
                this.retryCount = retryCount;
                return this;
            }

            public Builder setShouldRememberState(boolean shouldRememberState) {
                this.shouldRememberState = shouldRememberState;
                return this;
            }

            public Builder setRetryDelay(long retryDelay) {
                this.retryDelay = retryDelay;
                return this;
            }

            public Builder setRetryWhenNetworkRestored(boolean retryWhenNetworkRestored) {
                this.retryWhenNetworkRestored = retryWhenNetworkRestored;
                return this;
            }

            public KonsoleAutoConfig build() {
                return new KonsoleAutoConfig(this);
            }
        }
    }
}
