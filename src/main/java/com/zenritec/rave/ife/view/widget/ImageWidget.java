/*
 * Shows a set of branded image pages as an auto-cycling slider, or as one cropped image when only
 * one entry comes back. startWidgetCheckAndInit turns the model's pages into a queue of
 * per-language URLs, and loadNextImage sends them one at a time as HeadStringRequests under a
 * per-instance tag. Each response or error appends one entry to loadedImages and triggers the next
 * request, so the requests run strictly in sequence. When the queue is empty, showLoadedImages
 * builds the slides, reports the outcome through setChecked and calls onResume. onResume and
 * onPause register and unregister a local broadcast receiver whose interruption actions stop and
 * restart cycling.
 */
package com.zenritec.rave.ife.view.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.loaders.HeadStringRequest;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.model.ImageWidgetPage;

import java.util.ArrayList;

import timber.log.Timber;

public class ImageWidget extends BaseWidget implements Response.ErrorListener, Response.Listener<String> {

    /**
     * Static, so the count is shared by every ImageWidget and gives each instance a distinct tag.
     */
    private static int sInstanceCounter = 0;

    private String tag;
    protected CustomSliderLayout slider;
    protected PagerIndicator pagerIndicator;
    protected ArrayList<String> pendingUrls;
    protected ArrayList<String> loadedImages;
    protected SliderImageItem currentSlide;
    private boolean interrupted;
    protected ImageView singleImage;
    protected InterruptionReceiver receiver;

    public ImageWidget(Context context, HomeWidget widgetModel) {
        super(context, widgetModel);
    }

    // Per-instance tag used to cancel this widget's pending requests
    private static String generateTag() {
        // Wraps once the counter passes 100000, so the next tag after "ImageWidget100001" is
        // "ImageWidget1".
        if (sInstanceCounter > 100000) {
            sInstanceCounter = 0;
        }

        return ImageWidget.class.getSimpleName() + String.valueOf(++sInstanceCounter);
    }

    private boolean hasMultiplePages() {
        // Counts the model's pages, not the loaded images, and is false while an interruption is
        // showing; for example, one page or an interruption gives false, so cycling never starts.
        return !interrupted && mWidgetModel != null && mWidgetModel.brandingModel != null &&
                mWidgetModel.brandingModel.pages != null && mWidgetModel.brandingModel.pages.length >= 2;
    }

    /**
     * Called by InterruptionReceiver; startSlider re-checks the page count before cycling again.
     */
    private void resumeAfterInterruption() {
        interrupted = false;
        startSlider();
    }

    private void pauseForInterruption() {
        interrupted = true;

        if (slider != null) {
            slider.stopAutoCycle();
        }
    }

    protected void showLoadedImages() {
        Timber.d("%s: onAllImagesChecked exist image count: %d", tag, loadedImages.size());

        // An empty list marks the widget unchecked and adds no slides.
        if (loadedImages.size() == 0) {
            setChecked(false);
            return;
        }

        for (int i = 0; i < loadedImages.size(); i++) {
            currentSlide = new SliderImageItem(getContext(), loadedImages.get(i));
            // Each slide's position is its index in loadedImages, which matches the order of the
            // model's pages.
            currentSlide.position = i;
            currentSlide.setScaleType(BaseSliderView.ScaleType.Fit);

            slider.addSlider(currentSlide);
        }

        // With exactly one entry, cycling stops, the indicator is hidden and the entry is shown in
        // singleImage instead of the slider.
        if (loadedImages.size() < 2) {
            slider.stopAutoCycle();

            pagerIndicator.setVisibility(GONE);
            singleImage.setVisibility(VISIBLE);

            ImageLoader.loadCroppedImage(singleImage, loadedImages.get(0));
        } else {
            pagerIndicator.setVisibility(VISIBLE);
            singleImage.setVisibility(GONE);
        }

        setChecked(true);

        // Runs only after setChecked(true); it registers the interruption receiver and starts
        // cycling when there are at least two pages.
        onResume();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Appending even on failure keeps one entry per requested URL, in request order, and keeps
        // the chain moving.
        loadedImages.add(null);

        loadNextImage();
    }

    @Override
    public void onResponse(String result) {
        // We could also check the content type of the result..
        loadedImages.add(result);

        loadNextImage();
    }

    /**
     * The listener and error listener are both this widget, so each callback comes back here; with
     * three pages, three requests run one after another and then showLoadedImages runs once.
     */
    protected void loadNextImage() {
        if (pendingUrls.size() == 0) {
            showLoadedImages();
        } else {
            String nextUrl = pendingUrls.remove(0);

            HeadStringRequest request = new HeadStringRequest(nextUrl, this, this);
            ApiClient.enqueueTagged(request, tag);
        }
    }

    protected void startSlider() {
        if (hasMultiplePages() && slider != null) {
            slider.startAutoCycle();
        }
    }

    @Override
    public void onDestroyView() {
        // onPause runs first so cycling stops and the receiver is unregistered before the slides
        // are removed.
        onPause();

        if (slider != null) {
            slider.removeAllSliders();
        }

        // Cancels only requests enqueued under this instance's tag, so other widgets' requests
        // keep running.
        ApiClient.cancelAll(tag);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (slider != null) {
            slider.stopAutoCycle();
        }

        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);

            // Clearing the field lets a later onResume register a fresh receiver and keeps a
            // second onPause from unregistering again.
            receiver = null;
        }
    }

    @Override
    public void onResume() {
        if (slider != null) {
            // The null check keeps repeated onResume calls from registering the same receiver
            // twice.
            if (receiver == null) {
                receiver = new InterruptionReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction("ACTION_INTERRUPTION_SHOWN");
                filter.addAction("ACTION_INTERRUPTION_HIDDEN");

                LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
            }

            startSlider();
        }
    }

    @Override
    protected void setupLayout(Context context) {
        // The tag is made first so every later log line and request of this instance uses it.
        tag = generateTag();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ra_view_image_widget, this, true);

        singleImage = (ImageView)findViewById(R.id.ra_widget_single_image);
        slider = (CustomSliderLayout) findViewById(R.id.ra_page_slider);
        pagerIndicator = (PagerIndicator) findViewById(R.id.ra_page_slider_indicator);

        int progressColor = BrandingHelper.resolveColor(context, ColorToken.PROGRESS_INDICATOR);
        int progressBackgroundColor = BrandingHelper.resolveColor(context, ColorToken.PROGRESS_BACKGROUND);

        pagerIndicator.setDefaultIndicatorColor(progressColor, progressBackgroundColor);

        slider.setCustomIndicator(pagerIndicator);
        slider.setPresetTransformer(SliderLayout.Transformer.Default);

        int transitionDuration = getResources().getInteger(R.integer.ra_sliding_animation_duration);
        slider.setSliderTransformDuration(transitionDuration, null);

        Timber.d("%s: setupLayout", tag);
    }

    @Override
    public void startWidgetCheckAndInit() {
        // Without a model, branding or pages, the widget is marked unchecked and no request is
        // sent; an empty pages array reaches showLoadedImages at once and is also marked
        // unchecked.
        if (mWidgetModel == null || mWidgetModel.brandingModel == null || mWidgetModel.brandingModel.pages == null) {
            setChecked(false);
            return;
        }

        slider.setDuration(mWidgetModel.brandingModel.timer);

        pendingUrls = new ArrayList<String>();
        loadedImages = new ArrayList<String>();

        for (ImageWidgetPage page : mWidgetModel.brandingModel.pages) {
            // The current app language picks which image URL each page contributes.
            pendingUrls.add(page.getImage(App.getAppState().getLanguage().apiLanguage));
        }

        loadNextImage();

        Timber.d("%s: startWidgetCheckAndInit", tag);
    }

    /**
     * Inner class, so the broadcasts it receives toggle the interrupted flag of the enclosing
     * widget.
     */
    protected class InterruptionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Timber.i("%s and action: %s received", this, action);

            if ("ACTION_INTERRUPTION_SHOWN".equals(action)) {
                pauseForInterruption();
            } else if ("ACTION_INTERRUPTION_HIDDEN".equals(action)) {
                resumeAfterInterruption();
            }
        }
    }
}
