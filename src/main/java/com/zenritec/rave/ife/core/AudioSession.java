package com.zenritec.rave.ife.core;

import android.content.Context;
import android.media.AudioManager;

import com.zenritec.rave.ife.model.AudioPlaybackState;
import com.zenritec.rave.ife.receiver.MusicIntentReceiver;
import com.zenritec.rave.ife.service.AudioPlayerService;

/**
 * This class contains the stream type and audio manager information.
 * It also contains the audio playback state for audio playback.
 */
public class AudioSession {

    private static AudioSession instance;

    private int streamType = 6;
    private AudioPlaybackState playbackState;
    private AudioManager audioManager = null;

    /**
     * Instantiates a new Audio session.
     *
     * @param ctx the ctx
     */
    private AudioSession(Context ctx) {

        if (audioManager == null) {
            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        }

        String packageName = ctx.getApplicationContext().getPackageName();
        // The action prefixes of the receiver and the service come from the application package
        // name, set once when the session is first created.
        MusicIntentReceiver.setActionPrefix(packageName);
        AudioPlayerService.setActionPrefix(packageName);
    }

    /**
     * Gets audio session instance.
     *
     * @return the instance
     */
    public static AudioSession getInstance() {
        // Returns null until initialize has run.
        return instance;
    }

    /**
     * Method for initializing audio session object.
     *
     * @param ctx the ctx
     * @return the audio session
     */
    public static AudioSession initialize(Context ctx) {
        // Only the first call creates the session; later contexts are ignored.
        if (instance == null) {
            instance = new AudioSession(ctx);
        }

        return instance;
    }

    /**
     * Sets stream type.
     *
     * @param type the type
     */
    public void setStreamType(int type) {
        streamType = type;
    }

    /**
     * Register player.
     *
     * @param activityClass the activity class
     * @param notificationTitle the notification title
     */
    public void registerPlayer(Class activityClass, String notificationTitle) {
        AudioPlayerService.setNotificationTarget(activityClass, notificationTitle);
    }

    /**
     * Gets audio playback state.
     *
     * @return the audio playback state
     */
    public AudioPlaybackState getPlaybackState() {
        // Created on first access and shared after that.
        if (playbackState == null) {
            playbackState = new AudioPlaybackState();
        }

        return playbackState;
    }

    /**
     * Gets audio manager.
     *
     * @return the audio manager
     */
    public AudioManager getAudioManager() {
        return audioManager;
    }
}
