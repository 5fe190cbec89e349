/*
 * Ties startup to the lifecycle. onCreate loads server settings from config.xml in the app's
 * external files directory, onStart registers two receivers and starts the permission check, and
 * onStop unregisters them. The platform connectivity broadcast goes to NetworkChangeReceiver,
 * whose online and offline results come back as local broadcasts to connectionReceiver and become
 * the setOnlineMode and showOfflineState hooks. Permission results set permissionsGranted and
 * choose between onPermissionsGrantedOnline and showOfflineState. Notice dialogs are shown by
 * class under their simple name as tag, and restarts clear the app state and start a fresh task.
 */
package com.zenritec.rave.ife.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;

import com.minoza.axdroid.library.permission.BasePermissionActivity;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.LaunchActivity;
import com.zenritec.rave.ife.activity.OnGroundActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.dialog.MessageDialog;
import com.zenritec.rave.ife.dialog.NoticeDialogFragment;
import com.zenritec.rave.ife.dialog.UpdateDialog;
import com.zenritec.rave.ife.receiver.NetworkChangeReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Base of the loading and main screens: reads the server configuration file, runs the permission
 * step while started, follows the connection state and hosts the notice dialogs.
 */
public abstract class StartupActivity extends BasePermissionActivity implements NoticeDialogFragment.NoticeDialogListener
{
    /**
     * Both action strings must match the actions that NetworkChangeReceiver broadcasts locally, or
     * connectionReceiver never fires.
     */
    private static final String ACTION_CONNECTION_ONLINE = "com.zenritec.rave.ife.receiver.action.connection.online";
    private static final String ACTION_CONNECTION_OFFLINE = "com.zenritec.rave.ife.receiver.action.connection.offline";

    /**
     * Holds the last permission result so that an offline broadcast can pass it on; it is false
     * until a result arrives.
     */
    private boolean permissionsGranted = false;
    /**
     * Non-null only between onStart and onStop; onStop checks it so the receiver is unregistered
     * once.
     */
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Receives the online/offline broadcasts that NetworkChangeReceiver sends on transitions.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The offline case passes the stored permission result, so a subclass can tell a
            // refusal apart from a lost network.
            if (ACTION_CONNECTION_ONLINE.equals(intent.getAction()))
                setOnlineMode(true);
            else if (ACTION_CONNECTION_OFFLINE.equals(intent.getAction()))
                showOfflineState(permissionsGranted);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN is added in onCreate, before the window is first shown.
        if (isFullscreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A missing or unreadable file keeps the compiled defaults.
        ServerConfig.loadConfig(new File(getExternalFilesDir(null), "config.xml"));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECTION_ONLINE);
        filter.addAction(ACTION_CONNECTION_OFFLINE);
        // The local receiver and the platform receiver are paired in onStart and onStop, so
        // connection changes arrive only while the screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filter);
        networkChangeReceiver = new NetworkChangeReceiver(getApplicationContext());
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Runs on every start, so the permission step repeats each time the screen returns to the
        // foreground.
        checkAndRequestPermissions();
    }

    @Override
    protected void onStop()
    {
        // Unregistered before super.onStop, the mirror of the registration order in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        if (networkChangeReceiver != null)
        {
            unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected List<Pair<String, String>> getPermissions()
    {
        // Returns a new empty list, so no permission is requested unless a subclass overrides
        // this.
        return new ArrayList<>();
    }

    @Override
    protected String getRationaleMessage()
    {
        return getString(R.string.ra_permission_rationale);
    }

    @Override
    protected void onPermissionsGranted()
    {
        permissionsGranted = true;
        // Connectivity is checked at the moment of the grant. When offline, showOfflineState
        // receives true, because the permissions did pass.
        if (ApiClient.isOnline(this))
            onPermissionsGrantedOnline();
        else
            showOfflineState(true);
    }

    @Override
    protected void onPermissionsDenied()
    {
        permissionsGranted = false;
        showOfflineState(false);
    }

    /**
     * Called once the permission step has passed while the device is online.
     */
    protected void onPermissionsGrantedOnline()
    {
        Timber.d("permissions granted, device online");
    }

    /**
     * Called when the network comes back (true).
     */
    protected void setOnlineMode(boolean isNetworkConnected)
    {
        Timber.d("online mode: %b", isNetworkConnected);
    }

    /**
     * Called when the device is offline, or when the permissions were refused.
     */
    protected void showOfflineState(boolean isPermissionsGranted)
    {
        Timber.d("offline, permissions granted: %b", isPermissionsGranted);
    }

    /**
     * Called when the audio player service reports a new player state.
     */
    protected void onAudioPlayerStateChanged()
    {
    }

    protected void goToOnGroundActivity()
    {
        // finish removes this screen, so Back from the on-ground screen does not return to it.
        startActivity(new Intent(this, OnGroundActivity.class));
        finish();
        overridePendingTransition(0, R.anim.ra_anim_activity_change);
    }

    /**
     * Offers the update of the application.
     */
    protected void showUpdateDialog()
    {
        showNoticeDialog(UpdateDialog.class);
    }

    /**
     * Shows the notice dialog of the given class unless one is already shown.
     */
    protected void showNoticeDialog(Class<? extends NoticeDialogFragment> dialogClass)
    {
        String tag = dialogClass.getSimpleName();
        // The simple class name serves as the tag, and a fragment already found under that tag
        // blocks a second copy.
        if (getSupportFragmentManager().findFragmentByTag(tag) != null)
            return;
        try
        {
            // newInstance needs an accessible no-argument constructor; without one the exception
            // is logged and no dialog appears.
            dialogClass.newInstance().show(getSupportFragmentManager(), tag);
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            Timber.e(e, "cannot show dialog %s", tag);
        }
    }

    /**
     * Clears the session and starts the application again from the launcher screen.
     */
    protected void restartApplication()
    {
        restartAt(LaunchActivity.class);
    }

    /**
     * Clears the session and starts the given screen as a new task.
     */
    protected void restartAt(Class<? extends Activity> screen)
    {
        // The state is cleared before the new screen starts, so that screen reads the reset state.
        App.getAppState().reset();
        Intent intent = new Intent(this, screen);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back cannot
        // return to a screen built on the old session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Screens that hide the status bar return true.
     */
    protected boolean isFullscreen()
    {
        return false;
    }

    /**
     * Clicks that a subclass does not handle itself end here.
     */
    public void onClick(View view)
    {
    }

    /**
     * Shows the message in a message dialog.
     */
    protected void showMessage(String message)
    {
        // Each call adds a new dialog under the same tag; unlike showNoticeDialog, there is no
        // duplicate check.
        MessageDialog.newInstance(message).show(getSupportFragmentManager(), MessageDialog.TAG);
    }

    /**
     * Interaction is locked while the session is locked.
     */
    protected boolean isInteractionLocked()
    {
        return App.getAppState().isSessionLocked();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // Dialog fragments are routed to onDialogAttached after the normal attach handling.
        if (fragment instanceof DialogFragment)
            onDialogAttached((DialogFragment) fragment);
    }

    /**
     * Called when a dialog fragment is attached to this screen.
     */
    public void onDialogAttached(DialogFragment dialog)
    {
        Timber.d("dialog attached: %s", dialog);
    }

    @Override
    public void onPositiveClick(DialogFragment dialog)
    {
        // By default both answers only dismiss the dialog; subclasses override these methods to
        // act on the answer.
        dialog.dismiss();
    }

    @Override
    public void onNegativeClick(DialogFragment dialog)
    {
        dialog.dismiss();
    }
}
