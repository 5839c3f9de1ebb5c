/*
 * Holds one media playback for Matomo media tracking. Identity fields are fixed when the event is
 * built, while the playback counters are updated in place as playback goes on. The Builder fills
 * in defaults: type "audio", player "android", and a random UUID when no id is given. It then
 * calls the private constructor, which starts length and position at -1 and playback time at 0.
 */
package de.pelrivo.webapp.library.interfaces.tracking.data;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MatomoMediaEvent {
    public final String mediaId;
    public final String mediaUrl;
    public final String mediaType;
    public final String mediaTitle;
    public final String playerName;

    /**
     * Stays 0 until setPlaybackStartedAt is called, since the constructor does not set it.
     */
    public int playbackStartedAt;
    public int mediaLength;
    public int mediaPos;
    public int playbackTime;

    private MatomoMediaEvent(String mediaId, String mediaUrl, String mediaType, String mediaTitle, String playerName) {

        this.mediaId = mediaId;
        this.mediaUrl = mediaUrl;
        this.mediaType = mediaType;
        this.mediaTitle = mediaTitle;
        this.playerName = playerName;

        // -1 marks length and position as not yet known; increaseCurrentPosition relies on this
        // for the position.
        this.mediaLength = - 1;
        this.mediaPos = - 1;
        this.playbackTime = 0;
    }

    public void setPlaybackStartedAt(final int playbackStartedAt) {
        this.playbackStartedAt = playbackStartedAt;
    }

    public void setMediaLength(final int mediaLength) {
        this.mediaLength = mediaLength;
    }

    public void setMediaPos(final int mediaPos) {
        this.mediaPos = mediaPos;
    }

    /**
     * Adds to the running total instead of replacing it, e.g. 0 then +5 then +3 gives 8.
     */
    public void increasePlaybackTime(final int playbackTime) {
        this.playbackTime += playbackTime;
    }

    public void increaseCurrentPosition(final int positionUpdate) {
        // The position only advances once it has been set: from -1 an update of 5 leaves -1, while
        // after setMediaPos(10) the same update gives 15.
        if (this.mediaPos < 0) {
            return;
        }

        this.mediaPos += positionUpdate;
    }

    @Override
    public String toString() {
        return "MatomoMediaEvent{" +
                "mediaId='" + mediaId + '\'' +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", mediaTitle='" + mediaTitle + '\'' +
                ", playerName='" + playerName + '\'' +
                ", playbackStartedAt=" + playbackStartedAt +
                ", mediaLength=" + mediaLength +
                ", mediaPos=" + mediaPos +
                ", playbackTime=" + playbackTime +
                '}';
    }

    public static class Builder {
        private String mediaId;
        private String mediaUrl;
        private String mediaType = "audio";
        private String mediaTitle;
        private String playerName = "android";

        public Builder() {
        }

        public Builder setMediaId(final String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setMediaUrl(final String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        public Builder setMediaType(final String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setMediaTitle(final String mediaTitle) {
            this.mediaTitle = mediaTitle;
            return this;
        }

        public Builder setPlayerName(final String playerName) {
            this.playerName = playerName;
            return this;
        }

        public MatomoMediaEvent build() {
            // isEmpty is true for both null and the empty string, so either gets a random id; the
            // builder's own field is replaced, so building again reuses that id.
            if (StringUtils.isEmpty(mediaId)) {
                mediaId = String.valueOf(UUID.randomUUID());
            }

            return new MatomoMediaEvent(mediaId, mediaUrl, mediaType, mediaTitle, playerName);
        }

    }

}
