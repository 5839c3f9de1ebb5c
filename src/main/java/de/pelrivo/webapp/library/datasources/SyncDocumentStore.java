package de.pelrivo.webapp.library.datasources;

import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one Cloudant document store, the folder storeName under storesDir. The stores are filled
 * by replication.
 */
public class SyncDocumentStore {
    private static final String TAG = "SyncDocumentStore";

    protected DocumentStore documentStore;

    public SyncDocumentStore(String storeName, File storesDir) {
        try {
            documentStore = DocumentStore.getInstance(new File(storesDir, storeName));
        } catch (DocumentStoreNotOpenedException e) {
            Log.e(TAG, "Could not open store " + storeName, e);
        }
    }

    /**
     * The document body with its id under "id", or null when the document is missing or deleted.
     */
    public Map<String, Object> getDoc(String docId) {
        try {
            DocumentRevision rev = documentStore.database().read(docId);
            return rev.isDeleted() ? null : toMap(rev);
        } catch (DocumentNotFoundException | DocumentStoreException e) {
            Log.d(TAG, "getDoc :: " + docId + " not found");
            return null;
        }
    }

    /**
     * {"data": [...]}: the documents whose "typ" is type, each with "id", ordered by the sort
     * entries ({field: "asc"|"desc"}). A skip or limit of 0 means none.
     */
    public Map<String, Object> getData(String type, int skip, int limit, List<Map> sort) {
        List<FieldSort> fieldSorts = new ArrayList<>();
        List<FieldSort> indexFields = new ArrayList<>();
        indexFields.add(new FieldSort("typ"));
        String indexName = "typ";
        for (Map<String, String> sortBy : sort) {
            for (Map.Entry<String, String> entry : sortBy.entrySet()) {
                fieldSorts.add(new FieldSort(entry.getKey(), "desc".equalsIgnoreCase(entry.getValue())
                        ? FieldSort.Direction.DESCENDING : FieldSort.Direction.ASCENDING));
                indexFields.add(new FieldSort(entry.getKey()));
                indexName += "_" + entry.getKey();
            }
        }
        Map<String, Object> query = new HashMap<>();
        query.put("typ", type);
        List<Map<String, Object>> data = new ArrayList<>();
        try {
            // Cloudant Query sorts only on indexed fields
            documentStore.query().createJsonIndex(indexFields, indexName);
            // find gives null, not an empty result, when nothing matches
            QueryResult found = documentStore.query().find(query, skip, limit, null, fieldSorts);
            for (DocumentRevision rev : found == null ? new ArrayList<DocumentRevision>() : found) {
                data.add(toMap(rev));
            }
        } catch (QueryException e) {
            Log.e(TAG, "getData :: " + type, e);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    /**
     * The first attachment of the document, or null.
     */
    public Attachment getAttachmentFromDoc(String docId) {
        try {
            for (Attachment attachment : documentStore.database().read(docId).getAttachments().values()) {
                return attachment;
            }
        } catch (DocumentNotFoundException | DocumentStoreException e) {
            Log.d(TAG, "getAttachmentFromDoc :: " + docId + " not found");
        }
        return null;
    }

    private static Map<String, Object> toMap(DocumentRevision rev) {
        Map<String, Object> map = new HashMap<>(rev.getBody().asMap());
        map.put("id", rev.getId());
        return map;
    }
}
