/*
 * Declares the operations for choosing a preview size, setting size, orientation and frame rate,
 * and opening and stopping a camera whose preview is drawn to a TextureView.
 */
package com.zenritec.rave.ife.view;

import android.content.Context;
import android.graphics.Point;
import android.view.TextureView;

import com.zenritec.rave.ife.camera.CameraSource.FrameProcessingRunnable;
import com.zenritec.rave.ife.camera.CameraSource.PreviewSize;
import com.zenritec.rave.ife.camera.CameraSourceBase.CameraListener;

/**
 * Camera contract built on the camera preview types: frames reach the FrameProcessingRunnable and
 * events reach a CameraListener.
 */
public interface VideoPlayer {

    /**
     * Returns a PreviewSize chosen for the requested width and height; how it is chosen is left to
     * each implementation.
     */
    PreviewSize selectPreviewSize(Context applicationContext, int width, int height);

    void setFrameListener(FrameProcessingRunnable processor);

    void configureSize(Context applicationContext, Point pictureSize, Point previewSize);

    void setDisplayOrientation(int degrees);

    void openCamera(CameraListener cameraListener);

    void setFrameRate(float fps);

    void setTextureView(TextureView textureView);

    void setPreviewHeight(int height);

    void stopPreview();

    /**
     * The width and height are read through separate getters, while only the height has a setter.
     */
    int getPreviewWidth();

    void stop();

    int getPreviewHeight();


}
