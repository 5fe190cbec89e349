/*
 * An image view, built on TouchableImageView, that tints its image with a branded color chosen in
 * the layout. Each constructor reads the icon-color attribute and, if it is present, applyColorKey
 * maps the resource to a ColorToken and sets the resolved color as the color filter. When the
 * branding flag is also set, the branded primary text color replaces that filter.
 */
package com.zenritec.rave.ife.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;

public class RaveColoredImageView extends TouchableImageView {

    public RaveColoredImageView(Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    public RaveColoredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public RaveColoredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);
    }

    @SuppressLint("NewApi")
    public RaveColoredImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
            R.styleable.ra_RaveCustom, defStyleAttr, defStyleRes);
        int colorRes;
        // Defaults to false when the attribute is absent.
        boolean invertColorWithPrimaryText = false;
        try {
            colorRes = ta.getResourceId(R.styleable.ra_RaveCustom_ra_iconColor, Integer.MIN_VALUE);
            invertColorWithPrimaryText = ta.getBoolean(R.styleable.ra_RaveCustom_ra_useBrandingColor, false);

        } finally {
            ta.recycle();
        }

        // Without an icon color the image stays untinted and the branding flag has no effect.
        if (colorRes != Integer.MIN_VALUE) {
            applyColorKey(colorRes, invertColorWithPrimaryText);
        }
    }

    /**
     * Public so callers can retint later. The second setColorFilter overrides the first, and a
     * getBrandedColor result of 0 leaves the first filter in place.
     */
    public void applyColorKey(int id, boolean invertColorWithPrimaryText) {

        ColorToken color = ColorToken.fromColorRes(id);
        setColorFilter(BrandingHelper.resolveColor(getContext(), color));
        if(invertColorWithPrimaryText) {
            int newColor = BrandingHelper.getBrandedColor(ColorToken.PRIMARY_TEXT);
            if(newColor != 0) {
                setColorFilter(newColor);
            }
        }
    }
}
