package de.pelrivo.quantum.tracking.utils;

/**
 * Whether headphones are plugged in, and the media volume from 0 to 1.
 */
public class OutputDeviceInfo {

    private final boolean jackPlugged;
    private final float volume;

    public OutputDeviceInfo(boolean jackPlugged, float volume) {
        this.jackPlugged = jackPlugged;
        this.volume = volume;
    }

    public boolean isJackPlugged() {
        return jackPlugged;
    }

    public Number getVolume() {
        return volume;
    }
}
