/*
 * Runs the Usercentrics consent flow through MainActivity, with each consent layer shown as an
 * alert dialog: the positive button accepts all and the negative button denies all. ConsentApp
 * records every vendor consent it receives and every web callback name. The tests check those
 * records, the QuantumCast preference and the consent documents kept in the local store. Results
 * carry over from a first start to a later start, and further cases cover the second layer's
 * one-time web callback, reading back TC strings and controller ids, a failed readiness check, and
 * mapping IAB vendor ids to vendors.
 */
package de.pelrivo.usercentrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.UsercentricsOptions;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = UserCentricsManagerTest.ConsentApp.class)
public class UserCentricsManagerTest {

    /** The app, noting the consents it is given: its Adex, 1PlusX, Adswizz, Quantyoo and Matomo parts are no-ops. */
    public static class ConsentApp extends de.velderix.android.Application {
        /**
         * Holds the last value per vendor, so a later layer overwrites an earlier choice instead
         * of adding a new entry.
         */
        final Map<String, Boolean> consents = new HashMap<>();
        final List<String> webCallbacks = new ArrayList<>();

        @Override
        public void onConsentsCallback(String jsCallbackName, String consentsJson) {
            webCallbacks.add(jsCallbackName);
            super.onConsentsCallback(jsCallbackName, consentsJson);
        }

        @Override
        public void onAdexConsent(boolean consent) {
            consents.put("adex", consent);
            super.onAdexConsent(consent);
        }

        @Override
        public void onAdswizzConsent(boolean consent) {
            consents.put("adswizz", consent);
            super.onAdswizzConsent(consent);
        }

        @Override
        public void onQuantyooConsent(boolean consent) {
            consents.put("quantyoo", consent);
            super.onQuantyooConsent(consent);
        }

        @Override
        public void on1PlusXConsent(boolean consent) {
            consents.put("1plusx", consent);
            super.on1PlusXConsent(consent);
        }

        @Override
        public void onMatomoConsent(boolean consent) {
            consents.put("matomo", consent);
            super.onMatomoConsent(consent);
        }
    }

    private ConsentApp app;

    @Before
    public void setUp() {
        app = (ConsentApp) RuntimeEnvironment.getApplication();
    }

    private MainActivity startMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the first layer's dialog appear before a test clicks it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void closeLayer(int button) {
        // Always clicks the most recently shown dialog, which is the layer just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Boolean> allConsents(boolean consent) {
        Map<String, Boolean> consents = new HashMap<>();
        // These are the five vendors whose consent callbacks ConsentApp records, so the result can
        // be compared with app.consents as a whole.
        for (String vendor : new String[]{"adex", "1plusx", "adswizz", "quantyoo", "matomo"}) {
            consents.put(vendor, consent);
        }
        return consents;
    }

    private LocalDocumentStore localData() {
        return new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, Utils.getCloudantStoreFile(app));
    }

    private boolean quantumCastConsent() {
        // Defaults to false, so an absent preference reads as no consent.
        return SettingsHelper.getBoolean(app, "quantumcast.user.consent.pref", false);
    }

    @Test
    public void firstStartAcceptAllGivesEveryConsentAndNextStartAppliesTheStoredOnes() {
        startMainActivity();
        closeLayer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(allConsents(true), app.consents);
        assertTrue(quantumCastConsent());
        LocalDocumentStore store = localData();
        assertEquals(true, store.getDoc("usercentrics.user.vendors.consent").get("usercentrix_consent_990"));
        assertEquals(true, ((Map<?, ?>) store.getDoc("usercentrics.iab.user.consents").get("44")).get("consent"));
        assertEquals(true, ((Map<?, ?>) store.getDoc("usercentrics.non-iab.user.consents").get("matomo")).get("consent"));

        // next start: DynamicLoader's init, then MainActivity
        app.consents.clear();
        // The preference is reset so that the true asserted below must come from the stored
        // consents being applied again.
        SettingsHelper.set(app, "quantumcast.user.consent.pref", false);
        app.getUsercentrics().init(app);
        startMainActivity();

        // Still one dialog in all: the second start shows no new layer, because consent is already
        // stored.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(allConsents(true), app.consents);
        assertTrue(quantumCastConsent());
    }

    @Test
    public void denyAllGivesFalseForEveryConsent() {
        // Starting from true shows that deny all actively writes false, rather than leaving the
        // default in place.
        SettingsHelper.set(app, "quantumcast.user.consent.pref", true);
        startMainActivity();
        closeLayer(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(allConsents(false), app.consents);
        assertFalse(quantumCastConsent());
    }

    @Test
    public void secondLayerSendsTheConsentsToTheTaggedWebCallbackOnce() throws Exception {
        MainActivity activity = startMainActivity();
        closeLayer(AlertDialog.BUTTON_POSITIVE);
        ViewGroup container = activity.findViewById(R.id.root_container);
        // The tag names the JavaScript function that receives the consents from this second layer.
        container.setTag("onConsents");

        UserCentricsManager.getInstance().showUsercentricsSecondLayer(container, activity);
        // Showing the layer takes the tag and clears it, which is why the name is used only once.
        assertNull(container.getTag());
        closeLayer(AlertDialog.BUTTON_NEGATIVE);

        String js = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onConsents({"));
        // Strips the function name and the last two characters after the JSON object, leaving only
        // the object for parsing.
        JSONObject consents = new JSONObject(js.substring("onConsents(".length(), js.length() - 2));
        assertEquals("matomo", consents.getJSONArray("non-iab").getJSONObject(0).getString("id"));
        assertFalse(consents.getJSONArray("non-iab").getJSONObject(0).getBoolean("consent"));
        assertEquals(5, consents.getJSONArray("iab").length());
        assertFalse(consents.getJSONArray("iab").getJSONObject(4).getBoolean("consent"));
        assertEquals(allConsents(false), app.consents);

        // the name is used once: a later layer without a tag sends nothing to the web
        UserCentricsManager.getInstance().showUsercentricsSecondLayer(container, activity);
        closeLayer(AlertDialog.BUTTON_POSITIVE);
        // A single callback entry: the untagged second showing changed the consents but called
        // nothing on the web side.
        assertEquals(Arrays.asList("onConsents"), app.webCallbacks);
        assertEquals(allConsents(true), app.consents);
    }

    @Test
    public void readBackGivesTheStoredConsentsTcStringAndControllerId() {
        UserCentricsManager manager = UserCentricsManager.getInstance();
        // Before any consent is given, both reads return an empty string.
        assertEquals("", manager.getTCString(app));
        assertEquals("", app.getUsercentrics().getControllerId());

        startMainActivity();
        closeLayer(AlertDialog.BUTTON_POSITIVE);

        LocalDocumentStore store = localData();
        Map<String, Object> iab = manager.getCmpVendorConsents("iab", store);
        assertEquals(5, iab.size());
        assertEquals("Quantyoo", ((Map<?, ?>) iab.get("880")).get("name"));
        Map<String, Object> nonIab = manager.getCmpVendorConsents("non-iab", store);
        assertEquals(1, nonIab.size());
        assertEquals("Matomo", ((Map<?, ?>) nonIab.get("matomo")).get("name"));
        // A category other than iab or non-iab yields an empty map.
        assertTrue(manager.getCmpVendorConsents("other", store).isEmpty());
        // Each consented IAB vendor appears as id:1, separated by commas, in ascending id order.
        assertEquals("44:1,92:1,507:1,880:1,990:1", manager.getTCString(app));
        assertEquals(Usercentrics.getInstance().getControllerId(), app.getUsercentrics().getControllerId());
        assertFalse(app.getUsercentrics().getControllerId().isEmpty());
    }

    @Test
    public void failedReadinessShowsNoLayerAndBlocksTheConsentReads() {
        MainActivity activity = startMainActivity();
        closeLayer(AlertDialog.BUTTON_POSITIVE);
        app.consents.clear();

        // Re-initializing with an unknown settings id makes the readiness check fail.
        Usercentrics.initialize(app, new UsercentricsOptions("unknown-settings"));
        UserCentricsManager.getInstance().showUsercentricsFirstLayer(activity.findViewById(R.id.root_container), activity);

        // The count is still one, from the accepted first start; the failed check showed no new
        // layer and applied no consents.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(app.consents.isEmpty());

        // blocked until a later check succeeds
        Usercentrics.initialize(app, new UsercentricsOptions(app.getString(R.string.usercentrics_settings_id)));
        // A valid initialize alone does not lift the block; only prepareUsercentricsSdkReady, run
        // again, exposes the controller id.
        assertEquals("", app.getUsercentrics().getControllerId());
        UserCentricsManager.getInstance().prepareUsercentricsSdkReady();
        assertEquals(Usercentrics.getInstance().getControllerId(), app.getUsercentrics().getControllerId());
    }

    @Test
    public void iabVendorConsentsDenyAMissingChoiceAndSkipOtherVendors() {
        UserCentricsManager.getInstance().applyIABVendorConsents(Arrays.asList(
                new TCFVendor(44, "Adex", null), new TCFVendor(7, "Other", true), new TCFVendor(507, "Adswizz", true)));

        Map<String, Boolean> expected = new HashMap<>();
        expected.put("adex", false);
        expected.put("adswizz", true);
        assertEquals(expected, app.consents);
    }
}
