/*
 * Drives a back-facing camera through the camera2 API, showing its preview on a TextureView and
 * feeding frames to a FrameProcessingRunnable as ZXing binary bitmaps. openCamera opens the device
 * asynchronously and reports through CameraListener, and selectPreviewSize then picks an output
 * size. setFrameListener starts a background HandlerThread and builds a capture session whose
 * repeating request targets both the view's surface and an ImageReader. PreviewImageListener turns
 * the reader's images into bitmaps on that background thread. A one-permit semaphore keeps the
 * opening and closing of the device from overlapping. stopPreview tears down the session and
 * thread, and stop closes the device and reader.
 */
package com.zenritec.rave.ife.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zenritec.rave.ife.camera.CameraSource.PreviewSize;
import com.zenritec.rave.ife.view.VideoPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;

public class Camera2Source extends CameraSourceBase implements VideoPlayer {
  /**
   * findBackCameraId sets this for each camera it inspects. It ends with the orientation of the
   * last camera examined, which is the back camera when one is found.
   */
  private int sensorOrientation;
  private CameraDevice cameraDevice;
  private ImageReader imageReader;
  private CameraCaptureSession captureSession;
  private TextureView textureView;
  private CameraManager cameraManager;
  private CameraSource.FrameProcessingRunnable frameListener;
  /**
   * Held from the start of openCamera until a device state callback fires, and for the whole of
   * closeCamera.
   */
  private Semaphore cameraOpenCloseLock = new Semaphore(1);
  private HandlerThread backgroundThread;
  private Handler backgroundHandler;
  /**
   * The lower bound of the auto-exposure fps range. setFrameRate stores it truncated to an int.
   */
  private Integer frameRate = 30;
  /**
   * An empty callback. The repeating request takes one, but nothing is done per capture.
   */
  private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
  };
  /**
   * Static, so the JPEG fallback in selectPreviewSize changes the format for every instance.
   */
  private static int imageFormat = ImageFormat.YUV_420_888;

  public Camera2Source(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /**
   * Returns the first camera id whose lens faces back, or null. A CameraAccessException from
   * reading characteristics propagates to openCamera.
   */
  private String findBackCameraId(String[] cameraIds) throws CameraAccessException {
    for (String id : cameraIds) {
      CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
      Integer lensDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
      sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

      if (lensDirection != null && lensDirection == CameraMetadata.LENS_FACING_BACK) {
        return id;
      }
    }
    return null;
  }

  /**
   * Wraps each output size as a PreviewSize with no picture size.
   */
  private List<PreviewSize> toSizePairs(Size[] sizes) {
    List<PreviewSize> result = new ArrayList<PreviewSize>();

    for (Size size : sizes) {
      result.add(new PreviewSize(new Point(size.getWidth(), size.getHeight()), null));
    }

    return result;
  }

  @Override
  public PreviewSize selectPreviewSize(Context context, int width, int height) {
    try {
      // Needs the cameraDevice set by a completed openCamera. Returns null when the camera lists
      // no stream configuration or when any exception occurs, including one from selectPair.
      CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());
      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      if (map == null) {
        return null;
      }

      Size[] outputSizes = map.getOutputSizes(imageFormat);

      // When no size exists for YUV_420_888, JPEG is used instead, both for this size list and for
      // the ImageReader.
      if (outputSizes == null || outputSizes.length == 0) {
        imageFormat = ImageFormat.JPEG;
        outputSizes = map.getOutputSizes(imageFormat);
      }

      List<PreviewSize> sizePairs = toSizePairs(outputSizes);

      Point previewSize = selectPair(sizePairs, width, height).getSize();

      // The chosen size serves as both the preview size and the picture size.
      return new PreviewSize(previewSize, previewSize);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private void closeCamera() {
    try {
      // Waits for the lock without a timeout, so closing cannot overlap an open in progress. It
      // then closes the session, the device and the reader in that order, nulling each so a repeat
      // call does nothing.
      cameraOpenCloseLock.acquire();
      closeCaptureSession();
      if (cameraDevice != null) {
        cameraDevice.close();
        cameraDevice = null;
      }
      if (imageReader != null) {
        imageReader.close();
        imageReader = null;
      }
    } catch (InterruptedException e) {
      throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
    } finally {
      cameraOpenCloseLock.release();
    }
  }

  /**
   * Stops the repeating request and aborts pending captures before closing. A failure of either
   * step is ignored, so close still runs.
   */
  private void closeCaptureSession() {
    if (captureSession != null) {
      try {
        captureSession.stopRepeating();
      } catch (CameraAccessException e) {
      }
      try {
        captureSession.abortCaptures();
      } catch (CameraAccessException e) {
      }
      captureSession.close();
      captureSession = null;
    }
  }

  /**
   * Needs an opened device, a TextureView whose SurfaceTexture exists, a running background thread
   * and a size chosen by selectPair. The view surface and a two-image ImageReader at the selected
   * size both become outputs of one session. The repeating request starts only in onConfigured,
   * once the session exists. Any exception is printed, and no session is made.
   */
  private void createCaptureSession() {
    if (cameraDevice != null) {
      try {
        SurfaceTexture texture = textureView.getSurfaceTexture();

        assert texture != null;

        // We configure the size of default buffer to be the size of camera preview we want.
        texture.setDefaultBufferSize(getSelectedWidth(), getSelectedHeight());

        // This is the output Surface we need to start preview.
        Surface surface = new Surface(texture);

        imageReader = ImageReader.newInstance(getSelectedWidth(), getSelectedHeight(), imageFormat, 2);
        // Images reach PreviewImageListener on the background handler's thread.
        imageReader.setOnImageAvailableListener(new PreviewImageListener(), backgroundHandler);

        final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);


        builder.addTarget(surface);
        builder.addTarget(imageReader.getSurface());

        // With a null handler, the session state callbacks run on the calling thread's looper.
        cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
            new CameraCaptureSession.StateCallback() {
              @Override
              public void onConfigureFailed(CameraCaptureSession session) {
                Timber.e("Configuration failed");
              }

              @Override
              public void onConfigured(CameraCaptureSession session) {
                // The device may have been closed while the session was being configured. In that
                // case the session is not kept.
                if (cameraDevice != null) {
                  captureSession = session;
                  try {
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    // The auto-exposure range runs from frameRate to frameRate + 10, so 30 gives
                    // [30, 40].
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(frameRate, frameRate + 10));
                    CaptureRequest previewRequest = builder.build();
                    // Finally, we start displaying the camera preview.
                    captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
                  } catch (CameraAccessException | IllegalStateException e) {
                    e.printStackTrace();
                  }
                }
              }
            }, null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  private class PreviewImageListener implements ImageReader.OnImageAvailableListener {
    @Override
    public void onImageAvailable(ImageReader reader) {
      BinaryBitmap bitmap = null;
      Image image;
      // acquireLatestImage returns the newest image, discarding older ones, or null when none is
      // ready.
      if ((image = reader.acquireLatestImage()) != null) {
        // Plane 0 is the luminance plane for YUV_420_888. Its bytes are copied out, so the image
        // can be closed before decoding.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        int width = image.getWidth();
        int height = image.getHeight();
        // Rows are rowStride bytes apart, which may exceed the width. A JPEG plane reports 0.
        int rowStride = Math.max(image.getPlanes()[0].getRowStride(), width);

        // With rowStride 704 and width 640, the source reads the data as 704-byte rows and crops
        // the left 640 columns of each.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, width, height, false);
        bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // Closing returns the image's slot to the reader, which holds at most two images.
        image.close();

        if (frameListener != null) {
          frameListener.setPendingFrame(bitmap);
        }
      }
    }
  }

  public int getSensorOrientation() {
    return sensorOrientation;
  }

  /**
   * Creates the thread whose looper runs the image listener and the repeating-request callbacks.
   */
  private void startBackgroundThread() {
    backgroundThread = new HandlerThread("CameraBackground");
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }

  private void stopBackgroundThread() {
    try {
      if (backgroundThread != null) {
        // quitSafely lets queued messages finish, and join waits for the thread to end before the
        // handler is dropped.
        backgroundThread.quitSafely();
        backgroundThread.join();
      }
      backgroundThread = null;
      backgroundHandler = null;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void stopPreview() {
    // Leaves the device and the image reader open; stop closes those.
    frameListener = null;
    closeCaptureSession();
    stopBackgroundThread();
  }

  @Override
  public void setFrameRate(float rate) {
    // A rate of 30.9 becomes 30. It takes effect in the next session built by setFrameListener.
    frameRate = (int) rate;
  }

  @Override
  public void configureSize(Context context, Point pictureSize, Point previewSize) {
    // createCaptureSession sizes the outputs from the selection made by selectPair, so nothing is
    // applied here.
    return;
  }

  @Override
  public void setTextureView(TextureView textureView) {
    // The view is read only when a capture session is created.
    this.textureView = textureView;
  }

  @Override
  public void openCamera(final CameraListener listener) {
    String cameraId = null;
    try {
      cameraId = findBackCameraId(cameraManager.getCameraIdList());
      Timber.d("-------- found camera id = %s", cameraId);
    } catch (Exception e) {
    }

    // A failure while finding the camera leaves the id null and is reported through
    // onCameraFailed.
    if (TextUtils.isEmpty(cameraId)) {
      listener.onCameraFailed();
    } else {
      boolean locked = false;
      try {
        // Waits up to 2.5 s for the lock. A timeout or an openCamera exception is reported through
        // onCameraFailed, and a permit taken before the exception is returned.
        if (!(locked = cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))) {
          throw new RuntimeException("Time out waiting to lock camera opening.");
        }
        // Opening is asynchronous: the lock taken above is released by whichever state callback
        // fires. With a null handler, those callbacks run on the calling thread's looper.
        cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
          @Override
          public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            cameraOpenCloseLock.release();
            listener.onCameraOpened(Camera2Source.this);
          }

          @Override
          public void onDisconnected(CameraDevice camera) {
            cameraOpenCloseLock.release();
          }

          @Override
          public void onError(CameraDevice camera, int error) {
            cameraOpenCloseLock.release();
            // On error the device is closed and forgotten before the failure is reported.
            camera.close();
            cameraDevice = null;
            listener.onCameraFailed();
          }
        }, null);
      } catch (Exception e) {
        if (locked) {
          cameraOpenCloseLock.release();
        }
        listener.onCameraFailed();
      }
    }
  }

  @Override
  public void setFrameListener(CameraSource.FrameProcessingRunnable runnable) {
    frameListener = runnable;
    // The thread starts before the session, so backgroundHandler exists when the image listener
    // and the repeating request are registered.
    startBackgroundThread();
    createCaptureSession();
  }

  @Override
  public void stop() {
    // Clears the view before closing the device. The background thread is stopped by stopPreview,
    // not here.
    textureView = null;
    closeCamera();
  }

  @Override
  public void setDisplayOrientation(int degrees) {

  }
}
