package de.pelrivo.webapp.library.utils;

import androidx.annotation.DrawableRes;

/**
 * App resources the library needs; each app supplies its own.
 */
public abstract class ResourceHelper {

    /**
     * A raster drawable, since it is decoded with BitmapFactory.
     */
    @DrawableRes
    public abstract int getNotificationLargeIcon();

    @DrawableRes
    public abstract int getNotificationSmallIcon();
}
