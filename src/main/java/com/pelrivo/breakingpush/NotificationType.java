/*
 * Notification kinds passed to push listeners; DEFAULT is the only value.
 */
package com.pelrivo.breakingpush;

public enum NotificationType {
    DEFAULT
}
