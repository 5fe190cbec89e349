// Stand-in for the DRM player SDK (com.zalvomex.android.playerpack.reference.player): only the
// members that DivXPlayerActivity calls. It decodes nothing.
package com.zalvomex.android.playerpack.reference.player;

import android.view.Surface;

public interface IMediaPlayer {

    String getVersion();

    void setSurface(Surface surface);

    void setEndpointConfig(String licenseEndpoint, String contentEndpoint);

    void setDataSource(String ticket, String mimeType, String key, String language, String country);

    void prepareAsync();

    void start();

    void pause();

    void seekTo(int positionMs);

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getAudioTrackCount();

    String getAudioTrackLanguage(int index);

    int getSubtitleTrackCount();

    String getSubtitleTrackLanguage(int index);

    int getCurrentAudioTrack();

    void setCurrentAudioTrack(int index);

    /**
     * @return the current subtitle track, -1 when subtitles are off
     */
    int getCurrentSubtitleTrack();

    void setCurrentSubtitleTrack(int index);
}
