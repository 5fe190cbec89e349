/*
 * Tracks playback of one media item's list of assets: the current track index, its position and
 * duration, the player state, and repeat and shuffle navigation. setNewMedia stores the track
 * count and the starting index, then rebuilds the shuffle order if shuffle is on. setNextTrack and
 * setPrevTrack then step through the assets, either in order or through the shuffled list, and
 * wrap around when repeatList is set. Before each step, STOPPED is reported for the track held by
 * the session's playback state. updateProgress accepts only progress that names the selected
 * asset.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.logging.Logger;

import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.core.AudioSession;
import com.zenritec.rave.ife.util.PlayerStatusReporter;

import java.util.ArrayList;
import java.util.Collections;

public class AudioPlaybackState {
    public Media media;
    public PlayerState currentState;

    public int currentTrack;
    public boolean isSeeking;
    public boolean repeatList;
    public boolean repeatTrack;
    private long mDuration;
    private long mPosition;
    private boolean mShuffle;
    private int mShuffleTrackId;
    private ArrayList<Integer> mShuffledTracks;
    /**
     * Set only by setNewMedia, and only when assets is non-null. reset() does not clear it, so it
     * keeps the count of the previous media.
     */
    private int mTacksCount = 0;

    public AudioPlaybackState() {
        reset();
    }

    /**
     * Builds the list of every index except the current one, shuffles it, and puts the current
     * index at the head. The cursor starts at 0, on the track already selected. Example: 4 tracks
     * with current 2 could give [2, 3, 0, 1].
     */
    private void createShuffledTracks() {
        mShuffledTracks = new ArrayList<>();
        for (int i = 0; i < mTacksCount; i++) {
            if (i != currentTrack) {
                mShuffledTracks.add(i);
            }
        }

        Collections.shuffle(mShuffledTracks);
        mShuffledTracks.add(0, currentTrack);
        mShuffleTrackId = 0;
    }

    /**
     * Reads the session singleton's playback state rather than this object. It reports only when
     * that state is PLAYING and has a current track, and it sends that track's position truncated
     * to int.
     */
    private void postStoppedForCurrentTrack() {
        AudioPlaybackState playbackState = AudioSession.getInstance().getPlaybackState();

        if (playbackState != null) {
            MediaAsset currentTrack = playbackState.getCurrentTrack();
            if (playbackState.isPlaying() && currentTrack != null) {
                PlayerStatusReporter.reportPlayerEvent(
                        PlayerState.STOPPED,
                        currentTrack.assetId,
                        (int) playbackState.getPosition());
            }
        }
    }

    /**
     * Out-of-range values are ignored and leave the index, position and duration untouched. A
     * valid value zeroes position and duration, because the new track has no progress yet.
     */
    private void setCurrentTrack(int value) {
        Logger.debug("Setting current track in APS to " + value);
        Logger.debug("mTacksCount = " + mTacksCount);
        if (value < 0 || value >= mTacksCount) {
            return;
        }

        currentTrack = value;
        mPosition = 0;
        mDuration = 0;
    }

    /**
     * Returns null when no media or assets are loaded, or when the index is out of range, such as
     * -1 after reset().
     */
    public MediaAsset getCurrentTrack() {
        if (media == null || media.assets == null) {
            return null;
        }

        if (currentTrack < 0 || currentTrack >= media.assets.length) {
            return null;
        }

        return media.assets[currentTrack];
    }

    public long getDuration() {
        return mDuration;
    }

    public long getPosition() {
        return mPosition;
    }

    public boolean getShuffle() {
        return mShuffle;
    }

    /**
     * Once assets are loaded, repeatList always allows a next track. Otherwise shuffle mode checks
     * the shuffle cursor against the list size, and order mode checks the index against the count.
     * Example: 5 tracks, current 4, no shuffle and no repeat gives false.
     */
    public boolean hasNextTrack() {
        if (media == null || media.assets == null) {
            return false;
        }

        return repeatList
                || (mShuffle && mShuffleTrackId + 1 < mShuffledTracks.size())
                || (!mShuffle && currentTrack + 1 < mTacksCount);
    }

    public boolean hasPrevTrack() {
        if (media == null || media.assets == null) {
            return false;
        }

        return repeatList
                || (mShuffle && mShuffleTrackId > 0)
                || (!mShuffle && currentTrack > 0);
    }

    /**
     * Ignores repeatList and whether media is loaded. It only compares the cursor or index with
     * the last position.
     */
    public boolean isLastTrack() {
        if (mShuffle) {
            return mShuffleTrackId == mShuffledTracks.size() - 1;
        } else {
            return currentTrack == mTacksCount - 1;
        }
    }

    public boolean isPaused() {
        return this.currentState == PlayerState.PAUSED;
    }

    public boolean isPlaying() {
        return this.currentState == PlayerState.PLAYING;
    }

    /**
     * True for every state other than UNDEFINED and PREPARING, which includes PAUSED and STOPPED.
     */
    public boolean isPrepared() {
        return this.currentState != PlayerState.UNDEFINED && this.currentState != PlayerState.PREPARING;
    }

    /**
     * Leaves mShuffle, repeatList, repeatTrack and mTacksCount as they were.
     */
    public void reset() {
        this.currentTrack = -1;
        mShuffleTrackId = -1;
        this.media = null;
        this.currentState = PlayerState.UNDEFINED;
        mPosition = 0;
        mDuration = 0;
        this.isSeeking = false;
        mShuffledTracks = new ArrayList<>();
    }

    /**
     * The index goes through setCurrentTrack, so an out-of-range index keeps the previous one.
     * Setting the shuffle flag again rebuilds the shuffle order around the new current track.
     */
    public void setNewMedia(Media newMedia, int index) {
        this.media = newMedia;
        if (this.media != null && this.media.assets != null) {
            mTacksCount = this.media.assets.length;
        }

        setCurrentTrack(index);
        setShuffle(mShuffle);
    }

    public boolean setNextTrack() {
        if (hasNextTrack()) {
            postStoppedForCurrentTrack();

            if (!mShuffle) {
                // Setting the index to -1 makes the pre-increment land on 0. Example: with 3
                // tracks, 2 becomes -1 and then 0. hasNextTrack allows passing the last track only
                // when repeatList is set.
                if (currentTrack == mTacksCount - 1) {
                    currentTrack = -1;
                }
                setCurrentTrack(++currentTrack);
            } else {
                // At the end of the shuffled list, the cursor goes to -1 so the increment lands on
                // 0 and the same order replays from its head.
                if (repeatList && mShuffleTrackId == mShuffledTracks.size() - 1) {
                    mShuffleTrackId = -1;
                }
                mShuffleTrackId++;
                setCurrentTrack(mShuffledTracks.get(mShuffleTrackId));
            }
            return true;
        }

        return false;
    }

    public boolean setPrevTrack() {
        if (hasPrevTrack()) {
            postStoppedForCurrentTrack();
            if (!mShuffle) {
                // From index 0, setting the index to the count makes the pre-decrement land on the
                // last index. Example: 3 tracks gives 3, then 2.
                if (currentTrack == 0) {
                    currentTrack = mTacksCount;
                }
                setCurrentTrack(--currentTrack);
            } else {
                // Setting the cursor to the list size makes the decrement land on the last
                // shuffled entry.
                if (repeatList && mShuffleTrackId == 0) {
                    mShuffleTrackId = mShuffledTracks.size();
                }
                mShuffleTrackId--;
                setCurrentTrack(mShuffledTracks.get(mShuffleTrackId));
            }
            return true;
        }

        return false;
    }

    /**
     * Turning shuffle on builds a new order on every call. Turning it off leaves the list and
     * cursor as they are, and order mode resumes from currentTrack.
     */
    public void setShuffle(boolean shuffle) {
        this.mShuffle = shuffle;

        if (mShuffle) {
            createShuffledTracks();
        }
    }

    /**
     * Updates that name any asset other than the selected track are dropped.
     */
    public void updateProgress(String assetId, int currentDuration, int length) {
        MediaAsset current = getCurrentTrack();
        if (current != null && current.assetId.equals(assetId)) {
            mPosition = currentDuration;
            mDuration = length;
        }
    }
}
