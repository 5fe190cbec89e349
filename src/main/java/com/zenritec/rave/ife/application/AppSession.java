/*
 * Concrete session state that adds nothing to AppState; App creates and initializes it.
 */
package com.zenritec.rave.ife.application;

import android.content.Context;

public class AppSession extends AppState {
    public AppSession(Context context) {
        super(context);
    }

}
