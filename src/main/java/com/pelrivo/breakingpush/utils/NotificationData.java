/*
 * Holds one received notification as eight final fields that are set once by the constructor and
 * read back unchanged through the matching getters, with no setters and no checks, so any argument
 * passed as null stays null.
 */
package com.pelrivo.breakingpush.utils;

/**
 * The last received notification, as saved under "last_notification_data".
 */
public class NotificationData {

    private final String notificationId;
    private final String title;
    private final String message;
    private final String reference;
    private final long timestamp;
    private final String payload;
    private final String videoURL;
    private final String action;

    /**
     * Each argument is stored as given: nothing is trimmed, checked or defaulted, and the long
     * timestamp is kept exactly as passed.
     */
    public NotificationData(String notificationId, String title, String message, String reference, long timestamp, String payload, String videoURL, String action) {
        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.reference = reference;
        this.timestamp = timestamp;
        this.payload = payload;
        this.videoURL = videoURL;
        this.action = action;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getReference() {
        return reference;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPayload() {
        return payload;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getAction() {
        return action;
    }
}
