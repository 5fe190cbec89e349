/*
 * Base fragment whose only addition is returning the runtime subclass's simple name.
 */
package com.zenritec.rave.ife.ui.fragment;

import android.support.v4.app.Fragment;

public class AppFragment extends Fragment {

    public String getSimpleClassName() {
        return getClass().getSimpleName();
    }
}
