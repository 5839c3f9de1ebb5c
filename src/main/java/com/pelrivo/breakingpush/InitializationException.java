package com.pelrivo.breakingpush;

/**
 * Thrown when the library can not be initialized from the manifest meta-data or channel_config.xml.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
