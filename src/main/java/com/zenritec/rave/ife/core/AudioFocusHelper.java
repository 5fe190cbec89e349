package com.zenritec.rave.ife.core;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus and forwards focus changes to a listener.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    /**
     * May be null; focus changes are then received but not forwarded.
     */
    private final FocusListener focusListener;
    private final AudioManager audioManager;

    /**
     * One callback per focus change kind, called from onAudioFocusChange.
     */
    public interface FocusListener {
        void onLossTransientDuck();

        void onLossTransient();

        void onLoss();

        void onGain();
    }

    public AudioFocusHelper(Context context, FocusListener focusListener) {
        this.focusListener = focusListener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Requests the music audio focus.
     *
     * @return whether the audio focus was granted
     */
    public boolean requestFocus() {
        // This helper registers itself as the focus listener, so abandonFocus must be called on
        // the same instance to release it.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandons the audio focus.
     *
     * @return whether the request was granted
     */
    public boolean abandonFocus() {
        // Uses this instance as the key, matching the listener passed in requestFocus.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Forwards a change of the audio focus to the listener.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no listener every focus change is dropped.
        if (focusListener != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusListener.onGain();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusListener.onLoss();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusListener.onLossTransient();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusListener.onLossTransientDuck();
                    break;
                // Any other focus code is ignored and nothing is forwarded.
                default:
                    break;
            }
        }
    }

}
