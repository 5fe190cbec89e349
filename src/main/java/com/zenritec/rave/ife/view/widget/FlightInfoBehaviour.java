package com.zenritec.rave.ife.view.widget;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.zenritec.rave.ife.view.RaveScrollView;

/**
 * Shrinks or grows the flight info widget by eating vertical scroll from a RaveScrollView before
 * the scroll view uses it.
 */
public class FlightInfoBehaviour extends CoordinatorLayout.Behavior<FlightInfoWidget> {

    private boolean collapsing;
    private boolean expanding;
    
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, FlightInfoWidget child, View target, int dx, int dy, int[] consumed) {
        if (target == null || !(target instanceof RaveScrollView)){
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
            return;
        }

        // When the scroll direction reverses mid-resize, that step's whole dy is eaten, so neither
        // the widget nor the content moves on it.
        if ((collapsing && dy < 0) || (expanding && dy > 0)){
            collapsing = false;
            expanding = false;
            consumed[1] = dy;
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
            return;
        }
        RaveScrollView targetView = (RaveScrollView) target;


        int scrollY = targetView.getScrollY();

        int currentHeight = child.getHeight();
        int targetHeight = currentHeight;
        
        int minHeight = child.getMinimizedHeight();
        int maxHeight = child.getMaximizedHeight();
        // Integer math, about 55% of min+max. Example: min 100, max 400 → (500/20)*11 = 275.
        int minimizeThreshold = ((maxHeight + minHeight)/20)*11;


        if (dy > 0){
            //this is the case if the user wants to scroll down

            if (currentHeight > minHeight){
                // the height is currently higher than the minimized threshold...

                int diff = currentHeight - minHeight;

                // Shrinking is capped at the minimized height. Example: height 300, min 100, dy
                // 250 → consumed 200, new height 100.
                if (dy > diff){
                    // we want to scroll more than we can, so just take the max
                    consumed[1] = diff;
                } else {
                    consumed[1] = dy;
                }

                targetHeight = currentHeight - consumed[1];
                collapsing = true;
            }

        } else {
            //this is the case when we want to scroll  up
            
            if ((scrollY == 0 || scrollY + dy <= 0) && currentHeight < maxHeight){
                // the height is currently smaller than the maximized threshold, and we're at the top of the scroll view...

                int diff = maxHeight - currentHeight;

                if (Math.abs(dy) > diff){
                    consumed[1] = -diff;
                } else {
                    consumed[1] = dy;
                }

                // consumed is negative, so the height grows. Example: 200 with dy -50 → 250.
                targetHeight = currentHeight - consumed[1];
                expanding = true;
            }
        }


        // update the dimensions and the minimized state of the view
        if (currentHeight != targetHeight) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = targetHeight;

            child.setLayoutParams(params);

            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) targetView.getLayoutParams();

            layoutParams.topMargin = targetHeight;
            child.setLayoutParams(params);

            boolean minimized = targetHeight <= minimizeThreshold;
            child.setMinimized(minimized);


            // Float division. Example: 300/400 → 0.75. The scale is passed on only while not
            // minimized.
            float scale = (float)targetHeight / maxHeight;

            if (!minimized){
                child.setMaxStateScale(scale);
            }
        }

        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }



    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FlightInfoWidget child, View directTargetChild, View target, int nestedScrollAxes) {
        // Other axes are left to the default behaviour.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, FlightInfoWidget child, View target, float velocityX, float velocityY) {
        // Reports every fling as consumed, so the scroll view never flings and the height changes
        // only through drags.
        return true;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, FlightInfoWidget child, View target, float velocityX, float velocityY, boolean consumed) {
        return true;
    }
}
