/*
 * Shared Robolectric helpers for player tests, plus one test of Player's tracking. install sets
 * private Application fields by reflection, bindable creates a service and registers its binder
 * for bindService, wav builds a throttled silent WAV response, and waitFor advances the main
 * looper until a condition holds. The test installs recording fakes for three trackers, plays a
 * mock-server WAV through Player bound to the service, and then drives seek, skip, pause, resume
 * and stop. It expects every tracker event in order, each carrying the URL and episode position
 * from the tracking data.
 */
package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTrackerImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastStreamEvent;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTrackingImpl;
import de.pelrivo.webapp.library.interfaces.tracking.data.MatomoMediaEvent;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Tracker callbacks in the order they arrive.
     */
    private final List<String> calls = new ArrayList<>();

    /** Sets the Application's field, as the app's start does. */
    public static void install(String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared on Application itself, and a wrong name
        // throws NoSuchFieldException; setAccessible allows private fields.
        Field f = Application.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(RuntimeEnvironment.getApplication(), value);
    }

    @Test
    public void feedsTheTrackersOnStartSeekSkipAndStop() throws Exception {
        install("quantumCastTracker", new QuantumCastTrackingImpl() {
            public void streamEvent(Context context, QuantumCastStreamEvent event, Player.QuantumTrackingData data) {
                // Each event records the URL and episode position parsed from the JSON below; 12
                // comes back as 12.0, so the position is a floating-point value.
                calls.add(event + " " + data.currentUrl + " " + data.podcastEpisodePos);
            }
        });
        install("firebase", new FirebaseAnalyticsEmptyImpl() {
            public void onStreamStart(String stream) { calls.add("firebase " + stream); }
            public void onStreamStop(String stream) { calls.add("firebase stop"); }
        });
        install("mMatomoTracker", new MatomoTrackerImpl() {
            public void onMediaStartEvent(MatomoMediaEvent event) { calls.add("matomo " + event.mediaTitle); }
            public void onMediaStopEvent() { calls.add("matomo stop"); }
        });
        ExoPlayerService service = bindableService();
        Player player = Player.getInstance();
        try (MockWebServer server = new MockWebServer()) {
            // Skipping, resuming and replaying may fetch the clip again, so several minute-long
            // responses are queued.
            for (int i = 0; i < 6; i++) {
                server.enqueue(wav(60000));
            }
            player.setup(app, null, null, Player.MODE_AUDIO);
            player.bindService(app);
            // Idling runs the service connection callback that the bind posted.
            shadowOf(Looper.getMainLooper()).idle();
            Player.TrackingData tracking = new Player.TrackingData();
            tracking.setFirebaseTitle("Episode");
            tracking.setMatomoMediaEvent(new MatomoMediaEvent.Builder().setMediaTitle("Episode").build());
            tracking.setQuantumTrackingData(new Player.QuantumTrackingData(
                    "{\"currentUrl\": \"/e.wav\", \"streamType\": \"podcast\", \"podcastEpisodePos\": 12}"));
            player.playStream(new Player.PlayerPlayData(app, server.url("/e.wav").toString(), null, null, false,
                    null, tracking, null, 1000, -1, 1, Integer.MIN_VALUE, null, true));
            waitFor(service::isPlaying);
            service.seek(true, 5000);
            service.seek(false, 2000);
            // playNext moves to this queued item and playPrevious returns; both SKIP events are
            // expected with the first item's data.
            service.addToPlaylistQueue(new ExoPlayerService.MediaInfos("next", server.url("/next.wav").toString(), null));
            service.playNext();
            service.playPrevious();
            player.pauseStream();
            service.play(false);
            waitFor(service::isPlaying);
            player.stopStream();
            // The stop callbacks arrive through the looper, so the test waits for the last
            // expected one before comparing.
            waitFor(() -> calls.contains("matomo stop"));
            String item = " /e.wav 12.0";
            assertEquals(List.of("STREAM_START" + item, "firebase Episode", "matomo Episode", "SEEK_FWD" + item, "SEEK_BWD" + item,
                    "SKIP_FWD" + item, "SKIP_BWD" + item, "STREAM_STOPPED" + item, "firebase stop", "matomo stop"), calls);
        } finally {
            // Unbinds, resets the Player singleton and destroys the service even when an assertion
            // fails, so later tests start clean.
            player.unBindService(app);
            player.reset();
            service.onDestroy();
        }
    }

    public static ExoPlayerService bindableService() {
        return bindable(ExoPlayerService.class);
    }

    /** The service, created and handed to whoever binds it. */
    public static <T extends ExoPlayerService> T bindable(Class<T> type) {
        T service = Robolectric.setupService(type);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The component is always ExoPlayerService, so a bind by that class reaches the given
        // subclass instance too.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(null));
        return service;
    }

    /** A WAV response of silence (8 kHz, mono, 16 bit), sent at four times its speed. */
    public static MockResponse wav(int millis) {
        // 8000 samples/s × 2 bytes = 16000 bytes/s, which is 16 bytes per ms; wav(60000) gives
        // 960000 data bytes after a 44-byte header.
        int size = 16 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes (36 header bytes plus the data).
        // The fmt fields are PCM 1, one channel, 8000 Hz, 16000 bytes/s, 2-byte frames and 16
        // bits. The data stays zero because ByteBuffer.allocate zero-fills, which gives silence.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(size);
        // 32000 bytes every 500 ms is 64000 bytes/s, four times the playback rate, so a 60 s clip
        // arrives in about 15 s.
        return new MockResponse().setBody(new Buffer().write(b.array())).throttleBody(32000, 500, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper 10 ms a step until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, because the looper's clock is fake.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances fake time by 10 ms; the real sleep lets the player's and server's own
            // threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Fails here if the deadline passed before the condition held.
        assertTrue(condition.getAsBoolean());
    }
}
