/*
 * Abstract Android application base that builds a fixed set of tracking, advertising, consent,
 * billing, location and bonus service objects, runs the app's startup sequence, and routes consent
 * decisions and push-notification events to those objects. The constructor gives every protected
 * service field a default object; onCreate then publishes the singleton, builds the config,
 * initializes the sync and timer managers and both helpers, creates notification channels, ensures
 * a stored device key, starts push, calls DynamicLoader with this instance, starts the upload
 * service, prepares connectivity objects, applies first-start settings and finally registers the
 * push listener. Static state (singleton, helpers, connectivity filter and helper) exists only
 * after onCreate has run, so static getters return null before that. Subclasses supply the
 * application ID, version data, helper factories, first-start settings and upload-service setup.
 */
package de.pelrivo.webapp.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.InitializationException;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.datasources.DatabaseConfig;
import de.pelrivo.webapp.library.datasources.KonsoleDatabaseConfig;
import de.pelrivo.webapp.library.interfaces.advertising.AdMobBanner;
import de.pelrivo.webapp.library.interfaces.advertising.AdMobBannerImpl;
import de.pelrivo.webapp.library.interfaces.advertising.Adswizz;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzEmptyImpl;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzImpl;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;
import de.pelrivo.webapp.library.interfaces.billing.BillingInterface;
import de.pelrivo.webapp.library.interfaces.billing.BillingInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.bonus.system.BonusSystem;
import de.pelrivo.webapp.library.interfaces.bonus.system.BonusSystemEmptyImpl;
import de.pelrivo.webapp.library.interfaces.cmp.ConsentCallback;
import de.pelrivo.webapp.library.interfaces.cmp.Usercentrics;
import de.pelrivo.webapp.library.interfaces.cmp.UsercentricsEmptyImpl;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationEmptyImpl;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationInterface;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuthEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterface;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalytics;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTracker;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTrackerImpl;
import de.pelrivo.webapp.library.interfaces.tracking.OnePlusXTracker;
import de.pelrivo.webapp.library.interfaces.tracking.OnePlusXTrackerEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTracking;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTrackingImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTrackingImpl;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.UIHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Each ConsentCallback method forwards one boolean decision to exactly one service field, except
 * Adswizz, which updates two objects, and the Usercentrics string callback, which goes to the
 * JavaScript dispatcher.
 */
public abstract class Application extends android.app.Application implements ConsentCallback {
    private static final String TAG = Application.class.getSimpleName();
    /**
     * Assigned at the start of onCreate and set back to null in onTerminate, so getInstance
     * returns null outside that span.
     */
    private static Application theInstance;

    /**
     * Both helpers come from the subclass's abstract factory methods during onCreate and stay null
     * until then.
     */
    private static ResourceHelper resourceHelper;
    private static UIHelper uiHelper;

    /**
     * Android keys channels by these IDs; calling createNotificationChannel again with an existing
     * ID on a later launch does not add a duplicate channel.
     */
    public static final String PUSH_STREAM_CHANNEL_ID = "10001";
    public static final String SYNC_NOTIF_CHANNEL_ID = "10002";
    public static final String UPLOAD_NOTIF_CHANNEL_ID = "10003";

    /**
     * Built in onCreate with CONNECTIVITY_ACTION as its only action; null before that.
     */
    private static IntentFilter connectionIntentFilter;
    private static NetworkConnectionHelper connectionHelper;
    /**
     * Only onMainActivityStarted and onMainActivityStopped change this flag, so it is accurate
     * only if the main activity calls both.
     */
    private boolean isMainActivityStarted = false;

    protected static final String PREF_KEY_FIRST_START = "pref_key_first_start";

    /**
     * The database configuration.
     */
    protected DatabaseConfig mDatabaseConfig;

    protected QuantyooTracking mQuantyooTracker;
    protected SteadyAuth mSteadyAuth;
    protected AdexInterface mAdexInterface;
    protected MatomoTracker mMatomoTracker;
    protected BillingInterface mBillingInterface;
    protected AdswizzInterface mAdswizz;
    protected Adswizz mAdswizzSDK;
    protected AdMobBanner adMobBanner;
    /**
     * Set in onCreate; getAppConfig builds it on demand if it is read earlier.
     */
    protected AppConfig mAppConfig = null;
    protected GeoLocationInterface geoLocation;
    protected Usercentrics usercentrics;
    protected FirebaseAnalytics firebase;
    protected BonusSystem bonusSystem;
    protected QuantumCastTracking quantumCastTracker;
    protected OnePlusXTracker onePlusXTracker;

    /**
     * No Context is passed to any of these objects, because the constructor runs before the
     * application has a usable context; the consent callbacks rely on every field being non-null
     * once the object exists.
     */
    public Application()
    {
        mDatabaseConfig = new KonsoleDatabaseConfig();
        mQuantyooTracker = new QuantyooTrackingImpl();
        mSteadyAuth = new SteadyAuthEmptyImpl();
        mAdexInterface = new AdexInterfaceImpl();
        mMatomoTracker = new MatomoTrackerImpl();
        mBillingInterface = new BillingInterfaceImpl();
        mAdswizz = new AdswizzEmptyImpl();
        mAdswizzSDK = new AdswizzImpl();
        adMobBanner = new AdMobBannerImpl();
        geoLocation = new GeoLocationEmptyImpl();
        usercentrics = new UsercentricsEmptyImpl();
        firebase = new FirebaseAnalyticsEmptyImpl();
        bonusSystem = new BonusSystemEmptyImpl();
        quantumCastTracker = new QuantumCastTrackingImpl();
        onePlusXTracker = new OnePlusXTrackerEmptyImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other startup step so that code reached from later steps through
        // getInstance() finds this object.
        Application.theInstance = this;

        Log.d(TAG, "onCreate");

        // Built here unconditionally, replacing any instance getAppConfig created earlier.
        mAppConfig = new AppConfig(getApplicationContext());

        SyncManager.init(getApplicationContext());
        TimerManager.init(getApplicationContext());

        // Init helpers
        resourceHelper = getResourceHelperInternal();
        // Both helper factories are abstract, so the subclass decides the concrete helper types.
        uiHelper = getUiHelperInternal();

        // Initialize notification channel for api >= 26
        createNotificationChannel(getApplicationContext());

        // generate a device key if none is stored yet
        getDeviceKey();

        // Initialize push
        try {
            // A failed push start is only printed; addPushNotificationListener later checks
            // isInitialized, so no listener is registered in that case.
            BreakingPush.getInstance().onApplicationCreate(getApplicationContext());
        } catch (InitializationException e) {
            e.printStackTrace();
        }

        DynamicLoader.loadImplClasses(this);

        // Upload service
        initUploadService();

        // Connectivity
        Application.connectionIntentFilter = new IntentFilter();
        // The filter and helper are stored statically so receivers elsewhere can be registered
        // with the same objects.
        Application.connectionIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        Application.connectionHelper = new NetworkConnectionHelper();

        firstAppStartSettings();
        // Registration comes last so that a push event can reach a fully initialized application.
        addPushNotificationListener();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on real devices this cleanup is
        // normally not reached.
        super.onTerminate();

        // Uses the same final pushListener instance that addPushNotificationListener registered.
        removePushNotificationListener();

        usercentrics.clean();

        firebase.clean();

        quantumCastTracker.clean();

        onePlusXTracker.clean();

        // After this, getInstance returns null again.
        Application.theInstance = null;

        Log.d(TAG, "onTerminate");
    }

    /**
     * StringUtils.isEmpty treats both a missing (null) and an empty stored value as absent; in
     * that case a random UUID, such as a 36-character hyphenated string, is stored under the "dk"
     * key and returned, and every later call returns that same stored string.
     */
    public String getDeviceKey() {
        String id = PreferencesHelper.with(getApplicationContext()).getString("dk");
        if(StringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            PreferencesHelper.with(getApplicationContext()).putString("dk", id);
        }

        return id;
    }

    /**
     * Delegates to the device key, so by default push and the app share one identifier; subclasses
     * may override this.
     */
    protected String getPushDeviceKey() {
        return getDeviceKey();
    }

    ////////////////////////////////////////////////////////////
    // AppConfig
    ////////////////////////////////////////////////////////////

    public abstract String getApplicationID();

    public abstract String getVersionName();

    public abstract int getVersionCode();

    /**
     * Returns null before onCreate and after onTerminate, so callers at those times must handle
     * null.
     */
    public static Application getInstance()
    {
        return theInstance;
    }

    public void onMainActivityStarted() {
        isMainActivityStarted = true;
    }
    public void onMainActivityStopped() {
        isMainActivityStarted = false;
    }
    public boolean isMainActivityStarted() { return isMainActivityStarted; }

    /**
     * Same flag as isMainActivityStarted; foreground is judged solely by the main activity's start
     * and stop calls.
     */
    public boolean isAppInForeground() { return this.isMainActivityStarted; }

    /**
     * Null until onCreate has assigned the helper.
     */
    public static ResourceHelper getResourceHelper() {
        return resourceHelper;
    }

    protected abstract ResourceHelper getResourceHelperInternal();

    public static UIHelper getUiHelper() {
        return uiHelper;
    }

    protected abstract UIHelper getUiHelperInternal();

    protected abstract void firstAppStartSettings();

    /**
     * Delegates to Utils.getListenerId with the caller's context rather than the application
     * context.
     */
    public String getQuantumCastListenerId(Context context) {
        return Utils.getListenerId(context);
    }

    protected abstract void initUploadService();

    ////////////////////////////////////////////////////////////
    // Interfaces
    ////////////////////////////////////////////////////////////

    public DatabaseConfig getDatabaseConfig() {
        return mDatabaseConfig;
    }

    public QuantyooTracking getQuantyooTracker() {
        return mQuantyooTracker;
    }

    public SteadyAuth getSteadyAuth() {
        return mSteadyAuth;
    }

    public AdexInterface getAdexInterface() {
        return mAdexInterface;
    }

    public FirebaseAnalytics getFirebaseTracker() {
        return firebase;
    }

    /**
     * The Matomo tracker.
     */
    public MatomoTracker getMatomoTracker() {
        return mMatomoTracker;
    }

    public BillingInterface getBillingInterface() {
        // A null field is replaced by a new BillingInterfaceImpl and stored, so all later calls
        // share that one object.
        if(mBillingInterface == null) {
            mBillingInterface = new BillingInterfaceImpl();
        }
        return mBillingInterface;
    }

    public AdswizzInterface getAdswizz() {
        return mAdswizz;
    }

    public Adswizz getAdswizzSDK() {
        return this.mAdswizzSDK;
    }

    public BonusSystem getBonusSystem() {
        return bonusSystem;
    }

    public OnePlusXTracker getOnePlusXTracker()
    {
        // Same lazy fallback as billing: the new empty implementation is stored and reused.
        if(onePlusXTracker==null)
        {
            onePlusXTracker = new OnePlusXTrackerEmptyImpl();
        }
        return onePlusXTracker;
    }


    public QuantumCastTracking getQuantumCastTracker()
    {
        // Unlike the billing and 1PlusX getters, a null field leads to a new
        // QuantumCastTrackingImpl on every call that is never stored; onQuantumCastConsent uses
        // the field directly, not this getter.
        return quantumCastTracker == null ? new QuantumCastTrackingImpl() : quantumCastTracker;
    }

    public Usercentrics getUsercentrics() { return usercentrics; }

    public AdMobBanner getAdMob()
    {
        return this.adMobBanner;
    }

    public AppConfig getAppConfig() {
        // Lets callers get a config even before onCreate has run.
        if(mAppConfig == null) {
            mAppConfig = new AppConfig(getApplicationContext());
        }
        return mAppConfig;
    }

    public GeoLocationInterface getGeoLocation() {
        return geoLocation;
    }

    /**
     * Creates three channels that all use low importance, hide the badge, do not bypass Do Not
     * Disturb, and show fully on the lock screen; only the stream channel takes its name from
     * resources, while the sync and upload names are fixed English strings.
     */
    private void createNotificationChannel(Context context) {
        // On older Android versions nothing is created, because notifications there take no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only on API 26+
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel streamChannel = new NotificationChannel(
                    PUSH_STREAM_CHANNEL_ID,
                    context.getString(R.string.stream_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            streamChannel.setShowBadge(false);
            streamChannel.setBypassDnd(false);
            streamChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            streamChannel.setDescription(context.getString(R.string.stream_channel_description));
            // Each creation is guarded separately, so a null manager skips all three channels
            // without throwing.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(streamChannel);
            }


            // Sync channel
            NotificationChannel syncChannel = new NotificationChannel(
                    SYNC_NOTIF_CHANNEL_ID,
                    "Sync Service",
                    NotificationManager.IMPORTANCE_LOW);
            syncChannel.setShowBadge(false);
            syncChannel.setBypassDnd(false);
            syncChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            syncChannel.setDescription(context.getString(R.string.sync_channel_description));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(syncChannel);
            }

            NotificationChannel uploadChannel = new NotificationChannel(
                    UPLOAD_NOTIF_CHANNEL_ID,
                    "Media Upload",
                    NotificationManager.IMPORTANCE_LOW);
            uploadChannel.setShowBadge(false);
            uploadChannel.setBypassDnd(false);
            uploadChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            uploadChannel.setDescription(context.getString(R.string.upload_channel_description));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(uploadChannel);
            }
        }
    }

    /**
     * Null until onCreate has built the filter.
     */
    public static IntentFilter getConnectionIntentFilter() {
        return connectionIntentFilter;
    }

    public static NetworkConnectionHelper getConnectionHelper() {
        return connectionHelper;
    }

    private void addPushNotificationListener() {
        Log.d("NotificationTracking", "addPushNotificationListener :: " + BreakingPush.getInstance().isInitialized());
        // Registration depends on push initialization having succeeded in onCreate.
        if(BreakingPush.getInstance().isInitialized()) {
            BreakingPush.getInstance().registerPushListener(pushListener);
        }
    }

    private void removePushNotificationListener() {
        Log.d("NotificationTracking", "removePushNotificationListener");
        BreakingPush.getInstance().unregisterPushListener(pushListener);
    }

    @Override
    public void onConsentsCallback(String _status, String _settings) {
        Log.d("Usercentrics-Consent", "onConsentsCallback :: " + _status);
        JavaScriptDispatcher dispatcher = JavaScriptDispatcher.getInstance();
        // When no dispatcher instance exists, the consent status and settings are dropped rather
        // than queued.
        if(dispatcher != null)
        {
            dispatcher.dispatchUsercentricsConsentsCallback(_status, _settings);
        }
    }

    @Override
    public void onAdexConsent(boolean consent) {
        Log.d("Usercentrics-Consent", "onAdexConsent :: " + consent);
        // The application itself is passed as the context for the consent update.
        mAdexInterface.setUserConsent(this, consent);
    }

    @Override
    public void onAdswizzConsent(boolean consent) {
        Log.d("Usercentrics-Consent", "onAdswizzConsent :: " + consent);
        // Adswizz consent updates both the Adswizz interface object and the Adswizz SDK object.
        mAdswizz.setUserConsent(this, consent);
        mAdswizzSDK.setUserConsent(this, consent);
    }

    @Override
    public void onQuantyooConsent(boolean consent) {
        Log.d("Usercentrics-Consent", "onQuantyooConsent :: " + consent);
        mQuantyooTracker.setUserConsent(this, consent);
    }

    @Override
    public void onQuantumCastConsent(boolean consent) {
        Log.d("Usercentrics-Consent", "onQuantumCastConsent :: " + consent);
        quantumCastTracker.setUserConsent(this, consent);
    }

    @Override
    public void on1PlusXConsent(boolean consent) {
        Log.d("Usercentrics-Consent", "on1PlusXConsent :: " + consent);
        onePlusXTracker.setUserConsent(this, consent);
    }

    @Override
    @Deprecated
    public void onFirebaseConsent(boolean consent) {
        Log.d("Usercentrics-Consent", "onFirebaseConsent :: " + consent);
        // The flag is inverted: consent true sets do-not-track to false, and consent false sets it
        // to true.
        firebase.setFirebaseDoNotTrack(this, !consent);
    }

    @Override
    public void onMatomoConsent(boolean consent) {
        Log.d("Usercentrics-Consent", "onMatomoConsent :: " + consent);
        // Matomo receives the application context and the consent value as its tracking status.
        mMatomoTracker.onTrackStatus(getApplicationContext(), consent);
    }

    /**
     * Held in one final field so that the same object is registered in onCreate and unregistered
     * in onTerminate.
     */
    final private KonsolePushListener pushListener = new KonsolePushListener() {
        @Override
        public void onNotificationEvent(NotificationType notificationType, String title, NotificationEvent event, String message, String pushEventPayload) {
            Log.d("NotificationTracking", "onNotificationEvent :: " + event.name());
            // Maps push events to QuantumCast events: CREATED to RECEIVED, NOTIFICATION_CLICK to
            // OPENED, DELETE to REMOVED; any other event is only logged; the raw payload is passed
            // on unchanged.
            if(event == NotificationEvent.CREATED) {
                // Goes through getQuantumCastTracker, so a null tracker field falls back to a
                // fresh implementation instead of throwing.
                getQuantumCastTracker().pushNotificationEvent(Application.this, QuantumCastTracking.NotificationEvent.RECEIVED, pushEventPayload);
            } else if (event == NotificationEvent.NOTIFICATION_CLICK) {
                getQuantumCastTracker().pushNotificationEvent(Application.this, QuantumCastTracking.NotificationEvent.OPENED, pushEventPayload);
            } else if(event == NotificationEvent.DELETE) {
                getQuantumCastTracker().pushNotificationEvent(Application.this, QuantumCastTracking.NotificationEvent.REMOVED, pushEventPayload);
            } else {
                Log.d("NotificationTracking", "unhandled event...");
            }
        }
    };
}
