package de.pelrivo.webapp.library.datasources;

/**
 * The library's database config: DatabaseConfig's defaults.
 */
public class KonsoleDatabaseConfig implements DatabaseConfig {
}
