/*
 * Shared size selection for the camera sources. selectPair picks the largest camera size that fits
 * a target area, then works out a preview size that keeps the camera's aspect ratio while covering
 * the target. The picked camera size is kept as the selected width and height, which the sources
 * read to size buffers and image readers. The computed preview size is exposed through the public
 * getters. CameraListener is how opening a camera reports success or failure.
 */
package com.zenritec.rave.ife.camera;

import android.graphics.Point;

import com.zenritec.rave.ife.camera.CameraSource.PreviewSize;
import com.zenritec.rave.ife.view.VideoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import timber.log.Timber;

public class CameraSourceBase {
  public interface CameraListener {
    void onCameraOpened(VideoPlayer player);

    void onCameraFailed();
  }

  /**
   * All four sizes stay 0 until selectPair runs.
   */
  private int previewHeight = 0;
  private int previewWidth = 0;
  private int selectedHeight = 0;
  private int selectedWidth = 0;

  /**
   * Keeps the sizes no wider than width and no taller than height, and returns the one with the
   * largest area. For a 1280x720 target, 1280x720 beats 640x480, and 1920x1080 is excluded. If
   * none fit, the first size is returned, so the list must not be empty.
   */
  private static PreviewSize findLargestFitting(List<PreviewSize> allSizes, int width, int height) {
    List<PreviewSize> goodSizes = new ArrayList<PreviewSize>();

    for (PreviewSize sizePair : allSizes) {
      Point size = sizePair.getSize();
      if (size.x > width || size.y > height) {
        // Larger than the target size.
        continue;
      }

      Timber.d("Found not big enough: %s", size);
      goodSizes.add(sizePair);
    }

    return goodSizes.size() > 0 ? Collections.max(goodSizes, new SizeAreaComparator()) : allSizes.get(0);
  }

  /**
   * The products are taken as long so large dimensions cannot overflow int, and signum reduces the
   * difference to -1, 0 or 1.
   */
  private static class SizeAreaComparator implements Comparator<PreviewSize> {
    @Override
    public int compare(PreviewSize lhs, PreviewSize rhs) {
      return compareArea(lhs, rhs);
    }

    public int compareArea(PreviewSize lhs, PreviewSize rhs) {
      return Long.signum(
          (long) lhs.getSize().x * lhs.getSize().y -
              (long) rhs.getSize().x * rhs.getSize().y);
    }
  }

  /**
   * width and height must be positive. targetAspectRatio is the long side over the short side of
   * the target, so targetAspectRatio >= 1.
   */
  PreviewSize selectPair(List<PreviewSize> allSizes, int width, int height) {
    float targetAspectRatio;
    boolean isLandscape;
    if (width >= height) {
      isLandscape = true;
      targetAspectRatio = (float) width / height;
    } else {
      isLandscape = false;
      targetAspectRatio = (float) height / width;
    }
    PreviewSize selectedPair = findLargestFitting(allSizes, width, height);
    float selectedAspectRatio = 0;

    // The ratio is the long side over the short side, like targetAspectRatio, so orientation does
    // not affect the comparison.
    Point size = selectedPair.getSize();
    if (size.x > size.y) {
      selectedAspectRatio = (float) size.x / size.y;
    } else {
      selectedAspectRatio = (float) size.y / size.x;
    }

    Timber.d("Selected selectedPair = %s", selectedPair.getSize());
    Timber.d("Selected selectedAspectRatio = %s", selectedAspectRatio);

    // Stretches one preview dimension so the preview keeps the camera's aspect ratio while
    // covering the target. Example: target 1920x1080 (targetAspectRatio = 1.78) with a 640x480
    // size (ratio 1.33) gives 1920x1440.
    if (targetAspectRatio >= selectedAspectRatio) {
      if (isLandscape) {
        previewWidth = width;
        previewHeight = (int) (height * targetAspectRatio / selectedAspectRatio);
      } else {
        // Portrait: a 1080x1920 target with a 640x480 size gives 1440x1920.
        previewWidth = (int) (width * targetAspectRatio / selectedAspectRatio);
        previewHeight = height;
      }
    } else {
      // Camera wider than the target: a 1440x1080 target (1.33) with a 1280x720 size (1.78) gives
      // 1920x1080.
      if (isLandscape) {
        previewWidth = (int) (width / targetAspectRatio * selectedAspectRatio);
        previewHeight = height;
      } else {
        previewWidth = width;
        previewHeight = (int) (height / targetAspectRatio * selectedAspectRatio);
      }
    }

    // Kept for the sources, which size their frame buffers and image readers from it.
    selectedWidth = selectedPair.getSize().x;
    selectedHeight = selectedPair.getSize().y;

    return selectedPair;
  }

  /**
   * The preview size worked out by selectPair. setPreviewHeight overwrites the height.
   */
  public void setPreviewHeight(int height) {
    previewHeight = height;
  }

  public int getPreviewWidth() {
    return previewWidth;
  }

  public int getPreviewHeight() {
    return previewHeight;
  }

  int getSelectedWidth() {
    return selectedWidth;
  }

  int getSelectedHeight() {
    return selectedHeight;
  }

}
