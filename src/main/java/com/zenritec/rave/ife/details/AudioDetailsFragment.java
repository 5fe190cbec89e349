/*
 * Shows the details of one audio media item and lets the user play its tracks. onCreateView fills
 * the header from the media: on phones it writes straight into views, and on tablets it collects
 * the text into an AudioOverlayInfo for a separate overlay. It then builds a track list from the
 * media's sorted tracks. Taps on a row's play icon go through playTrack, which either requests
 * pairing, asks the listener to play on the remote "CENTRIC" platform, or controls
 * AudioPlayerService locally for "WIRELESS". Rows read AudioSession and PlaybackManager state each
 * time they are drawn, so every update only calls notifyDataSetChanged. Click listeners and the
 * broadcast receiver are live only between onResume and onPause.
 */
package com.zenritec.rave.ife.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenritec.rave.ife.logging.Logger;

import com.minoza.axdroid.library.util.DeviceUtils;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.ui.fragment.PlaybackFragment;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.glide.ProgressImageTarget.Callback;
import com.zenritec.rave.ife.core.AudioSession;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.model.AudioOverlayInfo;
import com.zenritec.rave.ife.model.AudioPlaybackState;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.PlayModel;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.util.FontHelper;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.view.RaveImageButton;
import com.zenritec.rave.ife.view.RaveListView;

import java.util.Random;

/**
 * The fragment is its own click, list-item and image-load callback, so this one instance is handed
 * to views, the list and ImageLoader.
 */
public class AudioDetailsFragment extends PlaybackFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, Callback {

    /**
     * This is baseMedia cast to Media in onCreateView; when it is null, no header text, overlay
     * info or track adapter is built.
     */
    private Media media;
    private TextView titleView;
    private TextView multipleGenresView;
    private TextView genresSeparatorView;
    private RaveImageButton playButton;
    private ImageView posterView;
    private ProgressBar progressBar;
    private RaveListView trackList;
    private TrackAdapter trackAdapter;
    /**
     * Filled from media.getSortedTracks(); its indices are the row positions that playTrack,
     * AudioPlaybackState.currentTrack and the 1-based asset track numbers minus one are compared
     * against.
     */
    private MediaAsset[] tracks;
    private PlaybackReceiver playbackReceiver;
    private ImageButton extraInfoButton;
    private AudioOverlayInfo overlayInfo;
    /**
     * The play-button path clears this, and every paired remote selection sets it back to true;
     * while it is true and remote playback is active, a remote selection reports
     * onRemotePlaybackActive instead of starting a track.
     */
    private boolean autoPlayPending = true;

    /**
     * Written by updateRemainingTime, onPositionChanged and getView, and read by getView for the
     * row of the track that is currently playing.
     */
    private long remainingSeconds;
    /**
     * Starts empty so the toolbar falls back to the category text; once a menu title is copied in,
     * it stays for later resumes.
     */
    private String menuText = "";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ra_fragment_details_audio, container, false);

        posterView = rootView.findViewById(R.id.ra_details_image);
        playButton = rootView.findViewById(R.id.ra_details_play_button);
        playButton.setColorFilter(BrandingHelper.resolveColor(getContext(), ColorToken.SECONDARY_ICON));
        progressBar = rootView.findViewById(R.id.ra_details_progress);

        trackList = rootView.findViewById(R.id.ra_details_track_list);
        trackList.setFixedSize(true);

        TextView buttonTextView = rootView.findViewById(R.id.ra_details_button_text);
        buttonTextView.setTextColor(BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_BUTTON_TEXT));

        titleView = rootView.findViewById(R.id.ra_details_title);
        TextView artistView = rootView.findViewById(R.id.ra_details_artists);
        TextView yearDurationView = rootView.findViewById(R.id.ra_details_year_duration);
        TextView genresView = rootView.findViewById(R.id.ra_details_genres);
        // The separator is looked up only on phones; on tablets the field stays null and is only
        // used in phone branches.
        if (!DeviceUtils.isTablet(getContext())) {
            genresSeparatorView = rootView.findViewById(R.id.ra_genres_separator);
        }
        multipleGenresView = rootView.findViewById(R.id.ra_details_genres_multiple);
        TextView synopsisView = rootView.findViewById(R.id.ra_details_synopsis);
        TextView publisherView = rootView.findViewById(R.id.ra_details_publisher);

        media = (Media) baseMedia;

        if (media != null) {

            // Created for any media, but the overlay fields are only filled on tablets, where the
            // title and extra-info taps open it.
            overlayInfo = new AudioOverlayInfo();
            if (DeviceUtils.isTablet(getContext())) {
                extraInfoButton = rootView.findViewById(R.id.ra_details_extra_info);
                extraInfoButton.setColorFilter(BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON));
                overlayInfo.artists = media.artists;
                overlayInfo.title = media.title;
            }

            if (!TextUtils.isEmpty(media.artists)) {
                artistView.setText(CompatUtils.fromHtmlText(media.artists));
                artistView.setVisibility(View.VISIBLE);
            } else {
                artistView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(media.title)) {
                titleView.setText(CompatUtils.fromHtmlText(media.title));
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            // Joins label, year and runtime with separators. Example: no label, year 2010 and
            // runtime 3600 s give "2010", a separator, then details_video_min formatted with 60.
            SpannableStringBuilder yearDuration = new SpannableStringBuilder();
            if (baseMedia.label != null) {
                yearDuration.append(String.valueOf(baseMedia.label));
            }
            if (baseMedia.year > 0) {
                if (baseMedia.label != null) {
                    FontHelper.appendSeparator(yearDuration, getContext(), false);
                }
                yearDuration.append(String.valueOf(baseMedia.year));
            }

            if (baseMedia.runtimeSeconds > 0) {
                // True whenever a year or a label was appended before, so a separator goes in
                // front of the runtime only when something precedes it.
                if (baseMedia.year > 0 || baseMedia.year <= 0 && baseMedia.label != null) {
                    FontHelper.appendSeparator(yearDuration, getContext(), false);
                }
                // The runtime is scaled from seconds by 1000 before toMinutes.
                long minutes = TimeFormatter.toMinutes(baseMedia.runtimeSeconds * 1000);
                yearDuration.append(String.format(getString(R.string.details_video_min), minutes));
            }

            // Splits the genres on commas. An empty string, or several entries such as
            // "Jazz,Blues", goes to the multi-genre view on phones or to the overlay on tablets. A
            // single entry such as "Jazz" goes inline.
            if (TextUtils.isEmpty(baseMedia.getGenresList())
                    || baseMedia.getGenresList().split(",").length > 1) {
                if (!DeviceUtils.isTablet(getContext())) {
                    multipleGenresView.setText(baseMedia.getGenresList());
                    multipleGenresView.setVisibility(View.VISIBLE);
                    genresView.setVisibility(View.GONE);
                    genresSeparatorView.setVisibility(View.GONE);
                } else {
                    overlayInfo.genres = baseMedia.getGenresList();
                }
            } else {
                if (!DeviceUtils.isTablet(getContext())) {
                    genresView.setVisibility(View.VISIBLE);
                    genresView.setText(baseMedia.getGenresList());
                } else {
                    // On tablets a single genre joins the year and duration line after a
                    // separator, even when nothing was appended to that line yet.
                    FontHelper.appendSeparator(yearDuration, getContext(), false);
                    yearDuration.append(baseMedia.getGenresList());
                }
            }
            // Phones show this line, the publisher and the synopsis directly. Tablets store the
            // line and the synopsis in overlayInfo for showAudioOverlay.
            if (!DeviceUtils.isTablet(getContext())) {
                yearDurationView.setText(yearDuration);
                // The line is hidden when no label, year, runtime or genre was appended.
                yearDurationView.setVisibility(yearDuration.length() == 0 ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(media.publisher)) {
                    publisherView.setText(CompatUtils.fromHtmlText(media.publisher));
                    publisherView.setVisibility(View.VISIBLE);
                } else {
                    publisherView.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(media.synopsis)) {
                    synopsisView.setVisibility(View.GONE);
                } else {
                    synopsisView.setVisibility(View.VISIBLE);
                    synopsisView.setText(CompatUtils.fromHtmlText(media.synopsis));
                }
            } else {
                overlayInfo.yearDuration = yearDuration.toString();
                overlayInfo.synopsis = media.synopsis;
            }
            tracks = media.getSortedTracks();

            trackAdapter = new TrackAdapter();
            // Single choice mode means the setItemChecked calls in updateTrackSelection leave at
            // most one row checked.
            trackList.setChoiceMode(RaveListView.CHOICE_MODE_SINGLE);
            trackList.setAdapter(trackAdapter);
        }
        return rootView;
    }

    /**
     * {@link Callback} contract implementation.
     */

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFailure() {
        // Only onSuccess hides the progress bar, so after a failure it stays visible.
        Logger.error("image[%s] loading failed.", baseMedia.getPosterUrl());
    }

    @Override
    public void onSuccess(final Drawable resource) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener hears about the new view before the poster load starts.
        if (listener != null) {
            listener.onDetailsViewCreated();
        }

        if (baseMedia != null) {
            final String image = baseMedia.getPosterUrl();
            if (!TextUtils.isEmpty(image)) {
                // The loader gets the progress bar and this fragment as callback; the result
                // arrives in onSuccess or onFailure.
                ImageLoader.loadImageCallback(image, posterView, progressBar, this);
            }

            // The receiver exists only when there is media, and onResume() and onPause() register and
            // unregister it only when it is non-null.
            playbackReceiver = new PlaybackReceiver();
        }
    }

    /**
     * Starts a random track. The app state is marked as started, with a flag saying whether the
     * platform is "WIRELESS", and a uniform index in [0, tracks.length) is chosen; with 5 tracks
     * nextInt(5) yields 0 to 4. nextInt needs a positive bound, so an empty track array throws
     * here.
     */
    private void playRandomTrack() {
        Logger.info("Play button pressed");

        // Clearing the flag lets a paired remote play go ahead even if remote playback is already
        // running.
        autoPlayPending = false;
        App.getAppState().setPlaybackStarted(true, media.platform.equals("WIRELESS"));

        final Random rand = new Random();
        final int nextTrack = rand.nextInt(tracks.length);
        playTrack(nextTrack);
    }

    /**
     * Redraws rows only when the playback state concerns this fragment's media.
     */
    private void refreshTrackList() {
        if (getPlaybackState().media != null &&
                getPlaybackState().media.mediaId == media.mediaId &&
                trackAdapter != null) {

            trackAdapter.notifyDataSetChanged();
        }
    }

    private void resetTrackSelection() {

        clearCheckedTracks();
    }

    /**
     * Unchecks every row one by one; it does nothing before the list and adapter exist.
     */
    private void clearCheckedTracks() {
        if (trackList != null && trackAdapter != null) {
            final int count = trackAdapter.getCount();
            for (int i = 0; i < count; i++) {
                trackList.setItemChecked(i, false);
            }
        }
    }

    /**
     * Routes a row selection by platform. Unpaired "CENTRIC" asks for pairing, paired "CENTRIC"
     * goes to the listener, and "WIRELESS" toggles or starts local playback. Any other platform
     * does nothing beyond the log line.
     */
    private void playTrack(final int selectedTrack) {

        // The log line is written only for an index inside the track array.
        if (selectedTrack >= 0 && selectedTrack < tracks.length) {
            Logger.debug("---- Start audioLang track: Name = %s and Length = %d",
                    tracks[selectedTrack].title, tracks[selectedTrack].runtimeSeconds);
        }

        // While the pairing UI is visible and not yet paired, the chosen index and media are
        // stored in PlaybackManager and pairing is requested, without playing.
        if (PairingManager.getInstance().isVisible() &&
                !PairingManager.getInstance().isPaired() &&
                media != null && "CENTRIC".equals(media.platform)) {

            listener.onPairingRequired();
            PlaybackManager.getInstance().setTrackIndex(selectedTrack);
            PlaybackManager.getInstance().setSelectedMedia(media);

        } else if (media != null && PairingManager.getInstance().isPaired()
                && "CENTRIC".equals(media.platform)) {

            // Paired remote case, with three outcomes: report active remote playback, report
            // reselection of the current track, or ask the listener to play the track with the
            // true flag.
            if (autoPlayPending && PlaybackManager.getInstance().isPlaying()) {
                listener.onRemotePlaybackActive(getContext());
            } else if (trackAdapter != null && trackAdapter.currentAsset != null &&
                    trackAdapter.currentAsset.track - 1 == selectedTrack &&
                    (trackAdapter.currentAsset.assetId.equals(
                            ((MediaAsset) trackAdapter.getItem(selectedTrack)).assetId))) {

                listener.onCurrentTrackSelected(getContext());
            } else {
                listener.playTrack(media, selectedTrack, true);
            }

            // Re-arms the remote check and redraws rows for any of the three outcomes.
            autoPlayPending = true;
            trackAdapter.notifyDataSetChanged();
        } else if (media != null && "WIRELESS".equals(media.platform)) {
            // Selecting the row that local playback already holds for this media toggles pause and
            // resume. Any other row asks the listener to play it with the false flag.
            if (getPlaybackState().media != null && (getPlaybackState().media.mediaId == media.mediaId) && getPlaybackState().currentTrack == selectedTrack) {
                if (getPlaybackState().isPlaying()) {
                    AudioPlayerService.pause(getActivity().getApplicationContext());
                } else {
                    AudioPlayerService.resume(getActivity().getApplicationContext());
                }
            } else {
                if (listener != null) {
                    listener.playTrack(media, selectedTrack, false);
                }
            }
            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
            // Re-checks the row after the change, so the list mirrors AudioSession rather than the
            // tap.
            updateTrackSelection();
        }
    }

    /**
     * Local playback state comes from AudioSession; the remote model comes from PlaybackManager
     * instead.
     */
    protected AudioPlaybackState getPlaybackState() {
        return AudioSession.getInstance().getPlaybackState();
    }

    @Override
    public String getSimpleClassName() {
        // Appends mediaId, so fragments for different media report different names, for example
        // the class name followed by 42.
        return baseMedia != null ?
                this.getClass().getSimpleName() + ((Media) baseMedia).mediaId :
                this.getClass().getSimpleName();
    }

    /**
     * Clears every check, then checks AudioSession's current track, but only when that session
     * plays this fragment's media.
     */
    public void updateTrackSelection() {
        clearCheckedTracks();

        if (getPlaybackState().media != null &&
                getPlaybackState().media.mediaId == media.mediaId &&
                trackList != null && trackAdapter != null) {

            trackList.setItemChecked(getPlaybackState().currentTrack, true);
        }
    }

    protected void updateRemainingTime() {

        final AudioPlaybackState state = AudioSession.getInstance().getPlaybackState();
        // Updates only while playing, so a paused track keeps its last remaining time. Example:
        // duration 240, position 90 gives 150.
        if (state.isPlaying()) {
            remainingSeconds = state.getDuration() - state.getPosition();
            trackAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStateChanged() {
        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPositionChanged() {
        final PlayModel playModel = PlaybackManager.getInstance().getPlayModel();
        // Takes remote progress from PlaybackManager's PlayModel and ignores non-audio models.
        // Example: runtime 200, position 50 gives 150.
        if (playModel != null && playModel.isAudio) {
            remainingSeconds = playModel.runtime - playModel.position;
            trackAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(final View v) {
        // The play button plays a random track. On tablets the extra-info button and the title
        // open the overlay; on phones other taps do nothing here.
        if (v.getId() == playButton.getId()) {
            playRandomTrack();
        } else {
            if (DeviceUtils.isTablet(getContext())) {
                if (v.getId() == extraInfoButton.getId() || v.getId() == titleView.getId()) {
                    listener.showAudioOverlay(overlayInfo);
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners and the receiver are attached here and removed in onPause(), so they act only
        // between the two calls.
        playButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        if (DeviceUtils.isTablet(getContext())) {
            extraInfoButton.setOnClickListener(this);
        }
        trackList.setOnItemClickListener(this);
        if (host != null) {
            // A menu title from app state takes priority over the category text; a null category
            // gives an empty title.
            if (App.getAppState().hasMenuTitle()) {
                menuText = App.getAppState().getMenuTitle();
            }

            if (!menuText.isEmpty()) {
                host.configureToolBar(TextStyle.TEXT_MENU, menuText, View.VISIBLE);
            } else {
                host.configureToolBar(TextStyle.TEXT_MENU, category == null ? "" : category.text, View.VISIBLE);
            }
        }
        if (playbackReceiver != null) {
            // Listens for four player broadcasts: finished, progress, track changed and state
            // changed; PlaybackReceiver maps each one to a refresh.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioPlayerService.playFinishedAction);
            intentFilter.addAction(AudioPlayerService.postProgressAction);
            intentFilter.addAction(AudioPlayerService.playerTrackChangedAction);
            intentFilter.addAction(AudioPlayerService.playerStateChangedAction);

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver, intentFilter);
        }

        // Broadcasts are not received while paused, so checks are resynced from the playback state
        // on every resume.
        updateTrackSelection();
    }

    @Override
    public void onPause() {
        super.onPause();

        // These detach calls mirror onResume, so no tap or broadcast reaches the fragment while it
        // is paused.
        playButton.setOnClickListener(null);
        trackList.setOnItemClickListener(null);
        titleView.setOnClickListener(null);
        if (DeviceUtils.isTablet(getContext())) {
            extraInfoButton.setOnClickListener(null);
        }
        if (playbackReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With the receiver cleared, a later onResume() skips registration until onViewCreated creates a
        // new one.
        playbackReceiver = null;
    }

    /**
     * Row taps only resync checks with the playback state. Playback starts from the play icon's
     * TrackClickListener, not from the row.
     */
    @Override
    public void onItemClick(
            final AdapterView<?> parent,
            final View view,
            final int position,
            final long id) {

        updateTrackSelection();
    }

    /**
     * Builds track rows from tracks. Each getView reads the current playback state and stores
     * currentModel and currentAsset, which TrackClickListener then reads.
     */
    private class TrackAdapter extends BaseAdapter {

        MediaAsset currentAsset;
        PlayModel currentModel;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // New rows are inflated and get a holder stored in their tag; recycled rows reuse that
            // holder.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(
                        R.layout.ra_item_view_audio_track,
                        parent,
                        false);

                final TrackViewHolder holder = new TrackViewHolder();
                holder.playIcon = convertView.findViewById(R.id.ra_track_item_play_button);
                holder.titleView = convertView.findViewById(R.id.ra_track_item_title);
                holder.artistView = convertView.findViewById(R.id.ra_track_item_artist);
                FontHelper.applyFont(holder.artistView, 4);
                holder.durationView = convertView.findViewById(R.id.ra_track_item_duration);
                holder.separatorView = convertView.findViewById(R.id.ra_track_item_separator);
                holder.separatorView.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));
                convertView.findViewById(R.id.ra_track_item_separator_bottom)
                        .setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));
                convertView.setTag(holder);
            }

            final TrackViewHolder holder = (TrackViewHolder) convertView.getTag();
            final MediaAsset track = (MediaAsset) getItem(position);

            if (holder != null && track != null) {

                if (TextUtils.isEmpty(track.title)) {
                    holder.titleView.setVisibility(View.GONE);
                } else {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(CompatUtils.fromHtmlText(track.title));
                }

                if (holder.artistView != null) {
                    // A track without its own artists shows the media's artists instead.
                    final String artists = TextUtils.isEmpty(track.artists) ? media.artists : track.artists;
                    if (TextUtils.isEmpty(artists)) {
                        holder.artistView.setVisibility(View.GONE);
                    } else {
                        holder.artistView.setVisibility(View.VISIBLE);
                        holder.artistView.setText(CompatUtils.fromHtmlText(artists));
                    }
                }
                final AudioPlaybackState state = AudioSession.getInstance().getPlaybackState();
                // Refreshed on every row bind, so these fields hold whatever PlaybackManager
                // reported at the latest draw.
                currentModel = PlaybackManager.getInstance().getPlayModel();
                currentAsset = PlaybackManager.getInstance().getMovieAsset();

                // Tracks with a non-positive runtime show no duration.
                if (track.runtimeSeconds <= 0) {
                    holder.durationView.setVisibility(View.GONE);
                } else {
                    holder.durationView.setVisibility(View.VISIBLE);
                    // The current track shows its remaining time with a leading "-"
                    StringBuilder trackDuration = new StringBuilder(TimeFormatter.formatMinutesSeconds((track.runtimeSeconds) * 1000));
                    // Local case: when the player is playing or paused past position 0 on this
                    // media and this row, the remaining time replaces the full duration. A zero
                    // remainingSeconds is recomputed from the state for the next draw.
                    if ((state.isPlaying() || state.isPaused()) && state.getPosition() > 0 && state.media != null && state.media.mediaId == media.mediaId && state.currentTrack == position) {
                        trackDuration = trackDuration.replace(0, trackDuration.length(), TimeFormatter.formatMinutesSeconds((remainingSeconds) * 1000));
                        if (remainingSeconds == 0) {
                            remainingSeconds = state.getDuration() - state.getPosition();
                        }
                        // If the formatted text starts with "0", that digit is dropped; then "-"
                        // is prefixed to mark a remaining time.
                        if ("0".equals(trackDuration.substring(0, 1))) {
                            trackDuration = trackDuration.replace(0, trackDuration.length(), trackDuration.substring(1));
                        }
                        trackDuration.insert(0, "-");
                    } else if (state.media == null && PlaybackManager.getInstance().getMediaToPlay().mediaId == media.mediaId && currentAsset != null && currentAsset.track - 1 == position && currentAsset.assetId.equals(track.assetId)) {

                        trackDuration = trackDuration.replace(0, trackDuration.length(), TimeFormatter.formatMinutesSeconds((remainingSeconds)));
                        if (remainingSeconds == 0 && currentModel != null) {
                            remainingSeconds = currentModel.runtime - currentModel.position;
                        }
                        if ("0".equals(trackDuration.substring(0, 1))) {
                            trackDuration = trackDuration.replace(0, trackDuration.length(), trackDuration.substring(1));
                        }
                        trackDuration.insert(0, "-");
                    } else {
                        // Other rows show the full duration, also without a leading "0".
                        if ("0".equals(trackDuration.substring(0, 1))) {
                            trackDuration = trackDuration.replace(0, trackDuration.length(), trackDuration.substring(1));
                        }
                    }
                    holder.durationView.setText(trackDuration);
                }

                // A row counts as current when the local state points at it, or when the remote
                // model is this media and the current asset's track minus one equals the row.
                if ((state.media != null && state.media.mediaId == media.mediaId && state.currentTrack == position) || (currentModel != null && currentModel.mediaId == media.mediaId && currentAsset != null && currentAsset.track - 1 == position)) {

                    holder.playIcon.setSelected(state.isPlaying());
                    FontHelper.applyFont(holder.titleView, 3);
                    // The pause icon shows when not paused and either the platform is "WIRELESS"
                    // or remote playback is running; otherwise the current row shows the play
                    // icon.
                    if (!state.isPaused() && ("WIRELESS".equals(media.platform) || PlaybackManager.getInstance().isPlaying())) {
                        holder.playIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_audioplayer_pause, null));
                    } else {
                        holder.playIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_audioplayer_play, null));
                    }
                } else {
                    holder.playIcon.setSelected(false);
                    FontHelper.applyFont(holder.titleView, 1);
                    holder.playIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_audioplayer_play, null));
                }

                // Each play icon keeps one listener in its tag, so a recycled row only updates the
                // index instead of getting a new listener.
                TrackClickListener listener = (TrackClickListener) holder.playIcon.getTag();
                if (listener == null) {
                    listener = new TrackClickListener(position);
                    holder.playIcon.setTag(listener);
                    holder.playIcon.setOnClickListener(listener);
                } else {
                    listener.setTrackIndex(position);
                }

                // Only the first row shows the top separator.
                holder.separatorView.setVisibility(position == 0 ?
                        View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // With no media the list has no rows.
            return tracks == null ? 0 : tracks.length;
        }

        @Override
        public Object getItem(int position) {
            return tracks == null ? null : tracks[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and onItemClick does not read it.
            return 0;
        }

        private class TrackClickListener implements View.OnClickListener {

            private int trackIndex;

            private TrackClickListener(final int trackIndex) {
                this.trackIndex = trackIndex;
            }

            void setTrackIndex(final int trackIndex) {
                this.trackIndex = trackIndex;
            }

            @Override
            public void onClick(final View view) {
                // Plays the row directly for "WIRELESS", when no asset is current, or when the row
                // is the current asset's row, unless the current model belongs to other media.
                // Otherwise, while remote playback runs, the current asset's row is passed to
                // playTrack first, then the tapped row. Example: current track 2 with row 4 tapped
                // gives playTrack(1), then playTrack(4).
                if (("WIRELESS".equals(media.platform) || currentAsset == null || trackIndex == currentAsset.track - 1) && !(currentAsset != null && currentModel != null && currentModel.mediaId != media.mediaId)) {
                    playTrack(trackIndex);
                } else {
                    if (PlaybackManager.getInstance().isPlaying()) {
                        playTrack(currentAsset.track - 1);
                    }
                    playTrack(trackIndex);
                }
            }
        }

        /**
         * Holds a row's child views so that recycled rows skip findViewById.
         */
        private class TrackViewHolder {

            TextView titleView;
            TextView artistView;
            TextView durationView;
            ImageView playIcon;
            View separatorView;
        }
    }

    private class PlaybackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {

            final String action = intent.getAction();

            // A finished track clears all checks, a track change re-checks the current row, a
            // state change redraws rows for this media, and progress updates the remaining time.
            if (action.equals(AudioPlayerService.playFinishedAction)) {
                resetTrackSelection();
            } else if (action.equals(AudioPlayerService.playerTrackChangedAction)) {
                updateTrackSelection();
            } else if (action.equals(AudioPlayerService.playerStateChangedAction)) {
                refreshTrackList();
            } else if (action.equals(AudioPlayerService.postProgressAction)) {
                updateRemainingTime();
            }
        }
    }
}
