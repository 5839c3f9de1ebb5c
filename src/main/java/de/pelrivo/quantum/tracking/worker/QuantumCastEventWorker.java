/*
 * Sends one batch of tracking events, handed over as WorkManager input data, to a remote endpoint
 * as a JSON POST. The worker reads the target URL, an authorization token and the JSON payload
 * from its input. It fails at once if any of the three is empty, and otherwise makes one blocking
 * OkHttp call. Any 2xx response ends the work as a success. A non-2xx response or an IOException
 * asks WorkManager to retry only on the first run, so a batch is attempted at most twice.
 */
package de.pelrivo.quantum.tracking.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class QuantumCastEventWorker extends Worker {

    public static final String TAG = "QuantumCastEventWorker";

    public QuantumCastEventWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // WorkManager counts from 0, so 0 means this is the first run. The retry decisions below
        // depend on this value.
        int runAttemptCount = getRunAttemptCount();
        Log.d(TAG, "doWork :: run = " + runAttemptCount);

        Data inputData = getInputData();
        String eventsSendURL = inputData.getString(WorkerConstants.DATA_KEY_EVENTS_SEND_URL);
        String authorizationToken = inputData.getString(WorkerConstants.DATA_KEY_AUTH_TOKEN);
        String jsonEventsData = inputData.getString(WorkerConstants.DATA_KEY_EVENTS_JSON_DATA);

        // Without all three inputs no request can be built, so the work fails and is not retried.
        if (StringUtils.isEmpty(jsonEventsData) || StringUtils.isEmpty(eventsSendURL) || StringUtils.isEmpty(authorizationToken)) {
            Log.e(TAG, "Missing required data for the Worker to send QuantumCast Events! Reject the worker!");
            return ListenableWorker.Result.failure();
        }

        OkHttpClient client = new OkHttpClient.Builder().build();
        // The body is created with no media type, so the explicit Content-Type header below is
        // what marks it as JSON.
        RequestBody body = RequestBody.create(jsonEventsData, null);
        Request request = new Request.Builder()
                .url(eventsSendURL)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", authorizationToken)
                .post(body)
                .build();
        Call newCall = client.newCall(request);
        // The try-with-resources closes the response and its body on every path, including the
        // early success return.
        try (Response response = newCall.execute()) {
            Log.d(TAG, "QuantumCast Events Ingest :: Response Code = " + response.code());
            if (response.isSuccessful()) {
                return ListenableWorker.Result.success();
            }

            // The error body is read only so it can be logged. For example, a 401 on run 0 logs
            // the body and returns retry, and the same 401 on run 1 returns failure.
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                Log.w(TAG, "QuantumCast Events Ingest :: Response = " + responseBody.string());
            }
            // Only the first attempt is retried
            return runAttemptCount <= 0 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
        } catch (IOException e) {
            Log.e(TAG, "Exception :: " + e.getMessage());
            // Network errors follow the same rule as HTTP errors: retry after the first run, fail
            // after any later run.
            return runAttemptCount <= 0 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
        }
    }
}
