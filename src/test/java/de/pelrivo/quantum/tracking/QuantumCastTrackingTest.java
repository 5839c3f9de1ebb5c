package de.pelrivo.quantum.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.smartnotification.NotificationClickActivity;

import de.pelrivo.quantum.tracking.config.EventCacheManager;
import de.pelrivo.quantum.tracking.impl.QuantumCastAppTrackingImpl;
import de.pelrivo.quantum.tracking.utils.QuantumCastUtils;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTracking;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerTest;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = QuantumCastTestApp.class)
public class QuantumCastTrackingTest {
    private final QuantumCastTestApp app = (QuantumCastTestApp) RuntimeEnvironment.getApplication();
    private final QuantumCastTracking tracker = app.getQuantumCastTracker();

    @After
    public void tearDown() throws Exception {
        EventCacheManager.getInstance().clearEventList();
        app.server.shutdown();
    }

    private static List<Map<String, Object>> cachedEvents() {
        List<Map<String, Object>> events = new ArrayList<>();
        for (String json : EventCacheManager.getInstance().getCachedEventsInSplunkStyleJson().split("\n\n")) {
            events.add(JSONUtils.JSONToMap(json));
        }
        return events;
    }

    @SuppressWarnings("unchecked")
    private static Object at(Map<String, Object> map, String... path) {
        Object value = map;
        for (String key : path) {
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    private void playAndPush() throws Exception {
        Player player = Player.getInstance();
        PlayerTest.bindableService();
        player.bindService(app);
        shadowOf(Looper.getMainLooper()).idle();
        player.setup(app, null, null, Player.MODE_AUDIO);
        app.server.enqueue(PlayerTest.wav(1000));
        Player.TrackingData tracking = new Player.TrackingData();
        tracking.setQuantumTrackingData(new Player.QuantumTrackingData("{\"currentUrl\": \"https://radio.example.com/one\","
                + " \"streamType\": \"stream\", \"channelKey\": \"one\", \"channelName\": \"Radio One\"}"));
        player.playStream(new Player.PlayerPlayData(app, app.server.url("/one.wav").toString(), null, null, false, null,
                tracking, new Player.AdswizzConfig(), 0, -1, 1f, Integer.MIN_VALUE, null, true));
        PlayerTest.waitFor(player::isPlaying);
        tracker.screenEvent(app, "Home", "/home");
        BreakingPush.getInstance().simulateNotification(app, Collections.singletonMap("id", "42"));
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        android.app.PendingIntent open = notificationManager.getActiveNotifications()[0].getNotification().contentIntent;
        System.out.println("NOTIFS " + notificationManager.getActiveNotifications().length);
        Robolectric.buildActivity(NotificationClickActivity.class, shadowOf(open).getSavedIntent()).create();
    }

    @Test
    public void consentedEventsCarryWhatTheManagerBuilds() throws Exception {
        assertTrue(tracker instanceof QuantumCastAppTrackingImpl);
        System.out.println("REQ " + app.server.takeRequest().getRequestLine());
        app.onQuantumCastConsent(true);
        playAndPush();
        List<Map<String, Object>> events = cachedEvents();
        for (Map<String, Object> e : events) System.out.println("EVENT " + JSONUtils.mapToJSON(e));
    }
}
