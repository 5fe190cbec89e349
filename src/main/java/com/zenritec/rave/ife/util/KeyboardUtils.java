/*
 * Hides the soft keyboard for whichever view has focus in an activity, then announces it with a
 * local broadcast whose action is ACTION_KEYBOARD_HIDDEN.
 */
package com.zenritec.rave.ife.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import timber.log.Timber;

public class KeyboardUtils {

    public static void hideKeyboard(Context context){
        if(context == null) {
            Timber.w("unable to hide keyboard because context is null");
        } else {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The context must be a FragmentActivity; any other context type fails this cast with
            // a ClassCastException.
            View v = ((FragmentActivity) context).getCurrentFocus();

            // When nothing has focus, neither the keyboard call nor the broadcast happens.
            if (v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_KEYBOARD_HIDDEN"));
            }
        }
    }
}
