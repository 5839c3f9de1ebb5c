/*
 * Robolectric tests that check which JSON requests the push library sends to its console server.
 * Each test runs a local MockWebServer and writes its URL into the application's meta-data before
 * the test starts. Requests are read back by path, so the tests check body fields and the server's
 * request count rather than the order of sends. The token test swaps in a fresh BreakingPush so
 * that onApplicationCreate sees the helper meta-data, then restores the shared singleton.
 */
package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.pelrivo.breakingpush.helper.PushTokenHelper;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BreakingPushConsoleTest {

    /**
     * Meta-data key that holds the console base URL; removing it is how the last test turns
     * sending off.
     */
    private static final String CONSOLE_URL = "com.pelrivo.breakingpush.CONSOLE_URL";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BreakingPush push = BreakingPush.getInstance();
    /**
     * JUnit builds a new test object for each test method, so each test gets its own server and a
     * request count that starts at zero.
     */
    private final MockWebServer console = new MockWebServer();

    /** Named by the push token helper meta-data; hands over a token as a push service would. */
    public static class TokenHelper extends PushTokenHelper {
        @Override
        public void getPushToken() {
            // The token goes to whatever getInstance returns at that moment, which during the
            // token test is the swapped-in instance.
            BreakingPush.getInstance().onTokenRefresh("token-1");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 binds a free loopback port, so runs never clash over a fixed port.
        console.start(InetAddress.getByName("127.0.0.1"), 0);
        // Each queued response is an empty 200. Four covers the most requests any test here reads:
        // the locale and time zone test takes 2, then 1, then 1.
        for (int i = 0; i < 4; i++) {
            console.enqueue(new MockResponse());
        }
        // The trailing slash makes request paths such as /console/device and
        // /console/device/update, which the tests use as map keys.
        BreakingPushTest.metaData().putString(CONSOLE_URL, console.url("/console/").toString());
    }

    @After
    public void tearDown() throws Exception {
        console.shutdown();
    }

    /** The next requests, by path, with their JSON bodies. */
    private Map<String, JSONObject> takeRequests(int count) throws Exception {
        Map<String, JSONObject> requests = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // Sends happen off the test thread, so each take waits up to ten seconds. On timeout
            // takeRequest returns null and the next line throws, which fails the test.
            RecordedRequest request = console.takeRequest(10, TimeUnit.SECONDS);
            // Keyed by path, so two requests to one path in a single call would keep only the
            // later body; callers never expect that.
            requests.put(request.getPath(), new JSONObject(request.getBody().readUtf8()));
        }
        return requests;
    }

    @Test
    public void tokenFromHelperIsKeptAndDeviceRegistered() throws Exception {
        BreakingPushTest.metaData().putString("com.pelrivo.breakingpush.PUSH_TOKEN_HELPER", TokenHelper.class.getName());
        // A new instance is needed so that onApplicationCreate runs again and reads the helper
        // meta-data set just above. The finally block restores the shared singleton even if a call
        // throws.
        BreakingPush original = BreakingPushNotificationTest.swapInstance(new BreakingPush());
        try {
            BreakingPush.getInstance().onApplicationCreate(app);
            BreakingPush.getInstance().onMainActivityStart();
        } finally {
            BreakingPushNotificationTest.swapInstance(original);
        }

        JSONObject device = takeRequests(1).get("/console/device");
        assertEquals("velderix-android", device.getString("appId"));
        assertEquals("velderix-push-secret", device.getString("appSecret"));
        assertEquals("3.0.6", device.getString("appVersion"));
        assertEquals("token-1", device.getString("token"));
        // "DEF" is the channel the app's first start subscribes, as BreakingPushTest checks.
        assertEquals("[\"DEF\"]", device.getJSONArray("channels").toString());
        // Besides being sent, the token is also kept in preferences under the configuration
        // manager's push token key.
        assertEquals("token-1", PreferencesHelper.with(app).getString(ConfigurationManager.KEY_PUSH_TOKEN));
    }

    @Test
    public void changedLocaleAndTimeZoneReachConsole() throws Exception {
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        try {
            push.onLocalesChanged();
            push.onTimeZoneChanged();
            // The first calls send the current locale and time zone once each; both requests are
            // drained so the count below starts at two.
            takeRequests(2);
            // unchanged values are not sent again
            push.onLocalesChanged();
            push.onTimeZoneChanged();
            assertEquals(2, console.getRequestCount());

            Locale.setDefault(Locale.FRANCE);
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Chatham"));
            push.onLocalesChanged();
            // The locale is sent in language_COUNTRY form: FRANCE gives fr_FR.
            assertEquals("fr_FR", takeRequests(1).get("/console/device/update").getString("locale"));
            push.onTimeZoneChanged();
            JSONObject update = takeRequests(1).get("/console/device/update");
            assertEquals("Pacific/Chatham", update.getString("timezone"));
            // The time zone update carries only the changed field, so the locale is not repeated
            // in its body.
            assertFalse(update.has("locale"));
        } finally {
            // The default locale and time zone are JVM-wide, so they are restored in finally even
            // when an assertion fails.
            Locale.setDefault(locale);
            TimeZone.setDefault(timeZone);
        }
    }

    @Test
    public void deepLinkOpenAndAppCloseSendStateAndUserActivity() throws Exception {
        // A single deep-link open sends two requests, a state change and a user activity event,
        // and each carries the link.
        push.onApplicationOpenByDeepLink("velderix://news/1");
        Map<String, JSONObject> requests = takeRequests(2);
        assertEquals("OPEN", requests.get("/console/state").getString("state"));
        assertEquals("velderix://news/1", requests.get("/console/state").getString("id"));
        assertEquals("DEEPLINK_OPEN", requests.get("/console/activity").getString("event"));
        assertEquals("velderix://news/1", requests.get("/console/activity").getString("deeplink"));

        // With both switches off, neither the close nor a second deep-link open sends anything, so
        // the count stays at the two already taken.
        push.setSendUserActivityEnabled(false);
        push.setSendStateEnabled(false);
        push.onApplicationClose();
        push.onApplicationOpenByDeepLink("velderix://news/2");
        assertEquals(2, console.getRequestCount());

        // Turning only user activity back on makes the close send an APP_CLOSE event, while state
        // sending stays off.
        push.setSendUserActivityEnabled(true);
        push.onApplicationClose();
        assertEquals("APP_CLOSE", takeRequests(1).get("/console/activity").getString("event"));
    }

    @Test
    public void nothingIsSentWithoutConsoleUrl() {
        // Without the URL, neither a token refresh nor an app close reaches the server.
        BreakingPushTest.metaData().remove(CONSOLE_URL);
        push.onTokenRefresh("token-2");
        push.onApplicationClose();
        assertEquals(0, console.getRequestCount());
    }
}
