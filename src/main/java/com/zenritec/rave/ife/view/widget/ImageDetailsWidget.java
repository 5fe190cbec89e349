package com.zenritec.rave.ife.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.view.RaveColoredImageView;
import com.zenritec.rave.ife.view.RaveTextView;

/**
 * A widget for displaying the images of a home screen slider. The details of an image can be
 * shown in a popup.
 */
public class ImageDetailsWidget extends ImageWidget {

    /**
     * Aspect ratios (width / height) that the popup is fitted to. topMargin is scaled by screen
     * density once, at construction.
     */
    final double landscapeRatio = 0.5625;
    final double portraitRatio = 2.6068702290076335;
    final float topMargin = 42f * Resources.getSystem().getDisplayMetrics().density;
    /**
     * Used as raw pixels, unlike topMargin, which is density-scaled.
     */
    final int sidePadding = 40;
    private RaveColoredImageView closeButton;
    private RaveTextView messageText;
    private FrameLayout popupLayout;
    private ImageView popupImage;
    private ProgressBar progressBar;
    private Context context;

    /**
     * Creates a new ImageDetailsWidget.
     *
     * @param context            the context to use.
     * @param imageDetailsWidget a model for this ImageWidget
     */
    public ImageDetailsWidget(Context context, HomeWidget imageDetailsWidget) {
        super(context, imageDetailsWidget);
        this.context = context;
    }

    /**
     * The popup views are bound once, from the first container passed to showDetails.
     */
    private void bindPopupViews(View detailsView) {
        popupLayout = (FrameLayout) detailsView.findViewById(R.id.ra_image_details_widget_popup);
        popupImage = (ImageView) detailsView.findViewById(R.id.ra_image_popup);
        closeButton = (RaveColoredImageView) detailsView.findViewById(R.id.ra_image_details_popup_close);
        messageText = (RaveTextView) detailsView.findViewById(R.id.ra_widget_details_message);
        progressBar = (ProgressBar) detailsView.findViewById(R.id.ra_progress);
    }

    /**
     * Fits the popup to targetRatio inside the screen, less the status bar and sidePadding on each
     * side. For example, 1080x1920 with a 63px status bar gives 1000x1777 and a ratio of about
     * 0.5627. That is above 0.5625, so at density 3 the width becomes (1776-126)*0.5625 = 928.
     */
    private void fitPopupToScreen() {
        float deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        float deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the platform dimen was not found, and no status bar height is
        // subtracted.
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        int overallPadding = 2 * sidePadding;
        int popupWidth = (int) deviceWidth - overallPadding;
        int popupHeight = (int) (deviceHeight - statusBarHeight) - overallPadding;
        double deviceRatio = ((double) popupWidth / (double) popupHeight);
        double targetRatio = landscapeRatio;
        if (DeviceUtils.isTablet(context)) {
            targetRatio = portraitRatio;
        }

        // Wider than the target: height is kept and width derived. Otherwise width is kept and
        // height derived, plus the image's top margin.
        if (deviceRatio > targetRatio) {
            popupHeight--;
            popupWidth = (int) ((popupHeight - topMargin) * targetRatio);
        } else {
            popupHeight = (int) ((double) popupWidth / targetRatio + topMargin + 1);
        }

        FrameLayout.LayoutParams imagePopupParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imagePopupParams.setMargins(0, (int) topMargin, 0, 0);
        popupImage.setLayoutParams(imagePopupParams);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(popupWidth, popupHeight);
        layoutParams.gravity = Gravity.CENTER;
        popupLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected void showLoadedImages() {
        // Same slide setup as ExternalLinkWidget: no images deactivates the widget, one image uses
        // singleImage, more show the pager indicator.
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
     * Shows the details image of a slide in a popup inside the given container.
     *
     * @param currentViewContainer The container holding the popup views.
     * @param slideIndexToDetail   The slider position index whose details will be displayed.
     */
    public void showDetails(final View currentViewContainer, int slideIndexToDetail) {

        // Later calls reuse the first container's popup views. Visibility changes still go to the
        // container passed in.
        if (popupLayout == null) {
            // bind the popup views on first use
            bindPopupViews(currentViewContainer);
        }
        // Set on every call, because onPause clears it.
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                currentViewContainer.setVisibility(View.GONE);
                startSlider();
            }
        });


        // we want to show the progressbar
        progressBar.setVisibility(VISIBLE);
        // hide the message
        messageText.setVisibility(GONE);

        // slideIndexToDetail must be a valid index into brandingModel.pages. The URL depends on
        // the current API language.
        String detailImageUrl = mWidgetModel.brandingModel.pages[slideIndexToDetail]
                .getImageDetails(App.getAppState().getLanguage().apiLanguage);

        DrawableRequestBuilder<String> requestManager = Glide
                .with(getContext())
                .load(detailImageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE);

        // fade-in animation for the loaded image
        requestManager.animate(android.R.anim.fade_in);

        // A loaded image hides the spinner; the override taking an Exception also shows the
        // message text.
        requestManager.centerCrop().into(new GlideDrawableImageViewTarget(popupImage) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                super.onResourceReady(resource, animation);
                progressBar.setVisibility(GONE);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                progressBar.setVisibility(GONE);
                messageText.setVisibility(VISIBLE);
            }
        });

        // The popup is sized before the container becomes visible.
        fitPopupToScreen();

        currentViewContainer.setVisibility(VISIBLE);
    }

    /**
     * Passes the current slider position to the listener.
     */
    @Override
    protected void dispatchPressedEvent() {
        // mBaseListener must be set before a slide is clicked.
        mBaseListener.onWidgetPressed(this, slider.getCurrentPosition());
    }

    @Override
    public void onPause() {

        if (slider != null) {
            slider.stopAutoCycle();
        }

        // Nulled after unregistering so a second onPause does not unregister it again.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiver = null;
        }

        if (closeButton != null) {
            // remove the close listener
            closeButton.setOnClickListener(null);

        }
    }
}
