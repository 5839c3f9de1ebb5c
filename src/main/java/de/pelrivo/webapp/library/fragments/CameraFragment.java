/*
 * Shows a CameraX preview inside a fragment and saves a full-quality photo when the capture button
 * is tapped. It then hands the saved file to CropImageUtil together with the aspect ratio taken
 * from the fragment arguments. getInstance gives out one shared instance with fresh arguments, and
 * onViewCreated looks up the views, resets to the back lens and calls startCamera. startCamera
 * binds preview, capture and analysis use cases once the camera provider is ready. Touches on the
 * preview drive tap-to-focus, a double-tap zoom toggle and pinch zoom, which all act on the camera
 * and cameraInfo fields that startCamera fills later on the main thread.
 */
package de.pelrivo.webapp.library.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.CropImageUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraFragment extends Fragment implements ScaleGestureDetector.OnScaleGestureListener  {

    private static final String TAG = "Fragment";

    private PreviewView previewView;

    private ImageCapture imageCapture;
    private Preview preview;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private CameraInfo cameraInfo;

    /**
     * Records which lens the selector requires; the switch button flips this and rebuilds
     * cameraSelector to match.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private ImageView takePhoto, switchCamera;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Shared across getInstance calls, so fields such as lensFacing and the tap counters keep
     * their values between uses of the fragment.
     */
    private static CameraFragment instance = null;

    private Context context;

    private String aspectRatio;

    private ImageAnalysis imageAnalysis;


    /**
     * Creates the shared instance on first use, and on every call replaces its arguments with a
     * new bundle holding only the given aspect ratio.
     */
    public static CameraFragment getInstance(String aspectRatio){
        if(instance == null){
            instance = new CameraFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putString("aspectRatio",aspectRatio);
        instance.setArguments(bundle);
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        context = getContext();
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        return layoutInflater.inflate(R.layout.camera_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        previewView = view.findViewById(R.id.viewFinder);
        takePhoto = view.findViewById(R.id.camera_capture_button);
        switchCamera = view.findViewById(R.id.camera_switch_button);
        Bundle bundle = getArguments();
        if(bundle != null){
            aspectRatio = bundle.getString("aspectRatio");
        }


        // Starts on the back lens, also when the reused instance was left on the front one.
        lensFacing = CameraSelector.LENS_FACING_BACK;
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        startCamera();
        setFocusEnable();
        enableButtonClick();
    }

    /**
     * Each call waits for the provider, builds new capture, analysis and preview use cases,
     * unbinds whatever was bound and binds the new set to this fragment's lifecycle with the
     * current cameraSelector; the lens switch relies on this to move to the other camera. The
     * listener runs on the main executor, and any failure is only printed.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> {
            try {
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .build();

                imageAnalysis = new ImageAnalysis.Builder().build();
                cameraProvider = cameraProviderFuture.get();
                preview = new Preview.Builder().build();

                cameraProvider.unbindAll();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
                cameraInfo = camera.getCameraInfo();

            } catch(Exception e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(context));
    }


    private void takeImage(){
        // No capture until the provider listener has created the use case.
        if (imageCapture == null) {
            return;
        }
        // The name is the capture time in milliseconds plus _copy.jpg, so each capture writes a
        // new file in the app's external pictures folder.
        File photoFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_copy.jpg");
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {

                        // Runs on the main executor after the JPEG is written; the crop step gets
                        // the file's Uri and the stored aspect ratio.
                        CropImageUtil.cropImageForCamera(Uri.fromFile(photoFile),getActivity(), aspectRatio);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException error) {
                        Log.d(TAG, "onError: " + error);
                    }
                });

    }

    private void enableButtonClick() {

        takePhoto.setOnClickListener(v ->{
            takeImage();
        });

        // lensFacing and the selector must change together, because startCamera reads only
        // cameraSelector.
        switchCamera.setOnClickListener(view -> {
            if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
                cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();
            } else {
                lensFacing = CameraSelector.LENS_FACING_BACK;
                cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
            }
            startCamera();
        });

    }

    private void setFocusEnable() {
        // Created once per view setup and captured by the listener, it remembers whether the last
        // double tap zoomed in, so the next one zooms back out.
        AtomicBoolean zoomState = new AtomicBoolean(false);
        previewView.setOnTouchListener((view, event) -> {

            scaleGestureDetector.onTouchEvent(event);

            if(event.getAction() == MotionEvent.ACTION_DOWN){
                // Consuming the down event makes the view deliver the matching up event to this
                // listener.
                return true;
            }

            // Until a camera is bound there is nothing to focus or zoom.
            if(event.getAction() == MotionEvent.ACTION_UP && camera != null){
                // Tap coordinates are in view pixels, so the factory is sized to the preview view
                // to map them onto the camera surface.
                MeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(previewView.getWidth(), previewView.getHeight());
                MeteringPoint point = factory.createPoint(event.getX(), event.getY());

                FocusMeteringAction action = new FocusMeteringAction.Builder(point,  FocusMeteringAction.FLAG_AF)
                        .build();

                camera.getCameraControl().startFocusAndMetering(action);

                //Double Tap Zoom
                setCameraDoubleTapZoom(zoomState);
                return true;
            }

            return false;
        });
    }

    //Double Tap Zoom
    private void setCameraDoubleTapZoom(AtomicBoolean zoomState) {
        // clickCount and startTime carry taps across calls: with a first tap at 1000 ms and a
        // second at 1300 ms, the 300 ms gap is within MAX_DURATION, so zoom toggles and the count
        // returns to 0; a second tap at 1700 ms instead starts a new pair, with count 1 and
        // startTime 1700.
        clickCount++;
        if (clickCount == 1) {
            startTime = System.currentTimeMillis();     //record first click time
        } else if (clickCount == 2) {
            long duration = System.currentTimeMillis() - startTime;
            if (duration <= MAX_DURATION) {     //double click events
                // Until the camera has published a zoom state, the double tap is counted but
                // changes nothing.
                if (cameraInfo.getZoomState().getValue() != null) {
                    if (!zoomState.get()) { //zoomState --> atomicboolean for caching zoom condition
                        // Zooming in goes to half the maximum ratio, e.g. 4x when the maximum is
                        // 8x; the next double tap returns to 1x.
                        camera.getCameraControl().setZoomRatio(cameraInfo.getZoomState().getValue().getMaxZoomRatio() / 2);
                        zoomState.set(true);
                    } else {
                        camera.getCameraControl().setZoomRatio(1);
                        zoomState.set(false);
                    }
                }
                clickCount = 0;     // after processing double clicks, zero the count
            } else {
                clickCount = 1;     //reset count number
                startTime = System.currentTimeMillis();
            }
        }
    }

    int clickCount = 0;
    long startTime;
    public static final int MAX_DURATION = 500;     //click interval time 500ms

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if(cameraInfo != null && cameraInfo.getZoomState().getValue() != null){
            float currentZoomRatio = cameraInfo.getZoomState().getValue().getZoomRatio();
            float delta = detector.getScaleFactor();
            // Multiplies the current ratio by this step's factor, e.g. 2.0 times 1.1 gives 2.2, so
            // successive steps compound.
            camera.getCameraControl().setZoomRatio(currentZoomRatio * delta);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report onScale calls for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
