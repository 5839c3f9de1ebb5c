/*
 * Implements QuantyooTracking with no effect: consent is ignored, isEnabled is false and the user
 * id is empty.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * No-op implementation of QuantyooTracking
 */
public class QuantyooTrackingImpl implements QuantyooTracking {

    @Override
    public void setUserConsent(Context context, boolean userConsent) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getQuantyooUserId() {
        // Empty string, not null.
        return "";
    }
}
