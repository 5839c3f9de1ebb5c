package de.pelrivo.webapp.library.web.jscalls;

import android.util.Log;
import android.webkit.WebView;

/**
 * Calls JavaScript functions of the web front end. It exists only while a WebView is attached, so
 * getInstance() is null otherwise.
 */
public class JavaScriptDispatcher {
    private static final String TAG = JavaScriptDispatcher.class.getSimpleName();
    private static JavaScriptDispatcher theInstance;

    private final WebView webView;

    private JavaScriptDispatcher(WebView webView) {
        this.webView = webView;
    }

    public static JavaScriptDispatcher getInstance() {
        return theInstance;
    }

    public static void attach(WebView webView) {
        theInstance = new JavaScriptDispatcher(webView);
    }

    public static void detach() {
        theInstance = null;
    }

    /**
     * Calls the page's function named jsCallbackName with the consents JSON object as its argument.
     */
    public void dispatchUsercentricsConsentsCallback(String jsCallbackName, String consentsJson) {
        Log.d(TAG, "dispatchUsercentricsConsentsCallback :: " + jsCallbackName);
        webView.evaluateJavascript(jsCallbackName + "(" + consentsJson + ");", null);
    }
}
