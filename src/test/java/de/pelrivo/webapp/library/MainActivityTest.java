/*
 * Drives MainActivity through Robolectric lifecycles and checks what it passes to the application
 * object, the web view and the recording fakes. The first test seeds a base config document with a
 * frontend URL, installs recording collaborators and swaps in a push token helper that records its
 * call. It then expects the calls in a fixed order across setup and stop, and expects the
 * JavaScript dispatcher to be cleared on destroy. The second test expects connectivity broadcasts
 * to reach the tracker, and the third expects a consent callback to run in the web view as a
 * JavaScript call with its JSON argument.
 */
package de.pelrivo.webapp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.helper.PushTokenHelper;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application singleton, shared by every test in the class.
     */
    private final Application app = Application.getInstance();

    @Test
    public void startAndStopFollowTheMainActivity() throws Exception {
        Collaborators.putDoc(app, "data_files", "baseCfg", Collections.singletonMap("frontendURL", "https://web.example.com/app"));
        List<String> calls = Collaborators.install(app);
        // The helper is swapped by reflection so a push token request is recorded instead of being
        // run. The finally block clears the field so the recording helper does not outlive this
        // test.
        ReflectionHelpers.setField(BreakingPush.getInstance(), "pushTokenHelper", new PushTokenHelper() {
            public void getPushToken() { calls.add("push start"); }
        });
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(app.isAppInForeground());
            WebView webView = controller.get().findViewById(R.id.web_view);
            assertEquals("https://web.example.com/app", shadowOf(webView).getLastLoadedUrl());
            assertNotNull(JavaScriptDispatcher.getInstance());

            controller.stop();
            assertFalse(app.isAppInForeground());
            // Expected order: the first layer placed in the root container, then the push start,
            // then foreground on setup and background on stop.
            assertEquals(Arrays.asList("first layer in " + R.id.root_container, "push start", "foreground", "background"), calls);
            controller.destroy();
            assertNull(JavaScriptDispatcher.getInstance());
        } finally {
            ReflectionHelpers.setField(BreakingPush.getInstance(), "pushTokenHelper", null);
        }
    }

    @Test
    public void connectivityChangesReachTheTracker() {
        List<String> calls = Collaborators.install(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared so that only the calls caused by the broadcasts remain for the assertion.
        calls.clear();
        // The first broadcast carries EXTRA_NO_CONNECTIVITY set to true and the second carries no
        // extra, which gives "no network" and then "network". Idling the main looper delivers both
        // to their receivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("no network", "network"), calls);
    }

    @Test
    public void consentsReachTheWebPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No collaborators are installed here; only the web view's last evaluated script is
        // checked.
        app.onConsentsCallback("onConsents", "{\"iab\":[]}");
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("onConsents({\"iab\":[]});", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
