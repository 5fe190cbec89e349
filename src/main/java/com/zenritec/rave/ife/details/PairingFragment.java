/*
 * Drives the pairing screens. It swaps child screens (welcome, QR scan, code entry, progress,
 * paired, unpair) and reports results to the hosting activity through PairingListener.
 * updatePairingState reads PairingManager's state together with the local pairing and unpairing
 * flags and picks the screen to show. While the state is changing it re-posts itself every second
 * through updateRunnable. Once paired, scheduleStatusCheck polls every second through
 * checkRunnable and reports onUnpaired when pairing is lost. Child screens call back through the
 * three implemented listener interfaces, and onPause stops both polls while onResume restarts
 * them.
 */
package com.zenritec.rave.ife.details;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.ui.fragment.ContainerFragment;
import com.zenritec.rave.ife.ui.fragment.TransitionFragment;
import com.zenritec.rave.ife.constants.ErrorType;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.view.VisibilityListener;
import timber.log.Timber;

/**
 * A fragment that shows UI for "pairing" -- connecting the second screen to the IFE by providing a
 * code or by scanning QR code.
 */
public class PairingFragment extends ContainerFragment implements PairingInfoFragment.PairingInfoListener, QrScanFragment.QrScanListener, PairingCodeFragment.PairingCodeListener {
    /**
     * Implemented by the hosting activity. onAttach takes it only when the activity implements it,
     * so each call here is null-checked.
     */
    public interface PairingListener {
        void onPairingComplete();

        void onUnpaired();

        void openNextScreen(boolean isPopIn);
    }

    /**
     * Both choices of the unpair-failure dialog bring back the UNPAIR screen, so the user can
     * press unpair again.
     */
    private class UnpairCallback implements VisibilityListener {
        @Override
        public void onPositive() {
            addChildFragment(PairingInfoFragment.newInstance(PairingInfoFragment.InfoType.UNPAIR));
        }

        @Override
        public void onNegative() {
            addChildFragment(PairingInfoFragment.newInstance(PairingInfoFragment.InfoType.UNPAIR));
        }
    }

    /**
     * onPositive reopens the input the failed code came from: codeFromQr is true for a QR scan,
     * giving QrScanFragment, otherwise code entry. onNegative falls back to welcome, which
     * showWelcome skips while an input screen is shown.
     */
    private class PairingFailureCallback implements VisibilityListener {
        @Override
        public void onPositive() {
            addChildFragment(codeFromQr ? new QrScanFragment() : new PairingCodeFragment());
        }

        @Override
        public void onNegative() {
            showWelcome();
        }
    }

    /**
     * Built without a looper argument, so it posts to the looper of the thread that constructs the
     * fragment. Both polling runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls every second while the device stays paired, by re-entering scheduleStatusCheck, which
     * re-posts this runnable.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleStatusCheck();
        }
    };
    /**
     * Polls every second during a pending, unpairing or restoring state, by re-running
     * updatePairingState.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePairingState();
        }
    };

    private PairingListener listener;
    /**
     * Set when a valid code is submitted. It is cleared by showPaired or by the failure branch,
     * and it lets updatePairingState tell a finished pairing from a failed one.
     */
    private boolean pairing = false;
    private boolean codeFromQr = false;
    /**
     * The unpair counterpart of pairing. It is cleared by onUnpairFinished or by the
     * unpair-failure branch.
     */
    private boolean unpairing = false;
    public boolean skipIntro = false;

    /**
     * Is the fragment in un-pair mode
     */
    private boolean unpairMode;

    /**
     * Updates the internal pairing state.
     * Shows the first page for un-paired devices,
     * Shows the second page for paired devices
     * Shows progress bar when the state is changing
     */
    private void updatePairingState() {
        // Both runnables are removed first, so at most one poll is pending after each evaluation.
        handler.removeCallbacks(checkRunnable);
        handler.removeCallbacks(updateRunnable);

        // Order matters: the transient server states are checked first, then the outcomes of an
        // operation this fragment started, and only then the plain paired or unpaired state.
        if (PairingManager.getInstance().isPending()) {
            // We just did a PIN entry and now server is performing pairing operation
            startPairingProgress();

            pairing = true;
            handler.postDelayed(updateRunnable, DateUtils.SECOND_IN_MILLIS);
        } else if (PairingManager.getInstance().isUnpairing()) {
            showUnpairProgress();

            unpairing = true;
            handler.postDelayed(updateRunnable, DateUtils.SECOND_IN_MILLIS);
        } else if (PairingManager.getInstance().isRestoring()) {
            showProgress();
            handler.postDelayed(updateRunnable, DateUtils.SECOND_IN_MILLIS);
        } else if (PairingManager.getInstance().isPaired() && pairing) {
            showPaired();

            scheduleStatusCheck();
        } else if (!PairingManager.getInstance().isPaired() && unpairing) {
            onUnpairFinished();
        } else if (pairing) {
            pairing = false;
            Timber.e("Error while paring");
            if (host != null) {
                host.showDialog(ErrorType.PAIRING_FAILED, new PairingFailureCallback());
            }
        } else if (unpairing){
            unpairing = false;
            Timber.e("Error while un-paring");
            if (host != null) {
                host.showDialog(ErrorType.PAIRING_FAILED, new UnpairCallback());
            }

        } else if (PairingManager.getInstance().isPaired()) {
            if (unpairMode) {
                // Show "unpair" button
                addChildFragment(PairingInfoFragment.newInstance(PairingInfoFragment.InfoType.UNPAIR));

                if (host != null) {
                    host.configureToolBar(TextStyle.TEXT_CLOSE, getString(R.string.pairing_title_unpairing), View.INVISIBLE);
                }
            } else {
                showPaired();
                scheduleStatusCheck();
            }
        } else {
            // Not paired -- show first page
            showWelcome();
        }
    }

    /**
     * Keeps paired polling alive. Once PairingManager no longer reports paired, polling stops and
     * the listener is told the device is unpaired.
     */
    private void scheduleStatusCheck() {
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(checkRunnable);
        if (PairingManager.getInstance().isPaired()) {
            handler.postDelayed(checkRunnable, DateUtils.SECOND_IN_MILLIS);
        } else {
            onUnpairFinished();
        }
    }

    private void showWelcome() {
        TransitionFragment child = getChildFragment();
        // Leaves an open QR scan or code entry screen in place, so that a state refresh, such as
        // from onResume or a failure dialog, does not push the user back to welcome.
        if (child != null && (child instanceof QrScanFragment || child instanceof PairingCodeFragment)) {
            // Showing QR scan or code entry
            return;
        }

        addChildFragment(PairingInfoFragment.newInstance(PairingInfoFragment.InfoType.WELCOME));

        if (host != null) {
            host.configureToolBar(TextStyle.TEXT_CLOSE,
                    getString(R.string.pairing_title_pairing), View.INVISIBLE);
        }
    }

    private void showProgress() {
        // The isShowing check keeps the one-second polls from re-adding the progress screen on
        // every tick.
        if (!isShowing(PairingInfoFragment.InfoType.PROGRESS)) {
            addChildFragment(PairingInfoFragment.newInstance(PairingInfoFragment.InfoType.PROGRESS));
        }
    }

    private void startPairingProgress() {
        unpairMode = false;  // Reset the unpair mode
        if (!isShowing(PairingInfoFragment.InfoType.PROGRESS)) {
            addChildFragment(PairingInfoFragment.newInstance(PairingInfoFragment.InfoType.PROGRESS));
        }

    }
    private void showUnpairProgress() {
        if (!isShowing(PairingInfoFragment.InfoType.PROGRESS)) {
            addChildFragment(PairingInfoFragment.newInstance(PairingInfoFragment.InfoType.PROGRESS));
        }

    }

    /**
     * Clears unpairing so that later polls do not treat the unpaired state as a new result.
     */
    private void onUnpairFinished() {
        unpairing = false;
        if (listener != null) {
            listener.onUnpaired();
        }
    }

    private void showPaired() {
        // Clearing pairing makes later polls take the plain paired branch rather than the success
        // branch again.
        pairing = false;
        unpairMode = false; // Reset the unpair mode

        if (host != null) {
            host.configureToolBar(TextStyle.TEXT, getString(R.string.pairing_title_pairing), View.GONE);
        }

        if (!isShowing(PairingInfoFragment.InfoType.PAIRED)) {
            addChildFragment(PairingInfoFragment.newInstance(PairingInfoFragment.InfoType.PAIRED));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ra_fragment_pairing_main, container, false);
    }

    /**
     * Called by the PAIRED info screen on each of its onResume calls, so onPairingComplete can
     * reach the activity more than once.
     */
    @Override
    public void onPaired() {
        if (listener != null) {
            listener.onPairingComplete();
        }
    }

    private void requestUnpair() {
        Timber.d("onUnPairButtonPressed!");
        // The flag is set before the state check, so once unpairing ends the outcome branches can
        // report success or failure.
        unpairing = true;
        PairingManager.getInstance().unpair();
        updatePairingState();
    }

    private void onWelcomeNext() {
        Timber.d("onWelcomeNextPressed!");
        addChildFragment(new QrScanFragment());
    }

    /**
     * Checks the fragment for type
     *
     * @param type the type to check
     *
     * @return true if the type matches
     */
    private boolean isShowing(PairingInfoFragment.InfoType type) {
        TransitionFragment child = getChildFragment();
        return child instanceof PairingInfoFragment && ((PairingInfoFragment) child).getType().equals(type);
    }

    @Override
    public void onInfoButtonPressed(PairingInfoFragment.InfoType type) {
        Timber.d("onInfoFragmentButtonPressed! type = %s", type);
        if (type.equals(PairingInfoFragment.InfoType.UNPAIR)) {
            requestUnpair();
        } else if (type.equals(PairingInfoFragment.InfoType.UNPAIRED)) {
            if (listener != null) {
                listener.onUnpaired();
            }
        } else if (type.equals(PairingInfoFragment.InfoType.WELCOME)) {
            onWelcomeNext();
        } else if (type.equals(PairingInfoFragment.InfoType.PAIRED) && listener != null) {
            listener.openNextScreen(skipIntro);
        }
    }

    @Override
    public void onScanResult(String code, boolean fromQrCode) {
        Timber.d("onPairWithCode! code = %s", code);
        // Stored before validation, so PairingFailureCallback reopens the same kind of input the
        // code came from.
        codeFromQr = fromQrCode;

        if (!PairingManager.isValidPin(code)) {
            // Invalid code -- report the pairing failure
            Timber.d("Code is not valid");
            // The progress screen is shown, and the failure dialog is posted to run after this
            // call returns, rather than opening inside the scan callback.
            startPairingProgress();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (host != null) {
                        host.showDialog(ErrorType.PAIRING_FAILED, new PairingFailureCallback());
                    }
                }

            });
        } else {
            // Set before startPairing, so the pending-to-outcome polling in updatePairingState can
            // classify the result.
            pairing = true;
            PairingManager.getInstance().startPairing(code);
            updatePairingState();
        }
    }

    /**
     * Setter for the un-pair mode.
     * If the unpair mode is set on the page we will always
     * force the button to be the unpair button
     *
     * @param unpairMode the unpair mode for the fragment
     */
    public void setUnpairMode(boolean unpairMode) {
        this.unpairMode = unpairMode;
    }

    @Override
    public void onEnterCodeRequested() {
        Timber.d("onOpenPairWithCodePressed!");
        addChildFragment(new PairingCodeFragment());
    }

    @Override
    public void onOpenPairWithQrCode() {
        Timber.d("onOpenPairWithQrCode!");
        addChildFragment(new QrScanFragment());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The default toolbar is set first, and the following state evaluation may replace it, for
        // example through showPaired.
        if (host != null) {
            host.configureToolBar(TextStyle.TEXT_CLOSE,
                    getString(R.string.pairing_title_pairing), View.INVISIBLE);
        }

        // Restarts polling that onPause() removed, starting from a fresh evaluation of the state.
        updatePairingState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both polls stop while paused, so no screen changes or listener calls happen until
        // onResume.
        handler.removeCallbacks(checkRunnable);
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // If the activity does not implement PairingListener, listener stays null and results are
        // not reported.
        if (activity instanceof PairingListener) {
            listener = (PairingListener) activity;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that a late poll or callback finds no listener after destruction.
        listener = null;
    }
}
