/*
 * Drives one MediaPlayer through prepare, start, pause, resume and track change. The track comes
 * from AudioSession's shared playback state, and every state change is written back there and
 * announced as a local broadcast. Callers use the static helpers, whose start intents are
 * dispatched in onStartCommand. PlaybackEventReceiver handles local broadcasts from
 * MusicIntentReceiver, NetworkChangeReceiver and WebSocketService, and AudioFocusHelper calls back
 * on focus changes. Pauses record whether the user or an interruption caused them, so one cause
 * cannot undo the other. Action strings are static and get their package prefix through
 * setActionPrefix before any intent is sent.
 */
package com.zenritec.rave.ife.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.minoza.axdroid.library.utils.ApiLevel;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.AudioFocusHelper;
import com.zenritec.rave.ife.core.AudioSession;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.model.AudioPlaybackState;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.receiver.MusicIntentReceiver;
import com.zenritec.rave.ife.receiver.NetworkChangeReceiver;
import com.zenritec.rave.ife.util.HeaderUtils;
import com.zenritec.rave.ife.util.PlayerStatusReporter;

import java.io.IOException;

import com.zenritec.rave.ife.logging.Logger;

/**
 * Plays the current track of AudioSession's playback state with one MediaPlayer, as a foreground
 * service. Commands arrive as start intents from the static helpers, and changes go out as local
 * broadcasts. Playback is held back while a PA announcement or a decompression is active.
 */
@SuppressWarnings("deprecation")
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
		AudioFocusHelper.FocusListener, ServiceConnection {

	/**
	 * Set true in onCreate and false in onDestroy, so other code can tell whether an instance
	 * exists.
	 */
	public static boolean running = false;

	/**
	 * Both are set through setNotificationTarget and read by showNotification, so they must be set
	 * before a track finishes preparing.
	 */
	private static Class contentActivity;
	private static String notificationTitle;

	// broadcast actions
	private static String playAction = ".services.action.PLAY";
	/**
	 * Incoming commands, compared against the intent action in onStartCommand.
	 */
	private static String pauseAction = ".services.action.PAUSE";
	private static String resumeAction = ".services.action.ACTION_RESUME";
	private static String trackChangedAction = ".services.action.TRACK_CHANGED";
	private static String seekToAction = ".services.action.SEEK_TO";

	/**
	 * Outgoing local broadcasts; listeners read the details from the shared playback state.
	 */
	public static String postProgressAction = ".services.action.POST_PROGRESS";
	public static String playFinishedAction = ".services.action.PLAY_FINISHED";

	public static String playerTrackChangedAction = ".services.action.PLAYER_TRACK_CHANGED";
	public static String playerStateChangedAction = ".services.action.PLAYER_STATE_CHANGED";
	public static String playerSeekCompleteAction = ".services.action.PLAYER_SEEK_COMPLETE";

	public static String contentErrorAction = ".services.action.CONTENT_ERROR";

	// incoming action extras
	private static String extraTime = ".services.extra.EXTRA_PARAM_TIME";

	/**
	 * Also used as the notification channel id.
	 */
	private static String tag = AudioPlayerService.class.getSimpleName();

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private WebSocketService webSocketService;
	private MediaPlayer mediaPlayer = null;
	private NetworkChangeReceiver networkReceiver;
	private MusicIntentReceiver noisyReceiver;
	private PlaybackEventReceiver eventReceiver;
	private WifiManager.WifiLock wifiLock;
	private AudioFocusHelper audioFocus;
	/**
	 * Asset last handed to prepare. onDestroy compares it with the current track to tell whether
	 * the track changed while stopping.
	 */
	private String currentAssetId;
	/**
	 * Reset to 0 when playback starts, so each track reports buffering completion again.
	 */
	private int bufferingPercent;
	/**
	 * Set only by a transient focus loss, so onGain resumes only a pause that the loss itself
	 * caused.
	 */
	private boolean pausedByFocusLoss;
	private boolean duckedByFocus;
	/**
	 * A track change that arrived during PREPARING; onPrepared reruns handleTrackChange instead of
	 * starting.
	 */
	private boolean pendingTrackChange;
	/**
	 * A pause requested before preparation finished; onPrepared then leaves the player unstarted.
	 */
	private boolean pendingPause;
	/**
	 * A play request held back during a PA or decompression, started once both have ended.
	 */
	private boolean playPending = false;

	/**
	 * Bound to the thread that creates the service, so both timers run on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable heartbeatRunnable;
	private Runnable progressRunnable;

	/**
	 * Receives the local broadcasts registered in onCreate. The noisy and offline checks run
	 * first; the WebSocketService actions are checked in a separate chain.
	 */
	private class PlaybackEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MusicIntentReceiver.action)) {
				if (getPlaybackState().isPlaying()) {
					// Counts as a user pause, so the end of a later PA does not resume playback.
					pause(false);
				}
			} else if (action.equals("com.zenritec.rave.ife.receiver.action.connection.offline")) {
				stop(getApplicationContext());
			}

			if (WebSocketService.ACTION_PA_STATE_CHANGED.equals(action) ||
					WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED.equals(action)) {
				// Either interruption pauses playback. Only when both are clear does playback
				// resume or a deferred play start.
				if (SessionState.getInstance().isPaActive() || SessionState.getInstance().isDecompressionActive()) {
					pause(true);
				} else {
					if (playPending){
						playPending = false;
						startPlayback();
					} else
						resume(true);
				}
			} else if (WebSocketService.ACTION_SERVICE_STATUS_CHANGED.equals(action)) {
				// Any service status change stops playback entirely.
				stop(getApplicationContext());
			} else if (WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED.equals(action) &&
					App.getAppState().isSplashShown()) {
				// Records the monotonic time of the deactivation message, but only while the
				// splash screen is shown.
				App.getAppState().setPauseTimestamp(System.nanoTime());
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding is not supported.
		return null;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		// Reports once on reaching 100. Updates of 40, 80, 100, 100 give a single BUFFERING
		// report.
		if (bufferingPercent != percent && percent == 100)
			reportState(PlayerState.BUFFERING);
		bufferingPercent = percent;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Logger.debug("Track playing is complete");
		reportState(PlayerState.COMPLETE);
		// Repeat replays the same track from its start. Otherwise setNextTrack advances the track,
		// and false means the list has ended, so the service stops.
		if (getPlaybackState().repeatTrack)
			handleTrackChange();
		else {
			if (getPlaybackState().setNextTrack())
				handleTrackChange();
			else
				stop(getApplicationContext());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug("Service created!");
		// Must run first, since the timers started later and stopTimers rely on these runnables.
		createRunnables();
		running = true;

		audioFocus = new AudioFocusHelper(getApplicationContext(), this);
		IntentFilter networkStateChanged = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// The constructor reads the connected state now, so only later changes are broadcast.
		networkReceiver = new NetworkChangeReceiver(getApplicationContext());
		registerReceiver(networkReceiver, networkStateChanged);

		eventReceiver = new PlaybackEventReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicIntentReceiver.action);
		filter.addAction("com.zenritec.rave.ife.receiver.action.connection.offline");
		filter.addAction(WebSocketService.ACTION_PA_STATE_CHANGED);
		filter.addAction(WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED);
		filter.addAction(WebSocketService.ACTION_SERVICE_STATUS_CHANGED);
		filter.addAction(WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(eventReceiver, filter);
		// Unplugged headphones reach the filter above through MusicIntentReceiver's local relay.
		noisyReceiver = new MusicIntentReceiver();
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

		// A Wi-Fi lock keeps Wi-Fi awake while streaming. If it cannot be created, the field stays
		// null and onDestroy skips the release.
		try {
			final WifiManager wm = (WifiManager)getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(
					WifiManager.WIFI_MODE_FULL, "LockTag");
			wifiLock.acquire();
		} catch (Exception e) {
			wifiLock = null;
		}
		// Binding completes asynchronously in onServiceConnected.
		bindService(new Intent(this, WebSocketService.class), this, Service.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		Logger.warn("Service DESTROYED!!!");
		// Timers go first so no heartbeat or progress update runs against the released player.
		stopTimers();
		// Reported before the playback state is reset, for the track this instance played.
		if (currentAssetId != null)
			PlayerStatusReporter.reportPlayerEvent(PlayerState.STOPPED, currentAssetId, (int) getPlaybackState().getPosition());

		if (networkReceiver != null)
			unregisterReceiver(networkReceiver);
		if (noisyReceiver != null)
			unregisterReceiver(noisyReceiver);
		// A track chosen while this instance was stopping is left for the next instance to play.
		MediaAsset current = getPlaybackState().getCurrentTrack();
		// Example: this instance played "A" and the current track is now "B". Then finished is
		// false, the state only becomes UNDEFINED, and the queue is kept for the next instance.
		boolean finished = current == null || currentAssetId == null || current.assetId.equals(currentAssetId);
		if (finished)
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
					new Intent(playFinishedAction));

		// Removes the notification posted by showNotification.
		stopForeground(true);
		if (finished)
			getPlaybackState().reset();
		else
			getPlaybackState().currentState = PlayerState.UNDEFINED;

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioFocus != null) {
			audioFocus.abandonFocus();
			audioFocus = null;
		}
		if (eventReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		running = false;
		// The binding made in onCreate holds whether or not the connection came up.
		unbindService(this);

		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Logger.error("MediaPlayer error: %d, with extra: %d", what, extra);
		setState(PlayerState.STOPPED);
		if (!SessionState.getInstance().isPaActive() && !SessionState.getInstance().isDecompressionActive() &&
				!getPlaybackState().isLastTrack() && getPlaybackState().setNextTrack())
			handleTrackChange();
		else {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.sendBroadcast(new Intent(contentErrorAction));

			stop(getApplicationContext());
		}

		return true;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Set first, so a pause arriving from here on acts on the player instead of setting
		// pendingPause.
		setState(PlayerState.PREPARED);
		if (pendingTrackChange) {
			pendingTrackChange = false;
			// The state is now PREPARED, so handleTrackChange resets and prepares the newer track
			// instead of deferring again.
			handleTrackChange();
		} else {
			Logger.debug("Player prepared. Starting to play");

			// Request audio focus. We need this before we can start the
			// player
			if (audioFocus.requestFocus()) {
				// we successfully got the audioFocus, and the player is
				// prepared. Let's go play!
				reportState(PlayerState.STARTED);
				bufferingPercent = 0;
				mediaPlayer.seekTo(0);
				// While interrupted or paused early, the player stays prepared but unstarted.
				// resume accepts the prepared state and starts it later, and the notification and
				// progress loop still begin.
				if (!SessionState.getInstance().isPaActive() && !SessionState.getInstance().isDecompressionActive() &&
						!pendingPause) {
					pendingPause = false;
					mediaPlayer.start();
					setState(PlayerState.PLAYING);
					startHeartbeat();
				}
				// Makes the service foreground with the current track's text.
				showNotification();
				startProgressUpdates();
			} else {
				Logger.warn("Cannot gain audioLang focus! Aborting playback!");

				// We were unable to gain audioFocus focus, abort playback
				stop(getApplicationContext());
			}
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
				new Intent(playerSeekCompleteAction));
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// We've bound to WebSocketService, cast the IBinder and get the service instance
		WebSocketService.LocalBinder binder = (WebSocketService.LocalBinder) service;
		webSocketService = binder.getService();
		Logger.info("bind to WebSocketService");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.info("unbind to WebSocketService");
		webSocketService = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("onStartCommand intent = %s", intent);
		if (intent != null) {
			String action = intent.getAction();
			Logger.debug("onStartCommand action = %s", action);
			if (action.equals(playAction))
				startPlayback();
			else if (action.equals(pauseAction))
				pause(false);
			else if (action.equals(resumeAction))
				resume(false);
			else if (action.equals(trackChangedAction))
				handleTrackChange();
			else if (action.equals(seekToAction)) {
				// The time is in seconds and defaults to 0 when the extra is absent.
				seekTo(intent.getLongExtra(extraTime, 0));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void seekTo(long seekTime) {
		Logger.debug("Received SEEK_TO action, seekTime = %d", seekTime);
		// Ignored unless playing or paused. Seconds become milliseconds, so 90 seeks to 90000.
		if (getPlaybackState().isPlaying() || getPlaybackState().isPaused())
			mediaPlayer.seekTo((int)seekTime * 1000);
	}

	/**
	 * startService creates the service if needed, so onCreate runs before this command reaches
	 * onStartCommand.
	 */
	public static void play(Context context) {
		Logger.debug("Called action: %s", playAction);
		Intent intent = new Intent(context, AudioPlayerService.class);
		intent.setAction(playAction);
		context.startService(intent);
	}

	public static void seekTo(Context context, long time) {
		Logger.debug("Called action: %s, seekTime = %d", seekToAction, time);
		Intent intent = new Intent(context, AudioPlayerService.class);
		intent.setAction(seekToAction);
		intent.putExtra(extraTime, time);
		context.startService(intent);
	}

	/**
	 * Broadcasts only on a real change: setting PAUSED twice sends a single broadcast.
	 */
	private void setState(PlayerState state) {

		if (getPlaybackState().currentState != state) {
			getPlaybackState().currentState = state;
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
					new Intent(playerStateChangedAction));
		}

	}

	/**
	 * Needs mediaPlayer in its idle state, either new or reset. The asynchronous prepare ends in
	 * onPrepared or onError.
	 */
	private void prepare(MediaAsset content) {
		Logger.debug("Starting player prepare!");
		try {
			// Recorded before the asynchronous prepare, so progress and onDestroy refer to this
			// asset.
			currentAssetId = content.assetId;
			setState(PlayerState.PREPARING);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(this, Uri.parse(content.playUrl),
					HeaderUtils.getDefaultHeaders());
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Logger.warn("Player was not prepared!");
			e.printStackTrace();
			// A failed data source takes the same path as a playback error, which may skip to the
			// next track.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	public static void setNotificationTarget(Class content, String title) {
		contentActivity = content;
		notificationTitle = title;
	}

	// prepends the prefix to every action, removing a previously applied one first
	public static void setActionPrefix(String packageName) {
		if (playAction.contains(packageName))
			playAction = playAction.substring(packageName.length());
		if (pauseAction.contains(packageName))
			pauseAction = pauseAction.substring(packageName.length());
		if (resumeAction.contains(packageName))
			resumeAction = resumeAction.substring(packageName.length());
		if (trackChangedAction.contains(packageName))
			trackChangedAction = trackChangedAction.substring(packageName.length());
		if (seekToAction.contains(packageName))
			seekToAction = seekToAction.substring(packageName.length());
		if (postProgressAction.contains(packageName))
			postProgressAction = postProgressAction.substring(packageName.length());
		if (playFinishedAction.contains(packageName))
			playFinishedAction = playFinishedAction.substring(packageName.length());
		if (playerTrackChangedAction.contains(packageName))
			playerTrackChangedAction = playerTrackChangedAction.substring(packageName.length());
		if (playerStateChangedAction.contains(packageName))
			playerStateChangedAction = playerStateChangedAction.substring(packageName.length());
		if (playerSeekCompleteAction.contains(packageName))
			playerSeekCompleteAction = playerSeekCompleteAction.substring(packageName.length());
		if (contentErrorAction.contains(packageName))
			contentErrorAction = contentErrorAction.substring(packageName.length());

		if (extraTime.contains(packageName))
			extraTime = extraTime.substring(packageName.length());

		playAction = packageName + playAction;
		pauseAction = packageName + pauseAction;
		resumeAction = packageName + resumeAction;
		trackChangedAction = packageName + trackChangedAction;
		seekToAction = packageName + seekToAction;
		postProgressAction = packageName + postProgressAction;
		playFinishedAction = packageName + playFinishedAction;
		playerTrackChangedAction = packageName + playerTrackChangedAction;
		playerStateChangedAction = packageName + playerStateChangedAction;
		playerSeekCompleteAction = packageName + playerSeekCompleteAction;
		contentErrorAction = packageName + contentErrorAction;
		extraTime = packageName + extraTime;
	}

	/**
	 * Set by a user pause unless an interruption pause is already recorded; resume(true) refuses
	 * to resume while it is set.
	 */
	private boolean pausedByUser;
	/**
	 * true if paused by an interruption rather than by the user
	 */
	private boolean pausedByInterruption;

	/**
	 * Only the first cause is recorded. A user pause during a PA leaves pausedByUser false, so the
	 * PA's end resumes playback.
	 */
	private void pause(boolean byInterruption) {
		Logger.debug("Received ACTION_PAUSE action");
		if (byInterruption && !pausedByUser) {
			pausedByInterruption = true;
		} else if (!byInterruption && !pausedByInterruption){
			pausedByUser = true;
		}
		Logger.debug("mPausedByUser = %b, mPausedByInterruption = %b", pausedByUser, pausedByInterruption);

		if (getPlaybackState().isPrepared()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				reportState(PlayerState.PAUSED);
				// Only the heartbeat stops; the progress loop keeps running but posts nothing
				// while not playing.
				handler.removeCallbacks(heartbeatRunnable);
			}
			setState(PlayerState.PAUSED);
		} else //not prepared yet - onPrepared checks this flag before starting
			pendingPause = true;
	}

	/**
	 * Sent as a user resume, so it is refused while an interruption pause is recorded.
	 */
	public static void resume(Context appContext) {
		Logger.debug("Called action: %s", resumeAction);
		Intent intent = new Intent(appContext, AudioPlayerService.class);
		intent.setAction(resumeAction);
		appContext.startService(intent);
	}

	/**
	 * Uses the shared state's current track rather than currentAssetId, and reports nothing when
	 * there is no track.
	 */
	private void reportState(PlayerState playerState) {
		MediaAsset currentContent = getPlaybackState().getCurrentTrack();

		if (currentContent != null) {
			PlayerStatusReporter.reportPlayerEvent(playerState, currentContent.assetId, (int) getPlaybackState().getPosition());
		}
	}

	private void resume(boolean byInterruption) {
		Logger.debug("Received ACTION_RESUME action");
		Logger.debug("mPausedByUser = %b, mPausedByInterruption = %b, byInterruptionChange = %b", pausedByUser, pausedByInterruption, byInterruption);
		// Example: the user pauses, then a PA starts and ends, so resume(true) returns and the
		// user's pause holds. A user resume during a PA returns as well.
		if (pausedByUser && byInterruption || !byInterruption && pausedByInterruption)
			return;
		pausedByUser = pausedByInterruption = false;
		// Once past the check both flags are cleared, even if the state is neither paused nor
		// prepared and nothing starts.
		if (getPlaybackState().isPaused() || getPlaybackState().isPrepared()) {
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				reportState(PlayerState.RESUMED);
				startHeartbeat();
			}

			setState(PlayerState.PLAYING);
		}
	}

	public static void pause(Context appContext) {
		Logger.debug("Called action: %s", pauseAction);
		Intent intent = new Intent(appContext, AudioPlayerService.class);
		intent.setAction(pauseAction);
		appContext.startService(intent);
	}

	/**
	 * The caller must set the new current track in the playback state first; the service reads it
	 * from there.
	 */
	public static void requestTrackChange(Context appContext) {
		Logger.debug("Called action: %s", trackChangedAction);
		Intent intent = new Intent(appContext, AudioPlayerService.class);
		intent.setAction(trackChangedAction);
		appContext.startService(intent);
	}

	private void startPlayback() {
		pausedByUser = false;
		pendingPause = false;
		// The user pause is cleared anyway, so the deferred play starts when the interruption
		// ends.
		if (SessionState.getInstance().isPaActive() || SessionState.getInstance().isDecompressionActive()) {
			playPending = true;
			return;
		}
		MediaAsset currentTrack = getPlaybackState().getCurrentTrack();

		if (currentTrack != null)
			Logger.debug("Received PLAY action, song = %s", currentTrack.track + ". " + currentTrack.artists + " - " + currentTrack.title);
		// An existing player is reused through reset and prepare instead of being recreated.
		if (mediaPlayer != null) { // player is already created and initialized
			handleTrackChange();
		} else if (currentTrack == null) {
			// Nothing to play: the service stops, as handleTrackChange does without a track.
			stop(getApplicationContext());
		} else {
			mediaPlayer = new MediaPlayer();
			prepare(currentTrack);
		}
	}

	/**
	 * stopService leads to onDestroy, which does all cleanup; the service also calls this on
	 * itself.
	 */
	public static void stop(Context context) {
		Logger.debug("Called action stop");
		Intent intent = new Intent(context, AudioPlayerService.class);
		context.stopService(intent);
	}

	private void handleTrackChange() {
		MediaAsset currentAsset = getPlaybackState().getCurrentTrack();
		if (currentAsset == null) {
			Logger.warn("Track changed, but MediaAsset is null");
			stop(getApplicationContext());
		} else if (getPlaybackState().currentState == PlayerState.PREPARING) {
			pendingTrackChange = true;
		} else {
			Logger.debug("Received TRACK_CHANGE action, song = %s", currentAsset.track + ". " + currentAsset.artists + " - " + currentAsset.title);
			// Progress restarts at zero for the new asset, and both timers stop until the new
			// track starts.
			getPlaybackState().updateProgress(currentAsset.assetId, 0, 0);
			handler.removeCallbacks(heartbeatRunnable);
			handler.removeCallbacks(progressRunnable);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
					new Intent(playerTrackChangedAction));
			resetPlayer();
			prepare(currentAsset);
		}
	}

	/**
	 * Returns the player to idle so setDataSource can run again. Pending flags are cleared so a
	 * stale pause or change does not carry over.
	 */
	private void resetPlayer() {
		Logger.debug("Resetting player");
		pendingTrackChange = false;
		pendingPause = false;
		setState(PlayerState.STOPPED);
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();
		mediaPlayer.reset();
	}

	@SuppressLint("NewApi")
	private void showNotification() {
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, contentActivity);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 55,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = null;

		Media media = getPlaybackState().media;
		MediaAsset asset = getPlaybackState().getCurrentTrack();
		String artistsTitle = "";
		if (asset != null) {
			// Falls back to the media's artists when the asset has none; the text stays empty when
			// there is no current track.
			artistsTitle = TextUtils.isEmpty(asset.artists) ? media.artists : asset.artists;
			artistsTitle += " - " + asset.title;
		}

		Notification.Builder builder = new Notification.Builder(context)
				.setContentIntent(intent)
				.setContentTitle(notificationTitle)
				.setContentText(artistsTitle)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(android.R.drawable.ic_media_play);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later show a notification only on a channel.
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(tag, notificationTitle, NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId(tag);
		}
		if (ApiLevel.isJellyBeanOrHigher()) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}

		startForeground(55, notification);
	}

	/**
	 * Read on every call rather than cached, so changes such as reset in onDestroy are seen
	 * immediately.
	 */
	private AudioPlaybackState getPlaybackState() {
		return AudioSession.getInstance().getPlaybackState();
	}

	@Override
	public void onGain() {
		Logger.info("onFocusGain");
		if (pausedByFocusLoss) {
			pausedByFocusLoss = false;
			resume(false);
		} else if (duckedByFocus) {
			duckedByFocus = false;
			restoreVolume();
		}
	}

	@Override
	public void onLoss() {
		Logger.info("onFocusLoss");
		// A permanent loss ends playback and the service.
		stop(getApplicationContext());
	}

	@Override
	public void onLossTransient() {
		Logger.info("onFocusLossTransient");
		if (getPlaybackState().isPlaying()) {
			// Goes through the user-pause path, so a PA ending meanwhile does not resume. The flag
			// is set afterwards, so onGain resumes.
			pause(false);
			pausedByFocusLoss = true;
		}
	}

	@Override
	public void onLossTransientDuck() {
		Logger.info("onFocusLossTransientCanDuck");
		if (getPlaybackState().isPlaying()) {
			duckedByFocus = true;
			duckVolume();
		}
	}

	private void duckVolume() {
		Logger.debug("Received START DUCKING!");
		// Ducks to 30% volume until focus returns.
		mediaPlayer.setVolume(0.3f, 0.3f);
	}

	private void restoreVolume() {
		Logger.debug("Received STOP DUCKING!");
		mediaPlayer.setVolume(1f, 1f);
	}

	private void createRunnables() {
		// The first report is immediate because startHeartbeat posts without delay, and it then
		// repeats every configured number of seconds: 30 gives 30000 ms.
		heartbeatRunnable = new Runnable() {
			@Override
			public void run() {
				reportState(PlayerState.PLAYING);
				handler.postDelayed(heartbeatRunnable, ApiClient.peekInstance().getConfiguration().playerHeartbeatDuration * 1000);
			}
		};
		// Reschedules itself every second whether or not anything is posted, until it is removed.
		// Positions are stored in seconds, and player exceptions are caught so the loop survives.
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					try {
						if (getPlaybackState().isPlaying() && !getPlaybackState().isSeeking) {
							Intent intent = new Intent(postProgressAction);

							getPlaybackState().updateProgress(currentAssetId, mediaPlayer.getCurrentPosition() / 1000, mediaPlayer.getDuration() / 1000);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				handler.postDelayed(this, 1000);
			}
		};
	}

	private void startProgressUpdates() {
		// Removing first keeps a single loop; posting twice would double the update rate.
		handler.removeCallbacks(progressRunnable);
		handler.post(progressRunnable);
	}

	private void startHeartbeat() {
		handler.removeCallbacks(heartbeatRunnable);
		handler.post(heartbeatRunnable);
	}

	/**
	 * Nulls the runnables after removing them; only onDestroy calls this.
	 */
	private void stopTimers() {
		if (heartbeatRunnable != null) {
			handler.removeCallbacks(heartbeatRunnable);
			heartbeatRunnable = null;
		}
		if (progressRunnable != null) {
			handler.removeCallbacks(progressRunnable);
			progressRunnable = null;
		}
	}
}
