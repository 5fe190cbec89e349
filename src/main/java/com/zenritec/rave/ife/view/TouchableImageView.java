/*
 * Image view that shrinks to 90% on press and grows back on release, performing the click itself.
 * This happens only when it has a click listener, is enabled and its ra_animateOnTouch attribute
 * is not false. The flag is read once from styled attributes in every constructor. The press
 * records the view's frame in pressBounds, and the release checks the lift point against that
 * frame to decide whether to click.
 */
package com.zenritec.rave.ife.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lufthansa.secondscreen.R;

public class TouchableImageView extends ImageView {
    /**
     * The view's frame in parent coordinates at touch-down; null until the first press.
     */
    private Rect pressBounds;

    private boolean animateOnTouch;

    public TouchableImageView(final Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    public TouchableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public TouchableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);
    }

    @SuppressLint("NewApi")
    public TouchableImageView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readAttributes(context, attrs, defStyle, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray array = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ra_RaveCustom, defStyleAttr, defStyleRes);

        try {
            // Defaults to true, so the press animation is on unless the style turns it off.
            animateOnTouch = array.getBoolean(R.styleable.ra_RaveCustom_ra_animateOnTouch, true);
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Resets the scale so the view shows at full size on every attach, even if a press left it
        // shrunk.
        setScaleX(1.0f);
        setScaleY(1.0f);
    }


    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // On the animated path DOWN, UP and CANCEL are reported as handled; other actions, and
        // every event off that path, take the result of the ImageView handling.
        boolean handled = true;

        if (hasOnClickListeners() && isEnabled() && animateOnTouch) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(this, "scaleX", 0.9f);
                    ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(this, "scaleY", 0.9f);
                    scaleXDown.setDuration(300);
                    scaleYDown.setDuration(300);

                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.play(scaleXDown).with(scaleYDown);
                    scaleDown.start();

                    // Example: a view at left 100 and top 50, 80 by 40 pixels, records (100, 50,
                    // 180, 90).
                    pressBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(this, "scaleX", 1.0f);
                    ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(this, "scaleY", 1.0f);
                    scaleXUp.setDuration(300);
                    scaleYUp.setDuration(300);

                    AnimatorSet scaleUp = new AnimatorSet();
                    scaleUp.play(scaleXUp).with(scaleYUp);
                    scaleUp.start();

                    //Only perform a click if the finger was lifted while
                    //still over this element.
                    if (pressBounds != null && pressBounds.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY())) {
                        // CANCEL only animates back and never clicks.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            performClick();
                        }
                    }
                    break;

                default:
                    handled = super.onTouchEvent(event);
            }

        } else {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }
}
