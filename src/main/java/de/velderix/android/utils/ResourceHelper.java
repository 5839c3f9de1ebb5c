/*
 * Ties the library's abstract icon lookups to this app's own notification_large_icon and
 * notification_small_icon drawables.
 */
package de.velderix.android.utils;

import de.velderix.android.R;

/**
 * The app's notification icons.
 */
public class ResourceHelper extends de.pelrivo.webapp.library.utils.ResourceHelper {

    @Override
    public int getNotificationLargeIcon() {
        return R.drawable.notification_large_icon;
    }

    @Override
    public int getNotificationSmallIcon() {
        return R.drawable.notification_small_icon;
    }
}
