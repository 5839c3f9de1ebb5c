/*
 * Implements Adswizz; setUserConsent ignores the context and the consent flag.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;

/**
 * No-op implementation of Adswizz
 */
public class AdswizzImpl implements Adswizz {

    @Override
    public void setUserConsent(Context context, boolean userConsent) {

    }
}
