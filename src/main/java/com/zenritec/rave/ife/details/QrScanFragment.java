/*
 * Runs the camera preview that reads QR codes for pairing and passes each detected code, or a
 * request for manual code entry, to the parent fragment. Camera start waits on the TextureView
 * surface: onSurfaceTextureAvailable, or onResume when the surface already exists, calls
 * requestCameraPermission, which leads to startCamera. Starting takes two passes through
 * updatePreviewSize: the first resizes the view to the camera's preview size, and the next one
 * starts the camera on the resized surface. onPause and surface destruction release the camera and
 * restore the view's original size. On tablets an orientation sensor locks the activity to the
 * current landscape side and rotates the preview to match.
 */
package com.zenritec.rave.ife.details;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.zenritec.rave.ife.camera.CameraSource;
import com.zenritec.rave.ife.ui.fragment.TransitionFragment;
import com.zenritec.rave.ife.util.FontHelper;
import com.zenritec.rave.ife.util.OrientationSensor;
import com.zenritec.rave.ife.view.CameraOverlay;
import com.zenritec.rave.ife.view.RaveButton;

import java.io.IOException;
import timber.log.Timber;

/**
 * Fragment that does scan for QR codes
 */
public class QrScanFragment extends TransitionFragment implements TextureView.SurfaceTextureListener, OrientationSensor.OrientationListener {
    /**
     * Interface element for callbacks
     */
    public interface QrScanListener {
        /**
         * When the scan result is available
         *
         * @param result the result
         * @param fromQr is the result from qr code or text input
         */
        void onScanResult(String result, boolean fromQr);

        /**
         * When switching to pair with code
         */
        void onEnterCodeRequested();
    }

    private TextureView textureView;
    private View dimmer;
    private CameraOverlay overlay;

    /**
     * Listener for the button and scan
     */
    private QrScanListener listener;
    /**
     * Surface size from onSurfaceTextureAvailable. It is used as the requested preview size and
     * restored by releaseCamera.
     */
    private int viewWidth;
    private int viewHeight;
    private RaveButton qrButton;
    /**
     * Current preview size. It starts at the surface size and then follows the camera's actual
     * size, adjusted for portrait in updatePreviewSize.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Null when no camera is held. It is created in startCamera and nulled by releaseCamera.
     */
    private CameraSource camera;

    /**
     * Has the camera permission been requested during this run.
     * On a later request without the permission the denial is reported directly.
     */
    private boolean permissionRequested = false;
    /**
     * Sensor for getting the orientation for landscape/portrait
     */
    private OrientationSensor orientationSensor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ra_fragment_pairing_qr_scan, container, false);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The parent fragment must implement QrScanListener, otherwise attaching throws a
        // RuntimeException.
        if (getParentFragment() instanceof QrScanListener) {
            listener = (QrScanListener) getParentFragment();
        } else {
            throw new RuntimeException(getParentFragment().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void requestCameraPermission() {
        int permissionStatus = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        try {
            String[] permissions = {Manifest.permission.CAMERA};
            // When permission is already granted, the camera starts right away without a dialog.
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else if (!permissionRequested) {
                permissionRequested = true;
                Timber.w("Camera permission is not granted. Requesting permission");
                requestPermissions(permissions, 2);
            } else {
                onRequestPermissionsResult(2, permissions, new int[0]);
            }
        }
        catch (Exception e) {
            // Any exception while checking permission or starting the camera ends in the same
            // camera error toast.
            Timber.v(e, "Exception while creating camera");
            onCameraError();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code used in requestCameraPermission is handled here; other codes go to
        // the superclass.
        if (requestCode != 2) {
            Timber.d("Got unexpected permission result: %d", requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as a denial, which is how the repeat-request path reports
        // one.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timber.d("Camera permission granted - initialize the camera source");
            startCamera();
        } else {
            Timber.e("Permission not granted: results len = %d Result code = %s", grantResults.length, (grantResults.length > 0 ? grantResults[0] : "(empty)"));
            onCameraError();
        }
    }

    /**
     * Releasing the camera instance and giving the original size to the textureView
     */
    private void releaseCamera() {
        if (textureView != null) {
            // Restores the view to the surface size recorded before any preview resizing.
            textureView.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startCamera() {
        // A held camera is reused. A new one asks for a preview the size of the surface, and the
        // overlay is sized from that same request.
        if (camera == null) {
            previewWidth = viewWidth;
            previewHeight = viewHeight;
            createCamera(previewWidth, previewHeight);
            setOverlaySize(previewWidth, previewHeight);
        }

        // The callback is registered on every call, including when the camera already existed.
        camera.whenCameraReady(new CameraSource.Callback() {
            @Override
            public void onCameraStarted() {
                updatePreviewSize();
            }

            @Override
            public void onBarcodeDetected(final String barcode) {
                // Detection runs on the frame-processing thread; the result is posted to the main
                // thread, where the fragments are changed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handleScannedCode(barcode);
                    }
                });
            }

            @Override
            public void onCameraFailed() {
                onCameraError();
            }
        });
    }

    /**
     * Initializing the overlay size
     */
    private void setOverlaySize(int previewWidth, int previewHeight) {
        int sideSize;
        // The overlay is a centered square of three quarters of the shorter side. For example, a
        // 1080x1920 preview gives 1080*3/4 = 810.
        if (previewWidth >= previewHeight) {
            sideSize = previewHeight * 3 / 4;
        } else {
            sideSize = previewWidth * 3 / 4;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sideSize, sideSize);

        params.gravity = Gravity.CENTER;
        overlay.setLayoutParams(params);
    }

    /**
     * Triggering the callback when the PIN is scanned
     *
     * @param pin the pin of the device
     */
    private void handleScannedCode(String pin) {
        // fromQr is passed as true. After onDetach the listener is null and the code is dropped.
        if (listener != null) {
            listener.onScanResult(pin, true);
        }
    }

    /**
     * Updating and correcting size of preview
     */
    private void updatePreviewSize() {
        try {
            // First pass: the camera's preview size differs from the current one, so the view is
            // resized to it. Android then calls onSurfaceTextureSizeChanged, which runs this
            // method again; by then the sizes match and the camera is started.
            if (camera.getPreviewWidth() != previewWidth || camera.getPreviewHeight() != previewHeight) {
                previewWidth = camera.getPreviewWidth();
                previewHeight = camera.getPreviewHeight();
                // In portrait with a landscape-shaped frame, the height is scaled by the frame's
                // aspect ratio. For example, 1280x720 gives (1280/720)*1280 = 2275.5, cast to
                // 2275. The same height is written to the camera, so the next comparison matches.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                        camera.getPreviewWidth() >= camera.getPreviewHeight()) {
                    previewHeight = (int) (((float) camera.getPreviewWidth() / (float) camera.getPreviewHeight()) * camera.getPreviewWidth());
                    camera.setPreviewHeight(previewHeight);
                }
                textureView.setLayoutParams(new FrameLayout.LayoutParams(previewWidth, previewHeight));
            } else if (!camera.isRunning()) {
                camera.start(textureView);
                dimmer.setVisibility(View.GONE);
            }
            // The transform is applied on every pass, so it follows each size change.
            camera.adjustTransform(textureView, previewWidth, previewHeight);
        } catch (IOException e) {
            e.printStackTrace();
            onCameraError();
        }
    }

    /**
     * Creating instance of the {@link CameraSource} object
     */
    private void createCamera(int requestedWidth, int requestedHeight) {
        // Built on the application context with the requested size and a requested rate of 15
        // frames per second.
        camera = new CameraSource.Builder(getActivity().getApplicationContext())
                .setRequestedPreviewSize(requestedWidth, requestedHeight)
                .setRequestedFps(15.0f)
                .build();
    }

    /**
     * Shows a message when the camera cannot be initialized
     */
    private void onCameraError() {
        Timber.e("Cannot initialize camera!");

        // This method only logs and shows a toast; the scan screen stays open.
        FontHelper.showToast(
                getString(R.string.android_message_camera_not_supported),
                getContext()
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        qrButton = view.findViewById(R.id.ra_pairing_qr_button);
        overlay = view.findViewById(R.id.ra_pairing_camera_overlay);
        dimmer = view.findViewById(R.id.ra_pairing_camera_dimmer);
        textureView = view.findViewById(R.id.ra_pairing_texture_view);

        // The orientation sensor is created only on tablets, so onOrientationChanged never fires
        // on phones.
        if (DeviceUtils.isTablet(getContext())) {
            orientationSensor = new OrientationSensor(getActivity(), SensorManager.SENSOR_DELAY_NORMAL, this);
        }
    }

    @Override
    public void onOrientationChanged(OrientationSensor.Orientation orientation) {
        // Only the two landscape values are handled; other orientations leave the activity and
        // preview unchanged.
        switch (orientation) {
            case REVERSED_LANDSCAPE:
                // Landscape reverse
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                if (camera != null) {
                    // The reversed landscape rotates the preview by 180 degrees; a normal
                    // landscape resets it to 0. This is skipped while no camera is held.
                    camera.updateOrientation(180, textureView);
                }
                break;
            case LANDSCAPE:
                // Landscape normal
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (camera != null) {
                    camera.updateOrientation(0, textureView);
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface size becomes the base for the camera request and for restoring the view.
        viewWidth = width;
        viewHeight = height;

        // Dim the preview until the camera has started
        dimmer.setVisibility(View.VISIBLE);

        requestCameraPermission();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself, after the camera
        // has been stopped.
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Update the preview size for the new surface size, once the camera exists
        if (width != 0 && height != 0 && camera != null) {
            updatePreviewSize();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here and cleared in onPause(), so surface callbacks stop after onPause().
        textureView.setSurfaceTextureListener(this);

        // The listener is set here and removed in onPause, so a press while paused is not
        // reported.
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEnterCodeRequested();
                }
            }
        });

        // Start the camera if the surface texture is already available
        dimmer.setVisibility(View.VISIBLE);
        // If the surface already exists, onSurfaceTextureAvailable will not fire again after
        // resuming, so the camera start is requested directly here.
        if (textureView.getSurfaceTexture() != null) {
            requestCameraPermission();
        }

        // The sensor runs only between onResume and onPause.
        if (orientationSensor != null) {
            orientationSensor.enable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the surface listener before the release keeps surface callbacks from restarting
        // the camera while paused.
        textureView.setSurfaceTextureListener(null);
        qrButton.setOnClickListener(null);
        // The camera is released on every onPause(). onResume() requests permission again, but
        // after a denial no second dialog is shown.
        releaseCamera();

        // Disabled with the camera, so a paused screen no longer changes the activity's
        // orientation.
        if (orientationSensor != null) {
            orientationSensor.disable();
        }
    }
}
