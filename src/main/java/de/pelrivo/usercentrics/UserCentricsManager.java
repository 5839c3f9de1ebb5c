/*
 * Connects the Usercentrics consent SDK to the app. The class initializes the SDK from a settings
 * id resource and shows its first or second consent layer. Once the SDK reports ready, it reads
 * the non-IAB service consents and the IAB TCF vendor consents. Both sets are saved in a local
 * document store, turned into boolean calls on a ConsentCallback, and, when a web callback name is
 * pending, sent as one JSON string. The isReady flag is set by the SDK's ready callbacks and gates
 * every consent read, so initialize must run first, and setConsentCallback must be set before
 * consents arrive or they are only saved.
 */
package de.pelrivo.usercentrics;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.UsercentricsBanner;
import com.usercentrics.sdk.UsercentricsOptions;
import com.usercentrics.sdk.UsercentricsReadyStatus;
import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.errors.UsercentricsError;
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.interfaces.cmp.ConsentCallback;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
public class UserCentricsManager {

    private static final String TAG = "Usercentrics-Manager";
    private static final String USERCENTRICS_NON_IAB_CONSENTS_DOC_ID = "usercentrics.non-iab.user.consents";
    // This id is shared by the deprecated vendor-consent methods and by the flat IAB map that
    // saveIABVendorsConsentInLocalDB writes.
    private static final String USER_CENTRICS_USER_CONSENTS_DOC_ID = "usercentrics.user.vendors.consent";
    private static final String USERCENTRICS_IAB_CONSENTS_DOC_ID = "usercentrics.iab.user.consents";

    // Eagerly created shared instance. clean() sets it to null, and getInstance() creates a new one.
    private static UserCentricsManager mInstance = new UserCentricsManager();
    // When null, consents are still saved locally, but no per-vendor callbacks and no web JSON are
    // delivered.
    private ConsentCallback consentCallback = null;
    // Holds the JavaScript callback name taken from a container tag in
    // showUsercentricsSecondLayer. It is used once and cleared after the consents are sent.
    private String webJSCallback = null;

    // Becomes true only inside an SDK isReady success callback. It is reset by initialize, clean
    // and the SDK error callbacks.
    private boolean isReady = false;

    public static UserCentricsManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserCentricsManager();
        }
        return mInstance;
    }

    // Does the same setup as initialize except that it leaves isReady unchanged.
    @Deprecated
    public void initUserCentrics(Context context) {
        Log.d(TAG, "initUserCentrics");
        String usercentricsSettingsId = context.getString(R.string.usercentrics_settings_id);
        if (StringUtils.isEmpty(usercentricsSettingsId)) {
            Log.e(TAG, "UserCentrics Settings Id can't be EMPTY");
            throw new UnsupportedOperationException("UserCentrics Settings Id cannot be null or empty");
        }

        UsercentricsOptions options = new UsercentricsOptions(usercentricsSettingsId);
        options.setConsentMediation(true);
        options.setLoggerLevel(UsercentricsLoggerLevel.DEBUG);
        Usercentrics.initialize(context, options);
    }

    public void initialize(Context context) {
        Log.d(TAG, "initialize");
        // Resets readiness so that no consent read runs until the SDK confirms readiness again
        // after this initialization.
        isReady = false;
        String usercentricsSettingsId = context.getString(R.string.usercentrics_settings_id);
        // An empty settings id resource is a configuration error, and the method throws before the
        // SDK is touched.
        if (StringUtils.isEmpty(usercentricsSettingsId)) {
            Log.e(TAG, "UserCentrics Settings Id can't be EMPTY");
            throw new UnsupportedOperationException("UserCentrics Settings Id cannot be null or empty");
        }

        UsercentricsOptions options = new UsercentricsOptions(usercentricsSettingsId);
        options.setConsentMediation(true);
        options.setLoggerLevel(UsercentricsLoggerLevel.DEBUG);
        Usercentrics.initialize(context, options);
    }

    public void setConsentCallback(ConsentCallback callback) {
        Log.d(TAG, "setConsentCallback");
        this.consentCallback = callback;
    }

    // After this call, getInstance() returns a new manager.
    public void clean() {
        Log.d(TAG, "clean");
        consentCallback = null;
        // Clears readiness on the shared instance before dropping it, so a caller still holding
        // the reference sees isReady() as false.
        mInstance.isReady = false;
        mInstance = null;
    }

    // Reads the standard IAB TCF consent string key from settings. It returns an empty string when
    // no string has been stored.
    public String getTCString(Context context) {
        return SettingsHelper.getString(context, "IABTCF_TCString", "");
    }

    public boolean isReady() {
        return isReady;
    }

    // Runs only when the SDK is ready. It saves every service consent, then parses the
    // required-service resource, then forwards the Matomo decision if a callback is set. Saving
    // happens before the resource and callback checks, so consents are stored even when nothing is
    // forwarded.
    private void getNonIABServiceConsents(final Context context) {
        Log.d(TAG, "getNonIABServiceConsents");
        if (!isReady) {
            Log.e(TAG, "getNonIABServiceConsents :: SDK Not Ready!");
            return;
        }
        Usercentrics usercentrics = Usercentrics.getInstance();
        List<UsercentricsServiceConsent> consents = usercentrics.getConsents();

        // An empty consent list means nothing is saved and no callback fires.
        if (consents.isEmpty()) {
            return;
        }

        // Save data in local DB
        // No store check, as we wanna add possibly new Services as well
        saveNonIABVendorsConsentInLocalDB(context, consents);

        // Each resource entry has the form "key|names". For example, "matomo|A,B" maps key matomo
        // to "A,B". Entries without a "|" are skipped, any parts after the second are ignored, and
        // a repeated key keeps its last value.
        String[] requiredNonIABServiceKeys = context.getResources().getStringArray(R.array.usercentrics_service_names);
        if (requiredNonIABServiceKeys.length == 0) {
            Log.w(TAG, "No Non-IAB Usercentrics Services for this App!");
            return;
        }

        Map<String, String> requiredNonIABServices = new HashMap<>();
        for (String serviceNames : requiredNonIABServiceKeys) {
            String[] keyValuePairs = serviceNames.split("\\|");
            if (keyValuePairs.length > 1) {
                requiredNonIABServices.put(keyValuePairs[0], keyValuePairs[1]);
            }
        }

        if (requiredNonIABServices.isEmpty()) {
            Log.w(TAG, "No Non-IAB Usercentrics Services required for this App! (Empty array in usercentrics.xml)");
            return;
        }

        if (this.consentCallback == null || consents.isEmpty()) {
            return;
        }

        // The consents are copied into a new list before being applied.
        applyNonIABServiceConsents(new ArrayList<UsercentricsServiceConsent>(consents), requiredNonIABServices);
    }

    // Builds a map from data processor name to consent status, and a repeated name keeps the last
    // status. Only the "matomo" key triggers a callback; any other key is ignored.
    private void applyNonIABServiceConsents(List<UsercentricsServiceConsent> consents, Map<String, String> requiredNonIABServices) {
        Log.d(TAG, "applyNonIABServiceConsents [" + requiredNonIABServices.size() + "] :: " + consents.size());

        Log.d(TAG, "applyNonIABServiceConsents :: NonIAB Services required for this App = " + requiredNonIABServices.size());
        Map<String, Boolean> userConsents = new HashMap<>();
        for (UsercentricsServiceConsent userConsent : consents) {
            userConsents.put(userConsent.getDataProcessor(), userConsent.getStatus());
        }

        for (String key : requiredNonIABServices.keySet()) {
            switch (key) {
                case "matomo": {
                    String serviceNames = requiredNonIABServices.get(key);
                    if (StringUtils.isNotBlank(serviceNames)) {
                        String[] serviceNamesArr = StringUtils.split(serviceNames.trim(), ",");
                        Log.d(TAG, "Applying Consent for Non-IAB Service [" + key + "] with serviceNames = " + Arrays.toString(serviceNamesArr));
                        // A single listed name that exists in the consents is looked up directly.
                        // Every other case uses the all-of check, which also returns false for a
                        // single name that is not found. For example, "A" with A consented gives
                        // true, and "A, B" needs both A and B.
                        if (serviceNamesArr.length == 1 && userConsents.containsKey(StringUtils.trim(serviceNamesArr[0]))) {
                            String serviceName = StringUtils.trim(serviceNamesArr[0]);
                            boolean consent = Boolean.TRUE.equals(userConsents.get(serviceName));
                            consentCallback.onMatomoConsent(consent);
                        } else {
                            boolean consent = checkConsentForServiceNames(serviceNamesArr, userConsents);
                            consentCallback.onMatomoConsent(consent);
                        }
                    } else {
                        // Blank service names for the matomo key always result in
                        // onMatomoConsent(false).
                        Log.e(TAG, "No Service Names found for Matomo, Denying Firebase Consent!");
                        consentCallback.onMatomoConsent(false);
                    }
                }
                break;

                default:
            }
        }
    }

    // Gives true only if every name is present and consented. A null or empty array, an empty
    // entry, an unknown name, or the first false or null status ends the loop with false. For
    // example, ["A", " B"] with A true and B false trims " B", finds it false and returns false.
    private boolean checkConsentForServiceNames(String[] serviceNames, Map<String, Boolean> userConsents) {
        Log.d(TAG, "checking ConsentForServiceNames :: " + Arrays.toString(serviceNames));
        boolean consent = false;
        if (serviceNames == null || serviceNames.length == 0) {
            return consent;
        }
        // Consent is false unless all actual services are consented
        for (String serviceName : serviceNames) {
            if (StringUtils.isEmpty(serviceName)) {
                Log.w(TAG, "Invalid serviceName :: [" + serviceName + "], Denying consent!");
                consent = false;
                break;
            }

            serviceName = StringUtils.trim(serviceName);
            if (!userConsents.containsKey(serviceName)) {
                Log.w(TAG, "Service Name :: [" + serviceName + "] not found in Usercentrics! Denying consent!!");
                consent = false;
                break;
            }
            consent = Boolean.TRUE.equals(userConsents.get(serviceName));
            if (!consent) {
                break;
            }
        }
        return consent;
    }

    // Runs only when the SDK is ready. The TCF data arrives in an asynchronous lambda, so
    // consentCallback and webJSCallback are read when the data arrives, not when this method is
    // called. Inside the lambda the callbacks are applied first, then the data is saved, then the
    // web JSON is sent.
    private void getIABTCFVendorConsents(final Context context) {
        Log.d(TAG, "getIABTCFVendorConsents");


        if (!isReady) {
            Log.e(TAG, "getIABTCFVendorConsents :: SDK Not Ready!");
            return;
        }
        Usercentrics usercentrics = Usercentrics.getInstance();

        usercentrics.getTCFData(tcfData -> {
            // The vendors are copied into a new list before being passed on.
            List<TCFVendor> vendors = new ArrayList<>(tcfData.getVendors());
            if (consentCallback != null) {
                applyIABVendorConsents(vendors);
            }

            // Save data in local DB
            saveIABVendorsConsentInLocalDB(context, vendors);

            if (webJSCallback != null) {
                // The non-IAB consents are fetched again from the SDK here, so the web JSON
                // reflects the state when the TCF data arrives.
                sendConsentsToWebViaCallback(Usercentrics.getInstance().getConsents(), vendors);
            }
            return Unit.INSTANCE;
        });
    }

    // Matches each TCF vendor id against the five named constants and calls the matching
    // ConsentCallback method. Vendors with any other id are ignored, and the method does nothing
    // when no callback is set.
    public void applyIABVendorConsents(List<TCFVendor> vendors) {
        if (consentCallback != null) {
            Log.d(TAG, "applyIABVendorConsents :: " + vendors.size());
            final int COMPANY_ADEX_ID = 44;
            final int COMPANY_ONE_PLUS_X_ID = 92;
            final int COMPANY_ADSWIZZ_ID = 507;
            final int COMPANY_QUANTYOO_ID = 880;
            final int COMPANY_QUANTUM_CAST_ID = 990;
            for (TCFVendor vendor : vendors) {
                // A null consent from the SDK counts as no consent.
                boolean consent = Boolean.TRUE.equals(vendor.getConsent());
                int vendorId = vendor.getId();
                switch (vendorId) {
                    case COMPANY_ADEX_ID:
                        consentCallback.onAdexConsent(consent);
                        break;

                    case COMPANY_ONE_PLUS_X_ID:
                        consentCallback.on1PlusXConsent(consent);
                        break;

                    case COMPANY_ADSWIZZ_ID:
                        consentCallback.onAdswizzConsent(consent);
                        break;
                    case COMPANY_QUANTYOO_ID:
                        consentCallback.onQuantyooConsent(consent);
                        break;
                    case COMPANY_QUANTUM_CAST_ID:
                        consentCallback.onQuantumCastConsent(consent);
                        break;
                }
            }
        }
    }

    // Waits for SDK readiness. If consent still has to be collected, it shows the banner, and the
    // consents are read from the banner's response. Otherwise it reads the stored consents at
    // once. The container is used only for its context.
    public void showUsercentricsFirstLayer(ViewGroup container, final Context context) {
        Log.d(TAG, "showUsercentricsFirstLayer");

        Usercentrics.isReady(new Function1<UsercentricsReadyStatus, Unit>() {
            @Override
            public Unit invoke(UsercentricsReadyStatus usercentricsReadyStatus) {
                Log.d(TAG, "showUsercentricsFirstLayer - isReady => ShouldCollectConsent :: " + usercentricsReadyStatus.getShouldCollectConsent());
                // This must come before the reads below, because they return early while isReady
                // is false.
                isReady = true;
                if (usercentricsReadyStatus.getShouldCollectConsent()) {
                    showBanner(container.getContext());
                } else {
                    getNonIABServiceConsents(context);
                    getIABTCFVendorConsents(context);
                }
                return Unit.INSTANCE;
            }
        }, new Function1<UsercentricsError, Unit>() {
            @Override
            public Unit invoke(UsercentricsError usercentricsError) {
                // After an SDK error, consent reads return early and getControllerId returns an
                // empty string until readiness is reported again.
                isReady = false;
                Log.e(TAG, "UserCentrics Error :: " + usercentricsError.getMessage());
                Log.e(TAG, "UserCentrics Cause :: " + usercentricsError.getCause());
                usercentricsError.printStackTrace();
                return Unit.INSTANCE;
            }
        });
    }

    // When the user responds, both consent sets are read again using the application context.
    private void showBanner(Context context) {
        Log.d(TAG, "showBanner");
        UsercentricsBanner banner = new UsercentricsBanner(context, null);

        banner.showFirstLayer(usercentricsConsentUserResponse -> {
            Log.d(TAG, "usercentricsConsentUserResponse - ControllerId :: " + usercentricsConsentUserResponse.getControllerId());
            // For getting consents after Banner is closed by user
            getNonIABServiceConsents(context.getApplicationContext());
            getIABTCFVendorConsents(context.getApplicationContext());
            return Unit.INSTANCE;
        });
    }

    // The container's String tag, if any, becomes the pending web callback name. The consents then
    // reach the web only after the user closes this layer and the TCF data arrives.
    public void showUsercentricsSecondLayer(ViewGroup container, final Context context) {
        Log.d(TAG, "showUsercentricsSecondLayer");

        String tag = null;
        if (container.getTag() instanceof String) {
            tag = (String) container.getTag();
        }

        /* Need to get consents first and then callback will be called */
        if (StringUtils.isNotEmpty(tag)) {
            this.webJSCallback = tag;
        } else {
            this.webJSCallback = null;
        }

        // Reset tag (JS callback)
        container.setTag(null);

        // This layer is shown without a readiness check. The reads that follow the user's response
        // still return early unless an earlier ready callback has set isReady.
        UsercentricsBanner banner = new UsercentricsBanner(container.getContext(), null);
        banner.showSecondLayer(usercentricsConsentUserResponse -> {
            // For getting consents after Banner is closed by user
            getNonIABServiceConsents(context.getApplicationContext());
            getIABTCFVendorConsents(context.getApplicationContext());
            return Unit.INSTANCE;
        });
    }

    // Registers the readiness listeners only while not ready. The flag is set asynchronously, so
    // isReady() can still be false right after this returns.
    public void prepareUsercentricsSdkReady() {
        Log.d(TAG, "prepareUsercentricsSdkReady :: isReady = " + isReady);
        if (!isReady) {
            Usercentrics.isReady(new Function1<UsercentricsReadyStatus, Unit>() {
                @Override
                public Unit invoke(UsercentricsReadyStatus usercentricsReadyStatus) {
                    isReady = true;
                    return Unit.INSTANCE;
                }
            }, new Function1<UsercentricsError, Unit>() {
                @Override
                public Unit invoke(UsercentricsError usercentricsError) {
                    isReady = false;
                    return Unit.INSTANCE;
                }
            });
        }
    }

    // Returns an empty string when the SDK is not ready or when the SDK call throws.
    public String getControllerId() {
        if (!isReady) {
            Log.w(TAG, "getControllerId() :: isReady = " + isReady);
            return "";
        }
        try {
            return Usercentrics.getInstance().getControllerId();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Unlike getControllerId, this calls the SDK without checking isReady.
    public String getUserSessionData() {
        return Usercentrics.getInstance().getUserSessionData();
    }

    // Writes the given map as JSON to the shared vendor-consent document id.
    // saveIABVendorsConsentInLocalDB also writes to that id, so the two can overwrite each other.
    @Deprecated
    public void saveUserConsentForVendors(Context context, Map<String, Object> consentMap) {
        File file = Utils.getCloudantStoreFile(context);
        LocalDocumentStore store = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, file);
        store.insertData(JSONUtils.mapToJSON(consentMap), USER_CENTRICS_USER_CONSENTS_DOC_ID);
    }

    @Deprecated
    public Map<String, Object> getUserConsentForVendors(LocalDocumentStore store) {
        return store.getDoc(USER_CENTRICS_USER_CONSENTS_DOC_ID);
    }

    // Stores each consent under its template id as a map with "name" and "consent", and a repeated
    // template id keeps the last entry.
    private void saveNonIABVendorsConsentInLocalDB(Context context, List<UsercentricsServiceConsent> nonIABConsents) {
        Log.d(TAG, "saveNonIABVendorsConsentInLocalDB :: " + nonIABConsents.size());
        Map<String, Object> consentMap = new HashMap<>();
        for (UsercentricsServiceConsent nonIABConsent : nonIABConsents) {
            String data_vendor_id = nonIABConsent.getTemplateId();
            Map<String, Object> data = new HashMap<>();
            data.put("name", nonIABConsent.getDataProcessor());
            data.put("consent", nonIABConsent.getStatus());

            consentMap.put(data_vendor_id, data);
        }
        saveUserConsentsInLocalDB(context, "non-iab", consentMap);
    }

    // Writes two documents. The first is a flat map such as "usercentrix_consent_7" to true,
    // stored under the shared vendor-consent id. The second maps "7" to its name and consent and
    // is written through saveUserConsentsInLocalDB under the IAB id.
    private void saveIABVendorsConsentInLocalDB(Context context, List<TCFVendor> vendors) {
        Log.d(TAG, "saveIABVendorsConsentInLocalDB :: " + vendors.size());
        Map<String, Object> vendorConsentDataMap = new HashMap<>();
        Map<String, Object> consentMap = new HashMap<>();

        for (TCFVendor vendor : vendors) {
            String usercentrics_consent_template = "usercentrix_consent_";
            String data_vendor_id = usercentrics_consent_template + String.valueOf(vendor.getId());
            Boolean vendorConsent = vendor.getConsent();
            consentMap.put(data_vendor_id, vendorConsent);

            String vendorId = String.valueOf(vendor.getId());
            Map<String, Object> data = new HashMap<>();
            data.put("name", vendor.getName());
            data.put("consent", vendor.getConsent());

            vendorConsentDataMap.put(vendorId, data);
        }

        File file = Utils.getCloudantStoreFile(context);
        LocalDocumentStore store = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, file);
        store.insertData(JSONUtils.mapToJSON(consentMap), USER_CENTRICS_USER_CONSENTS_DOC_ID);
        saveUserConsentsInLocalDB(context, "iab", vendorConsentDataMap);
    }

    // A null store gives an empty map. Otherwise the stored document is returned as the store
    // gives it, without a null check.
    @Deprecated
    public Map<String, Object> getStoredIABVendorConsents(LocalDocumentStore store) {
        if (store == null) {
            return new HashMap<>();
        }

        return store.getDoc(USER_CENTRICS_USER_CONSENTS_DOC_ID);
    }

    // The store is opened before the vendor type is checked. A type other than "iab" or "non-iab"
    // is logged and nothing is saved.
    private void saveUserConsentsInLocalDB(Context context, String vendorType, Map<String, Object> usercentricsConsents) {
        Log.d(TAG, "saveUserConsentsInLocalDB [" + vendorType + "] :: size = " + usercentricsConsents.size());
        File file = Utils.getCloudantStoreFile(context);
        LocalDocumentStore store = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, file);
        String docId = getLocalDbDocIdFromVendorType(vendorType);
        if (StringUtils.isEmpty(docId)) {
            Log.e(TAG, "saveUserConsentsInLocalDB :: Invalid " + vendorType + " and no DB DocId found! Don't save anything!");
            return;
        }
        store.insertData(JSONUtils.mapToJSON(usercentricsConsents), docId);
    }

    // Returns null for any other value, including null.
    private String getLocalDbDocIdFromVendorType(String vendorType) {
        if (StringUtils.equals(vendorType, "iab")) {
            return USERCENTRICS_IAB_CONSENTS_DOC_ID;
        } else if (StringUtils.equals(vendorType, "non-iab")) {
            return USERCENTRICS_NON_IAB_CONSENTS_DOC_ID;
        }
        return null;
    }

    // An unknown vendor type or a missing document gives an empty map. Any "id" entry is removed
    // from the returned map, which is the map getDoc returned, not a copy made here.
    public Map<String, Object> getCmpVendorConsents(String vendorType, LocalDocumentStore store) {
        Log.d(TAG, "getCmpVendorConsents :: " + vendorType);
        String docID = getLocalDbDocIdFromVendorType(vendorType);
        if (StringUtils.isEmpty(docID)) {
            Log.e(TAG, "getCmpVendorConsents :: Invalid " + vendorType + " and no DB DocId found!");
            return new HashMap<>();
        }
        Map<String, Object> doc = store.getDoc(docID);
        if (doc == null) {
            doc = new HashMap<>();
        }
        doc.remove("id");

        return doc;
    }

    // Builds a JSON object whose "non-iab" and "iab" keys each hold a list of entries with id,
    // name and consent. Both kinds of id are strings. The JSON goes to consentCallback together
    // with the pending JavaScript callback name.
    private void sendConsentsToWebViaCallback(List<UsercentricsServiceConsent> userConsents, List<TCFVendor> vendors) {
        Log.d(TAG, "sendConsentsToWebViaCallback :: nonIabConsents = " + userConsents.size() + ", iabVendorConsents = " + vendors.size());
        if (webJSCallback == null) {
            return;
        }
        List<Map<String, Object>> nonIABVendorConsentsList = new ArrayList<>();
        for (UsercentricsServiceConsent nonIABVendorConsent : userConsents) {
            Map<String, Object> data = new HashMap<>();
            data.put("id", nonIABVendorConsent.getTemplateId());
            data.put("name", nonIABVendorConsent.getDataProcessor());
            data.put("consent", nonIABVendorConsent.getStatus());

            nonIABVendorConsentsList.add(data);
        }

        List<Map<String, Object>> iabVendorConsentsList = new ArrayList<>();
        for (TCFVendor vendor : vendors) {
            Map<String, Object> data = new HashMap<>();
            data.put("id", String.valueOf(vendor.getId()));
            data.put("name", vendor.getName());
            data.put("consent", vendor.getConsent());

            iabVendorConsentsList.add(data);
        }

        Map<String, Object> usercentricsConsent = new HashMap<>();
        usercentricsConsent.put("non-iab", nonIABVendorConsentsList);
        usercentricsConsent.put("iab", iabVendorConsentsList);
        String json = JSONUtils.mapToJSON(usercentricsConsent);

        if (consentCallback != null) {
            consentCallback.onConsentsCallback(webJSCallback, json);
        }
        // Cleared even when no consentCallback is set, so each callback name is used at most once.
        webJSCallback = null;
    }
}
