/*
 * Checks the app's Application under Robolectric in two tests. The first asserts what the first
 * onCreate set up. It then stores a baseCfg document, drops the "DEF" subscription and runs
 * onCreate again to check what is kept and what changes. The second checks that onTerminate clears
 * the singleton and cleans every collaborator in a fixed order. Collaborators.install returns the
 * list into which the installed collaborators record their calls.
 */
package de.velderix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;

import com.pelrivo.automotiveutils.service.KonsoleAutoService;
import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Collaborators;
import de.pelrivo.webapp.library.interfaces.cmp.Usercentrics;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalytics;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTracking;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * Robolectric has already created this Application and run its onCreate before each test. The
     * cast fails if the manifest names another class.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final Map<String, String> channel = Collections.singletonMap("channelKey", "abc");

    @Test
    public void startSetsThePartsGoing() throws Exception {
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        for (String id : new String[]{"10001", "10002", "10003"}) {
            // The id is the assertion message, so a failure names the missing channel.
            assertNotNull(id, notificationManager.getNotificationChannel(id));
        }
        String deviceKey = app.getDeviceKey();
        assertEquals(36, deviceKey.length());
        assertEquals(Collections.singletonList("DEF"), BreakingPush.getInstance().getSubscribedChannels());
        assertEquals(QuantumCastTracking.IMPL_CLASS_NAME, app.getQuantumCastTracker().getClass().getName());
        assertEquals(FirebaseAnalytics.IMPL_CLASS_NAME, app.getFirebaseTracker().getClass().getName());
        assertEquals(Usercentrics.IMPL_CLASS_NAME, app.getUsercentrics().getClass().getName());
        Object autoConfig = ReflectionHelpers.getStaticField(KonsoleAutoService.class, "config");
        assertEquals(20, (int) ReflectionHelpers.getField(autoConfig, "retryCount"));
        // no baseCfg yet, and no Play services under Robolectric
        assertEquals("", ReflectionHelpers.getField(app, "podcastUrl"));
        // Without a baseCfg, the song info URL uses the built-in host and passes the channelKey
        // "abc" as the k query parameter.
        assertEquals("https://meta.example.com/songinfo?k=abc", app.getSongInfoURLWithQueryParams(app, channel));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(KonsoleCast.class, "castFeatureEnabled"));

        // install must come before the simulated push. The list then holds exactly one entry,
        // which shows the push reached the listener and nothing else was called.
        List<String> calls = Collaborators.install(app);
        BreakingPush.getInstance().simulateNotification(app, Collections.singletonMap(BreakingPush.EXTRA_KEY_TITLE, "Breaking"));
        assertEquals(Collections.singletonList("push RECEIVED"), calls);

        // the next start: the replicated baseCfg is read, the device key kept, "DEF" not subscribed again
        Map<String, Object> baseCfg = new HashMap<>();
        baseCfg.put("frontendURL", "https://web.example.com/app");
        baseCfg.put("ctrlURL", "https://ctrl.example.com/meta/");
        Collaborators.putDoc(app, "data_files", "baseCfg", baseCfg);
        // Unsubscribing first means an empty list after onCreate proves the second start did not
        // subscribe again, since a repeat would show "DEF" anew.
        BreakingPush.getInstance().unSubscribe("DEF");
        app.onCreate();
        assertEquals(deviceKey, app.getDeviceKey());
        assertEquals(Collections.emptyList(), BreakingPush.getInstance().getSubscribedChannels());
        // The podcast URLs are frontendURL plus "/api/podcasts" and "/api/podcastEpisodes".
        assertEquals("https://web.example.com/app/api/podcasts", ReflectionHelpers.getField(app, "podcastUrl"));
        assertEquals("https://web.example.com/app/api/podcastEpisodes", ReflectionHelpers.getField(app, "podcastEpisodesUrl"));
        assertEquals("https://ctrl.example.com/meta/abc", app.getSongInfoURLWithQueryParams(app, channel));
    }

    @Test
    public void terminateCleansEveryCollaborator() {
        List<String> calls = Collaborators.install(app);
        app.onTerminate();
        // onTerminate drops the static instance.
        assertNull(Application.getInstance());
        BreakingPush.getInstance().simulateNotification(app, Collections.singletonMap(BreakingPush.EXTRA_KEY_TITLE, "Breaking"));
        // The push sent after termination must leave no "push RECEIVED" entry. The four cleanups
        // must appear in exactly this order.
        assertEquals(Arrays.asList("clean usercentrics", "clean firebase", "clean quantumcast", "clean 1plusx"), calls);
    }
}
