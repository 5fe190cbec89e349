/*
 * Gives its parent fragment a code field and two buttons. The pair button or the keyboard's Done
 * action submits the trimmed text, and the other button asks to switch to QR pairing. The listener
 * is taken from the parent in onAttach and dropped in onDetach, and views are looked up in
 * onViewCreated. Click and editor listeners are attached only between onResume and onPause, so
 * input is ignored while the fragment is not resumed.
 */
package com.zenritec.rave.ife.details;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.ui.fragment.TransitionFragment;
import com.zenritec.rave.ife.util.KeyboardUtils;
import com.zenritec.rave.ife.view.RaveButton;
import com.zenritec.rave.ife.view.RaveEditText;

/**
 * Fragment for entering the four-digit pairing code shown on the seat screen
 */
public class PairingCodeFragment extends TransitionFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * The host from getParentFragment() must implement this. onAttach throws a RuntimeException
     * otherwise.
     */
    public interface PairingCodeListener {
        /**
         * When a code has been entered
         *
         * @param result the code
         * @param fromQr false, the code comes from text input
         */
        void onScanResult(String result, boolean fromQr);

        /**
         * When switching back to pair with QR code
         */
        void onOpenPairWithQrCode();
    }

    private PairingCodeListener listener;
    private RaveEditText codeInput;
    private RaveButton pairButton;
    private RaveButton qrButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ra_fragment_pairing_code, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the parent fragment is checked, never the activity. When this fragment is added
        // directly to an activity, getParentFragment is null and attaching throws.
        if (getParentFragment() instanceof PairingCodeListener) {
            listener = (PairingCodeListener) getParentFragment();
        } else {
            throw new RuntimeException(getParentFragment()
                    + " must implement PairingCodeListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codeInput = view.findViewById(R.id.ra_pairing_code_input);
        pairButton = view.findViewById(R.id.ra_pairing_code_button);
        qrButton = view.findViewById(R.id.ra_pairing_code_qr_button);
    }

    /**
     * Hands the entered text on as it is; PairingFragment checks that it is a valid code.
     */
    private void submitCode() {
        // Both submit paths hide the keyboard before the listener runs.
        KeyboardUtils.hideKeyboard(getActivity());
        // listener is null after onDetach, so a late callback does nothing.
        if (listener != null) {
            // Surrounding whitespace is trimmed: " 1234 " is passed as "1234", and an empty field
            // is passed as an empty string.
            listener.onScanResult(codeInput.getText().toString().trim(), false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ra_pairing_code_button) {
            submitCode();
        } else if (view.getId() == R.id.ra_pairing_code_qr_button) {
            KeyboardUtils.hideKeyboard(getActivity());
            if (listener != null) {
                listener.onOpenPairWithQrCode();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the Done action submits; returning false for other actions leaves them to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitCode();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here and removed in onPause(), like the other pairing screens.
        pairButton.setOnClickListener(this);
        qrButton.setOnClickListener(this);
        codeInput.setOnEditorActionListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the listeners to null drops the views' references to this fragment while it is
        // paused.
        pairButton.setOnClickListener(null);
        qrButton.setOnClickListener(null);
        codeInput.setOnEditorActionListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to its former parent after detaching.
        listener = null;
    }
}
