/*
 * Adapts the app's Usercentrics interface to the UserCentricsManager singleton: every method
 * except isEnabled forwards to it. init must run before the others, because it initializes the
 * manager with the context and then sets the Application singleton as the receiver of consent
 * callbacks.
 */
package de.pelrivo.usercentrics;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.cmp.Usercentrics;

/**
 * The consent module's Usercentrics, loaded by DynamicLoader through Usercentrics.IMPL_CLASS_NAME.
 * Delegates to UserCentricsManager, whose consents go to the Application.
 */
public class UsercentricsImpl implements Usercentrics {

    private static final String TAG = "Usercentrics-Impl";

    @Override
    public void init(Context context) {
        Log.d(TAG, "init");
        UserCentricsManager.getInstance().initialize(context);
        UserCentricsManager.getInstance().setConsentCallback(Application.getInstance());
    }

    @Override
    public boolean isEnabled() {
        // Reports enabled unconditionally; no manager state is checked.
        return true;
    }

    @Override
    public String getControllerId() {
        return UserCentricsManager.getInstance().getControllerId();
    }

    @Override
    public void clean() {
        UserCentricsManager.getInstance().clean();
    }

    @Override
    public void showFirstLayer(ViewGroup container) {
        // Passes the container's own context along, so callers only supply the view group.
        UserCentricsManager.getInstance().showUsercentricsFirstLayer(container, container.getContext());
    }
}
