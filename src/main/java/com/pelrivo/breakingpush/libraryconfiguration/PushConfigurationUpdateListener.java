package com.pelrivo.breakingpush.libraryconfiguration;

public interface PushConfigurationUpdateListener {

    /**
     * Called when a configuration value, the device locale or the time zone has changed.
     */
    void onConfigurationUpdated();
}
