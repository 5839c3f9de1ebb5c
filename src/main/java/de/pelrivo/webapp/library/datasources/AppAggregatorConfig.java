/*
 * Holds an id, a type and a name-to-value map of aggregators, assembled through the nested
 * Builder. newInstance yields one with null id and type and an empty map, which isAvailable
 * reports as not available. getAggregatorValue turns unknown names into an empty string instead of
 * null.
 */
package de.pelrivo.webapp.library.datasources;

import java.util.HashMap;
import java.util.Map;

public class AppAggregatorConfig {
    public final String id;
    public final String type;
    /**
     * Either the Builder's own map or the map given to setAggregators, stored as is, so later
     * changes to that map are visible here.
     */
    public final Map<String, String> aggregators;

    private AppAggregatorConfig(String id, String type, Map<String, String> aggregators) {
        this.id = id;
        this.type = type;
        this.aggregators = aggregators;
    }

    public static AppAggregatorConfig newInstance() {
        return new Builder().build();
    }

    public boolean isAvailable() {
        return aggregators != null && !aggregators.isEmpty();
    }

    /**
     * Returns "" for a name that is not present; a name mapped to null returns null.
     */
    public String getAggregatorValue(String aggregator) {
        String returnValue = "";
        if (aggregators.containsKey(aggregator)) {
            returnValue = aggregators.get(aggregator);
        }
        return returnValue;
    }

    @Override
    public String toString() {
        return "AppAggregatorConfig{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", aggregators=" + aggregators +
                '}';
    }

    public static class Builder {
        private String id;
        private String type;
        private Map<String, String> aggregators;

        public Builder() {
            aggregators = new HashMap<>();
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder addAggregator(String name, String value) {
            aggregators.put(name, value);
            return this;
        }

        /**
         * A null argument is ignored and keeps the current map. A non-null map replaces it,
         * discarding earlier addAggregator entries, and later addAggregator calls write into the
         * supplied map.
         */
        public Builder setAggregators(Map<String, String> aggregators) {
            if (aggregators != null)
                this.aggregators = aggregators;
            return this;
        }

        public AppAggregatorConfig build() {
            return new AppAggregatorConfig(id, type, aggregators);
        }
    }
}
