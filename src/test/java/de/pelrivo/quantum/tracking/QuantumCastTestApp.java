package de.pelrivo.quantum.tracking;

import de.pelrivo.webapp.library.Collaborators;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app, started with a replicated baseCfg whose QuantumCast URLs point at a MockWebServer on
 * this machine (unqueued requests get 404). The stream config fetch runs on the calling thread.
 */
public class QuantumCastTestApp extends de.velderix.android.Application {
    public final MockWebServer server = new MockWebServer();

    @Override
    public void onCreate() {
        try {
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
            Map<String, Object> baseCfg = new HashMap<>();
            baseCfg.put("quantumAuthFullUrl", server.url("/config").toString());
            baseCfg.put("quantumAuthToken", "config-token");
            baseCfg.put("quantumEventSendFullUrl", server.url("/events").toString());
            baseCfg.put("quantumEventAuthToken", "events-token");
            Collaborators.putDoc(this, "data_files", "baseCfg", baseCfg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        super.onCreate();
    }
}
