/*
 * Holds the string keys for tracking events: envelope and owner keys, channel "meta" keys, nested
 * payload sections such as device, wifi, location and profile, audio metadata, push timing and
 * screen tracking. Many constants share one value, for example "country", "name", "state",
 * "channelkey" and "brandid", so a key read back cannot show which constant produced it. Which
 * section it belongs to depends on where it was written.
 */
package de.pelrivo.quantum.tracking;

/**
 * Fields of an interface are implicitly public static final compile-time constants and are inlined
 * into callers, so a changed value reaches other classes only after they are recompiled.
 */
public interface TrackingConstants {
    String UUID = "uuid";
    String OCCURRED_ON = "occurredOn";
    String IDENTIFIERS = "identifiers";
    /**
     * Has the same value as PAYLOAD_USERID_LISTENERID.
     */
    String LISTENER_ID = "listenerid";
    String TIMESTAMP = "timestamp";
    /**
     * Has the same value as PAYLOAD_OUTPUT_LEVEL.
     */
    String LEVEL = "level";
    String EVENT_NAME = "eventname";
    String SERVICE = "service";
    String GROUP = "group";
    String OWNER = "owner";
    /**
     * OWNER_CHANNEL_KEY shares "channelkey" with CHANNEL_KEY, and OWNER_DISTRIBUTOR_ID and
     * OWNER_BRAND_ID share their values with CHANNEL_METAS_DISTRIBUTOR_ID and the two BRANDID
     * keys.
     */
    String OWNER_CUSTOMER_ACCOUNT = "customer_account";
    String OWNER_DATA_SOURCE_TYPE = "data_sourcetype";
    String OWNER_DATA_SOURCE_HOST = "data_sourcehost";
    String OWNER_DATA_SOURCE_ID = "data_sourceid";
    String OWNER_DISTRIBUTOR_ID = "distributorid";
    String OWNER_BRAND_ID = "brandid";
    String OWNER_CHANNEL_KEY = "channelkey";
    String PAYLOAD = "payload";
    String SESSION_ID = "sessionid";
    /**
     * This is the only envelope key starting with an upper-case letter, and string equality is
     * case-sensitive, so "schemaversion" would not match it.
     */
    String PAYLOAD_SCHEMA_VERSION = "SchemaVersion";

    String PAYLOAD_KEY_PUSH_DATA = "pushPayload";

    String PAYLOAD_PRIVACY_REGULATIONS = "privacyRegulations";
    /**
     * The two consent keys use upper-case acronyms, unlike the lower-case privacyRegulations key
     * that comes before them.
     */
    String PAYLOAD_CCPA_CONSENT_VALUE = "CCPAConsentValue";
    String PAYLOAD_GDPR_CONSENT_VALUE = "GDPRConsentValue";

    // Other constants
    String META_SCREEN_VIEW_KEY = "ScreenTracking";

    // Meta keys
    String META = "meta";
    /**
     * CHANNEL_KEY has the same value as OWNER_CHANNEL_KEY.
     */
    String CUSTOMER = "customer";
    String MOUNT = "mount";
    String CHANNEL_KEY = "channelkey";
    String CHANNEL_METAS_BRANDID = "brandid";
    String CHANNEL_METAS_CHANNEL_URL = "channel_url";
    String CHANNEL_METAS_NAME = "name";
    String CHANNEL_METAS_FULL_NAME = "full_name";
    String CHANNEL_METAS_SHORT_NAME = "short_name";
    String CHANNEL_METAS_DESC = "channel_desc";
    String CHANNEL_METAS_LOGO = "channel_logo";
    String CHANNEL_METAS_AD_AGENCY = "ad_agency";
    String CHANNEL_METAS_CHANNEL_BROADCASTTYPE = "channel_broadcasttype";
    String CHANNEL_METAS_DISTRIBUTOR_ID = "distributorid";
    String CHANNEL_METAS_CHANNEL_LANGUAGE = "channel_language";
    String CHANNEL_METAS_PLAYOUT = "playout";
    String CHANNEL_METAS_CHANNEL_GENRE = "channel_genre";
    String CHANNEL_METAS_CHANNEL_LOCATION = "channel_location";
    String CHANNEL_METAS_STREAM_URL_DOMAIN = "streamurl_domain";
    String CHANNEL_METAS_STREAM_URL_SHORT_ID = "streamurl_shortid";

    // Payload keys

    String PAYLOAD_OS_VERSION = "osversion";
    /**
     * Uses camel case while PAYLOAD_BUNDLE_VERSION is all lower case, so matching by value must
     * keep each spelling exactly.
     */
    String PAYLOAD_BUNDLE_ID = "bundleId";
    String PAYLOAD_BUNDLE_VERSION = "bundleversion";
    String PAYLOAD_AD_TIME = "adtime";
    String PAYLOAD_AGENT = "agent";
    String PAYLOAD_BYTES = "bytes";
    String PAYLOAD_START = "start";
    String PAYLOAD_USERID = "userid";
    String PAYLOAD_REFERER = "referer";
    String PAYLOAD_QUERY = "query";
    String PAYLOAD_DURATION = "duration";
    String PAYLOAD_IP_HASH = "iphash";
    /**
     * These values name user ID sources. The "listenerid" entry equals LISTENER_ID.
     */
    String PAYLOAD_USERID_USERCENTRICS = "usercentrics";
    String PAYLOAD_USERID_MAID = "maid";
    String PAYLOAD_USERID_KONSOLE = "konsole";
    String PAYLOAD_USERID_QUANTYOO = "quantyoo";
    String PAYLOAD_USERID_LISTENERID = "listenerid";
    String PAYLOAD_USERID_GENERAL = "general";

    // Other
    String PAYLOAD_URI = "uri";
    String PAYLOAD_IP = "ip";

    // User agent
    String PAYLOAD_AGGREGATOR = "aggregator";
    /**
     * Sits next to PAYLOAD_DEVICE, but PAYLOAD_BLUETOOTH_DEVICES and its ADDRESS, NAME and
     * BLUETOOTH_CLASS keys are grouped here, apart from the Bluetooth section.
     */
    String PAYLOAD_DEVICE = "device";
    String PAYLOAD_OUTPUT = "output";
    String PAYLOAD_BLUETOOTH_DEVICES = "devices";
    String PAYLOAD_BLUETOOTH_DEVICES_ADDRESS = "address";
    String PAYLOAD_BLUETOOTH_DEVICES_NAME = "name";
    String PAYLOAD_BLUETOOTH_DEVICES_BLUETOOTH_CLASS = "bluetoothClass";

    // Device
    String PAYLOAD_PRODUCT = "product";
    String PAYLOAD_MANUFACTURER = "manufacturer";
    String PAYLOAD_BRAND = "brand";
    String PAYLOAD_MODEL = "model";
    String PAYLOAD_BOARD = "board";

    // Battery
    String PAYLOAD_BATTERY = "battery";
    String PAYLOAD_BATTERY_CHARGING = "batteryCharging";
    String PAYLOAD_BATTERY_LEVEL = "batteryLevel";

    // Carrier
    String PAYLOAD_CARRIER = "carrier";
    /**
     * "country" is also the value of the location, profile and locale country keys, and "name" is
     * shared with several other name keys.
     */
    String PAYLOAD_CARRIER_COUNTRY = "country";
    String PAYLOAD_CARRIER_NAME = "name";
    String PAYLOAD_CARRIER_OPERATOR_CODE = "operatorCode";

    // Output
    String PAYLOAD_OUTPUT_JACK_PLUGGED = "jackPlugged";
    /**
     * Has the same value as the envelope LEVEL key.
     */
    String PAYLOAD_OUTPUT_LEVEL = "level";

    // Wifi
    String PAYLOAD_WIFI = "wifi";
    /**
     * "state" is also used by the Bluetooth and location state keys, and "connected" by
     * PAYLOAD_BLUETOOTH_STATE_CONNECTED.
     */
    String PAYLOAD_WIFI_SSID = "ssid";
    String PAYLOAD_WIFI_CONNECTED = "connected";
    String PAYLOAD_WIFI_STATE = "state";

    // Bluetooth
    String PAYLOAD_BLUETOOTH = "bluetooth";
    String PAYLOAD_BLUETOOTH_CONNECTED_DEVICES = "connectedDevices";
    String PAYLOAD_BLUETOOTH_STATE = "state";
    String PAYLOAD_BLUETOOTH_STATE_CONNECTED = "connected";

    // Audio session
    String PAYLOAD_AUDIO_SESSION = "audiosession";
    /**
     * "type" and "name" repeat keys from other sections, so they are only distinct inside the
     * audio session object.
     */
    String PAYLOAD_AUDIO_SESSION_TYPE = "type";
    String PAYLOAD_AUDIO_SESSION_CURRENT_ROUTE = "currentRoute";
    String PAYLOAD_AUDIO_SESSION_NAME = "name";
    String PAYLOAD_AUDIO_SESSION_AVAILABLE_ROUTE = "availableRoute";
    String PAYLOAD_AUDIO_SESSION_INPUTS = "inputs";
    String PAYLOAD_AUDIO_SESSION_OUTPUTS = "outputs";

    // UI
    String PAYLOAD_UI_NIGHT_MODE = "nightmode";
    String PAYLOAD_UI_ORIENTATION = "orientation";

    // Location
    String PAYLOAD_LOCATION = "location";
    /**
     * Country, state and lat/lon/alt keys are plain names, so their values overlap with other
     * sections.
     */
    String PAYLOAD_LOCATION_COUNTRY = "country";
    String PAYLOAD_LOCATION_STATE = "state";
    String PAYLOAD_LOCATION_SUB_STATE = "substate";
    String PAYLOAD_LOCATION_SUB_LOCALITY = "locality";
    String PAYLOAD_LOCATION_LOCALITY = "subLocality";
    String PAYLOAD_LOCATION_THOROUGH_FARE = "thoroughFare";
    String PAYLOAD_LOCATION_SUB_THOROUGH_FARE = "subThoroughFare";
    String PAYLOAD_LOCATION_POSTAL_CODE = "postalCode";
    String PAYLOAD_LOCATION_LAT = "lat";
    String PAYLOAD_LOCATION_LON = "lon";
    String PAYLOAD_LOCATION_ALT = "alt";
    String PAYLOAD_LOCATION_GEO_HASH = "geohash";
    /**
     * Unlike the other location keys, this one is named for a permission setting, not a place
     * value.
     */
    String PAYLOAD_LOCATION_PERMISSION_PRECISE = "isPreciseLocation";

    // Profile
    String PAYLOAD_PROFILE = "profile";
    /**
     * PAYLOAD_PROFILE_AGE and PAYLOAD_PROFILE_YEAR_OF_BIRTH are separate keys, so nothing in this
     * interface links or derives one from the other.
     */
    String PAYLOAD_PROFILE_AGE = "age";
    String PAYLOAD_PROFILE_GENDER = "gender";
    String PAYLOAD_PROFILE_COUNTRY = "country";
    String PAYLOAD_PROFILE_CITY = "city";
    String PAYLOAD_PROFILE_ZIP = "zip";
    String PAYLOAD_PROFILE_YEAR_OF_BIRTH = "yearOfBirth";

    // Locale
    String PAYLOAD_LOCALE = "locale";
    /**
     * PAYLOAD_LOCALE_LOCALE has the same value as its parent section key PAYLOAD_LOCALE.
     */
    String PAYLOAD_LOCALE_COUNTRY = "country";
    String PAYLOAD_LOCALE_LANG = "lang";
    String PAYLOAD_LOCALE_LOCALE = "locale";
    String PAYLOAD_LOCALE_CURRENCY = "currency";
    String PAYLOAD_LOCALE_TIME_ZONE = "timeZone";
    String PAYLOAD_LOCALE_DST_OFFSET = "dstOffset";

    // Referer
    String PAYLOAD_HEADER_FIELDS = "headerFields";

    // Audio metadata

    String AUDIO_METAS_BRANDID = "brandid";
    /**
     * AUDIO_METAS_BRANDID has the same value as CHANNEL_METAS_BRANDID and OWNER_BRAND_ID. The
     * other audio keys all start with "audio_".
     */
    String AUDIO_METAS_NAME = "audio_name";
    String AUDIO_METAS_TITLE = "audio_title";
    String AUDIO_METAS_EPISODE_SUBTITLE = "audio_episode_subtitle";
    String AUDIO_METAS_EPISODE_NUMBER = "audio_episode_number";
    String AUDIO_METAS_CHANNEL_URL = "audio_url";
    String AUDIO_METAS_CHANNEL_COVER_URL = "audio_cover_url";
    String AUDIO_METAS_DURATION = "audio_duration";
    String AUDIO_METAS_POS = "audio_pos";
    String AUDIO_METAS_ARTIST = "audio_artist";

    // Stream types
    String STREAM_TYPE_STREAM = "stream";
    /**
     * These are strings, while KonsoleCastMedia has int constants with the same STREAM_TYPE_
     * prefix, so code using both must qualify the names.
     */
    String STREAM_TYPE_PODCAST = "podcast";
    String STREAM_TYPE_AOD = "aod";

    // Push metadata keys

    String PAYLOAD_PUSH_EVENT_DETAILS = "eventDetails";
    /**
     * The keys come in three At/After pairs: received, opened and removed.
     */
    String PAYLOAD_PUSH_RECEIVED_AT = "receivedAt";
    String PAYLOAD_PUSH_OPENED_AT = "openedAt";
    String PAYLOAD_PUSH_OPENED_AFTER = "openedAfter";
    String PAYLOAD_PUSH_REMOVED_AT = "removedAt";
    String PAYLOAD_PUSH_REMOVED_AFTER = "removedAfter";

    // Screen tracking

    String PAYLOAD_SCREEN_TITLE = "screenTitle";
    /**
     * Goes with PAYLOAD_SCREEN_TITLE, and both differ from the META_SCREEN_VIEW_KEY value
     * "ScreenTracking".
     */
    String PAYLOAD_SCREEN_PATH = "screenPath";
}
