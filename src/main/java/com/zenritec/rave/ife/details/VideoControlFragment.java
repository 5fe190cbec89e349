/*
 * Drives the video remote-control panel: rewind and stop buttons, plus a language panel with two
 * lists, one of audio tracks and one of subtitles, each backed by a LanguageAdapter.
 * updateMediaInfo takes the current media's centric asset, labels its tracks with display names
 * and loads them into the adapters. updateControls copies the chosen audioLang and subtitleLang
 * from the play model and rebinds both lists so the selected row is highlighted. Tapping a row
 * only sends the choice to PlaybackManager. Opening the panel also shows the main activity's
 * toolbar cover, and taps on the panel background or that cover toggle the panel again.
 */
package com.zenritec.rave.ife.details;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minoza.axdroid.library.util.DeviceUtils;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.LanguageName;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.ui.fragment.RemotePlayerFragment;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.StreamLanguage;
import com.zenritec.rave.ife.view.RaveColoredImageView;
import com.zenritec.rave.ife.view.RaveTextView;

import com.zenritec.rave.ife.logging.Logger;

public class VideoControlFragment extends RemotePlayerFragment implements View.OnClickListener {

    private RaveColoredImageView rewButton;
    private RaveColoredImageView stopButton;
    private RaveColoredImageView languagesButton;
    
    private RaveColoredImageView languageSplitter;

    /**
     * Language codes of the current audio and subtitle choice; bindItem compares each row's
     * language field with these to decide which row is highlighted.
     */
    private String audioLang;
    private String subtitleLang;

    private View languagePanel;
    private View languageBackground;

    private LanguageAdapter audioAdapter;
    private LanguageAdapter subtitleAdapter;

    /**
     * Serves both as the language code of the synthetic no-subtitles row and as the default
     * subtitleLang when there is no play model, so that row starts out selected.
     */
    private final String noneLabel = "None";

    private void selectSubtitle(StreamLanguage language) {
        Logger.debug("Selected subtitleLang language = %s", language);
        PlaybackManager.getInstance().setSubtitleLanguage(getContext(), language.language);
    }

    private void onLanguageSelectionPressed() {
        Logger.debug("onLanguageSelectionPressed");

        // The panel's visibility is the toggle: GONE means open it, and any other visibility
        // closes it. The dimmed background, the toolbar cover and the button tint all follow this
        // same flag.
        boolean show = languagePanel.getVisibility() == View.GONE;

        languagePanel.setVisibility(show ? View.VISIBLE : View.GONE);
        languageBackground.setVisibility(show ? View.VISIBLE : View.GONE);
        // The host activity is cast to MainActivity here and again in onResume and onPause.
        if (show) {
            ((MainActivity) getActivity()).showToolbarCover();
        } else {
            ((MainActivity) getActivity()).hideToolbarCover();
        }

        int selectedColor = BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_ICON);
        int unselectedColor = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);

        languagesButton.setColorFilter(show ? selectedColor : unselectedColor);
    }

    private void onStopPressed() {
        Logger.debug("onStopPressed");
        PlaybackManager.getInstance().stop(getContext());
    }

    private void onRewindPressed() {
        Logger.debug("onRewindPressed");
        PlaybackManager.getInstance().rewind(getContext());
    }

    private void selectAudio(StreamLanguage language) {
        Logger.debug("Selected audioLang language = %s", language);
        PlaybackManager.getInstance().setAudioLanguage(getContext(), language.language);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.ra_fragment_control_vplayer, viewGroup, false);
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        // Update audioLang/subtitleLang if they were changed
        if (PlaybackManager.getInstance().getPlayModel() != null) {
            audioLang = PlaybackManager.getInstance().getPlayModel().audioLang;
            subtitleLang = PlaybackManager.getInstance().getPlayModel().subtitleLang;

            audioAdapter.notifyDataSetChanged();
            subtitleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedState) {
        Logger.debug("Created ControlVideoFragment");
        super.onViewCreated(rootView, savedState);

        rewButton = rootView.findViewById(R.id.ra_remote_player_rew_button);
        stopButton = rootView.findViewById(R.id.ra_remote_player_stop_button);
        languagesButton = rootView.findViewById(R.id.ra_remote_player_languages_button);
        languageSplitter = rootView.findViewById(R.id.ra_remote_player_languages_splitter);

        int panelColor = BrandingHelper.resolveColor(getContext(), ColorToken.NAV_PANEL_BACKGROUND);
        languagePanel = rootView.findViewById(R.id.ra_remote_player_language_control);
        // On tablets the language panel is pinned to the right edge of its RelativeLayout parent.
        if (DeviceUtils.isTablet(getContext())) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) languagePanel.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            languagePanel.setLayoutParams(params);
        }
        languageBackground = rootView.findViewById(R.id.ra_remote_player_language_control_bg);
        languagePanel.setBackgroundColor(panelColor);

        View root = rootView.findViewById(R.id.ra_remote_player_background);
        root.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.VPCU_BAR_BACKGROUND));

        RecyclerView audioLanguageRecyclerView = rootView.findViewById(R.id.ra_remote_player_audio_recycler);
        audioLanguageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // true marks the audio list and false the subtitle list. The flag decides which selection
        // field a row is compared with and whether a no-subtitles row is put first.
        audioAdapter = new LanguageAdapter(true);
        audioLanguageRecyclerView.setAdapter(audioAdapter);

        RecyclerView subtitleLanguageRecyclerView = rootView.findViewById(R.id.ra_remote_player_subtitle_recycler);
        subtitleLanguageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        subtitleAdapter = new LanguageAdapter(false);
        subtitleLanguageRecyclerView.setAdapter(subtitleAdapter);
    }

    /**
     * Audio rows are replaced only when the asset has at least one audio track, so an asset
     * without audio keeps the previous audio list. Subtitle rows are always reset, to just the
     * no-subtitles row when the asset is null or has no subtitle tracks.
     */
    void updateLanguages(MediaAsset asset) {
        StreamLanguage[] trackLanguages = new StreamLanguage[0];
        if (asset != null) {
            if (asset.audioTracks != null && asset.audioTracks.length > 0) {
                for (StreamLanguage language: asset.audioTracks) {
                    // Each track's title is overwritten with the display name looked up from its
                    // language code, so rows show names instead of codes.
                    language.title = LanguageName.lookupDisplayName(language.language);
                }

                if (PlaybackManager.getInstance().getPlayModel() != null) {
                    audioLang = PlaybackManager.getInstance().getPlayModel().audioLang;
                } else {
                    // Without a play model the first audio track counts as selected.
                    audioLang = asset.audioTracks[0].language;
                }

                audioAdapter.setLanguages(asset.audioTracks);
            }

            trackLanguages = (asset.subtitleTracks == null) ? new StreamLanguage[0] : asset.subtitleTracks;
            for (StreamLanguage language : trackLanguages) {
                language.title = LanguageName.lookupDisplayName(language.language);
            }

            if (PlaybackManager.getInstance().getPlayModel() != null) {
                subtitleLang = PlaybackManager.getInstance().getPlayModel().subtitleLang;
            } else {
                subtitleLang = noneLabel;
            }
        }

        subtitleAdapter.setLanguages(trackLanguages);
        
        // When the subtitle list is longer, the splitter is aligned with the bottom of the
        // subtitle list. For 1 audio track and 1 subtitle track the counts are 1 and 2, so the
        // rule is added; for 2 and 1 they are 2 and 2, so it is not. Once added, the rule is not
        // removed here.
        if (audioAdapter.getItemCount() < subtitleAdapter.getItemCount()) {
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) languageSplitter.getLayoutParams();
        	params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ra_remote_player_subtitle_recycler);
        	languageSplitter.setLayoutParams(params);
        }

    }

    @Override
    protected void updateMediaInfo() {
        super.updateMediaInfo();

        MediaAsset asset = PlaybackManager.getInstance().getCurrentMedia().getCentricAsset();
        updateLanguages(asset);
    }

    @Override
    public void onDestroyView() {
        // release adapters
        audioAdapter = null;
        subtitleAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Taps on the panel background and on the activity's toolbar cover toggle the panel just
        // like the languages button does, so they close it when it is open. Every click then goes
        // on to the base class handler.
        if (v.getId() == R.id.ra_remote_player_stop_button) {
            onStopPressed();
        } else if (v.getId() == R.id.ra_remote_player_languages_button) {
            onLanguageSelectionPressed();
        } else if (v.getId() == R.id.ra_remote_player_rew_button) {
            onRewindPressed();
        } else if (v.getId() == R.id.ra_remote_player_language_control_bg) {
            onLanguageSelectionPressed();
        } else if (v.getId() == R.id.ra_toolbar_cover) {
            onLanguageSelectionPressed();
        }

        super.onClick(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar cover belongs to the activity, so its listener is set here and cleared in
        // onPause along with the fragment's own buttons.
        rewButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        languagesButton.setOnClickListener(this);
        languageBackground.setOnClickListener(this);
        ((MainActivity) getActivity()).getToolbarCover().setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing hides the toolbar cover but leaves the panel's own visibility unchanged.
        rewButton.setOnClickListener(null);
        stopButton.setOnClickListener(null);
        languagesButton.setOnClickListener(null);
        languageBackground.setOnClickListener(null);
        ((MainActivity) getActivity()).hideToolbarCover();
        ((MainActivity) getActivity()).getToolbarCover().setOnClickListener(null);
    }

    /**
     * Each bind creates a new listener holding that row's language, so a recycled row view reports
     * the language it currently shows.
     */
    private class LanguageClickListener implements View.OnClickListener {
        private boolean isAudio;
        private StreamLanguage language;

        LanguageClickListener(boolean isAudio, StreamLanguage language) {
            this.isAudio = isAudio;
            this.language = language;
        }

        @Override
        public void onClick(View v) {
            // Nothing changes locally; the highlight moves when updateControls later reads the new
            // language from the play model.
            if (isAudio) {
                selectAudio(language);
            } else {
                selectSubtitle(language);
            }
        }
    }

    /**
     * For the subtitle list, index 0 is always the synthetic no-subtitles entry, so positions are
     * one higher than in the asset's subtitle tracks.
     */
    private class LanguageAdapter extends RecyclerView.Adapter {
        private StreamLanguage[] languages;
        private boolean isAudio;

        LanguageAdapter(boolean isAudio) {
            this.isAudio = isAudio;
        }

        @Override
        public int getItemCount() {
            // A null list, as in an audio adapter before its first tracks arrive, counts as empty.
            return languages == null ? 0 : languages.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((LanguageViewHolder) viewHolder, position);
        }

        public void bindItem(LanguageViewHolder holder, int position) {
            StreamLanguage language = languages[position];

            if (language != null) {
                int selectedTint = BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_ICON);
                int selectedTextColor = BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_TEXT);
                int unselectedTint = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);
                int unselectedTextColor = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_TEXT);

                // A row is on when its language code equals the current choice; the no-subtitles
                // row matches when subtitleLang equals noneLabel.
                boolean isOn = language.language.equals(isAudio ? audioLang : subtitleLang);

                holder.itemView.setOnClickListener(new LanguageClickListener(isAudio, language));
                if (holder.text != null) {
                    holder.text.setTextColor(isOn ? selectedTextColor : unselectedTextColor);
                    // Text direction is forced left-to-right on API 17 and later, where
                    // setLayoutDirection exists, whatever the app's locale.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        holder.text.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }
                    // Rows with no display name hide their text view instead of showing an empty
                    // label.
                    if (TextUtils.isEmpty(language.title)) {
                        holder.text.setVisibility(View.GONE);
                        holder.text.setText("");
                    } else {
                        holder.text.setVisibility(View.VISIBLE);
                        holder.text.setText(language.title);
                    }
                }
                if (holder.icon != null) {
                    holder.icon.setColorFilter(isOn ? selectedTint : unselectedTint);
                    // Unselected rows make the check icon INVISIBLE rather than GONE, so it still
                    // takes up space and every row keeps the same text position.
                    holder.icon.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
                }
                // Only the last row drops its divider: with three rows, positions 0 and 1 show it
                // and position 2 does not.
                holder.splitter.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
            }
        }

        void setLanguages(StreamLanguage[] languages) {
            if (!isAudio) {
                // The subtitle array is one longer than the input, so tracks A and B become [none,
                // A, B]. The input must not be null; updateLanguages passes an empty array, which
                // gives a list holding only the none row.
                this.languages = new StreamLanguage[languages.length + 1]; // add None case (1st element)
                for (int i = 0; i < this.languages.length; i++) {
                    if (i == 0) {
                        this.languages[i] = new StreamLanguage();
                        this.languages[i].language = noneLabel;
                        this.languages[i].title = getString(R.string.videoplayer_menu_no_subtitles);
                    } else {
                        this.languages[i] = languages[i - 1];
                    }
                }
            } else {
                // The audio array is used as given, null included, and its elements are the same
                // StreamLanguage objects the caller holds.
                this.languages = languages;
            }
            notifyDataSetChanged();
        }
        
        public LanguageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.ra_item_view_track_language, parent, false);
            return new LanguageViewHolder(root);
        }
    }

    private class LanguageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final RaveTextView text;
        private final View splitter;

        LanguageViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.ra_menu_item_icon);
            text = view.findViewById(R.id.ra_menu_item_main_text);
            splitter = view.findViewById(R.id.ra_menu_item_splitter);
            // The divider colour comes from the branding colours and is set once per holder, not
            // on every bind.
            splitter.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));
        }
    }
}
