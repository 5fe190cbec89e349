package com.zenritec.rave.ife.view;

import android.content.Context;
import android.graphics.Point;
import android.view.TextureView;

import com.zenritec.rave.ife.camera.CameraSource.FrameProcessingRunnable;
import com.zenritec.rave.ife.camera.CameraSource.PreviewSize;
import com.zenritec.rave.ife.camera.CameraSourceBase.CameraListener;

/**
 * Player contract built on the camera preview types: frames reach the FrameProcessingRunnable and
 * events reach a CameraListener.
 */
public interface VideoPlayer {

    PreviewSize createRenderTarget(Context applicationContext, int width, int height);

    void setFrameListener(FrameProcessingRunnable processor);

    void configureSize(Context applicationContext, Point point, Point point2);

    void setAspectMode(int aspectMode);

    void setPlayerListener(CameraListener playerListener);

     void setVolume(float newVolume);

    void setTextureView(TextureView video2);

    void seekTo(int time);

    void release();

    int getPosition();

    void stop();

    int getDuration();


}
