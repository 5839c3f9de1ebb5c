package de.pelrivo.webapp.library.interfaces.advertising;

/**
 * AdMob banner advertising.
 */
public interface AdMobBanner {
}
