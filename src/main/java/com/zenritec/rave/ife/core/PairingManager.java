/*
 * Runs this device's pairing with a seat through a lazily created singleton. startPairing sends
 * the PIN and stores the returned token, status URI and poll delay. It then polls the refresh
 * endpoint until a seat URI arrives, and after that a confirmation request repeats every 30
 * seconds while the seat stays paired. All requests share one cancel tag, so each step cancels any
 * request still in flight, and all timers run on one Handler. Token, status URI, poll delay and
 * the help flag live in shared preferences, so resume can restart polling once the manager is both
 * active and visible.
 */
package com.zenritec.rave.ife.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minoza.axdroid.library.util.PreferenceUtils;
import com.minoza.axdroid.library.util.RandomStrings;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.constants.PairingState;
import com.zenritec.rave.ife.loaders.PairingCodeRequest;
import com.zenritec.rave.ife.loaders.PairingRequest;
import com.zenritec.rave.ife.loaders.PairingStatusRequest;
import com.zenritec.rave.ife.loaders.PairingRefreshRequest;
import com.zenritec.rave.ife.model.PairingResponse;
import com.zenritec.rave.ife.service.WebSocketService;

import java.util.Locale;
import timber.log.Timber;

public class PairingManager {

    /**
     * Concatenating the Package object uses its toString(), not getName(), so receivers should
     * match this constant rather than a hand-written string.
     */
    static public final String ACTION_PAIRING_STATUS_CHANGED = PairingManager.class.getPackage() + ".action.pairing.status.changed";
    private static final String TAG = PairingManager.class.getSimpleName();

    private static PairingManager instance;
    private boolean active;
    private String token;
    private boolean visible;
    private String seatId;
    private String statusUri;
    private String seatUri;
    private PairingState state = PairingState.UNKNOWN;
    /**
     * True from resume until the refresh request returns a seat URI or resetState runs.
     */
    private boolean restoring;
    /**
     * True from startPairing until a confirmation response arrives or resetState runs.
     */
    private boolean pending;
    private boolean unpairing;
    private String vpcuUrl;
    /**
     * Handler() binds to the Looper of the thread that builds the singleton, so the first
     * getInstance call must come from a thread with a Looper, and every poll and confirm callback
     * runs there.
     */
    private Handler handler = new Handler();
    private Runnable pollRunnable;
    /**
     * Milliseconds between polls, taken from the server's pollFrequencyInMs; 0 makes a delayed
     * poll run at once.
     */
    private int pollDelay = 0;
    private boolean showHelp;
    private Runnable confirmRunnable;
    private String pedConnectUrl;
    private String seatZone;

    public static PairingManager getInstance() {
        if (instance == null) {
            instance = new PairingManager();
        }
        return instance;
    }

    /**
     * Clears in-memory pairing data, removes the stored help flag, cancels both timers and every
     * request tagged TAG. It neither persists nor broadcasts, so callers that need either follow
     * it with persistState and notifyStatusChanged.
     */
    private void resetState(PairingState state) {
        this.state = state;
        PreferenceUtils.remove(App.getAppContext(), "PREF_KEY_SHOW_HELP");
        restoring = false;
        pending = false;
        unpairing = false;
        seatId = null;
        vpcuUrl = null;
        pedConnectUrl = null;
        statusUri = null;
        token = null;
        seatZone = null;
        pollDelay = 0;
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }
        if (confirmRunnable != null) {
            handler.removeCallbacks(confirmRunnable);
        }
        ApiClient.cancelAll(TAG);
    }

    /**
     * Accepts exactly four ASCII digits: "0420" passes, while "420", "12a4" and null fail, since
     * TextUtils.isEmpty(null) is true.
     */
    public static boolean isValidPin(String pin) {
        return !TextUtils.isEmpty(pin) && pin.length() == 4 && pin.matches("[0-9]+");
    }

    private void saveShowHelp(boolean value) {
        PreferenceUtils.putBoolean(App.getAppContext(), "PREF_KEY_SHOW_HELP", value);
    }

    private void schedulePoll(boolean delayed) {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        } else {
            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    // Removing itself first drops any duplicate post, so one run sends one refresh
                    // request.
                    handler.removeCallbacks(pollRunnable);
                    requestPendingStatus();
                }
            };
        }
        // Removing before posting keeps at most one pending poll. delayed false polls at once, as
        // on resume; true waits pollDelay ms.
        handler.postDelayed(pollRunnable, delayed ? pollDelay : 0);
    }

    public static String getPairingsUrl() {
        return ServerConfig.getPairingDomain() + "/pairings";
    }

    private boolean shouldShowHelp() {
        return PreferenceUtils.getPreferences(App.getAppContext()).getBoolean("PREF_KEY_SHOW_HELP", true);
    }

    /**
     * Cancels whatever request is in flight, then asks the refresh endpoint for a seat URI. With a
     * URI it moves on to confirmation; without one it waits pollDelay and polls again.
     */
    private void requestPendingStatus() {
        ApiClient.cancelAll(TAG);
        ApiClient.enqueuePairingRequest(new PairingRefreshRequest(new Response.Listener<PairingResponse>() {

            @Override
            public void onResponse(PairingResponse response) {
                if (response != null && !TextUtils.isEmpty(response.seatUri)) {
                    restoring = false;
                    Timber.d("Pairing status pending request success. seatUri = %s", response.seatUri);
                    seatUri = response.seatUri;
                    pollDelay = response.pollFrequencyInMs;
                    requestPairingConfirmation();
                } else {
                    Timber.d("Pairing status pending request success. Devices not accepted pairing yet.");
                    // pollRunnable is non-null here because this method is only reached through
                    // that runnable.
                    handler.postDelayed(pollRunnable, pollDelay);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Being offline only delays the next poll. An error while online is read as the
                // pairing being gone, so state drops to UNPAIRED, is saved and is broadcast.
                if (!ApiClient.isOnline(App.getAppContext())) {
                    handler.postDelayed(pollRunnable, pollDelay);
                    Timber.d("Pairing status pending request cannot be performed. No connection.");
                } else {
                    if (error.getMessage() != null) {
                        Timber.i(error, error.getMessage());
                    }
                    Timber.e("Pairing status pending request failed. Seems like canceled by device or already unpaired.");
                    resetState(PairingState.UNPAIRED);
                    persistState();
                    notifyStatusChanged();
                }

            }
        }), TAG);
    }

    /**
     * Creates the confirm timer once and clears any queued run of it before sending, so at most
     * one confirmation is scheduled at a time.
     */
    private void requestPairingConfirmation() {
        if (confirmRunnable == null) {
            confirmRunnable = new Runnable() {

                @Override
                public void run() {
                    handler.removeCallbacks(confirmRunnable);
                    requestPairingConfirmation();
                }
            };
        } else {
            handler.removeCallbacks(confirmRunnable);
        }
        ApiClient.cancelAll(TAG);
        // Used both as the re-confirm interval while paired and as the retry delay when offline.
        int timeout = 30 * 1000;
        ApiClient.enqueuePairingRequest(new PairingRequest(new Response.Listener<PairingResponse>() {

            @Override
            public void onResponse(PairingResponse response) {
                Timber.d("Pairing confirmation request success. response.isPaired = %b", response.isPaired);
                // Compares paired-ness before and after the response. For example, UNKNOWN with
                // isPaired true gives true, and PAIRED with isPaired true gives false, so only
                // flips trigger the broadcast below.
                boolean statusChanged = state.equals(PairingState.PAIRED) != response.isPaired;
                pending = false;
                if (response.isPaired) {
                    vpcuUrl = response.vpcuUrl;
                    pedConnectUrl = response.pedConnectUrl;
                    seatId = response.seatId;
                    seatZone = response.seatZone;
                    state = PairingState.PAIRED;
                    // A paired seat keeps being re-confirmed every 30 seconds until a negative
                    // answer or an online error resets it.
                    handler.postDelayed(confirmRunnable, timeout);
                } else {
                    resetState(PairingState.UNPAIRED);
                    persistState();
                }
                if (statusChanged) {
                    notifyStatusChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!ApiClient.isOnline(App.getAppContext())) {
                    handler.postDelayed(confirmRunnable, timeout);
                    Timber.d("Pairing confirmation request cannot be performed. No connection.");
                } else {
                    if (error.getMessage() != null) {
                        Timber.i(error, error.getMessage());
                    }
                    Timber.e("Pairing status pending request failed.");
                    resetState(PairingState.UNPAIRED);
                    persistState();
                    notifyStatusChanged();
                }
            }
        }), TAG);
    }

    /**
     * Null token or URI is stored as "", which resume treats as absent through TextUtils.isEmpty.
     */
    private void persistState() {
        PreferenceUtils.putString(App.getAppContext(), "PREF_KEY_TOKEN", token == null ? "" : token);
        PreferenceUtils.putString(App.getAppContext(), "PREF_KEY_STATUS_URI", statusUri == null ? "" : statusUri);
        PreferenceUtils.putInt(App.getAppContext(), "PREF_KEY_PENDING_DELAY", pollDelay);
        PreferenceUtils.putBoolean(App.getAppContext(), "PREF_KEY_SHOW_HELP", showHelp);
    }

    /**
     * Missing keys fall back to "", 0 and true, so a fresh install restores no pairing and shows
     * help.
     */
    private void restoreState() {
        token = PreferenceUtils.getPreferences(App.getAppContext()).getString("PREF_KEY_TOKEN", "");
        statusUri = PreferenceUtils.getPreferences(App.getAppContext()).getString("PREF_KEY_STATUS_URI", "");
        pollDelay = PreferenceUtils.getPreferences(App.getAppContext()).getInt("PREF_KEY_PENDING_DELAY", 0);
        showHelp = PreferenceUtils.getPreferences(App.getAppContext()).getBoolean("PREF_KEY_SHOW_HELP", true);
    }

    /**
     * Sends the local broadcast first, then a start request to WebSocketService asking it to check
     * its status.
     */
    private void notifyStatusChanged() {
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent(ACTION_PAIRING_STATUS_CHANGED));
        Intent service = new Intent(App.getAppContext(), WebSocketService.class);
        service.setAction(WebSocketService.ACTION_CHECK_SERVICE_STATUS);
        App.getAppContext().startService(service);
    }

    /**
     * Does not validate the PIN itself. A success saves the new token, URI and delay before the
     * first poll, which waits pollDelay. A failure resets memory and broadcasts but writes
     * nothing, so stored values stay as they were.
     */
    public void startPairing(final String pin) {
        pending = true;
        ApiClient.cancelAll(TAG);
        ApiClient.enqueuePairingRequest(new PairingCodeRequest(pin, new Response.Listener<PairingResponse>() {

            @Override
            public void onResponse(PairingResponse response) {
                token = response.token;
                statusUri = response.statusUri;
                pollDelay = response.pollFrequencyInMs;
                persistState();
                schedulePoll(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Timber.i(error, error.getMessage());
                }
                resetState(PairingState.UNPAIRED);
                notifyStatusChanged();
            }
        }), TAG);
    }

    /**
     * Unlike setVisible, this does not call resume, so it has no effect until the next resume.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public String getToken() {
        return token;
    }

    /**
     * Every call resumes, but resume acts only when active is also true.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        resume();
    }

    public String getSeatId() {
        return seatId;
    }

    public String getStatusUri() {
        return statusUri;
    }

    public String getSeatUri() {
        return seatUri;
    }

    public PairingState getState() {
        return state;
    }

    public boolean isPaired() {
        return state.equals(PairingState.PAIRED);
    }

    public boolean isRestoring() {
        return restoring;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isUnpairing() {
        return unpairing;
    }

    public boolean isVisible() {
        return visible;
    }

    public String buildPairingUrl() {
        String path = "";
        String brandingUrl = App.getAppState().getConfiguration().getBrandingFolderUrl();
        try {
            path = Uri.parse(brandingUrl).getPath().replaceAll("/$", "");
        } catch (Exception ignored) {
        }
        String helpPart = shouldShowHelp() ? "&showHelp=1" : "";
        // The help flag is consumed on first use, so only the first URL carries showHelp=1 until
        // resetState removes the key and the default true returns.
        if (shouldShowHelp()) {
            saveShowHelp(false);
        }
        return String.format(Locale.getDefault(), "%s/?brandingPath=%s/vpcu/&locale=%s%s", vpcuUrl, path, App.getAppState().getLanguage().apiLanguage, helpPart);
    }

    public String getPedConnectUrl() {
        return pedConnectUrl;
    }

    /**
     * Moves to UNKNOWN without saving or broadcasting.
     */
    public void reset() {
        resetState(PairingState.UNKNOWN);
    }

    /**
     * With a stored token and status URI it marks restoring and polls at once. Otherwise it saves
     * and announces UNPAIRED.
     */
    public void resume() {
        if (active && visible) {
            restoreState();
            if (!TextUtils.isEmpty(statusUri) && !TextUtils.isEmpty(token)) {
                restoring = true;
                schedulePoll(false);
            } else {
                resetState(PairingState.UNPAIRED);
                persistState();
                notifyStatusChanged();
            }
        }
    }

    /**
     * Success and failure end the same way, in UNPAIRED, saved and broadcast; unpairing stays true
     * until resetState clears it.
     */
    public void unpair() {
        unpairing = true;
        ApiClient.cancelAll(TAG);
        ApiClient.enqueuePairingRequest(new PairingStatusRequest(new Response.Listener<PairingResponse>() {

            @Override
            public void onResponse(PairingResponse response) {
                Timber.d("UnPairing request success.");
                resetState(PairingState.UNPAIRED);
                persistState();
                notifyStatusChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Timber.i(error, error.getMessage());
                }
                Timber.e("UnPairing request failed.");
                resetState(PairingState.UNPAIRED);
                persistState();
                notifyStatusChanged();
            }
        }), TAG);
    }

    public String getUnpairUrl() {
        // With no seatId, Java concatenation puts the text "null" into the path.
        return getPairingsUrl() + "/" + seatId + "/unpair";
    }

    String[] getSeatZones()
    {
        // Null or empty zone text yields an empty array rather than null; otherwise the text goes
        // to RandomStrings.splitByComma.
        if (TextUtils.isEmpty(seatZone))
        {
            return new String[0];
        }
        return RandomStrings.splitByComma(seatZone);
    }
}
