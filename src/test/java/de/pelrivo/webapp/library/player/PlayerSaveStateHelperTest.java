/*
 * Exercises PlayerSaveStateHelper against a real ExoPlayerService, created through Robolectric and
 * registered for binding in @Before, and reads the results back from the local-data document
 * store. The tests cover periodic saving of a playing stream, the final save on stop, and a
 * restart from a stored entry. They also cover an entry for a recently played item stored under
 * the MD5 of its URL, updates made without a service connection, and the deletion of expired
 * progress entries. The media library's test helpers drive the looper until a condition holds.
 * tearDown stops the update and waits until it has ended before destroying the service, so no save
 * runs against a destroyed service.
 */
package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.pelrivo.media.KonsoleMediaPlayerTest;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.ExoPlayerService.MediaInfos;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerSaveStateHelperTest {
    /**
     * The typ of remembered-position entries, which is also the only typ the expiry deletion
     * removes.
     */
    private static final String PROGRESS_TYP = "player.state.progress.info";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created but not started in a field initializer, so each test gets its own service.
     */
    private final ServiceController<ExoPlayerService> controller = Robolectric.buildService(ExoPlayerService.class).create();
    private final ExoPlayerService service = controller.get();
    /**
     * A singleton shared by all tests, so tearDown must stop its update.
     */
    private final PlayerSaveStateHelper helper = PlayerSaveStateHelper.getInstance();

    @Before
    public void bindTheServiceToItsBinder() {
        // Robolectric hands this binder to every bindService for the service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        helper.stopPlayerStateUpdate(app);
        runUntil(() -> !helper.isPlayerStateUpdateRunning());
        controller.destroy();
    }

    @Test
    public void playingStreamIsSavedStoppedWithALastSaveAndPickedUpAgain() throws Exception {
        // half an hour: each step of the fake clock plays at most the player's 50 s buffer, and
        // Robolectric's audio track may leave the player buffering after that step
        service.setCurrentMediaInfos(wav("episode", 1800000));
        service.play(false);
        // Waits until playback has advanced, so the saved pos is above zero.
        runUntil(() -> service.getPlayWhenReady() && service.getCurrentPosition() > 0);
        Map<String, Object> playInfo = new HashMap<>();
        playInfo.put("id", "episode");
        playInfo.put("metaTitle", "Episode");

        // The null third argument means there is no recently played item to store.
        helper.updatePlayerStateForThisStream(app, playInfo, null);
        runUntil(() -> localData().getDoc("episode") != null);
        Map<String, Object> saved = localData().getDoc("episode");
        // Values are in seconds as doubles: 1800000 ms gives 1800.0. complete is 0.0 because the
        // stream has not finished, and ts must be within 2 s of now.
        assertEquals(1800.0, saved.get("length"));
        assertTrue((Double) saved.get("pos") > 0);
        assertEquals(0.0, saved.get("complete"));
        assertEquals(Utils.getUnixTimestamp(), (Double) saved.get("ts"), 2);
        assertEquals("Episode", saved.get("metaTitle"));

        // Pauses, then seeks to 30 s; the stop makes one last save with that position, 30.0.
        service.pause();
        service.getExoPlayer().seekTo(30000);
        helper.stopPlayerStateUpdate(app);
        runUntil(() -> !helper.isPlayerStateUpdateRunning());
        assertEquals(30.0, localData().getDoc("episode").get("pos"));
        // Stopping also clears the current play info.
        assertTrue(helper.getCurrentPlayInfo().isEmpty());

        service.getExoPlayer().seekTo(45000);
        // Only the id is given; the helper reads the rest back from the stored entry, which brings
        // metaTitle back, and then saves the new 45 s position.
        helper.startPlayerStateUpdate(app, "episode");
        assertEquals("Episode", helper.getCurrentPlayInfo().get("metaTitle"));
        runUntil(() -> Double.valueOf(45.0).equals(localData().getDoc("episode").get("pos")));
        assertTrue(helper.isPlayerStateUpdateRunning());
    }

    @Test
    public void recentlyPlayedItemIsStoredUnderItsUrlMd5AsProgressInfo() {
        String url = "https://cdn.example.com/podcast/ep1.mp3";
        Bundle playBundle = new Bundle();
        playBundle.putBoolean("rememberLastPos", true);
        playBundle.putString("url", url);
        playBundle.putInt("rememberTimeout", 3600);
        service.setCurrentMediaInfos(new MediaInfos("recent", url, playBundle));
        service.getExoPlayer().seekTo(20000);
        // The seek happens while "recent" is current; the test expects its entry to keep 20 s
        // after "next" becomes current.
        service.setCurrentMediaInfos(new MediaInfos("next", "https://cdn.example.com/podcast/ep2.mp3", new Bundle()));
        Map<String, Object> playInfo = new HashMap<>();
        playInfo.put("id", "next");

        // The third argument names the recently played item.
        helper.updatePlayerStateForThisStream(app, playInfo, "recent");
        runUntil(() -> !helper.isPlayerStateUpdateRunning());

        // Stored under the MD5 of its URL. rememberTimeout 3600 becomes timeout 3600.0, and the
        // two remember flags are not copied into the body.
        Map<String, Object> recent = localData().getDoc(Utils.convertUrlToMD5(url));
        assertEquals(PROGRESS_TYP, recent.get("typ"));
        assertEquals(3600.0, recent.get("timeout"));
        assertEquals(20.0, recent.get("pos"));
        assertEquals(url, recent.get("url"));
        assertFalse(recent.containsKey("rememberLastPos") || recent.containsKey("rememberTimeout"));
        assertNotNull(localData().getDoc("next"));
    }

    @Test
    public void updateWithoutServiceConnectionChangesOnlyAnExistingEntry() {
        // Seeds an existing entry with a title, position and length.
        localData().insertData("{\"metaTitle\": \"Episode\", \"pos\": 1.0, \"length\": 300.0}", "episode");

        helper.updatePlayerStateWithoutServiceConnection(app, "episode", 42.5, 300.0);
        // "missing" has no entry, so this call must not create one.
        helper.updatePlayerStateWithoutServiceConnection(app, "missing", 1.0, 2.0);

        Map<String, Object> saved = localData().getDoc("episode");
        assertEquals(42.5, saved.get("pos"));
        assertEquals("Episode", saved.get("metaTitle"));
        // Only pos and ts change; fields such as metaTitle are kept.
        assertEquals(Utils.getUnixTimestamp(), (Double) saved.get("ts"), 2);
        assertNull(localData().getDoc("missing"));
    }

    @Test
    public void expiredProgressEntriesAreDeletedAndTheOthersKept() throws Exception {
        // Unix time in seconds.
        int now = Utils.getUnixTimestamp();
        LocalDocumentStore store = localData();
        // 700 s old with a 600 s timeout is expired, 100 s old is kept, an entry without a timeout
        // is kept, and one with another typ is kept.
        store.insertData(progress(now - 700, ", \"timeout\": 600"), "expired");
        store.insertData(progress(now - 100, ", \"timeout\": 600"), "fresh");
        store.insertData(progress(now - 700, ""), "noTimeout");
        store.insertData("{\"typ\": \"other\", \"ts\": " + (now - 700) + ", \"timeout\": 600}", "otherTyp");
        // whole numbers, as Cloudant's own API keeps them
        Map<String, Object> whole = new HashMap<>();
        whole.put("typ", PROGRESS_TYP);
        whole.put("ts", now - 700);
        whole.put("timeout", 600);
        DocumentRevision expiredWhole = new DocumentRevision("expiredWhole");
        expiredWhole.setBody(DocumentBodyFactory.create(whole));
        store.getDocumentStore().database().create(expiredWhole);

        // Called without a second argument.
        PlayerSaveStateHelper.deleteExpiredPlayInfoStates(app, null);

        assertNull(store.getDoc("expired"));
        assertNull(store.getDoc("expiredWhole"));
        assertNotNull(store.getDoc("fresh"));
        assertNotNull(store.getDoc("noTimeout"));
        assertNotNull(store.getDoc("otherTyp"));
    }

    /**
     * timeout is either empty or a ", \"timeout\": N" fragment appended right after ts.
     */
    private static String progress(int ts, String timeout) {
        return "{\"typ\": \"" + PROGRESS_TYP + "\", \"ts\": " + ts + timeout + "}";
    }

    private LocalDocumentStore localData() {
        return new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, Utils.getCloudantStoreFile(app));
    }

    /**
     * Delegates to the shared helper, which drives this service until the condition holds.
     */
    private void runUntil(BooleanSupplier condition) {
        KonsoleMediaPlayerTest.runUntil(service, condition);
    }

    private MediaInfos wav(String id, int ms) throws Exception {
        return KonsoleMediaPlayerTest.wav(app, id, ms);
    }
}
