/*
 * Slider subclass that remembers its cycle period so auto-cycling can be restarted after the user
 * touches it. Touch-down is caught in onInterceptTouchEvent, which stops cycling. The end of a
 * touch is caught by a listener on the inner view pager, which calls resumeCycling.
 */
package com.zenritec.rave.ife.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfiniteViewPager;
import com.lufthansa.secondscreen.R;

/**
 * Slider that stops auto-cycling on each touch down and resumes
 * auto-cycling once the touch ends.
 */
public class CustomSliderLayout extends SliderLayout {

    private InfiniteViewPager viewPager;

    /**
     * The last period given to setDuration; it is zero until then, and in that case resumeCycling
     * does nothing.
     */
    private long duration;

    public CustomSliderLayout(Context context) {
        super(context);
        initViewPager();
    }

    public CustomSliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewPager();
    }

    public CustomSliderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViewPager();
    }

    private void initViewPager() {
        // If the pager is not found, no touch listener is installed, and touches do not resume
        // cycling.
        viewPager = (InfiniteViewPager) findViewById(R.id.daimajia_slider_viewpager);
    }

    public void resumeCycling(){
        if (duration > 0){
            // Uses the stored period as both the first and second argument.
            startAutoCycle(duration, duration, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null){
            viewPager.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            resumeCycling();
                            break;
                    }

                    // Returning false leaves the event to the pager, so swiping still works.
                    return false;
                }
            });
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (viewPager != null){
            viewPager.setOnTouchListener(null);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                stopAutoCycle();
                break;
        }

        // Always false, so touches are only observed here and still reach the children.
        return false;
    }

    @Override
    public void setDuration(long period) {
        this.duration = period;
        super.setDuration(period);
    }
}
