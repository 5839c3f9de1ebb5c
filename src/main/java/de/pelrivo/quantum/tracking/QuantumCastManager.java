/*
 * Builds JSON tracking events for screen views, audio playback and push notifications, and queues
 * them in a shared event cache. The cache is sent in roughly 8 KB bundles through the work manager
 * in three cases: when it reaches a size limit, when a repeating main-thread timer fires, or when
 * the app goes to the background. The base config doc supplies the API URLs, tokens and limits. A
 * stream config is fetched once in the background and fills the per-channel metadata and the brand
 * id. init must run before any other call, because the handler, context, ids and configs are all
 * set there.
 */
package de.pelrivo.quantum.tracking;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.pelrivo.quantum.tracking.async.FetchQuantumCastStreamConfig;
import de.pelrivo.quantum.tracking.config.EventCacheManager;
import de.pelrivo.quantum.tracking.config.QuantumCastApiConfig;
import de.pelrivo.quantum.tracking.config.QuantumCastEventsConfig;
import de.pelrivo.quantum.tracking.listeners.StreamConfigResponseListener;
import de.pelrivo.quantum.tracking.utils.BluetoothManager;
import de.pelrivo.quantum.tracking.utils.BluetoothUtil;
import de.pelrivo.quantum.tracking.utils.LocaleInfo;
import de.pelrivo.quantum.tracking.utils.OutputDeviceInfo;
import de.pelrivo.quantum.tracking.utils.QuantumCastUtils;
import de.pelrivo.quantum.tracking.worker.QuantumCastWorkManager;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.AppBaseConfig;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastStreamEvent;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTracking;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.user.UserManager;
import de.pelrivo.webapp.library.user.UserProfile;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide singleton. Its mutable state is read and written from the callers' threads, the
 * main-looper handler and the async fetch callback.
 */
public class QuantumCastManager {

    private static final String TAG = "QuantumCastManager";

    /**
     * Created eagerly at class load, so getInstance never returns null. It is still unusable until
     * init has been called.
     */
    private static final QuantumCastManager quantumCastManager = new QuantumCastManager();

    /**
     * What values of the main-looper handler. FETCH starts the stream config download and SEND
     * flushes the event cache.
     */
    private static final int HANDLER_MSG_FETCH_STREAM_CONFIG = 0;
    private static final int HANDLER_MSG_SEND_PENDING_EVENTS = 1;

    // Quantum Stream Config will be fetched at first!
    // Config contains the Details of All Broadcaster Channels
    // Like channel name, logo, description, type and genre of streams etc.
    private final Map<String, Object> streamChannelConfig = new ConcurrentHashMap<>();
    /**
     * Guards against starting a second stream config download while one is in flight. It is set
     * just before the task executes, and both listener callbacks clear it.
     */
    private boolean fetchingStreamConfig = false;

    // Only added to the payload when not empty
    private final Map<String, Object> locationMap = new HashMap<>();

    // QuantumCast APIs configuration read from the app base config
    private QuantumCastApiConfig apiConfig = new QuantumCastApiConfig.Builder().build();

    // QuantumCast events configuration read from the app base config
    private QuantumCastEventsConfig eventsConfig = new QuantumCastEventsConfig.Builder().build();

    /**
     * Filled from the tracker in init and written into the owner map of every event. It is only
     * re-read on the next init.
     */
    private String customerAccountId = "";
    /**
     * Starts as the app name without spaces, in lower case. After a successful stream config fetch
     * it may be replaced by the brandid of the first channel entry.
     */
    private String ownerBrandId = "";
    /**
     * Refreshed from the tracker in init, on foreground and when onAndroidAutoOpened runs. Each
     * event copies the current value into meta.listenerid.
     */
    private String listenerId;
    /**
     * Read into the sessionid of stream, podcast and aod payloads. clean sets it to an empty
     * string, and later events carry that until the next init or STREAM_START.
     */
    private String sessionId; // Renewed at every Start Stream Event
    /**
     * Stored from the tracker at init and through setUserConsent, and reset to false by clean.
     */
    private boolean mUserConsent = false;

    /**
     * Held weakly so the singleton does not keep an Activity alive. The periodic send reads it and
     * may get null once the context is collected or clean has run.
     */
    private WeakReference<Context> contextWeakReference;

    // key => push notif event id, value => epoch timestamp in seconds
    private final Map<String, Integer> mPushNotifHistory = new HashMap<>();

    /**
     * Returns the one shared instance.
     */
    public static QuantumCastManager getInstance() {
        return quantumCastManager;
    }

    /**
     * Created in init on the main looper. Every method that posts a message assumes init has
     * already run.
     */
    private Handler mHandler;

    /**
     * Runs on the main thread. The callback returns false, so the Handler's own handleMessage is
     * still invoked after it.
     */
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_FETCH_STREAM_CONFIG:
                    fetchQuantumCastStreamConfigData();
                    break;
                case HANDLER_MSG_SEND_PENDING_EVENTS:
                    // The context may be null here after clean or garbage collection. In that case
                    // sendCachedEvents returns early and does not re-arm the timer, which ends the
                    // periodic loop.
                    Context context = contextWeakReference.get();
                    sendCachedEvents(context);
                    break;
            }
            return false;
        }
    };

    /**
     * The order matters. The base config is loaded before the fetch, so the fetch sees the
     * configured URL and token. The handler is created before the periodic timer is armed, so that
     * the configured wait time is used.
     */
    public void init(Context context) {
        Log.d(TAG, "init");
        QuantumCastWorkManager.getInstance().init(context);
        mPushNotifHistory.clear();
        // Clearing the push history here means an OPENED or REMOVED event for a notification
        // received before init carries no elapsed-time bucket.
        mUserConsent = Application.getInstance().getQuantumCastTracker().getUserConsent(context);
        // Reads the base config synchronously from the local document store, so apiConfig and
        // eventsConfig are already filled when the first event arrives.
        loadQuantumCastApiConfigFromBaseConfigDoc(context);
        contextWeakReference = new WeakReference<>(context);
        // This runs before mHandler exists, so the fetch is started directly rather than posted as
        // a message.
        fetchQuantumCastStreamConfigData();
        mHandler = new Handler(Looper.getMainLooper(), mHandlerCallback);
        // Arms the first periodic flush. Each flush re-arms it, which turns the single delayed
        // message into a repeating timer.
        resetHandlerMessageForPeriodicEventsSend();
        initializeBluetoothManager(context);
        customerAccountId = Application.getInstance().getQuantumCastTracker().getQuantumCastCustomerAccountId(context);
        // Fallback brand id. For example, an app name of "My Radio" gives "myradio".
        ownerBrandId = context.getString(R.string.app_name).replace(" ", "").toLowerCase();
        listenerId = Application.getInstance().getQuantumCastTracker().getListenerId(context);
        // A fresh random session id for this process run, replaced again on every STREAM_START.
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Resets the flags, the session id, the channel config and the push history, and drops the
     * context. A SEND message still queued will then find no context and send nothing. The cached
     * events, the handler and the API config are left as they are.
     */
    public void clean() {
        Log.d(TAG, "clean");
        mPushNotifHistory.clear();
        mUserConsent = false;
        fetchingStreamConfig = false;
        sessionId = "";
        streamChannelConfig.clear();
        QuantumCastWorkManager.getInstance().clean();
        // After this, init must be called again before any event methods are used.
        contextWeakReference.clear();
    }

    public boolean isEnabled() {
        return Application.getInstance().getQuantumCastTracker().isEnabled();
    }

    /**
     * Only stores the flag. The context argument is not read.
     */
    public void setUserConsent(Context context, boolean userConsent) {
        Log.d(TAG, "setUserConsent :: " + userConsent);
        mUserConsent = userConsent;
    }

    /**
     * Called when the base config doc changes. It rebuilds both configs when the document store is
     * available, then retries the stream config download if nothing has been loaded yet.
     */
    public void onBaseConfigDocUpdated() {
        Log.d(TAG, "onBaseConfigDocUpdated");
        if (DocumentStoreManager.isAvailable()) {
            AppBaseConfig appBaseConfig = DocumentStoreManager.getAppBaseConfig();
            setQuantumCastConfigFromAppBaseConfig(appBaseConfig);
        }
        // The download is requested only when it is not already running, the tracker wants it, and
        // no channel config is present. A successful fetch therefore stops any further requests.
        if (!fetchingStreamConfig && eventsConfig.needToFetchStreamConfig && streamChannelConfig.isEmpty()) {
            mHandler.sendEmptyMessage(HANDLER_MSG_FETCH_STREAM_CONFIG);
        }
    }

    /**
     * Refreshes the listener id, since it may change while the app is in the background. It also
     * restarts the flush timer that onAppBackground stopped, and retries a missing stream config.
     */
    public void onAppForeground(Context context) {
        Log.d(TAG, "onAppForeground");
        listenerId = Application.getInstance().getQuantumCastTracker().getListenerId(context.getApplicationContext());
        resetHandlerMessageForPeriodicEventsSend();
        if (!fetchingStreamConfig && eventsConfig.needToFetchStreamConfig && streamChannelConfig.isEmpty()) {
            mHandler.sendEmptyMessage(HANDLER_MSG_FETCH_STREAM_CONFIG);
        }
    }

    /**
     * Flushes first and then stops the timer, so no events wait in memory while the app is in the
     * background.
     */
    public void onAppBackground(Context context) {
        Log.d(TAG, "onAppBackground");
        // Send any cached/pending events!
        Log.d(TAG, "App is going to background, send all the pending cached events!");
        sendCachedEvents(context);
        removeHandlerMessageForPeriodicEventsSend();
    }

    /**
     * Does the same as onAppForeground: it refreshes the listener id, re-arms the flush timer and
     * retries a missing stream config.
     */
    public void onAndroidAutoOpened(Context context) {
        Log.d(TAG, "onAndroidAutoOpened");
        listenerId = Application.getInstance().getQuantumCastTracker().getListenerId(context.getApplicationContext());
        resetHandlerMessageForPeriodicEventsSend();
        if (!fetchingStreamConfig && eventsConfig.needToFetchStreamConfig && streamChannelConfig.isEmpty()) {
            mHandler.sendEmptyMessage(HANDLER_MSG_FETCH_STREAM_CONFIG);
        }
    }

    /**
     * A regained connection is a chance to retry a stream config download that failed or never
     * ran. The same three-part guard prevents duplicate downloads.
     */
    public void onNetworkAvailable() {
        Log.d(TAG, "onNetworkAvailable :: Fetching=" + fetchingStreamConfig);
        if (!fetchingStreamConfig && eventsConfig.needToFetchStreamConfig && streamChannelConfig.isEmpty()) {
            mHandler.sendEmptyMessage(HANDLER_MSG_FETCH_STREAM_CONFIG);
        }
    }

    public void onNetworkUnavailable() {
        Log.d(TAG, "onNetworkUnavailable :: Fetching=" + fetchingStreamConfig);
    }

    /**
     * Opens the base data store directly from its directory, so init does not depend on
     * DocumentStoreManager being ready yet.
     */
    private void loadQuantumCastApiConfigFromBaseConfigDoc(Context context) {
        Log.d(TAG, "loadQuantumCastApiConfigFromBaseConfigDoc");
        File baseDataStoreDirPath = Utils.getCloudantStoreFile(context);
        SyncDocumentStore dataSource = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, baseDataStoreDirPath);
        AppBaseConfig appBaseConfig = DocumentStoreManager.loadAppBaseConfig(dataSource);
        setQuantumCastConfigFromAppBaseConfig(appBaseConfig);
    }

    /**
     * A null config, or a null or empty baseCfg, leaves the current apiConfig and eventsConfig
     * untouched. Otherwise both are rebuilt from fresh builders, so any API key missing in this
     * doc falls back to the builder default rather than keeping its earlier value.
     */
    private void setQuantumCastConfigFromAppBaseConfig(AppBaseConfig baseConfig) {
        if (baseConfig != null) {
            Log.d(TAG, "setQuantumCastConfigFromAppBaseConfig");
            Map<String, Object> baseCfg = baseConfig.getBaseCfg();
            // Each key is copied only if present. convertToString and convertToInteger turn the
            // raw JSON values into the types the builders expect.
            if (baseCfg != null && !baseCfg.isEmpty()) {
                QuantumCastApiConfig.Builder apiConfigBuilder = new QuantumCastApiConfig.Builder();
                if (baseCfg.containsKey("quantumBaseUrl")) {
                    apiConfigBuilder.setBaseUrl(SubCommandInterface.convertToString(baseCfg.get("quantumBaseUrl")));
                }
                if (baseCfg.containsKey("quantumAuthFullUrl")) {
                    apiConfigBuilder.setStreamConfigUrl(SubCommandInterface.convertToString(baseCfg.get("quantumAuthFullUrl")));
                }
                if (baseCfg.containsKey("quantumAuthToken")) {
                    apiConfigBuilder.setStreamConfigToken(SubCommandInterface.convertToString(baseCfg.get("quantumAuthToken")));
                }
                if (baseCfg.containsKey("quantumEventAuthToken")) {
                    apiConfigBuilder.setEventsSendToken(SubCommandInterface.convertToString(baseCfg.get("quantumEventAuthToken")));
                }
                if (baseCfg.containsKey("quantumEventSendFullUrl")) {
                    apiConfigBuilder.setEventsSendUrl(SubCommandInterface.convertToString(baseCfg.get("quantumEventSendFullUrl")));
                }
                apiConfig = apiConfigBuilder.build();
                Log.d(TAG, "QuantumCast API Config :: " + apiConfig.toString());

                // Uses the doc's maxEventSendLimit and maxEventTimeLimit when present, and
                // otherwise the tracker's values. The flag for fetching the stream config always
                // comes from the tracker.
                QuantumCastEventsConfig.Builder eventsConfigBuilder = new QuantumCastEventsConfig.Builder();
                if (baseCfg.containsKey("maxEventSendLimit")) {
                    eventsConfigBuilder.setMaxEventBundleSize(SubCommandInterface.convertToInteger(baseCfg.get("maxEventSendLimit")));
                } else {
                    // Fallback to the tracker's value
                    eventsConfigBuilder.setMaxEventBundleSize(Application.getInstance().getQuantumCastTracker().getMaxEventBundleSize());
                }
                if (baseCfg.containsKey("maxEventTimeLimit")) {
                    eventsConfigBuilder.setMaxEventBundleWaitTimeSecs(SubCommandInterface.convertToInteger(baseCfg.get("maxEventTimeLimit")));
                } else {
                    // Fallback to the tracker's value
                    eventsConfigBuilder.setMaxEventBundleWaitTimeSecs(Application.getInstance().getQuantumCastTracker().getMaxEventTimeLimitInSecs());
                }
                eventsConfigBuilder.setNeedToFetchStreamConfig(Application.getInstance().getQuantumCastTracker().needToFetchStreamConfigData());
                eventsConfig = eventsConfigBuilder.build();
                Log.d(TAG, "QuantumCast Events Config :: " + eventsConfig.toString());
            }
        }
    }

    /**
     * Starts the async download only when fetching is wanted and both the URL and the token are
     * configured. The result arrives in mStreamConfigListener.
     */
    private void fetchQuantumCastStreamConfigData() {
        Log.d(TAG, "fetchQuantumCastStreamConfigData :: " + eventsConfig.needToFetchStreamConfig);
        Log.d(TAG, "fetchQuantumCastStreamConfig :: hasStreamConfigUrlAndToken => " + apiConfig.hasStreamConfigUrlAndToken());
        if (eventsConfig.needToFetchStreamConfig && apiConfig.hasStreamConfigUrlAndToken()) {
            FetchQuantumCastStreamConfig configTask = new FetchQuantumCastStreamConfig(mStreamConfigListener,
                    apiConfig.streamConfigUrl, apiConfig.streamConfigToken);
            // Set before execute, so a network or foreground callback arriving during the download
            // sees the flag and does not start a second one.
            fetchingStreamConfig = true;
            configTask.execute();
        }
    }

    /**
     * Removing any pending SEND message before posting a new one keeps at most one timer queued.
     * Repeated calls push the next flush back rather than stacking flushes.
     */
    private void resetHandlerMessageForPeriodicEventsSend() {
        Log.d(TAG, "resetHandlerMessageForPeriodicEventsSend");
        mHandler.removeMessages(HANDLER_MSG_SEND_PENDING_EVENTS);
        // The 1000L makes the multiplication use long arithmetic, so a large second count cannot
        // overflow int. For example, 60 seconds becomes a 60000 ms delay.
        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_SEND_PENDING_EVENTS, eventsConfig.maxEventBundleWaitTimeSecs * 1000L);
    }

    /**
     * Cancels the queued periodic flush, which stops the timer loop until the next reset.
     */
    private void removeHandlerMessageForPeriodicEventsSend() {
        Log.d(TAG, "removeHandlerMessageForPeriodicEventsSend");
        mHandler.removeMessages(HANDLER_MSG_SEND_PENDING_EVENTS);
    }

    /**
     * On Android 12 (API S) and later, the Bluetooth manager is initialised only if
     * BLUETOOTH_CONNECT has been granted. On older versions no runtime check is needed and it is
     * always initialised.
     */
    private void initializeBluetoothManager(Context context) {
        Log.d(TAG, "initializeBluetoothManager");
        boolean needBtConnectPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needBtConnectPermission = !PermissionHelper.getInstance().arePermissionsGranted(context,
                    new String[]{"android.permission.BLUETOOTH_CONNECT"});
        }
        if (!needBtConnectPermission) {
            BluetoothManager.getInstance().initialize(new WeakReference<>(context));
        }
    }

    /**
     * Drops the event if the title or the path is empty. It also drops it without caching if no
     * send URL or token is configured, because cached events could never be delivered.
     */
    public void screenEvent(Context context, String title, String path) {
        Log.d(TAG, "screenEvent");
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(path)) {
            Log.e(TAG, "screenEvent :: Necessary data missing!");
            return;
        }
        if (!apiConfig.hasEventsSendUrlAndToken()) {
            Log.e(TAG, "No Events Send URL or Token found in baseCfg! Can't cache events! Ignoring...");
            return;
        }
        Log.d(TAG, "screenEvent :: Title = " + title + ", Path = " + path);
        // Builds the full JSON for the event and hands it to the cache. The cache may flush
        // immediately.
        String eventJson = getEventJsonForScreenView(context, title, path);
        cacheEvent(context, eventJson);
    }

    /**
     * The event needs a stream URL and a stream type. The type later picks the metadata builder:
     * "stream", "podcast" or "aod".
     */
    public void streamEvent(Context context, QuantumCastStreamEvent event, Player.QuantumTrackingData data) {
        Log.d(TAG, "streamEvent :: " + event.name());
        if (StringUtils.isEmpty(data.currentUrl)
                || StringUtils.isEmpty(data.streamType)) {
            Log.e(TAG, "streamEvent :: Necessary data missing!");
            return;
        }
        if (!apiConfig.hasEventsSendUrlAndToken()) {
            Log.e(TAG, "No Events Send URL or Token found in baseCfg! Can't cache events! Ignoring...");
            return;
        }
        // For a type other than stream, podcast or aod, the builder returns an empty string, and
        // that empty string is what gets cached.
        String eventJson = getEventJsonForStreamEvent(context, event, data);
        cacheEvent(context, eventJson);
    }

    /**
     * The raw payload is parsed as JSON, and its id links the received, opened and removed events
     * for the same notification.
     */
    public void pushNotificationEvent(Context context, QuantumCastTracking.NotificationEvent pushNotificationEvent, String pushEventPayload) {
        Log.d(TAG, "pushNotificationEvent :: " + pushNotificationEvent.name());
        if (StringUtils.isEmpty(pushEventPayload)) {
            Log.e(TAG, "No Push Event Payload");
            return;
        }
        if (!apiConfig.hasEventsSendUrlAndToken()) {
            Log.e(TAG, "No Events Send URL or Token found in baseCfg! Can't cache events! Ignoring...");
            return;
        }
        String eventJson = getEventJsonForPushNotification(context, pushNotificationEvent, pushEventPayload);
        cacheEvent(context, eventJson);
    }

    /**
     * Every event passes through here. It is stored first, and then the cache size is compared
     * with the configured bundle size.
     */
    private void cacheEvent(Context context, String eventJson) {
        Log.d(TAG, "cacheEvent");
        EventCacheManager.getInstance().storeEvent(eventJson);
        // The flush runs once the cache reaches the limit. For example, with maxEventBundleSize
        // 20, storing the 20th event sends all 20 and clears the cache.
        if (EventCacheManager.getInstance().getSize() >= eventsConfig.maxEventBundleSize) {
            Log.w(TAG, "Cached/Bundled events reached limit! Send them to QuantumCast!");
            sendCachedEvents(context);
        }
    }

    /**
     * Called by the timer, by cacheEvent and on background. With a null context it returns before
     * touching the cache, so events stay queued and the timer is not re-armed.
     */
    public void sendCachedEvents(Context context) {
        Log.d(TAG, "sendCachedEvents :: " + EventCacheManager.getInstance().getSize());
        if (context == null) {
            return;
        }

        // EventCacheManager groups the cached events into strings capped at about 8 KB each. Every
        // group becomes one request handed to the work manager.
        List<String> bundledEventList = EventCacheManager.getInstance().getBundledEventListWith8KilobyteLimit();
        Log.d(TAG, "sendCachedEvents :: Bundled Events with 8KB Limit size = " + bundledEventList.size());
        if (!bundledEventList.isEmpty()) {
            for (String bundledEventData : bundledEventList) {
                // Blank groups are skipped, so an empty bundle never produces a request.
                if (StringUtils.isBlank(bundledEventData)) {
                    continue;
                }
                QuantumCastWorkManager.getInstance().fireEvent(context, apiConfig.eventsSendUrl,
                        apiConfig.eventsSendToken, bundledEventData);
            }
        } else {
            Log.w(TAG, "Empty Bundled Events Data! Cache Size = " + EventCacheManager.getInstance().getSize());
        }

        // The cache is cleared after handing the bundles to the work manager, whether or not those
        // requests later succeed. Delivery and retries are left to the work manager.
        EventCacheManager.getInstance().clearEventList();
        // Re-arms the timer, so the next periodic flush is measured from this flush, whatever
        // triggered it.
        resetHandlerMessageForPeriodicEventsSend();
    }

    /**
     * Assembles the top-level event map with its timestamp, name, uuid and service fields. The
     * meta part holds the listener and owner. The payload holds type-specific metadata plus the
     * device snapshot from getPayloadMap.
     */
    private String getEventJsonForStreamEvent(Context context, QuantumCastStreamEvent event, Player.QuantumTrackingData data) {
        Log.d(TAG, "getEventJsonForStreamEvent :: " + event.name());
        String type = data.streamType;
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("timestamp", QuantumCastUtils.getDateTimeRfc3339());
        map.put("eventname", getAudioEventName(event, type));
        map.put("uuid", UUID.randomUUID().toString());
        map.put("service", "KonsoleApp");
        // The session id is renewed before the payload is built, so the play event itself already
        // carries the new session id.
        if (event == QuantumCastStreamEvent.STREAM_START) {
            // Change Session Id at Start of Every Stream!
            sessionId = UUID.randomUUID().toString();
        }

        // META MAP STARTS

        Map<String, Object> metaMap = new LinkedHashMap<>();
        metaMap.put("listenerid", listenerId);

        // The owner starts with the account and the default brand. For the "stream" type, the
        // channel's configured brandid, if any, replaces the default, and the channel key is
        // added.
        Map<String, Object> ownerMap = new LinkedHashMap<>();
        ownerMap.put("customer_account", customerAccountId);
        ownerMap.put("brandid", ownerBrandId);
        if (StringUtils.equalsIgnoreCase(type, "stream")) {
            Map<String, Object> channelConfig = getQuantumCastConfigForChannel(data.channelKey);
            if (channelConfig.containsKey("brandid")) {
                ownerMap.put("brandid", channelConfig.get("brandid"));
            }
            ownerMap.put("channelkey", data.channelKey);
        }
        metaMap.put("owner", ownerMap);

        // META MAP ENDS

        // PAYLOAD STARTS

        Map<String, Object> payloadMetaMap = new LinkedHashMap<>();
        // The type is matched ignoring case, so "Stream" and "STREAM" both pick the stream branch.
        if (StringUtils.equalsIgnoreCase(type, "stream")) {
            Map<String, Object> streamMetas = createMetaMapForStreams(data);
            payloadMetaMap.putAll(streamMetas);
        } else if (StringUtils.equalsIgnoreCase(type, "podcast")) {
            Map<String, Object> streamMetas = createMetaMapForPodcast(data);
            payloadMetaMap.putAll(streamMetas);
        } else if (StringUtils.equalsIgnoreCase(type, "aod")) {
            Map<String, Object> streamMetas = createMetaMapForAod(data);
            payloadMetaMap.putAll(streamMetas);
        } else {
            // An unknown type returns an empty string and builds no payload.
            return "";
        }

        map.put("meta", metaMap);
        map.put("payload", getPayloadMap(context, payloadMetaMap));
        // LinkedHashMap keeps the insertion order, so the keys in the JSON follow the order in
        // which they were put.
        return JSONUtils.mapToJSON(map);
    }

    /**
     * The metaMap argument becomes payload.meta. Everything else is a fresh snapshot of the
     * device, audio, network and identity state, taken at the moment the event is built.
     */
    private Map<String, Object> getPayloadMap(Context context, Map<String, Object> metaMap) {
        Log.d(TAG, "getPayloadMap");
        Map<String, Object> payloadMap = new LinkedHashMap<>();
        payloadMap.put("meta", metaMap);
        payloadMap.put("agent", SettingsHelper.getString(context, "user_agent_browser"));
        payloadMap.put("orientation", QuantumCastUtils.getOrientation(context));
        payloadMap.put("nightmode", QuantumCastUtils.isNightMode(context));
        payloadMap.put("bundleId", Application.getInstance().getApplicationID());
        // Joins the code and the name with a colon. For example, code 123 and name 4.5.6 give
        // "123:4.5.6".
        payloadMap.put("bundleversion",
                Application.getInstance().getVersionCode() + ":" + Application.getInstance().getVersionName());
        payloadMap.put("manufacturer", Build.MANUFACTURER);
        payloadMap.put("osversion", Build.VERSION.RELEASE);
        payloadMap.put("model", Build.MODEL);
        payloadMap.put("brand", Build.BRAND);
        payloadMap.put("device", Build.DEVICE);
        payloadMap.put("board", Build.BOARD);
        // The battery, wifi and carrier maps are HashMaps, so their key order in the JSON is not
        // fixed, unlike the LinkedHashMaps used elsewhere.
        Map<String, Object> batteryMap = new HashMap<>();
        batteryMap.put("batteryCharging", QuantumCastUtils.isCharging(context));
        batteryMap.put("batteryLevel", QuantumCastUtils.getBatteryLevel(context));
        payloadMap.put("battery", batteryMap);
        Map<String, Object> localeMap = new LinkedHashMap<>();
        LocaleInfo localeInfo = QuantumCastUtils.getLocaleInfo();
        localeMap.put("country", localeInfo.getCountry());
        localeMap.put("lang", localeInfo.getLanguage());
        localeMap.put("locale", localeInfo.getLocale());
        localeMap.put("timeZone", localeInfo.getTimeZone());
        payloadMap.put("locale", localeMap);
        Map<String, Object> outputMap = new LinkedHashMap<>();
        OutputDeviceInfo outputDeviceInfo = QuantumCastUtils.getOutputDeviceInfo(context);
        outputMap.put("jackPlugged", outputDeviceInfo.isJackPlugged());
        outputMap.put("level", outputDeviceInfo.getVolume());
        payloadMap.put("output", outputMap);
        Map<String, Object> audioSessionMap = new LinkedHashMap<>();
        audioSessionMap.put("currentRoute", QuantumCastUtils.getCurrentAudioRoute(context));
        Map<String, Object> inputRoutes = QuantumCastUtils.getCurrentAudioDevices(context, AudioManager.GET_DEVICES_INPUTS);
        Map<String, Object> outputRoutes = QuantumCastUtils.getCurrentAudioDevices(context, AudioManager.GET_DEVICES_OUTPUTS);
        Map<String, Object> availableRouteMap = new LinkedHashMap<>();
        // Output devices are added after input devices, so where both maps share a key, the output
        // value wins.
        availableRouteMap.putAll(inputRoutes);
        availableRouteMap.putAll(outputRoutes);
        audioSessionMap.put("availableRoute", availableRouteMap);
        payloadMap.put("audiosession", audioSessionMap);
        Map<String, Object> wifiMap = new HashMap<>();
        WifiInfo wifiInfo = QuantumCastUtils.getWifiInfo(context);
        boolean wifiConnected = QuantumCastUtils.isWifiConnected(context);
        // The SSID is included only when wifi is connected and WifiInfo is available. The
        // connected flag and the state are always sent.
        if (wifiConnected && wifiInfo != null) {
            wifiMap.put("ssid", wifiInfo.getSSID());
        }
        wifiMap.put("connected", wifiConnected);
        wifiMap.put("state", QuantumCastUtils.getWifiState(context));
        payloadMap.put("wifi", wifiMap);
        Map<String, Object> carrierMap = new HashMap<>();
        carrierMap.put("country", QuantumCastUtils.getCarrierCountry(context));
        carrierMap.put("name", QuantumCastUtils.getCarrierName(context));
        carrierMap.put("operatorCode", QuantumCastUtils.getOperatorCode(context));
        payloadMap.put("carrier", carrierMap);
        payloadMap.put("bluetooth", BluetoothUtil.getInstance().createBluetoothPayload(context));
        // The location block is sent only when locationMap has entries.
        if (!locationMap.isEmpty()) {
            payloadMap.put("location", locationMap);
        }
        // Ids from other tracker integrations are added only while those integrations are enabled.
        // The device key under "general" is always present.
        Map<String, Object> useridMap = new LinkedHashMap<>();
        if (Application.getInstance().getQuantyooTracker().isEnabled()) {
            useridMap.put("quantyoo", Application.getInstance().getQuantyooTracker().getQuantyooUserId());
        }
        if (Application.getInstance().getUsercentrics().isEnabled()) {
            useridMap.put("usercentrics", Application.getInstance().getUsercentrics().getControllerId());
        }
        if (Application.getInstance().getAdswizz().isAdswizzEnabled()) {
            useridMap.put("listenerid", Application.getInstance().getAdswizz().getListenerId());
        }
        useridMap.put("general", Application.getInstance().getDeviceKey());
        payloadMap.put("userid", useridMap);
        // The profile block is added only when a user profile exists, and it is omitted entirely
        // otherwise.
        UserProfile userProfile = UserManager.getInstance().getUserProfile();
        if (userProfile != null) {
            Map<String, Object> profileMap = new LinkedHashMap<>();
            profileMap.put("gender", userProfile.gender);
            profileMap.put("age", userProfile.age);
            profileMap.put("yearOfBirth", userProfile.yearOfBirth);
            profileMap.put("city", userProfile.city);
            profileMap.put("country", userProfile.country);
            payloadMap.put("profile", profileMap);
        }
        return payloadMap;
    }

    /**
     * Uses the fixed event name screen_view. Unlike stream events, the owner map here never uses a
     * channel brand and never carries a channel key.
     */
    private String getEventJsonForScreenView(Context context, String title, String path) {
        Log.d(TAG, "getEventJsonForScreenView");
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("timestamp", QuantumCastUtils.getDateTimeRfc3339());
        map.put("eventname", "screen_view");
        map.put("uuid", UUID.randomUUID().toString());
        map.put("service", "KonsoleApp");
        // META MAP STARTS
        Map<String, Object> metaMap = new LinkedHashMap<>();
        metaMap.put("listenerid", listenerId);
        Map<String, Object> ownerMap = new LinkedHashMap<>();
        ownerMap.put("brandid", ownerBrandId);
        ownerMap.put("customer_account", customerAccountId);
        metaMap.put("owner", ownerMap);
        // META MAP ENDS

        // PAYLOAD MAP STARTS
        Map<String, Object> payloadMetaMap = new LinkedHashMap<>();
        Map<String, Object> screenMeta = new LinkedHashMap<>();
        screenMeta.put("screenTitle", title);
        screenMeta.put("screenPath", path);
        // The title and the path go under payload.meta.ScreenTracking.
        payloadMetaMap.put("ScreenTracking", screenMeta);
        // PAYLOAD MAP ENDS

        map.put("meta", metaMap);
        map.put("payload", getPayloadMap(context, payloadMetaMap));
        return JSONUtils.mapToJSON(map);
    }

    /**
     * A RECEIVED event records the time it was received for its notification id. OPENED and
     * REMOVED then report the elapsed time as a coarse bucket, but only if that id was recorded
     * since the last init or clean.
     */
    private String getEventJsonForPushNotification(Context context, QuantumCastTracking.NotificationEvent notificationEvent, String eventPayloadStr) {
        Log.d(TAG, "getEventJsonForPushNotification");
        // Whole seconds. The history map stores this value for RECEIVED, and later events subtract
        // it to get the elapsed time.
        int currentTimestamp = Utils.getUnixTimestamp();
        String name = getPushEventName(notificationEvent);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("timestamp", QuantumCastUtils.getDateTimeRfc3339());
        map.put("eventname", name);
        map.put("uuid", UUID.randomUUID().toString());
        map.put("service", "KonsoleApp");
        // META MAP STARTS
        Map<String, Object> metaMap = new LinkedHashMap<>();
        metaMap.put("listenerid", listenerId);
        Map<String, Object> ownerMap = new LinkedHashMap<>();
        ownerMap.put("brandid", ownerBrandId);
        ownerMap.put("customer_account", customerAccountId);
        metaMap.put("owner", ownerMap);
        // META MAP ENDS
        // PAYLOAD MAP STARTS
        Map<String, Object> payloadMetaMap = new LinkedHashMap<>();
        // The parsed push payload is copied into a LinkedHashMap and embedded in full under
        // payload.meta.pushPayload.
        Map<String, Object> pushPayload = JSONUtils.JSONToMap(eventPayloadStr);
        Map<String, Object> pushPayloadMap = new LinkedHashMap<>(pushPayload);
        payloadMetaMap.put("pushPayload", pushPayloadMap);
        // String.valueOf turns a missing id into the text "null", so payloads without an id all
        // share that one history key.
        String notificationId = String.valueOf(pushPayload.get("id"));

        Map<String, Object> eventDetails = new LinkedHashMap<>();
        // A second RECEIVED for the same id overwrites the earlier time. Entries are never removed
        // after OPENED or REMOVED.
        if (QuantumCastTracking.NotificationEvent.RECEIVED == notificationEvent) {
            mPushNotifHistory.put(notificationId, currentTimestamp);
        } else if (QuantumCastTracking.NotificationEvent.OPENED == notificationEvent) {
            if (mPushNotifHistory.containsKey(notificationId)) {
                int notifReceiveTs = mPushNotifHistory.get(notificationId);
                // For example, received at 1000 and opened at 1045 gives 45 seconds, which maps to
                // "31-60s".
                int timeDiff = currentTimestamp - notifReceiveTs;
                eventDetails.put("openedAfter", getTimeDifferenceStrForPushEvents(timeDiff));
            }
        } else if (QuantumCastTracking.NotificationEvent.REMOVED == notificationEvent) {
            if (mPushNotifHistory.containsKey(notificationId)) {
                int notifReceiveTs = mPushNotifHistory.get(notificationId);
                int timeDiff = currentTimestamp - notifReceiveTs;
                eventDetails.put("removedAfter", getTimeDifferenceStrForPushEvents(timeDiff));
            }
        }
        payloadMetaMap.put("eventDetails", eventDetails);
        // PAYLOAD MAP ENDS
        map.put("meta", metaMap);
        map.put("payload", getPayloadMap(context, payloadMetaMap));
        return JSONUtils.mapToJSON(map);
    }

    /**
     * Maps elapsed seconds to a label, using the first threshold the value falls below. For
     * example, 10 gives "11-30s", 299 gives "2-5m", and 10800 or more gives "3h+". Negative values
     * fall into the first bucket.
     */
    private String getTimeDifferenceStrForPushEvents(int timeDiffInSecs) {
        if (timeDiffInSecs < 10) {
            // 0-10s
            return "0-10s";
        } else if (timeDiffInSecs < 30) {
            // 11 - 30s
            return "11-30s";
        } else if (timeDiffInSecs < 60) {
            // 31-60s
            return "31-60s";
        } else if (timeDiffInSecs < 120) {
            // 1-2m
            return "1-2m";
        } else if (timeDiffInSecs < 300) {
            // 2-5m
            return "2-5m";
        } else if (timeDiffInSecs < 600) {
            // 5-10m
            return "5-10m";
        } else if (timeDiffInSecs < 900) {
            // 10-15m
            return "10-15m";
        } else if (timeDiffInSecs < 1800) {
            // 15-30m
            return "15-30m";
        } else if (timeDiffInSecs < 3600) {
            // 30-60m
            return "30-60m";
        } else if (timeDiffInSecs < 7200) {
            // 1-2h
            return "1-2h";
        } else if (timeDiffInSecs < 10800) {
            // 2-3h
            return "2-3h";
        } else {
            return "3h+";
        }
    }

    /**
     * Maps the three notification kinds to fixed event names.
     */
    private String getPushEventName(QuantumCastTracking.NotificationEvent notificationEvent) {
        Log.d(TAG, "getPushEventName :: " + notificationEvent.name());
        switch (notificationEvent) {
            case RECEIVED:
                return "push_received";
            case OPENED:
                return "push_opened";
            case REMOVED:
                return "push_removed";
        }
        // Reached only for an enum value not listed in the switch above.
        return "";
    }

    /**
     * Joins the action word and the stream type, then lower-cases the result. For example,
     * STREAM_START with "Stream" gives "play_stream". An event with no action word yields just the
     * type, such as "podcast".
     */
    private String getAudioEventName(QuantumCastStreamEvent event, String streamType) {
        Log.d(TAG, "getAudioEventName for :: Event=" + event.name() + " streamType=" + streamType);
        String eventStr = streamEventToString(event);
        if (StringUtils.isNotEmpty(eventStr)) {
            eventStr = eventStr + "_" + streamType;
        } else {
            eventStr = streamType;
        }
        return eventStr.toLowerCase();
    }

    /**
     * Maps the six playback events to their action words, and any other event to an empty string.
     */
    private String streamEventToString(QuantumCastStreamEvent event) {
        switch (event) {
            case STREAM_STOPPED:
                return "stop";
            case STREAM_START:
                return "play";
            case SEEK_FWD:
                return "seek_fwd";
            case SEEK_BWD:
                return "seek_bwd";
            case SKIP_FWD:
                return "skip_fwd";
            case SKIP_BWD:
                return "skip_bwd";
        }
        return "";
    }

    /**
     * Wraps the podcast episode fields under podcastmetas, next to the current session id.
     */
    private Map<String, Object> createMetaMapForPodcast(Player.QuantumTrackingData data) {
        Log.d(TAG, "createMetaMapForPodcast");
        Map<String, Object> metaMap = new LinkedHashMap<>();
        metaMap.put("sessionid", sessionId);
        Map<String, Object> podcastMetaMap = new LinkedHashMap<>();
        podcastMetaMap.put("audio_url", data.currentUrl);
        podcastMetaMap.put("audio_artist", data.podcastEpisodeArtist);
        podcastMetaMap.put("audio_title", data.podcastEpisodeTitle);
        podcastMetaMap.put("audio_name", data.podcastName);
        podcastMetaMap.put("audio_episode_subtitle", data.podcastEpisodeSubtitle);
        podcastMetaMap.put("audio_episode_number", data.podcastEpisodeNumber);
        podcastMetaMap.put("audio_cover_url", data.podcastEpisodeCover);
        podcastMetaMap.put("audio_duration", data.podcastEpisodeDuration);
        podcastMetaMap.put("audio_pos", data.podcastEpisodePos);
        metaMap.put("podcastmetas", podcastMetaMap);
        return metaMap;
    }

    /**
     * Wraps the audio-on-demand fields under aodmetas, next to the current session id. The
     * subtitle is sent as audio_artist.
     */
    private Map<String, Object> createMetaMapForAod(Player.QuantumTrackingData data) {
        Log.d(TAG, "createMetaMapForAod");
        Map<String, Object> metaMap = new LinkedHashMap<>();
        metaMap.put("sessionid", sessionId);
        Map<String, Object> aodMetaMap = new LinkedHashMap<>();
        aodMetaMap.put("audio_url", data.currentUrl);
        aodMetaMap.put("audio_artist", data.aodSubTitle);
        aodMetaMap.put("audio_title", data.aodTitle);
        aodMetaMap.put("audio_cover_url", data.aodCover);
        aodMetaMap.put("audio_duration", data.aodDuration);
        aodMetaMap.put("audio_pos", data.aodPos);
        metaMap.put("aodmetas", aodMetaMap);
        return metaMap;
    }

    /**
     * Fetched channel config takes precedence. If the channel has no config, only the name,
     * description and cover known from the player are used. Only the known keys are copied, so any
     * extra keys in the config are not sent.
     */
    private Map<String, Object> createMetaMapForStreams(Player.QuantumTrackingData data) {
        Log.d(TAG, "createMetaMapForStreams");
        Map<String, Object> metaMap = new LinkedHashMap<>();
        metaMap.put("sessionid", sessionId);
        Map<String, Object> channelConfig = getQuantumCastConfigForChannel(data.channelKey);
        // getQuantumCastConfigForChannel never returns null, so in practice this branch runs when
        // the map is empty. A fresh map is built so the shared config is not modified.
        if (channelConfig == null || channelConfig.isEmpty()) {
            channelConfig = new HashMap<>();
            addKnownDataToChannelConfigMap(channelConfig, data);
        }
        Map<String, Object> channelMetaMap = new LinkedHashMap<>();
        if (channelConfig.containsKey("channel_broadcasttype")) {
            channelMetaMap.put("channel_broadcasttype", channelConfig.get("channel_broadcasttype"));
        }
        if (channelConfig.containsKey("channel_genre")) {
            channelMetaMap.put("channel_genre", channelConfig.get("channel_genre"));
        }
        if (channelConfig.containsKey("channel_language")) {
            channelMetaMap.put("channel_language", channelConfig.get("channel_language"));
        }
        if (channelConfig.containsKey("channel_location")) {
            channelMetaMap.put("channel_location", channelConfig.get("channel_location"));
        }
        if (channelConfig.containsKey("channel_url")) {
            channelMetaMap.put("channel_url", channelConfig.get("channel_url"));
        }
        if (channelConfig.containsKey("full_name")) {
            channelMetaMap.put("full_name", channelConfig.get("full_name"));
        }
        if (channelConfig.containsKey("name")) {
            channelMetaMap.put("name", channelConfig.get("name"));
        }
        if (channelConfig.containsKey("short_name")) {
            channelMetaMap.put("short_name", channelConfig.get("short_name"));
        }
        // The domain and the short id are each sent twice, under a second name, as data_sourcehost
        // and data_sourceid.
        if (channelConfig.containsKey("streamurl_domain")) {
            channelMetaMap.put("streamurl_domain", channelConfig.get("streamurl_domain"));
            channelMetaMap.put("data_sourcehost", channelConfig.get("streamurl_domain"));
        }
        if (channelConfig.containsKey("streamurl_shortid")) {
            channelMetaMap.put("streamurl_shortid", channelConfig.get("streamurl_shortid"));
            channelMetaMap.put("data_sourceid", channelConfig.get("streamurl_shortid"));
        }
        if (channelConfig.containsKey("channel_logo")) {
            channelMetaMap.put("channel_logo", channelConfig.get("channel_logo"));
        }
        if (channelConfig.containsKey("channel_desc")) {
            channelMetaMap.put("channel_desc", channelConfig.get("channel_desc"));
        }
        // When nothing about the channel is known, the channelmetas key is left out rather than
        // sent empty.
        if (!channelMetaMap.isEmpty()) {
            metaMap.put("channelmetas", channelMetaMap);
        }
        return metaMap;
    }

    /**
     * Copies only the non-empty player fields, using the same key names the fetched config uses,
     * so the copy loop in createMetaMapForStreams can read both.
     */
    private void addKnownDataToChannelConfigMap(Map<String, Object> channelConfig, Player.QuantumTrackingData data) {
        Log.d(TAG, "addKnownDataToChannelConfigMap :: " + channelConfig.isEmpty());
        if (StringUtils.isNotEmpty(data.channelName)) {
            channelConfig.put("full_name", data.channelName);
        }
        if (StringUtils.isNotEmpty(data.channelDesc)) {
            channelConfig.put("channel_desc", data.channelDesc);
        }
        if (StringUtils.isNotEmpty(data.channelCover)) {
            channelConfig.put("channel_logo", data.channelCover);
        }
    }

    /**
     * Returns the channel's entry from the fetched config when it is a map. In every other case it
     * returns a new empty map, so callers can call containsKey without a null check.
     */
    private Map<String, Object> getQuantumCastConfigForChannel(String channelKey) {
        Log.d(TAG, "getQuantumCastConfigForChannel :: " + channelKey);
        if (!streamChannelConfig.isEmpty()) {
            if (streamChannelConfig.containsKey(channelKey)) {
                // An entry whose value is not a map is treated as missing, after a warning.
                if (streamChannelConfig.get(channelKey) instanceof Map) {
                    return (Map<String, Object>) streamChannelConfig.get(channelKey);
                } else {
                    Log.w(TAG, "QuantumCast Stream Channel Config Found with Invalid Format :: " + channelKey);
                }
            } else {
                Log.w(TAG, "QuantumCast Stream Channel Config Not Found :: " + channelKey);
            }
        } else {
            Log.w(TAG, "QuantumCast Stream Channel Config Not Found :: " + channelKey);
        }
        // A fresh map on each miss, so a caller that fills it cannot affect later lookups.
        return new HashMap<>();
    }

    /**
     * Receives the result of the async stream config download. Both callbacks clear
     * fetchingStreamConfig, so a later network or foreground event can retry.
     */
    private final StreamConfigResponseListener mStreamConfigListener = new StreamConfigResponseListener() {
        @Override
        public void onFetchSuccess(Map<String, Object> response) {
            Log.d(TAG, "QuantumCast - StreamConfigResponseListener :: onFetchSuccess => size = " + (response != null ? response.size() : 0));
            // An empty or null response clears the flag but leaves streamChannelConfig empty, so
            // the guard in the event callbacks allows another fetch.
            fetchingStreamConfig = false;
            if (response != null && !response.isEmpty()) {
                // The old config is replaced, not merged. ConcurrentHashMap rejects null keys and
                // null values, so a null in the response makes putAll throw part-way, which leaves
                // only the entries copied before it.
                streamChannelConfig.clear();
                try {
                    streamChannelConfig.putAll(response);
                } catch (Exception e) {
                    Log.e("QuantumCast - StreamConfigResponseListener", "onFetchSuccess - Exception parsing response = " + e.getMessage());
                }
                try {
                    // Only the first entry the response's iterator yields is checked for a
                    // brandid. That brandid becomes the default ownerBrandId for all events.
                    Iterator<Map.Entry<String, Object>> iterator = response.entrySet().iterator();
                    if (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        if (entry.getValue() instanceof Map) {
                            Map<String, Object> channelConfig = (Map<String, Object>) entry.getValue();
                            if (channelConfig.containsKey("brandid")) {
                                String brandId = String.valueOf(channelConfig.get("brandid"));
                                // An empty brandid keeps the current ownerBrandId.
                                if (StringUtils.isNotEmpty(brandId)) {
                                    ownerBrandId = brandId;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("QuantumCast - StreamConfigResponseListener", "Unable to extract 'brandid' from response");
                }
            }
        }

        // A failed download only clears the flag. The next network, foreground, car or
        // config-update callback may trigger another attempt.
        @Override
        public void onFetchFailed(String error) {
            Log.e(TAG, "StreamConfigResponseListener :: onFetchFailed => " + error);
            fetchingStreamConfig = false;
        }
    };
}
