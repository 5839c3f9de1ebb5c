package de.pelrivo.webapp.library;

import android.util.Log;

import de.pelrivo.webapp.library.interfaces.cmp.Usercentrics;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalytics;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTracking;

/**
 * Loads the implementations named by the interfaces' IMPL_CLASS_NAME constants, so this library has
 * no compile-time reference to them. Each loaded instance replaces the Application's default and is
 * initialized; a class that cannot be loaded leaves the default in place.
 */
public class DynamicLoader {
    private static final String TAG = DynamicLoader.class.getSimpleName();

    /**
     * The trackers come before the consent manager, whose stored consents are handed to them.
     */
    public static void loadImplClasses(Application app) {
        Object quantumCast = createInstance(QuantumCastTracking.IMPL_CLASS_NAME);
        if (quantumCast instanceof QuantumCastTracking) {
            app.quantumCastTracker = (QuantumCastTracking) quantumCast;
            app.quantumCastTracker.init(app);
        }

        Object firebase = createInstance(FirebaseAnalytics.IMPL_CLASS_NAME);
        if (firebase instanceof FirebaseAnalytics) {
            app.firebase = (FirebaseAnalytics) firebase;
            app.firebase.init(app);
        }

        Object usercentrics = createInstance(Usercentrics.IMPL_CLASS_NAME);
        if (usercentrics instanceof Usercentrics) {
            app.usercentrics = (Usercentrics) usercentrics;
            app.usercentrics.init(app);
        }
    }

    /**
     * The named class needs a public no-argument constructor. Any reflection failure is only
     * printed and gives null.
     */
    private static Object createInstance(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "loadImplClasses :: " + className + " not loaded");
            e.printStackTrace();
        }
        return null;
    }
}
