// Stand-in for the DRM player SDK (com.zalvomex.android.playerpack.reference.player): only the
// members that DivXPlayerActivity calls. It decodes nothing: it keeps a play clock over a fixed
// length and reports to its observers the android.os.Message events that the activity handles
// (2001 pause, 2002 play, 2003 stop, 2004 end of stream, 2005/2006 track changed, 2007 position,
// 2008 media error, 2009 critical error, 2011 video size, 2012/2014/2015 buffering, 2013 prepared,
// 2016 video level, 2017 subtitle cue). Error codes are the values of res/values/integers.xml.
package com.zalvomex.android.playerpack.reference.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import java.util.Observable;

public class MediaPlayer extends Observable implements IMediaPlayer {

    /**
     * Every title lasts this fixed 120 s, whatever data source is set, where a real player reports
     * the length of the media it opened.
     */
    private static final int DURATION_MS = 120 * 1000;
    private static final int TICK_MS = 500;
    private static final int CUE_MS = 5000;
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    private static final String[] AUDIO_TRACKS = {"eng", "ger"};
    private static final String[] SUBTITLE_TRACKS = {"eng", "ger"};

    // INT_DPC_CANT_OPEN_INPUT and INT_DSAS_ERR_DCF_FAILURE
    private static final int DPC_CANT_OPEN_INPUT = 18;
    private static final int DSAS_ERR_DCF_FAILURE = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String endpoint;
    private String ticket;
    private String key;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private int position;
    private long playStartedAt;
    private int playStartedFrom;
    private int lastCue = -1;
    private int audioTrack;
    private int subtitleTrack;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing || released) {
                return;
            }
            int now = getCurrentPosition();
            if (now >= DURATION_MS) {
                playing = false;
                position = DURATION_MS;
                report(2007, position, 0, null);
                report(2004, 0, 0, null);
                report(2003, 0, 0, null);
                return;
            }
            report(2007, now, 0, null);
            int cue = now / CUE_MS;
            if (subtitleTrack >= 0 && cue != lastCue) {
                lastCue = cue;
                report(2017, cue * CUE_MS, CUE_MS, SUBTITLE_TRACKS[subtitleTrack] + " " + cue);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public MediaPlayer(int startPositionMs, int audioTrack, int subtitleTrack) {
        this.position = startPositionMs > 0 && startPositionMs < DURATION_MS ? startPositionMs : 0;
        this.audioTrack = audioTrack >= 0 && audioTrack < AUDIO_TRACKS.length ? audioTrack : 0;
        this.subtitleTrack = subtitleTrack >= 0 && subtitleTrack < SUBTITLE_TRACKS.length ? subtitleTrack : -1;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setEndpointConfig(String licenseEndpoint, String contentEndpoint) {
        this.endpoint = licenseEndpoint;
    }

    @Override
    public void setDataSource(String ticket, String mimeType, String key, String language, String country) {
        this.ticket = ticket;
        this.key = key;
    }

    @Override
    public void prepareAsync() {
        // Failure here depends only on a missing key or ticket, or on a licence endpoint that does
        // not start with "http"; no licence server is contacted, unlike a real DRM player.
        if (key == null || ticket == null) {
            report(2009, DPC_CANT_OPEN_INPUT, 0, null);
            return;
        }
        if (endpoint == null || !endpoint.startsWith("http")) {
            report(2008, DSAS_ERR_DCF_FAILURE, 0, endpoint);
            return;
        }
        // Buffering is reported complete at once and the video size is always 1280x720, rather
        // than the actual progress and dimensions of a stream.
        report(2012, 0, 0, null);
        Bundle progress = new Bundle();
        progress.putInt("EVENT_PROGRESSED_BUFFERING_PERCENTS", 100);
        report(2014, 0, 0, null, progress);
        report(2015, 0, 0, null);
        Bundle size = new Bundle();
        size.putInt("EVENT_VIDEO_SIZE_CHANGED_W", VIDEO_WIDTH);
        size.putInt("EVENT_VIDEO_SIZE_CHANGED_H", VIDEO_HEIGHT);
        report(2011, 0, 0, null, size);
        report(2016, 0, VIDEO_WIDTH, VIDEO_HEIGHT);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    prepared = true;
                    report(2013, 0, 0, null);
                }
            }
        });
    }

    @Override
    public void start() {
        if (!prepared || playing || released) {
            return;
        }
        if (position >= DURATION_MS) {
            position = 0;
        }
        playing = true;
        playStartedAt = SystemClock.uptimeMillis();
        playStartedFrom = position;
        report(2002, 0, 0, null);
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(tick);
        report(2001, 0, 0, null);
    }

    @Override
    public void seekTo(int positionMs) {
        position = Math.max(0, Math.min(positionMs, DURATION_MS));
        playStartedAt = SystemClock.uptimeMillis();
        playStartedFrom = position;
        lastCue = -1;
        report(2007, position, 0, null);
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        prepared = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getCurrentPosition() {
        if (playing) {
            return (int) Math.min(DURATION_MS, playStartedFrom + SystemClock.uptimeMillis() - playStartedAt);
        }
        return position;
    }

    @Override
    public int getDuration() {
        return prepared ? DURATION_MS : 0;
    }

    @Override
    public int getAudioTrackCount() {
        return AUDIO_TRACKS.length;
    }

    @Override
    public String getAudioTrackLanguage(int index) {
        return AUDIO_TRACKS[index];
    }

    @Override
    public int getSubtitleTrackCount() {
        return SUBTITLE_TRACKS.length;
    }

    @Override
    public String getSubtitleTrackLanguage(int index) {
        return SUBTITLE_TRACKS[index];
    }

    @Override
    public int getCurrentAudioTrack() {
        return audioTrack;
    }

    @Override
    public void setCurrentAudioTrack(int index) {
        if (index >= 0 && index < AUDIO_TRACKS.length) {
            audioTrack = index;
            report(2005, index, 0, null);
        }
    }

    @Override
    public int getCurrentSubtitleTrack() {
        return subtitleTrack;
    }

    @Override
    public void setCurrentSubtitleTrack(int index) {
        if (index >= -1 && index < SUBTITLE_TRACKS.length) {
            subtitleTrack = index;
            lastCue = -1;
            report(2006, index, 0, null);
        }
    }

    private void report(int what, int arg1, int arg2, Object obj) {
        report(what, arg1, arg2, obj, null);
    }

    /**
     * Events are delivered from the main looper, in the order they were reported.
     */
    private void report(final int what, final int arg1, final int arg2, final Object obj, final Bundle data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                Message message = Message.obtain();
                message.what = what;
                message.arg1 = arg1;
                message.arg2 = arg2;
                message.obj = obj;
                if (data != null) {
                    message.setData(data);
                }
                setChanged();
                notifyObservers(message);
            }
        });
    }
}
