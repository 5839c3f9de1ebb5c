/*
 * Re-exports the three store names from DatabaseConfig, so callers in utils and tests reach the
 * same values through Constants.
 */
package de.pelrivo.webapp.library.utils;

import de.pelrivo.webapp.library.datasources.DatabaseConfig;

public class Constants {
    public static final String LOCAL_DATA_STORE_NAME = DatabaseConfig.LOCAL_DATA_STORE_NAME;
    public static final String DATA_FILES_STORE_NAME = DatabaseConfig.DATA_FILES_STORE_NAME;
    public static final String IMAGES_STORE_NAME = DatabaseConfig.IMAGES_STORE_NAME;
}
