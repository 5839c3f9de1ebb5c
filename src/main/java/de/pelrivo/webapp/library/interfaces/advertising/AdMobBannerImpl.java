package de.pelrivo.webapp.library.interfaces.advertising;

/**
 * No-op implementation of AdMobBanner
 */
public class AdMobBannerImpl implements AdMobBanner {
}
