package de.pelrivo.webapp.library.datasources;

import android.util.Log;

import com.cloudant.sync.documentstore.Database;
import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;

import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;

/**
 * The app's own read-write store (local_data).
 */
public class LocalDocumentStore extends SyncDocumentStore {
    private static final String TAG = "LocalDocumentStore";

    public LocalDocumentStore(String storeName, File storesDir) {
        super(storeName, storesDir);
    }

    /**
     * Creates the document, or replaces the whole body of the existing one. Numbers are stored as
     * Double, as JSONUtils parses them.
     */
    public void insertData(String json, String docId) {
        try {
            Database database = documentStore.database();
            DocumentRevision current = database.contains(docId) ? database.read(docId) : null;
            // A deleted document gets a new revision through create
            DocumentRevision rev = current == null || current.isDeleted() ? new DocumentRevision(docId) : current;
            rev.setBody(DocumentBodyFactory.create(JSONUtils.JSONToMap(json)));
            if (rev == current)
                database.update(rev);
            else
                database.create(rev);
        } catch (Exception e) {
            Log.e(TAG, "insertData :: " + docId, e);
        }
    }

    public DocumentStore getDocumentStore() {
        return documentStore;
    }
}
