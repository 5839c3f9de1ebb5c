package de.pelrivo.webapp.library.sync;

import android.content.Context;
import android.util.Log;

/**
 * Replication of the sync stores (data_files, images). No replication server or URL is part of
 * this app, so init only marks the start; the stores are filled by replication from outside.
 */
public class SyncManager {
    private static final String TAG = SyncManager.class.getSimpleName();

    public static void init(Context context) {
        Log.d(TAG, "init");
    }
}
