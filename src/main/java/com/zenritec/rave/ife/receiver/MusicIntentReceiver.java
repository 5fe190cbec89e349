/*
 * Relays the system's audio-becoming-noisy broadcast as a local broadcast under a configurable
 * action string. setActionPrefix has to run before anyone registers for that action, because
 * receivers match the string's value at registration.
 */
package com.zenritec.rave.ife.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

public class MusicIntentReceiver extends BroadcastReceiver {

	public static String action = ".utils.action.ACTION_AUDIO_BECOMING_NOISY";

	// prepends the prefix, removing a previously applied one first
	public static void setActionPrefix(String prefix) {
		// With prefix "com.app", a second call strips the first 7 characters and prepends them
		// again, so repeated calls leave the action unchanged.
		if (action.contains(prefix))
			action = action.substring(prefix.length());
		action = prefix + action;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(action));
		}
	}
}
