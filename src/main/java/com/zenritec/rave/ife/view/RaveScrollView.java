/*
 * A NestedScrollView that only forwards the three standard constructors, giving layouts a type of
 * their own while keeping the parent's scrolling unchanged.
 */
package com.zenritec.rave.ife.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

public class RaveScrollView extends NestedScrollView {
    public RaveScrollView(Context context) {
        super(context);
    }

    public RaveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RaveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
