/*
 * Drives the audio remote-control panel: it finds the previous, next, shuffle and repeat buttons
 * once the view exists, wires them to itself only while resumed, and turns each click into a call
 * on the shared PlaybackManager singleton or the app state. It extends the inherited refresh hooks
 * updateControls, updateMediaInfo and setLoadingState. They tint the shuffle and repeat icons from
 * the current playback preferences, fill the title and subtitle from the current media, and hide
 * the subtitle and the shuffle/repeat bar while loading.
 */
package com.zenritec.rave.ife.details;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.ui.fragment.RemotePlayerFragment;
import com.zenritec.rave.ife.model.PlayPreferences.RepeatType;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.view.RaveColoredImageView;

import com.zenritec.rave.ife.logging.Logger;

public class AudioControlFragment extends RemotePlayerFragment implements View.OnClickListener {

    private RaveColoredImageView previousButton;
    private RaveColoredImageView nextButton;
    private RaveColoredImageView shuffleButton;
    private RaveColoredImageView repeatButton;
    private TextView subtitleView;
    private View shuffleRepeatBar;

    /**
     * Repeat cycles between two states only: NONE becomes REPEAT_LIST, and any other value,
     * including REPEAT_TRACK, becomes NONE. The new value is handed to PlaybackManager and not
     * kept in this fragment.
     */
    private void onRepeatPressed() {
        Logger.debug("onRepeatPressed");
        RepeatType repeatType = RepeatType.NONE;
        if (RepeatType.NONE.equals(PlaybackManager.getInstance().getPreferences().repeatType)) {
            repeatType = RepeatType.REPEAT_LIST;
        }

        PlaybackManager.getInstance().setRepeatType(getContext(), repeatType);
    }

    private void onShufflePressed() {
        Logger.debug("onShufflePressed");

        // Flips the shuffle flag currently held in the playback preferences; the second argument
        // is passed as false.
        App.getAppState().applyShuffle(!PlaybackManager.getInstance().getPreferences().isShuffled, false);
    }

    private void onNextPressed() {
        Logger.debug("onNextPressed");
        PlaybackManager.getInstance().nextTrack(getContext());
    }

    private void onPreviousPressed() {
        Logger.debug("onPreviousPressed");
        PlaybackManager.getInstance().previousTrack(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.ra_fragment_control_aplayer, viewGroup, false);
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        // Shuffle on gets the active icon colour and off gets the primary one. Repeat is tinted
        // active only for REPEAT_LIST, while REPEAT_TRACK keeps the primary colour but swaps in
        // the single-track icon, so each of the three repeat states looks different.
        ColorToken shuffleIconToken = PlaybackManager.getInstance().getPreferences().isShuffled ? ColorToken.ACTIVE_ICON : ColorToken.PRIMARY_ICON;
        ColorToken repeatIconToken = PlaybackManager.getInstance().getPreferences().repeatType.equals(RepeatType.REPEAT_LIST) ? ColorToken.ACTIVE_ICON : ColorToken.PRIMARY_ICON;
        int repeatIconImg = PlaybackManager.getInstance().getPreferences().repeatType.equals(RepeatType.REPEAT_TRACK) ? R.drawable.ra_ic_player_repeat_single : R.drawable.ra_ic_player_repeat;

        int shuffleIconColor = BrandingHelper.resolveColor(getContext(), shuffleIconToken);
        shuffleButton.setColorFilter(shuffleIconColor);

        repeatButton.setImageResource(repeatIconImg);
        int repeatIconColor = BrandingHelper.resolveColor(getContext(), repeatIconToken);
        repeatButton.setColorFilter(repeatIconColor);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view fields are assigned only here, so updateControls, updateMediaInfo and the
        // listener wiring in onResume all rely on this having run first.
        previousButton = view.findViewById(R.id.ra_remote_player_previous_button);
        nextButton = view.findViewById(R.id.ra_remote_player_next_button);
        shuffleButton = view.findViewById(R.id.ra_remote_player_shuffle_button);
        repeatButton = view.findViewById(R.id.ra_remote_player_repeat_button);

        shuffleRepeatBar = view.findViewById(R.id.ra_remote_player_shuffle_repeat_bar);
        subtitleView = view.findViewById(R.id.ra_remote_player_subtitle);

        View root = view.findViewById(R.id.ra_remote_player_background);
        root.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.VPCU_BAR_BACKGROUND));
    }

    @Override
    protected void updateMediaInfo() {
        super.updateMediaInfo();
        // The title set by the base class is replaced only when the current media has a non-empty
        // title, with any HTML markup in it rendered.
        if (PlaybackManager.getInstance().getCurrentMedia() != null && !TextUtils.isEmpty(PlaybackManager.getInstance().getCurrentMedia().title)) {
            titleView.setText(CompatUtils.fromHtmlText(PlaybackManager.getInstance().getCurrentMedia().title));
        }

        // Builds the subtitle as artists, then " - " and the title: for artists "A" and title "T"
        // the text is "A - T". With no artists it starts with " - ", with an empty title it is
        // just the artists, and with no current media it is empty.
        StringBuilder builder = new StringBuilder();
        if (PlaybackManager.getInstance().getCurrentMedia() != null && PlaybackManager.getInstance().getCurrentMedia().artists != null) {
            builder.append(CompatUtils.fromHtmlText(PlaybackManager.getInstance().getCurrentMedia().artists));
        }
        if (PlaybackManager.getInstance().getCurrentMedia() != null && !TextUtils.isEmpty(PlaybackManager.getInstance().getCurrentMedia().title)) {
            builder.append(" - ").append(CompatUtils.fromHtmlText(PlaybackManager.getInstance().getCurrentMedia().title));
        }
        subtitleView.setText(builder);
    }

    @Override
    protected void setLoadingState(boolean isLoading) {
        super.setLoadingState(isLoading);
        // The null checks let this run before onViewCreated has looked up these views.
        if (subtitleView != null) {
            subtitleView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        if (shuffleRepeatBar != null) {
            shuffleRepeatBar.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the four buttons owned here are matched; every click, matched or not, then goes on
        // to the base class handler.
        if (v.getId() == R.id.ra_remote_player_previous_button) {
            onPreviousPressed();
        } else if (v.getId() == R.id.ra_remote_player_next_button) {
            onNextPressed();
        } else if (v.getId() == R.id.ra_remote_player_shuffle_button) {
            onShufflePressed();
        } else if (v.getId() == R.id.ra_remote_player_repeat_button) {
            onRepeatPressed();
        }

        super.onClick(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only while resumed and cleared again in onPause, so button
        // presses cannot reach PlaybackManager while the fragment is paused.
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        previousButton.setOnClickListener(null);
        nextButton.setOnClickListener(null);
        shuffleButton.setOnClickListener(null);
        repeatButton.setOnClickListener(null);
    }
}
