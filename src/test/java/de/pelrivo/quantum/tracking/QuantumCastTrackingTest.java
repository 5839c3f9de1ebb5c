/*
 * Drives the QuantumCast tracker end to end under Robolectric, against the mock server that
 * QuantumCastTestApp configures. Events are cached only after consent. They are read back from the
 * EventCacheManager singleton as blank-line-separated JSON and checked by dotted paths. Sending
 * runs through WorkManager jobs carrying the event worker's tag; the tests run these synchronously
 * through a TestDriver and take config fetches and POSTs from the server in arrival order. The
 * server fails fast, so any request without a queued response gets 404.
 */
package de.pelrivo.quantum.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.smartnotification.NotificationClickActivity;

import de.pelrivo.quantum.tracking.config.EventCacheManager;
import de.pelrivo.quantum.tracking.impl.QuantumCastAppTrackingImpl;
import de.pelrivo.quantum.tracking.utils.QuantumCastUtils;
import de.pelrivo.quantum.tracking.worker.QuantumCastEventWorker;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastStreamEvent;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTracking;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerTest;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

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
        // The cache is a process-wide singleton, so leftover events would shift the indices that
        // the next test checks.
        EventCacheManager.getInstance().clearEventList();
        app.server.shutdown();
    }

    private static List<Map<String, Object>> cachedEvents() {
        List<Map<String, Object>> events = new ArrayList<>();
        // Events in the cache text are separated by a blank line; each piece is parsed into its
        // own map, in cache order.
        for (String json : EventCacheManager.getInstance().getCachedEventsInSplunkStyleJson().split("\n\n")) {
            events.add(JSONUtils.JSONToMap(json));
        }
        return events;
    }

    @SuppressWarnings("unchecked")
    private static Object at(Map<String, Object> map, String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    /**
     * Builds a live-stream tracking record whose channel name is "Radio " plus the key, so
     * channel("one") gives "Radio one", the value checked for the first event below.
     */
    private static Player.QuantumTrackingData channel(String key) {
        return new Player.QuantumTrackingData("{\"currentUrl\": \"https://radio.example.com/" + key
                + "\", \"streamType\": \"stream\", \"channelKey\": \"" + key + "\", \"channelName\": \"Radio " + key + "\"}");
    }

    /**
     * Simulates a push with id 42, then opens it by creating the activity that the notification's
     * content intent targets, which gives one received and one opened event.
     */
    private void pushReceivedAndOpened() {
        BreakingPush.getInstance().simulateNotification(app, Collections.singletonMap("id", "42"));
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // the push's notification, not the media notification that may be shown beside it
        Intent open = Arrays.stream(notificationManager.getActiveNotifications())
                .map(posted -> shadowOf(posted.getNotification().contentIntent).getSavedIntent())
                .filter(intent -> NotificationClickActivity.class.getName().equals(intent.getComponent().getClassName()))
                .findFirst().get();
        // Creating the click activity from the saved intent stands in for the user tapping the
        // notification.
        Robolectric.buildActivity(NotificationClickActivity.class, open).create();
    }

    @Test
    public void consentedStreamScreenAndPushBecomeEvents() throws Exception {
        assertTrue(tracker instanceof QuantumCastAppTrackingImpl);
        tracker.screenEvent(app, "Home", "/home");
        pushReceivedAndOpened();
        // Before consent, neither the screen event nor either push event is cached.
        assertEquals(0, EventCacheManager.getInstance().getSize());

        app.onQuantumCastConsent(true);
        Player player = Player.getInstance();
        PlayerTest.bindableService();
        player.bindService(app);
        // Idling the main looper lets the service binding complete before setup uses the player.
        shadowOf(Looper.getMainLooper()).idle();
        player.setup(app, null, null, Player.MODE_AUDIO);
        // The WAV response is queued before playStream, so the player's request for /one.wav gets
        // audio instead of the fail-fast 404.
        app.server.enqueue(PlayerTest.wav(1000));
        Player.TrackingData tracking = new Player.TrackingData();
        tracking.setQuantumTrackingData(channel("one"));
        player.playStream(new Player.PlayerPlayData(app, app.server.url("/one.wav").toString(), null, null, false, null,
                tracking, new Player.AdswizzConfig(), 0, -1, 1f, Integer.MIN_VALUE, null, true));
        // The play_stream event is expected only once playback is actually running, so the test
        // waits for isPlaying before sending more events.
        PlayerTest.waitFor(player::isPlaying);
        tracker.screenEvent(app, "Home", "/home");
        pushReceivedAndOpened();

        List<Map<String, Object>> events = cachedEvents();
        // Exactly four events: nothing from before consent was kept, and each action after it
        // added one.
        assertEquals(4, events.size());
        String[] names = {"play_stream", "screen_view", "push_received", "push_opened"};
        for (int i = 0; i < 4; i++) {
            Map<String, Object> event = events.get(i);
            assertEquals(names[i], event.get("eventname"));
            assertEquals(QuantumCastUtils.getListenerId(app), at(event, "meta.listenerid"));
            assertEquals(app.getString(R.string.quantum_customer_account), at(event, "meta.owner.customer_account"));
            assertEquals("velderix", at(event, "meta.owner.brandid"));
            assertEquals("de.velderix.android", at(event, "payload.bundleId"));
            assertEquals("1007:3.0.6", at(event, "payload.bundleversion"));
            assertEquals(app.getDeviceKey(), at(event, "payload.userid.general"));
        }
        assertEquals("one", at(events.get(0), "meta.owner.channelkey"));
        assertEquals("Radio one", at(events.get(0), "payload.meta.channelmetas.full_name"));
        assertEquals("/home", at(events.get(1), "payload.meta.ScreenTracking.screenPath"));
        assertEquals("42", at(events.get(2), "payload.meta.pushPayload.id"));
        // Opening comes right after receiving, so the delay falls into the first bucket.
        assertEquals("0-10s", at(events.get(3), "payload.meta.eventDetails.openedAfter"));
    }

    private RecordedRequest request() throws InterruptedException {
        // Waits up to 10 seconds, so a request that never arrives fails the assertion instead of
        // hanging the test.
        RecordedRequest request = app.server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    private List<WorkInfo> sendWork() throws Exception {
        // Lists every send job ever enqueued under the worker's tag, whatever its state, so the
        // counts below grow with each send.
        return WorkManager.getInstance(app).getWorkInfosByTag(QuantumCastEventWorker.TAG).get();
    }

    @Test
    public void fifthEventSendsBundlesUnder8KbAndAFailedPostIsRetriedOnce() throws Exception {
        assertTrue(WorkManager.isInitialized());
        // Replaces the app's WorkManager with a test one whose synchronous executor runs each job
        // on the calling thread once the driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        app.onQuantumCastConsent(true);
        for (int i = 1; i <= 5; i++) {
            // Each name carries 2000 spaces, so five events cannot fit in one 8 KiB body; the
            // fifth event triggers the send.
            tracker.screenEvent(app, "Screen" + " ".repeat(2000), "/screen/" + i);
        }
        assertEquals(0, EventCacheManager.getInstance().getSize());
        List<WorkInfo> work = sendWork();
        // Sending empties the cache and splits the five events into three jobs.
        assertEquals(3, work.size());
        // Takes the config fetch made at startup, so that each request() below returns a POST.
        request();
        // the first POST succeeds, the others get 404
        app.server.enqueue(new MockResponse());
        List<String> bodies = new ArrayList<>();
        List<Object> paths = new ArrayList<>();
        // Each job is released in turn. Only the first POST finds the queued 200; the other two
        // get 404.
        for (WorkInfo info : work) {
            driver.setAllConstraintsMet(info.getId());
            RecordedRequest post = request();
            assertEquals("events-token", post.getHeader("Authorization"));
            assertTrue(post.getBodySize() < 8192);
            bodies.add(post.getBody().readUtf8());
            for (String event : bodies.get(bodies.size() - 1).split("\n\n")) {
                paths.add(at(JSONUtils.JSONToMap(event), "payload.meta.ScreenTracking.screenPath"));
            }
        }
        // Paths are sorted because the order of events across bundles is not fixed; the list then
        // shows each of the five events was sent exactly once.
        Collections.sort((List) paths);
        assertEquals(Arrays.asList("/screen/1", "/screen/2", "/screen/3", "/screen/4", "/screen/5"), paths);
        // a failed one runs once more, then gives up
        UUID failed = work.get(1).getId();
        driver.setAllConstraintsMet(failed);
        // The retry sends the same body that the failed POST sent.
        assertEquals(bodies.get(1), request().getBody().readUtf8());
        driver.setAllConstraintsMet(failed);
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(app).getWorkInfoById(failed).get().getState());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.get(0).getId()).get().getState());
        // Five requests in all: the startup config fetch, three POSTs and one retry.
        assertEquals(5, app.server.getRequestCount());
    }

    @Test
    public void failedConfigFetchIsRetriedAndItsBrandAndChannelMetasEnterEvents() throws Exception {
        // Idling runs the config fetch started at launch; no response is queued, so it gets 404.
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest atStart = request();
        assertEquals("/config", atStart.getPath());
        assertEquals("config-token", atStart.getHeader("Authorization"));
        app.server.enqueue(new MockResponse().setBody("{\"one\": {\"brandid\": \"brand-one\"},"
                + " \"two\": {\"brandid\": \"brand-two\", \"full_name\": \"Radio Two FM\", \"channel_genre\": \"pop\", \"streamurl_shortid\": \"r2\"}}"));
        // Regaining the network retries the failed fetch, this time against the queued
        // channel-meta body.
        tracker.onNetworkAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("config-token", request().getHeader("Authorization"));

        app.onQuantumCastConsent(true);
        tracker.streamEvent(app, QuantumCastStreamEvent.STREAM_START, channel("two"));
        tracker.screenEvent(app, "Home", "/home");
        List<Map<String, Object>> events = cachedEvents();
        assertEquals("brand-two", at(events.get(0), "meta.owner.brandid"));
        assertEquals("Radio Two FM", at(events.get(0), "payload.meta.channelmetas.full_name"));
        assertEquals("pop", at(events.get(0), "payload.meta.channelmetas.channel_genre"));
        // data_sourceid is filled from the streamurl_shortid of channel two.
        assertEquals("r2", at(events.get(0), "payload.meta.channelmetas.data_sourceid"));
        // The screen event carries no channel, yet gets brand-one from the fetched config.
        assertEquals("brand-one", at(events.get(1), "meta.owner.brandid"));
        // loaded: the next trigger fetches nothing
        tracker.onAppForeground(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Two requests: the failed startup fetch and its retry; coming to the foreground with a
        // loaded config requested nothing.
        assertEquals(2, app.server.getRequestCount());
    }

    @Test
    public void timerAndBackgroundAlsoSendTheCache() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        app.onQuantumCastConsent(true);
        tracker.screenEvent(app, "Home", "/home");
        // At 299 seconds the timer has not fired yet, so no send job exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertEquals(0, sendWork().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second reaches 300 seconds, and the timer alone enqueues a send.
        assertEquals(1, sendWork().size());
        tracker.screenEvent(app, "Home", "/home");
        // Going to the background sends at once, with no timer and no fifth event.
        tracker.onAppBackground(app);
        assertEquals(2, sendWork().size());
        assertEquals(0, EventCacheManager.getInstance().getSize());
    }

    @Test
    public void streamEventsAreNamedByEventAndTypeAndShareASessionUntilTheNextStart() {
        app.onQuantumCastConsent(true);
        // The stream type supplies the name suffix, lowercased: "Podcast" gives play_podcast.
        Player.QuantumTrackingData podcast = new Player.QuantumTrackingData("{\"currentUrl\": \"https://pod.example.com/7.mp3\","
                + " \"streamType\": \"Podcast\", \"podcastEpisodeTitle\": \"Episode 7\"}");
        Player.QuantumTrackingData aod = new Player.QuantumTrackingData("{\"currentUrl\": \"https://aod.example.com/1.mp3\","
                + " \"streamType\": \"aod\", \"aodSubTitle\": \"Morning show\"}");
        tracker.streamEvent(app, QuantumCastStreamEvent.STREAM_START, podcast);
        tracker.streamEvent(app, QuantumCastStreamEvent.SEEK_FWD, podcast);
        // A skip on different content still counts as the same session, because only a stream
        // start opens a new one.
        tracker.streamEvent(app, QuantumCastStreamEvent.SKIP_BWD, aod);
        tracker.streamEvent(app, QuantumCastStreamEvent.STREAM_START, aod);
        List<Map<String, Object>> events = cachedEvents();
        String[] names = {"play_podcast", "seek_fwd_podcast", "skip_bwd_aod", "play_aod"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], events.get(i).get("eventname"));
        }
        assertEquals("Episode 7", at(events.get(1), "payload.meta.podcastmetas.audio_title"));
        assertEquals("Morning show", at(events.get(2), "payload.meta.aodmetas.audio_artist"));
        // Session ids match from the first start through the aod skip, and change at the next
        // STREAM_START.
        assertEquals(at(events.get(0), "payload.meta.sessionid"), at(events.get(2), "payload.meta.sessionid"));
        assertNotEquals(at(events.get(2), "payload.meta.sessionid"), at(events.get(3), "payload.meta.sessionid"));
    }
}
