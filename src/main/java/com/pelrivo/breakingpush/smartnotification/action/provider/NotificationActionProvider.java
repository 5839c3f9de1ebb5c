package com.pelrivo.breakingpush.smartnotification.action.provider;

import android.content.Context;

import com.pelrivo.breakingpush.smartnotification.action.NotificationAction;

/**
 * Gives the action fired when a notification, or one of its buttons, is tapped.
 */
public interface NotificationActionProvider {

    NotificationAction getActionForButtonReference(Context context, int notificationId, String buttonReference, String payload);
}
