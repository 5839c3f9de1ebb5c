/*
 * Starts the app under Robolectric in Android's order: first the manifest's Application, then the
 * launcher activity found through the package's launch intent. It then prints the view tree of
 * every root window and renders all of them into one bitmap. The activity's decor view is drawn
 * first. Each other root window is drawn on top of it, over a dim layer and centred. The PNG is
 * written next to the resource apk that Robolectric's test_config.properties names.
 */
package de.velderix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as the host:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Android's order: the manifest's Application (created by Robolectric), then the launcher activity
 * the manifest names. Prints the views of each window on the screen and writes app-start.png into
 * the build folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so this line would then fail with a NullPointerException before anything is printed.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the decor view is
        // attached and laid out with real sizes before it is measured and drawn below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher activity: " + launcher.getName());

        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        // Android refuses a zero width or height here, so a decor view that was never laid out
        // makes this throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // the windows over it (the consent banner), dimmed behind and centred as dialogs are
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View window = WindowManagerGlobal.getInstance().getRootView(name);
            // Identity comparison skips the activity's own decor view, which is already on the
            // canvas.
            if (window != screen) {
                print(window, "");
                // 0x99000000 is black with alpha 0x99 (153 of 255, about 60 %), laid over
                // everything drawn so far.
                canvas.drawColor(0x99000000);
                canvas.save();
                // For example, a 1080x1920 screen and a 900x600 window give an offset of (90,
                // 660). Dividing by 2f keeps half pixels when a difference is odd. save and
                // restore stop the shift from carrying over to the next window.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        Properties config = new Properties();
        try (InputStream in = AppStart.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            // If the resource is not on the classpath, in is null and load throws a
            // NullPointerException.
            config.load(in);
        }
        File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // getResourceEntryName throws Resources.NotFoundException for an id that has no resource
        // entry, such as one from View.generateViewId.
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // One line per view, such as "FrameLayout @content 1080x1920", with a TextView's text
        // appended in quotes.
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight() + text);
        // Depth-first, with children printed in index order and indented two more spaces than
        // their parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
