package com.zenritec.rave.ife.ui.fragment;

import android.support.v4.b.m;

public class AppFragment extends m {

    /**
     * Gives the runtime subclass name, not "AppFragment".
     */
    public String getSimpleClassName() {
        return getClass().getSimpleName();
    }
}
