/*
 * Base class for an overlay that covers its parent and blocks input beneath it while shown. Each
 * constructor inflates the shared layout, brands the background, lets the subclass fill content
 * through setupContent and then hides the view at once. show and hide switch visibility and alpha,
 * with an optional 400 ms fade. Each announces its end state with a local broadcast,
 * ACTION_INTERRUPTION_SHOWN or ACTION_INTERRUPTION_HIDDEN, when the fade finishes, or at once when
 * not animated.
 */
package com.zenritec.rave.ife.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.core.BrandingHelper;

public abstract class InterruptionView extends FrameLayout {

    protected ImageView backgroundView;
    protected TextView textView;

    public InterruptionView(Context context) {
        super(context);
        inflateLayout();
    }

    public InterruptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public InterruptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * Called from the constructor chain, so fields declared in a subclass are not yet initialised
     * when it runs; backgroundView and textView are already set.
     */
    protected abstract void setupContent();

    public void show(boolean animated){
        // While shown, the background takes every click and touch so they do not reach views
        // underneath; hide removes both listeners again.
        backgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume the click
            }
        });

        backgroundView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setVisibility(VISIBLE);

        if (animated){
            // Starting from 0 makes the fade run its full range even if the view was already
            // visible.
            setAlpha(0f);
            animate().alpha(1f).setDuration(400l).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    notifyShown();
                }
            });
        } else {
            // A fade still running would otherwise carry on and end with its own notice.
            animate().setListener(null).cancel();
            setAlpha(1f);
            notifyShown();
        }

    }

    protected void inflateLayout() {
        // In the layout editor nothing is inflated, and both view fields stay null.
        if (isInEditMode()) return;

        inflate(getContext(), R.layout.ra_view_interruption, this);
        backgroundView = (ImageView) findViewById(R.id.ra_interruption_background_view);
        BrandingHelper.applyMasterBackground(backgroundView);

        textView = (TextView) findViewById(R.id.ra_interruption_text_view);

        setupContent();

        // Leaves a new view GONE at alpha 0, which also sends a hidden broadcast during
        // construction.
        hide(false);
    }

    public void hide(boolean animated){
        backgroundView.setOnClickListener(null);
        backgroundView.setOnTouchListener(null);

        if (animated){
            animate().alpha(0f).setDuration(400l).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Visibility becomes GONE only after the fade, so the view stays on screen but
                    // turns transparent while the fade runs; alpha remains 0 for the next show.
                    setVisibility(GONE);
                    notifyHidden();
                }
            });
        } else {
            animate().setListener(null).cancel();
            setVisibility(GONE);
            setAlpha(0f);
            notifyHidden();
        }
    }

    public void dismiss(){
        hide(true);
    }

    protected void notifyHidden() {
        if (getContext() == null) return;

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_INTERRUPTION_HIDDEN"));
    }

    protected void notifyShown() {
        if (getContext() == null) return;

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_INTERRUPTION_SHOWN"));
    }


}
