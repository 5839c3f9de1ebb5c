/*
 * Holds the base config document's map as given; getBaseCfg returns that same map, not a copy.
 */
package de.pelrivo.webapp.library.datasources;

import java.util.Map;

/**
 * The app's base config document (DatabaseConfig.BASE_CONFIG_DOC_ID).
 */
public class AppBaseConfig {
    private final Map<String, Object> baseCfg;

    public AppBaseConfig(Map<String, Object> baseCfg) {
        this.baseCfg = baseCfg;
    }

    public Map<String, Object> getBaseCfg() {
        return baseCfg;
    }
}
