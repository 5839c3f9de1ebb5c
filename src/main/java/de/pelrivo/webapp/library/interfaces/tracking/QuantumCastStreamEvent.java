package de.pelrivo.webapp.library.interfaces.tracking;

/**
 * Player events reported to QuantumCast.
 */
public enum QuantumCastStreamEvent {
    STREAM_START,
    STREAM_STOPPED,
    SEEK_FWD,
    SEEK_BWD,
    SKIP_FWD,
    SKIP_BWD
}
