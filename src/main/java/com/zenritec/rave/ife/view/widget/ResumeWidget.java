/*
 * Shows the media the user can go back to: its poster, its title and the remaining time, taken
 * from PlaybackManager's resume model. refresh reads that model and either reuses the cached Media
 * or fetches it with a MediaRequest under a per-instance tag, then binds the views and reports
 * visibility. applyState sends the result to setChecked during the first check and to updateState
 * afterwards. While attached to a window the widget is a playback listener, so state, position and
 * resume-saved events reload the media or recompute the remaining-time text.
 */
package com.zenritec.rave.ife.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.loaders.MediaRequest;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.ResumePlaybackModel;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.view.RaveTextView;

public class ResumeWidget extends BaseWidget implements PlaybackManager.PlaybackListener {

    /**
     * Static, so the count is shared by every ResumeWidget and gives each instance a distinct
     * request tag.
     */
    private static int sInstanceCounter = 0;

    private String tag;
    private ImageView posterView;
    private RaveTextView titleView;
    private RaveTextView mediaTitleView;
    private RaveTextView remainingTimeView;
    private Media media;

    public ResumeWidget(Context context, HomeWidget widgetModel) {
        super(context, widgetModel);
    }

    // Per-instance tag used to cancel this widget's pending requests
    private static String generateTag() {
        // Wraps once the counter passes 100000, so tags start again at "ResumeWidget1".
        if(sInstanceCounter > 100000) {
            sInstanceCounter = 0;
        }

        return ResumeWidget.class.getSimpleName() + String.valueOf(++sInstanceCounter);
    }

    /**
     * init is true only for the first check from startWidgetCheckAndInit; playback events pass
     * false.
     */
    private void refresh(final boolean init) {
        ResumePlaybackModel resumePlaybackModel = PlaybackManager.getInstance().getResumeModel();

        // A missing model or a media id of 0 or below means there is nothing to resume, and the
        // widget is reported unchecked.
        if(resumePlaybackModel != null && resumePlaybackModel.mediaId > 0L) {
            if(mWidgetModel != null && mWidgetModel.text != null) {
                titleView.setText(CompatUtils.fromHtmlText(mWidgetModel.text));
            }

            // When the cached media already has this id, the views are rebound without a network
            // request.
            if (media != null && media.mediaId == resumePlaybackModel.mediaId) {
                bindAndApply(init);
            } else {
                loadMediaAndShow(init, resumePlaybackModel.mediaId);
            }
        } else {
            applyState(init, false);
        }
    }

    /**
     * waitForBind is passed through to applyState as isInit, so the result reaches setChecked or
     * updateState.
     */
    private void loadMediaAndShow(final boolean waitForBind, final long mediaId) {
        ApiClient.enqueueTagged(new MediaRequest(ServerConfig.getMediaUrl(mediaId),
                new Response.Listener<Media>() {

                    @Override
                    public void onResponse(Media response) {
                        // The field is replaced before binding so that bindMedia, getCurrentMedia
                        // and the later listener callbacks all see the new media.
                        media = response;

                        bindAndApply(waitForBind);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed load reports the widget unchecked.
                        applyState(waitForBind, false);
                    }
                }), tag);
    }

    private void applyState(boolean isInit, boolean checked) {
        if(isInit) {
            setChecked(checked);
        } else {
            updateState(checked);
        }
    }

    private void bindMedia() {
        ImageLoader.loadFadeImage(posterView, media.getPosterUrl());

        mediaTitleView.setText(CompatUtils.fromHtmlText(media.title));

        updateRemainingTime();
    }

    private void bindAndApply(boolean isInit) {
        bindMedia();

        // Only non-audio media is reported checked; for audio, the views are still bound but the
        // widget is reported unchecked.
        applyState(isInit, !media.isAudio());
    }

    @SuppressLint("StringFormatMatches")
    private void updateRemainingTime() {
        ResumePlaybackModel resumePlaybackModel = PlaybackManager.getInstance().getResumeModel();

        // Under a minute left: show the full runtime instead
        if(resumePlaybackModel.remainingTime < DateUtils.MINUTE_IN_MILLIS) {
            // This writes into the shared resume model, so later reads see the runtime; for
            // example, 30000 ms left with a 5400 s runtime becomes 5400000 ms.
            resumePlaybackModel.remainingTime = media.runtimeSeconds * 1000L;
        }

        long hour = TimeFormatter.toHours(resumePlaybackModel.remainingTime);
        long minute = TimeFormatter.toMinutes(resumePlaybackModel.remainingTime);

        String remainingTime = TimeFormatter.formatCappedMinutesFromMillis(
                resumePlaybackModel.remainingTime);

        // The code uses index 0 of the split as the hour text and index 1 as the minute text.
        String [] minString = remainingTime.split(":");

        if(hour == 0) {
            if (minute < 10) {
                // Under ten minutes, the first "0" is removed, so "07" is shown as "7".
                remainingTimeView.setText(getResources().getString(R.string.widget_min,
                        minString[1].replaceFirst("0", "")));
            } else {
                remainingTimeView.setText(getResources().getString(R.string.widget_min,
                        minString[1]));
            }
        } else {
            // With hours, the hour text is set first and the minute text is appended, giving hours
            // followed by minutes.
            remainingTimeView.setText(getResources().getString(R.string.widget_hours,
                    minString[0]));

            remainingTimeView.append(getResources().getString(R.string.widget_min,
                    minString[1]));
        }

        // The closing phrase is appended in every branch.
        remainingTimeView.append(getResources().getString(R.string.widget_continue_watching_remain));
    }

    /**
     * Left empty, so playback errors do not change the widget.
     */
    @Override
    public void onError(String error, int errorCode, String message) {

    }

    public Media getCurrentMedia() {
        return media;
    }

    @Override
    public void onStateChanged() {
        ResumePlaybackModel resumePlaybackModel = PlaybackManager.getInstance().getResumeModel();

        // Acts only once a media has been shown and the resume model now names a different one;
        // false sends the result through updateState.
        if(resumePlaybackModel != null && media != null
                && resumePlaybackModel.mediaId != media.mediaId) {
            loadMediaAndShow(false, resumePlaybackModel.mediaId);
        }
    }

    @Override
    public void onPositionChanged() {
        ResumePlaybackModel resumePlaybackModel = PlaybackManager.getInstance().getResumeModel();

        // Position updates for the media already shown only rebuild the remaining-time text, with
        // no network request.
        if(resumePlaybackModel != null && media != null
                && resumePlaybackModel.mediaId == media.mediaId) {
            updateRemainingTime();
        }
    }

    @Override
    public void onResumeSaved() {
        // A saved resume re-runs the whole check, with false so the result goes through
        // updateState.
        refresh(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Paired with removeListener in onDetachedFromWindow, so the manager holds this widget
        // only while it is attached.
        PlaybackManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels only the media requests enqueued under this instance's tag.
        ApiClient.cancelAll(tag);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        PlaybackManager.getInstance().removeListener(this);
    }

    @Override
    protected void setupLayout(Context context) {
        // The tag is set before any request can be enqueued, since loadMediaAndShow uses it.
        tag = generateTag();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ra_view_resume_widget, this, true);

        posterView = (ImageView) findViewById(R.id.ra_widget_image);
        mediaTitleView = (RaveTextView) findViewById(R.id.ra_widget_media_title);
        remainingTimeView = (RaveTextView) findViewById(R.id.ra_widget_media_remaining_time);
        titleView = (RaveTextView) findViewById(R.id.ra_widget_title);
    }

    @Override
    public void startWidgetCheckAndInit() {
        // The first check passes true, so the outcome is reported through setChecked.
        refresh(true);
    }
}
