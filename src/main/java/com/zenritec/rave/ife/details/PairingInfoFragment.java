package com.zenritec.rave.ife.details;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.ui.fragment.TransitionFragment;
import com.zenritec.rave.ife.view.RaveButton;

/**
 * Fragment with information layout and one button for user reaction
 */
public class PairingInfoFragment extends TransitionFragment {
    /**
     * Chooses the layout, texts and image of the screen. WELCOME has its own layout, and PROGRESS
     * is the only type shown without a button.
     */
    public enum InfoType {
        WELCOME,
        PROGRESS,
        PAIRED,
        UNPAIR,
        UNPAIRED
    }

    /**
     * The host from getParentFragment() must implement this. onAttach throws a RuntimeException otherwise.
     */
    public interface PairingInfoListener {
        /**
         * When the info listener's button is pressed
         *
         * @param type the type of the information
         */
        void onInfoButtonPressed(InfoType type);

        void onPaired();
    }

    /**
     * Kept only in this field and not in fragment arguments, so an instance not built by
     * newInstance shows WELCOME.
     */
    private InfoType type = InfoType.WELCOME;
    /**
     * The callbacks of the listener
     */
    private PairingInfoListener listener;
    /**
     * The animation for the image
     */
    private AnimationDrawable animation;
    /**
     *  The button in the fragment
     */
    private RaveButton button;
    /**
     * The animation image view
     */
    private ImageView imageView;

    /**
     * Factory method
     *
     * @param type the type of the screen
     *
     * @return the new fragment
     */
    public static PairingInfoFragment newInstance(InfoType type) {
        PairingInfoFragment fragment = new PairingInfoFragment();
        fragment.type = type;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // WELCOME uses a separate layout, so onViewCreated looks up different image and text ids
        // for it.
        return type.equals(InfoType.WELCOME) ?
                inflater.inflate(R.layout.ra_fragment_pairing_welcome, container, false) :
                inflater.inflate(R.layout.ra_fragment_pairing_info, container, false);
    }

    /**
     * Get the type of the dialog
     *
     * @return the dialog type
     */
    public InfoType getType() {
        return type;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof PairingInfoListener) {
            listener = (PairingInfoListener) getParentFragment();
        } else {
            throw new RuntimeException(getParentFragment().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Variables for layout elements
        button = view.findViewById(R.id.ra_pairing_info_button);
        // These ids belong to the shared info layout. The WELCOME case below replaces the image
        // and text views with its own.
        imageView = view.findViewById(R.id.ra_pairing_info_image);
        TextView infoText = view.findViewById(R.id.ra_pairing_info_text);
        TextView seatNumber = view.findViewById(R.id.ra_pairing_info_seat_number);

        // Variables for serving different dialog types
        String infoTextString = "";
        String buttonText = "";
        int imageResId = 0;

        // Iterate through the dialog types
        switch (type) {
            case WELCOME:
                imageView = view.findViewById(R.id.ra_pairing_info_image_welcome);
                infoText = view.findViewById(R.id.ra_pairing_info_text_welcome);
                infoTextString = getString(R.string.pairing_begin);
                buttonText = getString(R.string.pairing_button_next);
                imageResId = R.drawable.ra_ic_pairing_begin;
                break;
            case PROGRESS:
                // Text and image follow the unpairing state at view creation only. A PROGRESS
                // fragment already shown does not change if that state flips later.
                infoTextString = PairingManager.getInstance().isUnpairing() ?
                        getString(R.string.pairing_disconnecting) :
                        getString(R.string.pairing_connecting);
                imageResId = (PairingManager.getInstance().isUnpairing()) ?
                        R.drawable.ra_ic_pairing_disconnecting :
                        R.drawable.ra_ic_pairing_connecting;
                buttonText = "";
                break;
            case PAIRED:
                infoTextString = getString(R.string.pairing_device_paired);
                buttonText = getString(android.R.string.ok);
                imageResId = R.drawable.ra_ic_pairing_paired;
                break;
            case UNPAIR:
                infoTextString = getString(R.string.pairing_device_paired);
                buttonText = getString(R.string.pairing_title_unpairing);
                imageResId = R.drawable.ra_ic_pairing_paired;
                break;
            case UNPAIRED:
                infoTextString = getString(R.string.pairing_device_no_longer_paired);
                buttonText = getString(android.R.string.ok);
                imageResId = R.drawable.ra_ic_pairing_unpaired;
                break;
        }

        button.setVisibility(type.equals(InfoType.PROGRESS) ? View.GONE : View.VISIBLE);
        // The seat view is only touched outside WELCOME. Its text is always set, but it is visible
        // only for PAIRED.
        if (!type.equals(InfoType.WELCOME)) {
            seatNumber.setVisibility(type.equals(InfoType.PAIRED) ? View.VISIBLE : View.GONE);
            seatNumber.setText(getString(R.string.pairing_seat, PairingManager.getInstance().getSeatId()));
        }

        infoText.setText(infoTextString);
        button.setText(buttonText);

        Drawable drawable = ResourcesCompat.getDrawable(
                getResources(),
                imageResId,
                null);

        if (drawable instanceof AnimationDrawable) {
            animation = (AnimationDrawable) drawable;

            // Start the animation once the image view is laid out
            imageView.post(animationStarter);
        } else {
            // Cleared so that setUserVisibleHint and animationStarter never act on a drawable from an
            // earlier view.
            animation = null;
        }
        imageView.setImageDrawable(drawable);
    }

    /**
     * Starts or stops the animation to match the visibility flag. It does nothing for static
     * images.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (animation != null) {
            if (visible) {
                animation.start();
            } else {
                animation.stop();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, button presses and onPaired are dropped by the null checks.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set here and removed in onPause(). The press reports this fragment's own type.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInfoButtonPressed(type);
                }
            }
        });

        // Start the animation
        imageView.post(animationStarter);

        // Runs on every call of onResume(), so a PAIRED screen can report onPaired more than once.
        if (type == InfoType.PAIRED && listener != null) {
            listener.onPaired();
        }
    }

    /**
     * Starting the animation drawable
     */
    private Runnable animationStarter = new Runnable() {
        // The null check is needed because the image may be static, or onPause() may have run before a
        // stale post.
        @Override
        public void run() {
            if (animation != null) {
                animation.start();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        button.setOnClickListener(null);
        // Removes a start still pending from onViewCreated or onResume(), so the animation is not
        // started after onPause().
        imageView.removeCallbacks(animationStarter);
    }
}
