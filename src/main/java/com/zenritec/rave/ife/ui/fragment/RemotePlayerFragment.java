/*
 * Drives a remote playback control panel from the PlaybackManager singleton: play and pause
 * buttons, a seek bar, current and remaining time labels, a poster and a title. The seek bar works
 * in per-mille of the runtime (max 1000); onPlayerReady() and onProgressUpdate() map the model
 * position onto it unless the user is dragging. During a drag the chosen value is held in
 * pendingProgress and shown in the time labels, and releasing the bar schedules seekRunnable 500
 * ms later to turn it back into a position and seek. updateControls() switches between a loading
 * state and the normal controls, depending on whether a play model exists and is active or media
 * is pending.
 */
package com.zenritec.rave.ife.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import timber.log.Timber;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.PlayModel;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.view.RaveColoredImageView;

import java.util.Locale;

/**
 * Fragment with controls for the remote media playback.
 */
public class RemotePlayerFragment extends TransitionFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	protected SeekBar seekBar;
	protected boolean isTracking;
	protected TextView titleView;
	/**
	 * -1 means no value chosen by the user; otherwise a seek bar value from 0 to 1000.
	 */
	protected int pendingProgress = -1;
	/**
	 * Bound to the looper of the thread that creates the fragment, and runs the delayed
	 * seekRunnable there.
	 */
	protected Handler handler = new Handler();
	private ProgressBar progressBar;
	private RaveColoredImageView playButton;
	private RaveColoredImageView pauseButton;
	private ImageView posterView;
	private TextView currentTimeView;
	private TextView timeLeftView;
	private View buttonsBar;
	private Runnable seekRunnable;

	/**
	 * Remaining time is runtime minus pos, shown with a leading minus: runtime 8000 and pos 2000
	 * show 6000 left; callers check the play model first.
	 */
	private void setTimeLabels(long pos) {
		currentTimeView.setText(trimLeadingZero(TimeFormatter.formatWithHours(pos)));
		long remainingTime = PlaybackManager.getInstance().getPlayModel().runtime - pos;
		timeLeftView.setText(String.format(Locale.getDefault(), "-%s", trimLeadingZero(TimeFormatter.formatWithHours(remainingTime))));
	}

	private void createSeekRunnable() {
		// Turns the per-mille value into a position: pendingProgress 250 with runtime 8000 gives
		// 0.25 × 8000 = 2000, and without a pending value the bar's own progress is used.
		seekRunnable = new Runnable() {
			@Override
			public void run() {
				if (PlaybackManager.getInstance().getPlayModel() != null) {
					cancelSeekUpdate();
					synchronized (this) {
						float progress = (pendingProgress != -1 ? pendingProgress : seekBar.getProgress()) / 1000f;
						long runtime = PlaybackManager.getInstance().getPlayModel().runtime;
						int newPosition = (int) (progress * runtime);
						// Reset before seeking, so the next drag does not start from a stale
						// value.
						pendingProgress = -1;
						seekTo(newPosition);
					}
				}
			}
		};
	}

	/**
	 * Skipped while the player is inactive or the user is dragging, so incoming updates do not
	 * move the thumb under the finger.
	 */
	private void syncProgressFromPlayer() {
		if (!PlaybackManager.getInstance().isActive()) {
			return;
		}

		if (isTracking) {
			return;
		}

		PlayModel model = PlaybackManager.getInstance().getPlayModel();
		if (model != null) {
			// Example: position 30000 of runtime 120000 gives 0.25 × 1000 = 250 on the bar.
			int progress = (int) ((float) model.position / model.runtime * 1000);
			Timber.d("Updating progress from player, position: %d duration: %d progress: %d", model.position, model.runtime, progress);
			seekBar.setProgress(progress);
			updateTimeDisplay();
		}
	}

	private void onPausePressed() {
		Timber.d("onPausePressed");
		PlaybackManager.getInstance().pause(getContext());
	}

	private void onPlayPressed() {
		Timber.d("onPlayPressed");
		PlaybackManager.getInstance().resume(getContext());
	}

	/**
	 * Drops only one leading zero: "01:05:00" becomes "1:05:00" and "00:42" becomes "0:42".
	 */
	private String trimLeadingZero(String text) {
		return text.startsWith("0") ? text.substring(1, text.length()) : text;
	}

	/**
	 * Button visibility follows isPlaying() alone; the spinner shows when a model exists but is
	 * inactive, or when only pending media exists, and media info is refreshed only on the active
	 * path.
	 */
	protected void updateControls() {
		boolean isPlaying = PlaybackManager.getInstance().isPlaying();
		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (PlaybackManager.getInstance().getPlayModel() != null) {
			if (PlaybackManager.getInstance().isActive()) {
				setLoadingState(false);
				updateMediaInfo();
			} else {
				setLoadingState(true);
			}
		} else if (PlaybackManager.getInstance().hasPendingMedia()) {
			setLoadingState(true);
		} else {
			setLoadingState(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		seekBar = (SeekBar) view.findViewById(R.id.ra_remote_player_seek_bar);
		// The progress conversions in syncProgressFromPlayer(), updateTimeDisplay() and
		// seekRunnable all rely on this per-mille scale.
		seekBar.setMax(1000);
		seekBar.setProgressDrawable(BrandingHelper.createProgressDrawable(getContext()));
		seekBar.setIndeterminateDrawable(BrandingHelper.createProgressDrawable(getContext()));
		playButton = (RaveColoredImageView) view.findViewById(R.id.ra_remote_player_play_button);
		pauseButton = (RaveColoredImageView) view.findViewById(R.id.ra_remote_player_pause_button);
		currentTimeView = (TextView) view.findViewById(R.id.ra_remote_player_current_time);
		timeLeftView = (TextView) view.findViewById(R.id.ra_remote_player_time_left);
		progressBar = (ProgressBar) view.findViewById(R.id.ra_remote_player_progress);
		titleView = (TextView) view.findViewById(R.id.ra_remote_player_title);
		posterView = (ImageView) view.findViewById(R.id.ra_remote_player_image);
		buttonsBar = view.findViewById(R.id.ra_remote_player_buttons_bar);
		// Built for each view and set to null again in onDestroyView().
		createSeekRunnable();
	}

	public void onPlayerError(String errorType, int executionCode, String errorMessage) {
		Timber.e("Error received '%s' code %d description: %s", errorType, executionCode, errorMessage);
	}

	public void onPlayerReady() {
		// Controls and progress are refreshed only when a session exists.
		if (PlaybackManager.getInstance().hasActiveSession()) {
			updateControls();
			syncProgressFromPlayer();
		}
	}

	public void onProgressUpdate() {
		syncProgressFromPlayer();
	}

	protected void updateMediaInfo() {
		Media baseMedia = PlaybackManager.getInstance().getCurrentMedia();
		if (baseMedia != null) {
			titleView.setText(!TextUtils.isEmpty(baseMedia.title) ? CompatUtils.fromHtmlText(baseMedia.title) : "");
			String posterUrl = baseMedia.getPosterUrl();
			if (!TextUtils.isEmpty(posterUrl)) {
				ImageLoader.loadFadeImage(posterView, posterUrl);
			}
		}
	}

	protected void cancelSeekUpdate() {
		handler.removeCallbacks(seekRunnable);
	}

	protected void updateTimeDisplay() {
		PlayModel playModel = PlaybackManager.getInstance().getPlayModel();
		if (playModel != null) {
			// During a drag the pending value is scaled back to time: runtime 8000 with
			// pendingProgress 500 shows 4000.
			long newPosition = isTracking ? (long) (playModel.runtime / 1000f * pendingProgress) : playModel.position;
			setTimeLabels(newPosition);
		}
	}

	protected void seekTo(int newPosition) {
		PlaybackManager.getInstance().seek(getContext(), newPosition);
		// Ends the drag state, so syncProgressFromPlayer() accepts player updates again.
		isTracking = false;
	}

	/**
	 * Null checks let this run before the views are bound; loading disables the bar and shows zero
	 * times, otherwise the bar is enabled only if the manager reports controls enabled.
	 */
	protected void setLoadingState(boolean loading) {
		if (progressBar != null) {
			progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		if (posterView != null) {
			posterView.setVisibility(loading ? View.GONE : View.VISIBLE);
		}
		if (buttonsBar != null) {
			buttonsBar.setVisibility(loading ? View.GONE : View.VISIBLE);
		}
		if (titleView != null) {
			titleView.setVisibility(loading ? View.GONE : View.VISIBLE);
		}
		if (loading) {
			if (seekBar != null) {
				seekBar.setEnabled(false);
			}
			if (currentTimeView != null) {
				currentTimeView.setText(trimLeadingZero(TimeFormatter.formatWithHours(0)));
			}
			if (timeLeftView != null) {
				timeLeftView.setText(trimLeadingZero(TimeFormatter.formatWithHours(0)));
			}
		} else {
			if (seekBar != null) {
				seekBar.setEnabled(PlaybackManager.getInstance().areControlsEnabled());
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The pending seek is cancelled before the runnable is dropped, so no delayed seek runs
		// after the view is gone.
		cancelSeekUpdate();
		seekRunnable = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ra_remote_player_play_button) {
			onPlayPressed();
		} else if (view.getId() == R.id.ra_remote_player_pause_button) {
			onPausePressed();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Without an active session a user move is not recorded, while calls to setProgress() in
		// code still refresh the labels.
		if (fromUser) {
			if (!PlaybackManager.getInstance().hasActiveSession()) {
				return;
			}
			synchronized (this) {
				pendingProgress = progress;
			}
		}
		updateTimeDisplay();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (PlaybackManager.getInstance().hasActiveSession()) {
			isTracking = true;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (PlaybackManager.getInstance().hasActiveSession()) {
			cancelSeekUpdate();
			// Each release restarts the 500 ms delay, so only the last release within that window
			// seeks.
			handler.postDelayed(seekRunnable, 500);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners attached here are removed again in onPause(), so no callbacks arrive between the
		// two.
		seekBar.setOnSeekBarChangeListener(this);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		updateControls();
		syncProgressFromPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		seekBar.setOnSeekBarChangeListener(null);
		playButton.setOnClickListener(null);
		pauseButton.setOnClickListener(null);
	}
}
