package com.pelrivo.breakingpush;

/**
 * What happened to a posted notification: shown, tapped or swiped away.
 */
public enum NotificationEvent {
    CREATED,
    NOTIFICATION_CLICK,
    DELETE
}
