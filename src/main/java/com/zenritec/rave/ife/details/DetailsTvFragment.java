/*
 * Shows a TV series' details screen: series metadata and poster at the top, a season picker, and
 * an expandable list in which each episode is one group with a single child holding its synopsis
 * and audio and subtitle languages. onCreateView takes the series from baseMedia and chooses the
 * season controls, and onViewCreated posts a delayed task that fills the list. showEpisodes then
 * requests each episode's full media so track languages can appear. Picking another season cancels
 * the tagged requests and loads that season, and its response replaces the series and refills the
 * list. onResume attaches the listeners that onPause detaches, and onPause also cancels requests
 * and the delayed task.
 */
package com.zenritec.rave.ife.details;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.ui.fragment.PlaybackFragment;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.glide.ProgressImageTarget;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.PlayModel;
import com.zenritec.rave.ife.model.ResumePlaybackModel;
import com.zenritec.rave.ife.model.Season;
import com.zenritec.rave.ife.model.SeriesCollectionMedia;
import com.zenritec.rave.ife.model.StreamLanguage;
import com.zenritec.rave.ife.loaders.MediaRequest;
import com.zenritec.rave.ife.loaders.SeriesCollectionMediaRequest;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.util.FontHelper;
import com.zenritec.rave.ife.util.LicenseUtils;
import com.zenritec.rave.ife.util.LocaleHelper;
import com.zenritec.rave.ife.view.FilterMenu;
import com.zenritec.rave.ife.view.RaveButton;
import com.zenritec.rave.ife.view.RaveColoredImageView;
import com.zenritec.rave.ife.view.RaveImageButton;
import com.zenritec.rave.ife.view.RaveTextView;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.minoza.axdroid.library.util.PreferenceUtils;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.zenritec.rave.ife.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class DetailsTvFragment extends PlaybackFragment implements View.OnClickListener, View.OnTouchListener,
	ViewTreeObserver.OnGlobalLayoutListener, ExpandableListView.OnGroupCollapseListener,
	ExpandableListView.OnGroupExpandListener, ProgressImageTarget.Callback,
	FilterMenu.FilterSelectionListener<Season> {

	private static final String TAG = DetailsTvFragment.class.getSimpleName();

	private ImageView posterView;
	private RaveImageButton playButton;
	private View seasonSelectButton;
	private TextView seasonSelectButtonText;
	private ProgressBar progressBar;
	private ProgressBar episodesProgressBar;
	private FilterMenu<Season> seasonFilter;
	private View seasonFilterBackground;

	private TextView titleView;
	private TextView yearRatingView;
	private TextView genresView;
	private TextView synopsisView;
	private TextView starringView;
	private TextView directedByView;

	/**
	 * Series currently on screen; each season response replaces it through showSeries.
	 */
	private SeriesCollectionMedia series;
	/**
	 * Episodes of the shown season, taken from series.embedded by showEpisodes; while null the
	 * adapter reports no groups and playFirstEpisode returns early.
	 */
	private Media[] medias;

	private EpisodeListAdapter episodeAdapter;
	private ExpandableListView episodesList;

	/**
	 * Button bounds captured on ACTION_DOWN in parent coordinates; onTouch tests the release point
	 * against them.
	 */
	private Rect pressedBounds;
	/**
	 * Season number in use; 0 means no season is known, and getSeasonLabel then returns null.
	 */
	private int selectedSeason = 0;

	/**
	 * Bound to the Looper of the thread that creates the fragment; only runs loadEpisodesTask.
	 */
	private Handler handler = new Handler();
	private Runnable loadEpisodesTask;

	/**
	 * Loads full media for one episode so its child row can list audio and subtitle languages.
	 * WIRELESS series read the movie asset and any other platform reads the centric asset,
	 * matching the choice made in getChildView. Errors are only logged, so such an episode simply
	 * shows no language rows.
	 */
	private void fetchAssets(final Media media) {
		MediaAsset asset;

		if ("WIRELESS".equals(series.platform))
			asset = media.getMovieAsset();
		else
			asset = media.getCentricAsset();

		// Skips episodes with no asset and episodes whose asset already has a track list, so
		// calling showEpisodes again does not refetch episodes that are already loaded.
		if (asset != null && asset.audioTracks == null && asset.subtitleTracks == null) {
			MediaRequest request = new MediaRequest(media.getSelfLink(), new Response.Listener<Media>() {

				@Override
				public void onResponse(Media response) {
					// Play sequences from the earlier media are kept when the response has none,
					// while assets are always replaced by the response's assets.
					if (response.playSequences != null) {
						media.playSequences = response.playSequences;
						media.playSequenceAssets = response.playSequenceAssets;
					}

					media.assets = response.assets;

					// Redraws the list so getChildView reads the newly fetched tracks.
					if (episodeAdapter != null)
						episodeAdapter.notifyDataSetChanged();
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.debug("Error response: %s", error.getMessage());
				}

			});

			// Tagged with TAG so that cancelAll in loadSeason and onPause() also drops asset requests
			// still pending.
			ApiClient.enqueueTagged(request, TAG);
		}
	}

	/**
	 * Each entry of medias is one group, and each group has exactly one child that shows the same
	 * media's details. Group and child ids are both the group position.
	 */
	private class EpisodeListAdapter extends BaseExpandableListAdapter {

		/**
		 * One instance per group view, stored as the play button's tag; setMedia rebinds it when a
		 * recycled view shows another episode.
		 */
		private class EpisodeClickListener implements View.OnClickListener {
			private Media media;

			private EpisodeClickListener(Media media) {
				this.media = media;
			}

			void setMedia(Media m) {
				media = m;
			}

			@Override
			public void onClick(View v) {
				// When paired and the episode is CENTRIC, tapping the episode that is playing
				// opens the remote control, and tapping any other sends it to the listener with
				// the app language for both audio and subtitles. currentPlayModel is the adapter
				// field refreshed in getGroupView.
				if (PairingManager.getInstance().isPaired() && "CENTRIC".equals(media.platform)) {
					if (PlaybackManager.getInstance().isPlaying() && currentPlayModel != null
						&& currentPlayModel.mediaId == media.mediaId) {
						listener.openRemoteControl(getContext());
					} else {
						PlaybackManager.getInstance().setMediaToPlay(media);
						String audioLanguage = App.getAppState().getLanguage().apiLanguage;
						listener.onPlayMedia(media, false, audioLanguage, audioLanguage);
					}

					// Rebinds the groups so getGroupView reads the play model again and updates
					// the play and pause icons.
					episodeAdapter.notifyDataSetChanged();
				} else {
					// Every other case goes through playMedia, which decides between asking for
					// pairing, paired playback and local playback.
					playMedia(media);
				}
			}
		}

		private class ChildViewHolder {
			RaveTextView synopsisText;
			RaveTextView audioText, subtitleText;
			RaveColoredImageView audioIcon, subtitleIcon;
			View audioLayout, subtitleLayout;
		}

		private class GroupViewHolder {
			ImageView playButton;
			TextView titleText, durationText;
			View separator;
		}

		/**
		 * Play model read during the last getGroupView; the click listener compares its mediaId
		 * with the tapped episode.
		 */
		private PlayModel currentPlayModel;
		/**
		 * Read once when the adapter is built in onCreateView; getGroupView formats it with the
		 * runtime in minutes as a long.
		 */
		private String minutesLabel = getString(R.string.details_tv_episode_min);

		public Media getGroupMedia(int groupPosition) {
			return medias == null ? null : medias[groupPosition];
		}

		/**
		 * childPosition is not used, because each group's only child shows the group's own media.
		 */
		public Media getChildMedia(int groupPosition, int childPosition) {
			return medias == null ? null : medias[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildMedia(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// There is one child per group, so the group position alone identifies the child.
			return groupPosition;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
								 ViewGroup parent) {
			// Inflates and looks up the views only for a new row; recycled rows reuse the holder
			// kept in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ra_item_view_episode_child,
					parent, false);

				ChildViewHolder holder = new ChildViewHolder();
				holder.synopsisText = convertView.findViewById(R.id.ra_episode_item_synopsis);
				holder.audioText = convertView.findViewById(R.id.ra_details_audio_text);
				holder.subtitleText = convertView.findViewById(R.id.ra_details_subtitle_text);
				holder.audioIcon = convertView.findViewById(R.id.ra_details_audio_icon);
				holder.subtitleIcon = convertView.findViewById(R.id.ra_details_subtitle_icon);
				holder.audioLayout = convertView.findViewById(R.id.ra_details_audio_layout);
				holder.subtitleLayout = convertView.findViewById(R.id.ra_details_subtitle_layout);

				convertView.setTag(holder);
			}

			ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
			Media media = getChildMedia(groupPosition, childPosition);

			// Returns the row unfilled when it carries no holder or when medias is not loaded.
			if (holder == null || media == null)
				return convertView;

			if (TextUtils.isEmpty(media.synopsis)) {
				holder.synopsisText.setVisibility(View.GONE);
			} else {
				holder.synopsisText.setVisibility(View.VISIBLE);
				holder.synopsisText.setText(CompatUtils.fromHtmlText(media.synopsis));
			}

			MediaAsset asset;
			// Uses the same platform rule as fetchAssets, so this reads the asset that fetchAssets
			// filled.
			if ("WIRELESS".equals(series.platform))
				asset = media.getMovieAsset();
			else
				asset = media.getCentricAsset();

			if (asset != null) {
				String audioLanguageText = "";
				// Joins the track titles with ", ", for example titles A and B give "A, B". Each
				// track's title is overwritten with the title LocaleHelper gives for its language
				// code.
				if (asset.audioTracks != null && asset.audioTracks.length > 0) {
					for (int i = 0; i < asset.audioTracks.length; i++) {
						StreamLanguage item = asset.audioTracks[i];

						item.title = LocaleHelper.getInstance().getLanguageTitle(item.language);

						if (i != 0)
							audioLanguageText += ", ";

						audioLanguageText += item.title;
					}

					// LocaleHelper wraps the joined text with direction marking before it is
					// displayed.
					audioLanguageText = LocaleHelper.wrapWithDirection(audioLanguageText).toString();

					holder.audioText.setText(audioLanguageText);
					holder.audioLayout.setVisibility(View.VISIBLE);
				} else {
					holder.audioLayout.setVisibility(View.GONE);
				}

				// Built the same way as the audio list; an empty or null track array hides the
				// subtitle row.
				String subtitleLanguageText = "";
				if (asset.subtitleTracks != null && asset.subtitleTracks.length > 0) {
					for (int i = 0; i < asset.subtitleTracks.length; i++) {
						StreamLanguage item = asset.subtitleTracks[i];

						item.title = LocaleHelper.getInstance().getLanguageTitle(item.language);

						if (i != 0)
							subtitleLanguageText += ", ";

						subtitleLanguageText += item.title;
					}

					subtitleLanguageText = LocaleHelper.wrapWithDirection(subtitleLanguageText).toString();

					holder.subtitleText.setText(subtitleLanguageText);
					holder.subtitleLayout.setVisibility(View.VISIBLE);
				} else {
					holder.subtitleLayout.setVisibility(View.GONE);
				}
			} else {
				holder.audioLayout.setVisibility(View.GONE);
				holder.subtitleLayout.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Exactly one child per group once episodes are loaded, and none before.
			return medias == null ? 0 : 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupMedia(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return medias == null ? 0 : medias.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Separator color comes from branding and is set only when the row is inflated, since
			// recycled rows keep it.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ra_item_view_episode_group,
					parent, false);

				GroupViewHolder holder = new GroupViewHolder();
				holder.playButton = convertView.findViewById(R.id.ra_episode_item_play_button);
				holder.titleText = convertView.findViewById(R.id.ra_episode_item_title);
				holder.durationText = convertView.findViewById(R.id.ra_episode_item_duration);
				holder.separator = convertView.findViewById(R.id.ra_episode_item_separator);

				holder.separator.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));

				convertView.setTag(holder);
			}

			GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
			Media media = getGroupMedia(groupPosition);

			if (holder == null || media == null)
				return convertView;

			if (TextUtils.isEmpty(media.title)) {
				holder.titleText.setVisibility(View.GONE);
			} else {
				holder.titleText.setVisibility(View.VISIBLE);
				holder.titleText.setText(CompatUtils.fromHtmlText(media.title));
			}

			// A runtime of zero or less hides the duration. The seconds are widened to long before
			// the multiplication, so 2700 seconds becomes 2,700,000 ms with no int overflow before
			// TimeFormatter converts it to minutes.
			if (media.runtimeSeconds <= 0) {
				holder.durationText.setVisibility(View.GONE);
			} else {
				holder.durationText.setVisibility(View.VISIBLE);
				long durationInMinutes = TimeFormatter.toMinutes(media.runtimeSeconds * 1000L);
				holder.durationText.setText(String.format(minutesLabel, durationInMinutes));
			}

			// The pause icon appears only for the episode whose mediaId matches the current play
			// model while playback is running; every other case shows the play icon.
			currentPlayModel = PlaybackManager.getInstance().getPlayModel();

			if (currentPlayModel != null && currentPlayModel.mediaId == media.mediaId) {
				if (PlaybackManager.getInstance().isPlaying()) {
					holder.playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
						R.drawable.ra_ic_audioplayer_pause, null));
				} else {
					holder.playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
						R.drawable.ra_ic_audioplayer_play, null));
				}
			} else {
				holder.playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
					R.drawable.ra_ic_audioplayer_play, null));
			}

			// The play button's selected state follows whether the group is expanded.
			holder.playButton.setSelected(isExpanded);

			// Reuses the listener stored on a recycled button instead of creating a new one for
			// each bind.
			EpisodeClickListener listener = (EpisodeClickListener) holder.playButton.getTag();
			if (listener == null) {
				listener = new EpisodeClickListener(media);
				holder.playButton.setTag(listener);
				holder.playButton.setOnClickListener(listener);
			} else {
				listener.setMedia(media);
			}

			holder.separator.setVisibility(View.VISIBLE);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Detail rows cannot be selected, so tapping them leaves the list's checked state
			// unchanged.
			return false;
		}

	}

	/**
	 * Called with a season response. baseMedia is read back after setBaseMedia and cast, so series
	 * follows what setBaseMedia stored. The order is metadata first, then hiding the loading
	 * indicator, then filling the episode list.
	 */
	private void showSeries(SeriesCollectionMedia series) {
		setBaseMedia(series);
		this.series = (SeriesCollectionMedia) baseMedia;
		showSeriesInfo();

		if (host != null)
			host.showLoading(false);

		showEpisodes();
	}

	/**
	 * Runs from the delayed task and after each season load. It needs series.embedded to be
	 * non-null. Each group is collapsed and unchecked so no expansion carries over from the
	 * previous season, and then one asset request is made per episode.
	 */
	private void showEpisodes() {
		seasonSelectButtonText.setText(getSeasonLabel());

		this.medias = series.embedded.medias;
		episodesList.setVisibility(View.VISIBLE);

		episodeAdapter.notifyDataSetChanged();

		episodesProgressBar.setVisibility(View.GONE);

		// getGroupCount already reflects the new medias, because medias is assigned before this
		// loop.
		for (int i = 0; i < episodeAdapter.getGroupCount(); i++) {
			episodesList.collapseGroup(i);
			episodesList.setItemChecked(i, false);
		}

		if (medias != null) {
			for (Media media : medias)
				fetchAssets(media);
		}
	}

	private void showSeasonFilter() {
		Logger.debug("Seasons button pressed");
		seasonFilter.show();
		seasonFilterBackground.setVisibility(View.VISIBLE);
	}

	private void hideSeasonFilter() {
		seasonFilter.hide();
		seasonFilterBackground.setVisibility(View.GONE);
	}

	/**
	 * Requires at least one episode in medias; does nothing until the episodes are shown.
	 */
	private void playFirstEpisode() {
		if (medias == null)
			return;
		// A paired CENTRIC first episode goes straight to the listener; any other goes through the
		// same playMedia path as an episode tap.
		if (PairingManager.getInstance().isPaired() && "CENTRIC".equals(medias[0].platform)) {
			PlaybackManager.getInstance().setMediaToPlay(medias[0]);
			String audioLanguage = App.getAppState().getLanguage().apiLanguage;
			listener.onPlayMedia(medias[0], false, audioLanguage, audioLanguage);
		} else {
			playMedia(medias[0]);
		}
	}

	/**
	 * Clears the loading indicator that loadSeason turned on before leaving the screen.
	 */
	private void goBack() {
		if (host != null)
			host.showLoading(false);

		getActivity().onBackPressed();
	}

	/**
	 * The menu closes on every selection; selecting the season already shown does not reload it.
	 */
	@Override
	public void onItemSelected(Season item, int position) {
		hideSeasonFilter();
		if (item.season != selectedSeason) {
			Logger.debug("Selected season: %d", item.season);
			selectedSeason = item.season;
			loadSeason(String.valueOf(selectedSeason));
		}
	}

	/**
	 * Fills the resource pattern with the season number; the null returned for season 0 leaves the
	 * button text empty.
	 */
	private String getSeasonLabel() {
		String seasonString = getString(R.string.details_tv_button_season);
		return selectedSeason == 0 ? null : String.format(seasonString, selectedSeason);
	}

	/**
	 * Flattens each episode's sortedMedias into one playlist. currentItemPosition is the playlist
	 * size when the selected episode is reached, so it is the index of that episode's first entry.
	 * For example, with two entries per episode and the third episode selected, the position is 4.
	 * An episode matches only when both mediaId and episodeNumber are equal; with no match the
	 * position stays 0.
	 */
	private void playMedia(Media selectedMedia) {

		ArrayList<Media> playlist = new ArrayList<>();
		int currentItemPosition = 0;

		for (int i = 0; i < medias.length; i++) {

			if (selectedMedia.mediaId == medias[i].mediaId &&
				selectedMedia.episodeNumber == medias[i].episodeNumber) {

				currentItemPosition = playlist.size();

			}

			// createMediasList must run before sortedMedias is read for each episode.
			medias[i].createMediasList();

			for (int k = 0; k < medias[i].sortedMedias.size(); k++) {
				playlist.add(medias[i].sortedMedias.get(k));
			}

		}

		// If pairing is offered but not done for CENTRIC media, the listener is asked for pairing
		// and the choice is stored in PlaybackManager. Paired CENTRIC media is sent to the
		// listener, and WIRELESS media plays locally. Any other platform does nothing.
		if (PairingManager.getInstance().isVisible() && !PairingManager.getInstance().isPaired() &&
			"CENTRIC".equals(selectedMedia.platform)) {

			listener.onPairingRequired();
			PlaybackManager.getInstance().setSelectedMedia(selectedMedia);

		} else if (PairingManager.getInstance().isPaired() && "CENTRIC".equals(selectedMedia.platform)) {

			String audioLanguage = App.getAppState().getLanguage().apiLanguage;
			listener.onPlayMedia(selectedMedia, false, audioLanguage, audioLanguage);

		} else if ("WIRELESS".equals(selectedMedia.platform)) {

			PlaybackManager.getInstance().setMediaToPlay(selectedMedia);
			// The playlist given to PlaybackManager starts at the selected entry and runs to the
			// end of the flattened list.
			PlaybackManager.getInstance().setPlaylist(playlist.subList(currentItemPosition, playlist.size()));

			ResumePlaybackModel resumePlaybackModel = PlaybackManager.getInstance().getResumeModel();
			boolean shouldResume = resumePlaybackModel != null;

			// A stored resume state is kept only when it belongs to the selected media; a mediaId
			// of -1 or any other media clears it.
			if (shouldResume) {
				if (resumePlaybackModel.mediaId == -1 || resumePlaybackModel.mediaId != selectedMedia.mediaId) {
					PlaybackManager.getInstance().clearResumeState(PreferenceUtils.getEditor(getContext()));
				}
			}

			// Removes the head of the manager's playlist, which is the selected entry, and then
			// plays the movie asset at currentItemPosition. The title is the series title, the
			// subtitle is the prefixed episode title, and the season label is also passed.
			if (PlaybackManager.getInstance().getPlaylist().size() > 0) {
				PlaybackManager.getInstance().getPlaylist().remove(0);

				playAsset(playlist.get(currentItemPosition).getMovieAsset(), baseMedia.title,
					LicenseUtils.formatPrefixed(selectedMedia.episodeNumber, selectedMedia.title), getSeasonLabel(), null);
			} else {
				// When no episode yields entries, the playlist falls back to the episodes
				// themselves, starting at currentItemPosition, and the selected media's own movie
				// asset is played.
				PlaybackManager.getInstance().setPlaylist(Arrays.asList(medias).subList(currentItemPosition, medias.length));

				if (PlaybackManager.getInstance().getPlaylist().size() > 0)
					PlaybackManager.getInstance().getPlaylist().remove(0);

				playAsset(selectedMedia.getMovieAsset(), baseMedia.title,
					LicenseUtils.formatPrefixed(selectedMedia.episodeNumber, selectedMedia.title), getSeasonLabel(), null);
			}
		}
	}

	/**
	 * Shows loading and cancels every request tagged with TAG, including asset fetches for the old
	 * season, before requesting the new season. Success hands the response to showSeries; an error
	 * is reported to ApiClient and the screen is left.
	 */
	private void loadSeason(String season) {
		if (host != null)
			host.showLoading(true);

		ApiClient.cancelAll(TAG);

		SeriesCollectionMediaRequest request = new SeriesCollectionMediaRequest(series.getSeasonLink(season),
			new Response.Listener<SeriesCollectionMedia>() {

				@Override
				public void onResponse(SeriesCollectionMedia response) {
					showSeries(response);
				}

			}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ApiClient.peekInstance().onRequestError(error);
				goBack();
			}

		});

		ApiClient.enqueueTagged(request, TAG);
	}

	/**
	 * Fills the header from series and baseMedia. A year of zero or less is left out, and the
	 * separator is added only when both year and rating are present. When both are missing the
	 * line is hidden. Cast and director lines are prefixed with their labels and ": ". The poster
	 * loads only when its URL is non-empty, and onSuccess hides its progress bar.
	 */
	private void showSeriesInfo() {

		titleView.setText(CompatUtils.fromHtmlText(series.title));

		SpannableStringBuilder yearRatingText = new SpannableStringBuilder();

		if (series.year > 0)
			yearRatingText.append(String.valueOf(series.year));
		if (!TextUtils.isEmpty(series.rating) && !baseMedia.rating.equals(" ")) {
			if (series.year > 0)
				FontHelper.appendSeparator(yearRatingText, getContext(), true);
			yearRatingText.append(CompatUtils.fromHtmlText(series.rating));
		}

		yearRatingView.setText(yearRatingText);
		yearRatingView.setVisibility(yearRatingText.length() == 0 ? View.GONE : View.VISIBLE);

		if (!TextUtils.isEmpty(series.getGenresList())) {
			genresView.setText(CompatUtils.fromHtmlText(series.getGenresList()));
			genresView.setVisibility(View.VISIBLE);
		} else {
			genresView.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(baseMedia.artists)) {
			starringView.setVisibility(View.GONE);
		} else {
			starringView.setVisibility(View.VISIBLE);
			starringView.setText(getString(R.string.details_video_starring) + ": " + baseMedia.artists);
		}

		if (TextUtils.isEmpty(baseMedia.directors)) {
			directedByView.setVisibility(View.GONE);
		} else {
			directedByView.setVisibility(View.VISIBLE);
			directedByView.setText(getString(R.string.details_video_directed_by) + ": " + baseMedia.directors);
		}

		if (TextUtils.isEmpty(series.synopsis)) {
			synopsisView.setVisibility(View.GONE);
		} else {
			synopsisView.setVisibility(View.VISIBLE);
			synopsisView.setText(CompatUtils.fromHtmlText(series.synopsis));
		}

		String posterUrl = series != null ? series.getPosterUrl() : null;

		if (!TextUtils.isEmpty(posterUrl))
			ImageLoader.loadImageCallback(posterUrl, posterView, progressBar, this);

	}

	/**
	 * Finds views and applies branding colors. Only when baseMedia is a series does it set up the
	 * season controls and the episode adapter; otherwise episodeAdapter stays null. The list stays
	 * hidden until showEpisodes makes it visible.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.ra_fragment_details_tv, container, false);
		posterView = root.findViewById(R.id.ra_details_image);
		playButton = root.findViewById(R.id.ra_details_play_button);
		seasonSelectButton = root.findViewById(R.id.ra_details_season_select_button);
		seasonSelectButtonText = root.findViewById(R.id.ra_details_season_select_button_text);
		progressBar = root.findViewById(R.id.ra_details_progress);
		episodesList = root.findViewById(R.id.ra_details_episodes_list);
		episodesProgressBar = root.findViewById(R.id.ra_details_episodes_list_progress);
		seasonFilter = root.findViewById(R.id.ra_details_season_filter);
		// Tablets get their own filter item layout, set before setFilters builds the items.
		if (DeviceUtils.isTablet(getContext()))
			seasonFilter.itemLayout = R.layout.ra_item_view_season_filter_menu;

		seasonFilterBackground = root.findViewById(R.id.ra_details_season_filter_bg);

		seasonFilterBackground.setVisibility(View.GONE);

		View selectButtonBgView = root.findViewById(R.id.ra_details_season_select_button_bg);
		RaveButton seasonButton = root.findViewById(R.id.ra_details_season_button);

		titleView = root.findViewById(R.id.ra_details_title);
		yearRatingView = root.findViewById(R.id.ra_details_year_pg);
		genresView = root.findViewById(R.id.ra_details_genres);
		synopsisView = root.findViewById(R.id.ra_details_synopsis);
		starringView = root.findViewById(R.id.ra_details_starring);
		directedByView = root.findViewById(R.id.ra_details_directed_by);

		int borderColor = BrandingHelper.resolveColor(getContext(), ColorToken.SECONDARY_BUTTON_OUTLINE);
		selectButtonBgView.setBackground(BrandingHelper.createRoundedDrawable(getResources(), 0, borderColor));

		seasonSelectButtonText.setTextColor(BrandingHelper.resolveColor(getContext(), ColorToken.SECONDARY_BUTTON_TEXT));
		seasonButton.setTextColor(BrandingHelper.resolveColor(getContext(), ColorToken.SECONDARY_BUTTON_TEXT));

		if (baseMedia != null && Media.isSeries(baseMedia.type)) {
			series = (SeriesCollectionMedia) baseMedia;

			if (series != null) {
				// Assigned statically on Season before the seasons are handed to the filter menu.
				Season.seasonText = getString(R.string.details_tv_button_season);
				// Two or more seasons show the dropdown, starting at the menu's current filter.
				// One season shows a plain button with its label. No seasons, or season 0, shows
				// neither control.
				if (series.availableSeasons != null && series.availableSeasons.length >= 2) {
					seasonFilter.setFilters(series.availableSeasons);
					selectedSeason = seasonFilter.getCurrentFilter().season;
					seasonButton.setVisibility(View.GONE);
					seasonSelectButton.setVisibility(View.VISIBLE);
					seasonSelectButtonText.setText(getSeasonLabel());
				} else {
					if (series.availableSeasons != null && series.availableSeasons.length > 0)
						selectedSeason = series.availableSeasons[0].season;

					if (selectedSeason == 0) {
						seasonButton.setVisibility(View.GONE);
						seasonSelectButton.setVisibility(View.GONE);
					} else {
						seasonButton.setText(getSeasonLabel());
						seasonButton.setVisibility(View.VISIBLE);
						seasonSelectButton.setVisibility(View.GONE);
					}
				}

				episodeAdapter = new EpisodeListAdapter();
				episodesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				episodesList.setAdapter(episodeAdapter);
				episodesList.setVisibility(View.GONE);

				showSeriesInfo();
			}
		}

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Image loader callback; hides the poster spinner once the poster has loaded.
	 */
	@Override
	public void onSuccess(Drawable result) {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (listener != null)
			listener.onDetailsViewCreated();

		if (baseMedia != null) {
			String posterUrl = baseMedia.getPosterUrl();

			if (!TextUtils.isEmpty(posterUrl))
				ImageLoader.loadImageCallback(posterUrl, posterView, progressBar, this);

			// Episodes appear 100 ms after the transition animation's length. onPause() removes the task
			// if the fragment goes away first.
			loadEpisodesTask = new Runnable() {

				@Override
				public void run() {
					if (series != null)
						showEpisodes();
				}

			};

			// Show the episodes once the transition animation has finished
			handler.postDelayed(loadEpisodesTask,
				getResources().getInteger(R.integer.ra_transition_animation_speed) + 100);
		}
	}

	@Override
	public void onFailure() {
		// A failed poster load is only logged.
		Logger.warn("image[%s] loading failed.", baseMedia.getPosterUrl());
	}

	@Override
	public void onStateChanged() {
		episodeAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean handlesBackPress() {
		if (seasonFilter.isShown()) {
			hideSeasonFilter();
			return true;
		}
		return super.handlesBackPress();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == playButton.getId()) {
			playFirstEpisode();
		} else if (v.getId() == seasonSelectButton.getId()) {
			showSeasonFilter();
		}
		if (v.getId() == seasonFilterBackground.getId())
			hideSeasonFilter();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == seasonSelectButton.getId()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1f);
					ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(v, "scaleY", 1f);

					scaleXAnimator.setDuration(300);
					scaleYAnimator.setDuration(300);

					AnimatorSet scaleAnimatorSet = new AnimatorSet();
					scaleAnimatorSet.play(scaleXAnimator).with(scaleYAnimator);

					scaleAnimatorSet.start();

					// Only a release inside the pressed bounds counts as a click
					if (pressedBounds != null) {
						if (pressedBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								v.performClick();
							}
						}
					}
					return true;
				case MotionEvent.ACTION_DOWN:
					scaleXAnimator = ObjectAnimator.ofFloat(v, "scaleX", 0.9f);
					scaleYAnimator = ObjectAnimator.ofFloat(v, "scaleY", 0.9f);

					scaleXAnimator.setDuration(300);
					scaleYAnimator.setDuration(300);

					scaleAnimatorSet = new AnimatorSet();
					scaleAnimatorSet.play(scaleXAnimator).with(scaleYAnimator);

					scaleAnimatorSet.start();
					pressedBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					return true;
			}
		}
		return false;
	}

	@Override
	public void onGlobalLayout() {
		if (seasonSelectButton.getVisibility() == View.VISIBLE) {
			// Place the season filter menu at the position of the season select button
			int[] loc = new int[2];
			seasonSelectButton.getLocationOnScreen(loc);

			int x;
			int y;

			int statusBarHeightResourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			int statusBarHeight = 0;

			if (statusBarHeightResourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightResourceId);
			}

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) seasonFilter.getLayoutParams();

			if (DeviceUtils.isTablet(getContext())) {
				x = loc[0] - ((seasonFilter.getWidth() - seasonSelectButton.getWidth()) / 2);
			} else {
				x = 0;
			}
			y = loc[1] - statusBarHeight - 20;

			// Set only on a change: a new layout inside the layout callback would call it again.
			if (params.leftMargin != x || params.topMargin != y) {
			params.setMargins(x, y, 0, 0);
			seasonFilter.setLayoutParams(params);
			}
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		episodesList.setItemChecked(groupPosition, false);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		int count = episodeAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			if (i != groupPosition) {
				episodesList.collapseGroup(i);
			}
		}

		episodesList.setItemChecked(groupPosition, true);
	}

	@Override
	public void onResume() {
		super.onResume();

		playButton.setOnClickListener(this);
		seasonSelectButton.setOnClickListener(this);
		seasonSelectButton.setOnTouchListener(this);
		seasonFilterBackground.setOnClickListener(this);

		episodesList.setOnGroupExpandListener(this);
		episodesList.setOnGroupCollapseListener(this);

		if (host != null) {
			if (App.getAppState().hasMenuTitle()) {
				host.configureToolBar(TextStyle.TEXT_MENU, App.getAppState().getMenuTitle(), View.VISIBLE);
			} else {
				host.configureToolBar(TextStyle.TEXT_MENU, category == null ? "" : category.text, View.VISIBLE);
			}
		}

		seasonFilter.setFilterMenuListener(this);

		seasonSelectButton.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ApiClient.cancelAll(TAG);

		handler.removeCallbacks(loadEpisodesTask);

		playButton.setOnClickListener(null);
		seasonSelectButton.setOnClickListener(null);
		seasonSelectButton.setOnTouchListener(null);
		seasonFilterBackground.setOnClickListener(null);

		episodesList.setOnGroupExpandListener(null);
		episodesList.setOnGroupCollapseListener(null);

		seasonFilter.setFilterMenuListener(null);

		seasonSelectButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

}
