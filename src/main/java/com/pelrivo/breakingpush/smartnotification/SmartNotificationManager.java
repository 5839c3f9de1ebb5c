/*
 * Turns a push data map into a posted notification and reports it. createNotificationFromData
 * serializes the map as the JSON payload and builds one template intent with title, message and
 * payload extras. It copies that intent into the delete broadcast and, when an action provider
 * exists, into the tap activity, so the delete receiver and the click activity report the same
 * values. After posting, it saves the notification as the last one and reports CREATED to the push
 * listeners.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.smartnotification.action.NotificationAction;
import com.pelrivo.breakingpush.smartnotification.action.provider.NotificationActionProvider;
import com.pelrivo.breakingpush.utils.NotificationChannelConfigParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * Posts the notifications built from push data, and cancels them.
 */
public class SmartNotificationManager {

    /**
     * Created on the first getInstance call after initialization and reused afterwards.
     */
    private static SmartNotificationManager instance;

    /**
     * Returns null until the library is initialized.
     */
    public static SmartNotificationManager getInstance(Context context) {
        if (!BreakingPush.getInstance().isInitialized()) {
            return null;
        }
        if (instance == null) {
            instance = new SmartNotificationManager();
        }

        return instance;
    }

    /**
     * Posts the notification on the default channel. A tap opens NotificationClickActivity, which
     * fires the action provider's content intent; a swipe reaches NotificationDeleteReceiver.
     *
     * @param data           push data under the NotificationConstants keys
     * @param notificationId the id to post under; a negative id takes a new one
     */
    public void createNotificationFromData(Context context, Map<String, String> data, int notificationId) {
        if (notificationId < 0) {
            // Example: at 1,700,000,000,000 ms the id is 1,340,435,223; the remainder lies between
            // 0 and Integer.MAX_VALUE - 1, so the id is never negative.
            notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        }
        // The whole data map as JSON, shared by the extras, the action provider and the saved last
        // notification.
        String payload = new JSONObject(data).toString();
        Intent eventIntent = new Intent()
                .putExtra(BreakingPush.EXTRA_KEY_TITLE, data.get(NotificationConstants.DATA_KEY_TITLE))
                .putExtra(BreakingPush.EXTRA_KEY_MESSAGE, data.get(NotificationConstants.DATA_KEY_MESSAGE))
                .putExtra(BreakingPush.EXTRA_KEY_PAYLOAD, payload);
        // The notification id doubles as the request code below, so each notification gets its own
        // pending intents, and FLAG_UPDATE_CURRENT refreshes their extras when an id is posted
        // again. FLAG_IMMUTABLE meets the explicit mutability flag that Android 12 requires.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Notification channels exist only from Android O; earlier versions take a null channel
        // id, which NotificationCompat ignores there.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannelConfigParser.getDefaultAndroidNotificationChannel(BreakingPush.getInstance().getNotificationChannels()).getId()
                : null;
        // Auto-cancel removes the notification on a tap; the delete intent fires only when the
        // user swipes it away or clears it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(data.get(NotificationConstants.DATA_KEY_TITLE))
                .setContentText(data.get(NotificationConstants.DATA_KEY_MESSAGE))
                .setAutoCancel(true)
                .setDeleteIntent(PendingIntent.getBroadcast(context, notificationId,
                        new Intent(eventIntent).setClass(context, NotificationDeleteReceiver.class), flags));

        NotificationActionProvider provider = BreakingPush.getInstance().getNotificationActionProvider();
        // Without a provider no content intent is set, so a tap neither opens anything nor reports
        // a click.
        if (provider != null) {
            NotificationAction action = provider.getActionForButtonReference(context, notificationId,
                    data.get(NotificationConstants.DATA_KEY_REFERENCE), payload);
            // The provider's pending intent travels inside the click activity's intent, and the
            // activity sends it after reporting the click.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId,
                    new Intent(eventIntent).setClass(context, NotificationClickActivity.class)
                            .putExtra(NotificationClickActivity.EXTRA_CONTENT_INTENT, action.getPendingIntent()), flags));
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
        // Posting comes first; saving and the CREATED report follow, both with the same payload
        // string.
        ConfigurationManager.getInstance().saveLastNotification(data, payload);
        InteractionManager.getInstance().onNotificationEvent(NotificationEvent.CREATED, eventIntent);
    }

    /**
     * Takes the id the notification was posted under.
     */
    public void dismissNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }
}
