/*
 * Builds JSON request bodies as strings for pairing and for device configuration, and falls back
 * to "{}" when building fails.
 */
package com.zenritec.rave.ife.util;

import android.os.Build;

import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.core.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Automates POST body creation for different scenarios.
 */
public class RequestBodies {
    public static String buildPairingBody(String code) {

        JSONObject obj = new JSONObject();
        String result;
        try {
            obj.put("opaque_user_id", ApiClient.peekInstance().getOpaqueUserId());
            // The code is sent as a number, so "00123" becomes 123; a non-numeric code makes the
            // whole body "{}".
            obj.put("pairing_code", Integer.parseInt(code));
            Timber.i("Pairings body created");
            result = obj.toString();
        } catch (JSONException | NumberFormatException e) {
            Timber.d(e, "Json Fail: %s", e.getMessage());
            result = "{}";
        }
        return result;
    }

    public static String buildConfigurationBody(String preferredLanguage, boolean isTabletMode, String appVersion) {
        JSONObject obj = new JSONObject();
        String result;
        try {
            obj.put("language", preferredLanguage);
            // NetworkUtils supplies the device address from the Wi-Fi connection and the device id
            // from the wlan0 interface.
            obj.put("device_ip", NetworkUtils.getIpAddress(App.getAppContext()));
            obj.put("device_uid", NetworkUtils.getMacAddress("wlan0"));
            obj.put("device_manufacturer", Build.MANUFACTURER + " " + Build.MODEL);
            // Tablet mode sends 7; any other mode sends 8.
            obj.put("device_type", isTabletMode ? 7 : 8);
            obj.put("os_name", "Android");
            obj.put("os_version", Build.VERSION.RELEASE);
            obj.put("app_code_version", appVersion);
            // The log gets an indented copy, while the returned body uses the compact form.
            Timber.i("Configuration body: %s", obj.toString(2));
            result = obj.toString();
        } catch (JSONException e) {
            Timber.d(e, "Json Fail: %s", e.getMessage());
            // A JSON failure drops every field already put and sends an empty object instead.
            result = "{}";
        }
        return result;
    }
}
