/*
 * Adds to the main screen a fragment stack in one holder, a progress overlay whose visibility
 * survives recreation, and a one-time readiness hook. The progress flag is read from the saved
 * state in onCreate and applied in onPostCreate, because findViewById finds the overlay only once
 * the content view is set. addFragment commits and executes its transaction at once, so
 * onFragmentShown and getMainFragment already see the new fragment.
 */
package com.zenritec.rave.ife.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.LoadingActivity;

/**
 * Main screen with a stack of content fragments in the fragment holder, the audio player holder
 * and a progress frame.
 */
public abstract class NavigationActivity extends MainScreenActivity {
    private static final String KEY_PROGRESS_VISIBLE = "KEY_PROGRESS_VISIBLE";

    private boolean progressVisible = false;
    /**
     * The flag is per instance, so a recreated activity reports readiness once again.
     */
    private boolean fragmentsReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            progressVisible = savedInstanceState.getBoolean(KEY_PROGRESS_VISIBLE, false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setProgressVisible(progressVisible);
    }

    /**
     * The first resume after creation, once restored fragments are in place, reports them ready.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (!fragmentsReady) {
            fragmentsReady = true;
            onFragmentsReady();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is written before super so it lands in the same bundle as the fragment state.
        saveVisibility(outState);
        super.onSaveInstanceState(outState);
    }

    protected void saveVisibility(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(KEY_PROGRESS_VISIBLE, progressVisible);
    }

    /**
     * Called once the fragments of this screen can be used.
     */
    protected void onFragmentsReady() {
    }

    /**
     * Called after a fragment has been put into the fragment holder.
     */
    protected void onFragmentShown(Fragment fragment) {
    }

    public Fragment getMainFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.ra_fragment_holder);
    }

    public Fragment getAudioFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.ra_audio_fragment_holder);
    }

    /**
     * Puts the fragment into the fragment holder. Without the back stack the stack is cleared
     * first, so the fragment becomes the bottom of the stack.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!addToBackStack) {
            // Popping inclusively with a null name removes every back-stack entry at once. With a
            // stack A, B, C, adding D without the back stack leaves only D in the holder, and Back
            // then leaves the activity.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.ra_slide_in_bottom, R.anim.ra_slide_out_top);
        }
        transaction.replace(R.id.ra_fragment_holder, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the change happen even after onSaveInstanceState; in that
        // case it can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
        // Executing at once makes the new fragment visible to findFragmentById before
        // onFragmentShown runs.
        fragmentManager.executePendingTransactions();

        onFragmentShown(fragment);
    }

    public void setProgressVisible(boolean visible) {
        progressVisible = visible;
        // findViewById returns null before the layout is set. The flag is still stored, and
        // onPostCreate applies it.
        View progress = findViewById(R.id.ra_progress_frame);
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isProgressVisible() {
        return progressVisible;
    }

    /**
     * Runs the startup again with the language that was just set: the session (configuration,
     * theme, splash) is cleared and the loading screen fetches it anew.
     */
    protected void resetToNewLanguage() {
        restartAt(LoadingActivity.class);
    }
}
