package com.pelrivo.breakingpush.smartnotification.listeners;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;

public interface KonsolePushListener {

    /**
     * @param message the notification's message text
     * @param payload the push data as JSON, with the push id under "id"
     */
    void onNotificationEvent(NotificationType notificationType, String title, NotificationEvent event, String message, String payload);
}
