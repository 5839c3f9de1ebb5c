package de.pelrivo.webapp.library.interfaces.cmp;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Consent management platform.
 */
public interface Usercentrics {

    /**
     * Fully qualified class name held as a string, so this module has no compile-time reference to
     * that class.
     */
    String IMPL_CLASS_NAME = "de.pelrivo.usercentrics.UsercentricsImpl";

    void init(Context context);

    boolean isEnabled();

    String getControllerId();

    /**
     * Shows the consent banner's first layer in the given container.
     */
    void showFirstLayer(ViewGroup container);

    /**
     * Reset
     */
    void clean();
}
