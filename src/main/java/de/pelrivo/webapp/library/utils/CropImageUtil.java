/*
 * Overwrites an image at a content URI with its largest centred crop of a requested aspect ratio.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops photos taken by the camera screen.
 */
public class CropImageUtil {
    private static final String TAG = "CropImageUtil";

    /**
     * Centre-crops the image to the aspect ratio, given as "width:height" (such as "16:9"), and
     * writes it back as JPEG into the same file.
     */
    public static void cropImageForCamera(Uri imageUri, Activity activity, String aspectRatio) {
        try {
            Bitmap bitmap;
            // The input is closed before the output to the same URI opens, so the whole image is
            // decoded first.
            try (InputStream in = activity.getContentResolver().openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            String[] ratio = aspectRatio.split(":");
            float target = Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // A 4000×3000 photo with "16:9" has ratio 1.33, below 1.78, so height becomes
            // round(4000 / 1.78) = 2250 and the crop starts 375 pixels down.
            if ((float) width / height > target) {
                width = Math.round(height * target);
            } else {
                height = Math.round(width / target);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
            try (OutputStream out = activity.getContentResolver().openOutputStream(imageUri)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            // Failures are only logged: a ratio without a colon, a zero second part (height rounds
            // to 0) or an undecodable image all end here.
            Log.e(TAG, "cropImageForCamera :: " + imageUri, e);
        }
    }
}
