package net.gotev.uploadservice;

import android.app.Application;

/**
 * Stand-in for android-upload-service 4.x's UploadServiceConfig (version 4 is not served): only
 * initialize, which keeps its arguments for the uploads.
 */
public class UploadServiceConfig {

    private static Application context;
    private static String defaultNotificationChannel;
    private static boolean debug;

    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.context = context;
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
        UploadServiceConfig.debug = debug;
    }
}
