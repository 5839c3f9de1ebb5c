/*
 * Immutable set of endpoint URLs and tokens for the stream configuration fetch and the event
 * sending, created only through the nested Builder. Callers can check with the two has* methods
 * whether a complete URL and token pair is present before using it.
 */
package de.pelrivo.quantum.tracking.config;

import org.apache.commons.lang3.StringUtils;

public class QuantumCastApiConfig {

    public final String baseUrl;
    public final String streamConfigUrl;
    public final String streamConfigToken;
    public final String eventsSendUrl;
    public final String eventsSendToken;

    /**
     * Copies the builder's current values, so later changes to the builder do not affect an
     * already built instance.
     */
    private QuantumCastApiConfig(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.streamConfigUrl = builder.streamConfigUrl;
        this.streamConfigToken = builder.streamConfigToken;
        this.eventsSendUrl = builder.eventsSendUrl;
        this.eventsSendToken = builder.eventsSendToken;
    }

    /**
     * Both values must be non-null and non-empty; a URL without a token, or the reverse, gives
     * false.
     */
    public boolean hasStreamConfigUrlAndToken() {
        return StringUtils.isNotEmpty(streamConfigUrl) && StringUtils.isNotEmpty(streamConfigToken);
    }

    public boolean hasEventsSendUrlAndToken() {
        return StringUtils.isNotEmpty(eventsSendUrl) && StringUtils.isNotEmpty(eventsSendToken);
    }

    @Override
    public String toString() {
        // Renders all five fields as they are, including both tokens.
        return "QuantumCastApiConfig{" +
                "baseUrl='" + baseUrl + '\'' +
                ", streamConfigUrl='" + streamConfigUrl + '\'' +
                ", streamConfigToken='" + streamConfigToken + '\'' +
                ", eventsSendUrl='" + eventsSendUrl + '\'' +
                ", eventsSendToken='" + eventsSendToken + '\'' +
                '}';
    }

    /**
     * Setters can be called in any order and each returns the builder for chaining. Any field that
     * is never set stays null.
     */
    public static class Builder {
        private String baseUrl;
        private String streamConfigUrl;
        private String streamConfigToken;
        private String eventsSendUrl;
        private String eventsSendToken;

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setStreamConfigToken(String streamConfigToken) {
            this.streamConfigToken = streamConfigToken;
            return this;
        }

        public Builder setStreamConfigUrl(String streamConfigUrl) {
            this.streamConfigUrl = streamConfigUrl;
            return this;
        }

        public Builder setEventsSendUrl(String eventsSendUrl) {
            this.eventsSendUrl = eventsSendUrl;
            return this;
        }

        public Builder setEventsSendToken(String eventsSendToken) {
            this.eventsSendToken = eventsSendToken;
            return this;
        }

        /**
         * No field is validated, so missing values only show up later through the has* checks or
         * as nulls.
         */
        public QuantumCastApiConfig build() {
            return new QuantumCastApiConfig(this);
        }
    }
}
