package com.pelrivo.breakingpush.smartnotification.listeners;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;

public interface KonsolePushListener {

    /**
     * @param remoteMessage  the notification's message text
     * @param notificationId the push data as JSON, with the push id under "id"
     */
    void onNotificationEvent(NotificationType notificationType, String title, NotificationEvent event, String remoteMessage, String notificationId);
}
