/*
 * Drives the compact audio player. It looks up its seek bar, maximize button and background image,
 * colours them from branding values, and refreshes the seek bar from the shared playback state on
 * each progress callback. Clicking the title, artist or maximize button asks the listener to
 * maximize the player. A seek is tracked in two flags, the local seeking field and the state's
 * isSeeking, and updateSeekBar skips its update while isSeeking is set. Listeners are attached in
 * onResume and removed in onPause, so they act only while the fragment is resumed.
 */
package com.zenritec.rave.ife.details;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.ui.fragment.AudioPlayerFragment;
import com.zenritec.rave.ife.model.AudioPlaybackState;
import com.zenritec.rave.ife.service.AudioPlayerService;

/**
 * Fragment for playing audio in a minimised state
 */
public class MiniAudioPlayerFragment extends AudioPlayerFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	protected ImageView maximizeButton;
	/** Whether the user is currently seeking; written back to the playback state in onSeekComplete() */
	private boolean seeking;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		maximizeButton = root.findViewById(R.id.ra_aplayer_maximize);
		seekBar = root.findViewById(R.id.ra_aplayer_seek_progress);
		placeholderImage = root.findViewById(R.id.ra_details_background);
		placeholderImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			                           int oldRight, int oldBottom) {
				// The panel height is stored only while the app state still holds 0, so the first
				// layout that yields a nonzero measured height sets it and later layouts leave it
				// alone.
				if (App.getAppState().getPanelHeight() == 0) {
					App.getAppState().setPanelHeight(placeholderImage.getMeasuredHeight());
				}
			}
		});

		// updateSeekBar() fills the seek bar from playback state and applyColors() applies
		// branding colours. Both rely on the views looked up above, so they must stay after those
		// lookups.
		updateSeekBar();
		applyColors();

		return root;
	}

	@Override
	protected void onSeekComplete() {
		// Copies the local flag into the shared state, so while a drag is still running, progress
		// updates keep leaving the thumb alone.
		getPlaybackState().isSeeking = seeking;
	}

	@Override
	protected void updatePlayPauseState() {
		final int resId = getPlaybackState().isPlaying() ? R.drawable.ra_ic_audioplayer_pause :
				R.drawable.ra_ic_audioplayer_play;

		// getResources() needs the fragment to be attached, so a play/pause change that arrives
		// after detach leaves the icon as it is.
		if (isAdded()) {
			Drawable icon = ResourcesCompat.getDrawable(getResources(), resId, null);
			playPauseButton.setImageDrawable(icon);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ra_fragment_audio_player_mini;
	}

	@Override
	protected void onProgressUpdate() {
		/* nothing to show for time here */
		updateSeekBar();
	}

	@Override
	protected void onTrackChanged() {
		// isSeeking is cleared before the base class handles the change, because a seek left over
		// from the previous track would otherwise keep updateSeekBar from moving the bar for the
		// new one.
		getPlaybackState().isSeeking = false;
		super.onTrackChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ra_aplayer_title
				  || v.getId() == R.id.ra_aplayer_artist
				  || v.getId() == R.id.ra_aplayer_maximize) {
			if (listener != null) {
				listener.maximizePlayer();
			}
		}
	}

	/**
	 * Progress bar part starts here
	 */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar.getId() == R.id.ra_aplayer_seek_progress && fromUser) {

			AudioPlaybackState aState = getPlaybackState();
			seeking = true;
			aState.isSeeking = true;

		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.ra_aplayer_seek_progress) {
			AudioPlaybackState aState = getPlaybackState();
			seeking = true;
			aState.isSeeking = true;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.ra_aplayer_seek_progress) {
			// Maps the thumb to a playback time by multiplying before dividing: a duration of 240
			// with progress 50 of max 200 gives 240 * 50 / 200 = 60, whereas dividing first would
			// truncate 50 / 200 to 0.
			long seekTo = getPlaybackState().getDuration() * seekBar.getProgress() / seekBar.getMax();
			AudioPlayerService.seekTo(getActivity().getApplicationContext(), seekTo);
			seeking = false;
			// While playing, isSeeking is left for onSeekComplete to overwrite with the local
			// flag, which is now false; while paused it is cleared here at once.
			if (getPlaybackState().isPaused()) {
				getPlaybackState().isSeeking = false;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		titleView.setOnClickListener(this);
		artistView.setOnClickListener(this);

		seekBar.setOnSeekBarChangeListener(this);
		maximizeButton.setOnClickListener(this);
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// User is not in control of the seekbar thumb, it is driven by playback position
				return true;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		titleView.setOnClickListener(null);
		artistView.setOnClickListener(null);

		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setOnTouchListener(null);
		maximizeButton.setOnClickListener(null);
	}

	/**
	 * Highlighting part starts here
	 */

	private void applyColors() {
		seekBar.setProgressDrawable(BrandingHelper.createProgressDrawable(getContext()));
		maximizeButton.setColorFilter(primaryIconColor);
		playPauseButton.setColorFilter(primaryIconColor);

		titleView.setTextColor(primaryTextColor);
		artistView.setTextColor(secondaryTextColor);

		placeholderImage.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.NAV_PANEL_BACKGROUND));
	}

	private void updateSeekBar() {
		AudioPlaybackState aState = getPlaybackState();

		// Nothing is written during a seek, so the bar does not jump back to the playback
		// position, and a seekBar not yet looked up is skipped.
		if (!aState.isSeeking && seekBar != null) {
			int duration = (int) aState.getDuration();
			int position = (int) aState.getPosition();

			// A duration of zero or less leaves the bar untouched. setMax runs only when the
			// duration changed, so with duration 180000 and position 90000 the bar ends up half
			// filled; both values are cast to int first.
			if (duration > 0) {
				if (seekBar.getMax() != duration) {
					seekBar.setMax(duration);
				}

				seekBar.setProgress(position);
			}
		}
	}

}
