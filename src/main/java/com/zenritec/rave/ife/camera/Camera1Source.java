/*
 * Drives a back-facing camera through the legacy android.hardware.Camera API and hands its preview
 * frames to a frame processor as ZXing binary bitmaps. openCamera must run first, because
 * selectPreviewSize, configureSize and setFrameListener all use the opened camera. configureSize
 * applies the chosen sizes, rotation and focus mode, then queues preview buffers. setFrameListener
 * registers a preview callback and starts the preview. Each frame reaches PreviewFrameListener,
 * which wraps it at the selected width and height and stores it as the pending frame of the
 * current FrameProcessingRunnable. stopPreview drops the listener and buffers, and stop releases
 * the camera.
 */
package com.zenritec.rave.ife.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zenritec.rave.ife.camera.CameraSource.PreviewSize;
import com.zenritec.rave.ife.view.VideoPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

@SuppressLint("deprecation")
public class Camera1Source extends CameraSourceBase implements VideoPlayer {
  /**
   * The requested focus mode. configureSize replaces it with the mode the camera reports after the
   * parameters are applied.
   */
  private String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
  private Camera camera;
  private CameraSource.FrameProcessingRunnable frameListener;
  /**
   * NV21 for every instance. createPreviewBuffer sizes buffers from its bits per pixel, and
   * configureSize sets it as the preview format.
   */
  private static int previewFormat = ImageFormat.NV21;
  /**
   * Maps each byte array from createPreviewBuffer to its wrapping ByteBuffer. Arrays hash and
   * compare by identity, so a lookup finds only that exact array.
   */
  private Map<byte[], ByteBuffer> callbackBuffers = new HashMap<>();
  private int cameraId;

  private class PreviewFrameListener implements Camera.PreviewCallback {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
      int width = getSelectedWidth();
      int height = getSelectedHeight();
      // Treats the leading width*height bytes, which hold the NV21 luminance plane, as a full
      // frame with no crop offset and no horizontal flip.
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
          0, 0, width, height, false);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

      // Only arrays made by createPreviewBuffer are in the map. For those, the wrapping buffer's
      // position and limit are reset.
      if (callbackBuffers.containsKey(data)) {
        callbackBuffers.get(data).clear();
      }

      // After stopPreview the listener is null and the frame is dropped.
      if (frameListener != null) {
        frameListener.setPendingFrame(bitmap);
      }
    }
  }

  /**
   * Pairs each supported preview size with the first picture size whose aspect ratio is within
   * 0.01. For example, preview 1280x720 (1.778) matches picture 1920x1080 (1.778) but not
   * 1600x1200 (1.333). A preview size with no match is left out.
   */
  private static List<PreviewSize> buildSizePairs(Camera camera) {
    Camera.Parameters parameters = camera.getParameters();

    List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
    List<Camera.Size> conventionalPreviewSizeList = parameters.getSupportedPictureSizes();
    List<PreviewSize> validPreviewSizes = new ArrayList<PreviewSize>();
    for (Camera.Size previewSize : previewSizeList) {
      float previewAspectRatio = (float) previewSize.width / previewSize.height;
      for (Camera.Size pictureSize : conventionalPreviewSizeList) {
        float pictureAspectRatio = (float) pictureSize.width / pictureSize.height;
        if (Math.abs(previewAspectRatio - pictureAspectRatio) < 0.01f) {
          validPreviewSizes.add(new PreviewSize(
              new Point(previewSize.width, previewSize.height),
              new Point(pictureSize.width, pictureSize.height)));
          break;
        }
      }
    }

    // When no preview size matched, every preview size is returned with a null picture size, which
    // configureSize then skips.
    if (validPreviewSizes.size() == 0) {
      Timber.w("No preview sizes have a corresponding same-aspect-ratio picture size");
      for (Camera.Size previewSize : previewSizeList) {
        validPreviewSizes.add(new PreviewSize(new Point(previewSize.width, previewSize.height), null));
      }
    }

    return validPreviewSizes;
  }

  /**
   * Turns the display rotation into degrees and subtracts it from the sensor orientation. The same
   * angle is applied to the on-screen preview and to the picture rotation parameter.
   */
  private void applyRotation(Context context, Camera.Parameters parameters) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = windowManager.getDefaultDisplay().getRotation();
    int degrees;
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
      // An unknown rotation value is logged and treated as 0.
      default:
        degrees = 0;
        Timber.e("Bad rotation value: %d", rotation);
    }

    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, cameraInfo);
    // Adding 360 keeps the result non-negative before the modulo. Sensor 90 with display 90 gives
    // (90 - 90 + 360) % 360 = 0, and sensor 0 with display 270 gives 90.
    int angle = (cameraInfo.orientation - degrees + 360) % 360;
    camera.setDisplayOrientation(angle);
    parameters.setRotation(angle);
  }

  private void queueCallbackBuffer(byte[] buffer) {
    camera.addCallbackBuffer(buffer);
  }

  /**
   * Sizes one NV21 frame at 12 bits per pixel plus one spare byte. For 640x480 that is
   * 640*480*12/8 + 1 = 460801 bytes.
   */
  private byte[] createPreviewBuffer(Point previewSize) {
    int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
    long sizeInBits = previewSize.y * previewSize.x * bitsPerPixel;
    int bufferSize = (int) Math.ceil(sizeInBits / 8.0) + 1;

    byte[] byteArray = new byte[bufferSize];
    ByteBuffer buffer = ByteBuffer.wrap(byteArray);
    // Confirms that wrap kept the same backing array, so the array given to the camera and the
    // stored ByteBuffer share memory.
    if (!buffer.hasArray() || (buffer.array() != byteArray)) {
      throw new IllegalStateException("Failed to create valid buffer for camera source.");
    }

    callbackBuffers.put(byteArray, buffer);
    return byteArray;
  }


  /**
   * Camera fps ranges are in frames per second times 1000, so the desired rate is scaled the same
   * way. Each range scores the distance to its minimum plus the distance to its maximum. At 30
   * fps, [15000, 30000] scores 15000 and [30000, 30000] scores 0. Ties keep the earlier range, and
   * an empty list gives null.
   */
  private int[] findClosestFpsRange(float desiredFps) {
    int desiredFpsScaled = (int) (desiredFps * 1000);

    int[] selectedFpsRange = null;
    int minDiff = Integer.MAX_VALUE;
    List<int[]> ranges = camera.getParameters().getSupportedPreviewFpsRange();
    for (int[] range : ranges) {
      int deltaMin = desiredFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
      int deltaMax = desiredFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
      int diff = Math.abs(deltaMin) + Math.abs(deltaMax);
      if (diff < minDiff) {
        selectedFpsRange = range;
        minDiff = diff;
      }
    }
    return selectedFpsRange;
  }

  /**
   * Returns the index of the first camera with the given facing, or -1 when no camera has it.
   */
  private static int findCameraIdByFacing(int facing) {
    int numberOfCameras = Camera.getNumberOfCameras();
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    for (int i = 0; i < numberOfCameras; ++i) {
      Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == facing)
        return i;
    }
    return -1;
  }


  @Override
  public CameraSource.PreviewSize selectPreviewSize(Context context, int width, int height) {
    // Requires the camera to have been opened by openCamera.
    List<PreviewSize> sizePairs = buildSizePairs(camera);

    return selectPair(sizePairs, width, height);
  }

  @Override
  public void stopPreview() {
    if (camera != null) {
      // The listener is cleared before the preview stops, so a frame that arrives after this is
      // dropped in onPreviewFrame.
      frameListener = null;
      callbackBuffers.clear();
      camera.stopPreview();
    }
  }

  @Override
  public void setFrameRate(float rate) {
    // Throws when the camera offers no preview fps range at all.
    int[] closest = findClosestFpsRange(rate);
    if (closest == null) {
      throw new RuntimeException("Could not find suitable preview frames per second range.");
    }
  }

  @Override
  public void configureSize(Context context, Point pictureSize, Point previewSize) {
    // Needs an opened camera and a non-null previewSize. pictureSize may be null, as the
    // buildSizePairs fallback produces. All parameters are applied in one setParameters call
    // before the buffers are queued.
    Camera.Parameters parameters = camera.getParameters();

    if (pictureSize != null) {
      parameters.setPictureSize(pictureSize.x, pictureSize.y);
    }

    parameters.setPreviewSize(previewSize.x, previewSize.y);

    parameters.setPreviewFormat(previewFormat);

    applyRotation(context, parameters);

    if (focusMode != null) {
      if (parameters.getSupportedFocusModes().contains(focusMode)) {
        parameters.setFocusMode(focusMode);
      } else {
        Timber.i("Camera focus mode: %s is not supported on this device.", focusMode);
      }
    }

    // Records the mode in effect, which stays the earlier one when the requested mode is
    // unsupported.
    focusMode = parameters.getFocusMode();

    camera.setParameters(parameters);

    // Queue four preview buffers for the camera to fill.
    queueCallbackBuffer(createPreviewBuffer(previewSize));
    queueCallbackBuffer(createPreviewBuffer(previewSize));
    queueCallbackBuffer(createPreviewBuffer(previewSize));
    queueCallbackBuffer(createPreviewBuffer(previewSize));


  }

  @Override
  public void setTextureView(TextureView textureView) {
    // Reads the field once, so the null check and the call use the same camera.
    Camera camera = this.camera;
    try {
      if (camera != null) {
        // A null view detaches the preview texture.
        camera.setPreviewTexture(textureView == null ? null : textureView.getSurfaceTexture());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void openCamera(CameraListener listener) {
    // Only a back-facing camera is ever used.
    this.cameraId = findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    if (cameraId == -1) {
      listener.onCameraFailed();
    } else {
      try {
        camera = Camera.open(cameraId);
      } catch (RuntimeException e) {
        // In use by another app or disabled: reported through onCameraFailed below.
        camera = null;
      }

      if (camera == null) {
        listener.onCameraFailed();
      } else {

        // The listener receives this source as its VideoPlayer.
        listener.onCameraOpened(this);
      }
    }
  }

  @Override
  public void setFrameListener(CameraSource.FrameProcessingRunnable runnable) {
    // Does nothing until openCamera has succeeded. The preview callback is registered before
    // startPreview, so the first frame can reach it.
    if (camera != null) {
      frameListener = runnable;
      requestPreviewFrame();
      camera.startPreview();
    }
  }

  @Override
  public void stop() {
    if (camera != null) {
      // The field is set to null even when it already was, so later calls here see no camera.
      camera.release();
    }
    camera = null;
  }

  void requestPreviewFrame() {
    // This is a one-shot callback, which the camera removes after delivering a single preview
    // frame.
    camera.setOneShotPreviewCallback(new PreviewFrameListener());
  }

  @Override
  public void setDisplayOrientation(int angle) {
    camera.setDisplayOrientation(angle);
  }
}
