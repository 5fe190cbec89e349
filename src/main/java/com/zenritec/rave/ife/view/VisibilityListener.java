package com.zenritec.rave.ife.view;

/**
 * Paired show and hide callbacks, handed over in CategoryListener.onItemSelected.
 */
public interface VisibilityListener {
    void onShown();

    void onHidden();
}
