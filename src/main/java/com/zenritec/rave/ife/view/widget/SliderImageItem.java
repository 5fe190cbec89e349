/*
 * Slider page that shows one image from a URL and forwards taps on it to an optional listener. The
 * slider widgets create one page per image, set its position and click listener, and add it to the
 * slider. getView builds the page each time it is called.
 */
package com.zenritec.rave.ife.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.glide.ImageLoader;

/**
 * Slider item containing an image
 */
class SliderImageItem extends BaseSliderView {

    private final String imageUrl;
    /**
     * Index of this page in the slider, set by the widget that creates it.
     */
    public int position;
    private OnSliderClickListener clickListener;

    SliderImageItem(Context context, String imageUrl) {
        super(context);
        this.imageUrl = imageUrl;
    }

    void setClickListener(OnSliderClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView() {
        // Each call inflates a new view without a parent, hence the suppressed lint warning. The
        // layout's root must be an ImageView for the cast to hold.
        ImageView target = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.ra_view_custom_slider, null);
        ImageLoader.loadCroppedImage(target, imageUrl);
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so it may be set after the view exists. With
                // no listener set, a tap does nothing.
                if (clickListener != null) {
                    clickListener.onSliderClick(v);
                }
            }
        });
        return target;
    }

    public interface OnSliderClickListener {
        void onSliderClick(View view);
    }

}
