/*
 * Adapts one ExoPlayerService to the KonsolePlayer interface by forwarding almost every call
 * straight to it, so the service holds all player, playlist, listener and session state. The only
 * state this class has is the service reference. A few methods are renamed on the way: for
 * example, playlist position and queue calls map to the service's index and queue methods, and
 * setMaxBitrate maps to the current-stream variant. getName and getVersion return fixed literals,
 * and the no-argument play() runs the interface default rather than calling the service.
 * setNewCustomPlayer and resetToDefaultPlayer pass the choice of implementation back to the
 * service rather than changing this object.
 */
package com.pelrivo.media.library.service.abstraction;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.pelrivo.media.library.service.ExoPlayerService;

import java.util.List;

public class KonsoleMediaPlayer implements KonsolePlayer {


    /**
     * Set once in the constructor and read by every delegating method. Because it is final, this
     * adapter is tied to a single service for its whole life.
     */
    private final ExoPlayerService service;

    /**
     * The argument is not null-checked, so a null service fails with a NullPointerException at the
     * first delegated call, not here.
     */
    public KonsoleMediaPlayer(ExoPlayerService service) {
        this.service = service;
    }


    /**
     * Returns the same instance that all other methods forward to, so callers can reach service
     * methods that this interface does not expose.
     */
    @Override
    public ExoPlayerService getService() {
        return service;
    }

    /**
     * Only hands the replacement to the service; this adapter keeps forwarding to the same service
     * afterwards.
     */
    @Override
    public void setNewCustomPlayer(KonsolePlayer playerImplementation) {
        service.setNewCustomPlayer(playerImplementation);
    }

    @Override
    public void resetToDefaultPlayer() {
        service.resetToDefaultPlayer();
    }

    /**
     * A constant that does not depend on the service, so every instance reports the same name.
     */
    @Override
    public String getName() {
        return "KonsoleMediaPlayer";
    }

    @Override
    public String getVersion() {
        return "1.8.0";
    }

    @Override
    public void prepare() {
        service.preparePlayer();
    }

    /**
     * The flag is passed through unchanged; its meaning is decided by the service.
     */
    @Override
    public void play(boolean isPreviousPlaylistItem) {
        service.play(isPreviousPlaylistItem);
    }

    /**
     * Runs KonsolePlayer's default body instead of forwarding. Any interface methods that default
     * calls are dispatched to the overrides in this class, and from there to the service.
     */
    @Override
    public void play() {
        KonsolePlayer.super.play();
    }

    @Override
    public void pause() {
        service.pause();
    }

    @Override
    public void pause(boolean isPreviousPlaylistItem) {
        service.pause(isPreviousPlaylistItem);
    }

    @Override
    public void resume() {
        service.resume();
    }

    @Override
    public void stop() {
        service.stop();
    }

    /**
     * The overload without a flag forwards to the service's own no-argument stop, not to this
     * overload with a fixed value.
     */
    @Override
    public void stop(boolean resetSourcePosition) {
        service.stop(resetSourcePosition);
    }

    @Override
    public void goLive() {
        service.goLive();
    }

    /**
     * Direction and amount are passed unchanged; units and clamping are up to the service.
     */
    @Override
    public void seek(boolean forward, int seekTime) {
        service.seek(forward, seekTime);
    }

    @Override
    public void seekToUnixTimeStampMs(long unixTimeStampMs) {
        service.seekToUnixTimeStampMs(unixTimeStampMs);
    }

    @Override
    public int getPlaybackState() {
        return service.getPlaybackState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return service.getPlayWhenReady();
    }

    @Override
    public Pair<Integer, Boolean> getPreviousPlaybackState() {
        return service.getPreviousPlaybackState();
    }

    @Override
    public boolean isPlaying() {
        return service.isPlaying();
    }

    @Override
    public boolean isBuffering() {
        return service.isBuffering();
    }

    @Override
    public boolean isLoading() {
        return service.isLoading();
    }

    @Override
    public boolean isLiveStream() {
        return service.isLiveStream();
    }

    @Override
    public boolean canSeek() {
        return service.canSeek();
    }

    /**
     * The service's boolean result is returned as-is, so callers see whatever acceptance rule the
     * service applies.
     */
    @Override
    public boolean setPlaybackSpeed(float playbackSpeed) {
        return service.setPlaybackSpeed(playbackSpeed);
    }

    @Override
    public boolean setPlaybackPitch(float playbackPitch) {
        return service.setPlaybackPitch(playbackPitch);
    }

    /**
     * The name changes here: the interface's setMaxBitrate maps to setMaxBitrateForCurrentStream.
     */
    @Override
    public void setMaxBitrate(int bitrate) {
        service.setMaxBitrateForCurrentStream(bitrate);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return service.getPlaybackParameters();
    }

    @Override
    public void setVolume(float volume) {
        service.setVolume(volume);
    }

    @Override
    public float getVolume() {
        return service.getVolume();
    }

    @Override
    public long getCurrentPosition() {
        return service.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return service.getDuration();
    }

    @Override
    public long getBufferedPosition() {
        return service.getBufferedPosition();
    }

    @Override
    public long getBufferedDuration() {
        return service.getBufferedDuration();
    }

    @Override
    public long getCurrentLiveOffset() {
        return service.getCurrentLiveOffset();
    }

    @Override
    public long getDefaultLivePosition() {
        return service.getDefaultLivePosition();
    }

    @Override
    public long getCurrentStreamUnixTimeMs() {
        return service.getCurrentStreamUnixTimeMs();
    }

    @Override
    public long getCurrentPositionInUnixTimeMs() {
        return service.getCurrentPositionInUnixTimeMs();
    }

    @Override
    public long getDefaultLivePositionUnixTimeMs() {
        return service.getDefaultLivePositionUnixTimeMs();
    }

    /**
     * Returns the service's pair directly, with no copy or null check.
     */
    @Override
    public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs() {
        return service.getCurrentStreamAndPositionUnixTimeMs();
    }

    @Override
    public ExoPlayerService.LiveStreamData getCurrentLiveStreamData() {
        return service.getCurrentLiveStreamData();
    }

    @Override
    public void registerListener(ExoPlayerService.ExoPlayerListener listener) {
        service.registerListener(listener);
    }

    @Override
    public void unregisterListener(ExoPlayerService.ExoPlayerListener listener) {
        service.unregisterListener(listener);
    }

    @Override
    public void registerVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        service.registerVideoListener(listener);
    }

    @Override
    public void unregisterVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        service.unregisterVideoListener(listener);
    }

    /**
     * Unlike the register/unregister pairs above, analytics and timeline listeners are set and
     * removed without naming the listener to remove.
     */
    @Override
    public void setAnalyticsListener(ExoPlayerService.PlayerAnalyticsListener listener) {
        service.setAnalyticsListener(listener);
    }

    @Override
    public void removeAnalyticsListener() {
        service.removeAnalyticsListener();
    }

    @Override
    public void setPlayerTimelineListener(ExoPlayerService.PlayerTimelineListener listener) {
        service.setPlayerTimelineListener(listener);
    }

    @Override
    public void removePlayerTimelineListener() {
        service.removePlayerTimelineListener();
    }

    @Nullable
    @Override
    public ExoPlayerService.PlayerTimelineListener getPlayerTimelineListener() {
        return service.getPlayerTimelineListener();
    }

    @Override
    public void addPlayerListener(Player.Listener listener) {
        service.addPlayerListener(listener);
    }

    @Override
    public void removePlayerListener(Player.Listener listener) {
        service.removePlayerListener(listener);
    }

    @Override
    public void setCurrentMediaInfos(ExoPlayerService.MediaInfos media) {
        service.setCurrentMediaInfos(media);
    }

    /**
     * Each of the three overloads forwards to the service overload with the same parameters.
     */
    @Override
    public void setCurrentMediaInfos(List<ExoPlayerService.MediaInfos> mediaList) {
        service.setCurrentMediaInfos(mediaList);
    }

    @Override
    public void setCurrentMediaInfos(ExoPlayerService.MediaInfos media, List<ExoPlayerService.MediaInfos> mediaList) {
        service.setCurrentMediaInfos(media, mediaList);
    }

    @Override
    public ExoPlayerService.MediaInfos getCurrentMediaInfos() {
        return service.getCurrentMediaInfos();
    }

    @Override
    public List<ExoPlayerService.MediaInfos> getCurrentMediaInfosList() {
        return service.getCurrentMediaInfosList();
    }

    @Override
    public ExoPlayerService.MediaInfos getMediaInfos(String mediaId) {
        return service.getMediaInfos(mediaId);
    }

    @Override
    public ExoPlayerService.MediaInfos getCurrentPlaylistItem() {
        return service.getCurrentPlaylistItem();
    }

    /**
     * Maps to getCurrentPlaylistIndex, so the position uses the service's indexing.
     */
    @Override
    public int getCurrentPlaylistItemPosition() {
        return service.getCurrentPlaylistIndex();
    }

    /**
     * Returns the service's getPlaylistQueue result directly.
     */
    @Override
    public List<ExoPlayerService.MediaInfos> getPlaylistItems() {
        return service.getPlaylistQueue();
    }

    @Override
    public ExoPlayerService.MediaInfos getPlaylistItemAt(int position) {
        return service.getPlaylistItemAt(position);
    }

    @Override
    public int getPlaylistItemsCount() {
        return service.getPlaylistCount();
    }

    @Override
    public void playNext() {
        service.playNext();
    }

    @Override
    public void playPrevious() {
        service.playPrevious();
    }

    @Override
    public boolean hasNext() {
        return service.hasNext();
    }

    @Override
    public boolean hasPrevious() {
        return service.hasPrevious();
    }

    /**
     * Maps to isStartPlaylistItemPossible, which callers can check before passing the same
     * position to startPlaylistItemAt.
     */
    @Override
    public boolean isPlaylistItemAvailable(int position) {
        return service.isStartPlaylistItemPossible(position);
    }

    @Override
    public void startPlaylistItemAt(int position) {
        service.startSpecificPlaylistItem(position);
    }

    @Override
    public void addItemToPlaylist(ExoPlayerService.MediaInfos item) {
        service.addToPlaylistQueue(item);
    }

    /**
     * Overloads with a position insert at that index; those without one call the service's
     * matching overload without a position.
     */
    @Override
    public void addItemToPlaylist(int position, ExoPlayerService.MediaInfos item) {
        service.addToPlaylistQueue(position, item);
    }

    @Override
    public void addItemsToPlaylist(List<ExoPlayerService.MediaInfos> items) {
        service.addToPlaylistQueue(items);
    }

    @Override
    public void addItemsToPlaylist(int position, List<ExoPlayerService.MediaInfos> items) {
        service.addToPlaylistQueue(position, items);
    }

    @Override
    public void clearPlaylistQueue() {
        service.clearPlaylistQueue();
    }

    /**
     * The index is passed unchanged to removeFromPlaylist.
     */
    @Override
    public void removePlaylistItem(int index) {
        service.removeFromPlaylist(index);
    }


    @Override
    public void movePlaylistItem(int fromIndex, int toIndex) {
        service.movePlaylistItem(fromIndex, toIndex);
    }

    @Override
    public MediaSessionCompat.Token getMediaSessionToken() {
        return service.getMediaSessionToken();
    }

    /**
     * Maps to startPlayerForegroundService on the service.
     */
    @Override
    public void startForegroundService() {
        service.startPlayerForegroundService();
    }
}
