package de.pelrivo.chromecast.model;

public class KonsoleCastMedia {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    public static final int STREAM_TYPE_UNKNOWN = -1;
    private String contentUrl;
    private String title;
    private String subTitle;
    private String coverUrl;
    private int streamType;
    private long startPos;
    private String contentType;

    /**
     * Private, so instances come from Builder.build(), which passes every field through unchanged.
     */
    private KonsoleCastMedia(String contentUrl, String title, String subTitle, String coverUrl, int streamType, long startPos, String contentType) {
        this.contentUrl = contentUrl;
        this.title = title;
        this.subTitle = subTitle;
        this.coverUrl = coverUrl;
        this.streamType = streamType;
        this.startPos = startPos;
        this.contentType = contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getContentType() {
        return contentType;
    }

    public long getStartPos() {
        return startPos;
    }

    public static class Builder {
        private final String contentUrl;
        private String title = "";
        private String subTitle = "";
        private String coverUrl;
        private String contentType = "audio/*";
        /**
         * Both start at -1 and go to build() as -1 unless setStreamType or setStartPos is called,
         * so readers must treat -1 as "not set".
         */
        private int streamType = STREAM_TYPE_UNKNOWN;
        private long startPos = -1;

        public Builder(String contentUrl) throws IllegalArgumentException {
            // Trimming applies only to the check, so "  " (trim length 0) throws while " url " is
            // stored with its spaces; the message says null even for a blank value.
            if ((contentUrl == null) || (contentUrl.trim().length() <= 0)) {
                throw new IllegalArgumentException("Content URL cannot be null");
            }

            this.contentUrl = contentUrl;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        /**
         * A null type throws NullPointerException from the enum switch, and the two cases cover
         * every ContentType constant.
         */
        public Builder setContentType(ContentType type) {
            switch (type) {
                case Audio:
                    this.contentType = "audio/*";
                    break;
                case Video:
                    this.contentType = "video/*";
                    break;
            }

            return this;
        }

        public Builder setStartPos(long startPos) {
            this.startPos = startPos;
            return this;
        }

        /**
         * Each call creates a new instance from the current values, so later setter calls on the
         * same Builder do not change media that was already built.
         */
        public KonsoleCastMedia build() {
            return new KonsoleCastMedia(this.contentUrl, this.title, this.subTitle, this.coverUrl, this.streamType, this.startPos, this.contentType);
        }

        public enum ContentType {
            Audio,
            Video
        }
    }
}
