package com.zenritec.rave.ife.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.minoza.axdroid.library.util.RandomStrings;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.service.WebSocketService;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Represents the current application session state including the server's status topics.
 */
public class SessionState {

    private static SessionState instance = null;
    private String decompressionTopic;
    private String serviceInterruptionTopic;
    private String paZonesTopic;
    private boolean paZonesTopicSet = false;
    private boolean paActive = false;
    private boolean zonalPaActive = false;
    private boolean decompressionActive = false;

    private SessionState() {
    }

    /**
     * Created lazily on the first call; every later call returns the same instance.
     */
    public static SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    /**
     * Returns true only when zonalPaActive actually flips, so callers can react only to changes.
     */
    public boolean updateZonalPaStatus(String paZones) {
        if (paZones == null) {
            Timber.w("checkZonalPaStatusChanged received pa zones are null, zonal PA status was not changed");
            return false;

        } else if ("".equals(paZones)) {
            // An empty zone string only switches zonal PA off; if it is already off, the method
            // falls through to the false return.
            if (zonalPaActive) {
                zonalPaActive = false;
                Timber.d("checkZonalPaStatusChanged zonal PA off received and state will be changed from ON to OFF");

                return true;
            }
        } else {
            // get zones to compare from the received zones...
            String[] zones = RandomStrings.splitByComma(paZones);
            List<String> receivedZones = new ArrayList<String>();
            boolean containsGeneral = false;
            boolean containsZonalOff = false;

            // "0" sets containsGeneral and "-1" sets containsZonalOff; any other token counts as a
            // zone id.
            for (String zone : zones) {
                switch (zone) {
                    case "0":
                        containsGeneral = true;
                        break;
                    case "-1":
                        containsZonalOff = true;
                        break;
                    default:
                        receivedZones.add(zone);
                }
            }

            if (PairingManager.getInstance().isPaired()) { // ...and compare received zones with seat zones if we are paired and check pa status state
                // Example: with seat zones {"3"} and received tokens "5" and "3", the seat zone
                // matches and zonal PA turns on.
                boolean containsSeatZone = containsAnyZone(PairingManager.getInstance().getSeatZones(), receivedZones);

                if (zonalPaActive) {
                    if (!containsGeneral && !containsZonalOff && !containsSeatZone) {
                        zonalPaActive = false;
                        return true;
                    }
                } else {
                    if (containsGeneral || containsZonalOff || containsSeatZone) {
                        zonalPaActive = true;
                        return true;
                    }
                }

            } else { // in case if it is not paired just compare status on last and new state
                // When not paired, zone ids are ignored and only "0" or "-1" decide the state.
                if (!zonalPaActive && (containsGeneral || containsZonalOff)) {
                    zonalPaActive = true;
                    return true;
                } else if (zonalPaActive && !containsGeneral && !containsZonalOff) {
                    zonalPaActive = false;
                    return true;
                }
            }
        }

        // Reached for an empty string while zonal PA is already off, and whenever the state stays
        // the same.
        Timber.d("checkZonalPaStatusChanged exits with false at the end");
        return false;
    }

    /**
     * Returns true on the first shared zone; an empty mustContain always gives false.
     */
    private boolean containsAnyZone(String[] mustContain, List<String> containerList) {
        boolean isContained = false;
        for (String current : mustContain) {
            if (containerList.contains(current)) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * Returns true only if the flag changed.
     */
    public boolean setPaActive(boolean active) {
        if (paActive != active) {
            paActive = active;
            return true;
        }
        return false;
    }

    public synchronized void setDecompressionTopic(String decompressionTopic) {
        this.decompressionTopic = decompressionTopic;
    }

    public boolean isDecompressionActive() {
        return decompressionActive;
    }

    /**
     * Broadcasts only on a real change, so repeated calls with the same state send nothing.
     */
    public boolean setDecompressionActive(boolean active) {
        if (decompressionActive != active) {
            decompressionActive = active;

            // notify local receivers about the changed state
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent(WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED));

            return true;
        }
        return false;
    }

    public synchronized void setServiceInterruptionTopic(String serviceInterruptionTopic) {
        this.serviceInterruptionTopic = serviceInterruptionTopic;
    }

    public boolean isPaActive() {
        // Once a non-empty PA zones topic is set, the zonal status decides; otherwise the general PA
        // flag does.
        return paZonesTopicSet ? this.zonalPaActive : this.paActive;
    }

    public synchronized void setPaZonesTopic(String paZonesTopic) {
        this.paZonesTopic = paZonesTopic;

        // A null or empty topic clears paZonesTopicSet, so isPaActive goes back to using the general
        // flag.
        paZonesTopicSet = !TextUtils.isEmpty(paZonesTopic);
    }

    /**
     * Always the general PA flag, whatever the PA zones topic is.
     */
    public boolean isPaEnabled() {
        return this.paActive;
    }

    public boolean isZonalPaActive() {
        return this.zonalPaActive;
    }

    public void startWebSocketService() {
        // Without connection info the service is not started.
        if (App.getAppState().getConfiguration() != null) {
            // Ask the web socket service to check its status.
            final Intent wsIntent = new Intent(App.getAppContext(), WebSocketService.class);
            wsIntent.setAction(WebSocketService.ACTION_CHECK_SERVICE_STATUS);
            App.getAppContext().startService(wsIntent);
        }
    }

    /**
     * The topic getters return "" instead of null, so callers never get null.
     */
    public synchronized String getDecompressionTopic() {
        return decompressionTopic != null ? decompressionTopic : "";
    }

    public synchronized String getServiceInterruptionTopic() {
        return serviceInterruptionTopic != null ? serviceInterruptionTopic : "";
    }

    public synchronized String getPaZonesTopic() {
        return paZonesTopic != null ? paZonesTopic : "";
    }

    public void reset() {
        paZonesTopicSet = false;
        zonalPaActive = false;
        paActive = false;
        decompressionActive = false;
        // The setters take the lock, and setPaZonesTopic(null) also leaves paZonesTopicSet false.
        setDecompressionTopic(null);
        setServiceInterruptionTopic(null);
        setPaZonesTopic(null);
    }
}
