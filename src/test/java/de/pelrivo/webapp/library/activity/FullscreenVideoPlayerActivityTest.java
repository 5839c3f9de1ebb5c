package de.pelrivo.webapp.library.activity;

import static de.pelrivo.webapp.library.player.PlayerTest.bindableService;
import static de.pelrivo.webapp.library.player.PlayerTest.waitFor;
import static de.pelrivo.webapp.library.player.PlayerTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.ui.PlayerView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.player.Player;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoPlayerActivityTest {

    @Test
    public void playsPausesResumesAndClosesAtTheEnd() throws Exception {
        ExoPlayerService service = bindableService();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(wav(6000));
            server.enqueue(wav(6000));
            String url = server.url("/clip.wav").toString();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenVideoPlayerActivity.class)
                    .putExtra("videoURL", url).putExtra("title", "Clip")
                    .putExtra("trackingTitle", "clip").putExtra("matomoParameter", "{\"name\": \"Clip\"}");
            ActivityController<FullscreenVideoPlayerActivity> controller = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, intent).setup();
            FullscreenVideoPlayerActivity activity = controller.get();
            org.robolectric.shadows.ShadowLog.stream = System.out;
            for (int i = 0; i < 300; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); Thread.sleep(5);
              System.out.println("T " + System.currentTimeMillis() + " st=" + service.getPlaybackState() + " playing=" + service.isPlaying() + " pos=" + service.getCurrentPosition() + " buf=" + service.getBufferedPosition() + " loading=" + service.isLoading()); }
            waitFor(() -> service.isPlaying() && service.getCurrentPosition() > 500);
            System.out.println("pos " + service.getCurrentPosition());
            assertEquals("Clip", activity.getSupportActionBar().getTitle());
            assertEquals(service.getExoPlayer(), ((PlayerView) activity.findViewById(R.id.fullscreen_player_view)).getPlayer());

            controller.pause().stop();
            long pausedAt = service.getCurrentPosition();
            System.out.println("paused " + pausedAt);
            assertFalse(service.isPlaying());
            controller.restart().resume();
            waitFor(() -> Player.getInstance().isServiceBound() && service.getExoPlayer().getPlaybackState() == 3);
            System.out.println("resumed " + service.getCurrentPosition() + " " + service.isPlaying());
            service.play(false);
            waitFor(activity::isFinishing);
        }
    }
}
