/*
 * Shows the details page for one video item and starts or pauses its playback. onCreateView casts
 * the inherited baseMedia to Media and fills in the title, a year/rating/runtime line, genres,
 * synopsis, cast, a not-enough-time warning and the audio and subtitle language lists, hiding each
 * view whose data is absent. onViewCreated then loads the poster, and the onSuccess callback hides
 * the progress bar. Click listeners are attached in onResume and removed in onPause; clicks and
 * playback state changes both go through updatePlayButton to keep the play/pause icon in step. How
 * playback starts depends on the media's platform string: the "CENTRIC" path goes through pairing
 * and the listener, and the "WIRELESS" path builds a local playlist and calls playAsset.
 */
package com.zenritec.rave.ife.details;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minoza.axdroid.library.util.TimeFormatter;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.LanguageName;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.ui.fragment.PlaybackFragment;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.glide.ProgressImageTarget;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.PlayModel;
import com.zenritec.rave.ife.model.StreamLanguage;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.util.FontHelper;
import com.zenritec.rave.ife.util.LocaleHelper;
import com.zenritec.rave.ife.view.RaveButton;
import com.zenritec.rave.ife.view.RaveImageButton;

import timber.log.Timber;

public class DetailsVideoFragment extends PlaybackFragment implements View.OnClickListener, ProgressImageTarget.Callback {

    private ImageView posterImage;

    private RaveImageButton playButton;

    private RaveButton trailerButton;

    /**
     * Set in onCreateView as a cast of baseMedia. It stays null when no media was supplied, and
     * the playback checks in startPlayback test for that.
     */
    private Media media;

    /**
     * Shown while the poster loads. It is hidden only in onSuccess.
     */
    private ProgressBar progressBar;

    /**
     * Kept across resumes, so a menu title stored once is reused even if the app state later has
     * none. It starts empty so the category text is used until a menu title appears.
     */
    private String textMenuLabel= "";

    /**
     * The three blocks are separate ifs, not else-ifs. For a "CENTRIC" item that is visible for
     * pairing but not yet paired, the first block records the request and asks for pairing. The
     * second block runs only once pairing holds. "WIRELESS" items skip pairing entirely.
     */
    private void startPlayback(boolean isTrailer) {

        if (PairingManager.getInstance().isVisible() && !PairingManager.getInstance().isPaired()) {
            if (this.media != null && "CENTRIC".equals(media.platform)) {
                listener.onPairingRequired();
                // Remembers the trailer flag and the chosen media so that playback can resume once
                // pairing completes.
                PlaybackManager.getInstance().setAutoPlay(isTrailer);
                PlaybackManager.getInstance().setSelectedMedia(media);
            }
        }

        if (PairingManager.getInstance().isPaired() && media != null && "CENTRIC".equals(media.platform)) {
            // The same app language is passed for both language arguments of onPlayMedia.
            final String lang = App.getAppState().getLanguage().apiLanguage;
            listener.onPlayMedia(media, isTrailer, lang, lang);
        }

        if (this.media != null && "WIRELESS".equals(media.platform)) {

            PlaybackManager.getInstance().setMediaToPlay(media);
            if (media != null) {

                if (isTrailer) {
                    // The trailer path plays the trailer asset directly and leaves the playlist
                    // untouched.
                    playAsset(media.getTrailerAsset(), media.getTrailerAsset().title,null,null,null);
                } else {

                    media.createMediasList();
                    // Queues every sorted entry as the playlist. The next step drops the head
                    // because that entry is played right away, leaving the rest queued.
                    PlaybackManager.getInstance().setPlaylist(media.sortedMedias.subList(0, media.sortedMedias.size()));
                    // Falls back in order: the first sorted entry's movie asset, then the item's
                    // own movie asset, and otherwise onPlaybackFailed. An empty sorted list goes
                    // straight to the second fallback.
                    if (PlaybackManager.getInstance().getPlaylist().size() > 0 && media.sortedMedias != null && media.sortedMedias.size() > 0 && media.sortedMedias.get(0).getMovieAsset() != null) {
                        PlaybackManager.getInstance().getPlaylist().remove(0);
                        playAsset(media.sortedMedias.get(0).getMovieAsset(), media.sortedMedias.get(0).getMovieAsset().title,null,null,null);
                    } else if (media.getMovieAsset() != null) {
                        playAsset(media.getMovieAsset(), media.getMovieAsset().title,null,null,null);
                    } else {
                        onPlaybackFailed();
                    }
                }
            }
        }
    }

    private void playTrailer() {
        Timber.d("Trailer button pressed");
        startPlayback(true);
    }

    private void playMovie() {
        Timber.d("Play button pressed");
        startPlayback(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ra_fragment_details_video,
                container, false);

        posterImage = view.findViewById(R.id.ra_details_image);
        playButton = view.findViewById(R.id.ra_details_play_button);
        trailerButton = view.findViewById(R.id.ra_details_trailer_button);
        progressBar = view.findViewById(R.id.ra_details_progress);

        TextView titleView = view.findViewById(R.id.ra_details_title);
        TextView yearPgAndDurationView = view.findViewById(R.id.ra_details_year_pg_duration);
        TextView extraInfoTextView = view.findViewById(R.id.ra_details_extra_info);
        TextView genresTextView = view.findViewById(R.id.ra_details_genres);
        TextView synopsisTextView = view.findViewById(R.id.ra_details_synopsis);
        TextView starringTextView = view.findViewById(R.id.ra_details_starring);
        TextView directedByTextView = view.findViewById(R.id.ra_details_directed_by);
        TextView audioTextView = view.findViewById(R.id.ra_details_audio_text);
        View audioLayout = view.findViewById(R.id.ra_details_audio_layout);
        View subtitleLayout = view.findViewById(R.id.ra_details_subtitle_layout);
        View splitter1 = view.findViewById(R.id.ra_details_splitter_1);
        View splitter2 = view.findViewById(R.id.ra_details_splitter_2);

        splitter1.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));
        splitter2.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));

        TextView subtitleTextView = view.findViewById(R.id.ra_details_subtitle_text);

        media = (Media) baseMedia;
        if (media != null) {
            // The trailer button exists only when a trailer asset exists, which playTrailer relies
            // on.
            trailerButton.setVisibility(media.getTrailerAsset() != null ? View.VISIBLE : View.GONE);

            if (baseMedia.title != null) {
                titleView.setText(CompatUtils.fromHtmlText(baseMedia.title));
            }

            // Builds a line like "year | rating | runtime". A separator is added only when
            // something already precedes, so a missing year never leaves a leading separator.
            SpannableStringBuilder durationString = new SpannableStringBuilder();
            if (baseMedia.year > 0) {
                durationString.append(String.valueOf(baseMedia.year));
            }
            // A rating that is a single space counts as absent.
            if (!TextUtils.isEmpty(baseMedia.rating) && !baseMedia.rating.equals(" ")) {
                if (durationString.length() > 0) {
                    FontHelper.appendSeparator(durationString, getContext(), true);
                }
                durationString.append(CompatUtils.fromHtmlText(baseMedia.rating));
            }

            if (baseMedia.runtimeSeconds > 0) {
                if (durationString.length() > 0) {
                    FontHelper.appendSeparator(durationString, getContext(), true);
                }

                final String durationLabel = getString(R.string.details_video_hours_min);
                // Runtime is converted to milliseconds, and minutes are the total minutes minus 60
                // per whole hour. For 5400 s, where toHours gives 1 and toMinutes gives 90,
                // minutes is 30, so the hours-and-minutes format is used. For 2700 s, hours is 0
                // and the minutes-only string shows 45.
                final long hours = TimeFormatter.toHours(baseMedia.runtimeSeconds * 1000L);
                final long minutes = TimeFormatter.toMinutes(baseMedia.runtimeSeconds * 1000L) - 60
                        * hours;

                if (hours == 0) {
                    durationString.append(String.format(getString(R.string.details_video_min), minutes));
                } else {
                    durationString.append(String.format(durationLabel, hours, minutes));
                }
            }

            yearPgAndDurationView.setText(durationString);
            // If the year, rating and runtime are all missing, the line is hidden rather than left
            // blank.
            yearPgAndDurationView.setVisibility(durationString.length() == 0 ? View.GONE : View.VISIBLE);

            genresTextView.setText(CompatUtils.fromHtmlText(baseMedia.getGenresList()));

            if (TextUtils.isEmpty(media.synopsis)) {
                synopsisTextView.setVisibility(View.GONE);
            } else {
                synopsisTextView.setVisibility(View.VISIBLE);
                synopsisTextView.setText(CompatUtils.fromHtmlText(media.synopsis));
            }

            if (TextUtils.isEmpty(baseMedia.artists)) {
                starringTextView.setVisibility(View.GONE);
            } else {
                starringTextView.setVisibility(View.VISIBLE);
                starringTextView.setText(getString(R.string.details_video_starring) + ": "
                        + baseMedia.artists);
            }

            if (TextUtils.isEmpty(baseMedia.directors)) {
                directedByTextView.setVisibility(View.GONE);
            } else {
                directedByTextView.setVisibility(View.VISIBLE);
                directedByTextView.setText(getString(R.string.details_video_directed_by) + ": "
                        + baseMedia.directors);
            }

            // -1 means the time to destination is unknown
            final int timeToDest = App.getAppState().getTtdModel().getTimeToDestination();
            // The time to destination is in minutes and is scaled to seconds for the comparison.
            // With 100 minutes left, any runtime of 6000 s or more, including exactly 6000, shows
            // the warning.
            if (timeToDest != -1 && baseMedia.runtimeSeconds >= timeToDest * 60) {
                extraInfoTextView.setVisibility(View.VISIBLE);
                extraInfoTextView.setText(getString(R.string.details_video_not_enough_time));
            } else {
                extraInfoTextView.setVisibility(View.GONE);
            }

            /**
             * Audio / subtitle information
             */
            boolean haveTracks = false;
            MediaAsset asset = null;
            // "WIRELESS" items read tracks from the movie asset, and every other platform value
            // reads them from the centric asset.
            if ("WIRELESS".equals(media.platform)) {
                asset = media.getMovieAsset();
            } else {
                asset = media.getCentricAsset();
            }
            if (asset != null) {
                if (asset.audioTracks != null && asset.audioTracks.length > 0) {
                    String languages = "";
                    for (int i = 0; i < asset.audioTracks.length; i++) {
                        StreamLanguage stream = asset.audioTracks[i];
                        LocaleHelper.getInstance();
                        // Overwrites each track's title on the model object with the display name
                        // looked up from its language code, so later users of this asset see the
                        // resolved name.
                        stream.title = LanguageName.lookupDisplayName(stream.language);
                        // Joins the names with ", " only between entries, so two tracks give "A,
                        // B" with no trailing comma.
                        if (i != 0) {
                            languages = languages.concat(", ");
                        }
                        languages = languages.concat(stream.title);
                    }
                    audioTextView.setText(LocaleHelper.wrapWithDirection(languages));
                    audioLayout.setVisibility(View.VISIBLE);
                    // The dividers are shown if either the audio or the subtitle list is shown.
                    haveTracks = true;
                } else {
                    audioLayout.setVisibility(View.GONE);
                }

                // Subtitles follow the same lookup and join as audio tracks but fill their own
                // layout, so each layout hides on its own.
                if (asset.subtitleTracks != null && asset.subtitleTracks.length > 0) {
                    String languages = "";
                    for (int i = 0; i < asset.subtitleTracks.length; i++) {
                        StreamLanguage stream = asset.subtitleTracks[i];
                        LocaleHelper.getInstance();
                        stream.title = LanguageName.lookupDisplayName(stream.language);
                        if (i != 0) {
                            languages = languages.concat(", ");
                        }
                        languages = languages.concat(stream.title);
                    }
                    subtitleTextView.setText(LocaleHelper.wrapWithDirection(languages));
                    subtitleLayout.setVisibility(View.VISIBLE);
                    haveTracks = true;
                } else {
                    subtitleLayout.setVisibility(View.GONE);
                }
            } else {
                audioLayout.setVisibility(View.GONE);
                subtitleLayout.setVisibility(View.GONE);
            }

            // Both dividers follow haveTracks, so they disappear when there are no tracks or no
            // asset.
            splitter1.setVisibility(haveTracks ? View.VISIBLE : View.GONE);
            splitter2.setVisibility(haveTracks ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSuccess(Drawable result) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the host the details view exists before the poster load starts.
        if (listener != null) {
            listener.onDetailsViewCreated();
        }

        if (baseMedia != null) {
            final String imageUrl = baseMedia.getPosterUrl();
            // With no poster URL, nothing is loaded and the progress bar keeps its layout state.
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageLoader.loadImageCallback(imageUrl, posterImage, progressBar, this);
            }
        }
    }

    @Override
    public String getSimpleClassName() {
        if (baseMedia != null) {
            // Appending the media id gives each media item a distinct name. Without media, only
            // the class name is returned.
            return getClass().getSimpleName() + ((Media)baseMedia).mediaId;
        }
        return getClass().getSimpleName();
    }

    @Override
    public void onFailure() {
        // Only logs the failed URL; the progress bar is not touched here.
        Timber.w("image[%s] loading failed.", baseMedia.getPosterUrl());
    }

    /**
     * Syncs the play button icon. It shows pause while this media is
     * current and playing, and play otherwise. If the current model belongs to other media, the
     * icon is left unchanged.
     */
    protected void updatePlayButton() {
        PlayModel pm = PlaybackManager.getInstance().getPlayModel();
        if (pm != null) {
            if (pm.mediaId == media.mediaId) {
                int imageId = R.drawable.ra_ic_play_small;
                if (PlaybackManager.getInstance().isPlaying()) {
                    imageId = R.drawable.ra_ic_player_pause_small;
                }
                playButton.setButtonIcon(imageId);
            }
        }
    }
    
    @Override
    public void onStateChanged() {
        updatePlayButton();
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == playButton.getId()) {
            // Pauses only when this same media is playing and it is not a preview. A playing
            // preview of the same item, or any other media, starts the full movie instead.
            if (PlaybackManager.getInstance().isPlaying() && (PlaybackManager.getInstance().getPlayModel().mediaId == media.mediaId)
                    && !PlaybackManager.getInstance().getPlayModel().isPreview) {
                listener.pausePlayback(getContext());
                // Sets the play icon at once. The updatePlayButton call that follows may set it
                // again from the manager's state.
                playButton.setButtonIcon(R.drawable.ra_ic_play_small);
            } else {
                playMovie();
            }
        } else if (view.getId() == trailerButton.getId()) {
            playTrailer();
        }
        // Runs after either button so the icon reflects whatever playback state the action
        // produced.
        updatePlayButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the icon first, because playback may have changed while the fragment was paused.
        updatePlayButton();
        // Listeners are attached only while resumed and removed in onPause, so clicks during the
        // paused state are ignored.
        playButton.setOnClickListener(this);
        trailerButton.setOnClickListener(this);

        if (host != null) {
            if (App.getAppState().hasMenuTitle()) {
                textMenuLabel = App.getAppState().getMenuTitle();
            }
            if (!textMenuLabel.isEmpty()) {
                host.configureToolBar(TextStyle.TEXT_MENU, textMenuLabel, View.VISIBLE);
            } else {
                // With no menu title, the category text is used, or an empty title when there is
                // no category.
                host.configureToolBar(TextStyle.TEXT_MENU, category == null ? "" : category.text, View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the listeners set in onResume, so each resume attaches exactly one pair.
        playButton.setOnClickListener(null);
        trailerButton.setOnClickListener(null);
    }

}
