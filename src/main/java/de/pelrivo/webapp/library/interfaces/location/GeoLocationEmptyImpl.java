package de.pelrivo.webapp.library.interfaces.location;

/**
 * No-op implementation of GeoLocationInterface
 */
public class GeoLocationEmptyImpl implements GeoLocationInterface {
}
