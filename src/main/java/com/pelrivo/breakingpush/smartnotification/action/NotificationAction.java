/*
 * A small value type that carries the PendingIntent a notification action fires; instances are
 * made only through Builder, which refuses a null intent.
 */
package com.pelrivo.breakingpush.smartnotification.action;

import android.app.PendingIntent;

public class NotificationAction {

    private final PendingIntent pendingIntent;

    private NotificationAction(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public static class Builder {
        private final PendingIntent pendingIntent;

        public Builder(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
        }

        public NotificationAction build() {
            // Checked at build time rather than in the constructor, so a Builder can be created
            // with null, but build() always throws IllegalStateException for it.
            if (pendingIntent == null) {
                throw new IllegalStateException("PendingIntent must not be null");
            }
            return new NotificationAction(pendingIntent);
        }
    }
}
