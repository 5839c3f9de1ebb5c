/*
 * Single shared entry point of a push notification library that the host app calls from its
 * lifecycle callbacks. onApplicationCreate reads the app's manifest metadata and resources into
 * fields, creates the default notification channel and sets isInitialized only at its very end.
 * Most other public methods check that flag, then forward to the ConfigurationManager,
 * ConsoleManager, UserActivityManager, InteractionManager or SmartNotificationManager singletons;
 * when the flag is false they log an error and do nothing. So onApplicationCreate must succeed
 * before subscriptions, listeners, configuration or token refreshes have any effect. The file also
 * reads and deletes the last received notification, stored in preferences as one pipe-separated
 * record.
 */
package com.pelrivo.breakingpush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.console.PushState;
import com.pelrivo.breakingpush.console.UserActivityManager;
import com.pelrivo.breakingpush.helper.PushTokenHelper;
import com.pelrivo.breakingpush.libraryconfiguration.PermissionRequestListener;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.InteractionManager;
import com.pelrivo.breakingpush.smartnotification.NotificationConstants;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;
import com.pelrivo.breakingpush.smartnotification.action.provider.DefaultNotificationActionProvider;
import com.pelrivo.breakingpush.smartnotification.action.provider.NotificationActionProvider;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.breakingpush.utils.NotificationChannel;
import com.pelrivo.breakingpush.utils.NotificationChannelConfigParser;
import com.pelrivo.breakingpush.utils.NotificationData;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BreakingPush {

    public static final String TAG = BreakingPush.class.getSimpleName();
    /**
     * Values compared against the service-type metadata entry read during initialization; that
     * entry must be 0 or greater or initialization throws.
     */
    public static final int SERVICE_TYPE_FIREBASE_PUSH = 0;
    public static final int SERVICE_TYPE_HUAWEI_PUSH = 1;
    /**
     * Preference key under which the validated service type is saved at the end of a successful
     * initialization.
     */
    public static final String CURRENT_PUSH_SERVICE = "current_push_service";
    /**
     * Channel name used in place of any null or empty channel passed to the subscribe and
     * unsubscribe methods.
     */
    private static final String DEFAULT_CHANNEL = "DEF";
    public static final String KEY_PAYLOAD = "payload";
    public static final String PAYLOAD_BROADCAST_ACTION = "com.pelrivo.breakingpush.RECEIVE_PAYLOAD";
    public static final String EXTRA_KEY_TITLE = NotificationConstants.DATA_KEY_TITLE;
    public static final String EXTRA_KEY_PUSH_ID = NotificationConstants.DATA_KEY_SERVER_ID;
    public static final String EXTRA_KEY_MESSAGE = NotificationConstants.DATA_KEY_MESSAGE;
    public static final String EXTRA_KEY_REFERENCE = NotificationConstants.DATA_KEY_REFERENCE;
    public static final String EXTRA_KEY_ACTION = "action";
    public static final String EXTRA_KEY_NOTIFICATION_TYPE = "type";
    public static final String EXTRA_KEY_ACTION_DATA = "action_data";
    public static final String EXTRA_KEY_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_KEY_PAYLOAD = "payload";
    public static final String EXTRA_KEY_VIDEO_URL = "videoURL";

    /**
     * Created lazily by getInstance and then shared by every caller, including this class's own
     * deep-link handling.
     */
    private static BreakingPush instance;
    private String appID;
    private String appSecret;
    private String appVersion;
    /**
     * Held in minutes and never below 10 after initialization; getLocationUpdateInterval converts
     * it to milliseconds.
     */
    private int locationUpdateInterval;
    private boolean registerDevicesIfInactive;
    private boolean disableLocationTracking;
    private boolean saveLastReceivedNotification;
    private Context context;
    /**
     * -1 marks "not configured"; onApplicationCreate throws if the metadata leaves it negative.
     */
    private int serviceType = -1;
    private String notificationImgPlaceholder = null;
    private boolean enableCustomNotificationGrouping = true;
    /**
     * Becomes true only after every metadata check in onApplicationCreate has passed, so a thrown
     * InitializationException or a caught NameNotFoundException leaves it false.
     */
    private boolean isInitialized;
    /**
     * Starts from a boolean resource during initialization and can be changed afterwards by
     * setSendStateEnabled.
     */
    private boolean sendStateEnabled;  //flag to enable push state sending
    /**
     * Read by onApplicationClose and onApplicationOpenByDeepLink to decide whether to notify
     * UserActivityManager.
     */
    private boolean sendUserActivityEnabled;   //flag to enable user activity event payload sending
    private List<NotificationChannel> notificationChannels;
    /**
     * Zero means the target SDK has not been read yet; getAppTargetSdk retries the lookup while it
     * stays at or below zero.
     */
    private int appTargetSdk = 0;
    private NotificationActionProvider notificationActionProvider = null;
    /**
     * Stays null unless the metadata names a class that can be created with a no-argument
     * constructor and is a PushTokenHelper.
     */
    private PushTokenHelper pushTokenHelper = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BreakingPush getInstance() {
        if (instance == null) {
            instance = new BreakingPush();
        }

        return instance;
    }

    /**
     * Needs to be called by the implementing application onCreate().
     * This is where App ID/Secret are initialized.
     *
     * @param context
     */
    public void onApplicationCreate(Context context) throws InitializationException {

        PushLog.d(TAG, "initialize - Started");
        setContext(context);

        // The default action provider is set before any metadata check, so it exists even if
        // initialization later throws, although getNotificationActionProvider still returns null
        // until isInitialized is true.
        notificationActionProvider = new DefaultNotificationActionProvider(context);

        try {

            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is needed so that app.metaData holds the manifest meta-data entries
            // read below.
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appTargetSdk = app.targetSdkVersion;

            // getInt falls back to -1 when the entry is absent, so a missing service type fails
            // the same way as a negative one.
            this.serviceType = app.metaData.getInt(context.getString(R.string.metadata_key_notification_service_type), -1);
            if (this.serviceType < 0) {

                throw new InitializationException("Invalid Service Type!");
            }

            // A missing key and a key with an empty value are reported with different messages,
            // which helps tell a typo in the manifest from a blank entry.
            if (!app.metaData.containsKey(context.getString(R.string.metadata_key_app_id))) {

                throw new InitializationException("Application ID is missing the metadata");
            }

            appID = app.metaData.getString(context.getString(R.string.metadata_key_app_id));
            if (StringUtils.isEmpty(appID)) {
                throw new InitializationException("Application ID is empty the metadata");
            }


            if (!app.metaData.containsKey(context.getString(R.string.metadata_key_app_secret))) {

                throw new InitializationException("Application Secret is missing the metadata");

            }

            // The secret goes through the same two checks as the app ID: first the key must exist,
            // then its value must be non-empty.
            appSecret = app.metaData.getString(context.getString(R.string.metadata_key_app_secret));

            if (StringUtils.isEmpty(appSecret)) {
                throw new InitializationException("Application Secret is empty the metadata");
            }


            // Channel definitions come from a bundled XML resource and are kept for
            // getNotificationChannels.
            notificationChannels = NotificationChannelConfigParser.parse(context, R.xml.channel_config);

            // Create notification channel for O+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels can only be registered on Android O and later, so this block is skipped
                // on older devices.
                android.app.NotificationChannel defaultKonsoleChannel = NotificationChannelConfigParser.getDefaultAndroidNotificationChannel(notificationChannels);
                createDefaultNotificationChannel(context, defaultKonsoleChannel);
            }

            // The version name comes from PackageInfo, not from the metadata.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // getInt returns 0 for a missing entry, so the check below also covers an absent
            // value: 0 becomes 10, while 15 stays 15 and later yields 900000 ms.
            locationUpdateInterval = app.metaData.getInt(context.getString(R.string.metadata_key_update_interval));
            if (locationUpdateInterval <= 10) {
                locationUpdateInterval = 10;
            }

            // The log level is only changed when the entry exists; otherwise the logger keeps its
            // current level.
            if (app.metaData.containsKey(context.getString(R.string.metadata_key_log_level))) {
                PushLog.setLogLevel(app.metaData.getInt(context.getString(R.string.metadata_key_log_level)));

            } else {
                PushLog.i(TAG, "initialize - Log level set to INFO by default");
            }

            // This and the next three optional entries leave their field at its current value when
            // the key is absent.
            if (app.metaData.containsKey(context.getString(R.string.metadata_key_register_inactive_devices))) {

                registerDevicesIfInactive = app.metaData.getBoolean(context.getString(R.string.metadata_key_register_inactive_devices));
            }

            //disable location tracking
            if (app.metaData.containsKey(context.getString(R.string.metadata_key_disable_location_tracking))) {

                disableLocationTracking = app.metaData.getBoolean(context.getString(R.string.metadata_key_disable_location_tracking));
            }

            if (app.metaData.containsKey(context.getString(R.string.metadata_key_save_last_received_notification_data))) {

                saveLastReceivedNotification = app.metaData.getBoolean(context.getString(R.string.metadata_key_save_last_received_notification_data));
            }

            if (app.metaData.containsKey(context.getString(R.string.metadata_key_notif_img_placeholder))) {

                notificationImgPlaceholder = app.metaData.getString(context.getString(R.string.metadata_key_notif_img_placeholder));
            }

            // The key check and the getBoolean default both lead to true when the entry is
            // missing, so grouping is on unless the metadata sets it to false.
            if (app.metaData.containsKey(context.getString(R.string.metadata_key_enable_custom_grouping))) {

                enableCustomNotificationGrouping = app.metaData.getBoolean(context.getString(R.string.metadata_key_enable_custom_grouping), true);
            } else {

                enableCustomNotificationGrouping = true;
            }

            // getString gives null when the entry is absent, and the emptiness check then skips
            // creating a helper.
            String tokenHelperClass = app.metaData.getString(context.getString(R.string.metadata_key_push_token_helper));
            if (StringUtils.isNotEmpty(tokenHelperClass)) {
                createPushTokenHelper(tokenHelperClass);
            }
            // These resource flags only give starting values; the public setters can override them
            // at any time.
            sendStateEnabled = context.getResources().getBoolean(R.bool.enable_push_state);
            sendUserActivityEnabled = context.getResources().getBoolean(R.bool.enable_user_activity);


            // Saving the service type and then setting the flag come last, so neither happens if
            // any earlier check throws.
            PreferencesHelper.with(context).putInt(CURRENT_PUSH_SERVICE, serviceType);
            isInitialized = true;

            PushLog.d(TAG, "initialize - Complete");

        } catch (PackageManager.NameNotFoundException e) {

            // Only this exception is caught here; InitializationException propagates to the
            // caller, and in both cases isInitialized stays false.
            PushLog.d(TAG, "initialize - error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Deprecated
    public void onApplicationCreate(Context context, int serviceType) throws InitializationException {
        this.serviceType = serviceType;
        onApplicationCreate(context);
    }

    /**
     * Called only on Android O and later, since NotificationManager.createNotificationChannel
     * needs that API level.
     */
    private void createDefaultNotificationChannel(Context context, android.app.NotificationChannel defaultKonsoleChannel) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A null system service is skipped quietly, so no default channel is created in that case.
        if (notificationManager != null)
            notificationManager.createNotificationChannel(defaultKonsoleChannel);

    }

    /**
     * Creates the helper by reflection from a fully qualified class name taken from the metadata.
     */
    private void createPushTokenHelper(String tokenHelperClass) {
        if (!StringUtils.isEmpty(tokenHelperClass)) {
            try {
                Class<?> clazz = Class.forName(tokenHelperClass);
                // The class must have a public no-argument constructor; otherwise
                // NoSuchMethodException is caught and printed.
                Constructor<?> ctor = clazz.getConstructor();
                Object object = ctor.newInstance();
                // An object of any other type is dropped and the field stays null.
                if (object instanceof PushTokenHelper) {
                    pushTokenHelper = (PushTokenHelper) object;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    //If custom token helper is not provided explicitly, an empty one is returned
    public PushTokenHelper getPushTokenHelper() {
        // Until initialization succeeds and a helper exists, each call returns a new helper whose
        // getPushToken does nothing, so callers never get null.
        return (isInitialized && pushTokenHelper != null) ? pushTokenHelper : new PushTokenHelper() {
            @Override
            public void getPushToken() {

            }
        };
    }

    /**
     * Should be called when the main activity starts.
     */
    public void onMainActivityStart() {

        // ConfigurationManager is set up here rather than in onApplicationCreate, so it needs a
        // successful initialization first.
        if (isInitialized) {
            ConfigurationManager.getInstance().initialize();
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Should be called when the application closes.
     */
    public void onApplicationClose() {

        // Uses only the activity flag, not isInitialized.
        if (sendUserActivityEnabled)
            UserActivityManager.getInstance().onApplicationClose();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The permission result is forwarded only after initialization, because
        // ConfigurationManager may not have been set up yet.
        if (isInitialized) {
            ConfigurationManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            PushLog.e(TAG, "Can not handle permission request result. Library is not initialized");
        }
    }

    //Handle the situation where user has changed the locale of the device
    //and send the updated values to the console
    public void onLocalesChanged() {
        // The locale is updated even before initialization; listeners and the console are told
        // only when there are updates and the library is initialized. A null map means there is
        // nothing to send.
        Map<String, String> updates = ConfigurationManager.getInstance().updateDeviceLocale();
        if (updates != null && isInitialized) {
            ConfigurationManager.getInstance().notifyListeners();
            ConsoleManager.getInstance().sendUpdatesToConsole(updates);
        }
    }

    public void onTimeZoneChanged() {
        // Works like onLocalesChanged, but for the device time zone.
        Map<String, String> updates = ConfigurationManager.getInstance().updateDeviceTimeZone();
        if (updates != null && isInitialized) {
            ConfigurationManager.getInstance().notifyListeners();
            ConsoleManager.getInstance().sendUpdatesToConsole(updates);
        }
    }

    /*
     * Method to provide the application a way to assign channels to the application.
     * Channels are available to the application for sending and receiving push notifications.
     */
    public void subscribeToPushChannels(String[] pushChannels) {

        // A null or empty array returns here, so it never reaches the list overload and nothing is
        // logged.
        if (pushChannels != null && pushChannels.length > 0) {

            subscribeToPushChannels(Arrays.asList(pushChannels));
        }
    }

    /*
     * Method to provide the application a way to assign channels to the application.
     * Channels are available to the application for sending and receiving push notifications.
     */
    public void subscribeToPushChannels(List<String> pushChannels) {

        // Checked before the list contents, so an uninitialized call logs an error even for an
        // empty list.
        if (!isInitialized) {
            PushLog.e(TAG, "Can not subscribe for channels=\"" + pushChannels + "\". Library is not initialized");
            return;
        }

        if (pushChannels != null && pushChannels.size() > 0) {

            // Builds a new list rather than changing the caller's, because a list built by
            // Arrays.asList cannot change size and may be shared.
            List<String> channels = new ArrayList<>();
            for (String channel : pushChannels) {
                // Blank entries are mapped, not removed: ["news", "", null] becomes ["news",
                // "DEF", "DEF"].
                if (StringUtils.isEmpty(channel))
                    channel = DEFAULT_CHANNEL;
                channels.add(channel);
            }

            ConfigurationManager.getInstance().subscribeToPushChannels(channels);

        }
    }

    public void unsubscribeToPushChannels(String[] pushChannels) {

        if (pushChannels != null && pushChannels.length > 0) {

            unsubscribeToPushChannels(Arrays.asList(pushChannels));

        }
    }

    public void unsubscribeToPushChannels(List<String> pushChannels) {

        if (!isInitialized) {
            PushLog.e(TAG, "Can not unsubscribe channels=\"" + pushChannels + "\". Library is not initialized");
            return;
        }
        // Applies the same null and empty checks and the same "DEF" mapping as
        // subscribeToPushChannels, then hands the list to unsubscribePushChannels.
        if (pushChannels != null && !pushChannels.isEmpty()) {

            List<String> channels = new ArrayList<>();
            for (String channel : pushChannels) {

                if (StringUtils.isEmpty(channel))
                    channel = DEFAULT_CHANNEL;
                channels.add(channel);
            }

            ConfigurationManager.getInstance().unsubscribePushChannels(channels);
        }
    }

    public void subscribe(String channel) {

        if (!isInitialized) {
            PushLog.e(TAG, "Can not subscribe for channel=\"" + channel + "\". Library is not initialized");
            return;
        }

        // A null or empty name subscribes to "DEF", matching the list methods.
        if (StringUtils.isEmpty(channel))
            channel = DEFAULT_CHANNEL;

        ConfigurationManager.getInstance().subscribe(channel);
    }

    public void unSubscribe(String channel) {

        if (!isInitialized) {
            PushLog.e(TAG, "Can not unsubscribe for channel=\"" + channel + "\". Library is not initialized");
            return;
        }

        // A blank name is mapped to the same "DEF" channel as in subscribe, so the two calls
        // cancel each other out.
        if (StringUtils.isEmpty(channel))
            channel = DEFAULT_CHANNEL;

        ConfigurationManager.getInstance().unSubscribe(channel);
    }

    public void unSubscribeAll() {

        if (!isInitialized) {
            PushLog.e(TAG, "Can not unSubscribeAll channels. Library is not initialized");
            return;
        }

        ConfigurationManager.getInstance().unSubscribeAll();
    }

    //subscribed channels
    public List<String> getSubscribedChannels() {

        // Before initialization this returns a new empty list, never null.
        if (!isInitialized) {
            PushLog.e(TAG, "Can not unSubscribeAll channels. Library is not initialized");
            return new ArrayList<>();
        }

        return ConfigurationManager.getInstance().getAllSubscribedChannels();
    }

    /**
     * Returns the Target SDK Version of the application
     */
    public int getAppTargetSdk() {
        // Looks up the target SDK again through the stored context if initialization never reached
        // that step; a failed lookup leaves it at 0.
        if (appTargetSdk <= 0) {
            try {
                Context applicationContext = context.getApplicationContext();
                PackageManager pm = applicationContext.getPackageManager();
                ApplicationInfo app = pm.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                appTargetSdk = app.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appTargetSdk;
    }

    /**
     * A provider set before initialization is ignored with an error, so the default provider from
     * onApplicationCreate stays in place.
     */
    public void setNotificationActionProvider(NotificationActionProvider provider) {
        if (isInitialized)
            notificationActionProvider = provider;
        else
            PushLog.e(TAG, "Cannot set Notification Action Provider, Library is not initialized!");
    }

    public NotificationActionProvider getNotificationActionProvider() {
        // Returns null in two cases: before initialization, and after
        // removeNotificationActionProvider.
        if (isInitialized) return notificationActionProvider;

        PushLog.e(TAG, "Cannot return Notification Action Provider, Library is not initialized!");
        return null;
    }

    public void removeNotificationActionProvider() {
        if (isInitialized)
            notificationActionProvider = null;
        else
            PushLog.e(TAG, "Cannot remove Notification Action Provider, Library is not initialized!");
    }

    public void dismissNotification(Context context, int notificationId) {
        // Checks run in order: initialization first, then a null context or a negative id;
        // dismissal happens only if both pass.
        if (!isInitialized)
            PushLog.e(TAG, "Cannot dismiss Notification, Library is not initialized!");

        else if (context == null || notificationId < 0)
            PushLog.e(TAG, "Cannot dismiss Notification, Context is null or invalid notification id");

        else
            SmartNotificationManager.getInstance(context.getApplicationContext()).dismissNotification(context.getApplicationContext(), notificationId);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // A null argument is ignored, so an earlier context is kept.
        if (context != null) {
            this.context = context;
        }
    }

    /**
     * Sets the permission request listener.
     *
     * @param permissionRequestListener Sets the permission request listener.
     */
    public void setPermissionRequestListener(PermissionRequestListener permissionRequestListener) {

        // The listener is dropped with an error if it is set before initialization.
        if (isInitialized) {
            ConfigurationManager.getInstance().setPermissionRequestListener(permissionRequestListener);
        } else {
            PushLog.e(TAG, "Can not set permission request listener. Library is not initialized");
        }
    }

    /**
     * Used for registering the listeners to be notified when push configuration has changed.
     *
     * @param listener - Registers an instance of a concrete class of {@link PushConfigurationUpdateListener}
     */
    public void registerConfigurationChangeListener(PushConfigurationUpdateListener listener) {

        if (isInitialized) {
            ConfigurationManager.getInstance().registerListener(listener);
        } else {
            PushLog.e(TAG, "Can not register configuration change listener. Library is not initialized");
        }
    }

    /**
     * Removes the registered listeners.
     *
     * @param listener - Unregisters an instance of a concrete class of {@link PushConfigurationUpdateListener}
     */
    public void unregisterConfigurationChangeListener(PushConfigurationUpdateListener listener) {

        if (isInitialized) {
            ConfigurationManager.getInstance().unregister(listener);
        } else {
            PushLog.e(TAG, "Can not unregister configuration change listener. Library is not initialized");
        }
    }

    public void addConfiguration(String key, String value) {

        if (isInitialized) {
            ConfigurationManager.getInstance().addConfiguration(key, value);
        } else {
            PushLog.e(TAG, "Can not add configuration for  key=\"" + key + "\" and  value=\"" + value + "\". Library is not initialized");
        }
    }

    public void removeConfiguration(String key) {

        if (isInitialized) {
            ConfigurationManager.getInstance().removeConfiguration(key);
        } else {
            PushLog.e(TAG, "Can not remove configuration for  key=\"" + key + "\" . Library is not initialized");
        }
    }

    /**
     * Returns whatever ConfigurationManager stores for the key after initialization, and null
     * before it.
     */
    public String getConfiguration(String key) {

        if (isInitialized) {
            return ConfigurationManager.getInstance().getConfiguration(key);
        } else {

            PushLog.e(TAG, "Can not get configuration for key=\"" + key + "\". Library is not initialized");

            return null;
        }
    }

    String getAppID() {
        return appID;
    }

    String getAppSecret() {
        return appSecret;
    }


    String getAppVersion() {
        return appVersion;
    }

    /**
     * Converts minutes to milliseconds: the minimum of 10 gives 10 * 60 * 1000 = 600000.
     */
    int getLocationUpdateInterval() {
        return locationUpdateInterval * 60 * 1000;
    }

    boolean getRegisterDevicesIfInactive() {
        return registerDevicesIfInactive;
    }

    boolean isDisableLocationTracking() {
        return disableLocationTracking;
    }

    boolean isSaveLastReceivedNotification() {
        return saveLastReceivedNotification;
    }

    public boolean isCustomNotificationGroupingEnabled() {
        return enableCustomNotificationGrouping;
    }

    String getNotificationImgPlaceholder() {
        return notificationImgPlaceholder;
    }

    /**
     * Any exception from the token handling is caught and logged, so a failure here never reaches
     * the push service callback.
     */
    public void onTokenRefresh(String token) {
        try {
            PushLog.v(TAG, "onTokenRefresh - Token refreshed");
            if (isInitialized) {
                ConfigurationManager.getInstance().onTokenRefresh(token);
            } else {
                PushLog.e(TAG, "Token refreshed but can not handle it. BreakingPush Library is not initialized");
            }

        } catch (Exception exception) {

            PushLog.e(TAG, "Error getting token: " + exception.getMessage());
        }
    }

    /**
     * Registers push interaction listener for getting callbacks on various subscription events
     * @param listener {@link KonsolePushListener}, Push interaction listener
     */
    public void registerPushListener(KonsolePushListener listener) {

        //Checking if the sdk is initialized
        if (isInitialized) {
            // Push interaction listeners are kept by InteractionManager, not by this class.
            InteractionManager.getInstance().registerListener(listener);
        } else {
            PushLog.e(TAG, "Can not register for push. BreakingPush Library is not initialized");
        }
    }


    /**
     * Unregisters push interaction listener
     * @param listener {@link KonsolePushListener}
     */
    public void unregisterPushListener(KonsolePushListener listener) {

        if (isInitialized) {
            InteractionManager.getInstance().unregisterListener(listener);
        } else {
            PushLog.e(TAG, "Can not unregister for push. BreakingPush Library is not initialized");
        }
    }


    /**
     * Method to enable or disable sending push state to backend.
     * @param sendStateEnabled - enable flag to send push state
     */
    public void setSendStateEnabled(boolean sendStateEnabled) {
        // Unlike most setters here, this one works without initialization.
        this.sendStateEnabled = sendStateEnabled;
    }


    /**
     * Method to enable or disable sending user activity to backend.
     * @param sendUserActivityEnabled - enable or disable flag to send user activity
     */
    public void setSendUserActivityEnabled(boolean sendUserActivityEnabled) {
        this.sendUserActivityEnabled = sendUserActivityEnabled;
    }


    /**
     * Method to get send push state enabled info
     * @return - <code>true</code> if push state sending is enabled else <code>false</code>
     */
    public boolean isSendStateEnabled() {
        return sendStateEnabled;
    }


    /**
     * Method to get send user activity enabled info
     * @return - <code>true</code> if user activity sending is enabled else <code>false</code>
     */
    public boolean isSendUserActivityEnabled() {
        return sendUserActivityEnabled;
    }

    /**
     * Simulates notification content parameters to check the predefined notification on device
     * @param context - Context
     * @param data Map of Key-Value pair containing notification data
     */
    public void simulateNotification(Context context, Map<String, String> data) {

        // Skips the isInitialized check, so a notification can be simulated whenever
        // SmartNotificationManager returns an instance for the context.
        if (SmartNotificationManager.getInstance(context) != null) {
            SmartNotificationManager.getInstance(context).createNotificationFromData(context, data, -1);
        } else {
            PushLog.w(TAG, "onMessageReceived - Message received but could not create notification because Service is not created");
        }
    }

    /**
     * Returns a list of the available channel configuration for provided client
     *
     * @return - List of Notification Channels
     */
    public List<NotificationChannel> getNotificationChannels() {
        // Null before onApplicationCreate reaches the channel parsing step.
        return notificationChannels;
    }


    /**
     * Returns the last notification details that was received for the application,
     * or null if none is saved.
     *
     * @param context - Context
     * @return - NotificationData
     */
    public NotificationData getRecentNotificationForApp(Context context) {

        // The record has the form id|title|message|reference|timestamp|payload|videoURL|action,
        // and "-" marks a null field.
        String recentNotificationData = PreferencesHelper.with(context).getString("last_notification_data");
        PushLog.v(TAG, "Recent Notification Data :: " + recentNotificationData);

        if (StringUtils.isEmpty(recentNotificationData)) return null;

        // The pipe is escaped because split takes a regular expression.
        String[] dataArr = recentNotificationData.split("\\|");

        // A field missing from the end of the record becomes an empty string, while a "-" field
        // becomes null.
        String notificationId = dataArr.length > 0 ? dataArr[0] : "";
        String title = dataArr.length > 1 ? (dataArr[1].equalsIgnoreCase("-") ? null : dataArr[1]) : "";
        String message = dataArr.length > 2 ? (dataArr[2].equalsIgnoreCase("-") ? null : dataArr[2]) : "";
        String reference = dataArr.length > 3 ? (dataArr[3].equalsIgnoreCase("-") ? null : dataArr[3]) : "";

        // Default time is 0
        long timestamp = 0;
        try {
            // For "7|Hi|-|r1|12345" this gives id "7", title "Hi", message null, reference "r1"
            // and timestamp 12345, with empty payload, videoURL and action.
            timestamp = dataArr.length > 4 ? Long.parseLong(dataArr[4]) : 0;
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }

        // A timestamp that is missing, zero, negative or not a number makes the whole record count
        // as absent.
        if (timestamp <= 0) return null;

        String payload = dataArr.length > 5 ? (dataArr[5].equalsIgnoreCase("-") ? null : dataArr[5]) : "";
        String videoURL = dataArr.length > 6 ? (dataArr[6].equalsIgnoreCase("-") ? null : dataArr[6]) : "";
        // The condition is written the other way round from the lines above, but the result is the
        // same: "-" gives null and any other value is kept.
        String action = dataArr.length > 7 ? (!dataArr[7].equalsIgnoreCase("-") ? dataArr[7] : null) : "";

        // Built only when a positive timestamp was parsed.
        return new NotificationData(notificationId, title, message, reference, timestamp, payload, videoURL, action);
    }

    /**
     * Method to remove notification from saved preference
     *
     * @param context - Context
     * @param data    - NotificationData
     */
    public void deleteNotificationFromPreferences(Context context, NotificationData data) {

        String recentNotificationData = PreferencesHelper.with(context).getString("last_notification_data");
        PushLog.v(TAG, "Available Notification Data :: " + recentNotificationData);

        // Only the first field, the notification id, is compared, ignoring case; the saved record
        // is removed only when it still belongs to the given notification, so a newer record is
        // never deleted by mistake.
        if (StringUtils.isEmpty(recentNotificationData)) {

            PushLog.e(TAG, "No Notification Data available!");

        } else if (StringUtils.equalsIgnoreCase(recentNotificationData.split("\\|")[0], data.getNotificationId())) {

            PreferencesHelper.with(context).remove("last_notification_data");
            PushLog.i(TAG, "Notification Deleted from Preferences");

        } else {

            PushLog.e(TAG, "Unable to delete Notification Data, the notification might have already got updated");
        }
    }

    /**
     * Api to notify application open by deeplink to console.
     * Internally check is based on below factors
     * 1. Min Api of device  - 31
     * 2. Target Sdk of app  - 31
     *
     * @param deeplink the deeplink which was used to open the activity
     */
    public void onApplicationOpenByDeepLink(String deeplink) {
        // A null or empty deeplink returns at once, with nothing sent.
        if (StringUtils.isEmpty(deeplink)) {
            return;
        }
        // Both the device API level and the app's target SDK must be at least Android S (31).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getAppTargetSdk() >= Build.VERSION_CODES.S) {
            // The deeplink is sent as the identifier of an OPEN push state; this does not check
            // isSendStateEnabled.
            ConsoleManager.getInstance().sendPushState(deeplink, PushState.OPEN.name(), null);

            // User activity is reported only when its flag is on, in addition to the push state
            // sent above.
            if (BreakingPush.getInstance().isSendUserActivityEnabled()) {
                UserActivityManager.getInstance().onApplicationOpenedByDeepLink(deeplink);
            }
        }
    }
}
