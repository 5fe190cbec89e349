package com.zenritec.rave.ife.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minoza.axdroid.library.util.PreferenceUtils;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.PlayModel;
import com.zenritec.rave.ife.model.PlayPreferences;
import com.zenritec.rave.ife.model.ResumePlaybackModel;
import com.zenritec.rave.ife.loaders.MediaRequest;
import com.zenritec.rave.ife.service.RemotePlaybackService;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * This class helps to manage the playback session of any type of playback. It starts services for
 * controlling audio/video playback. It also stores the state info.
 */
public class PlaybackManager {

    private static PlaybackManager instance;

    PlayModel playModel;
    Media currentMedia;

    private PlayPreferences preferences = new PlayPreferences();

    private int trackIndex;
    private boolean autoPlay;

    private Media selectedMedia;
    private Media mediaToPlay;
    private final List<Media> playlist = new ArrayList<>();
    private ResumePlaybackModel resumeModel;
    private MediaAsset movieAsset;
    private Context context;

    private Media nextMedia;
    private boolean audioStarting;
    private boolean pausedWhileStarting;

    private ArrayList<PlaybackListener> listeners = new ArrayList<>();

    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance;
     * ticks run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable positionTicker;

    /**
     * Instantiates a new Playback manager.
     */
    private PlaybackManager() {
        // Saved resume state is read from preferences as soon as the singleton is created.
        loadResumeState();
        this.positionTicker = new Runnable() {
            @Override
            public void run() {
                tick();
            }
        };
    }

    /**
     * Has media.
     *
     * @return the boolean
     */
    private boolean hasMedia() {
        return currentMedia != null;
    }

    /**
     * Method for saving the playback state of video.
     */
    private void saveResumeState() {
        // Only regular video is saved; audio and advertisements never touch the resume state.
        if (playModel != null && !playModel.isAudio && !playModel.isAdvertisement) {
            // The position must be non-zero, so a model with position 0 and runtime 0 counts as
            // unfinished and is saved.
            boolean isFinished = playModel.position >= playModel.runtime && playModel.position != 0;
            SharedPreferences.Editor editor = PreferenceUtils.getEditor(App.getAppContext());
            if (isFinished) {
                clearResumeState(editor);
            } else {
                editor.putLong("PREF_RESUME_MEDIA_ID", playModel.mediaId);

                long remainingTime = playModel.runtime - playModel.position;
                // Example: runtime 0 and position 0 give a remaining time of 0. With
                // runtimeSeconds 5400 the stored value becomes 5,400,000 ms.
                if (remainingTime <= 0 && currentMedia != null) {
                    remainingTime = currentMedia.runtimeSeconds * 1000L;
                }

                editor.putLong("PREF_RESUME_REMAINING_TIME", remainingTime);
                editor.putLong("PREF_RESUME_TOTAL_TIME", playModel.runtime);
                editor.putLong("PREF_RESUME_POS", playModel.position);
                editor.putString("PREF_RESUME_AUDIO_LANG", playModel.audioLang);
                editor.putString("PREF_RESUME_SUBTITLE_LANG", playModel.subtitleLang);
                editor.putBoolean("PREF_RESUME_IS_PREVIEW", playModel.isPreview);

                // Written at once and not in the background, because loadResumeState reads the
                // same preferences on the next line.
                editor.commit();
                loadResumeState();
            }

            // Fires on both branches, including when the saved state was cleared because playback
            // finished.
            notifyResumeSaved();
        }
    }

    /**
     * Method to get access to PlaybackManager.
     *
     * @return the instance
     */
    public static PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }

        return instance;
    }

    /**
     * Method for getting the media info.
     *
     * @param mediaId the media id
     */
    private void loadMedia(final long mediaId) {
        String tag = PlaybackManager.class.getSimpleName();

        // Cancels any earlier request with this tag so that only the latest media request can set
        // currentMedia.
        ApiClient.cancelAll(tag);

        MediaRequest request = new MediaRequest(
                ServerConfig.getMediaUrl(mediaId),
                new Response.Listener<Media>() {
                    @Override
                    public void onResponse(Media media) {
                        currentMedia = media;
                        updatePlaybackState();
                        notifyStateChanged();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A placeholder with the same id lets updatePlaybackState match on its next pass,
                // so a failed request is not repeated in a loop. Listeners get the state change
                // first, then the error.
                currentMedia = new Media();
                currentMedia.mediaId = mediaId;
                updatePlaybackState();
                notifyStateChanged();
                notifyError("No content", 9998, "Media info cannot be loaded");
            }
        });

        ApiClient.enqueueTagged(request, tag);
    }

    /**
     * Method for playing audio.
     *
     * @param context the context
     * @param id      the id
     * @param index   the index
     */
    private void playAudio(Context context, long id, int index) {
        Bundle extra = new Bundle();
        extra.putLong(RemotePlaybackService.EXTRA_MEDIA_ID, id);
        extra.putInt(RemotePlaybackService.EXTRA_TRACK, index);

        sendAction(context, "play_audio", extra);
    }

    /**
     * Method for starting a video with already saved state.
     *
     * @param context the context
     * @param id      the id
     * @param model   the model
     */
    private void playVideoFromResume(Context context, long id, ResumePlaybackModel model) {
        Bundle extra = new Bundle();
        extra.putLong(RemotePlaybackService.EXTRA_MEDIA_ID, id);
        extra.putBoolean(RemotePlaybackService.EXTRA_IS_PREVIEW, model.isPreview);
        extra.putBoolean(RemotePlaybackService.EXTRA_RESUME_SAVED, true);
        extra.putString(RemotePlaybackService.EXTRA_AUDIO_LANGUAGE, model.audioLang);
        extra.putString(RemotePlaybackService.EXTRA_SUBTITLE_LANGUAGE, model.subtitleLang);

        sendAction(context, "play_video", extra);
    }

    /**
     * Method for starting a video.
     *
     * @param context   the context
     * @param id        the id
     * @param isPreview the is preview
     * @param audioLang the audio lang
     * @param subLang   the sub lang
     */
    private void playVideo(Context context, long id, boolean isPreview, String audioLang, String subLang) {
        // if the requested id is the one of the current play model, just resume it
        if (getPlayModel() != null
                && id == getPlayModel().mediaId
                && !isPreview) {
            resume(context);
        }
        else {
            Bundle extra = new Bundle();
            extra.putLong(RemotePlaybackService.EXTRA_MEDIA_ID, id);
            extra.putBoolean(RemotePlaybackService.EXTRA_IS_PREVIEW, isPreview);
            extra.putBoolean(RemotePlaybackService.EXTRA_RESUME_SAVED, true);

            // Null languages are left out of the bundle instead of being stored as null.
            if (audioLang != null) {
                extra.putString(RemotePlaybackService.EXTRA_AUDIO_LANGUAGE, audioLang);
            }

            if (subLang != null) {
                extra.putString(RemotePlaybackService.EXTRA_SUBTITLE_LANGUAGE, subLang);
            }

            sendAction(context, "play_video", extra);
        }
    }

    /**
     * Method for calling actions that needs to be called with extra data.
     *
     * @param context the context
     * @param action  the action
     * @param extra   the extra
     */
    private void sendAction(Context context, String action, Bundle extra) {
        Timber.d("Called action: %s with extra: %s", action, extra);
        Intent intent = new Intent(context, RemotePlaybackService.class);
        intent.setAction(action);
        // Extras are nested under EXTRA_BUNDLE; a null extra sends the action without one.
        if (extra != null) {
            intent.putExtra(RemotePlaybackService.EXTRA_BUNDLE, extra);
        }

        context.startService(intent);
    }

    /**
     * Notifies when video playback fails.
     *
     * @param source           the source
     * @param errorCode        the error code
     * @param additionalErrors the additional errors
     */
    private void notifyError(String source, int errorCode, String additionalErrors) {
        for (PlaybackListener listener : listeners) {
            listener.onError(source, errorCode, additionalErrors);
        }
    }

    /**
     * Handles different events.
     *
     * @param event  the event
     * @param intent the intent
     */
    private void handleEvent(String event, Intent intent) {
        switch (event) {
            case "video_started": {
                Timber.d("EVENT_VIDEO_STARTED");
                long runtime = intent.getLongExtra(RemotePlaybackService.EXTRA_RUNTIME, 0);
                // Builds a fresh model when there is none or the last one was audio. For an
                // existing video model only a positive, changed runtime is taken.
                if (playModel == null || playModel.isAudio) {
                    playModel = new PlayModel();
                    playModel.isRemote = true;
                    playModel.isAudio = false;
                    playModel.mediaId = intent.getLongExtra(RemotePlaybackService.EXTRA_MEDIA_ID, -1);
                    playModel.isPreview = intent.getBooleanExtra(RemotePlaybackService.EXTRA_IS_PREVIEW, false);
                    playModel.isControlsEnabled = intent.getBooleanExtra(RemotePlaybackService.EXTRA_CONTROLS_ENABLED, true);
                    playModel.position = intent.getLongExtra(RemotePlaybackService.EXTRA_POSITION, 0);
                    playModel.runtime = runtime;
                    playModel.audioLang = intent.getStringExtra(RemotePlaybackService.EXTRA_AUDIO_LANGUAGE);
                    playModel.subtitleLang = intent.getStringExtra(RemotePlaybackService.EXTRA_SUBTITLE_LANGUAGE);
                }
                else {
                    if (runtime > 0 && playModel != null && runtime != playModel.runtime) {
                        playModel.runtime = runtime;
                    }
                }

                // currentMedia takes whatever play or resumePlayback queued, possibly null.
                // updatePlaybackState then loads the media by id if it does not match.
                currentMedia = nextMedia;
                nextMedia = null;

                updatePlaybackState();
                // The saved resume state is dropped once a new video has started.
                clearResumeState(PreferenceUtils.getEditor(App.getAppContext()));
                break;
            }

            case "audio_started": {
                long mediaId = intent.getLongExtra(RemotePlaybackService.EXTRA_MEDIA_ID, -1);
                // A new audio model is built when there is none, when the last one was video, when
                // the id is missing (-1), or when the id changed. Otherwise the same session has
                // moved to another track.
                if (playModel == null || !playModel.isAudio || mediaId <= -1 || mediaId != playModel.mediaId) {
                    // audioStarting stays true while the media is still loading (see
                    // updatePlaybackState). A pause in that time sets pausedWhileStarting.
                    audioStarting = true;
                    playModel = new PlayModel();
                    playModel.isRemote = true;
                    playModel.isAudio = true;
                    playModel.isControlsEnabled = true;
                    playModel.mediaId = intent.getLongExtra(RemotePlaybackService.EXTRA_MEDIA_ID, -1);
                    playModel.trackId = intent.getIntExtra(RemotePlaybackService.EXTRA_TRACK, 0);
                    playModel.position = intent.getLongExtra(RemotePlaybackService.EXTRA_POSITION, 0);
                    playModel.runtime = intent.getLongExtra(RemotePlaybackService.EXTRA_RUNTIME, 0);

                    currentMedia = nextMedia;
                    nextMedia = null;

                    // resend the shuffle setting once the audio has started
                    if (context != null) {
                        setShuffled(context, preferences.isShuffled);
                    }
                }
                else {
                    audioStarting = false;
                    playModel.trackId = intent.getIntExtra(RemotePlaybackService.EXTRA_TRACK, 0);
                    playModel.position = intent.getLongExtra(RemotePlaybackService.EXTRA_POSITION, 0);
                    playModel.runtime = intent.getLongExtra(RemotePlaybackService.EXTRA_RUNTIME, 0);
                }

                updatePlaybackState();
                break;
            }

            case "set_audio_playback_position":
            case "set_video_playback_position": {
                if (playModel != null) {
                    playModel.position = intent.getLongExtra(RemotePlaybackService.EXTRA_POSITION, 0);
                    // Playback that reaches the end stops the ticker so the position stays at
                    // runtime.
                    if (playModel.position == playModel.runtime) {
                        stopTicking();
                    }
                }
                else {
                    // With no model the ticker still runs; tick then only notifies listeners.
                    startTicking();
                }
                break;
            }

            case "pause_video":
            case "pause_audio": {
                if (audioStarting) {
                    pausedWhileStarting = true;
                }

                if (playModel != null) {
                    playModel.state = PlayerState.PAUSED;
                }

                stopTicking();
                break;
            }

            case "resume_video":
            case "resume_audio": {
                if (playModel != null) {
                    playModel.state = PlayerState.PLAYING;
                }

                startTicking();
                break;
            }

            case "stop_video":
            case "stop_audio": {
                if (playModel != null) {
                    playModel.state = PlayerState.STOPPED;
                }

                saveResumeState();
                stopTicking();
                break;
            }

            case "set_audio_repeat": {
                boolean enabled = intent.getBooleanExtra(RemotePlaybackService.EXTRA_ENABLED, false);
                preferences.repeatType = enabled ? PlayPreferences.RepeatType.REPEAT_LIST : PlayPreferences.RepeatType.NONE;
                break;
            }

            case "set_audio_shuffle": {
                boolean enabled = intent.getBooleanExtra(RemotePlaybackService.EXTRA_ENABLED, false);
                preferences.isShuffled = enabled;
                break;
            }

            case "set_video_audio_language": {
                if (playModel != null) {
                    playModel.audioLang = intent.getStringExtra(RemotePlaybackService.EXTRA_LANGUAGE);
                }
                break;
            }

            case "set_video_subtitle_language": {
                if (playModel != null) {
                    playModel.subtitleLang = intent.getStringExtra(RemotePlaybackService.EXTRA_LANGUAGE);
                }
                break;
            }

            case "error": {
                nextMedia = null;
                String errorSource = intent.getStringExtra(RemotePlaybackService.EXTRA_ERROR_EVENT);
                int errorCode = intent.getIntExtra(RemotePlaybackService.EXTRA_ERROR_CODE, 0);
                String errorMessages = intent.getStringExtra(RemotePlaybackService.EXTRA_ERROR_DETAILS);
                notifyError(errorSource, errorCode, errorMessages);
                // Returns without notifyStateChanged. Clearing nextMedia makes hasPendingMedia
                // false after a failed start.
                return;
            }

            default: {
                Timber.w("Unknown event received: %s", event);
                // Unknown events change nothing and notify no one.
                return;
            }
        }

        notifyStateChanged();
    }

    /**
     * Method for changing the position of video.
     *
     * @param context  the context
     * @param position the position
     */
    private void seekVideo(Context context, long position) {
        Bundle extra = new Bundle();
        extra.putLong(RemotePlaybackService.EXTRA_POSITION, position);

        sendAction(context, "set_video_playback_position", extra);
    }

    /**
     * Method for setting repeat for audio
     *
     * @param context the context
     * @param repeat  the repeat
     */
    private void setRepeat(Context context, boolean repeat) {
        Bundle extra = new Bundle();
        extra.putBoolean(RemotePlaybackService.EXTRA_ENABLED, repeat);

        sendAction(context, "set_audio_repeat", extra);
    }

    /**
     * Method for changing the position of audio.
     *
     * @param context  the context
     * @param position the position
     */
    private void seekAudio(Context context, long position) {
        Bundle extra = new Bundle();
        extra.putLong(RemotePlaybackService.EXTRA_POSITION, position);

        sendAction(context, "set_audio_playback_position", extra);
    }

    /**
     * Method for changing the audio language.
     *
     * @param context the context
     * @param langKey the lang key
     */
    private void sendAudioLanguage(Context context, String langKey) {
        Bundle extra = new Bundle();
        extra.putString(RemotePlaybackService.EXTRA_AUDIO_LANGUAGE, langKey);

        sendAction(context, "set_video_audio_language", extra);
    }

    /**
     * Method for changing the shuffle status for audio.
     *
     * @param context the context
     * @param enabled the enabled
     */
    private void sendShuffle(Context context, boolean enabled) {
        Bundle extra = new Bundle();
        extra.putBoolean(RemotePlaybackService.EXTRA_ENABLED, enabled);

        sendAction(context, "set_audio_shuffle", extra);
    }

    /**
     * Method for changing the subtitle language.
     *
     * @param context the context
     * @param langKey the lang key
     */
    private void sendSubtitleLanguage(Context context, String langKey) {
        Bundle extra = new Bundle();
        extra.putString(RemotePlaybackService.EXTRA_SUBTITLE_LANGUAGE, langKey);

        sendAction(context, "set_video_subtitle_language", extra);
    }

    /**
     * Method for calling simple actions which doesn't need extra info.
     *
     * @param context the context
     * @param action  the action
     */
    private void sendSimpleAction(Context context, String action) {
        sendAction(context, action, null);
    }

    /**
     * Method for stopping video.
     *
     * @param context the context
     */
    private void stopVideo(Context context) {
        sendSimpleAction(context, "stop_video");
        reset();
    }

    /**
     * Method for stopping audio.
     *
     * @param context the context
     */
    private void stopAudio(Context context) {
        sendSimpleAction(context, "stop_audio");
        reset();
    }

    /**
     * Method for pausing video.
     *
     * @param context the context
     */
    private void pauseVideo(Context context) {
        sendSimpleAction(context, "pause_video");
    }

    /**
     * Method for resuming video.
     *
     * @param context the context
     */
    private void resumeVideo(Context context) {
        sendSimpleAction(context, "resume_video");
    }

    /**
     * Skip back video.
     *
     * @param context the context
     */
    private void skipBackVideo(Context context) {
        sendSimpleAction(context, "video_skip_back");
    }

    /**
     * Method for pausing audio.
     *
     * @param context the context
     */
    private void pauseAudio(Context context) {
        sendSimpleAction(context, "pause_audio");
    }

    /**
     * Method for resuming audio.
     *
     * @param context the context
     */
    private void resumeAudio(Context context) {
        sendSimpleAction(context, "resume_audio");
    }

    /**
     * Method for telling engine to go to next audio track.
     *
     * @param context the context
     */
    private void nextAudioTrack(Context context) {
        sendSimpleAction(context, "next_audio_track");
    }

    /**
     * Method for telling engine to go to previous audio track.
     *
     * @param context the context
     */
    private void previousAudioTrack(Context context) {
        sendSimpleAction(context, "prev_audio_track");
    }

    /**
     * Method for updating the playback state.
     */
    private void updatePlaybackState() {
        if (playModel != null) {
            if (currentMedia != null && currentMedia.mediaId == playModel.mediaId) {
                PlayerState state = playModel.state;

                // A pause that came in while a new audio session was still loading wins over
                // STOPPED, so the session comes up paused instead of playing.
                if (playModel.isAudio && audioStarting && pausedWhileStarting && state == PlayerState.STOPPED) {
                    state = PlayerState.PAUSED;
                }

                // Both start-up flags are cleared once media and model match, so they only affect
                // the first state update of a new audio session.
                audioStarting = false;
                pausedWhileStarting = false;

                // Any state other than PAUSED, including null, STOPPED and PREPARING, becomes
                // PLAYING and starts the position ticker.
                if (state != PlayerState.PAUSED) {
                    playModel.state = PlayerState.PLAYING;
                    startTicking();
                }
                else {
                    playModel.state = PlayerState.PAUSED;
                    stopTicking();
                }

                // trackId is checked against the asset array before it is used as an index; a
                // value out of range leaves movieAsset as it was.
                if (currentMedia.assets != null && playModel.trackId > -1 && playModel.trackId < currentMedia.assets.length) {
                    setMovieAsset(currentMedia.assets[playModel.trackId]);
                }
            }
            else {
                // Media is unknown or belongs to another id, so it is fetched. Both the success
                // and the error callback of loadMedia set currentMedia to this id and call back
                // in, so the second pass takes the branch above.
                playModel.state = PlayerState.PREPARING;
                loadMedia(playModel.mediaId);
            }
        }
    }

    /**
     * Notify state changed.
     */
    private void notifyStateChanged() {
        for (PlaybackListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    /**
     * Notify resume saved.
     */
    private void notifyResumeSaved() {
        for (PlaybackListener listener : listeners) {
            listener.onResumeSaved();
        }
    }

    /**
     * Notify position changed.
     */
    private void notifyPositionChanged() {
        for (PlaybackListener listener : listeners) {
            listener.onPositionChanged();
        }
    }

    /**
     * Starts ticker for position event.
     */
    private void startTicking() {
        // Removing first keeps at most one tick pending, so repeated starts do not speed up the
        // position. The first tick comes after one second.
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, 1000);
    }

    /**
     * Stops ticker for position event.
     */
    private void stopTicking() {
        handler.removeCallbacks(positionTicker);
    }

    /**
     * Tick.
     */
    private void tick() {
        if (playModel != null) {
            // Rewind can push the position below zero; it is clamped before the tick is added.
            if (playModel.position < 0) {
                playModel.position = 0;
            }

            // One tick is 1000 ms. Example: -3000 becomes 0 and then 1000; with runtime 5000 and
            // position 4500, the next tick gives 5000.
            playModel.position += 1000;

            if (playModel.position > playModel.runtime) {
                playModel.position = playModel.runtime;
            }
        }

        notifyPositionChanged();
        // Re-posts itself, so ticks repeat every second until stopTicking removes them.
        handler.postDelayed(positionTicker, 1000);
    }

    /**
     * Method to set track index.
     *
     * @param index the index
     */
    public void setTrackIndex(int index) {
        this.trackIndex = index;
    }

    /**
     * Method for handling the video started callback of a local (non remote) playback.
     *
     * @param videoRuntime  the video runtime
     * @param currPos       the curr pos
     * @param audioLangCode the audio lang code
     * @param subLangCode   the sub lang code
     */
    public void startMovie(int videoRuntime, int currPos, String audioLangCode, String subLangCode) {
        // Runs for local (non-remote) video. isPreview and isAdvertisement come from movieAsset,
        // so an asset must be known by here.
        if (movieAsset == null) {
            // mediaToPlay must be set before this call. movieAsset is taken from it only if no
            // asset was set before.
            if (mediaToPlay.getMovieAsset() != null) {
                movieAsset = mediaToPlay.getMovieAsset();
            }
        }

        // Only the first call after a reset builds the model; later calls while a model exists are
        // ignored.
        if (playModel == null) {
            playModel = new PlayModel();
            playModel.isRemote = false;
            playModel.isAudio = false;
            playModel.mediaId = mediaToPlay.mediaId;
            playModel.isPreview = movieAsset.trailer;
            playModel.isAdvertisement = movieAsset.advertisement;
            playModel.runtime = videoRuntime;
            playModel.position = currPos;
            playModel.audioLang = audioLangCode;
            playModel.subtitleLang = subLangCode;

            currentMedia = nextMedia;
            nextMedia = null;

            notifyStateChanged();
            updatePlaybackState();
        }
    }

    /**
     * Method for handling the end of a local (non remote) video playback: the counterpart of
     * startMovie. The resume state is saved and the local session cleared, so that the next
     * startMovie builds a new model.
     *
     * @param context the context
     */
    public void stopMovie(Context context) {
        if (playModel != null && !playModel.isRemote) {
            saveResumeState();
            playModel.state = PlayerState.STOPPED;
            notifyStateChanged();
            reset();
        }
    }

    /**
     * Method to pause the playback.
     *
     * @param context the context
     */
    public void pause(Context context) {
        // Local state and listeners are updated before the service is told, so the UI does not
        // wait for the service event.
        if (playModel != null && currentMedia != null) {
            playModel.state = PlayerState.PAUSED;
            notifyStateChanged();
            stopTicking();

            if (currentMedia.isAudio()) {
                pauseAudio(context);
            }
            else {
                pauseVideo(context);
            }
        }
    }

    /**
     * Method to seek.
     *
     * @param context  the context
     * @param position the position
     */
    public void seek(Context context, long position) {
        if (playModel != null && currentMedia != null) {
            playModel.position = position;
            notifyStateChanged();

            if (currentMedia.isAudio()) {
                seekAudio(context, position);
            }
            else {
                seekVideo(context, position);
            }
        }
    }

    /**
     * Method for resuming already saved state of video and also switches the video to new content.
     *
     * @param context the context
     * @param media   the media
     */
    public void resumePlayback(Context context, Media media) {
        // Does nothing once clearResumeState has set resumeModel to null.
        if (resumeModel != null) {
            nextMedia = media;
            ResumePlaybackModel model = resumeModel;

            notifyStateChanged();
            // The media id comes from the argument, not from the saved mediaId; only the languages
            // and the preview flag are taken from the saved state.
            playVideoFromResume(context, media.mediaId, model);
        }
    }

    /**
     * Method for starting audio media.
     *
     * @param context  the context
     * @param media    the media
     * @param trackIdx the track idx
     */
    public void playMedia(Context context, Media media, int trackIdx) {
        this.context = context;
        nextMedia = media;
        notifyStateChanged();
        playAudio(context, media.mediaId, trackIdx);
    }

    /**
     * Method to play playback.
     *
     * @param context   the context
     * @param media     the media
     * @param isPreview the is preview
     * @param audioLang the audio lang
     * @param subLang   the sub lang
     */
    public void play(Context context, Media media, boolean isPreview, String audioLang, String subLang) {
        nextMedia = media;
        notifyStateChanged();
        // A different id clears the model, so that video_started builds a fresh model instead of
        // only updating the old runtime.
        if (getPlayModel() != null && media.mediaId != getPlayModel().mediaId) {
            clearPlayModel();
        }
        playVideo(context, media.mediaId, isPreview, audioLang, subLang);
    }

    /**
     * Set repeat.
     *
     * @param context    the context
     * @param repeatType the repeat type
     */
    public void setRepeatType(Context context, PlayPreferences.RepeatType repeatType) {
        if (playModel != null && currentMedia != null) {
            this.preferences.repeatType = repeatType;

            notifyStateChanged();

            if (currentMedia.isAudio()) {
                // Only REPEAT_LIST turns repeat on; any other type is sent as off. For video the
                // preference is only stored.
                setRepeat(context, repeatType.equals(PlayPreferences.RepeatType.REPEAT_LIST));
            }
        }
    }

    /**
     * Changes the audio language.
     *
     * @param context the context
     * @param lang    the lang
     */
    public void setAudioLanguage(Context context, String lang) {
        if (playModel != null && currentMedia != null) {
            playModel.audioLang = lang;
            notifyStateChanged();

            // For audio media the language is only recorded locally.
            if (!currentMedia.isAudio()) {
                sendAudioLanguage(context, lang);
            }
        }
    }

    /**
     * Sets shuffled.
     *
     * @param context   the context
     * @param isShuffle the is shuffle
     */
    public void setShuffled(Context context, boolean isShuffle) {
        // The context kept by playMedia is dropped here, so the shuffle resend in audio_started
        // happens at most once per playMedia call. The context argument is still used below.
        this.context = null;
        if (playModel != null && currentMedia != null) {
            preferences.isShuffled = isShuffle;

            notifyStateChanged();

            if (currentMedia.isAudio()) {
                sendShuffle(context, isShuffle);
            }
        }
    }

    /**
     * Method for receiving the events sent by engine though remote service.
     *
     * @param intent the intent
     */
    public void onIntent(Intent intent) {
        String action = intent.getAction();

        // Only actions carrying the service prefix are handled; every occurrence of the prefix is
        // removed to get the event name.
        if (action.contains(RemotePlaybackService.getActionPrefix())) {
            String event = action.replace(RemotePlaybackService.getActionPrefix(), "");
            Timber.i("Event: %s received", event);
            handleEvent(event, intent);
        }
        else {
            Timber.w("Unknown event: %s received", action);
        }
    }

    /**
     * Clear the state of video.
     *
     * @param edit the edit
     */
    public void clearResumeState(SharedPreferences.Editor edit) {
        // Committed at once; resumeModel is also cleared, so getResumeModel returns null
        // afterwards.
        edit.remove("PREF_RESUME_MEDIA_ID")
                .remove("PREF_RESUME_REMAINING_TIME")
                .remove("PREF_RESUME_TOTAL_TIME")
                .remove("PREF_RESUME_POS")
                .remove("PREF_RESUME_AUDIO_LANG")
                .remove("PREF_RESUME_SUBTITLE_LANG")
                .remove("PREF_RESUME_IS_PREVIEW")
                .commit();

        resumeModel = null;
    }

    /**
     * Method for adding playback listener.
     *
     * @param listener the listener
     */
    public void addListener(PlaybackListener listener) {
        // A listener is added only once, however often it is registered.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Method for setting which Media is to be played.
     *
     * @param mediaToPlay the media to play
     */
    public void setMediaToPlay(Media mediaToPlay) {
        this.mediaToPlay = mediaToPlay;
    }

    /**
     * Set movie that needs to be played.
     *
     * @param movie the movie
     */
    public void setMovieAsset(MediaAsset movie) {
        this.movieAsset = movie;
    }

    /**
     * Method for storing the playlist.
     *
     * @param playlist the playlist
     */
    public void setPlaylist(List<Media> playlist) {
        // A null or empty list is ignored and the previous playlist is kept; otherwise its items
        // are copied into the internal list.
        if (playlist != null && playlist.size() > 0) {
            this.playlist.clear();
            this.playlist.addAll(playlist);
        }
    }

    /**
     * Method for storing whether auto-play is requested.
     *
     * @param autoPlay the auto play
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Resume video.
     *
     * @param context the context
     */
    public void resume(Context context) {
        if (playModel != null && currentMedia != null) {
            playModel.state = PlayerState.PLAYING;
            notifyStateChanged();
            startTicking();

            if (currentMedia.isAudio()) {
                resumeAudio(context);
            }
            else {
                resumeVideo(context);
            }
        }
    }

    /**
     * Change the subtitle language.
     *
     * @param context the context
     * @param lang    the lang
     */
    public void setSubtitleLanguage(Context context, String lang) {
        if (playModel != null && currentMedia != null) {
            playModel.subtitleLang = lang;
            notifyStateChanged();

            // For audio media the subtitle language is only recorded locally.
            if (!currentMedia.isAudio()) {
                sendSubtitleLanguage(context, lang);
            }
        }
    }

    /**
     * Method to remove the listener.
     *
     * @param listener the listener
     */
    public void removeListener(PlaybackListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Method to set selected media
     *
     * @param media the media
     */
    public void setSelectedMedia(Media media) {
        selectedMedia = media;
    }

    /**
     * Checks if it is playing.
     *
     * @return <code>true</code> if it is playing, otherwise <code>false</code>
     */
    public boolean isPlaying() {
        return hasActiveSession() && playModel.state.equals(PlayerState.PLAYING);
    }

    /**
     * Stop playback.
     *
     * @param context the context
     */
    public void stop(Context context) {
        if (playModel != null && currentMedia != null) {
            // The resume state is saved before the state becomes STOPPED; stopVideo or stopAudio
            // then resets the whole model.
            saveResumeState();

            playModel.state = PlayerState.STOPPED;
            notifyStateChanged();

            if (currentMedia.isAudio()) {
                stopAudio(context);
            }
            else {
                stopVideo(context);
            }
        }
    }

    /**
     * Check if it is active.
     *
     * @return <code>true</code> if it is active, otherwise <code>false</code>
     */
    public boolean isActive() {
        return hasActiveSession()
                && (PlayerState.PLAYING.equals(playModel.state)
                || PlayerState.PAUSED.equals(playModel.state));
    }

    /**
     * Rewind by 10 seconds.
     *
     * @param context the context
     */
    public void rewind(Context context) {
        if (playModel != null && currentMedia != null) {
            // The position moves 10,000 ms back locally and may go negative. Only video sends a
            // skip to the service; audio changes the local position only.
            playModel.position -= 10000;
            notifyStateChanged();

            if (!currentMedia.isAudio()) {
                skipBackVideo(context);
            }
        }
    }

    /**
     * Checks for active session.
     *
     * @return <code>true</code> if it has active session, otherwise <code>false</code>
     */
    public boolean hasActiveSession() {
        // PREPARING counts as active here but not in isActive; STOPPED or null states never count.
        return hasMedia() && playModel != null
                && playModel.state != null
                && (playModel.state.equals(PlayerState.PLAYING)
                || playModel.state.equals(PlayerState.PREPARING)
                || playModel.state.equals(PlayerState.PAUSED));
    }

    /**
     * Method for clearing the current state of playback.
     */
    public void reset() {
        // The ticker and session state are cleared; the saved resume state and play preferences
        // are kept.
        stopTicking();
        playModel = null;
        currentMedia = null;
        nextMedia = null;
    }

    /**
     * Next track of audio media.
     *
     * @param context the context
     */
    public void nextTrack(Context context) {
        if (playModel != null && currentMedia != null && currentMedia.isAudio()) {
            nextAudioTrack(context);
        }
    }

    /**
     * Gets current media.
     *
     * @return the current media
     */
    public Media getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Previous track of audio media.
     *
     * @param context the context
     */
    public void previousTrack(Context context) {
        if (playModel != null && currentMedia != null && currentMedia.isAudio()) {
            previousAudioTrack(context);
        }
    }

    /**
     * Method for getting the movie that needs to be played.
     *
     * @return the movie asset
     */
    public MediaAsset getMovieAsset() {
        return movieAsset;
    }

    /**
     * Method for getting the Media that is requested to play.
     *
     * @return the media to play
     */
    public Media getMediaToPlay() {
        return mediaToPlay;
    }

    /**
     * Method for getting selected media.
     *
     * @return the selected media
     */
    public Media getSelectedMedia() {
        return selectedMedia;
    }

    /**
     * Method for checking whether auto-play is requested.
     *
     * @return <code>true</code> if auto-play is requested, otherwise <code>false</code>
     */
    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Method for getting the track index.
     *
     * @return the track index
     */
    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Method for getting the playlist.
     *
     * @return the playlist
     */
    public List<Media> getPlaylist() {
        // Returns the internal list itself; later setPlaylist calls change its contents.
        return playlist;
    }

    /**
     * Gets play model.
     *
     * @return the play model
     */
    public PlayModel getPlayModel() {
        return playModel;
    }

    /**
     * Checks if controls are enabled for current playback.
     *
     * @return <code>true</code> if controls are enabled, otherwise <code>false</code>
     */
    public boolean areControlsEnabled() {
        return playModel != null && playModel.isControlsEnabled;
    }

    /**
     * Gets play preferences.
     *
     * @return the preferences
     */
    public PlayPreferences getPreferences() {
        return preferences;
    }

    /**
     * Method for loading the state of video which was saved earlier.
     */
    public void loadResumeState() {
        // Always builds a new model, even when nothing is saved; then mediaId, times and position
        // are -1, languages are "" and isPreview is false. Only clearResumeState sets resumeModel
        // back to null.
        resumeModel = new ResumePlaybackModel();

        SharedPreferences pref = PreferenceUtils.getPreferences(App.getAppContext());
        resumeModel.mediaId = pref.getLong("PREF_RESUME_MEDIA_ID", -1);
        resumeModel.remainingTime = pref.getLong("PREF_RESUME_REMAINING_TIME", -1);
        resumeModel.runTime = pref.getLong("PREF_RESUME_TOTAL_TIME", -1);
        resumeModel.position = pref.getLong("PREF_RESUME_POS", -1);
        resumeModel.audioLang = pref.getString("PREF_RESUME_AUDIO_LANG", "");
        resumeModel.subtitleLang = pref.getString("PREF_RESUME_SUBTITLE_LANG", "");
        resumeModel.isPreview = pref.getBoolean("PREF_RESUME_IS_PREVIEW", false);
    }

    /**
     * Method for getting the state of video which was saved earlier.
     *
     * @return the resume model
     */
    public ResumePlaybackModel getResumeModel() {
        return resumeModel;
    }

    /**
     * Method for checking if there is media that is pending to play.
     *
     * @return <code>true</code> if there is pending media, otherwise <code>false</code>
     */
    public boolean hasPendingMedia() {
        return nextMedia != null;
    }

    /**
     * This removes the current play model.
     */
    public void clearPlayModel() {
        this.playModel = null;
    }

    /**
     * Interface for handling playback events.
     */
    public interface PlaybackListener {
        /**
         * On state changed.
         */
        public void onStateChanged();

        /**
         * On position changed.
         */
        public void onPositionChanged();

        /**
         * On error.
         *
         * @param eventSource the event source
         * @param code        the code
         * @param description the description
         */
        public void onError(String eventSource, int code, String description);

        /**
         * On resume saved.
         */
        public void onResumeSaved();
    }
}
