/*
 * Implements AdexInterface; setUserConsent ignores both arguments and keeps no state.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * No-op implementation of AdexInterface
 */
public class AdexInterfaceImpl implements AdexInterface {

    @Override
    public void setUserConsent(Context context, boolean userConsent) {

    }
}
