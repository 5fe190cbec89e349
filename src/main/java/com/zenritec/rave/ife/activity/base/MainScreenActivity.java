/*
 * Base activity that keeps a screen connected to the in-flight backend while it is started.
 * onStart registers two local broadcast receivers and binds WebSocketService, plus
 * RemotePlaybackService when PairingManager reports pairing, and onStop undoes all of it.
 * StatusReceiver turns WebSocketService, AudioPlayerService and PairingManager broadcasts into
 * overlay updates, flight-info updates, rebinding or an app restart, while PlaybackReceiver passes
 * every playback action to PlaybackManager. The public announcement and decompression overlays are
 * looked up lazily and shown or hidden from SessionState. Going offline drops both bindings and
 * shows a ConnectionDialog, and coming online restores them.
 */
package com.zenritec.rave.ife.activity.base;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.minoza.axdroid.library.util.TimeFormatter;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.SplashActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.dialog.ConnectionDialog;
import com.zenritec.rave.ife.model.TtdModel;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.service.RemotePlaybackService;
import com.zenritec.rave.ife.service.WebSocketService;
import com.zenritec.rave.ife.util.KeyboardUtils;
import com.zenritec.rave.ife.view.DeactivationView;
import com.zenritec.rave.ife.view.DecompressionView;
import com.zenritec.rave.ife.view.PublicAnnouncementView;

import timber.log.Timber;

public class MainScreenActivity extends StartupActivity implements View.OnClickListener, DeactivationView.DeactivationListener {
    
    /**
     * Created on first registration and set to null again on unregistration, so each start gets a
     * fresh instance.
     */
    private StatusReceiver mStatusReceiver;
    private PlaybackReceiver mPlaybackReceiver;
    /**
     * Non-null from the moment a bind is requested until unbind, which is how the bind and unbind
     * methods avoid binding twice or unbinding a connection that was never bound.
     */
    private ServiceConnection mPlaybackServiceConnection;
    private ServiceConnection mWebSocketServiceConnection;
    /**
     * Set only in onServiceConnected, so it stays null between bindService and the asynchronous
     * connect callback.
     */
    private RemotePlaybackService mPlaybackService;
    private WebSocketService mWebSocketService;
    private PublicAnnouncementView mPaView;
    private DeactivationView mDeactivationView;
    private DecompressionView mDecompressionView;

    @Override
    protected void showOfflineState(boolean isPermissionsGranted){
        // The permission flag is not consulted; both bindings are dropped before the dialog
        // appears.
        Timber.d("Device is offline");
        unbindWebSocketService();
        unbindPlaybackService();
        showNoticeDialog(ConnectionDialog.class);
    }

    @Override
    protected void setOnlineMode(boolean isNetworkConnected) {
        super.setOnlineMode(isNetworkConnected);
        Timber.d("Device came online");
        // Playback binding follows pairing, so an unpaired device only gets the WebSocket
        // connection.
        bindWebSocketService();
        if (PairingManager.getInstance().isPaired()) {
            bindPlaybackService();
        }
        // Passing false refreshes both overlays from SessionState without animation, catching
        // state that changed while offline.
        updatePublicAnnouncement(false);
        updateDecompression(false);
    }

    /**
     * Brings the playback binding in line with the pairing state. While a bind is still pending
     * mPlaybackService is null, but bindPlaybackService binds only when no connection exists.
     */
    protected void updatePlaybackService(){
        if (PairingManager.getInstance().isPaired() && mPlaybackService == null) {
            bindPlaybackService();
        } else if (!PairingManager.getInstance().isPaired() && mPlaybackServiceConnection != null) {
            unbindPlaybackService();
        }

        // Checked separately from the unbind branch so playback state is cleared whenever pairing
        // is off, even if no playback connection existed.
        if (!PairingManager.getInstance().isPaired()) {
            PlaybackManager.getInstance().reset();
        }
    }

    /**
     * Called by StatusReceiver after it has stored the new flight values; here it only logs them.
     */
    protected void onFlightInfoChanged() {
        TtdModel ttdModel = App.getAppState().getTtdModel();

        Timber.d("timeToDestination(%f[%s]) distanceToDestination(%d) cityPairDistance(%d)",
                ttdModel.timeToDestination,
                TimeFormatter.formatCappedMinutes(ttdModel.getTimeToDestination()),
                ttdModel.distanceToDestination,
                ttdModel.cityPairDistance);
    }

    private void unbindPlaybackService() {
        Timber.d("unbinding mPlaybackServiceConnection");
        if (mPlaybackServiceConnection != null) {
            // Playback state survives the unbind only when SplashActivity.keepPlayback is set and
            // a play model exists; with keepPlayback false, or with no play model, it is reset.
            if (!SplashActivity.keepPlayback || PlaybackManager.getInstance().getPlayModel() == null) {
                PlaybackManager.getInstance().reset();
            }
            // Unbinding does not trigger onServiceDisconnected, so the cached service reference is
            // cleared by hand below.
            unbindService(mPlaybackServiceConnection);

            if (mPlaybackService != null) {
                mPlaybackService = null;
            }

            mPlaybackServiceConnection = null;
        }
    }

    private void bindPlaybackService() {
        if (mPlaybackServiceConnection == null) {
            mPlaybackServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The cast expects RemotePlaybackService to return its LocalBinder; once
                    // connected, the service is asked to check its connection state.
                    mPlaybackService = ((RemotePlaybackService.LocalBinder)service).getService();
                    Timber.i("onServiceConnected, mPlaybackService = %s", mPlaybackService);
                    mPlaybackService.checkConnectionState();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Called when the service process goes away; the connection object stays set,
                    // so no new bind is started here.
                    mPlaybackService = null;
                    Timber.i("onServiceDisconnected, mPlaybackService is now null");
                }


            };
            // BIND_AUTO_CREATE creates the service if it is not yet running.
            bindService(new Intent(this, RemotePlaybackService.class), mPlaybackServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Registers both receivers with LocalBroadcastManager, so only broadcasts sent in-process
     * through it arrive. unregisterReceivers undoes this.
     */
    private void registerReceivers() {
        Timber.d("onStart, registerReceivers");
        if ( mPlaybackReceiver == null ) {
            mPlaybackReceiver = new PlaybackReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // Every playback action shares the service's prefix; any of these fifteen actions goes to
        // PlaybackReceiver and from there to PlaybackManager.onIntent.
        filter.addAction(RemotePlaybackService.getActionPrefix() + "error");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "audio_started");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "video_started");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "set_video_playback_position");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "set_audio_playback_position");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "pause_video");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "pause_audio");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "resume_video");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "resume_audio");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "stop_video");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "stop_audio");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "set_video_audio_language");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "set_video_subtitle_language");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "set_audio_repeat");
        filter.addAction(RemotePlaybackService.getActionPrefix() + "set_audio_shuffle");
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackReceiver, filter);

        if (mStatusReceiver == null) {
            mStatusReceiver = new StatusReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WebSocketService.ACTION_PA_STATE_CHANGED);
        intentFilter.addAction(WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED);
        intentFilter.addAction(WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED);
        intentFilter.addAction(WebSocketService.ACTION_SERVICE_STATUS_CHANGED);
        intentFilter.addAction(WebSocketService.ACTION_FLIGHT_INFO_CHANGED);
        intentFilter.addAction(AudioPlayerService.playerStateChangedAction);
        intentFilter.addAction(PairingManager.ACTION_PAIRING_STATUS_CHANGED);

        // Flight info, overlay, deactivation, audio player and pairing events all go to this
        // single receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStatusReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        Timber.d("onStop, unregisterReceivers");

        // mPlaybackReceiver is not nulled, so registerReceivers registers the same instance again next
        // time.
        if (mPlaybackReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackReceiver);
        }

        if (mStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mStatusReceiver);
            mStatusReceiver = null;
        }
    }

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Timber.i("%s and action: %s received", this, action);

            // The overlay branches read SessionState rather than the intent; the broadcast only
            // triggers the refresh and says whether to animate, defaulting to no animation.
            if (WebSocketService.ACTION_PA_STATE_CHANGED.equals(action)) {
                updatePublicAnnouncement(intent.getBooleanExtra(WebSocketService.EXTRA_ANIMATE, false));
            } else if (WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED.equals(action)) {
                updateDecompression(intent.getBooleanExtra(WebSocketService.EXTRA_ANIMATE, false));
            } else if (AudioPlayerService.playerStateChangedAction.equals(action)) {
                onAudioPlayerStateChanged();
            } else if (WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED.equals(action)) {
                // The deactivation view is shown only while the splash is marked as shown;
                // otherwise the message is ignored.
                if (App.getAppState().isSplashShown()) {
                    showDeactivationView();
                }
            } else if (WebSocketService.ACTION_SERVICE_STATUS_CHANGED.equals(action)) {
                // Any service status change restarts the whole application rather than updating in
                // place.
                restartApplication();
            } else if (WebSocketService.ACTION_FLIGHT_INFO_CHANGED.equals(action)) {
                TtdModel ttdModel = App.getAppState().getTtdModel();
                // Missing numeric extras become -1 and missing string extras become null,
                // overwriting earlier values in the shared TtdModel.
                ttdModel.timeToDestination = intent.getFloatExtra(WebSocketService.EXTRA_TIME_TO_DESTINATION, -1);
                ttdModel.distanceToDestination = intent.getIntExtra(WebSocketService.EXTRA_DISTANCE_TO_DESTINATION, -1);
                ttdModel.cityPairDistance = intent.getIntExtra(WebSocketService.EXTRA_CITY_PAIR_DISTANCE, -1);
                ttdModel.destinationAirportCity = intent.getStringExtra(WebSocketService.EXTRA_DESTINATION_CITY);
                ttdModel.destinationAirportCode = intent.getStringExtra(WebSocketService.EXTRA_DESTINATION_CODE);
                ttdModel.departureAirportCode = intent.getStringExtra(WebSocketService.EXTRA_DEPARTURE_CODE);
                // The model is changed in place and then stored again, so readers of getTtdModel
                // see the new values.
                App.getAppState().setTtdModel(ttdModel);

                onFlightInfoChanged();
            } else if (PairingManager.ACTION_PAIRING_STATUS_CHANGED.equals(action)) {
                // Binds or unbinds the playback service to match the new pairing state.
                updatePlaybackService();
            }
        }
    }

    private void bindWebSocketService() {
        if (mWebSocketServiceConnection == null) {
            mWebSocketServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    mWebSocketService = ((WebSocketService.LocalBinder)service).getService();
                    Timber.i("onServiceConnected, mWebSocketService = %s", mWebSocketService);
                    // As with playback, the service checks its connection state as soon as the
                    // binding is established.
                    mWebSocketService.checkConnectionState();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    mWebSocketService = null;
                    Timber.i("onServiceDisconnected, mWebSocketService is now null");
                }
            };
            bindService(new Intent(this, WebSocketService.class), mWebSocketServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindWebSocketService() {
        Timber.d("unbinding mWebSocketServiceConnection");
        if (mWebSocketServiceConnection != null) {
            unbindService(mWebSocketServiceConnection);

            if (mWebSocketService != null) {
                // Besides unbinding, the service is told to stop itself, but only if the
                // connection had already delivered it.
                mWebSocketService.stopSelf();
                mWebSocketService = null;
            }

            mWebSocketServiceConnection = null;
        }
    }

    private class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No filtering here; the IntentFilter built in registerReceivers decides which actions
            // reach this point.
            PlaybackManager.getInstance().onIntent(intent);
        }
    }

    @Override
    public void onDeactivationHidden() {
    }

    @Override
    public void onDeactivationShown() {
        // Hides the soft keyboard so it does not stay over the deactivation screen.
        KeyboardUtils.hideKeyboard(this);
    }

    public void showDeactivationView() {
        Timber.d("Deactivation view should be shown");
        if (mDeactivationView == null) {
            // Looked up lazily; stays null if the current layout has no view with this id, and
            // then nothing is shown.
            mDeactivationView = (DeactivationView) findViewById(R.id.ra_deactivation_view);
        }

        // Skips show when the view already reports itself deactivated, so repeated messages do not
        // show it again.
        if (mDeactivationView != null && !mDeactivationView.isDeactivated()) {
            mDeactivationView.show(true);
        }
    }

    public boolean isDeactivationShown() {
        return mDeactivationView != null && mDeactivationView.isDeactivated();
    }

    /**
     * Back is allowed only when entertainment is on, no announcement is active, isDecompressionActive
     * is false and the deactivation view is not deactivated.
     */
    public boolean isBackAllowed() {
        return App.getAppState().isEntertainmentOn() &&
                !SessionState.getInstance().isPaActive() &&
                !SessionState.getInstance().isDecompressionActive() &&
                (mDeactivationView == null || !mDeactivationView.isDeactivated());
    }

    /**
     * Also called with false from setOnlineMode and whenever the window regains focus, so the
     * overlay tracks SessionState even if a broadcast was missed.
     */
    public void updatePublicAnnouncement(boolean animate) {
        Timber.d("onPublicAnnouncementStateChanged, new state is %s",
                SessionState.getInstance().isPaActive() ? "on" : "off");

        if (SessionState.getInstance().isPaActive()) {
            showPublicAnnouncement(animate);
        } else {
            hidePublicAnnouncement(animate);
        }
    }

    /**
     * The decompression overlay follows SessionState.isDecompressionActive.
     */
    public void updateDecompression(boolean animate) {
        Timber.d("onDecompressionStateChanged, new state is %s",
                SessionState.getInstance().isDecompressionActive() ? "on" : "off");

        if (SessionState.getInstance().isDecompressionActive()) {
            showDecompression(animate);
        } else {
            hideDecompression(animate);
        }
    }

    public void showDecompression(boolean animate) {
        Timber.d("showDecompression, animate = %b, mDecompressionView = %s", animate, mDecompressionView);
        // The keyboard is hidden before the overlay appears so it cannot cover it.
        KeyboardUtils.hideKeyboard(this);
        if (mDecompressionView == null) {
            mDecompressionView = (DecompressionView) findViewById(R.id.ra_decompression_view);
        }
        if (mDecompressionView != null) {
            mDecompressionView.show(animate);
        }
    }

    public void hideDecompression(boolean animate) {
        Timber.d("hideDecompression, animate = %b, mDecompressionView = %s", animate, mDecompressionView);
        // If the view was never found by a show call, hiding does nothing.
        if (mDecompressionView != null) {
            mDecompressionView.hide(animate);
        }
    }

    public void showPublicAnnouncement(boolean animate) {
        Timber.d("showPublicAnnouncement, animate = %b, mPaView = %s", animate, mPaView);
        // Same lazy lookup and keyboard handling as showDecompression.
        KeyboardUtils.hideKeyboard(this);
        if (mPaView == null) {
            mPaView = (PublicAnnouncementView) findViewById(R.id.ra_pa_view);
        }

        if (mPaView != null) {
            mPaView.show(animate);
        }
    }

    public void hidePublicAnnouncement(boolean animate) {
        Timber.d("hidePublicAnnouncement, animate = %b, mPaView = %s", animate, mPaView);
        if (mPaView != null) {
            mPaView.hide(animate);
        }
    }

    @Override
    public void onBackPressed() {
        // When back is not allowed the press is swallowed and the activity stays.
        if (isBackAllowed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Example: with a 5000 ms timeout and 2000 ms elapsed since the pause timestamp, the
        // timeout becomes 3000 and the deactivation view is shown again; after 6000 ms the splash
        // is marked as not shown.
        if (App.getAppState().isSplashShown()) {
            // Milliseconds elapsed since the stored pause timestamp
            int splashPause = (int) ((System.nanoTime() - App.getAppState().getPauseTimestamp()) / 1000000);
            if (splashPause > App.getAppState().getSplashTimeout()) {
                App.getAppState().setSplashShown(false);
            } else {
                App.getAppState().setSplashTimeout((int) (App.getAppState().getSplashTimeout() - splashPause));
                showDeactivationView();
            }
        }

        // Receivers are registered before the services are bound; onStop releases the same
        // resources.
        registerReceivers();

        bindWebSocketService();

        if (PairingManager.getInstance().isPaired()) {
            bindPlaybackService();
        }
    }

    @Override
    protected void onStop() {
        // Both services are released before the receivers are removed, and the stopped flag is set
        // before the superclass call.
        unbindWebSocketService();
        unbindPlaybackService();
        unregisterReceivers();
        App.getAppState().stopped = true;
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only gaining focus triggers a refresh; losing focus changes nothing.
        if (hasFocus) {
            updatePublicAnnouncement(false);
        }
    }

}
