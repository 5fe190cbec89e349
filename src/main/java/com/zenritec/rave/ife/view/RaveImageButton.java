/*
 * An ImageView used as a button that takes its background, icon and icon tint from custom
 * attributes and shrinks while pressed. readAttributes resolves the tint first and keeps it in
 * iconTint, then picks the background and finally calls setButtonIcon, which tints the icon if a
 * tint exists. setButtonIcon is public, so icons set later get the same tint. Touch handling
 * matches RaveButton: with the animation on and the view enabled and clickable, it scales on press
 * and release and clicks only when released inside the bounds recorded at press time.
 */
package com.zenritec.rave.ife.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;

public class RaveImageButton extends ImageView {

    private Rect touchBounds;
    private boolean animateOnTouch;
    /**
     * Resolved tint color, or Integer.MIN_VALUE when none is configured; setButtonIcon reads it on
     * every call.
     */
    private int iconTint;
    /**
     * Last icon resource passed to setButtonIcon, or Integer.MIN_VALUE.
     */
    private int iconResId;

    public RaveImageButton(Context context) {
        super(context);
        readAttributes(null, 0, 0);
    }

    public RaveImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0, 0);
    }

    public RaveImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle, 0);
    }

    @SuppressLint("NewApi")
    public RaveImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs, defStyleAttr, defStyleRes);
    }

    private Drawable createTintedDrawable(int id, int color) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), id, null);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs,
            R.styleable.ra_RaveCustom, defStyleAttr, defStyleRes);
        // Both start as not set, so the icon tint stays unset when no tint attribute is given.
        iconTint = iconResId = Integer.MIN_VALUE;

        int type, colorRes, backgroundRes, tintRes;
        try {
            animateOnTouch = ta.getBoolean(R.styleable.ra_RaveCustom_ra_animateOnTouch, true);
            type = ta.getInteger(R.styleable.ra_RaveCustom_ra_buttonType, Integer.MIN_VALUE);
            colorRes = ta.getResourceId(R.styleable.ra_RaveCustom_ra_buttonColor, Integer.MIN_VALUE);
            backgroundRes = ta.getResourceId(R.styleable.ra_RaveCustom_ra_buttonBackground, Integer.MIN_VALUE);
            tintRes = ta.getResourceId(R.styleable.ra_RaveCustom_ra_buttonIconTint, Integer.MIN_VALUE);
            iconResId = ta.getResourceId(R.styleable.ra_RaveCustom_ra_buttonIcon, Integer.MIN_VALUE);
        } finally {
            ta.recycle();
        }

        int colorId = Integer.MIN_VALUE;
        if (colorRes != Integer.MIN_VALUE) {
            ColorToken color = ColorToken.fromColorRes(colorRes);
            colorId = BrandingHelper.resolveColor(getContext(), color);
        }

        // The tint is resolved before setButtonIcon runs, so the icon from the attributes is drawn
        // already tinted.
        if (tintRes != Integer.MIN_VALUE) {
            ColorToken tint = ColorToken.fromColorRes(tintRes);
            iconTint = BrandingHelper.resolveColor(getContext(), tint);
        }

        // A button type wins over the color and background attributes and gives a rounded primary
        // (type 0) or secondary (any other value) background. The other three branches behave as
        // in RaveButton: color only, color with background, or background only.
        if (type != Integer.MIN_VALUE) {
            int fill = BrandingHelper.resolveColor(getContext(),
                    type == 0 ? ColorToken.PRIMARY_BUTTON : ColorToken.SECONDARY_BUTTON);
            int outline = BrandingHelper.resolveColor(getContext(),
                    type == 0 ? ColorToken.PRIMARY_BUTTON_OUTLINE : ColorToken.SECONDARY_BUTTON_OUTLINE);
            setBackground(BrandingHelper.createRoundedDrawable(getResources(), fill, outline));
        } else if (backgroundRes == Integer.MIN_VALUE && colorId != Integer.MIN_VALUE) {
            setBackgroundColor(colorId);
        } else if (backgroundRes != Integer.MIN_VALUE && colorId != Integer.MIN_VALUE) {
            setBackground(createTintedDrawable(backgroundRes, colorId));
        } else if (backgroundRes != Integer.MIN_VALUE) {
            setBackgroundResource(backgroundRes);
        }

        // With no icon attribute this changes nothing, so an image set by the parent constructor
        // stays.
        setButtonIcon(iconResId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores full size on attach, so a view detached while still scaled down does not come
        // back shrunk.
        setScaleX(1);
        setScaleY(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        // Falls back to normal handling when nothing listens for clicks, the view is disabled or
        // the animation is turned off.
        if (!hasOnClickListeners() || !isEnabled() || !animateOnTouch) {
            handled = super.onTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.9f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.9f);
                    scaleX.setDuration(300);
                    scaleY.setDuration(300);
                    AnimatorSet set = new AnimatorSet();
                    set.play(scaleX).with(scaleY);
                    set.start();
                    // Bounds are in the parent's coordinates, so event coordinates have getLeft
                    // and getTop added before the ACTION_UP check.
                    touchBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                    handled = true;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1f);
                    scaleX.setDuration(300);
                    scaleY.setDuration(300);
                    AnimatorSet set = new AnimatorSet();
                    set.play(scaleX).with(scaleY);
                    set.start();
                    // Only ACTION_UP inside the press-time bounds clicks; a cancel just restores
                    // the scale.
                    if (touchBounds != null && touchBounds.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()) &&
                        event.getAction() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onTouchEvent(event);
                    break;
            }
        }
        return handled;
    }

    /**
     * Integer.MIN_VALUE is stored but changes no image, so the current drawable stays; any other
     * id is drawn tinted when a tint is configured and plain otherwise.
     */
    public void setButtonIcon(int icon) {
        iconResId = icon;
        if (iconResId != Integer.MIN_VALUE && iconTint != Integer.MIN_VALUE) {
            setImageDrawable(createTintedDrawable(iconResId, iconTint));
        } else if (iconResId != Integer.MIN_VALUE) {
            setImageResource(iconResId);
        }
    }
}
