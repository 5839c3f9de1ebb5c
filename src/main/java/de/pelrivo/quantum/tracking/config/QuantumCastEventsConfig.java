/*
 * Immutable event batching settings, created only through the nested Builder: how many events go
 * into a bundle, how many seconds to wait, and whether the stream configuration needs to be
 * fetched.
 */
package de.pelrivo.quantum.tracking.config;

public class QuantumCastEventsConfig {
    public final int maxEventBundleSize;
    public final int maxEventBundleWaitTimeSecs;
    public final boolean needToFetchStreamConfig;

    private QuantumCastEventsConfig(int maxEventBundleSize, int maxEventBundleWaitTimeSecs, boolean needToFetchStreamConfig) {
        this.maxEventBundleSize = maxEventBundleSize;
        this.maxEventBundleWaitTimeSecs = maxEventBundleWaitTimeSecs;
        this.needToFetchStreamConfig = needToFetchStreamConfig;
    }

    @Override
    public String toString() {
        return "QuantumCastEventsConfig{" +
                "maxEventBundleSize=" + maxEventBundleSize +
                ", maxEventBundleWaitTimeSecs=" + maxEventBundleWaitTimeSecs +
                ", needToFetchStreamConfig=" + needToFetchStreamConfig +
                '}';
    }

    /**
     * Builder defaults apply to any setting that is not set: 10 events, 120 seconds and no fetch.
     */
    public static class Builder {
        private int maxEventBundleSize = 10;
        private int maxEventBundleWaitTimeSecs = 120;
        private boolean needToFetchStreamConfig = false;

        /**
         * The value is stored as given, with no check, so zero or negative sizes and wait times
         * pass through build unchanged.
         */
        public Builder setMaxEventBundleSize(int maxEventBundleSize) {
            this.maxEventBundleSize = maxEventBundleSize;
            return this;
        }

        public Builder setMaxEventBundleWaitTimeSecs(int maxEventBundleWaitTimeSecs) {
            this.maxEventBundleWaitTimeSecs = maxEventBundleWaitTimeSecs;
            return this;
        }

        public Builder setNeedToFetchStreamConfig(boolean needToFetchStreamConfig) {
            this.needToFetchStreamConfig = needToFetchStreamConfig;
            return this;
        }

        public QuantumCastEventsConfig build() {
            return new QuantumCastEventsConfig(maxEventBundleSize, maxEventBundleWaitTimeSecs, needToFetchStreamConfig);
        }
    }
}
