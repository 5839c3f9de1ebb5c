/*
 * Implements AdswizzInterface with no effect: consent is ignored, isAdswizzEnabled is false and
 * getListenerId is the empty string.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;

/**
 * No-op implementation of AdswizzInterface
 */
public class AdswizzEmptyImpl implements AdswizzInterface {

    @Override
    public void setUserConsent(Context context, boolean userConsent) {

    }

    @Override
    public boolean isAdswizzEnabled() {
        return false;
    }

    @Override
    public String getListenerId() {
        // Empty string, not null.
        return "";
    }
}
