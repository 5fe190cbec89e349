/*
 * Shows flight progress from the app-wide TtdModel in one of two layouts, a maximized view and a
 * minimized one. setupLayout inflates the views, tints the progress drawables with branding colors
 * and fills in the data once. refresh and setMinimized repopulate the texts and both progress bars
 * from the current TtdModel. The minimized flag is the widget's own state: setMinimized toggles
 * the two views when the flag changes, and the height getters give each state's size to the
 * caller. Touching the minimized progress bar is reported as a widget press, and the widget is
 * checked as soon as it is initialised.
 */
package com.zenritec.rave.ife.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.model.TtdModel;
import com.zenritec.rave.ife.view.RaveTextView;

import java.util.Locale;

/**
 * Widget sliding to top bar, to display flight information in maximized and minimized state.
 */
public class FlightInfoWidget extends BaseWidget {

    private View minimizedView;
    private View maximizedView;
    private RaveTextView timeText;
    private RaveTextView minimizedTimeText;
    private RaveTextView departureText;
    private RaveTextView arrivalText;
    private RaveTextView minimizedArrivalText;
    private RaveTextView destinationCityText;
    private SeekBar minimizedProgress;
    private ProgressBar progressBar;
    /**
     * Tells which layout is showing; updateVisibility and setupLayout derive both views'
     * visibility from it.
     */
    private boolean minimized = false;

    public FlightInfoWidget(Context context) {
        super(context);
    }

    public FlightInfoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlightInfoWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlightInfoWidget(Context context, HomeWidget model) {
        super(context, model);
    }

    @SuppressLint("NewApi")
    public FlightInfoWidget(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Exactly one of the two views is visible. The data is then refreshed so the view just shown
     * carries current values.
     */
    private void updateVisibility() {
        minimizedView.setVisibility(minimized ? View.VISIBLE : View.GONE);
        maximizedView.setVisibility(minimized ? View.GONE : View.VISIBLE);

        // update flight info
        updateFlightInfo();
    }

    private void updateFlightInfo() {
        // Skipped in the layout editor preview, so the TtdModel is read only in a running app.
        if (!isInEditMode()) {
            TtdModel ttdModel = App.getAppState().getTtdModel();
            departureText.setText(ttdModel.departureAirportCode);
            arrivalText.setText(ttdModel.destinationAirportCode);
            minimizedArrivalText.setText(ttdModel.destinationAirportCode);
            destinationCityText.setText(ttdModel.destinationAirportCity);

            // Distance already flown. A city-pair distance of 1000 with 400 left gives 600, on
            // bars whose max is 1000.
            int progress = ttdModel.cityPairDistance - ttdModel.distanceToDestination;
            String formattedTime = TimeFormatter.formatCappedMinutes(ttdModel.getTimeToDestination());
            // The minimized view shows the remaining time with a leading minus sign, formatted in
            // the default locale.
            minimizedTimeText.setText(String.format(Locale.getDefault(),"-%s", formattedTime));

            // Each max is reset only when the city-pair distance differs, so repeated refreshes
            // leave it unchanged.
            if (minimizedProgress.getMax() != ttdModel.cityPairDistance) {
                minimizedProgress.setMax(ttdModel.cityPairDistance);
            }

            if (progressBar.getMax() != ttdModel.cityPairDistance) {
                progressBar.setMax(ttdModel.cityPairDistance);
            }

            minimizedProgress.setProgress(progress);
            progressBar.setProgress(progress);
            // The formatted time is split at ':'. The first part is treated as hours and the
            // second as minutes.
            String[] split = formattedTime.split(":");
            // Under 60, the minute part is shown alone with its first '0' removed, so "05" becomes
            // "5". From 60 up, hours and minutes appear on two lines, and the minute part keeps
            // any leading zero.
            if (ttdModel.getTimeToDestination() < 60) {
                if (split[1].charAt(0) == '0') {
                    timeText.setText(getResources().getString(R.string.widget_min, split[1].replaceFirst("0", "")));
                } else {
                    timeText.setText(getResources().getString(R.string.widget_min, split[1]));
                }
            } else {
                timeText.setText(getResources().getString(R.string.widget_hours, split[0]));
                timeText.append("\n");
                timeText.append(getResources().getString(R.string.widget_min, split[1]));
            }
        }
    }

    /**
     * Lets callers re-read the TtdModel without changing which layout is shown.
     */
    public void refresh() {
        updateFlightInfo();
    }

    public int getMaximizedHeight() {
        return getResources().getDimensionPixelSize(R.dimen.ra_top_bar_maximized_flight_info_height);
    }

    public boolean getMinimized() {
        return minimized;
    }

    public int getMinimizedHeight() {
        return getResources().getDimensionPixelSize(R.dimen.ra_top_bar_minimized_flight_info_height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Returning true consumes each touch event, so the user never drags the thumb. Every event
        // delivered, not only a completed tap, dispatches a press. The listener is removed again
        // on detach.
        minimizedProgress.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dispatchPressedEvent();
                return true;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        minimizedProgress.setOnTouchListener(null);
    }

    /**
     * Scales only the maximized view, on both axes by the same factor.
     */
    public void setMaxStateScale(float scale) {
        maximizedView.setScaleX(scale);
        maximizedView.setScaleY(scale);
    }

    public void setMinimized(boolean minimized) {
        // A call with the current value does nothing, so no refresh runs.
        if (minimized != this.minimized) {
            this.minimized = minimized;

            updateVisibility();
        }
    }

    @Override
    protected void setupLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.ra_view_flight_info_widget, this, true);

        minimizedView = findViewById(R.id.ra_flight_info_minimized);
        // On tablets the minimized view is hidden here. The visibility set from the minimized flag
        // at the end of this method is applied after this.
        if (DeviceUtils.isTablet(getContext())) {
            minimizedView.setVisibility(GONE);
        }
        maximizedView = findViewById(R.id.ra_flight_info_maximized);

        departureText = (RaveTextView) findViewById(R.id.ra_flight_info_departure);
        timeText = (RaveTextView) findViewById(R.id.ra_flight_info_text);
        minimizedTimeText = (RaveTextView) findViewById(R.id.ra_flight_info_text_minimized);

        arrivalText = (RaveTextView) findViewById(R.id.ra_flight_info_arrival);
        minimizedArrivalText = (RaveTextView) findViewById(R.id.ra_flight_info_arrival_minimized);
        destinationCityText = (RaveTextView) findViewById(R.id.ra_flight_info_destination_city);

        minimizedProgress = (SeekBar) findViewById(R.id.ra_flight_info_progress_minimized);
        // The helper is called twice, so the progress and indeterminate states each get their own
        // drawable.
        minimizedProgress.setProgressDrawable(BrandingHelper.createProgressDrawable(getContext()));
        minimizedProgress.setIndeterminateDrawable(BrandingHelper.createProgressDrawable(getContext()));
        Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_progress_plane, null);
        if (thumb != null) {
            // The plane icon is tinted with the branding icon color and becomes the thumb, with
            // zero offset.
            thumb.setColorFilter(BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON), PorterDuff.Mode.SRC_ATOP);
            minimizedProgress.setThumb(thumb);
            minimizedProgress.setThumbOffset(0);
        }

        progressBar = (ProgressBar) findViewById(R.id.ra_flight_info_progress);

        // The progress bar's drawable must be a LayerDrawable whose background and progress layers
        // are RotateDrawables; any other structure fails these casts. Each wrapped
        // GradientDrawable is recolored with a branding color.
        LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(android.R.id.background);

        GradientDrawable gradientDrawable = (GradientDrawable) rotateDrawable.getDrawable();
        if (gradientDrawable != null) {
            gradientDrawable.setColor(BrandingHelper.resolveColor(getContext(), ColorToken.PROGRESS_BACKGROUND));
        }

        rotateDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);

        gradientDrawable = (GradientDrawable) rotateDrawable.getDrawable();
        if (gradientDrawable != null) {
            gradientDrawable.setColor(BrandingHelper.resolveColor(getContext(), ColorToken.PROGRESS_INDICATOR));
        }

        // Same visibility rule as updateVisibility; the data fill follows directly below.
        this.minimizedView.setVisibility((this.minimized ? View.VISIBLE : View.GONE));
        this.maximizedView.setVisibility((this.minimized ? View.GONE : View.VISIBLE));

        // update flight info
        updateFlightInfo();
    }

    @Override
    public void startWidgetCheckAndInit() {
        // There is nothing to fetch, so the widget is checked at once.
        setChecked(true);
    }
}
