/*
 * Starts FullscreenVideoPlayerActivity with an intent that carries a mock-server WAV URL and its
 * titles, against an ExoPlayerService registered for binding through PlayerTest's helpers. The
 * tests check playback, the title, the shared player view, the position kept across stop and
 * restart, and finishing on back or at the end of the media. start() stores its controller, and
 * tearDown pauses, stops and destroys that controller before destroying the service and closing
 * the server, so every test must call start().
 */
package de.pelrivo.webapp.library.activity;

import static de.pelrivo.webapp.library.player.PlayerTest.bindableService;
import static de.pelrivo.webapp.library.player.PlayerTest.waitFor;
import static de.pelrivo.webapp.library.player.PlayerTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.player.notification.MediaNotification;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoPlayerActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Created and registered for binding before any activity starts, so the activity's bind
     * reaches this instance.
     */
    private final ExoPlayerService service = bindableService();

    private ActivityController<FullscreenVideoPlayerActivity> controller;

    private ActivityController<FullscreenVideoPlayerActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenVideoPlayerActivity.class)
                .putExtra("videoURL", server.url("/clip.wav").toString()).putExtra("title", "Clip")
                .putExtra("trackingTitle", "clip").putExtra("matomoParameter", "{\"name\": \"Clip\"}");
        // Stored in the field because tearDown needs the same controller.
        return controller = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, intent).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        service.onDestroy();
        server.close();
    }

    @Test
    public void playsTheUrlResumesWherePausedAndStopsOnBack() throws Exception {
        // a minute of media: it plays long before its end arrives
        for (int i = 0; i < 4; i++) {
            // The restart loads the clip again with new media infos, so more than one response is
            // queued; each response is a full minute long.
            server.enqueue(wav(60000));
        }
        FullscreenVideoPlayerActivity activity = start().get();
        waitFor(service::isPlaying);
        assertEquals(server.url("/clip.wav").toString(), service.getCurrentMediaInfos().getUrl());
        assertEquals("Clip", activity.getSupportActionBar().getTitle());
        assertSame(service.getExoPlayer(), ((PlayerView) activity.findViewById(R.id.fullscreen_player_view)).getPlayer());
        // Fullscreen playback is expected to post no media notification.
        assertFalse(MediaNotification.getInstance().with(activity).isVisible());

        service.getExoPlayer().seekTo(2000);
        ExoPlayerService.MediaInfos first = service.getCurrentMediaInfos();
        // Pausing and stopping the activity is expected to keep the player but pause it.
        controller.pause().stop();
        // Read after the stop; the earlier seek puts it at 2000 ms or later.
        long pausedAt = service.getCurrentPosition();
        assertFalse(service.getPlayWhenReady());

        controller.restart().resume();
        // Waits for media infos that differ from the first object and are ready, so the position
        // check runs after the reload and not before it.
        waitFor(() -> service.getCurrentMediaInfos() != first && service.getPlaybackState() == Player.STATE_READY);
        assertTrue(pausedAt >= 2000);
        // The reloaded clip must resume exactly where it was paused and must stay paused.
        assertEquals(pausedAt, service.getCurrentPosition());
        assertFalse(service.getPlayWhenReady());

        // Back is expected to stop the player to STATE_IDLE and to finish the activity.
        activity.onBackPressed();
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWhenTheMediaEnds() throws Exception {
        // One second of audio, sent in about a quarter second; the activity is expected to finish
        // on its own when the media ends.
        server.enqueue(wav(1000));
        FullscreenVideoPlayerActivity activity = start().get();
        waitFor(activity::isFinishing);
    }
}
