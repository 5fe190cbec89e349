package com.zenritec.rave.ife.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.ErrorType;
import com.zenritec.rave.ife.core.AudioSession;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.glide.ProgressImageTarget;
import com.zenritec.rave.ife.model.AudioPlaybackState;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.util.FontHelper;

import timber.log.Timber;

/**
 * Base player screen. Subclasses supply the layout, which must contain the ra_aplayer_* views
 * looked up here, and handle progress broadcasts through onProgressUpdate. Playback state is always
 * read fresh from the AudioSession singleton.
 */
public abstract class AudioPlayerFragment extends PlaybackFragment implements View.OnTouchListener, ProgressImageTarget.Callback {

    /**
     * Image to show the artwork in.
     */
    protected ImageView artworkImage;

    protected ImageView placeholderImage;

    protected ImageView shuffleButton;

    /**
     * View that shows the title of the current track.
     */
    protected TextView titleView;

    /**
     * View that shows the name of the artist of the current track.
     */
    protected TextView artistView;

    /**
     * Play/pause button.
     */
    protected ImageView playPauseButton;

    /**
     * Previous button.
     */
    protected ImageView previousButton;

    /**
     * Next button.
     */
    protected ImageView nextButton;

    protected SeekBar seekBar;

    protected ImageView repeatButton;

    protected ProgressBar progressBar;
    private PlaybackReceiver receiver;
    protected int primaryIconColor;

    // Bounds of the pressed buttons, used to check whether a touch is released inside them
    private Rect playPauseBounds;
    private Rect nextBounds;
    private Rect previousBounds;
    protected int primaryTextColor;
    protected int secondaryTextColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        // baseMedia is captured once, when the view is inflated; later track changes do not update
        // it in this class.
        baseMedia = AudioSession.getInstance().getPlaybackState().media;

        progressBar = (ProgressBar) view.findViewById(R.id.ra_aplayer_image_progress);
        titleView = (TextView) view.findViewById(R.id.ra_aplayer_title);
        FontHelper.applyFont(titleView, 3);
        artistView = (TextView) view.findViewById(R.id.ra_aplayer_artist);
        previousButton = (ImageView) view.findViewById(R.id.ra_aplayer_previous);
        playPauseButton = (ImageView) view.findViewById(R.id.ra_aplayer_play_pause);
        nextButton = (ImageView) view.findViewById(R.id.ra_aplayer_next);
        artworkImage = (ImageView) view.findViewById(R.id.ra_aplayer_image);

        primaryIconColor = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);
        primaryTextColor = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_TEXT);
        secondaryTextColor = BrandingHelper.resolveColor(getContext(), ColorToken.SECONDARY_TEXT);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSuccess(Drawable image) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AudioPlaybackState state = getPlaybackState();

        // Without a playback state or media this returns before the receiver is created, so onResume()
        // registers no broadcasts and the screen gets no updates from the service.
        if (state == null || state.media == null) return;

        final String imageUrl = state.media.getPosterUrl();

        // The artwork load is skipped for an empty URL or a layout without the image view; results
        // come back through onSuccess and onFailure.
        if (!TextUtils.isEmpty(imageUrl) && artworkImage != null) {
            ImageLoader.loadImageCallback(imageUrl, artworkImage, progressBar, this);
        }

        // The receiver is only created here; it is registered in onResume(), unregistered in onPause() and
        // dropped in onDestroy().
        receiver = new PlaybackReceiver();
    }


    /**
     * Called when the audio player service posts a progress update.
     */
    protected abstract void onProgressUpdate();

    /**
     * Called when the audio player service has completed a seek; clears the seeking flag.
     */
    protected void onSeekComplete() {
        getPlaybackState().isSeeking = false;
    }

    /**
     * Returns the layout resource id that should be used to inflate the player view.
     *
     * @return The layout resource id that should be used.
     */
    protected abstract int getLayoutResId();

    /**
     * Updates the state of the play button in this view.
     */
    protected void updatePlayPauseState() {
        // The selected state mirrors isPaused(), so state-dependent drawables on the button follow
        // the pause state.
        playPauseButton.setSelected(getPlaybackState().isPaused());
    }

    /**
     * Gets the current track from the playback state and updates the UI to show the
     * track's information.
     */
    protected void updateTrackInfo() {
        Media media = getPlaybackState().media;

        MediaAsset track = getPlaybackState().getCurrentTrack();
        if (track != null) {
            // An empty title leaves the previous text in place rather than clearing it; the text
            // is parsed as HTML.
            if (!TextUtils.isEmpty(track.title)) {
                titleView.setText(CompatUtils.fromHtmlText(track.title));
            }

            // The track's artists are preferred over the media's, then the media title is
            // appended, e.g. artists "A" and title "Album" give "A - Album"; with no artists the
            // title stands alone.
            String subTitle = TextUtils.isEmpty(track.artists) ? media.artists : track.artists;
            if (!TextUtils.isEmpty(media.title)) {
                subTitle = TextUtils.isEmpty(subTitle) ? media.title : subTitle + " - " + media.title;
            }
            if (!TextUtils.isEmpty(subTitle)) {
                artistView.setText(CompatUtils.fromHtmlText(subTitle));
            }
            Timber.d("Currently playing: " + track.title);
        }
        // The play/pause state is refreshed even when there is no current track.
        updatePlayPauseState();
    }

    /**
     * Called when the audio player service has finished playing the current track.
     */
    private void onPlayFinished() {
        if (listener != null) {
            listener.onPlaybackFinished();
        }
    }

    /**
     * Called when the current track of the audio player service has changed.
     */
    protected void onTrackChanged() {
        updateTrackInfo();
    }

    /**
     * Called when the playback state was updated.
     */
    protected void onPlaybackStateChanged() {
        updatePlayPauseState();
    }

    @Override
    public void onFailure() {

    }

    /**
     * Updates the state of the next and previous navigation buttons.
     */
    protected void updateNavigationButtons() {
        // Unavailable buttons are disabled and drawn at half alpha, the same alpha used for a
        // pressed button.
        if (getPlaybackState().hasNextTrack()) {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);
        } else {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.5f);
        }

        if (getPlaybackState().hasPrevTrack()) {
            previousButton.setEnabled(true);
            previousButton.setAlpha(1.0f);
        } else {
            previousButton.setEnabled(false);
            previousButton.setAlpha(0.5f);
        }
    }

    private void togglePlayPause() {
        Timber.d("---- Pressed play or pause button!");
        // Track info is refreshed before toggling. When the state is neither paused nor playing,
        // the press does nothing.
        updateTrackInfo();
        if (getPlaybackState().isPaused()) {
            startPlayback();
        } else if (getPlaybackState().isPlaying()) {
            pausePlayback();
        }
    }

    private void skipToNext() {
        Timber.d("Pressed next button!");
        if (getPlaybackState().setNextTrack()) {
            //The track was actually changed so notify the audio player service
            AudioPlayerService.requestTrackChange(getActivity().getApplicationContext());
        }

        // The buttons are refreshed whether or not the track changed.
        updateNavigationButtons();
    }

    private void skipToPrevious() {
        Timber.d("Pressed previous button!");

        if (getPlaybackState().setPrevTrack()) {
            //The track was actually changed so notify the audio player service
            AudioPlayerService.requestTrackChange(getActivity().getApplicationContext());
        }
        updateNavigationButtons();
    }

    /**
     * Starts playing via the audio player service.
     */
    protected void startPlayback() {
        AudioPlayerService.resume(getActivity().getApplicationContext());
    }

    /**
     * Pauses the playback via the audio player service.
     */
    protected void pausePlayback() {
        AudioPlayerService.pause(getActivity().getApplicationContext());
    }

    /**
     * Press feedback and click handling in one listener. DOWN stores the button's bounds in parent
     * coordinates and dims it; UP restores the alpha and fires the action only if the release
     * point lies inside those bounds, so dragging off the button cancels the press.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean eventHandled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.ra_aplayer_previous) {
                    previousButton.setAlpha(0.5f);
                    previousBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    // Returning true for DOWN is what makes the view deliver the following UP to
                    // this listener.
                    eventHandled = true;
                } else if (v.getId() == R.id.ra_aplayer_play_pause) {
                    playPauseButton.setAlpha(0.5f);
                    playPauseBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    eventHandled = true;
                } else if (v.getId() == R.id.ra_aplayer_next) {
                    nextButton.setAlpha(0.5f);
                    nextBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    eventHandled = true;
                }

                break;
            case MotionEvent.ACTION_UP:
                if (v.getId() == R.id.ra_aplayer_previous) {
                    previousButton.setAlpha(1.0f);
                    // Event coordinates are relative to the view, so left and top are added to
                    // compare in the parent coordinates of the stored bounds. With no stored
                    // bounds, e.g. an UP without a DOWN, the action fires anyway.
                    if (previousBounds == null || previousBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        skipToPrevious();
                    }
                    eventHandled = true;
                } else if (v.getId() == R.id.ra_aplayer_play_pause) {
                    playPauseButton.setAlpha(1.0f);
                    if (playPauseBounds == null || playPauseBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        togglePlayPause();
                    }
                    eventHandled = true;
                } else if (v.getId() == R.id.ra_aplayer_next) {
                    nextButton.setAlpha(1.0f);
                    if (nextBounds == null || nextBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        skipToNext();
                    }
                    eventHandled = true;
                }


                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled press fires nothing; the dimmed button is restored.
                if (v == previousButton || v == playPauseButton || v == nextButton) {
                    v.setAlpha(1.0f);
                }
                break;
        }
        return eventHandled;
    }

    @Override
    public void onResume() {
        super.onResume();

        playPauseButton.setOnTouchListener(this);
        previousButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);

        // Registration is skipped when onViewCreated returned early and left the receiver null.
        if (receiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioPlayerService.playFinishedAction);
            filter.addAction(AudioPlayerService.postProgressAction);
            filter.addAction(AudioPlayerService.playerTrackChangedAction);
            filter.addAction(AudioPlayerService.playerStateChangedAction);
            filter.addAction(AudioPlayerService.playerSeekCompleteAction);
            filter.addAction(AudioPlayerService.contentErrorAction);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }

        // A seek flag left set from an earlier view is cleared before the track info is shown
        // again.
        getPlaybackState().isSeeking = false;
        updateTrackInfo();

    }

    @Override
    public void onPause() {
        super.onPause();

        //unregister the touch listeners and the broadcast receiver
        playPauseButton.setOnTouchListener(null);
        previousButton.setOnTouchListener(null);
        nextButton.setOnTouchListener(null);
        // Same null check as registration, so a receiver that was never registered is never passed
        // to unregisterReceiver.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, a new receiver exists only once onViewCreated runs again.
        receiver = null;
    }

    /**
     * Dispatches each audio player broadcast to the handler for its action.
     */
    private class PlaybackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioPlayerService.playFinishedAction)) {
                onPlayFinished();
            } else if (action.equals(AudioPlayerService.playerTrackChangedAction)) {
                onTrackChanged();
            } else if (action.equals(AudioPlayerService.playerStateChangedAction)) {
                onPlaybackStateChanged();
            } else if (action.equals(AudioPlayerService.playerSeekCompleteAction)) {
                onSeekComplete();
            } else if (action.equals(AudioPlayerService.postProgressAction)) {
                onProgressUpdate();
            } else if (action.equals(AudioPlayerService.contentErrorAction) && host != null) {
                // The track could not be played: the host shows the audio error dialog.
                host.showDialog(ErrorType.AUDIO_NOT_AVAILABLE, null);
            }
        }

    }

    /**
     * No caching: each call goes to the session, so a replaced state is picked up at once.
     */
    protected AudioPlaybackState getPlaybackState() {
        return AudioSession.getInstance().getPlaybackState();
    }

}
