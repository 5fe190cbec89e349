/*
 * Hosts the remote-control screen: a web view whose URL comes from PairingManager and whose
 * reachability is checked with a HEAD request, plus a child remote fragment shown inside an offset
 * holder. While resumed, it listens to PlaybackManager callbacks and to the local pairing-status
 * broadcast. Each event re-checks whether a player session is active, swaps in the audio or video
 * remote to match the play model, and forwards state, progress or errors to that child. onPause
 * removes the child and both listeners, so the remote is rebuilt on the next resume.
 */
package com.zenritec.rave.ife.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.PairingState;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.ui.fragment.RemotePlayerFragment;
import com.zenritec.rave.ife.ui.fragment.WebViewFragment;
import com.zenritec.rave.ife.loaders.HeadRequest;

import com.zenritec.rave.ife.logging.Logger;

public class ControlContainerFragment extends WebViewFragment implements PlaybackManager.PlaybackListener {

    private PlaybackReceiver receiver;
    private View offsetHolder;

    private void updateHostTitle() {
        if (host != null) {
            // With no category the title is a space followed by the seat id, for example " 12A";
            // with category text "Movies" it reads "Movies 12A".
            String optionText = category == null ? "" : category.text;
            host.configureToolBar(TextStyle.TEXT_MENU, optionText + " " + PairingManager.getInstance().getSeatId(), View.VISIBLE);
        }
    }

    private void refreshPlayerState() {
        Logger.debug("Checking player state.. ");
        // Show remote only if we have the active player session
        if (PlaybackManager.getInstance().hasActiveSession()) {
            Logger.debug("Player ready...");
            // Every child added here is an AudioControlFragment or VideoControlFragment, so the
            // cast holds. A new child is added only when none exists or the current one is of the
            // other kind; a matching child is kept across repeated state changes.
            RemotePlayerFragment currentFragment = (RemotePlayerFragment) getChildFragment();
            boolean showAudioRemote = PlaybackManager.getInstance().getPlayModel().isAudio;
            if (currentFragment == null) {
                addChildFragment(showAudioRemote ? new AudioControlFragment() : new VideoControlFragment());
            } else if (currentFragment instanceof VideoControlFragment && showAudioRemote) {
                addChildFragment(new AudioControlFragment());
            } else if (currentFragment instanceof AudioControlFragment && !showAudioRemote) {
                addChildFragment(new VideoControlFragment());
            }

            // The offset holder is shown together with the child and hidden again by hideRemote.
            if (offsetHolder.getVisibility() != View.VISIBLE) {
                offsetHolder.setVisibility(View.VISIBLE);
            }
        } else {
            hideRemote();
        }
    }

    private void hideRemote() {
        if (offsetHolder.getVisibility() != View.GONE) {
            offsetHolder.setVisibility(View.GONE);
        }

        if (getChildFragment() != null) {
            removeChildFragment();
        }
    }

    /**
     * Pairing broadcasts are ignored while unpaired. When paired, the toolbar title is redrawn and
     * the same path as a playback state change runs.
     */
    private void onPlayerStateAction() {
        if (PairingManager.getInstance().isPaired()) {
            updateHostTitle();
            onStateChanged();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ra_fragment_control;
    }

    @Override
    protected Request<Boolean> createRequest(String url, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        // The loader only needs a yes/no answer about the URL, so a HEAD request producing a
        // Boolean is enough.
        return new HeadRequest(url, listener, errorListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        offsetHolder = view.findViewById(R.id.ra_web_view_offset_holder);
    }

    @Override
    protected boolean supportsWebView() {
        return true;
    }

    @Override
    protected String getUrl() {
        return PairingManager.getInstance().buildPairingUrl();
    }

    @Override
    protected String getLoadingFailedMessage() {
        return getString(R.string.message_loading_failed_remote);
    }

    @Override
    protected boolean isLoadAllowed() {
        // Only the UNPAIRED state blocks loading; every other pairing state allows it.
        return PairingManager.getInstance().getState() != PairingState.UNPAIRED;
    }

    @Override
    public void onStateChanged() {
        Logger.debug("Playback state changed!");

        // The refresh runs first so that the child matches the media kind before it is told the
        // player is ready.
        refreshPlayerState();

        RemotePlayerFragment currentFragment = (RemotePlayerFragment) getChildFragment();
        if (currentFragment != null) {
            currentFragment.onPlayerReady();
        }
    }

    @Override
    public void onPositionChanged() {
        RemotePlayerFragment currentFragment = (RemotePlayerFragment) getChildFragment();
        if (currentFragment != null) {
            currentFragment.onProgressUpdate();
        }
    }

    @Override
    public void onError(String error, int code, String description) {
        Logger.error("Error received '%s' code %d description: %s", error, code, description);
        // If the session has ended, this refresh removes the child, and then no child receives the
        // error.
        refreshPlayerState();

        RemotePlayerFragment currentFragment = (RemotePlayerFragment) getChildFragment();
        if (currentFragment != null) {
            currentFragment.onPlayerError(error, code, description);
        }
    }

    @Override
    public void onResumeSaved() {
        // NOOP
    }

    @Override
    protected boolean shouldShowFailureMessage() {
        // Failure messages appear only while this fragment is visible.
        return isVisible();
    }

    @Override
    public void onResume() {
        super.onResume();

        PlaybackManager.getInstance().addListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PairingManager.ACTION_PAIRING_STATUS_CHANGED);

        // The receiver is created when missing and dropped in onPause, so each resume registers
        // exactly one receiver.
        if (receiver == null) {
            receiver = new PlaybackReceiver();
        }
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);

        // Runs the same sync as a pairing broadcast, so a fragment resumed while already paired
        // shows its remote without waiting for an event.
        if (PairingManager.getInstance().isPaired()) {
            updateHostTitle();
            onStateChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the child here means every resume starts with no child and refreshPlayerState
        // builds a fresh one.
        hideRemote();
        PlaybackManager.getInstance().removeListener(this);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class PlaybackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("%s and action: %s received", this, action);
            if (PairingManager.ACTION_PAIRING_STATUS_CHANGED.equals(action)) {
                onPlayerStateAction();
            }
        }
    }
}
