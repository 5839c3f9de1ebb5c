package com.pelrivo.breakingpush.console;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Sends JSON to the push console at the URL of the console URL meta-data, in the background. With
 * no URL nothing is sent.
 */
public class ConsoleManager {

    private static final String TAG = ConsoleManager.class.getSimpleName();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static ConsoleManager instance;
    private final OkHttpClient client = new OkHttpClient();

    public static ConsoleManager getInstance() {
        if (instance == null) {
            instance = new ConsoleManager();
        }

        return instance;
    }

    public void registerDevice(Map<String, ?> device) {
        send("device", device);
    }

    public void sendUpdatesToConsole(Map<String, String> updates) {
        send("device/update", updates);
    }

    /**
     * Sent only while push state sending is enabled.
     *
     * @param id      the push id, or the deep link the app was opened with
     * @param payload the push data as JSON, or null
     */
    public void sendPushState(String id, String state, String payload) {
        if (!BreakingPush.getInstance().isSendStateEnabled()) {
            return;
        }
        Map<String, String> pushState = new HashMap<>();
        pushState.put("id", id);
        pushState.put("state", state);
        pushState.put("payload", payload);
        send("state", pushState);
    }

    /**
     * Posts the values as a JSON object, with the device's push token, to the console URL
     * followed by the path.
     */
    void send(final String path, Map<String, ?> values) {
        Context context = BreakingPush.getInstance().getContext();
        String url = null;
        try {
            url = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(context.getString(R.string.metadata_key_console_url));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (StringUtils.isEmpty(url)) {
            PushLog.v(TAG, "No console URL, " + path + " not sent");
            return;
        }

        Map<String, Object> body = new HashMap<>(values);
        body.put("token", PreferencesHelper.with(context).getString(ConfigurationManager.KEY_PUSH_TOKEN));
        Request request = new Request.Builder()
                .url(HttpUrl.get(url).newBuilder().addPathSegments(path).build())
                .post(RequestBody.create(new JSONObject(body).toString(), JSON))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PushLog.e(TAG, "Sending " + path + " to the console failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                PushLog.d(TAG, "Sent " + path + " to the console: " + response.code());
                response.close();
            }
        });
    }
}
