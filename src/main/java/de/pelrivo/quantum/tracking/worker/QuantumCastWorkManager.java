/*
 * Schedules delivery of tracking event batches through WorkManager from a process-wide singleton.
 * fireEvent checks the URL, token and JSON payload, packs them into Data under the WorkerConstants
 * keys, and enqueues a one-time QuantumCastEventWorker. The request waits for a connected network,
 * ignores battery and charging state, and uses exponential backoff. Failures while building or
 * enqueuing are logged and not rethrown. The init and clean methods have empty bodies.
 */
package de.pelrivo.quantum.tracking.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class QuantumCastWorkManager {

    private static final String TAG = "QuantumCastWorkManager";
    /**
     * Created when the class loads and never replaced, so every caller shares this instance.
     */
    private static final QuantumCastWorkManager instance = new QuantumCastWorkManager();

    public static QuantumCastWorkManager getInstance() {
        return instance;
    }

    @SuppressWarnings("unused")
    public void init(Context context) {

    }

    /**
     * The checks here match the ones in the worker, so a batch with missing data is dropped before
     * it reaches the queue. The call returns as soon as the work is enqueued, not when the events
     * have been sent.
     */
    public void fireEvent(Context applicationContext, String sendEventsUrl, String eventsAuthToken, String jsonEventsData) {
        if (StringUtils.isEmpty(sendEventsUrl) || StringUtils.isEmpty(eventsAuthToken) || StringUtils.isEmpty(jsonEventsData)) {
            Log.e(TAG, "fireEvent - Insufficient/Missing Data, can't send tracking events!");
            return;
        }
        Log.d(TAG, "fireEvent - Worker");
        try {
            Data.Builder builder = new Data.Builder();
            builder.putString(WorkerConstants.DATA_KEY_EVENTS_SEND_URL, sendEventsUrl);
            builder.putString(WorkerConstants.DATA_KEY_AUTH_TOKEN, eventsAuthToken);
            builder.putString(WorkerConstants.DATA_KEY_EVENTS_JSON_DATA, jsonEventsData);
            // WorkManager limits the size of serialized Data, and build() throws when a large JSON
            // payload goes over it. The catch below then logs the exception and nothing is
            // enqueued.
            Data data = builder.build();

            // Trigger the network request only if the device is connected to the Internet.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .build();

            // One time Work Request
            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(QuantumCastEventWorker.class)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WorkerConstants.TRACK_EVENT_RETRY_DELAY, TimeUnit.SECONDS)
                    .addTag(QuantumCastEventWorker.TAG)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .build();
            // Enqueue the one time request to WorkManager to trigger the actual work
            WorkManager workManager = WorkManager.getInstance(applicationContext);
            // Each call enqueues a separate, non-unique request, so repeated calls send every
            // batch on its own. The shared tag lets all of them be queried or cancelled together.
            // Because the worker retries only after its first run, at most one backoff happens,
            // and it waits the 30-second initial delay.
            workManager.enqueue(oneTimeWorkRequest);
            Log.d(TAG, "Enqueued Events Track Worker...");
        } catch (Exception e) {
            Log.e(TAG, "Exception :: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    public void clean() {

    }
}
