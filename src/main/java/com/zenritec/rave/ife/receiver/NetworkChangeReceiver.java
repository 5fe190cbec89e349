/*
 * Turns connectivity broadcasts into local "online" and "offline" broadcasts. A broadcast goes out
 * only when the connected state actually flips.
 */
package com.zenritec.rave.ife.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zenritec.rave.ife.core.ApiClient;

import com.zenritec.rave.ife.logging.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every instance. Each constructor overwrites it with the current
     * state, which sets the baseline the next change is compared against.
     */
    private static boolean wasConnected = false;

    public NetworkChangeReceiver(Context applicationContext) {
        super();
        wasConnected = ApiClient.isOnline(applicationContext);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean isConnected = ApiClient.isOnline(ctx);
            // Repeated connectivity broadcasts with the same outcome are ignored. For example,
            // connected, connected, lost sends a single "offline".
            if (wasConnected != isConnected){
                Logger.info("Network status changed to: %s", (isConnected ? "connected" : "connection lost"));
                wasConnected = isConnected;
                // AudioPlayerService listens for the offline action and stops itself.
                LocalBroadcastManager.getInstance(ctx)
                        .sendBroadcast(new Intent(wasConnected ? "com.zenritec.rave.ife.receiver.action.connection.online"
                        : "com.zenritec.rave.ife.receiver.action.connection.offline"));
            }
        }
    }
}
