/*
 * Keys read from the push data map when a notification is posted and when it is saved as the last
 * notification.
 */
package com.pelrivo.breakingpush.smartnotification;

/**
 * Keys of the push data map.
 */
public final class NotificationConstants {

    public static final String DATA_KEY_TITLE = "title";
    public static final String DATA_KEY_SERVER_ID = "id";
    public static final String DATA_KEY_MESSAGE = "message";
    public static final String DATA_KEY_REFERENCE = "reference";

    private NotificationConstants() {
    }
}
