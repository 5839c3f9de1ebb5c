/*
 * Builds the action for a notification button: it takes the app's launch intent and adds the
 * notification id and payload as extras. It wraps that in an activity PendingIntent and returns it
 * as a NotificationAction. The button reference is not consulted, so every button of a
 * notification gets the same action.
 */
package com.pelrivo.breakingpush.smartnotification.action.provider;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.smartnotification.action.NotificationAction;

public final class DefaultNotificationActionProvider implements NotificationActionProvider {

    private final int pendingIntentFlags;

    public DefaultNotificationActionProvider(Context context) {
        // FLAG_UPDATE_CURRENT makes a repeat request with the same request code replace the stored
        // extras. FLAG_IMMUTABLE stops the receiver from altering the intent.
        pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    @Override
    public NotificationAction getActionForButtonReference(Context context,
                                                          int notificationId, String buttonReference,
                                                          String payload) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity is started from a PendingIntent rather than from an activity, so it is
        // launched as a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BreakingPush.EXTRA_KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(BreakingPush.EXTRA_KEY_PAYLOAD, payload);
        // One request code per notification, so each keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlags);
        return new NotificationAction.Builder(pendingIntent).build();
    }
}
