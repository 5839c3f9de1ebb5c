/*
 * Robolectric tests for KonsoleAutoService as seen by a media browser. Before each test a
 * MockWebServer answers by URL path from the responses map, and the service is created and bound
 * so a MediaBrowserCompat connects to it. Tests write Cloudant documents into the data_files or
 * images store, browse folder ids, and check titles, media and icon URIs, recorded requests and
 * playback state; every wait goes through waitFor, which advances the main looper.
 */
package com.pelrivo.automotiveutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.UnsavedStreamAttachment;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.velderix.android.Application;
import de.velderix.android.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KonsoleAutoServiceTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by encoded path only; tests fill it before the service's first request.
     */
    private final Map<String, MockResponse> responses = new HashMap<>();
    private ServiceController<KonsoleAutoService> service;
    private MediaBrowserCompat browser;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query string is not part of the key, so /api/podcastEpisodes?podcastId=p1 is
                // answered by the "/api/podcastEpisodes" entry; unknown paths get 404.
                MockResponse response = responses.get(request.getRequestUrl().encodedPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        // Started before any test builds URLs with server.url, whose host and port go into baseCfg
        // and stream documents.
        server.start();
        ComponentName name = new ComponentName(app, KonsoleAutoService.class);
        service = Robolectric.buildService(KonsoleAutoService.class).create();
        // Robolectric binds nothing by default; registering the binder from onBind for this
        // component name lets the browser's bindService reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
    }

    @After
    public void tearDown() throws Exception {
        browser.disconnect();
        service.destroy();
        server.shutdown();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, each moving the main looper 10 ms and sleeping 10 ms of real time
        // so other threads, such as the mock server's, can go on.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }

    private void put(String storeName, String id, Map<String, ?> body, byte[] attachment) throws Exception {
        DocumentStore store = DocumentStore.getInstance(new File(Utils.getCloudantStoreFile(app), storeName));
        DocumentRevision rev = new DocumentRevision(id);
        rev.setBody(DocumentBodyFactory.create(body));
        if (attachment != null) {
            Map<String, Attachment> attachments = new HashMap<>();
            // The attachment is always named cover.png with type image/png, whatever the bytes
            // are.
            attachments.put("cover.png", new UnsavedStreamAttachment(new ByteArrayInputStream(attachment), "image/png"));
            rev.setAttachments(attachments);
        }
        store.database().create(rev);
    }

    /**
     * Fields come in key, value pairs: putStream("C", 3, "mp3hq", "", "short", "third") stores typ
     * stream, name C, pos 3, mp3hq empty and short third; an odd count throws.
     */
    private void putStream(String id, int pos, String... fields) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("typ", "stream");
        body.put("name", id);
        body.put("pos", pos);
        for (int i = 0; i < fields.length; i += 2) {
            body.put(fields[i], fields[i + 1]);
        }
        put(Constants.DATA_FILES_STORE_NAME, id, body, null);
    }

    private void putBaseCfg(String... fields) throws Exception {
        Map<String, Object> body = new HashMap<>();
        // The mock server's root as front end URL, so podcast requests are answered from
        // responses; extra pairs such as ctrlURL follow.
        body.put("frontendURL", server.url("/").toString());
        for (int i = 0; i < fields.length; i += 2) {
            body.put(fields[i], fields[i + 1]);
        }
        put(Constants.DATA_FILES_STORE_NAME, "baseCfg", body, null);
    }

    /** Browses from the root along the given ids, as Android Auto does, and returns the last list. */
    private List<MediaItem> browse(String... path) throws Exception {
        List<MediaItem> items = children(browser.getRoot());
        for (String id : path) {
            items = children(id);
        }
        return items;
    }

    private List<MediaItem> children(String parentId) throws Exception {
        // The callback runs later on the main looper; the AtomicReference is the holder it fills
        // and waitFor polls.
        AtomicReference<List<MediaItem>> result = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                result.set(children);
            }
        });
        waitFor(() -> result.get() != null);
        // Unsubscribing stops further loads from reaching this callback, so a later call for the
        // same id waits for its own result.
        browser.unsubscribe(parentId);
        return result.get();
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    private static String json(String data) {
        // Wraps items in a data array: json("{\"id\": \"p1\"}") gives {"data": [{"id": "p1"}]}.
        return "{\"data\": [" + data + "]}";
    }

    @Test
    public void rootHoldsBrowsableStreamsAndPodcasts() throws Exception {
        List<MediaItem> root = browse();

        assertEquals(List.of("Streams", "Podcasts"), titles(root));
        assertTrue(root.get(0).isBrowsable() && root.get(1).isBrowsable());
    }

    @Test
    public void streamsAreOrderedByPosWithFirstUsableUrl() throws Exception {
        // Stored out of order to show sorting by pos. Expected: A uses androidauto, B's FALSE
        // falls back to mp3hq, C's empty mp3hq falls back to mp3_fallback, and none, with no URL,
        // is left out.
        putStream("B", 2, "androidauto", "FALSE", "mp3hq", "http://s/b-hq");
        putStream("A", 1, "androidauto", "http://s/a-auto", "mp3hq", "http://s/a-hq");
        putStream("C", 3, "mp3hq", "", "mp3_fallback", "http://s/c-fb", "short", "third");
        putStream("none", 0, "androidauto", "false");

        List<MediaItem> streams = browse("streams_chn");

        assertEquals(List.of("A", "B", "C"), titles(streams));
        assertEquals("http://s/a-auto", streams.get(0).getDescription().getMediaUri().toString());
        assertEquals("http://s/b-hq", streams.get(1).getDescription().getMediaUri().toString());
        assertEquals("http://s/c-fb", streams.get(2).getDescription().getMediaUri().toString());
        assertEquals("third", String.valueOf(streams.get(2).getDescription().getSubtitle()));
        assertTrue(streams.get(0).isPlayable());
    }

    @Test
    public void streamsFolderIsEmptyBeforeAnyStreamIsStored() throws Exception {
        // With no stream documents the folder loads as an empty list rather than never answering.
        assertEquals(List.of(), browse("streams_chn"));
    }

    @Test
    public void podcastsComeFromBaseCfgStoredAfterStart() throws Exception {
        // baseCfg is written after the service started in setUp; the test expects the stored front
        // end URL to be picked up anyway.
        responses.put("/api/podcasts", new MockResponse().setBody(json(
                "{\"id\": \"p1\", \"title\": \"First\", \"description\": \"one\"}, {\"id\": \"p2\", \"title\": \"Second\"}")));
        putBaseCfg();

        List<MediaItem> podcasts = browse("podcasts_chn");

        assertEquals(List.of("First", "Second"), titles(podcasts));
        assertEquals("one", String.valueOf(podcasts.get(0).getDescription().getSubtitle()));
        assertTrue(podcasts.get(0).isBrowsable());
    }

    @Test
    public void podcastHttpErrorOrEmptyBodyGivesEmptyList() throws Exception {
        putBaseCfg();
        // A 500 status gives an empty list even with a valid body, and so does an empty 200 body
        // after the entry is replaced.
        responses.put("/api/podcasts", new MockResponse().setResponseCode(500).setBody(json("{\"id\": \"p1\"}")));
        assertTrue(browse("podcasts_chn").isEmpty());

        responses.put("/api/podcasts", new MockResponse().setBody(""));
        assertTrue(browse("podcasts_chn").isEmpty());
    }

    @Test
    public void episodesAreSortedByTitleAndCappedAt30() throws Exception {
        responses.put("/api/podcasts", new MockResponse().setBody(json("{\"id\": \"p1\", \"title\": \"Pod\"}")));
        StringBuilder episodes = new StringBuilder();
        // Builds 32 episodes from e31 down to e0, with a comma before every item but the first and
        // titles zero-padded from "Ep 31" to "Ep 00".
        for (int i = 31; i >= 0; i--) {
            episodes.append(i < 31 ? ", " : "").append(String.format(
                    "{\"id\": \"e%d\", \"title\": \"Ep %02d\", \"url\": \"http://s/e%d.mp3\"}", i, i, i));
        }
        // All 32 are returned despite limit=30, so expecting "Ep 00" to "Ep 29" shows sorting by
        // title ascending and keeping 30, dropping "Ep 30" and "Ep 31".
        responses.put("/api/podcastEpisodes", new MockResponse().setBody(json(episodes.toString())));
        putBaseCfg();

        List<MediaItem> items = browse("podcasts_chn", "p1");

        // Skips the podcast list request; the next one is the episode query, checked for podcast
        // id, limit and newest-first order.
        server.takeRequest();
        HttpUrl url = server.takeRequest().getRequestUrl();
        assertEquals("p1", url.queryParameter("podcastId"));
        assertEquals("30", url.queryParameter("limit"));
        assertEquals("{\"ts\": \"desc\"}", url.queryParameter("order"));
        assertEquals(30, items.size());
        assertEquals("Ep 00", titles(items).get(0));
        assertEquals("Ep 29", titles(items).get(29));
        assertEquals("http://s/e0.mp3", items.get(0).getDescription().getMediaUri().toString());
        assertTrue(items.get(0).isPlayable());
    }

    @Test
    public void iconsComeFromHttpCoverImageStoreOrFallback() throws Exception {
        // A 3 by 2 PNG in the images store lets the stored icon be recognised by its size.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        put(Constants.IMAGES_STORE_NAME, "img1", Collections.singletonMap("typ", "image"), png.toByteArray());
        // Expected icons: A's HTTP logo stays an icon URI, B's logo names the image document and
        // becomes its attachment bitmap, C has no logo and gets fallback_cover.
        putStream("A", 1, "mp3hq", "http://s/a", "logo", "http://img/a.png");
        putStream("B", 2, "mp3hq", "http://s/b", "logo", "img1");
        putStream("C", 3, "mp3hq", "http://s/c");

        List<MediaItem> streams = browse("streams_chn");

        assertEquals("http://img/a.png", streams.get(0).getDescription().getIconUri().toString());
        Bitmap stored = streams.get(1).getDescription().getIconBitmap();
        assertEquals(3, stored.getWidth());
        assertEquals(2, stored.getHeight());
        Bitmap fallback = BitmapFactory.decodeResource(app.getResources(), R.drawable.fallback_cover);
        assertEquals(fallback.getWidth(), streams.get(2).getDescription().getIconBitmap().getWidth());
        assertNull(browse().get(0).getDescription().getIconBitmap());
    }

    @Test
    public void songInfoUrlUsesCtrlUrlOnceStoredElseSongInfoResource() throws Exception {
        Map<String, String> query = Collections.singletonMap("channelKey", "abc");
        String songInfo = app.getString(R.string.song_info_url);
        // Without ctrlURL the song_info_url resource is used with channelKey passed as query
        // parameter k.
        assertEquals(HttpUrl.parse(songInfo).newBuilder().addQueryParameter("k", "abc").build().toString(),
                app.getSongInfoURLWithQueryParams(app, query));

        putBaseCfg("ctrlURL", "http://ctrl/meta/");
        // The browse gives the service a run after baseCfg with ctrlURL is stored; afterwards the
        // key is expected appended to ctrlURL directly.
        browse("podcasts_chn");

        assertEquals("http://ctrl/meta/abc", app.getSongInfoURLWithQueryParams(app, query));
    }

    /** Android Auto's playFromMediaId as it reaches the service's session through its binder. */
    private MediaControllerCompat play(String streamUrl) throws Exception {
        putStream("A", 1, "mp3hq", streamUrl);
        String mediaId = browse("streams_chn").get(0).getMediaId();
        // Reads the service's private mediaSession field and calls the session's internal binder
        // stub with the first stream's media id and no extras.
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mediaSession");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session.getMediaSession(), "mCbStub"),
                "onPlayFromMediaId", from(String.class, "auto"), from(int.class, 0), from(int.class, 0),
                from(String.class, mediaId), from(Bundle.class, null));
        return new MediaControllerCompat(app, browser.getSessionToken());
    }

    @Test
    public void playingStreamItemStartsPlayback() throws Exception {
        // one second of 8 kHz mono 16 bit silence as WAV
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes());
        wav.write(new byte[] {(byte) 0xa4, 0x3e, 0, 0});
        wav.write("WAVEfmt ".getBytes());
        wav.write(new byte[] {16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, (byte) 0x80, 0x3e, 0, 0, 2, 0, 16, 0});
        wav.write("data".getBytes());
        wav.write(new byte[] {(byte) 0x80, 0x3e, 0, 0});
        wav.write(new byte[16000]);
        // Served as audio/wav so the player has a playable file at /live.wav.
        responses.put("/live.wav", new MockResponse().setBody(new okio.Buffer().write(wav.toByteArray()))
                .setHeader("Content-Type", "audio/wav"));

        MediaControllerCompat controller = play(server.url("/live.wav").toString());

        // Playback must reach STATE_PLAYING, and the server must have been asked for /live.wav.
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("/live.wav", server.takeRequest().getPath());
    }

    @Test
    public void failingStreamIsRetriedAsConfigured() throws Exception {
        // Two retries 200 ms apart; with the first attempt the test expects exactly three
        // requests.
        KonsoleAutoService.setConfig(new KonsoleAutoService.KonsoleAutoConfig.Builder()
                .setRetryCount(2).setRetryDelay(200).build());
        // A 200 response whose body is text, not audio, so each attempt fails.
        responses.put("/down.mp3", new MockResponse().setBody("no audio"));

        MediaControllerCompat controller = play(server.url("/down.mp3").toString());

        waitFor(() -> server.getRequestCount() == 3
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        // a fourth try would be prepared now and leave the error state
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time, ten times the retry delay, would cover another retry; state
        // and request count must stay unchanged.
        assertEquals(PlaybackStateCompat.STATE_ERROR, controller.getPlaybackState().getState());
        assertEquals(3, server.getRequestCount());
    }
}
