/*
 * Sets up a JavaScript-enabled WebView bridged through JavaScriptDispatcher, registers the
 * connectivity receiver, loads the front-end URL read from the locally stored base configuration
 * document, and shows the consent first layer. onStart and onStop notify the Application, push and
 * tracking modules as the app enters the foreground and the background. onDestroy undoes the
 * receiver registration and the JavaScript bridge that onCreate set up.
 */
package de.pelrivo.webapp.library.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.DatabaseConfig;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The launcher: the web front end in a WebView, and the app's parts that follow the main activity.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewGroup rootContainer = findViewById(R.id.root_container);

        webView = findViewById(R.id.web_view);
        // JavaScript is enabled before the dispatcher attaches and before any page loads, so the
        // first page already runs with scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        JavaScriptDispatcher.attach(webView);

        // Stays registered for the activity's whole lifetime; onDestroy unregisters the same
        // getConnectionHelper object.
        registerReceiver(Application.getConnectionHelper(), Application.getConnectionIntentFilter());

        // The front end's address comes with the replicated baseCfg document; without it nothing
        // is loaded.
        Map<String, Object> baseCfg = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, Utils.getCloudantStoreFile(this)).getDoc(DatabaseConfig.BASE_CONFIG_DOC_ID);
        // isNotEmpty below rejects both the null from a missing document and an empty value.
        String frontendUrl = baseCfg == null ? null : SubCommandInterface.convertToString(baseCfg.get("frontendURL"));
        Log.d(TAG, "onCreate :: frontendURL = " + frontendUrl);
        if (StringUtils.isNotEmpty(frontendUrl)) {
            webView.loadUrl(frontendUrl);
        }

        // Runs after the layout is inflated, so the consent layer can be placed into the root
        // container.
        Application.getInstance().getUsercentrics().showFirstLayer(rootContainer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Application.getInstance().onMainActivityStarted();
        BreakingPush.getInstance().onMainActivityStart();
        // Each foreground call is matched by onAppBackground in onStop, so the tracker gets
        // balanced pairs of calls.
        Application.getInstance().getQuantumCastTracker().onAppForeground(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Application.getInstance().onMainActivityStopped();
        Application.getInstance().getQuantumCastTracker().onAppBackground(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy undoes onCreate's registration while the activity
        // is still alive.
        unregisterReceiver(Application.getConnectionHelper());
        JavaScriptDispatcher.detach();
        super.onDestroy();
    }
}
