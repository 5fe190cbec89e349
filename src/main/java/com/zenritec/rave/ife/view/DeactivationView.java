/*
 * Shows the deactivation interruption message with a tinted announcement icon, tells the hosting
 * context when the message appears and disappears, and dismisses it after the app-state splash
 * timeout. setupContent looks up the listener from the context. show raises the deactivated flag
 * before handing over to the base class, and notifyHidden lowers it again, so isDeactivated
 * reports true from show until the base class calls notifyHidden.
 */
package com.zenritec.rave.ife.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;

import timber.log.Timber;

public class DeactivationView extends InterruptionView {

    public interface DeactivationListener {
        void onDeactivationShown();

        void onDeactivationHidden();
    }

    /**
     * Stays null when the context does not implement DeactivationListener; every call through it
     * is guarded.
     */
    private DeactivationListener listener;
    // mark interruption messages to be Deactivation message
    private boolean deactivated = false;

    public DeactivationView(Context context) {
        super(context);
    }

    public DeactivationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeactivationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupContent() {
        try {
            // If the context does not implement the listener, the failed cast is only logged and
            // the view works without callbacks.
            listener = (DeactivationListener) getContext();
        } catch (ClassCastException e) {
            Timber.i(e, "context(%s) is not implements OnDeactivationMessageVisibilityChanged interface", getContext().toString());
        }
        textView.setText(getContext().getText(R.string.interruption_deactivation));
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_announcement, null);
        int color = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);
        if(drawable != null) {
            // mutate gives this drawable its own state, so the colour filter does not tint other
            // users of the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    @Override
    public void show(boolean animated) {
        if (listener != null) {
            listener.onDeactivationShown();
        }
        deactivated = true;
        super.show(animated);
    }

    @Override
    public void hide(boolean animated) {
        super.hide(animated);

        // onDeactivationHidden fires only for animated hides; a non-animated hide does not notify
        // the listener.
        if (animated) {
            if (listener != null) {
                listener.onDeactivationHidden();
            }
        }
    }

    @Override
    protected void notifyHidden() {
        super.notifyHidden();
        deactivated = false;
    }

    /**
     * The delay is read from app state each time the message finishes showing, and the scheduled
     * task resets the splash-shown flag after dismissing.
     */
    @Override
    protected void notifyShown() {
        super.notifyShown();
        // dismiss the message automatically after the configured delay
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
                App.getAppState().setSplashShown(false);
            }
        }, App.getAppState().getSplashTimeout());
    }

    public boolean isDeactivated() {
        return deactivated;
    }
}
