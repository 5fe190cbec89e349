package com.zenritec.rave.ife.view.widget;

import android.content.Context;
import android.view.View;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.logging.Logger;

/**
 * Image slider widget for an external link. An ExternalLinkWidget overrides
 * different methods from its superclass to change the look and behavior.
 */
public class ExternalLinkWidget extends ImageWidget {


    /**
     * Creates a new ExternalLinkWidget.
     *
     * @param context             the context to use.
     * @param externalLinkWidgetModel a model for this ImageWidget
     */
    public ExternalLinkWidget(Context context, HomeWidget externalLinkWidgetModel) {
        super(context, externalLinkWidgetModel);
        Logger.log("External Link Widget was created ");
    }

    @Override
    protected void showLoadedImages() {
        // With no images, the widget is deactivated and no slides are added.
        if (loadedImages.size() == 0) {
            setChecked(false);
        } else {

            // add images to the slider
            for (int i = 0; i < loadedImages.size(); i++) {
                // create and add
                currentSlide = new SliderImageItem(getContext(), loadedImages.get(i));
                // set the position inside slider
                currentSlide.position = i;
                currentSlide.setScaleType(BaseSliderView.ScaleType.Fit);
                // set listener
                currentSlide.setClickListener(new SliderImageItem.OnSliderClickListener() {

                    @Override
                    public void onSliderClick(View view) {
                        dispatchPressedEvent();
                    }
                });
                slider.addSlider(currentSlide);
            }
            // check if only single-image
            if (loadedImages.size() < 2) {
                slider.stopAutoCycle();
                pagerIndicator.setVisibility(View.GONE);
                singleImage.setVisibility(View.VISIBLE);
                ImageLoader.loadCroppedImage(singleImage, loadedImages.get(0));
            } else {
                // there are more images, so set visible
                pagerIndicator.setVisibility(View.VISIBLE);
                singleImage.setVisibility(View.GONE);
            }
            // now, the widgets has all data, so it can be active for clicks
            setChecked(true);
            // after activating, set slider rolling
            onResume();
        }

    }

    /**
     * Logs the click and passes the current slider position to the listener.
     */
    @Override
    protected void dispatchPressedEvent() {
        Logger.log("External Link Widget was clicked ");
        // mBaseListener must be set before any slide is clicked.
        mBaseListener.onWidgetPressed(this, slider.getCurrentPosition());
    }


}
