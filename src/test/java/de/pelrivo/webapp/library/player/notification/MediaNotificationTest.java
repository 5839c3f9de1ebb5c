/*
 * Checks MediaNotification against a Recording subclass of ExoPlayerService that is registered for
 * binding through PlayerTest's helpers. The posted notification must follow audio playback's
 * title, artist and action buttons, live streams must get Stop or the configured actions, and
 * metadata updates must reach the service with artwork from either a document attachment or an
 * HTTP URL loaded by Picasso. tearDown unbinds and resets the Player and MediaNotification
 * singletons before destroying the service, so their state does not carry over into the next test.
 */
package de.pelrivo.webapp.library.player.notification;

import static de.pelrivo.webapp.library.player.PlayerTest.bindable;
import static de.pelrivo.webapp.library.player.PlayerTest.install;
import static de.pelrivo.webapp.library.player.PlayerTest.waitFor;
import static de.pelrivo.webapp.library.player.PlayerTest.wav;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.UnsavedStreamAttachment;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.PicassoProvider;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaNotificationTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final Recording service = bindable(Recording.class);
    private final Player player = Player.getInstance();

    /** The service, keeping the metadata it gets. */
    public static class Recording extends ExoPlayerService {
        /**
         * The last metadata the service received, which the artwork test reads.
         */
        MediaMetadata metadata;

        @Override
        public void updateMediaMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            // Passes the call on so the service keeps its own handling.
            super.updateMediaMetadata(metadata);
        }
    }

    @After
    public void tearDown() throws Exception {
        player.unBindService(app);
        player.reset();
        MediaNotification.getInstance().reset();
        service.onDestroy();
        server.close();
    }

    private void bindAudio() throws Exception {
        // Sets the Player up for audio and binds it, then idles the looper so the connection
        // callback runs.
        player.setup(app, null, null, Player.MODE_AUDIO);
        player.bindService(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() {
        // Notification id 1; this returns null when nothing is posted under that id, which is how
        // the end of playback is detected.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static List<String> actions(Notification notification) {
        // The action titles in their order on the notification.
        return Arrays.stream(notification.actions).map(action -> action.title.toString()).collect(Collectors.toList());
    }

    /**
     * A square PNG of the given size; the sizes 3 and 5 tell the two artwork sources apart.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void followsAudioPlaybackWithTitleArtistAndActions() throws Exception {
        server.enqueue(wav(60000));
        bindAudio();
        player.playStream(new Player.PlayerPlayData(app, server.url("/song.wav").toString(), null, null, false,
                new Player.MetaData("Song", "Band", null, null, true, null), null, null,
                0, -1, 1, Integer.MIN_VALUE, null, true));
        waitFor(() -> posted() != null);
        assertEquals("Song", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", posted().extras.getString(Notification.EXTRA_TEXT));
        // While playing: rewind, previous, pause, next and forward.
        assertEquals(List.of("rewind", "Prev", "Pause", "Next", "forward"), actions(posted()));

        player.pauseStream();
        // After a pause, the Play action takes the place of Pause.
        waitFor(() -> actions(posted()).contains("Play"));
        // a resume brings the pause control back
        MediaNotification.getInstance().with(app).updateForNotificationPlayStop(false);
        assertEquals(List.of("rewind", "Prev", "Pause", "Next", "forward"), actions(posted()));
        player.stopStream();
        // Stopping removes the notification.
        waitFor(() -> posted() == null);
    }

    @Test
    public void liveStreamsGetStopOrTheConfiguredPause() throws Exception {
        MediaNotification notification = MediaNotification.getInstance().with(app);
        // With the default config, the live stream variant offers only Stop.
        assertEquals(List.of("Stop"), actions(notification.buildNotification(true, false, true)));
        // A config that turns on seek actions and pause for seekable live streams yields rewind,
        // Pause and forward.
        install("mAppConfig", new AppConfig(app) {
            public boolean showNotificationFastFwdAndRewindActionsForSeekableLiveStreams() { return true; }
            public boolean showNotificationPauseForLiveStreams() { return true; }
        });
        assertEquals(List.of("rewind", "Pause", "forward"), actions(notification.buildNotification(true, true, true)));
    }

    @Test
    public void metadataUpdateChangesTitleArtistAndArtworkForTheService() throws Exception {
        DocumentStore images = DocumentStore.getInstance(new File(Utils.getCloudantStoreFile(app), Constants.IMAGES_STORE_NAME));
        DocumentRevision cover = new DocumentRevision("cover-doc");
        cover.setBody(DocumentBodyFactory.create(new HashMap<String, Object>()));
        // The attachment is a 3 px PNG, to be found by the document id.
        cover.getAttachments().put("cover.png", new UnsavedStreamAttachment(new ByteArrayInputStream(png(3)), "image/png"));
        images.database().create(cover);
        // The HTTP cover is a 5 px PNG.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png(5))));
        Robolectric.setupContentProvider(PicassoProvider.class); // as Android does by the manifest
        String httpCover = server.url("/cover.png").toString();
        bindAudio();
        MediaNotification notification = MediaNotification.getInstance().with(app);

        notification.setLargeIconURL("cover-doc");
        // The document cover is read right away: title and bitmap are checked without waiting.
        notification.updateNotificationWithMetadata(new Player.MetaData("Song", "Band", "cover-doc", null, false, null), true, false, true, true, false);
        assertEquals("Song", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Song", service.metadata.title);
        assertEquals(3, service.metadata.bitmap.getWidth());

        // The artist is null, and the previous "Band" is expected to stay. The HTTP image loads
        // asynchronously, so the test waits for the service's coverURL.
        notification.updateNotificationWithMetadata(new Player.MetaData("Song 2", null, httpCover, null, false, null), true, false, true, true, false);
        waitFor(() -> httpCover.equals(service.metadata.coverURL));
        assertEquals("Song 2", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", service.metadata.artist);
        // A width of 5 shows that the HTTP image replaced the document's 3 px image.
        assertEquals(5, service.metadata.bitmap.getWidth());
    }
}
