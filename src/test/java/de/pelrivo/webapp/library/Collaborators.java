package de.pelrivo.webapp.library;

import android.content.Context;
import android.view.ViewGroup;

import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;

import de.pelrivo.webapp.library.interfaces.cmp.UsercentricsEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.OnePlusXTrackerEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTrackingImpl;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test help: recording collaborators in the Application's fields, and documents put into a store
 * the way replication would.
 */
public class Collaborators {

    public static List<String> install(Application app) {
        List<String> calls = new ArrayList<>();
        app.quantumCastTracker = new QuantumCastTrackingImpl() {
            public void pushNotificationEvent(Context context, NotificationEvent event, String notificationId) { calls.add("push " + event); }
            public void onAppForeground(Context context) { calls.add("foreground"); }
            public void onAppBackground(Context context) { calls.add("background"); }
            public void onNetworkAvailable() { calls.add("network"); }
            public void onNetworkUnavailable() { calls.add("no network"); }
            public void clean() { calls.add("clean quantumcast"); }
        };
        app.usercentrics = new UsercentricsEmptyImpl() {
            // The container's view id is recorded so a test can tell which container the first
            // layer was shown in.
            public void showFirstLayer(ViewGroup container) { calls.add("first layer in " + container.getId()); }
            public void clean() { calls.add("clean usercentrics"); }
        };
        app.firebase = new FirebaseAnalyticsEmptyImpl() {
            public void clean() { calls.add("clean firebase"); }
        };
        app.onePlusXTracker = new OnePlusXTrackerEmptyImpl() {
            public void clean() { calls.add("clean 1plusx"); }
        };
        return calls;
    }

    public static void putDoc(Context context, String storeName, String id, Map<String, Object> body) throws Exception {
        // Creates a new revision from the id alone, so the document gets that exact id in the
        // store.
        DocumentRevision rev = new DocumentRevision(id);
        rev.setBody(DocumentBodyFactory.create(body));
        // The store sits in a folder named by storeName under the app's Cloudant store directory.
        DocumentStore.getInstance(new File(Utils.getCloudantStoreFile(context), storeName)).database().create(rev);
    }
}
