/*
 * Runs CameraFragment inside a plain FragmentActivity under Robolectric's native graphics, where
 * CameraX finds no camera. The first test checks that capture, the lens switch, tap to focus and
 * pinch zoom are wired even though no camera is bound, and it detects the failed capture through
 * an "onError" message under the "Fragment" log tag. The second test checks that the crop helper
 * rewrites a saved JPEG to the requested ratio.
 */
package de.pelrivo.webapp.library.fragments;

import static de.pelrivo.webapp.library.player.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.FragmentActivity;

import com.google.common.util.concurrent.ListenableFuture;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.CropImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFragmentTest {
    /**
     * A fresh activity is set up for each test instance.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void showsThePreviewAndWiresCaptureSwitchFocusAndZoom() throws Exception {
        CameraFragment fragment = CameraFragment.getInstance("16:9");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        PreviewView preview = view.findViewById(R.id.viewFinder);
        // a press before CameraX has answered finds no use case to capture with
        view.findViewById(R.id.camera_capture_button).performClick();
        // CameraX starts, and finds no camera to bind the use cases to
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(activity);
        // waitFor idles the main looper until the provider future completes, so the fragment's
        // reaction to the provider has run.
        waitFor(provider::isDone);
        // the lens switch binds them again
        assertTrue(view.findViewById(R.id.camera_switch_button).performClick());
        // Runs the rebinding that the switch posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.camera_capture_button).performClick();
        // The capture now has a use case, but with no camera it fails and logs onError.
        waitFor(() -> ShadowLog.getLogsForTag("Fragment").stream().anyMatch(log -> log.msg.startsWith("onError")));
        // tap to focus takes the press, so its release reaches the focus call
        assertTrue(preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        // with no camera bound, the release has nothing to focus
        assertFalse(preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0)));
        // the fragment is the pinch zoom's listener
        assertTrue(fragment.onScaleBegin(null));
    }

    @Test
    public void savedPhotoIsCroppedToTheRatioInPlace() throws Exception {
        // Kept in the activity's cache directory.
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 320×320 square, compressed as a JPEG.
            Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop writes back into the same file, so the file is decoded again afterwards.
        CropImageUtil.cropImageForCamera(Uri.fromFile(photo), activity, "16:9");
        Bitmap cropped;
        try (FileInputStream in = new FileInputStream(photo)) {
            cropped = BitmapFactory.decodeStream(in);
        }
        // For 16:9 the full width of 320 is kept and the height becomes 320 × 9 / 16 = 180.
        assertEquals(320, cropped.getWidth());
        assertEquals(180, cropped.getHeight());
    }
}
