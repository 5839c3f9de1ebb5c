/*
 * Fetches a stream configuration over HTTP off the main thread and hands the parsed result to a
 * listener. doInBackground sends an authorized GET request and returns the body text, null for an
 * empty body, or the marker string "error" for any other failure. onPostExecute, which AsyncTask
 * runs on the main thread, then either reports a failure or converts the JSON text to a map for
 * the listener.
 */
package de.pelrivo.quantum.tracking.async;

import android.os.AsyncTask;
import android.util.Log;

import de.pelrivo.quantum.tracking.listeners.StreamConfigResponseListener;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * The constructor stores the listener, URL and token, and nothing is fetched until the task is
 * executed.
 */
public class FetchQuantumCastStreamConfig extends AsyncTask<Void, Void, String> {
    private static final String TAG = "QuantumCast-FetchConfig";

    private final StreamConfigResponseListener mListener;
    private final String streamConfigUrl;
    private final String streamConfigToken;

    public FetchQuantumCastStreamConfig(StreamConfigResponseListener listener, String streamConfigUrl, String streamConfigToken) {
        mListener = listener;
        this.streamConfigUrl = streamConfigUrl;
        this.streamConfigToken = streamConfigToken;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Log.d(TAG,"doInBackground");
        // The token is sent unchanged as the whole Authorization header value, with no scheme
        // prefix added here.
        Request.Builder builder = new Request.Builder().get().addHeader("Authorization", streamConfigToken).url(streamConfigUrl);
        Request request = builder.build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        // Try-with-resources closes the response, and with it the body stream, on every path out
        // of the block.
        try (Response response = call.execute()){
            Log.d(TAG,"FetchStreamConfig Response :: " + response.code());
            ResponseBody responseBody = response.body();
            if (response.isSuccessful() && responseBody != null) {
                // The body can be read only once, so the text is kept in resp and used both for
                // the log and the result.
                String resp = responseBody.string();
                Log.d(TAG,"FetchStreamConfig :: Body Empty? = " + StringUtils.isEmpty(resp));
                // An empty body yields null rather than "error", but onPostExecute treats both as
                // a failure because isBlank is true for null.
                return StringUtils.isNotEmpty(resp) ? resp : null;
            } else {
                if (responseBody != null) {
                    Log.e(TAG,"FetchStreamConfig Failed :: Response = " + (responseBody.string()));
                } else {
                    Log.e(TAG,"FetchStreamConfig Failed :: ResponseBody = null");
                }
            }
        } catch (IOException e) {
            Log.e(TAG,"Exception :: " + e.getMessage());
            e.printStackTrace();
        }

        // Reached for a non-2xx status, a missing body or an IOException.
        return "error";
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG,"onPostExecute");
        // The comparison ignores case, so a successful body whose text is exactly "error" is also
        // reported as a failure.
        if (StringUtils.isBlank(result) || StringUtils.equalsIgnoreCase(result, "error")) {
            // report back error
            mListener.onFetchFailed("error");
        } else  {
            // Only non-blank text reaches this point, so the converter never receives null or an
            // empty string.
            Map<String, Object> resultMap = JSONUtils.JSONToMap(result);
            mListener.onFetchSuccess(resultMap);
        }
    }
}
