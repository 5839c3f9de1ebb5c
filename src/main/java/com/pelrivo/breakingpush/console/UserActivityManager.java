/*
 * Reports app-level events to the console's "activity" path as an event name plus a deep link,
 * which is null for an app close. It calls ConsoleManager.send directly, which the shared package
 * allows, so the console URL check applies but the send-state switch checked by sendPushState does
 * not.
 */
package com.pelrivo.breakingpush.console;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the user's activity (app close, app opened by a deep link) to the console.
 */
public class UserActivityManager {

    private static UserActivityManager instance;

    public static UserActivityManager getInstance() {
        if (instance == null) {
            instance = new UserActivityManager();
        }

        return instance;
    }

    public void onApplicationClose() {
        sendActivity("APP_CLOSE", null);
    }

    public void onApplicationOpenedByDeepLink(String deeplink) {
        sendActivity("DEEPLINK_OPEN", deeplink);
    }

    private void sendActivity(String event, String deeplink) {
        Map<String, String> activity = new HashMap<>();
        activity.put("event", event);
        activity.put("deeplink", deeplink);
        ConsoleManager.getInstance().send("activity", activity);
    }
}
