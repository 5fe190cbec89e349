/*
 * Draws a viewfinder-style frame of four L-shaped corner marks in the branded primary icon colour,
 * and draws them only on a square canvas. The constructor resolves the colour and a pixel inset
 * once. onDraw recomputes the corner sizes from display density on every pass and paints eight
 * filled rectangles, two per corner.
 */
package com.zenritec.rave.ife.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;

public final class CameraOverlay extends View {

    private final Rect bounds = new Rect();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private final int inset;

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        int inset = 0;
        // The inset is converted from 0 dp, so it always comes out as 0 px and the marks touch the
        // canvas edges.
        inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                inset, getResources().getDisplayMetrics());
        this.inset = inset;
        color = BrandingHelper.resolveColor(context, ColorToken.PRIMARY_ICON);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // On a non-square canvas nothing is drawn, so the view stays blank until its width and
        // height match.
        if(width == height) {
        bounds.set(0, 0, width, height);

            paint.setColor(color);

            // Each corner is an L made of two bars, each cornerThickness wide and cornerIndent
            // long. At density 2.0, 2 dp and 50 dp give 4 px and 100 px, so on a 600 px canvas the
            // top-left bars cover x 0..4 by y 0..100 and x 0..100 by y 0..4.
            int cornerThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    2, getResources().getDisplayMetrics());
            int cornerIndent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    50, getResources().getDisplayMetrics());
            int left = bounds.left + inset;
            int top = bounds.top + inset;
            int right = bounds.right - inset;
            int bottom = bounds.bottom - inset;

            // Draw borders
            // top left corner
            canvas.drawRect(left, top, left + cornerThickness, top + cornerIndent, paint);
            canvas.drawRect(left, top, left + cornerIndent, top + cornerThickness, paint);
            // top right corner
            canvas.drawRect(right - cornerIndent, top, right, top + cornerThickness, paint);
            canvas.drawRect(right - cornerThickness, top, right, top + cornerIndent, paint);
            // bottom left corner
            canvas.drawRect(left, bottom - cornerIndent, left + cornerThickness, bottom, paint);
            canvas.drawRect(left, bottom - cornerThickness, left + cornerIndent, bottom, paint);
            // bottom right corner
            canvas.drawRect(right - cornerThickness, bottom - cornerIndent, right, bottom, paint);
            canvas.drawRect(right - cornerIndent, bottom - cornerThickness, right, bottom, paint);
        }
    }
}
