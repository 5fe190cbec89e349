/*
 * Runs video playback in a full-screen activity and leaves the player itself to subclasses through
 * abstract hooks such as startPlayer, pausePlayer, seekPlayer and resumePlaybackNow. Surface
 * callbacks and lifecycle methods decide together when the player starts or stops: a surface that
 * arrives while the activity is paused waits for onResume, and a surface lost before onPause
 * defers the stop to onPause. A VideoPlaybackState records why playback is paused (user,
 * announcement, decompression, deactivation, dialog), and each source resumes only when the others
 * no longer hold it. On-screen controls hide after five seconds through Handler runnables. Seeks
 * are debounced by one second, and ads unlock their controls after a skip countdown.
 */
package com.zenritec.rave.ife.activity.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import timber.log.Timber;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.dialog.MessageDialog;
import com.zenritec.rave.ife.util.FontHelper;
import com.zenritec.rave.ife.util.LicenseUtils;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.VideoPlaybackState;
import com.zenritec.rave.ife.receiver.MusicIntentReceiver;
import com.zenritec.rave.ife.view.RaveTextView;

/**
 * Activity base class which adds support for video playback.
 */
public abstract class BaseVideoActivity extends MainScreenActivity implements SurfaceHolder.Callback, View.OnTouchListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Runs checkSource off the UI thread, showing the loading overlay and keeping the screen on
     * while it runs; on failure it hides the overlay, lets the screen sleep again and shows an
     * error naming the token.
     */
    public class MovieCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return Boolean.valueOf(checkSource());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On success nothing is undone here, so the loading overlay and keep-screen-on flag
            // stay as onPreExecute left them.
            if (!success.booleanValue()) {
                showLoading(false);
                surfaceView.setKeepScreenOn(false);
                Timber.e("Couldn\'t recognize source from movie.list file: " + token);
                showMessage("data format error:: "+token);
                return;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            surfaceView.setKeepScreenOn(true);
            // showLoading(true) writes a percentage of 0, so the call with -1 that follows
            // replaces it with a blank percentage beside the loading label.
            showLoading(true);
            showLoadingProgress(-1);
        }
    }

    protected static final String TAG = BaseVideoActivity.class.getSimpleName();

    private View progressLayout;
    private RaveTextView downloadProgressText;
    private RaveTextView progressText;
    private View flightInfoView;

    /**
     * Set by every onWindowFocusChanged and cleared in onResume, and in onPause unless a deferred
     * stop runs; onResume uses it to tell whether a focus event arrived since the last reset.
     */
    private boolean windowFocusSeen = false;
    /**
     * Set when surfaceCreated arrives while paused or while a stop is deferred; onResume consumes
     * it to call startPlayer, and surfaceDestroyed clears it.
     */
    private boolean resumeAfterSurface;
    /**
     * Set by resumePlayer when the window lacks focus, so the resume runs when focus returns;
     * onPause drops it.
     */
    private boolean pendingFocusResume;
    private boolean focusLost;
    private boolean windowHasFocus;

    private SeekBar progressBar;
    private RelativeLayout bottomBar;
    private View topBar;

    protected ImageButton pauseButton;
    protected ImageButton rewButton;

    protected ImageButton stopButton;
    
    protected ImageButton closeButton;
    
    private Drawable thumbNormal;
    private Drawable thumbPressed;

    protected Button skipButton;
    /**
     * Seconds left before the ad Skip button and controls unlock, counted down once a second by
     * skipCountdownRunnable.
     */
    private int skipCountdown;

    private RaveTextView timeCurrentText;
    private RaveTextView timeRemainingText;

    private RaveTextView titleText;

    private MusicReceiver musicReceiver;

    /**
     * True while a finger is on the progress bar, so periodic progress updates do not move the bar
     * under it.
     */
    protected boolean userSeeking;
    /**
     * True from the first seekTo until seekRunnable runs; further seeks in that window only move
     * seekTarget and restart the timer.
     */
    private boolean seekPending;

    /**
     * Set by hideRunnable as the fade-out starts and cleared when a fade ends; while true, touches
     * and clicks on the controls are swallowed.
     */
    private boolean controlsHidden;
    /**
     * Set only by pausePlayback and cleared by resumePlayer, resumePlayback and onPause;
     * seekRunnable resumes after a seek only when it is false.
     */
    private boolean pausedByControls;

    /**
     * Button bounds captured on ACTION_DOWN in parent coordinates; ACTION_UP checks the release
     * point against them to decide whether the tap counts.
     */
    private Rect rewRect;
    private Rect pauseRect;
    private Rect closeRect;
    private Rect skipRect;

    /**
     * Last clamped seek position in milliseconds, read by seekRunnable when the debounce timer
     * fires.
     */
    private int seekTarget;

    protected boolean protectedMovie;
    protected boolean trailer;
    protected boolean episode;
    protected String movieSeason;
    protected String movieTitle;
    protected boolean advertisement;
    protected boolean controlsEnabled;

    protected String playbackMedia;
    protected String token;
    protected String ticket;
    protected String serverUrl;

    protected SurfaceView surfaceView;
    protected SurfaceHolder surfaceHolder;
    protected MovieCheckTask movieCheckTask;

    protected View backgroundArea;

    /**
     * Handler() binds to the looper of the thread that constructs the activity, so the hide, seek,
     * progress and countdown runnables all run on that thread.
     */
    protected final Handler handler = new Handler();

    /**
     * True between onPause and onResume; the surface callbacks read it to decide whether to start
     * or stop the player now or later.
     */
    protected volatile boolean paused = false;
    /**
     * Set when the surface is destroyed before onPause; onPause then stops the player and clears
     * it.
     */
    private volatile boolean destroyLater = false;

    protected abstract boolean isPlayerActive();

    protected abstract boolean isPlayerPlaying();

    /**
     * Cleared by onBackPressed once back is allowed.
     */
    protected boolean keepPlayer = true;

    /**
     * Used only for trailers, created lazily by getPlaybackState; other titles use app-wide state.
     */
    protected VideoPlaybackState playbackState;

    protected abstract void stopPlayerView();

    /**
     * Copies the current player position into the playback state so a later session can start
     * there; called from onPause and from onBackPressed for non-trailers.
     */
    protected void saveState() {
        getPlaybackState().position = getPosition();
        Timber.d("----- updateState(), getState().position set to " + getPosition());
    }

    protected abstract void startPlayer();

    /**
     * Clears pausedByControls first, so a post-seek resume is not blocked later; without focus the
     * resume waits for onWindowFocusChanged.
     */
    protected void resumePlayer() {
        pausedByControls = false;
        if (windowHasFocus) {
            resumePlaybackNow();
        } else {
            pendingFocusResume = true;
        }
    }

    protected abstract void pausePlayer();

    protected abstract void seekPlayer(int position);

    protected abstract boolean checkSource();

    protected abstract int getPosition();

    protected abstract int getDuration();

    protected void updatePlayPauseIcon() {
        Timber.d("checking playerIsPlaying in updatePlayPauseIcon = " + isPlayerPlaying());
        // lastState PAUSED covers a title that was paused when the activity went to onPause,
        // before the player reports its own state again.
        if(getPlaybackState().isPaused() || getPlaybackState().lastState == PlayerState.PAUSED) {
            showPlayIcon();
        } else {
            showPauseIcon();
        }
    }

    /**
     * Once prepared, the pause, rewind and seek controls get their listeners and the ad countdown
     * starts; lastState is cleared so an earlier pause no longer forces the play icon.
     */
    protected void onPlayerPrepared() {
        attachSeekListeners();
        getPlaybackState().lastState = PlayerState.UNDEFINED;
    }


    /**
     * Handles touches on every player control. Each button dims to half alpha on ACTION_DOWN and
     * records its bounds; on ACTION_UP it acts only if the release point lies inside those bounds,
     * otherwise it just schedules the controls to hide. Any accepted touch first cancels a pending
     * hide, and while the controls are fading out every touch is consumed without effect.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (controlsHidden) {
            return true;
        }

        cancelHide();

        if(view.getId() == R.id.ra_rew){
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    rewRect = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    // Event coordinates are relative to the button, so adding its left and top
                    // converts them to the parent coordinates of the rect: a button at left 100,
                    // top 20, 50 px wide and high, released at (30, 10), tests (130, 30), which
                    // lies inside.
                    if(rewRect == null || rewRect.contains(view.getLeft()+(int)event.getX(),view.getTop()+(int)event.getY())) {
                        // While a seek is pending the player position has not moved yet, so
                        // rewinding from seekTarget lets taps stack: from 60000 ms two quick taps
                        // go to 50000 and then 40000 ms.
                        if (seekPending) {
                            seekTo(seekTarget - 10 * 1000);
                        } else {
                            seekTo(getPosition() - 10 * 1000);
                        }
                        return true;
                    } else {
                        scheduleHide();
                        return true;
                    }
                default:
                    return false;
            }
        }else if(view.getId() == R.id.ra_pause){
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    pauseRect = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    if(pauseRect == null || pauseRect.contains(view.getLeft()+(int)event.getX(),view.getTop()+(int)event.getY())) {
                        togglePlayPause();
                        return true;
                    } else {
                        scheduleHide();
                        return true;
                    }
                default:
                    return false;
            }
        }else if(view.getId() == R.id.ra_close){
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    closeRect = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    if(closeRect == null || closeRect.contains(view.getLeft()+(int)event.getX(),view.getTop()+(int)event.getY())) {
                        // Close acts only when a player is active; otherwise the tap is consumed
                        // without leaving.
                        if(isPlayerActive()) {
                        onBackPressed();
                        }
                        return true;
                    } else {
                        scheduleHide();
                        return true;
                    }
                default:
                    return false;
            }
        }else if(view.getId() == R.id.ra_backgroundArea || view.getId() == R.id.ra_subtitle_view){
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_OUTSIDE:
                    return true;
                case MotionEvent.ACTION_UP:
                    if (isControlsVisible()) {
                        scheduleHideControls(0);
                    } else {
                        showControls();
                    }
                    return true;
                default:
                    return false;
            }
        }else if(view.getId() == R.id.ra_flight_info){
            // Consumes touches on the flight info so they do not fall through to the video area.
            return true;
        }else if(view.getId() == R.id.ra_skip_button){
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    skipRect = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    if(skipRect == null || skipRect.contains(view.getLeft()+(int)event.getX(),view.getTop()+(int)event.getY())) {
                        // Disabling the button blocks a second tap; stopPlayer(true) also drops
                        // the saved state for this media, so no resume position survives the skip.
                        skipButton.setEnabled(false);
                        recordSkipState();

                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        
                        stopPlayer(true);
                        finish();
                        return true;
                    } else {
                        scheduleHide();
                        return true;
                    }
                default:
                    return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public void updatePublicAnnouncement(boolean enabled) {
        super.updatePublicAnnouncement(enabled);

        // During an announcement playback pauses; pausedByPa is set only when the user had not
        // paused, so the announcement ending never resumes a title the user paused.
        if (SessionState.getInstance().isPaActive()) {
            pausePlayback();
            if (!getPlaybackState().pausedByUser) {
                getPlaybackState().pausedByPa = true;
            }

            userSeeking = false;
            if (isPlayerActive() && getPlaybackState().isPrepared()) {
                // userSeeking is cleared so the bar can show the real paused position, unless a
                // debounced seek is still pending.
                updateProgress(getPosition(), true);
            }
        } else {
            // Resumes only if the announcement caused the pause and neither decompression nor a
            // dialog still holds playback; the flag is then cleared either way.
            if (getPlaybackState().isPrepared() && getPlaybackState().pausedByPa &&
                    !getPlaybackState().pausedByDecompression && !getPlaybackState().pausedByDialog) {
                resumePlayback();
            }
            getPlaybackState().pausedByPa = false;
            updatePlayPauseIcon();
        }
    }

    @Override
    public void onDeactivationShown() {
        super.onDeactivationShown();
        // Pauses like an announcement does, marking pausedByDeactivation only when the user had
        // not paused already.
        pausePlayback();
        if (!getPlaybackState().pausedByUser) {
            getPlaybackState().pausedByDeactivation = true;
        }

        userSeeking = false;
        if (isPlayerActive() && getPlaybackState().isPrepared()) {
            updateProgress(getPosition(), true);
        }
    }

    @Override
    public void onDeactivationHidden() {
        // Resumes only if no announcement, decompression or dialog is still holding playback.
        if (isPlayerActive() && getPlaybackState().isPrepared() && getPlaybackState().pausedByDeactivation
                && !getPlaybackState().pausedByPa && !getPlaybackState().pausedByDecompression && !getPlaybackState().pausedByDialog) {
            resumePlayback();
        }

        getPlaybackState().pausedByDeactivation = false;
        updatePlayPauseIcon();
    }

    @Override
    public void updateDecompression(boolean animate) {
        super.updateDecompression(animate);

        // Follows the same pattern as announcements, with its own pausedByDecompression flag.
        if (SessionState.getInstance().isDecompressionActive()) {
            pausePlayback();
            if (!getPlaybackState().pausedByUser) {
                getPlaybackState().pausedByDecompression = true;
            }

            userSeeking = false;
            if (isPlayerActive() && getPlaybackState().isPrepared()) {
                updateProgress(getPosition(), true);
            }
        } else {
            // Resumes only if decompression caused the pause and neither an announcement nor a
            // dialog still holds playback.
            if (getPlaybackState().isPrepared() && getPlaybackState().pausedByDecompression
                    && !getPlaybackState().pausedByPa && !getPlaybackState().pausedByDialog) {
                resumePlayback();
            }
            getPlaybackState().pausedByDecompression = false;
            updatePlayPauseIcon();
        }
    }

    @Override
    public void onBackPressed() {
        setRequestedOrientation(getRequestedOrientation());

        // Trailers skip saving and stopping through the PlaybackManager because their state lives
        // only in this activity.
        if (isBackAllowed()) {
            PlaybackManager.getInstance().getPlaylist().clear();
            if (!trailer) {
                saveState();
                PlaybackManager.getInstance().stop(this);
            }
            keepPlayer = false;
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks during a fade-out are ignored, just as touches are.
        if (controlsHidden) {
            return;
        }
        cancelHide();
        // Sampled before the click so the hide timer restarts only if the player was playing
        // beforehand; a paused player keeps its controls on screen.
        boolean wasPlaying = isPlayerPlaying();
        if (!onControlClick(view)) {
            super.onClick(view);
        }

        if (wasPlaying) {
            scheduleHide();
        }
    }

    /**
     * Handles clicks on player controls.
     * @param clickedView the view that triggered the event.
     * @return true if the click was handled and false otherwise.
     */
    protected abstract boolean onControlClick(View clickedView);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        // requestWindowFeature must run before setContentView, so it comes before super.onCreate
        // and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ra_activity_video_player);

        // Intent extras are read before initViews because initViews relies on advertisement and
        // controlsEnabled.
        playbackMedia = getIntent().getStringExtra("KEY_INTENT_MOVIE_ID");
        token = getIntent().getStringExtra("KEY_INTENT_MOVIE_TOKEN");
        ticket = getIntent().getStringExtra("KEY_INTENT_MOVIE_TICKET");
        serverUrl = getIntent().getStringExtra("KEY_INTENT_MOVIE_SERVER");
        protectedMovie = getIntent().getBooleanExtra("KEY_INTENT_IS_PROTECTED", false);
        trailer = getIntent().getBooleanExtra("KEY_INTENT_IS_TRAILER", false);
        episode = getIntent().getBooleanExtra("KEY_INTENT_IS_EPISODE", false);
        advertisement = getIntent().getBooleanExtra("KEY_INTENT_IS_ADVERTISEMENT", false);
        // The forced-controls resource overrides the extra; without it, controls default to
        // enabled when the extra is absent.
        controlsEnabled = getResources().getBoolean(R.bool.ra_ad_forced_controls_enabled) || getIntent().getBooleanExtra("KEY_INTENT_CONTROLS_ENABLED", true);
        movieSeason = getIntent().getStringExtra("KEY_INTENT_MOVIE_SEASON");
        movieTitle = getIntent().getStringExtra("KEY_INTENT_MOVIE_TITLE");
        String movieEpisode = getIntent().getStringExtra("KEY_INTENT_MOVIE_EPISODE");

        initViews();
        setTitleText(movieTitle, movieEpisode, movieSeason);
        // The runnables must exist before onResume, since attachControls and scheduleHide post
        // them.
        initRunnables();
    }

    protected void onPause() {
        super.onPause();
        Timber.d("onPause, destroyInOnPaused = " + destroyLater);

        // Listeners come off first so no control can act on a player that is pausing or stopping.
        detachControls();
        paused = true;
        pendingFocusResume = false;
        // The surface is already gone, so the deferred stop runs now without saving a position;
        // clearExit false keeps any stored state.
        if (destroyLater) {
            stopPlayer(false);
            Timber.d("stopPlayer called in onPause method in BasePlayerActivity");
            destroyLater = false;
        } else {
            if (isPlayerActive()) {
                saveState();
                if (isPlayerPlaying()) {
                    // lastState PLAYING makes onResume resume this title; currentState records the
                    // forced pause.
                    getPlaybackState().lastState = PlayerState.PLAYING;
                    getPlaybackState().currentState = PlayerState.PAUSED;
                    pausePlayer();
                    // The pause comes from the lifecycle, not the user, so it must not block the
                    // resume after a later seek.
                    pausedByControls = false;
                } else if (getPlaybackState().pausedByPa || getPlaybackState().pausedByDecompression) {
                    // A title held by an announcement or decompression counts as playing, so
                    // onResume restarts it once both have ended.
                    getPlaybackState().lastState = PlayerState.PLAYING;
                } else if (getPlaybackState().isPaused()) {
                    getPlaybackState().lastState = PlayerState.PAUSED;
                }
            }
            windowFocusSeen = false;
        }
    }

    @Override
    protected void onDestroy() {
        Timber.d("onDestroy");
        // For non-trailers this state is app-wide, so the next activity for the same media starts
        // with cleared states while keeping the saved position.
        getPlaybackState().currentState = PlayerState.UNDEFINED;
        getPlaybackState().lastState = PlayerState.UNDEFINED;
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // If no focus event arrived since the last reset the window is assumed focused; otherwise
        // the last event decides.
        windowHasFocus = !windowFocusSeen || !focusLost;
        windowFocusSeen = false;

        attachControls();

        // The Skip button stays disabled until skipCountdownRunnable unlocks it again.
        skipButton.setEnabled(false);
        paused = false;

        // Resumes only a title that was playing at onPause, and only when entertainment is on with
        // no announcement or decompression active.
        if ((isPlayerActive() && getPlaybackState().lastState == PlayerState.PLAYING) && (App.getAppState().isEntertainmentOn() && !SessionState.getInstance().isPaActive() && !SessionState.getInstance().isDecompressionActive())) {
            getPlaybackState().currentState = PlayerState.PLAYING;
            resumePlayer();
            updatePlayPauseIcon();
        }

        // Once prepared, lastState has done its job here; before that it stays for
        // onPlayerPrepared to clear.
        if (getPlaybackState().isPrepared()) getPlaybackState().lastState = PlayerState.UNDEFINED;

        // A surface that came while paused or before a pending stop starts the player now, after
        // the resume above, which a player still preparing must not take.
        if (resumeAfterSurface) {
            resumeAfterSurface = false;
            startPlayer();
        }
    }

    protected void onStart() {
        super.onStart();

        // A new receiver is created after onStop nulls the old one, so pause-on-music is active
        // only between onStart and onStop.
        if (musicReceiver == null) {
            musicReceiver = new MusicReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicIntentReceiver.action);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(musicReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(pendingRunnable);

        if (musicReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(musicReceiver);
            // Nulling the field lets onStart register a fresh receiver next time.
            musicReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Timber.d("surfaceChanged, holder=" + surfaceHolder + ", format=" + format + ", width=" + width + ", height=" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Timber.d("surfaceCreated, holder=" + surfaceHolder);
        // Starting a player while paused or before a deferred stop would race the lifecycle, so
        // the start waits for onResume.
        if (destroyLater || paused) {
            Timber.w("WARNING: Ignoring surfaceCreated call: destroyLater = " + destroyLater + ", isPaused = " + paused);
            resumeAfterSurface = true;
            return;
        }
        startPlayer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Timber.d("surfaceDestroyed, holder=" + surfaceHolder);
        // A surface that is gone leaves nothing for onResume to start on.
        resumeAfterSurface = false;
        // Stops a running source check, since the surface it was preparing for is gone.
        cancelMovieCheck();
        // Before onPause the stop is deferred so the lifecycle, not the surface, ends the player.
        if (!paused) {
            Timber.w("WARNING: Delaying destruction of the media player until onPause is called");
            destroyLater = true;
            return;
        }
        Timber.d("stopPlayer called in surfaceDestroyed method");
        stopPlayer(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The view tag holds minutes: a tag of "12" seeks to 720000 ms; a non-numeric tag throws
        // NumberFormatException.
        seekTo(Integer.parseInt(view.getTag().toString()) * 60 * 1000);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() != R.id.ra_mediacontroller_progress) {
            return;
        }
        // Before the player is prepared, moving the bar sets the stored start position directly.
        if (!getPlaybackState().isPrepared()) {
            getPlaybackState().position = progress;
            Timber.d("----- getState().position changed to " + getPlaybackState().position);
        } else if (fromUser) {
            cancelHide();
            updateTimeLabels(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        showControls();
        if (seekBar.getId() == R.id.ra_mediacontroller_progress) {
            userSeeking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.ra_mediacontroller_progress) {
            userSeeking = false;
            if (!getPlaybackState().isPrepared()) {
                return;
            }
            // Scales bar progress to milliseconds in long arithmetic: a 2-hour duration of 7200000
            // times progress 3600000 overflows int but not long, giving 3600000. With the default
            // max of 100, progress 25 gives 1800000.
            int progress = (int) ((long) getDuration() * seekBar.getProgress() / seekBar.getMax());
            seekTo(progress);
        }
        // Runs for any seek bar, so releasing one always restarts the hide timer.
        scheduleHide();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocusSeen = true;

        if (!hasFocus) {
            focusLost = true;
            windowHasFocus = false;
        } else if (!windowHasFocus) {
            windowHasFocus = true;
            focusLost = false;
            if (pendingFocusResume) {
                resumePlaybackNow();
            }
            pendingFocusResume = false;
        }
    }

    @Override
    protected boolean isFullscreen() {
        return true;
    }

    /**
     * Removes a single leading '0', so "05:30" becomes "5:30" and "00:42" becomes "0:42".
     */
    private String stripLeadingZero(String value) {
        if(value.startsWith("0")){
            value = value.substring(1, value.length());
        }
        return value;
    }

    /**
     * Fades a view over 500 ms; showing makes it visible before the animation starts, hiding sets
     * it GONE only when the animation ends. clearAnimation cancels a fade still running, and the
     * end listener clears controlsHidden in both directions, so touches are swallowed only while a
     * fade-out runs.
     */
    private void fadeView(final View view, final boolean show) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0);

        if (show) {
            view.setVisibility(View.VISIBLE);
        }

        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controlsHidden = false;
                if (!show) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.clearAnimation();
        view.startAnimation(alphaAnimation);
    }

    private void showPlayIcon() {
        pauseButton.setImageResource(R.drawable.ra_ic_play);
    }

    private void showPauseIcon() {
        pauseButton.setImageResource(R.drawable.ra_ic_player_pause);
    }

    private void initViews() {
        progressLayout = findViewById(R.id.ra_progress_layout);
        downloadProgressText = (RaveTextView) findViewById(R.id.ra_download_progress_text);
        FontHelper.applyFont(downloadProgressText, 1);
        downloadProgressText.setTextColor(ContextCompat.getColor(this, R.color.ra_primary_text));
        progressText = (RaveTextView) findViewById(R.id.ra_progress_text);
        FontHelper.applyFont(progressText, 1);
        progressText.setTextColor(ContextCompat.getColor(this, R.color.ra_primary_text));
        
        backgroundArea = findViewById(R.id.ra_backgroundArea);

        surfaceView = (SurfaceView) findViewById(R.id.ra_surfaceview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        bottomBar = (RelativeLayout) findViewById(R.id.ra_bottom_bar);
        topBar = findViewById(R.id.ra_top_bar);
        pauseButton = (ImageButton) findViewById(R.id.ra_pause);
        pauseButton.requestFocus();
        rewButton = (ImageButton) findViewById(R.id.ra_rew);
        closeButton = (ImageButton) findViewById(R.id.ra_close);
        flightInfoView = findViewById(R.id.ra_flight_info);

        progressBar = (SeekBar) findViewById(R.id.ra_mediacontroller_progress);
        progressBar.setProgressDrawable(BrandingHelper.createProgressDrawable(getApplicationContext()));
        progressBar.setIndeterminateDrawable(BrandingHelper.createProgressDrawable(getApplicationContext()));
        try {
            // mutate gives each copy its own state, so changes to the pressed thumb do not spread
            // to the normal one or to other users of the drawable.
            thumbNormal = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_player_thumb, null).mutate();
            thumbPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_player_thumb, null).mutate();
        } catch (NullPointerException e) {
            Timber.w("thumb icon does not exist");
        }

        progressBar.setThumb(thumbNormal);
        progressBar.setThumbOffset(0);

        timeRemainingText = (RaveTextView) findViewById(R.id.ra_time);
        FontHelper.applyFont(timeRemainingText, 1);
        timeRemainingText.setTextColor(ContextCompat.getColor(this, R.color.ra_primary_text));
        
        timeCurrentText = (RaveTextView) findViewById(R.id.ra_time_current);
        FontHelper.applyFont(timeCurrentText, 1);
        timeCurrentText.setTextColor(ContextCompat.getColor(this, R.color.ra_primary_text));

        titleText = (RaveTextView) findViewById(R.id.ra_title);
        FontHelper.applyFont(titleText, 1);
        titleText.setTextColor(ContextCompat.getColor(this, R.color.ra_primary_text));
        
        skipButton = (Button) findViewById(R.id.ra_skip_button);
        // Ads start with pause, rewind and seeking dimmed and disabled; skipCountdownRunnable
        // re-enables them.
        if (advertisement) {
            // Disable the buttons until the skip countdown is finished
            pauseButton.setEnabled(false);
            pauseButton.setAlpha(0.5f);
            rewButton.setEnabled(false);
            rewButton.setAlpha(0.5f);
            progressBar.setEnabled(false);
            progressBar.setAlpha(0.5f);
            if (controlsEnabled) {
                // A count of 1 unlocks after the first tick; with a skip duration of 5 the button
                // shows 5, 4, 3, 2, 1 and then the skip label after five seconds.
                if (getResources().getBoolean(R.bool.ra_ad_forced_controls_enabled)) {
                    // Controls are enabled, but show quick countdown before enabling the Skip button
                    skipCountdown = 1;
                    skipButton.setText(String.valueOf(1));
                } else {
                    skipCountdown = BrandingHelper.getSkipDuration();
                    skipButton.setText(String.valueOf(BrandingHelper.getSkipDuration()));
                }
                skipButton.setVisibility(View.VISIBLE);
            }
        }
        setupPlayerView();
    }

    protected abstract void setupPlayerView();

    /**
     * Updates the title text view based on given movie title, episode and season.
     * @param movieTitle the title of the movie.
     * @param movieEpisode the optional episode. If null or empty, it is not shown.
     * @param movieSeason the optional season. If null or empty, it is not shown.
     */
    public void setTitleText(String movieTitle, String movieEpisode, String movieSeason) {
        // Builds "Title: Season - Episode" with the bold span ending just before the episode:
        // "Film", season "2", episode "Ep" give "Film: 2 - Ep" with "Film: 2 - " (10 characters)
        // in bold.
        StringBuilder builder = new StringBuilder();
        int len = 0;
        if (!TextUtils.isEmpty(movieTitle)) {
            builder.append(movieTitle);
            len = builder.length();
        }

        if (!TextUtils.isEmpty(movieSeason)) {
            builder.append(": ").append(movieSeason);
            len = builder.length();
        }

        if (!TextUtils.isEmpty(movieEpisode)) {
            builder.append(" - ");
            len = builder.length();
            builder.append(movieEpisode);
        }

        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(builder);
        spannableStringBuilder.setSpan(styleSpan, 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        titleText.setText(spannableStringBuilder);
        titleText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so it runs once per call; if the title wraps, the
                // text is cut ten characters before the end of the second line and "..." is
                // appended, as plain text without the bold span.
                titleText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (titleText.getLineCount() > 1) {
                    int lineEndIndex = titleText.getLayout().getLineEnd(1);
                    CharSequence subSequence = titleText.getText().subSequence(0, lineEndIndex - 10);
                    String newText = subSequence + "...";
                    titleText.setText(newText);
                }
            }
        });
    }

    /**
     * Attaches listeners for controls that work at all times; the progress bar gets a listener
     * that consumes every touch until attachSeekListeners replaces it once the player is prepared.
     */
    private void attachControls() {
        skipButton.setOnTouchListener(this);
        skipButton.setEnabled(false);
        
        closeButton.setOnTouchListener(this);
        
        backgroundArea.setOnTouchListener(this);

        bottomBar.setOnClickListener(this);
        bottomBar.setOnTouchListener(this);

        topBar.setOnClickListener(this);
        topBar.setOnTouchListener(this);

        flightInfoView.setOnTouchListener(this);
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        if (getPlaybackState().isPrepared()) {
            attachSeekListeners();
        }
    }

    /**
     * Removes every control listener, including those from attachSeekListeners, so no input
     * reaches the player while the activity is paused.
     */
    private void detachControls() {
        skipButton.setOnTouchListener(null);
        backgroundArea.setOnTouchListener(null);

        bottomBar.setOnClickListener(null);
        bottomBar.setOnTouchListener(null);

        topBar.setOnClickListener(null);
        topBar.setOnTouchListener(null);

        pauseButton.setOnTouchListener(null);
        rewButton.setOnTouchListener(null);
        closeButton.setOnTouchListener(null);

        progressBar.setOnSeekBarChangeListener(null);
        progressBar.setOnTouchListener(null);
        flightInfoView.setOnTouchListener(null);
    }

    /**
     * Hook that hideRunnable calls just before the controls fade out.
     */
    protected void onHideControls() {

    }

    protected abstract void resumePlaybackNow();

    protected void pausePlayback() {
        // Does nothing before preparation; otherwise it pauses a playing player, marks the pause
        // as coming from the controls and refreshes the icon either way.
        if(getPlaybackState().isPrepared()) {
            if (isPlayerPlaying()) {
                pausePlayer();
                getPlaybackState().currentState = PlayerState.PAUSED;
                pausedByControls = true;
            }
            updatePlayPauseIcon();
        }
    }

    private void pausePlaybackOnMusic() {
        // pausedByControls stays unchanged, so a later seek may resume.
        final boolean wasPlaying = isPlayerPlaying();
        if (wasPlaying) {
            pausePlayer();
            getPlaybackState().currentState = PlayerState.PAUSED;
            updatePlayPauseIcon();
            showLoading(false);
        }

        return;
    }

    /**
     * Leaves currentState and pausedByControls alone, so seekRunnable can resume afterwards;
     * seekTo uses it.
     */
    protected void pauseIfPlaying() {
        if (isPlayerPlaying()) {
            pausePlayer();
            updatePlayPauseIcon();
            showLoading(false);
        }
    }

    protected void resumePlayback() {
        Timber.d("handlePlayClick called");
        if(getPlaybackState().isPrepared()) {
            // The pause flags force a resume call even when the player reports playing, so an
            // external hold is always released.
            if (!isPlayerPlaying() || getPlaybackState().pausedByPa || getPlaybackState().pausedByDecompression || getPlaybackState().pausedByDialog) {
                Timber.d("handlePlayClick will resume player soon");
                resumePlayer();
                getPlaybackState().currentState = PlayerState.PLAYING;
            }
            Timber.d("handlePlayClick will update play/pause button soon");
            // Cleared even when the player was already playing, so a later seek may resume.
            pausedByControls = false;
            updatePlayPauseIcon();
        }
    }

    private void togglePlayPause() {
        if (getPlaybackState().isPrepared()) {
            if (isPlayerPlaying()) {
                // pausedByUser is set before pausing so announcement and other holds will not
                // claim the pause and resume it later; it is cleared only after the resume.
                getPlaybackState().pausedByUser = true;
                pausePlayback();
            } else {
                resumePlayback();
                getPlaybackState().pausedByUser = false;
            }
        }
    }

    protected boolean isControlsVisible() {
        // Control visibility is judged by the bottom bar alone; the top bar fades alongside it.
        return bottomBar != null && bottomBar.getVisibility() == View.VISIBLE;
    }

    protected void scheduleHide() {
        scheduleHideControls(5000);
    }

    private void scheduleHideControls(int hideDelay) {
        cancelHide();

        // A zero delay still posts to the queue instead of hiding inline; any earlier timer is
        // cancelled first, so only one hide is pending.
        if (hideDelay == 0) {
            handler.post(hideRunnable);
        } else {
            handler.postDelayed(hideRunnable, hideDelay);
        }
    }

    protected void showControls() {
        // Fades in only when hidden, but always restarts the five-second hide timer.
        if (!isControlsVisible()) {
            updatePlayPauseIcon();
            fadeView(bottomBar, true);
            fadeView(topBar, true);

            controlsHidden = false;
        }

        scheduleHide();
    }

    protected void cancelHide() {
        handler.removeCallbacks(hideRunnable);
    }

    private void seekTo(int position) {
        Timber.d("SEEK TO: " + position);

        cancelHide();

        // Clamps to [1, duration]: -5000 with a 600000 ms duration becomes 1, 700000 becomes
        // 600000; a zero duration yields 0.
        position = Math.min(Math.max(position, 1), getDuration());
        // updatePosition false bypasses the seeking checks, so the bar jumps to the target at
        // once.
        updateProgress(position, false);
        pauseIfPlaying();

        seekTarget = position;
        // Each call restarts the one-second timer, so a burst of seeks performs only the last
        // target.
        if (seekPending) {
            Timber.d("Already seeking, seek to " + position + " later.");
            showControls();
            handler.removeCallbacks(seekRunnable);
            handler.postDelayed(seekRunnable, 1000);
        } else {
            Timber.d("Seek to position in ms: " + position);
            seekPending = true;
            handler.postDelayed(seekRunnable, 1000);
        }
    }

    /**
     * Keeps the bar max equal to the duration and shifts the thumb offset linearly from the start
     * offset to start plus the additional offset: with 10 px and 20 px, half-way through gives 20
     * px.
     */
    private void updateSeekThumb(int progress) {
        int max = getDuration();
        if (progressBar != null && max > 0) {
            if (progressBar.getMax() != max) {
                progressBar.setMax(max);
            }

            int thumbOffset = getResources().getDimensionPixelSize(R.dimen.ra_video_thumb_start_offset);
            float offsetDifference = getResources().getDimensionPixelSize(R.dimen.ra_video_thumb_additional_offset);
            progressBar.setThumbOffset(thumbOffset + (int)(progress/(float)max*offsetDifference));
        }
    }

    private void updateTimeLabels(int progress) {
        if (timeRemainingText != null) {
            // The remaining time is duration minus progress, prefixed with "-" after the leading
            // zero is stripped.
            String formatted = TimeFormatter.formatWithHours(getDuration() - progress);
            formatted = stripLeadingZero(formatted);
            StringBuilder builder = new StringBuilder(formatted);
            builder.insert(0, "-");
            formatted = builder.toString();
            timeRemainingText.setText(formatted);
        }
        if (timeCurrentText != null) {
            String formatted = TimeFormatter.formatWithHours(progress);
            formatted = stripLeadingZero(formatted);
            timeCurrentText.setText(formatted);
        }
    }

    /**
     * clearExit also drops the saved state for playbackMedia, so no position survives.
     */
    protected void stopPlayer(boolean clearExit) {
        Timber.d("*** stopPlayer ***       onFinish = " + clearExit);
        // The controls are hidden at once and keep-screen-on is released after the subclass stops
        // the player.
        scheduleHideControls(0);
        stopPlayerView();
        getPlaybackState().currentState = PlayerState.STOPPED;
        updatePlayPauseIcon();
        if (clearExit) {
            App.getAppState().removeVideoPlaybackState(playbackMedia);
        }
        surfaceView.setKeepScreenOn(false);
    }

    /**
     * playData always ends up with three entries when the playlist is non-empty: title, then
     * episode and season, or two nulls for non-episodes.
     */
    protected void recordSkipState() {
        // An empty playlist leaves playData untouched.
        if (!PlaybackManager.getInstance().getPlaylist().isEmpty()) {
            App.getAppState().playData.clear();
            Media media = PlaybackManager.getInstance().getPlaylist().get(0);
            App.getAppState().playData.add(movieTitle);
            if (episode) {
                // For episodes the title bar is refreshed with the formatted episode before the
                // data is stored.
                String episodeTitle = LicenseUtils.formatPrefixed(media.episodeNumber, media.title);
                setTitleText(movieTitle, episodeTitle, movieSeason);
                App.getAppState().playData.add(episodeTitle);
                App.getAppState().playData.add(movieSeason);
            } else {
                App.getAppState().playData.add(null);
                App.getAppState().playData.add(null);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    protected void showLoadingProgress(int percent) {
        if (progressText != null) {
          // A negative percent blanks the percentage, while zero or more shows the number; both
          // keep the same loading label.
          if(percent<0){
              progressText.setText(getResources().getString(R.string.videoplayer_video_loading));
              if (downloadProgressText != null) {
                  downloadProgressText.setText("");
              }
          }
          else{
              progressText.setText(getResources().getString(R.string.videoplayer_video_loading));
              if (downloadProgressText != null) {
                  downloadProgressText.setText(Integer.toString(percent));
              }
          }
        }
    }

    private void showLoadingText() {
        if (progressText != null) {
            progressText.setText(getResources().getString(R.string.videoplayer_video_loading));
            if (downloadProgressText != null) {
                downloadProgressText.setText("");
            }
        }
    }

    protected void setProgressVisible(boolean visible, boolean showText) {
        if (progressLayout != null) {
            // showText true writes a percentage of 0, false blanks it; INVISIBLE keeps the layout
            // space reserved.
            if (showText) {
                showLoadingProgress(0);
            } else {
                showLoadingText();
            }
            progressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void showLoading(boolean visible) {
        // Always passes showText true, so the percentage reads 0 until showLoadingProgress updates
        // it.
        setProgressVisible(visible, true);
    }

    private void cancelMovieCheck() {
        // Only a running task is cancelled; cancel(true) may interrupt the background check.
        if (movieCheckTask != null && movieCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
            movieCheckTask.cancel(true);
        }
    }

    protected VideoPlaybackState getPlaybackState() {
        VideoPlaybackState ret;
        // Trailer state stays local to this activity and is created lazily. Other titles share the
        // app-wide state keyed by playbackMedia, which outlives the activity.
        if (trailer) {
            if (playbackState == null) {
                playbackState = new VideoPlaybackState(playbackMedia);
            }
            ret = playbackState;
        } else {
            ret = App.getAppState().getVideoPlaybackState(playbackMedia);
        }
        return ret;
    }

    /**
     * Fits the video inside the screen at its own aspect ratio, anchored at (0, 0). For a
     * 1920x1080 screen (1.78) and 1440x1080 video (1.33) the width shrinks to 1440; for a
     * 1920x1200 screen (1.6) and 1920x800 video (2.4) the height shrinks to 800. Adding 0.5 rounds
     * to the nearest pixel.
     */
    protected Rect getAspectRect(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        Rect r = new Rect(0, 0, screenWidth, screenHeight);
        Timber.d("Screen = " + screenWidth + " x " + screenHeight);
        double aspectScreen = (double)screenWidth / (double)screenHeight;
        double aspectVideo = (double)videoWidth / (double)videoHeight;
        if (aspectScreen > aspectVideo) {
            r.right = (int) ((double) videoWidth * ((double) screenHeight / (double) videoHeight) + 0.5);
        } else {
            r.bottom = (int) ((double) videoHeight * ((double)screenWidth / (double)videoWidth) + 0.5);
        }
        Timber.d("Screen, resized to correct aspect ratio = " + r.width() + " x " + r.height());
        return r;
    }

    protected void attachSeekListeners() {
        // The skip countdown unlocks the ad controls and the Skip button, which onResume disables.
        if (advertisement && controlsEnabled) {
            handler.removeCallbacks(skipCountdownRunnable);
            handler.postDelayed(skipCountdownRunnable, 1000);
        }
        pauseButton.setOnTouchListener(this);
        rewButton.setOnTouchListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        // Replaces the blocking listener from attachControls; the thumb swaps to the pressed
        // drawable while touched.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.ra_mediacontroller_progress) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            progressBar.setThumb(thumbPressed);
                            updateSeekThumb(getPosition());
                            break;
                        case MotionEvent.ACTION_UP:
                            progressBar.setThumb(thumbNormal);
                            updateSeekThumb(getPosition());
                            break;
                        default:
                            break;
                    }
                }
                // Returning true consumes the touch and blocks dragging while entertainment is
                // off, an announcement or decompression is active, or interaction is locked; false
                // lets the SeekBar handle it.
                return !App.getAppState().isEntertainmentOn() || SessionState.getInstance().isPaActive() ||SessionState.getInstance().isDecompressionActive() || isInteractionLocked();
            }
        });
    }

    protected void updateProgress(int progress, boolean updatePosition) {
        if (isPlayerActive()) {
            // Periodic updates (updatePosition true) skip while the user drags or a seek is
            // pending; forced updates always apply.
            if (!updatePosition || (!userSeeking && !seekPending)) {
                int max = getDuration();
                if (progressBar != null && max > 0) {
                    updateSeekThumb(progress);

                    // Shifts the bar ahead by a share of the duration that shrinks as playback
                    // advances. With a resource value of 3 the scale is 0.003: at max 1000000 and
                    // progress 500000 the shift is 1000000 * (0.003 - 0.0015) = 1500, giving
                    // 501500, and at the end it is 0.
                    float offsetRatio = (float)progress/(float)max;

                    float offsetBaseScale = 0.001f;
                    float offsetScale = getResources().getInteger(R.integer.ra_video_progress_bar_offset)*offsetBaseScale;

                    float adjustedProgress = max*(0.003f - offsetScale * offsetRatio);

                    progressBar.setProgress((int) (adjustedProgress + progress));
                }
                updateTimeLabels(progress);
            }
        }
    }

    protected Runnable hideRunnable;
    protected Runnable seekRunnable;
    protected Runnable progressRunnable;
    protected Runnable pendingRunnable;
    protected Runnable skipCountdownRunnable;

    protected void initRunnables() {
        hideRunnable = new Runnable() {
            public void run() {
                if (isControlsVisible()) {
                    onHideControls();
                    // controlsHidden is set as the fade starts, so taps during the fade-out are
                    // ignored.
                    controlsHidden = true;
                    fadeView(bottomBar, false);
                    fadeView(topBar, false);
                }
            }
        };

        seekRunnable = new Runnable() {
            public void run() {
                // Cleared first, so a seek dropped by the checks below still ends the pending
                // state.
                seekPending = false;
                if (isPlayerActive()) {
                    if ((App.getAppState().isEntertainmentOn() && !SessionState.getInstance().isPaActive() && !SessionState.getInstance().isDecompressionActive())) {
                        seekPlayer(seekTarget);
                        if (isPlayerPlaying()) {
                            scheduleHide();
                        } else {
                            // A player still paused after the seek shows its controls and resumes,
                            // unless the user had paused it through the controls.
                            showControls();
                            if (!pausedByControls) {
                                resumePlayer();
                            }
                            updatePlayPauseIcon();
                        }
                    }
                }
            }
        };

        /**
         * Reads the playback position every second while the player is prepared
         * and updates the progress bar and time labels accordingly.
         */
        progressRunnable = new Runnable() {

            public void run() {
                // Reposts itself each second only while active and prepared; once either fails the
                // loop ends until it is posted again.
                if (isPlayerActive() && getPlaybackState().isPrepared()) {
                    updateProgress(getPosition(), true);
                    handler.postDelayed(progressRunnable, 1000l);
                }
            }
        };

        skipCountdownRunnable = new Runnable() {
            public void run() {
                // A tick while the player is inactive or unprepared stops the countdown without
                // reposting; attachSeekListeners restarts it from the current count.
                if (isPlayerActive() && getPlaybackState().isPrepared()) {
                    skipCountdown--;
                    if (skipCountdown > 0) {
                        skipButton.setText(String.valueOf(skipCountdown));
                        handler.postDelayed(skipCountdownRunnable, 1000);
                    } else {
                        skipButton.setText(R.string.login_button_skip);
                        skipButton.setEnabled(true);
                        pauseButton.setEnabled(true);
                        pauseButton.setAlpha(1f);
                        rewButton.setEnabled(true);
                        rewButton.setAlpha(1f);
                        progressBar.setEnabled(true);
                        progressBar.setAlpha(1f);
                    }

                }
            }
        };

    }

    /**
     * Pauses video when a music intent broadcast arrives, keeping the user's pause intent so a
     * later seek may resume.
     */
    private class MusicReceiver extends BroadcastReceiver {
        private MusicReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MusicIntentReceiver.action)) {
                pausePlaybackOnMusic();
            }
        }
    }

    @Override
    public void onDialogAttached(DialogFragment dialog) {
        super.onDialogAttached(dialog);
        // Any message dialog attached to this activity ends playback by finishing the activity.
        if (dialog instanceof MessageDialog) {
            finish();
        }
    }
}
