package com.zenritec.rave.ife.view2;

/**
 * Paired show and hide callbacks, handed over in CategoryListener.onItemSelected.
 */
public interface VisibilityListener {
    void onShown();

    void onHidden();
}
