package com.zenritec.rave.ife.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.TextureView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.qrcode.QRCodeReader;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.view.VideoPlayer;

import java.io.IOException;
import timber.log.Timber;

/**
 * Owns one camera and at most one frame-processing thread. Camera, thread and running-state
 * changes are made under lock. The callback is cleared on release, so later camera or decode
 * events are dropped.
 */
public class CameraSource {

    private Context context;

    private final Object lock = new Object();

    private VideoPlayer camera;

    private float fps = 30.0f;

    private Point previewSize;

    /**
     * Requested preview size, passed to selectPreviewSize when the camera opens. The default is
     * 1024x768.
     */
    private int previewWidth = 1024;
    private int previewHeight = 768;

    private FrameProcessingRunnable frameProcessor;

    private final QRCodeReader reader = new QRCodeReader();

    private Thread processingThread;

    private Callback callback;

    private boolean running;

    private CameraSource() {
    }

    /**
     * Stops the camera and releases its resources.
     */
    public void release() {
        // The callback is cleared before teardown so that events arriving during shutdown find it
        // null and are ignored.
        callback = null;
        running = false;
        synchronized (lock) {
            stopPreview();
            frameProcessor.verifyTerminated();
            if (camera != null) {
                camera.stop();
                camera = null;
            }
        }
    }

    /**
     * Returns true if the camera is acquired and is actually running, false otherwise.
     */
    public boolean isRunning() {
        return running;
    }

    public void stopPreview() {
        synchronized (lock) {
            running = false;
            // The worker must be told to stop and woken before join(). If it were still waiting
            // for a frame, join() would block forever.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    // Wait for the thread to complete to ensure that we can't have multiple
                    // threads executing at the same time (which could happen if the preview
                    // were started again shortly afterwards).
                    processingThread.join();
                } catch (InterruptedException e) {
                    Timber.d("Frame processing thread interrupted on release.");
                }
                // Cleared so that a later start() creates a fresh thread.
                processingThread = null;
            }

            // clean up preview
            if (camera != null) {
                camera.stopPreview();

                try {
                    // A failure here is only logged, so stopPreview() never throws for it.
                    camera.setTextureView(null);
                } catch (Exception e) {
                    Timber.i(e, "Failed to clear camera preview");
                }
            }
        }
    }

    /**
     * Scales the preview to cover the whole view and rotates it 90 degrees. Width and height are
     * swapped in the buffer rect for that rotation. With a 1024x768 preview and a 1080x1920 view,
     * the scale is max(1080/1024, 1920/768) = 2.5.
     */
    private void configureTransform(TextureView textureView, int viewWidth, int viewHeight) {
        if (textureView == null) {
            return;
        }

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, getPreviewHeight(), getPreviewWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        float scale = Math.max(
                (float) viewWidth / getPreviewWidth(),
                (float) viewHeight / getPreviewHeight());

        // Using max rather than min makes the preview fill the view, cropping the overflow instead
        // of leaving bars.
        matrix.postScale(scale, scale, centerX, centerY);
        matrix.postRotate(90, centerX, centerY);

        textureView.setTransform(matrix);
    }

    /**
     * The preview size chosen for the camera, together with an optional alternate size.
     */
    public static class PreviewSize {

        private Point size;
        private Point alternateSize;

        /**
         * Copies are kept so later changes to the caller's points have no effect. The alternate
         * size may be null.
         */
        PreviewSize(Point size, Point alternateSize) {
            this.size = new Point(size.x, size.y);
            if (alternateSize != null) {
                this.alternateSize = new Point(alternateSize.x, alternateSize.y);
            }
        }

        Point getSize() {
            return size;
        }

        Point getAlternateSize() {
            return alternateSize;
        }
    }

    //==============================================================================================
    // Builder
    //==============================================================================================

    /**
     * Builder for configuring and creating an associated camera source.
     */
    public static class Builder {
        private CameraSource source = new CameraSource();

        /**
         * Creates a camera source builder with the supplied context.
         */
        public Builder(Context context) {

            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            source.context = context;
        }

        /**
         * Sets the requested frame rate in frames per second. Default: 30.
         */
        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            source.fps = fps;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {

            // Each side must be in 1..1,000,000.
            final int MAX = 1000000;
            if ((width <= 0) || (width > MAX) || (height <= 0) || (height > MAX)) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            source.previewWidth = width;
            source.previewHeight = height;
            return this;
        }

        /**
         * Creates an instance of the camera source.
         */
        public CameraSource build() {
            // Every source gets its frame processor here. release() and stopPreview() dereference
            // it, so only built instances may be used.
            source.frameProcessor = source.new FrameProcessingRunnable();
            return source;
        }
    }

    public interface Callback {

        void onCameraFailed();

        void onCameraStarted();

        void onBarcodeDetected(String code);
    }

    /**
     * Both preview dimensions are 0 while no camera is open.
     */
    public int getPreviewWidth() {
        return (camera == null) ? 0 : camera.getPreviewWidth();
    }

    public int getPreviewHeight() {
        return (camera == null) ? 0 : camera.getPreviewHeight();
    }

    /**
     * Starts the preview on the given view and begins processing frames.
     */
    public CameraSource start(TextureView surface) throws IOException {
        // Requires the camera to have been opened through whenCameraReady(); until then this
        // throws IOException.
        synchronized (lock) {
            if (camera == null) {
                throw new IOException("Camera cannot be started, because it is not yet created!");
            }

            running = true;
            camera.setTextureView(surface);
            camera.setFrameListener(frameProcessor);
            processingThread = new Thread(frameProcessor);
            // Must come before the thread starts. After stopPreview() the flag is false, and run()
            // would return at once.
            frameProcessor.setActive(true);
            processingThread.start();
            return this;
        }
    }

    public void adjustTransform(TextureView textureView, int viewWidth, int viewHeight) {
        if (DeviceUtils.isTablet(context)) {
            if (camera instanceof Camera2Source) {
                int sensorOrientation = ((Camera2Source) camera).getSensorOrientation();

                if (sensorOrientation == 90) {
                    configureTransform(textureView, viewWidth, viewHeight);
                }
            }
        }
    }

    public void setPreviewHeight(int height) {
        if (camera != null) {
            camera.setPreviewHeight(height);
        }
    }

    public void updateOrientation(int orientation, TextureView textureView) {
        if (DeviceUtils.isTablet(context)) {
            if (camera instanceof Camera1Source) {
                camera.setDisplayOrientation(orientation);
            } else if (camera instanceof Camera2Source) {
                // Maps 0 to 180, 90 to 90, 180 to 0 and 270 to 90.
                textureView.setRotation(Math.abs(orientation - 180));
            }
        }
    }

    /**
     * The camera field is set only after the size and frame rate are configured in onCameraOpened.
     * If selectPreviewSize fails, the field stays null and onCameraFailed is reported.
     */
    private void startCamera(final Callback callback) {
        this.callback = callback;
        VideoPlayer toCreate = CompatUtils.createCamera(context);

        if (toCreate == null) {
            throw new RuntimeException("Could not find requested camera.");
        }

        toCreate.openCamera( new CameraSourceBase.CameraListener(){

            @Override
            public void onCameraFailed() {
                if (CameraSource.this.callback != null) {
                    CameraSource.this.callback.onCameraFailed();
                }
            }

            /**
	         * Invoked when the camera has been opened; configures the preview size and frame
	         * rate and reports whether the camera could be started.
	         *
	         * @param camera the instance of the camera
	         */
	        @Override
	        public void onCameraOpened(VideoPlayer camera) {
                PreviewSize previewSize = camera.selectPreviewSize(context, previewWidth, previewHeight);
                if (previewSize == null) {
                    if (CameraSource.this.callback != null)
                        CameraSource.this.callback.onCameraFailed();

                    return;
                }

                Point alternateSize = previewSize.getAlternateSize();

                CameraSource.this.previewSize = previewSize.getSize();

                camera.setFrameRate(fps);

                camera.configureSize(context, alternateSize, CameraSource.this.previewSize);

                CameraSource.this.camera = camera;

                if (CameraSource.this.callback != null) {
                    CameraSource.this.callback.onCameraStarted();
                }
            }
        });
    }

    /**
     * If a camera already exists, the given callback is run at once on this thread while holding
     * lock. It is not stored.
     */
    public void whenCameraReady(final Callback callback) {
        synchronized (lock) {
            if (camera == null) {
                startCamera(callback);
            } else {
                callback.onCameraStarted();
            }
        }
    }

    /**
     * Waits for frames from the camera, decodes them and reports the first barcode found.
     */
    public class FrameProcessingRunnable implements Runnable {

        /**
         * This is a separate monitor from the outer lock. It guards active and pendingFrame.
         */
        private final Object lock = new Object();

        private boolean active = true;

        private BinaryBitmap pendingFrame;

        @SuppressLint("Assert")
        void verifyTerminated() {
            assert (processingThread.getState() == Thread.State.TERMINATED);
        }

        /**
         * Overwrites any frame not yet taken, so only the newest frame is decoded.
         */
        void setPendingFrame(BinaryBitmap frame) {
            synchronized (lock) {
                pendingFrame = frame;
                lock.notifyAll();
            }
        }

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                BinaryBitmap frame;
                synchronized (lock) {
                    // Wait for the next frame to be received from the camera.
                    while (active && (pendingFrame == null)) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Timber.i(e, "Frame processing loop terminated.");
                            return;
                        }
                    }

                    if (!active) {
                        // Exit the loop once processing has been stopped, so that no frame is
                        // decoded after stopPreview() has been called.
                        return;
                    }

                    // Taken under the monitor, so a frame set meanwhile is kept for the next round.
                    frame = pendingFrame;
                    pendingFrame = null;
                }

                try {
                    Result code;
                    if (frame != null) {
                        code = reader.decode(frame);
                    } else {
                        code = null;
                    }

                    if (code != null) {
                        String text = code.getText();

                        if (callback != null) {
                            callback.onBarcodeDetected(text);
                        }

                        // The thread ends after the first decoded barcode. No more frames are
                        // decoded until start() is called again.
                        return;
                    }
                } catch (Throwable ex) {
                    // a failed decode falls through to requesting the next frame
                }

                // Asks a Camera1Source for the next preview frame after an empty or failed decode.
                // Other camera types are not asked here.
                if (camera instanceof Camera1Source) {
                    ((Camera1Source) camera).requestPreviewFrame();
                }
            }
        }
    }

}
