package com.zenritec.rave.ife.view;

/**
 * Callbacks for the positive and negative buttons of the dialog shown through CategoryListener.
 */
public interface VisibilityListener {
    void onPositive();

    void onNegative();
}
