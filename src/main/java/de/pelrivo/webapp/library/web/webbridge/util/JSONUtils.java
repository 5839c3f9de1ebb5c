package de.pelrivo.webapp.library.web.webbridge.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON objects become maps, arrays lists and numbers Double.
 */
public class JSONUtils {
    private static final String TAG = "JSONUtils";

    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * Never returns null: a null, empty or unparsable string gives an empty map.
     */
    public static Map<String, Object> JSONToMap(String json) {
        Map<String, Object> map = null;
        try {
            map = gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        } catch (JsonParseException e) {
            Log.e(TAG, "JSONToMap :: " + e.getMessage());
        }
        return map != null ? map : new HashMap<>();
    }

    public static String mapToJSON(Map<String, Object> map) {
        return gson.toJson(map);
    }
}
