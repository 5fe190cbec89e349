/*
 * An interruption view for public announcements that fills the inherited text view with the
 * announcement string and a branded, tinted icon placed above the text. Showing and hiding defer
 * to the parent view and add a log line around each.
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

import com.zenritec.rave.ife.logging.Logger;

public class PublicAnnouncementView extends InterruptionView{

    public PublicAnnouncementView(Context context) {
        super(context);
    }

    public PublicAnnouncementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublicAnnouncementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setupContent() {
        textView.setText(getContext().getText(R.string.interruption_announcement));
        // If the drawable cannot be loaded the text is shown without an icon.
        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_announcement, null);
        int color = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);
        if(icon != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // users of the same resource.
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // The icon goes into the top slot of the compound drawables (left, top, right,
            // bottom), with bounds from its intrinsic size.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }

    @Override
    public void show(boolean animated) {
        Logger.log("showing PA in PublicAnnouncement.show()");
        super.show(animated);
    }

    @Override
    public void hide(boolean animated) {
        // Logged after the parent call, while show() logs before it.
        super.hide(animated);
        Logger.log("hide PA in PublicAnnouncement.hide()");
    }
}
