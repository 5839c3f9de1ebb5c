/*
 * Writes Cloudant documents straight into the app's stores, as replication would, then reads them
 * back through the application's own accessors. The test checks that stream channels are filtered
 * by typ and ordered by pos, that a cover document without an attachment gives no bitmap, and that
 * a second consent save replaces the whole stored body instead of merging into it.
 */
package de.pelrivo.webapp.library.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.pelrivo.automotiveutils.models.ChannelModel;

import de.pelrivo.usercentrics.UserCentricsManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.velderix.android.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentStoreRulesTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void storesFilterByTypSortReplaceWholeBodiesAndGiveNoMissingAttachment() throws Exception {
        // getData: only the asked typ, ordered by the sort field (the Android Auto stream list)
        put(Constants.DATA_FILES_STORE_NAME, "B", entry("stream", 2));
        // "A" is stored after "B" so the expected order can only come from pos and not from
        // insertion. "P" has another typ and must be left out.
        put(Constants.DATA_FILES_STORE_NAME, "A", entry("stream", 1));
        put(Constants.DATA_FILES_STORE_NAME, "P", entry("podcast", 0));
        // Asks for the sub-channels of the first stream channel.
        List<ChannelModel> streams = app.getSubChannels(app, app.getStreamChannels(app).get(0));
        List<String> ids = new ArrayList<>();
        for (ChannelModel stream : streams)
            ids.add(stream.channelId);
        assertEquals(Arrays.asList("A", "B"), ids);

        // getAttachmentFromDoc: a cover document without an attachment gives no bitmap
        put(Constants.IMAGES_STORE_NAME, "cover", entry("image", 0));
        // The cover URL names a document id in the images store.
        streams.get(0).coverUrl = "cover";
        assertNull(app.getBitmapForChannel(app, streams.get(0)));

        // insertData replaces the whole body: each consent save overwrites the one before
        UserCentricsManager manager = UserCentricsManager.getInstance();
        manager.saveUserConsentForVendors(app, Collections.singletonMap("usercentrix_consent_44", true));
        manager.saveUserConsentForVendors(app, Collections.singletonMap("usercentrix_consent_92", false));
        // A new LocalDocumentStore on the same file reads what the manager wrote.
        Map<String, Object> stored = manager.getUserConsentForVendors(new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, Utils.getCloudantStoreFile(app)));
        // The returned map also carries the document id, which is removed before comparing bodies.
        stored.remove("id");
        assertEquals(Collections.singletonMap("usercentrix_consent_92", false), stored);
    }

    /**
     * Builds a body from typ and pos plus a URL made from both; for example, ("stream", 2) gives a
     * URL ending in "stream2".
     */
    private static Map<String, Object> entry(String typ, int pos) {
        Map<String, Object> body = new HashMap<>();
        body.put("typ", typ);
        body.put("pos", pos);
        body.put("mp3hq", "https://s.example.com/" + typ + pos);
        return body;
    }

    // as replication would put it
    private void put(String storeName, String id, Map<String, Object> body) throws Exception {
        DocumentRevision rev = new DocumentRevision(id);
        rev.setBody(DocumentBodyFactory.create(body));
        // create adds the first revision, so the id must not exist yet in that store.
        DocumentStore.getInstance(new File(Utils.getCloudantStoreFile(app), storeName)).database().create(rev);
    }
}
