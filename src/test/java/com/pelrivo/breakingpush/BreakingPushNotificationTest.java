/*
 * Robolectric tests of notifications raised by simulateNotification. They check what the posted
 * notification shows, which intent a tap opens, which listener events it reports, and when its
 * data is saved to or removed from preferences. A tap is replayed in three steps: send the content
 * PendingIntent, create the NotificationClickActivity it starts, then read the activity that one
 * starts. swapInstance is also used by the console tests to run a fresh BreakingPush against
 * changed meta-data and then put the shared singleton back.
 */
package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.pelrivo.breakingpush.smartnotification.NotificationClickActivity;
import com.pelrivo.breakingpush.smartnotification.NotificationConstants;
import com.pelrivo.breakingpush.smartnotification.action.NotificationAction;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.breakingpush.utils.NotificationData;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BreakingPushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BreakingPush push = BreakingPush.getInstance();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    /** Makes the given instance BreakingPush's singleton and returns the one it replaces. */
    static BreakingPush swapInstance(BreakingPush replacement) throws Exception {
        // Reads and replaces the private static field named instance by reflection. Callers
        // restore the returned value in a finally block so later tests see the singleton they
        // expect.
        Field field = BreakingPush.class.getDeclaredField("instance");
        field.setAccessible(true);
        BreakingPush original = (BreakingPush) field.get(null);
        field.set(null, replacement);
        return original;
    }

    /**
     * A minimal push: server id 42, a title, a message and reference story-7. Tests copy it and
     * change single keys for variants.
     */
    private static Map<String, String> pushData() {
        Map<String, String> data = new HashMap<>();
        data.put(NotificationConstants.DATA_KEY_SERVER_ID, "42");
        data.put(NotificationConstants.DATA_KEY_TITLE, "Breaking");
        data.put(NotificationConstants.DATA_KEY_MESSAGE, "Something happened");
        data.put(NotificationConstants.DATA_KEY_REFERENCE, "story-7");
        return data;
    }

    private Notification postedNotification() {
        // Requires exactly one active notification, so a test that posts twice must cancel the
        // first, as the provider test does with cancelAll.
        assertEquals(1, notificationManager.getActiveNotifications().length);
        return notificationManager.getActiveNotifications()[0].getNotification();
    }

    /** Taps the notification; the click activity runs and fires the provider's intent, returned. */
    private Intent tap(Notification notification) throws Exception {
        // Sending the content intent only records a start of the click activity in the shadow
        // application. The activity is then built from that recorded intent and created, and
        // whatever it starts is returned.
        notification.contentIntent.send();
        Robolectric.buildActivity(NotificationClickActivity.class, shadowOf(app).getNextStartedActivity()).create();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void simulatedNotificationIsPostedAndReportsItsEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // Each call is recorded as event|title|message|pushData, so the list checked below covers
        // both the order of events and the data passed with each.
        KonsolePushListener listener = (type, title, event, message, pushData) -> events.add(event + "|" + title + "|" + message + "|" + pushData);
        push.registerPushListener(listener);

        push.simulateNotification(app, pushData());
        Notification notification = postedNotification();
        assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Something happened", notification.extras.getString(Notification.EXTRA_TEXT));
        // "default" is the channel created at app start from the channel config, which
        // BreakingPushTest checks.
        assertEquals("default", notification.getChannelId());

        Intent opened = tap(notification);
        // With no action provider set, the tap opens the app's launcher activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), opened.getComponent());
        String payload = opened.getStringExtra(BreakingPush.EXTRA_KEY_PAYLOAD);
        // The payload extra is JSON that carries the server id and the reference from the push
        // data.
        assertEquals("42", new JSONObject(payload).getString("id"));
        assertEquals("story-7", new JSONObject(payload).getString("reference"));

        notification.deleteIntent.send();
        // Delivery of the delete intent is idled through on the main looper before the events are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String details = "|Breaking|Something happened|" + payload;
        // Events arrive in the order created, clicked, deleted, and each one carries the same
        // title, message and payload.
        assertEquals(List.of("CREATED" + details, "NOTIFICATION_CLICK" + details, "DELETE" + details), events);
        push.unregisterPushListener(listener);
        // saving the last notification is off in the app's manifest
        assertNull(push.getRecentNotificationForApp(app));
    }

    @Test
    public void olderNotificationOpensWithItsOwnPayload() throws Exception {
        Map<String, String> older = pushData();
        older.put(NotificationConstants.DATA_KEY_TITLE, "Older");
        push.simulateNotification(app, older);
        // Without the clock step, the newer notification would be posted under the same id and
        // replace the older one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // a new notification id
        Map<String, String> newer = pushData();
        newer.put(NotificationConstants.DATA_KEY_SERVER_ID, "43");
        push.simulateNotification(app, newer);

        // The older notification is picked by title, so the test does not depend on the order of
        // active notifications.
        StatusBarNotification first = Arrays.stream(notificationManager.getActiveNotifications())
                .filter(posted -> "Older".equals(posted.getNotification().extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().get();
        Intent opened = tap(first.getNotification());
        // The tap opens the tapped notification's own id and payload, server id 42, not the newer
        // 43.
        assertEquals(first.getId(), opened.getIntExtra(BreakingPush.EXTRA_KEY_NOTIFICATION_ID, 0));
        assertEquals("42", new JSONObject(opened.getStringExtra(BreakingPush.EXTRA_KEY_PAYLOAD)).getString("id"));
    }

    @Test
    public void contentIntentComesFromTheAppsProvider() throws Exception {
        List<String> references = new ArrayList<>();
        // For a content tap the provider gets the push reference (story-7) as buttonReference, as
        // asserted below.
        push.setNotificationActionProvider((context, notificationId, buttonReference, payload) -> {
            references.add(buttonReference);
            // The returned action wraps an immutable PendingIntent for a custom action, which the
            // tap then launches instead of the launcher.
            return new NotificationAction.Builder(PendingIntent.getActivity(context, 1,
                    new Intent("custom.OPEN"), PendingIntent.FLAG_IMMUTABLE)).build();
        });
        push.simulateNotification(app, pushData());
        assertEquals("custom.OPEN", tap(postedNotification()).getAction());
        assertEquals(List.of("story-7"), references);

        // Once the provider is removed, a newly posted notification has no content intent at all.
        push.removeNotificationActionProvider();
        // Clears the first notification so that postedNotification's one-notification check holds.
        notificationManager.cancelAll();
        push.simulateNotification(app, pushData());
        assertNull(postedNotification().contentIntent);
    }

    @Test
    public void lastNotificationIsSavedWhenMetaDataIsOn() throws Exception {
        // Turns saving on; a fresh instance is swapped in so that its onApplicationCreate reads
        // this value.
        BreakingPushTest.metaData().putBoolean("com.pelrivo.breakingpush.SAVE_LAST_RECEIVED_NOTIFICATION_DATA", true);
        BreakingPush original = swapInstance(new BreakingPush());
        try {
            BreakingPush saving = BreakingPush.getInstance();
            saving.onApplicationCreate(app);
            saving.simulateNotification(app, pushData());

            NotificationData saved = saving.getRecentNotificationForApp(app);
            assertEquals("42", saved.getNotificationId());
            assertEquals("Breaking", saved.getTitle());
            assertEquals("Something happened", saved.getMessage());
            assertEquals("story-7", saved.getReference());
            assertEquals("42", new JSONObject(saved.getPayload()).getString("id"));
            // The push data has no video URL, so that field is null, while the timestamp is set
            // when the notification is saved.
            assertNull(saved.getVideoURL());
            assertTrue(saved.getTimestamp() > 0);

            // Deleting the saved entry leaves nothing for getRecentNotificationForApp to return.
            saving.deleteNotificationFromPreferences(app, saved);
            assertNull(saving.getRecentNotificationForApp(app));
        } finally {
            swapInstance(original);
        }
    }

    @Test
    public void dismissNotificationCancelsIt() {
        push.simulateNotification(app, pushData());
        // The id is read from the posted notification because the library chooses it.
        int id = notificationManager.getActiveNotifications()[0].getId();
        push.dismissNotification(app, id);
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }
}
