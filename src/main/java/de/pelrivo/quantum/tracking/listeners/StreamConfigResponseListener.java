package de.pelrivo.quantum.tracking.listeners;

import java.util.Map;

/**
 * Outcome of FetchQuantumCastStreamConfig, reported on the main thread.
 */
public interface StreamConfigResponseListener {

    void onFetchSuccess(Map<String, Object> response);

    void onFetchFailed(String error);
}
