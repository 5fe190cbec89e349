/*
 * Full-screen error dialog: a dimmed backdrop with a rounded, branded content box that holds a
 * message, an optional headphone hint and up to two buttons. show stores the error type and a
 * VisibilityListener, rebuilds the texts through updateContent and makes the view visible. A
 * button click reports positive or negative to that listener and then hides the dialog, which
 * drops the listener. Button click handlers exist only while the view is attached to a window, and
 * each attach rebuilds the content from the current type, which starts as HEADPHONES.
 */
package com.zenritec.rave.ife.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.ErrorType;
import com.zenritec.rave.ife.core.BrandingHelper;

public class Dialog extends LinearLayout {

    private RaveButton positiveButton;

    private RaveButton negativeButton;

    private View headphoneIcon;

    private RaveTextView mainText;

    private RaveTextView headphonesText;

    /**
     * Selects which texts and buttons updateContent shows. It keeps its last value after hide, so
     * a later attach rebuilds the same content.
     */
    private ErrorType type = ErrorType.HEADPHONES;

    /**
     * Set by show and cleared by hide, so a single show delivers at most one button callback.
     */
    private VisibilityListener listener;

    public Dialog(Context context) {
        super(context);

        setupLayout(context);
    }

    public Dialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupLayout(context);
    }

    public Dialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupLayout(context);
    }

    @SuppressLint("NewApi")
    public Dialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setupLayout(context);
    }

    /**
     * The radii array holds an x and a y radius for each of the four corners, hence eight equal
     * values. The border is a fixed 3 px wide.
     */
    private Drawable createBackground(int background, int border) {
        int cornerSize = getResources().getDimensionPixelSize(R.dimen.ra_button_bg_corner);
        float cornerRadii[] = new float[]{
                cornerSize, cornerSize, cornerSize, cornerSize,
                cornerSize, cornerSize, cornerSize, cornerSize
        };
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(cornerRadii);
        shape.setColor(background);
        shape.setStroke(3, border);
        return shape;
    }

    private void setupLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot true adds the layout's views as children of this
        // LinearLayout, which lets the findViewById calls below find them.
        inflater.inflate(R.layout.ra_view_dialog, this, true);

        ImageView background = (ImageView) findViewById(R.id.ra_dialog_background_view);

        background.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.ra_dimmer, null));

        View contentView = findViewById(R.id.ra_dialog_content_view);

        headphoneIcon = findViewById(R.id.ra_headphone_icon);

        contentView.setBackground(createBackground(
                BrandingHelper.resolveColor(getContext(), ColorToken.NAV_PANEL_BACKGROUND),
                BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR)));

        mainText = (RaveTextView) findViewById(R.id.ra_dialog_main_text);
        headphonesText = (RaveTextView) findViewById(R.id.ra_dialog_headphones_text);
        positiveButton = (RaveButton) findViewById(R.id.ra_dialog_positive_button);
        negativeButton = (RaveButton) findViewById(R.id.ra_dialog_negative_button);
    }

    /**
     * Each call starts from a reset state (both buttons visible, headphone icon hidden, its text
     * empty), so nothing from a previous type carries over. A type not handled below leaves the
     * main text and both button labels empty while both buttons stay visible.
     */
    public void updateContent() {
        String mainTextString = "";
        String positiveButtonString = "";
        String negativeButtonString = "";

        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);
        headphoneIcon.setVisibility(View.GONE);
        headphonesText.setText("");

        if (type.equals(ErrorType.PAIRING_FAILED)) {
            mainTextString = getContext().getString(R.string.pairing_unsuccessful);
            positiveButtonString = getContext().getString(R.string.dialog_button_try_again);
            negativeButtonString = getContext().getString(R.string.dialog_button_cancel);
        } else if (type.equals(ErrorType.UNPAIRING_FAILED)) {
            mainTextString = getContext().getString(R.string.pairing_unpairing_unsuccessful);
            positiveButtonString = getContext().getString(R.string.dialog_button_try_again);
            negativeButtonString = getContext().getString(R.string.dialog_button_cancel);
        } else if (type.equals(ErrorType.HEADPHONES)) {
            // The headphone case is the only one that shows the icon and its own text; it leaves
            // the main text empty and keeps only the positive button.
            headphoneIcon.setVisibility(View.VISIBLE);
            mainTextString = "";
            headphonesText.setText(getContext().getString(R.string.dialog_message_headphones));
            positiveButtonString = getContext().getString(R.string.dialog_button_ok);
            negativeButton.setVisibility(View.GONE);
        } else if (type.equals(ErrorType.VIDEO_NOT_AVAILABLE)) {
            mainTextString = getContext().getString(R.string.dialog_message_video_error);
            positiveButtonString = getContext().getString(R.string.dialog_button_ok);
            negativeButton.setVisibility(View.GONE);
        } else if (type.equals(ErrorType.AUDIO_NOT_AVAILABLE)){
            mainTextString = getContext().getString(R.string.dialog_message_audio_error);
            positiveButtonString = getContext().getString(R.string.dialog_button_ok);
            negativeButton.setVisibility(View.GONE);
        }

        mainText.setText(mainTextString);
        positiveButton.setText(positiveButtonString);
        negativeButton.setText(negativeButtonString);
    }

    /**
     * The view becomes visible only after its texts are in place.
     */
    public void show(ErrorType type, VisibilityListener listener) {
        this.type = type;
        updateContent();
        this.listener = listener;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        listener = null;
        setVisibility(View.GONE);
    }

    /**
     * The listener must be called before hide(), because hide() nulls it.
     */
    public void onNegative() {
        if (listener != null) {
            listener.onNegative();
        }
        hide();
    }

    /**
     * Calls the listener before hide for the same reason as onNegative.
     */
    public void onPositive() {
        if (listener != null) {
            listener.onPositive();
        }
        hide();
    }

    /**
     * One instance serves both buttons and tells them apart by view id; clicks from any other view
     * are ignored.
     */
    private class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == positiveButton.getId()) {
                onPositive();
            } else if (view.getId() == negativeButton.getId()) {
                onNegative();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Handlers are attached here and removed in onDetachedFromWindow, so the buttons respond
        // only while the dialog is in a window.
        OnClickListener listener = new ButtonClickListener();

        positiveButton.setOnClickListener(listener);
        negativeButton.setOnClickListener(listener);

        // Rebuilding the texts on each attach means a dialog attached after show still displays
        // that type's content.
        updateContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the handlers releases the inner listener, which holds a reference to this
        // dialog.
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);

        super.onDetachedFromWindow();
    }
}
