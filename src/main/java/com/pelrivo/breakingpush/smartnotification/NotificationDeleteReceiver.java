package com.pelrivo.breakingpush.smartnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.breakingpush.NotificationEvent;

/**
 * Receives the delete intent of a notification that was swiped away.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        InteractionManager.getInstance().onNotificationEvent(NotificationEvent.DELETE, intent);
    }
}
