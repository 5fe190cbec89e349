/*
 * Starts video playback from a MediaAsset by choosing a player activity and starting it through
 * the activity for a result. playAsset() sends MKV-encoded assets through a license token request
 * to DivXPlayerActivity and sends all others straight to NativePlayerActivity. Both paths switch
 * to sensor landscape, show the progress frame, stop the audio service and build playerIntent
 * before launchPlayer(). Queued items live in the PlaybackManager singleton's playlist and in the
 * app state's playData; onPlaybackFinished() and onResume() drain that queue one item at a time,
 * with playbackStarted keeping them from both starting the next item. When nothing is left,
 * restoreOrientation() returns to the orientation saved in onViewCreated() and hides the progress
 * frame.
 */
package com.zenritec.rave.ife.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import timber.log.Timber;
import com.zenritec.rave.ife.activity.DivXPlayerActivity;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.NativePlayerActivity;
import com.zenritec.rave.ife.activity.base.MainScreenActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.FileTypeChecker;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.model.AudioOverlayInfo;
import com.zenritec.rave.ife.model.BaseMedia;
import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.TokenModel;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.util.LicenseUtils;

import java.util.ArrayList;

/**
 * Base fragment with common logic to handle media playback
 */
public class PlaybackFragment extends ContainerFragment implements PlaybackManager.PlaybackListener {

	/**
	 * Callback target for category and player-start events, supplied by setListener().
	 */
	protected PlaybackListener listener;
	protected Category category;
	protected BaseMedia baseMedia;
	protected boolean playbackStarted;
	/**
	 * Both token callbacks clear it again, so a failed license request does not block later
	 * playAsset() calls.
	 */
	protected boolean assetLoading;
	/**
	 * Orientation requested when the view was created; restoreOrientation() returns to it, and
	 * lockLandscape() skips the change when it is already sensor landscape.
	 */
	private int previousOrientation;
	/**
	 * Built by startDivXPlayer() or startNativePlayer() and sent by launchPlayer(), so it must be
	 * built first.
	 */
	private Intent playerIntent;

	/**
	 * Both steps go through getActivity(), so this needs an attached MainActivity host.
	 */
	private void restoreOrientation() {
		((MainActivity) getActivity()).hideProgressFrame();
		getActivity().setRequestedOrientation(previousOrientation);
	}

	private void lockLandscape() {
		if (previousOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		((MainActivity) getActivity()).showProgressFrame();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The category is reported on every view creation; notifyListener() skips
		// AudioPlayerFragment instances.
		notifyListener();
		super.onViewCreated(view, savedInstanceState);
		// Remembers the orientation to go back to when playback ends or fails.
		previousOrientation = getActivity().getRequestedOrientation();
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void setBaseMedia(BaseMedia baseMedia) {
		this.baseMedia = baseMedia;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * genre reaches only the license request, and the non-MKV path ignores it; a null asset fails
	 * at once through onPlaybackFailed(), which shows the video error.
	 */
	protected void playAsset(final MediaAsset movieAsset, final String movieTitle, final String episodeTitle, final String seasonTitle, String genre) {
		// ignore while an asset request is in progress
		if (assetLoading) {
			return;
		}
		if (movieAsset == null) {
			Timber.w("MediaAsset doesn't exist for the item");
			onPlaybackFailed();
			return;
		}
		assetLoading = true;
		// Stored on the manager before the route is chosen, so it is current even while the token
		// request is pending.
		PlaybackManager.getInstance().setMovieAsset(movieAsset);

		// The encode value picks the route: MKV needs a license token first, anything else plays
		// from playUrl.
		final boolean isMkv = FileTypeChecker.isMkv(movieAsset.encode);
		if (isMkv) {
			Timber.d(String.format("Trying to get URL for media asset: %s episode: %s season: %s", movieAsset.assetId, episodeTitle, seasonTitle));
			LicenseUtils.requestLicenseToken(movieAsset, genre,
					new LicenseUtils.OnTokenReceivedListener() {
						@Override
						public void onTokenReceived(TokenModel token) {
							// Cleared before the player starts, so the next playAsset() call is
							// accepted again.
							assetLoading = false;
							startDivXPlayer(token, movieAsset.trailer, movieTitle, movieAsset.assetId, episodeTitle, seasonTitle, movieAsset.advertisement, movieAsset.playbackControls);
						}
					},
					new LicenseUtils.OnLicenseFailureListener() {
						@Override
						public void onFailure() {
							assetLoading = false;
							onPlaybackFailed();
						}
					});
		} else {
			// This path has no waiting step, so the flag is dropped at once.
			assetLoading = false;
			startNativePlayer(movieAsset.playUrl, movieAsset.trailer, movieTitle, movieAsset.assetId, episodeTitle, seasonTitle, movieAsset.advertisement, movieAsset.playbackControls);
		}
	}

	/**
	 * Does nothing once getActivity() is null; the token gives the token and ticket extras, and
	 * the server extra is added only when the token has a server URL.
	 */
	protected void startDivXPlayer(TokenModel token, boolean isTrailer, String movieTitle, String movieId, String episodeTitle, String seasonTitle, boolean isAdvertisement, String playbackControls) {
		if (getActivity() != null) {
			lockLandscape();

			// stop audio playback if playing
			AudioPlayerService.stop(getActivity().getApplicationContext());

			playerIntent = new Intent(getActivity(), DivXPlayerActivity.class);
			playerIntent.putExtra("KEY_INTENT_MOVIE_ID", movieId);
			playerIntent.putExtra("KEY_INTENT_MOVIE_TOKEN", token.token);
			playerIntent.putExtra("KEY_INTENT_MOVIE_TICKET", token.ticket);
			if (token.getServerUrl() != null) {
				playerIntent.putExtra("KEY_INTENT_MOVIE_SERVER", token.getServerUrl());
			}
			if (!TextUtils.isEmpty(movieTitle)) {
				playerIntent.putExtra("KEY_INTENT_MOVIE_TITLE", movieTitle);
			}
			if (!TextUtils.isEmpty(episodeTitle)) {
				playerIntent.putExtra("KEY_INTENT_MOVIE_EPISODE", episodeTitle);
			}
			if (!TextUtils.isEmpty(seasonTitle)) {
				playerIntent.putExtra("KEY_INTENT_MOVIE_SEASON", seasonTitle);
			}
			if (playbackControls != null) {
				// Only the exact string "Disable" turns controls off: "Disable" gives false, any
				// other text gives true, and null leaves the extra unset.
				playerIntent.putExtra("KEY_INTENT_CONTROLS_ENABLED", !playbackControls.equals("Disable"));
			}

			playerIntent.putExtra("KEY_INTENT_IS_TRAILER", isTrailer);
			// True for any non-null episodeTitle, even an empty one that was left out above.
			playerIntent.putExtra("KEY_INTENT_IS_EPISODE", !(episodeTitle == null));
			playerIntent.putExtra("KEY_INTENT_IS_ADVERTISEMENT", isAdvertisement);

			launchPlayer();
		}
	}

	/**
	 * Same intent layout as startDivXPlayer(), except that the play URL travels in the token extra
	 * and there is no ticket or server extra.
	 */
	protected void startNativePlayer(String url, boolean isTrailer, String movieTitle, String movieId, String episodeTitle, String seasonTitle, boolean isAdvertisement, String playbackControls) {
		if (getActivity() != null) {
			lockLandscape();

			// stop audio playback if playing
			AudioPlayerService.stop(getActivity().getApplicationContext());

			playerIntent = new Intent(getActivity(), NativePlayerActivity.class);
			playerIntent.putExtra("KEY_INTENT_MOVIE_ID", movieId);
			playerIntent.putExtra("KEY_INTENT_MOVIE_TOKEN", url);
			if (!TextUtils.isEmpty(movieTitle)) {
				playerIntent.putExtra("KEY_INTENT_MOVIE_TITLE", movieTitle);
			}
			if (!TextUtils.isEmpty(episodeTitle)) {
				playerIntent.putExtra("KEY_INTENT_MOVIE_EPISODE", episodeTitle);
			}
			if (!TextUtils.isEmpty(seasonTitle)) {
				playerIntent.putExtra("KEY_INTENT_MOVIE_SEASON", seasonTitle);
			}
			if (playbackControls != null) {
				playerIntent.putExtra("KEY_INTENT_CONTROLS_ENABLED", !playbackControls.equals("Disable"));
			}

			playerIntent.putExtra("KEY_INTENT_IS_TRAILER", isTrailer);
			playerIntent.putExtra("KEY_INTENT_IS_EPISODE", !(episodeTitle == null));
			playerIntent.putExtra("KEY_INTENT_IS_ADVERTISEMENT", isAdvertisement);

			launchPlayer();
		}
	}

	@Override
	public void onError(String errorType, int executionCode, String errorMessage) {
		// Not implemented
	}

	@Override
	public void onStateChanged() {
		// Not implemented
	}

	@Override
	public void onPositionChanged() {
		// Not implemented
	}

	@Override
	public void onResumeSaved() {
		// Not implemented
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed only in onDestroy(), not in onPause().
		PlaybackManager.getInstance().addListener(this);
		// The flag is consumed once: onPlaybackFinished already started the queue, so this pass must
		// not start it again.
		if (playbackStarted) {
			playbackStarted = false;
		} else if (!App.getAppState().playData.isEmpty()) {
			// A resume that onPlaybackFinished() did not precede plays the next queued item while
			// playData remains; otherwise the landscape request is dropped.
			playNextFromQueue();
		} else {
			restoreOrientation();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy() and still needs getActivity() to be a MainActivity.
		restoreOrientation();
		listener = null;
		PlaybackManager.getInstance().removeListener(this);
	}

	public void notifyListener() {
		// AudioPlayerFragment is excluded, so it never reports a category selection.
		if (listener != null && !(this instanceof AudioPlayerFragment)) {
			listener.onCategorySelected(category);
		}
	}

	/**
	 * Releases the orientation and progress frame before the error shows, both for a missing asset
	 * and for a license failure.
	 */
	protected void onPlaybackFailed() {
		restoreOrientation();
		((MainActivity) getActivity()).showVideoError();
	}

	protected void launchPlayer() {
		// listener must be set here; onDestroy() clears it.
		listener.onPlayerStarting();
		// The result goes to the activity, not this fragment, under DIVX_PLAYER_REQUEST_CODE for
		// both player types.
		getActivity().startActivityForResult(playerIntent, MainActivity.DIVX_PLAYER_REQUEST_CODE);
	}

	/**
	 * Called when playback should start
	 */
	public void onPlaybackFinished() {
		// Tells the next onResume() pass that playback was already begun here.
		playbackStarted = true;
		// Landscape is kept while the next item may start; the branches below or a later failure
		// restore the saved orientation.
		if (previousOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		if (!App.getAppState().playData.isEmpty()) {
			playNextFromQueue();
		} else {
			// With playData empty, the manager's current asset is cleared before the orientation
			// is restored.
			PlaybackManager.getInstance().setMovieAsset(null);
			restoreOrientation();
		}
	}

	/**
	 * Takes the head of the playlist. A media with play sequences replaces the playlist with its
	 * sorted medias and plays the first of those, so that list must not be empty. playData needs
	 * at least three entries: title, episode title and season title.
	 */
	protected void playNextFromQueue() {
		if (!PlaybackManager.getInstance().getPlaylist().isEmpty()) {
			ArrayList<String> playData = App.getAppState().playData;
			// Removing the head means each call uses up one entry: a playlist [A, B] plays A and
			// leaves [B].
			Media queueMedia = PlaybackManager.getInstance().getPlaylist().remove(0);
			// The queue entry itself is recorded as the media to play, even when one of its sorted
			// medias is what actually plays.
			PlaybackManager.getInstance().setMediaToPlay(queueMedia);
			if (queueMedia.playSequences != null) {
				PlaybackManager.getInstance().setPlaylist(queueMedia.sortedMedias);
				queueMedia = PlaybackManager.getInstance().getPlaylist().remove(0);
			}
			MediaAsset asset = queueMedia.getMovieAsset();
			PlaybackManager.getInstance().setMovieAsset(asset);
			// The same first three playData titles are used for every queue item, and genre is
			// null, so a license request made from here carries no genre.
			playAsset(asset, playData.get(0), playData.get(1), playData.get(2), null);
		} else {
			restoreOrientation();
		}
	}

	/**
	 * Callbacks the hosting screen implements; this class itself calls only onCategorySelected()
	 * and onPlayerStarting().
	 */
	public interface PlaybackListener {
		void openAudioPlayer(Context context);

		void onMediaSelected(Media selectedMedia, int position, boolean removeFirst);

		void onPlayMedia(Media selectedMedia, boolean isPlayAll, String seasonName, String episodeCode);

		void closeAudioPlayer(Context context);

		void onOpenDetails(BaseMedia baseMedia);

		void onCategorySelected(Category category);

		void onPlaybackStopped();

		void onPlaybackClosed();

		void onQueueFinished();

		void onAudioStopped();

		void onPlayerStarting();

		void showAudioOverlay(AudioOverlayInfo audioOverlayInfo);

		void onPairingRequired();

		void onDetailsViewCreated();

		void openRemoteControl(Context context);

		void pausePlayback(Context context);

		void onRemotePlaybackActive(Context context);

		void onCurrentTrackSelected(Context context);

		void playTrack(Media media, int trackIndex, boolean playRemotely);

		void onPlaybackFinished();

		void maximizePlayer();

		void minimizePlayer();
	}
}
