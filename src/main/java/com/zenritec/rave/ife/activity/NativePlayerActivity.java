/*
 * Implements the base video activity's player hooks over one MediaPlayer. startPlayer creates and
 * wires the player, and checkSource sets the URL with default headers and starts asynchronous
 * preparation. The callbacks then move the shared playback state from PREPARING to PREPARED and on
 * to PLAYING or PAUSED. Every player call is gated on the player existing and being prepared,
 * because MediaPlayer rejects most calls before preparation. stopPlayerView releases the player
 * and nulls the field that isPlayerActive tests, so a later startPlayer builds a new player.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zenritec.rave.ife.activity.base.BaseVideoActivity;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.util.HeaderUtils;

import java.io.IOException;

import timber.log.Timber;

/**
 * Plays a video that needs no licence (any encode but mkv) with the platform media player. The
 * play URL comes in the token extra. The end of the video finishes with RESULT_OK, so the caller
 * plays the next item of its queue.
 */
public class NativePlayerActivity extends BaseVideoActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer mediaPlayer;

    @Override
    protected boolean isPlayerActive() {
        return mediaPlayer != null;
    }

    @Override
    protected boolean isPlayerPlaying() {
        return isPlayerActive() && getPlaybackState().isPrepared() && mediaPlayer.isPlaying();
    }

    @Override
    protected void startPlayer() {
        // The guard keeps a second call from replacing a player that is already preparing or
        // playing.
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        // The state stays PREPARING until onPrepared, so the prepared-gated methods ignore seeks
        // and starts in the meantime.
        getPlaybackState().currentState = PlayerState.PREPARING;
        surfaceView.setKeepScreenOn(true);
        showLoading(true);
        showLoadingProgress(-1);
        // On failure the player stays assigned, so isPlayerActive remains true until
        // stopPlayerView releases it.
        if (!checkSource()) {
            showLoading(false);
            surfaceView.setKeepScreenOn(false);
            Timber.e("Couldn't open the video source: %s", token);
            showMessage("data format error:: " + token);
        }
    }

    @Override
    protected boolean checkSource() {
        // An empty or null token fails before any MediaPlayer call is made.
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        try {
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(token), HeaderUtils.getDefaultHeaders());
            mediaPlayer.prepareAsync();
            return true;
        } catch (IOException | IllegalStateException e) {
            Timber.w(e, "setDataSource failed");
            return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // PREPARED is set first because getDuration returns 0 and seekPlayer does nothing until
        // then.
        getPlaybackState().currentState = PlayerState.PREPARED;
        showLoading(false);
        // The saved position is reapplied only when it lies strictly inside the video. With a
        // duration of 60000 ms, positions 0 and 60000 are skipped and 15000 is sought.
        if (getPlaybackState().position > 0 && getPlaybackState().position < getDuration()) {
            seekPlayer(getPlaybackState().position);
        }
        onPlayerPrepared();

        // Held paused while an announcement or decompression is active, or when paused before.
        if (getPlaybackState().lastState != PlayerState.PAUSED && !SessionState.getInstance().isPaActive()
                && !SessionState.getInstance().isDecompressionActive()) {
            getPlaybackState().currentState = PlayerState.PLAYING;
            resumePlayer();
        } else {
            getPlaybackState().currentState = PlayerState.PAUSED;
            showControls();
        }
        // Runs after the state is final, so the icon reflects PLAYING or PAUSED.
        updatePlayPauseIcon();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        recordSkipState();
        // The result is set before finish, because a result set after finish is not delivered.
        setResult(RESULT_OK, new Intent());
        stopPlayer(true);
        finish();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Timber.w("MediaPlayer error %s, %s", what, extra);
        showLoading(false);
        stopPlayer(false);
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion. The screen then closes with no result set, so the caller gets
        // RESULT_CANCELED.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        // The player reports zero sizes while the video size is unknown; those reports are
        // ignored.
        if (width <= 0 || height <= 0) {
            return;
        }
        Point size = new Point(0, 0);
        getWindowManager().getDefaultDisplay().getSize(size);
        Rect fit = getAspectRect(size.x, size.y, width, height);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // The surface is resized to the rect that getAspectRect gives for the display and video
        // sizes. Layout params are reset only when that size differs, which avoids a needless
        // relayout.
        if (params.width != fit.width() || params.height != fit.height()) {
            params.width = fit.width();
            params.height = fit.height();
            surfaceView.setLayoutParams(params);
        }
    }

    @Override
    protected void resumePlaybackNow() {
        // A start before preparation is ignored; onPrepared calls resumePlayer once the state is
        // PREPARED.
        if (isPlayerActive() && getPlaybackState().isPrepared()) {
            mediaPlayer.start();
            surfaceView.setKeepScreenOn(true);
            // Starts the progress ticks that pausePlayer and stopPlayerView remove again.
            handler.post(progressRunnable);
            scheduleHide();
        }
    }

    @Override
    protected void pausePlayer() {
        if (isPlayerPlaying()) {
            mediaPlayer.pause();
            surfaceView.setKeepScreenOn(false);
            handler.removeCallbacks(progressRunnable);
        }
    }

    @Override
    protected void seekPlayer(int position) {
        if (isPlayerActive() && getPlaybackState().isPrepared()) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    protected int getPosition() {
        // Before preparation the saved position is returned, so the position to resume from stays
        // readable.
        return isPlayerActive() && getPlaybackState().isPrepared() ? mediaPlayer.getCurrentPosition() : getPlaybackState().position;
    }

    @Override
    protected int getDuration() {
        return isPlayerActive() && getPlaybackState().isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    protected void stopPlayerView() {
        // The ticks are removed before release so that no tick queries a released player.
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected boolean onControlClick(View clickedView) {
        // Returns false for every view, because this player handles no control clicks of its own.
        return false;
    }

    @Override
    protected void setupPlayerView() {
        // The platform player has no language menu.
    }
}
