/*
 * Holds the keys and the retry delay that the work manager and the worker share to pass event data
 * between them.
 */
package de.pelrivo.quantum.tracking.worker;

public interface WorkerConstants {
    long TRACK_EVENT_RETRY_DELAY = 30L;
    String DATA_KEY_EVENTS_SEND_URL = "events_send_url";
    String DATA_KEY_AUTH_TOKEN = "events_auth_token";
    String DATA_KEY_EVENTS_JSON_DATA = "events_json_data";
}
