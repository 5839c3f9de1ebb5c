/*
 * Declares the contract for controlling playback: lifecycle calls such as prepare, play, pause and
 * stop, seeking and live-position queries, speed, pitch, volume and bitrate settings, listener
 * registration, and a playlist of ExoPlayerService.MediaInfos addressed by position or by media
 * id. Implementations are swapped through setNewCustomPlayer and resetToDefaultPlayer, so callers
 * depend only on this interface and not on a concrete player. The one default method, play(),
 * keeps the set of methods an implementation must write a little smaller.
 */
package com.pelrivo.media.library.service.abstraction;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.pelrivo.media.library.service.ExoPlayerService;

import java.util.List;

/**
 * The player API that integrators call. ExoPlayerService forwards every call to a custom
 * implementation while one is set with setNewCustomPlayer.
 */
public interface KonsolePlayer {

    ExoPlayerService getService();

    /**
     * The argument is itself a KonsolePlayer, so any replacement must implement this whole
     * interface.
     */
    void setNewCustomPlayer(KonsolePlayer playerImplementation);

    void resetToDefaultPlayer();

    String getName();

    String getVersion();

    void prepare();

    void play(boolean isPreviousPlaylistItem);

    /**
     * Implementations only need play(boolean); this overload always passes false.
     */
    default void play() {
        play(false);
    }

    void pause();

    void pause(boolean isPreviousPlaylistItem);

    void resume();

    void stop();

    void stop(boolean resetSourcePosition);

    void goLive();

    void seek(boolean forward, int seekTime);

    void seekToUnixTimeStampMs(long unixTimeStampMs);

    int getPlaybackState();

    boolean getPlayWhenReady();

    /**
     * The Integer has the type of getPlaybackState's result and the Boolean that of
     * getPlayWhenReady, so both readings travel together in one value.
     */
    Pair<Integer, Boolean> getPreviousPlaybackState();

    boolean isPlaying();

    boolean isBuffering();

    boolean isLoading();

    boolean isLiveStream();

    boolean canSeek();

    /**
     * Unlike setVolume and setMaxBitrate, the speed and pitch setters return a boolean that
     * callers can check.
     */
    boolean setPlaybackSpeed(float playbackSpeed);

    boolean setPlaybackPitch(float playbackPitch);

    void setMaxBitrate(int bitrate);

    /**
     * Returns media3's PlaybackParameters, which carries a speed and a pitch in one object.
     */
    PlaybackParameters getPlaybackParameters();

    void setVolume(float volume);

    float getVolume();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    long getBufferedDuration();

    long getCurrentLiveOffset();

    long getDefaultLivePosition();

    long getCurrentStreamUnixTimeMs();

    long getCurrentPositionInUnixTimeMs();

    long getDefaultLivePositionUnixTimeMs();

    Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs();

    ExoPlayerService.LiveStreamData getCurrentLiveStreamData();

    /**
     * Plain and video listeners have register and unregister pairs that take the listener, while
     * analytics and timeline listeners are set, and then removed by a call without an argument.
     */
    void registerListener(ExoPlayerService.ExoPlayerListener listener);

    void unregisterListener(ExoPlayerService.ExoPlayerListener listener);

    void registerVideoListener(ExoPlayerService.ExoVideoPlayerListener listener);

    void unregisterVideoListener(ExoPlayerService.ExoVideoPlayerListener listener);

    void setAnalyticsListener(ExoPlayerService.PlayerAnalyticsListener listener);

    void removeAnalyticsListener();

    void setPlayerTimelineListener(ExoPlayerService.PlayerTimelineListener listener);

    void removePlayerTimelineListener();

    @Nullable
    ExoPlayerService.PlayerTimelineListener getPlayerTimelineListener();

    /**
     * Takes media3 Player.Listener objects directly, alongside the service's own listener types.
     */
    void addPlayerListener(Player.Listener listener);

    void removePlayerListener(Player.Listener listener);

    /**
     * Three overloads take a single item, a list, or both together.
     */
    void setCurrentMediaInfos(ExoPlayerService.MediaInfos media);

    void setCurrentMediaInfos(List<ExoPlayerService.MediaInfos> mediaList);

    void setCurrentMediaInfos(ExoPlayerService.MediaInfos media, List<ExoPlayerService.MediaInfos> mediaList);

    ExoPlayerService.MediaInfos getCurrentMediaInfos();

    List<ExoPlayerService.MediaInfos> getCurrentMediaInfosList();

    /**
     * Looks an item up by its media id string rather than by playlist position.
     */
    ExoPlayerService.MediaInfos getMediaInfos(String mediaId);

    ExoPlayerService.MediaInfos getCurrentPlaylistItem();

    int getCurrentPlaylistItemPosition();

    List<ExoPlayerService.MediaInfos> getPlaylistItems();

    ExoPlayerService.MediaInfos getPlaylistItemAt(int position);

    int getPlaylistItemsCount();

    void playNext();

    void playPrevious();

    boolean hasNext();

    boolean hasPrevious();

    boolean isPlaylistItemAvailable(int position);

    void startPlaylistItemAt(int position);

    /**
     * Single items and lists each have an overload without a position and one with an int
     * position.
     */
    void addItemToPlaylist(ExoPlayerService.MediaInfos item);

    void addItemToPlaylist(int position, ExoPlayerService.MediaInfos item);

    void addItemsToPlaylist(List<ExoPlayerService.MediaInfos> items);

    void addItemsToPlaylist(int position, List<ExoPlayerService.MediaInfos> items);

    void clearPlaylistQueue();

    void removePlaylistItem(int index);

    void movePlaylistItem(int fromIndex, int toIndex);

    /**
     * A MediaSessionCompat token lets other components build a media controller for this session.
     */
    MediaSessionCompat.Token getMediaSessionToken();

    void startForegroundService();
}
