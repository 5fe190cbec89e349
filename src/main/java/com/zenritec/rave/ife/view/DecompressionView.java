/*
 * Shows the decompression interruption message with the announcement icon tinted in the branded
 * primary icon colour, and logs each show and hide. Showing, hiding and timing are left to the
 * base class; this subclass supplies the content in setupContent and adds the log lines.
 */
package com.zenritec.rave.ife.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;

import timber.log.Timber;

public class DecompressionView extends InterruptionView {

    public DecompressionView(Context context) {
        super(context);
    }

    public DecompressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecompressionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupContent() {
        textView.setText(getContext().getText(R.string.interruption_decompression));
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_announcement, null);
        int color = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);
        if(drawable != null) {
            // Mutating first keeps the tint from spreading to other users of the shared
            // announcement drawable.
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    @Override
    public void show(boolean animated) {
        Timber.d("showing DECOMPRESSION in Decompression.show()");
        super.show(animated);

    }

    @Override
    public void hide(boolean animated) {
        super.hide(animated);
        Timber.d("hide DECOMPRESSION in Decompression.hide()");
    }
}
