/*
 * Robolectric tests of KonsoleMediaPlayer driving a bound ExoPlayerService. They cover playlist
 * playback of generated silent WAV files, pause, seek and stop state, queue edits, progress kept
 * per item, speed, pitch and volume, swapping in a custom player, error reporting, the foreground
 * notification, and media buttons and the metadata broadcast reaching the media session. Each test
 * creates the service, gets it through its binder and wraps it in a player; tearDown destroys the
 * service. Listener and custom-player calls are recorded by method name into events through
 * dynamic proxies. Playback moves only while runUntil pumps the loopers, so state checks follow a
 * runUntil.
 */
package com.pelrivo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.Player;

import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.ExoPlayerService.MediaInfos;
import com.pelrivo.media.library.service.abstraction.KonsoleMediaPlayer;
import com.pelrivo.media.library.service.abstraction.KonsolePlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KonsoleMediaPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<ExoPlayerService> controller = Robolectric.buildService(ExoPlayerService.class).create();
    /**
     * onBind is called directly instead of going through bindService, and LocalBinder hands back
     * the service instance itself.
     */
    private final ExoPlayerService service = ((ExoPlayerService.LocalBinder) controller.get().onBind(new Intent())).getService();
    private final KonsoleMediaPlayer player = new KonsoleMediaPlayer(service);
    /**
     * Shared by every recorder proxy in a test, so listener callbacks and custom-player calls land
     * in one list.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void playsAPlaylistOfTwoLocalItemsToTheEnd() throws Exception {
        player.registerListener(recorder(ExoPlayerService.ExoPlayerListener.class));
        // Two items of 300 ms each.
        player.setCurrentMediaInfos(Arrays.asList(wav("a", 300), wav("b", 300)));
        player.prepare();
        // prepare does not finish at once, so the test waits for READY before reading positions.
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(0, player.getCurrentPlaylistItemPosition());
        assertFalse(player.hasPrevious());
        player.playNext();
        assertEquals(1, player.getCurrentPlaylistItemPosition());
        assertFalse(player.hasNext());
        player.playPrevious();
        assertEquals(0, player.getCurrentPlaylistItemPosition());
        // Moving back to another item can leave READY, so the test waits for it again before
        // playing.
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY);

        player.play();
        assertTrue(player.isPlaying());
        // Both items play in turn; ENDED means the list finished on the second item at or past its
        // 300 ms length.
        runUntil(() -> player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(1, player.getCurrentPlaylistItemPosition());
        assertTrue(player.getCurrentPosition() >= 300);
        assertFalse(player.isPlaying());
        assertTrue(events.indexOf("onStreamStart") >= 0);
        // onStreamComplete is the last listener call once the list ends.
        assertEquals("onStreamComplete", events.get(events.size() - 1));
    }

    @Test
    public void pauseResumeSeekAndStopFollowTheState() throws Exception {
        player.registerListener(recorder(ExoPlayerService.ExoPlayerListener.class));
        player.setCurrentMediaInfos(wav("long", 120000));
        player.prepare();
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        // false seeks back and true seeks forward by the given milliseconds, with a floor of 0.
        // From 0: back 5000 stays at 0, forward 5000 reaches 5000, back 2000 lands at 3000.
        player.seek(false, 5000);
        assertEquals(0, player.getCurrentPosition());
        player.seek(true, 5000);
        player.seek(false, 2000);
        assertEquals(3000, player.getCurrentPosition());
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY);

        player.play();
        assertTrue(player.isPlaying());
        // The pair is (state, playWhenReady) from before the last change: after play it is READY
        // and not playing; after pause it is READY and playing.
        assertEquals(new Pair<>(Player.STATE_READY, false), player.getPreviousPlaybackState());
        player.pause();
        assertFalse(player.getPlayWhenReady());
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(new Pair<>(Player.STATE_READY, true), player.getPreviousPlaybackState());
        player.resume();
        assertTrue(player.getPlayWhenReady());

        long position = player.getCurrentPosition();
        // stop(false) keeps the position and leaves the previous pair as it was; stop(true) below
        // resets the position to 0.
        player.stop(false);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(new Pair<>(Player.STATE_READY, true), player.getPreviousPlaybackState());
        assertEquals(position, player.getCurrentPosition());
        // Playback ran forward from the 3000 ms seek, so the position is at least that.
        assertTrue(position >= 3000);
        player.stop(true);
        assertEquals(0, player.getCurrentPosition());
        assertTrue(events.containsAll(Arrays.asList("onStreamStart", "onStreamPause", "onStreamStop")));
    }

    @Test
    public void queueEditsKeepTheCurrentIndex() {
        MediaInfos a = item("a"), b = item("b"), c = item("c");
        // Starts at b, index 1. Inserting c at 0 gives [c, a, b] with b at 2. Moving index 2 to 0
        // gives [b, c, a] with b at 0. Removing index 1 (c) leaves [b, a] with b still current.
        player.setCurrentMediaInfos(b, Arrays.asList(a, b));
        assertEquals(1, player.getCurrentPlaylistItemPosition());
        player.addItemToPlaylist(0, c);
        assertEquals(Arrays.asList(c, a, b), player.getPlaylistItems());
        assertEquals(2, player.getCurrentPlaylistItemPosition());
        player.movePlaylistItem(2, 0);
        assertEquals(0, player.getCurrentPlaylistItemPosition());
        player.removePlaylistItem(1);
        assertEquals(Arrays.asList(b, a), player.getPlaylistItems());
        assertSame(b, player.getCurrentPlaylistItem());
        assertFalse(player.isPlaylistItemAvailable(2));
        player.clearPlaylistQueue();
        assertEquals(0, player.getPlaylistItemsCount());
        // An empty queue reports position -1 and no current item.
        assertEquals(-1, player.getCurrentPlaylistItemPosition());
        assertNull(player.getCurrentMediaInfos());
    }

    @Test
    public void progressOfAReplacedItemStaysFindableById() {
        MediaInfos a = item("a");
        player.setCurrentMediaInfos(a);
        // The seek is stored on the item itself as 15000, even though the player was never
        // prepared.
        player.seek(true, 15000);
        assertEquals(15000, a.getPlayProgressPosition());
        player.setCurrentMediaInfos(item("b"));
        // The replaced item is still found by its id, with its progress kept; an unknown id gives
        // null.
        assertSame(a, player.getMediaInfos("a"));
        assertEquals(15000, a.getPlayProgressPosition());
        assertNull(player.getMediaInfos("c"));
    }

    @Test
    public void tuningReadsBackAndACustomPlayerTakesTheCallsUntilReset() {
        assertTrue(player.setPlaybackSpeed(1.5f));
        assertTrue(player.setPlaybackPitch(0.8f));
        // Speed 0 is refused with false, and the earlier 1.5 stays in place.
        assertFalse(player.setPlaybackSpeed(0f));
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        assertEquals(0.8f, player.getPlaybackParameters().pitch, 0f);
        player.setVolume(0.5f);
        assertEquals(0.5f, player.getVolume(), 0f);

        // A recorder proxy: each call is logged by name, and int-returning calls give 42, hence
        // the count below.
        KonsolePlayer custom = recorder(KonsolePlayer.class);
        player.setNewCustomPlayer(custom);
        player.setVolume(0.25f);
        player.pause();
        assertEquals(42, player.getPlaylistItemsCount());
        // The three calls reach the custom player in order, so it handled them in place of the
        // default player.
        assertEquals(Arrays.asList("setVolume", "pause", "getPlaylistItemsCount"), events);
        player.resetToDefaultPlayer();
        player.setVolume(0.25f);
        assertEquals(0.25f, player.getVolume(), 0f);
        // After the reset, calls go to the default player again and events stays at three.
        assertEquals(3, events.size());
    }

    @Test
    public void aMissingFileReachesTheListenersAsAnError() {
        player.registerListener(recorder(ExoPlayerService.ExoPlayerListener.class));
        // No file is written for this item, so loading it fails.
        player.setCurrentMediaInfos(item("missing"));
        player.play();
        // The error arrives through the loopers. Afterwards the state is IDLE and listeners were
        // also told of a stop.
        runUntil(() -> events.contains("onStreamError"));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(events.contains("onStreamStop"));
    }

    @Test
    public void foregroundUsesTheLastHandedNotificationUntilStop() {
        // The builder handed over last is the one used when going to the foreground, with
        // notification id 1.
        service.updateNotificationBuilder(new NotificationCompat.Builder(app, "10001").setSmallIcon(android.R.drawable.ic_media_play));
        player.startForegroundService();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("10001", shadowOf(service).getLastForegroundNotification().getChannelId());
        player.stop();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mediaButtonsAndTheMetadataBroadcastReachTheSession() {
        player.setCurrentMediaInfos(Arrays.asList(item("a"), item("b")));
        // Skip-next moves to index 1, and fast-forward then moves 15000 ms from 0.
        pressMediaButton(PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        assertEquals(1, player.getCurrentPlaylistItemPosition());
        pressMediaButton(PlaybackStateCompat.ACTION_FAST_FORWARD);
        assertEquals(15000, player.getCurrentPosition());

        // setPackage limits the broadcast to this app. The title, artist and cover travel as
        // extras named metaTitle, metaArtist and metaCover.
        app.sendBroadcast(new Intent("com.pelrivo.mediasession.metadata.update").setPackage(app.getPackageName())
                .putExtra("metaTitle", "Title").putExtra("metaArtist", "Artist").putExtra("metaCover", "https://c.example/c.png"));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // The metadata is read by reflection from private fields of the service's session and of
        // its compat implementation.
        Object session = ReflectionHelpers.getField(service, "mediaSession");
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        assertEquals("Title", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("https://c.example/c.png", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
    }

    // As MediaNotification's action would: the receiver forwards the button to the service.
    private void pressMediaButton(long action) {
        // getSavedIntent gives the media button intent that the pending intent wraps for this
        // action.
        Intent button = shadowOf(MediaButtonReceiver.buildMediaButtonPendingIntent(app, action)).getSavedIntent();
        new MediaButtonReceiver().onReceive(app, button);
        // The receiver forwards by starting the service. That recorded start is handed to the
        // test's controller so the service handles the button.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    // The playback thread moves with the fake clock; loading runs on a real thread, hence the bound.
    private void runUntil(BooleanSupplier condition) {
        runUntil(service, condition);
    }

    public static void runUntil(ExoPlayerService service, BooleanSupplier condition) {
        Looper playbackLooper = service.getExoPlayer().getPlaybackLooper();
        // A bound of 30 s of real time. Each turn moves the main clock 10 ms, runs the playback
        // looper, then runs the main looper again so callbacks posted from playback are delivered.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            shadowOf(playbackLooper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold when the time runs out.
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // equals is answered by identity and is not recorded, so comparisons made on the proxy
            // do not add to events.
            if (method.getName().equals("equals"))
                return proxy == args[0];
            events.add(method.getName());
            return method.getReturnType() == int.class ? 42 : null;
        });
    }

    private static MediaInfos item(String id) {
        // Points at a file URI that no test writes, so playing it fails.
        return new MediaInfos(id, "file:///" + id + ".wav", null);
    }

    // A silent 8 kHz 16-bit mono WAV of the given length.
    private MediaInfos wav(String id, int ms) throws Exception {
        return wav(app, id, ms);
    }

    public static MediaInfos wav(Context context, String id, int ms) throws Exception {
        File file = new File(context.getCacheDir(), id + ".wav");
        // 8000 samples/s × 2 bytes = 16000 bytes/s, which is 16 bytes per ms; 300 ms gives 4800
        // bytes.
        int bytes = ms * 16;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size is the 36 header bytes that follow it plus the data. reverseBytes
            // makes the output little-endian, because DataOutputStream writes big-endian.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            // fmt chunk size 16; format 1 and channel count 1 packed low half first; rate 8000;
            // byte rate 16000; block align 2 with 16 bits per sample.
            for (int value : new int[] {16, 1 | 1 << 16, 8000, 16000, 2 | 16 << 16})
                out.writeInt(Integer.reverseBytes(value));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            // All-zero samples make the audio silent.
            out.write(new byte[bytes]);
        }
        return new MediaInfos(id, Uri.fromFile(file).toString(), null);
    }
}
