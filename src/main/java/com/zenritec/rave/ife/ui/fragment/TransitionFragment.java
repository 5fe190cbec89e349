/*
 * Adds an opt-in fade to fragment transitions. After setFadeEnabled(true), onCreateAnimation
 * returns a shared alpha animation timed by a resource value; otherwise the framework's default
 * animation is used. setActive and refresh do nothing here and are meant to be overridden.
 */
package com.zenritec.rave.ife.ui.fragment;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lufthansa.secondscreen.R;

/**
 * A fragment class which supports app-specific screen transition animations.
 */
public class TransitionFragment extends AppFragment {

    /**
     * One instance is shared by all TransitionFragments; onCreateAnimation sets its duration on
     * each call before returning it.
     */
    private static final Animation FADE_ANIMATION = new AlphaAnimation(1.0f, 1.0f);

    private boolean fadeEnabled = false;

    public void setActive(boolean active) {

    }

    public void refresh(boolean animate) {
        // to be overridden
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        Animation animation;

        if (fadeEnabled) {
            FADE_ANIMATION.setDuration(getResources().getInteger(R.integer.ra_transition_animation_speed));
            animation = FADE_ANIMATION;
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }
}
