/*
 * Drives the full-size audio player: two thumb drawables on the seek bar, elapsed and remaining
 * time labels, and stop, repeat, shuffle, minimize and album actions. Progress flows from the
 * shared playback state through onProgressUpdate into the labels and updateSeekBar, then back
 * through updateProgress. During a drag the local seeking flag and the state's isSeeking are both
 * set, the labels follow the thumb, and the active thumb is shown until ACTION_UP. The minimize
 * and album buttons exist only on phones, so every use of them is guarded by DeviceUtils.isTablet.
 */
package com.zenritec.rave.ife.details;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minoza.axdroid.library.util.DeviceUtils;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.ui.fragment.AudioPlayerFragment;
import com.zenritec.rave.ife.model.AudioPlaybackState;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.util.FontHelper;
import com.zenritec.rave.ife.util.KeyboardUtils;
import com.zenritec.rave.ife.logging.Logger;

public class NormalAudioPlayerFragment extends AudioPlayerFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private TextView currentTimeView, timeLeftView;
	private ImageView playStopButton, normalMinimizeButton, albumButton;
	/**
	 * Two copies of the same thumb resource, each mutated, so the active one can take bounds of
	 * its own while it is swapped in.
	 */
	protected Drawable normalThumb, activeThumb;
	/**
	 * Resolved in applyColors; the repeat and shuffle buttons use activeColor when on and
	 * primaryColor when off.
	 */
	private int activeColor, primaryColor;
	/** Set when the seek bar thumb was swapped to the active drawable */
	private boolean thumbSwapped;
	/**
	 * Bounds copied from the outgoing thumb so that the incoming one is drawn at the same spot.
	 */
	private Rect thumbBounds;
	/**
	 * Local copy of the seek state; onSeekComplete pushes it into the playback state.
	 */
	private boolean seeking;
	private boolean keepPlaying;

	private void showActiveThumb() {
		// thumbSwapped stops the swap from repeating on each onProgressChanged call during one
		// drag.
		if (seeking && !thumbSwapped ) {
			// User is seeking and thumb gets focus state
			thumbBounds = normalThumb.getBounds();
			seekBar.setThumb(activeThumb);
			// setThumb replaces the thumb offset, so the dimension is applied again after each
			// swap.
			seekBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.ra_audio_seek_bar_thumb_offset));
			activeThumb.setBounds(thumbBounds);
			thumbSwapped = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v != null) {
			// On tablets these two buttons are never looked up and stay null.
			if (!DeviceUtils.isTablet(getContext())) {
				normalMinimizeButton = (ImageButton) v.findViewById(R.id.ra_aplayer_normal_minimize_button);
				albumButton = v.findViewById(R.id.ra_aplayer_album_button);
			}
			seekBar = v.findViewById(R.id.ra_aplayer_seek_progress);
			seekBar.setProgressDrawable(BrandingHelper.createProgressDrawable(getContext()));
			playStopButton = v.findViewById(R.id.ra_aplayer_play_stop);

			// mutate() gives each thumb its own drawable state, so changing the bounds of one does
			// not move the other.
			normalThumb = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_player_thumb, null).mutate();
			activeThumb = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_player_thumb, null).mutate();

			seekBar.setThumb(normalThumb);

			currentTimeView = v.findViewById(R.id.ra_aplayer_time_current);
			timeLeftView = v.findViewById(R.id.ra_aplayer_time_left);
			// Both labels start GONE. onProgressUpdate shows them once a track is present, and
			// while they stay GONE, onProgressChanged undoes any drag.
			currentTimeView.setVisibility(View.GONE);
			timeLeftView.setVisibility(View.GONE);

			repeatButton = v.findViewById(R.id.ra_aplayer_repeat_button);
			shuffleButton = v.findViewById(R.id.ra_aplayer_shuffle_button);
			placeholderImage = v.findViewById(R.id.ra_details_background);

			if (DeviceUtils.isTablet(getContext())) {
				// on tablet: store the measured height of the background once
				placeholderImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
					                           int oldTop, int oldRight, int oldBottom) {
						// As on the mini player, the first nonzero measured height is kept.
						if (App.getAppState().getPanelHeight() == 0) {
							App.getAppState().setPanelHeight(placeholderImage.getMeasuredHeight());
						}
					}
				});
			}
			
			// applyColors reads the views found above, so it runs last, and it is skipped together
			// with them when the base class returns no view.
			applyColors();
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSeekComplete() {
		// After onStopTrackingTouch the local flag is false, so this clears isSeeking and lets
		// updateSeekBar move the thumb again.
		getPlaybackState().isSeeking = seeking;
	}

	@Override
	protected void updatePlayPauseState() {
		final int resId = getPlaybackState().isPlaying() ? R.drawable.ra_ic_audioplayer_pause :
				R.drawable.ra_ic_audioplayer_play;

		// getResources() needs an attached fragment, so late state changes leave the icon
		// unchanged.
		if (isAdded()) {
			Drawable icon = ResourcesCompat.getDrawable(getResources(), resId, null);
			playPauseButton.setImageDrawable(icon);
		}
	}

	@Override
	protected void updateTrackInfo() {
		super.updateTrackInfo();

		// A new track starts the bar at 0. showActiveThumb keeps the active thumb if a drag is
		// still running, then onProgressUpdate refreshes the labels and the bar before repeat,
		// shuffle and navigation buttons are redrawn.
		seekBar.setProgress(0);
		showActiveThumb();
		onProgressUpdate();
		updateRepeatState();
		updateShuffleState();
		updateNavigationButtons();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ra_fragment_audio_player_normal;
	}

	@Override
	protected void onProgressUpdate() {
		AudioPlaybackState aState = getPlaybackState();

		MediaAsset currentTrack = aState.getCurrentTrack();
		if (currentTrack != null) {
			long duration = aState.getDuration();
			long progress = aState.getPosition();

			// During a drag, the elapsed time comes from the thumb with the same scaling as the
			// seek, so the labels preview where playback will land: duration 300 with progress 150
			// of max 300 shows 150 elapsed and 150 left.
			if (aState.isSeeking && seekBar != null) {
				progress = (getPlaybackState().getDuration() * seekBar.getProgress() / seekBar.getMax());
			}
			long timeLeft = duration - progress;

			// Form the time strings to be showed on the player screen
			String current = TimeFormatter.formatMinutesSeconds(progress * 1000);
			// Both values are multiplied by 1000 before formatting.
			String left = TimeFormatter.formatMinutesSeconds(timeLeft * 1000);

			// strip one leading "0" from the time strings
			if ("0".equals(current.substring(0, 1))) {
				current = current.substring(1);
			}

			if ("0".equals(left.substring(0, 1))) {
				left = left.substring(1);
			}

			// INVISIBLE keeps the labels' space while the duration is 0, and because
			// onProgressChanged checks only for GONE, dragging is still accepted once a track has
			// been shown.
			currentTimeView.setVisibility(duration == 0 ? View.INVISIBLE : View.VISIBLE);
			timeLeftView.setVisibility(duration == 0 ? View.INVISIBLE : View.VISIBLE);

			currentTimeView.setText(current);
			// The remaining time is shown with a leading minus, e.g. "-2:15".
			timeLeftView.setText("-" + left);

			updateSeekBar();

			// The progress written back is the thumb position during a drag, cast to int with the
			// duration.
			aState.updateProgress(currentTrack.assetId, (int) progress, (int) duration);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		KeyboardUtils.hideKeyboard(getActivity());
	}

	@Override
	protected void onTrackChanged() {
		getPlaybackState().isSeeking = false;
		super.onTrackChanged();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The minimize and album ids only arrive on phones, where those click listeners are
		// attached.
		if (id == R.id.ra_aplayer_repeat_button) {
			onRepeatClicked();
		} else if (id == R.id.ra_aplayer_shuffle_button) {
			onShuffleClicked();
		} else if (id == R.id.ra_aplayer_normal_minimize_button) {
			if (listener != null) {
				listener.minimizePlayer();
			}
		} else if (view.getId() == R.id.ra_aplayer_play_stop) {
			// Playback is stopped through the service with the application context before the
			// listener is told; with no listener, playback still stops.
			AudioPlayerService.stop(getActivity().getApplicationContext());

			if (listener != null) {
				listener.onPlaybackStopped();
			}
		} else if (view.getId() == R.id.ra_aplayer_album_button ||
				  (DeviceUtils.isTablet(getContext()) && view.getId() == R.id.ra_aplayer_title)) {
			// on tablet the title opens the album details
			if (listener != null) {
				listener.onOpenDetails(getPlaybackState().media);
			}
		}
	}

	/**
	 * Progress bar part starts here
	 */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar.getId() == R.id.ra_aplayer_seek_progress && fromUser) {
			// GONE labels mean no progress has been shown yet, so the drag is undone: the local
			// flag is cleared, the state's flag only when paused, and the thumb snaps back to 0.
			if (currentTimeView.getVisibility() == View.GONE) {
				seeking = false;
				if (getPlaybackState().isPaused()) {
					getPlaybackState().isSeeking = false;
				}

				seekBar.setProgress(0);
			} else {
				// Otherwise the drag is marked in both flags, the active thumb is shown, and the
				// labels are redrawn from the thumb at once.
				AudioPlaybackState aState = getPlaybackState();
				seeking = true;
				aState.isSeeking = true;
				showActiveThumb();
				onProgressUpdate();
			}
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
			// Same mapping as in onProgressUpdate: duration scaled by progress over max.
			long seekTo = getPlaybackState().getDuration() * seekBar.getProgress() / seekBar.getMax();
			AudioPlayerService.seekTo(getActivity().getApplicationContext(), seekTo);
			seeking = false;
			// While paused no seek-complete step clears isSeeking, so it is cleared here; while
			// playing, onSeekComplete copies the now-false local flag.
			if (getPlaybackState().isPaused()) {
				getPlaybackState().isSeeking = false;
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Only the seek bar is handled here; touches on other views, such as the previous and next
		// buttons, go to the base class.
		if (view.getId() == R.id.ra_aplayer_seek_progress) {
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Visible labels mean a track is shown, so the active thumb is swapped in at
					// the normal thumb's bounds; otherwise thumbSwapped is cleared.
					if (currentTimeView.getVisibility() == View.VISIBLE) {
						// User seeks but the thumb appears "static" so should be transfered to focused state
						thumbBounds = normalThumb.getBounds();
						seekBar.setThumb(activeThumb);
						seekBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.ra_audio_seek_bar_thumb_offset));
						activeThumb.setBounds(thumbBounds);
						thumbSwapped = true;
					} else {
						thumbSwapped = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					// On release, the bounds come from whichever thumb was showing, and the normal
					// thumb is put back at that spot.
					if (thumbSwapped) {
						thumbBounds = activeThumb.getBounds();
					} else {
						thumbBounds = normalThumb.getBounds();
					}
					seekBar.setThumb(normalThumb);
					seekBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.ra_audio_seek_bar_thumb_offset));
					normalThumb.setBounds(thumbBounds);
					break;
			}

			// the touch is consumed (seeking blocked) unless seeking is currently allowed
			if (App.getAppState().isSeekingEnabled() && !SessionState.getInstance().isPaActive()
					  && !SessionState.getInstance().isDecompressionActive() && !keepPlaying) {
				// Returning false lets the SeekBar take the drag. That happens only when seeking
				// is enabled, isPaActive and isDecompressionActive are both false, and keepPlaying
				// is false. The thumb swaps above run in either case.
				return false;
			} else {
				return true;
			}
		}

		return super.onTouch(view, motionEvent);
	}

	@Override
	public void onResume() {
		super.onResume();

		playStopButton.setOnClickListener(this);
		// Previous and next get touch listeners rather than click listeners, so their touches
		// reach super.onTouch through onTouch.
		previousButton.setOnTouchListener(this);
		nextButton.setOnTouchListener(this);
		repeatButton.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		titleView.setOnClickListener(this);

		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setOnTouchListener(this);

		// Phone-only buttons; on tablets these fields are null.
		if (!DeviceUtils.isTablet(getContext())) {
			normalMinimizeButton.setOnClickListener(this);
			albumButton.setOnClickListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		playStopButton.setOnClickListener(null);
		previousButton.setOnTouchListener(null);
		nextButton.setOnTouchListener(null);
		repeatButton.setOnClickListener(null);
		shuffleButton.setOnClickListener(null);
		titleView.setOnClickListener(null);

		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setOnTouchListener(null);

		if (!DeviceUtils.isTablet(getContext())) {
			normalMinimizeButton.setOnClickListener(null);
			albumButton.setOnClickListener(null);
		}
	}

	/**
	 * Highlighting part starts here
	 */

	private void applyColors() {
		// Until this runs, both colours are 0, so it has to precede updateRepeatState and
		// updateShuffleState.
		primaryColor = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);
		activeColor = BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_ICON);
		titleView.setTextColor(primaryTextColor);
		currentTimeView.setTextColor(primaryTextColor);
		timeLeftView.setTextColor(primaryTextColor);
		artistView.setTextColor(secondaryTextColor);
		FontHelper.applyFont(currentTimeView, 1);
		FontHelper.applyFont(timeLeftView, 1);

		playStopButton.setColorFilter(primaryIconColor);
		previousButton.setColorFilter(primaryIconColor);
		playPauseButton.setColorFilter(primaryIconColor);
		nextButton.setColorFilter(primaryIconColor);

		// Tablets set a flat background colour, while phones tint the layout's existing
		// background, which the cast requires to be a GradientDrawable.
		if (DeviceUtils.isTablet(getContext())) {
			placeholderImage.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.NAV_PANEL_BACKGROUND));
		} else {
			((GradientDrawable) placeholderImage.getBackground())
					  .setColor(BrandingHelper.resolveColor(getContext(), ColorToken.NAV_PANEL_BACKGROUND));
		}

		if (!DeviceUtils.isTablet(getContext())) {
			normalMinimizeButton.setColorFilter(primaryIconColor);
			albumButton.setColorFilter(primaryIconColor);
		}
	}

	/**
	 * End of Highlighting part
	 */

	/**
	 * Seek bar part starts here
	 */

	private void updateSeekBar() {
		AudioPlaybackState aState = getPlaybackState();

		if (!aState.isSeeking && seekBar != null) {
			int duration = (int) aState.getDuration();
			int position = (int) aState.getPosition();

			if (duration > 0) {
				if (seekBar.getMax() != duration) {
					seekBar.setMax(duration);
				}

				seekBar.setProgress(position);
			}
		}
	}

	/**
	 * End of seek bar part
	 */

	/**
	 * Repeat/shuffle part starts here
	 */

	private void onShuffleClicked() {
		Logger.log("Pressed shuffle button!");

		// Passes the inverted shuffle flag to the app state, then redraws the button from the
		// playback state.
		App.getAppState().applyShuffle(!getPlaybackState().getShuffle(), true);

		updateShuffleState();
	}

	private void updateShuffleState() {
		shuffleButton.setSelected(getPlaybackState().getShuffle());
		// Selected and tinted with activeColor only while shuffle is on; navigation buttons are
		// refreshed as well.
		shuffleButton.setColorFilter(getPlaybackState().getShuffle() ? activeColor : primaryColor);
		updateNavigationButtons();
	}

	private void onRepeatClicked() {
		Logger.log("Pressed repeat button!");

		AudioPlaybackState aState = getPlaybackState();

		// Repeat cycles off → track → list → off. Any other combination, including list alone or
		// both flags set, falls to off.
		if (!aState.repeatTrack && !aState.repeatList) {
			aState.repeatTrack = true;
		} else if (aState.repeatTrack && !aState.repeatList) {
			aState.repeatTrack = false;
			aState.repeatList = true;
		} else {
			aState.repeatTrack = false;
			aState.repeatList = false;
		}

		updateRepeatState();
	}

	private void updateRepeatState() {
		AudioPlaybackState aState = getPlaybackState();
		// Either repeat mode gets activeColor and the selected state, but only track repeat gets
		// the single-track icon.
		repeatButton.setColorFilter((!aState.repeatTrack && !aState.repeatList) ? primaryColor : activeColor);

		repeatButton.setSelected(aState.repeatTrack || aState.repeatList);
		repeatButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
				  (aState.repeatTrack ? R.drawable.ra_ic_player_repeat_single : R.drawable.ra_ic_player_repeat), null));

		updateNavigationButtons();
	}

/**
 * End of repeat/shuffle part
 */
}
