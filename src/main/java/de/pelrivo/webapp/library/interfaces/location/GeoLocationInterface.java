package de.pelrivo.webapp.library.interfaces.location;

/**
 * Geo location.
 */
public interface GeoLocationInterface {
}
