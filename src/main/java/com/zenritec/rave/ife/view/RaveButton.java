/*
 * A Button that takes its colors, background and text size from custom attributes, applies the app
 * font settings and shrinks while pressed. Each constructor runs readAttributes and then initStyle
 * with the same attribute arguments, so FontHelper.applyAttributes runs after the fixed font that
 * typed buttons get. With animateOnTouch on and the button enabled and clickable, onTouchEvent
 * replaces the default press handling: it scales down on press, back up on release or cancel, and
 * clicks itself only when released inside the bounds recorded at press time.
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
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.util.FontHelper;

public class RaveButton extends Button {

    /**
     * Rectangle in parent coordinates captured at ACTION_DOWN; null until the first animated
     * press.
     */
    private Rect touchBounds;
    /**
     * Defaults to true when the attribute is absent.
     */
    private boolean animateOnTouch;

    public RaveButton(Context context) {
        super(context);
        readAttributes(null, 0, 0);
        initStyle(null, 0, 0);
    }

    public RaveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0, 0);
        initStyle(attrs, 0, 0);
    }

    public RaveButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle, 0);
        initStyle(attrs, defStyle, 0);
    }

    @SuppressLint("NewApi")
    public RaveButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs, defStyleAttr, defStyleRes);
        initStyle(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns null if the resource cannot be loaded; mutate() keeps the color filter off the
     * drawable state shared with other users of the resource.
     */
    private Drawable createTintedDrawable(int id, int color) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), id, null);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    private void initStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        FontHelper.applyAttributes(this, attrs, defStyleAttr, defStyleRes);
        FontHelper.applyDefaultLineSpacing(this);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs,
            R.styleable.ra_RaveCustom, defStyleAttr, defStyleRes);
        // Integer.MIN_VALUE marks each of these as not set in the layout or style.
        int type, colorRes, backgroundRes, textSizeRes;
        try {
            animateOnTouch = ta.getBoolean(R.styleable.ra_RaveCustom_ra_animateOnTouch, true);
            type = ta.getInteger(R.styleable.ra_RaveCustom_ra_buttonType, Integer.MIN_VALUE);

            colorRes = ta.getResourceId(R.styleable.ra_RaveCustom_ra_buttonColor, Integer.MIN_VALUE);
            backgroundRes = ta.getResourceId(R.styleable.ra_RaveCustom_ra_buttonBackground, Integer.MIN_VALUE);
            textSizeRes = ta.getResourceId(R.styleable.ra_RaveCustom_ra_textSize, Integer.MIN_VALUE);
        } finally {
            // Recycling in finally returns the TypedArray even when reading throws.
            ta.recycle();
        }

        // A button type overrides the color and background attributes. Type 0 selects the primary
        // tokens and any other value the secondary ones, so types 1 and 5 look the same.
        if (type != Integer.MIN_VALUE) {
            int fill = BrandingHelper.resolveColor(getContext(),
                    type == 0 ? ColorToken.PRIMARY_BUTTON : ColorToken.SECONDARY_BUTTON);
            int outline = BrandingHelper.resolveColor(getContext(),
                    type == 0 ? ColorToken.PRIMARY_BUTTON_OUTLINE : ColorToken.SECONDARY_BUTTON_OUTLINE);
            int textColor = BrandingHelper.resolveColor(getContext(),
                    type == 0 ? ColorToken.PRIMARY_BUTTON_TEXT : ColorToken.SECONDARY_BUTTON_TEXT);

            setBackground(BrandingHelper.createRoundedDrawable(getResources(), fill, outline));
            FontHelper.applyFont(this, 3);
            setTextColor(textColor);
            // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
            // second time; without a size attribute the default button text size is used.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                textSizeRes == Integer.MIN_VALUE ? R.dimen.ra_button_text_size : textSizeRes));
            int padding = getResources().getDimensionPixelSize(R.dimen.ra_default_text_padding);
            // Only horizontal padding is set, and vertical padding is forced to 0.
            setPadding(padding, 0, padding, 0);
        } else {

            int colorId = Integer.MIN_VALUE;

            if (colorRes != Integer.MIN_VALUE) {
                ColorToken color = ColorToken.fromColorRes(colorRes);
                colorId = BrandingHelper.resolveColor(getContext(), color);
            }

            // Color only gives a flat color, color and background give the background tinted with
            // that color, background only uses it as is, and neither leaves the default
            // background.
            if (backgroundRes == Integer.MIN_VALUE && colorId != Integer.MIN_VALUE) {
                setBackgroundColor(colorId);
            } else if (backgroundRes != Integer.MIN_VALUE && colorId != Integer.MIN_VALUE) {
                setBackground(createTintedDrawable(backgroundRes, colorId));
            } else if (backgroundRes != Integer.MIN_VALUE) {
                setBackgroundResource(backgroundRes);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores full size on attach, so a button detached while still scaled down does not come
        // back shrunk.
        setScaleX(1);
        setScaleY(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        // Falls back to normal handling when nothing listens for clicks, the button is disabled or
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
                    // The bounds are in the parent's coordinates, but event coordinates are
                    // relative to the view.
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
                    // Adds getLeft and getTop to compare in parent coordinates: for a view at left
                    // 100 and top 50, a touch at (20, 10) is tested as (120, 60). Only ACTION_UP
                    // clicks; a cancel just restores the scale.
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
}
