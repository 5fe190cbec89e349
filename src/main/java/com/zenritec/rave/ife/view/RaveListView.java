/*
 * A ListView that ignores the height limit from its parent when measuring, so its measured height
 * follows its rows. It also keeps a fixedSize flag that callers set through setFixedSize.
 */
package com.zenritec.rave.ife.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class RaveListView extends ListView {

    /**
     * Starts false and changes only through setFixedSize.
     */
    private boolean fixedSize = false;

    public RaveListView(Context context) {
        super(context);
    }

    public RaveListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RaveListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RaveListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so every row is laid out
        int heightMeasure = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 4,
                MeasureSpec.AT_MOST);

        // The 134,217,727 cap (Integer.MAX_VALUE >> 4) fits the size bits of a MeasureSpec without
        // touching the AT_MOST mode bits.
        super.onMeasure(widthMeasureSpec, heightMeasure);
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }
}
