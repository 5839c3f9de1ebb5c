/*
 * Holds tracking events as strings in one process-wide list and turns them into text payloads with
 * events separated by a blank line. Callers add events with storeEvent, read them back either as
 * size-capped bundles or as one joined string, and then empty the list with clearEventList.
 * Neither read method removes anything, so a clear is needed after sending to avoid sending events
 * twice. Every access to the list inside the methods is guarded by the same lock on SYNC_TAG.
 */
package de.pelrivo.quantum.tracking.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EventCacheManager {
    private static final EventCacheManager instance = new EventCacheManager();

    /**
     * The cap is compared with String.length(), so it counts characters, not encoded bytes.
     */
    private static final int EIGHT_KILOBYTES_LIMIT = 8*1024;
    private final String TAG = "QuantumCast";
    private final String SYNC_TAG = "SYNC_LOCK";

    private final List<String> eventList = new ArrayList<>();

    private EventCacheManager() {
    }

    public static EventCacheManager getInstance() {
        return instance;
    }

    public void storeEvent(String event) {
        Log.d(TAG,"EventCacheManager::storeEvent");
        synchronized (SYNC_TAG) {
            eventList.add(event);
        }
    }

    public void clearEventList() {
        Log.d(TAG,"EventCacheManager::clearEventList");
        synchronized (SYNC_TAG) {
            eventList.clear();
        }
    }

    public int getSize() {
        synchronized (SYNC_TAG) {
            return eventList.size();
        }
    }

    /**
     * Packs the events, in insertion order, into as few strings as fit under the cap, without
     * clearing the list.
     */
    public List<String> getBundledEventListWith8KilobyteLimit() {
        Log.d(TAG,"EventCacheManager::getBundledEventListWith8KilobyteLimit size=" + eventList.size());
        synchronized (SYNC_TAG) {
            List<String> resultList = new ArrayList<>();
            if (!eventList.isEmpty()) {
                String delimiter = "";
                StringBuilder bundle = new StringBuilder();
                for (String event : eventList) {
                    // Null and empty events are skipped here, so they never add a separator.
                    if (StringUtils.isEmpty(event)) {
                        continue;
                    }
                    // Only the current bundle and the event are measured, and the two separator
                    // characters are not counted. Example: with 5000 characters in the bundle and
                    // a 4000-character event, 9000 is not below 8192, so the bundle is emitted and
                    // a new one starts with this event.
                    if (bundle.toString().length() + event.length() < EIGHT_KILOBYTES_LIMIT) {
                        bundle.append(delimiter).append(event);
                        delimiter = "\n\n";
                    } else {
                        // The length check keeps an empty bundle out of the result, which happens
                        // when the very first event is already at or over the cap.
                        if (bundle.length() > 0) {
                            resultList.add(bundle.toString());
                        }
                        bundle = new StringBuilder();
                        // The delimiter is reset before appending, so a new bundle never starts
                        // with a separator. An event of 8192 characters or more ends up alone in
                        // its own bundle.
                        delimiter = "";
                        bundle.append(delimiter).append(event);
                        delimiter = "\n\n";
                    }
                }
                if (bundle.length() > 0) {
                    resultList.add(bundle.toString());
                }
                return resultList;
            }
            return resultList;
        }
    }

    /**
     * Joins every cached event, including empty ones, with a blank line between them. It works on
     * a copy of the list and returns "" when there are no events.
     */
    public String getCachedEventsInSplunkStyleJson() {
        Log.d(TAG,"EventCacheManager::getCachedEventsInSplunkStyleJson size=" + eventList.size());
        synchronized (SYNC_TAG) {
            if (!eventList.isEmpty()) {
                List<String> resultList = new ArrayList<>(eventList);
                String delimiter = "";
                StringBuilder result = new StringBuilder();
                for (String r : resultList) {
                    result.append(delimiter).append(r);
                    delimiter = "\n\n";
                }
                return result.toString();
            }
            return "";
        }
    }
}
