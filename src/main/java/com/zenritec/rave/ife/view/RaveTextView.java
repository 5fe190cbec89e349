/*
 * A TextView that runs FontHelper's attribute handling and default line spacing right after the
 * parent constructor, with each constructor passing its style arguments on. FilterMenu rows use it
 * for their labels.
 */
package com.zenritec.rave.ife.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenritec.rave.ife.util.FontHelper;

public class RaveTextView extends TextView {

    public RaveTextView(Context context) {
        super(context);
        initStyle(null, 0, 0);
    }

    public RaveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(attrs, 0, 0);
    }

    public RaveTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle(attrs, defStyle, 0);
    }

    /**
     * The four-argument View constructor exists only from API level 21, and the annotation just
     * silences the lint check, so this constructor must not be called on older devices.
     */
    @SuppressLint("NewApi")
    public RaveTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyle(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs after super, so the parent has already processed the standard text attributes that
     * FontHelper may then override.
     */
    private void initStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        FontHelper.applyAttributes(this, attrs, defStyleAttr, defStyleRes);
        FontHelper.applyDefaultLineSpacing(this);
    }
}
