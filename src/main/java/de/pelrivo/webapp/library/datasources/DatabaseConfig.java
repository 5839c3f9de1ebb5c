package de.pelrivo.webapp.library.datasources;

import android.content.Context;

/**
 * Store names, store prefixes and config document ids for the local databases; implementations
 * override only the defaults they need.
 */
public interface DatabaseConfig {

    /**
     * Same values as DATA_FILES_STORE_NAME and IMAGES_STORE_NAME but separate constants, so
     * overriding a store name getter leaves the prefixes unchanged.
     */
    String FILES_STORE_PREFIX = "data_files";

    String IMAGES_STORE_PREFIX = "images";

    String BASE_CONFIG_DOC_ID = "baseCfg";

    String MATOMO_CONFIG_DOC_ID = "baseCfgMatomo";

    String STREAM_AGGREGATORS_DOC_ID = "cfg_aggregators";

    /**
     * name of the local data database
     */
    String LOCAL_DATA_STORE_NAME = "local_data";
    /**
     * name of the (binary) data files database
     */
    String DATA_FILES_STORE_NAME = "data_files";
    /**
     * name of the images database
     */
    String IMAGES_STORE_NAME = "images";

    /**
     * @return true if the file store database should be copied, defaults to false
     */
    default boolean isFileStoreCopyEnabled() {
        return false;
    }

    /**
     * @return true if the first sync of the images db may be skipped, defaults to true
     */
    default boolean canSkipImageDbFirstSync(){
        return true;
    }

    /**
     * @return store name for the local data db, defaults to "local_data"
     */
    default String getLocalDataStoreName() {
        return LOCAL_DATA_STORE_NAME;
    }

    /**
     * @return store name for the data files db, defaults to "data_files"
     */
    default String getDataFilesStoreName() {
        return DATA_FILES_STORE_NAME;
    }

    /**
     * @return store name for the images db, defaults to "images"
     */
    default String getImagesStoreName() {
        return IMAGES_STORE_NAME;
    }

    /**
     * @return the file store copy database file name, defaults to null
     */
    default String getFileStoreCopyDBName() {
        return null;
    }

    /**
     * Deletes older databases.
     */
    default void deleteOldDatabases(Context context) {
        // do nothing by default
    }

    /**
     * Called after the local db has been synced successfully.
     */
    default void onSyncSuccess() {
        // do nothing by default
    }


    /**
     * No-op by default, so callers can call it whether or not file store copying is enabled.
     */
    default void refreshFileStoreDBCopy(Context context) {
        // do nothing by default
    }

}
