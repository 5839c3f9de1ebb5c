/*
 * Implements Usercentrics with no effect: init and clean do nothing, isEnabled is false and
 * getControllerId is the empty string.
 */
package de.pelrivo.webapp.library.interfaces.cmp;

import android.content.Context;
import android.view.ViewGroup;

/**
 * No-op implementation of Usercentrics
 */
public class UsercentricsEmptyImpl implements Usercentrics {

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getControllerId() {
        return "";
    }

    /**
     * Leaves the container untouched; no banner is added.
     */
    @Override
    public void showFirstLayer(ViewGroup container) {

    }

    @Override
    public void clean() {

    }
}
