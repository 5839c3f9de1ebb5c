package de.pelrivo.webapp.library.datasources;

import java.util.Map;

/**
 * Keeps the data files store that the base config was last loaded from, and reads the current
 * base config from it.
 */
public class DocumentStoreManager {
    private static SyncDocumentStore dataFilesStore = null;

    public static boolean isAvailable() {
        return dataFilesStore != null;
    }

    public static AppBaseConfig getAppBaseConfig() {
        return loadAppBaseConfig(dataFilesStore);
    }

    /**
     * Null when the store holds no base config document.
     */
    public static AppBaseConfig loadAppBaseConfig(SyncDocumentStore store) {
        dataFilesStore = store;
        Map<String, Object> baseCfg = store.getDoc(DatabaseConfig.BASE_CONFIG_DOC_ID);
        return baseCfg == null ? null : new AppBaseConfig(baseCfg);
    }
}
