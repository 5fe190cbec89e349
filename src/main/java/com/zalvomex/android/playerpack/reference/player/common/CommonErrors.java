/*
 * Turns numeric error codes reported by the player into user-facing text held in Android
 * resources. Each of the three static methods compares its input against integer resources one by
 * one and returns the matching string resource, or a fallback when nothing matches. The codes are
 * read from resources on every call rather than stored as constants, so the mapping can change in
 * resource files without touching this code. The methods share no state, so they can be called in
 * any order by any caller that holds a Resources instance.
 */
package com.zalvomex.android.playerpack.reference.player.common;

import android.content.res.Resources;

import com.lufthansa.secondscreen.R;

/**
 * Holds only static lookups and no fields, so there is nothing to set up before calling them.
 */
public class CommonErrors {

    /**
     * Walks a single else-if chain, so the first integer resource equal to id decides the result
     * and the rest are not queried. If two resources held the same value, the earlier test would
     * always win. Each test costs one getInteger lookup, so an unmatched id performs every lookup
     * before falling back.
     */
    public static String getDPCErrorStringForId(Resources resources, int id) {
        // Fallback for ids that match no resource; it is a fixed literal, not a string resource,
        // so it appears unchanged whatever the device language.
        String errorString = "Unknown error";

        // Example: when id equals the value stored in INT_DPC_OUT_OF_MEMORY, this first test fails
        // and the second matches. errorString becomes the DPC_OUT_OF_MEMORY text, and no further
        // resource is read.
        if (id == resources.getInteger(R.integer.INT_DPC_GENERAL_ERROR))
            errorString = resources.getString(R.string.DPC_GENERAL_ERROR);
        else if (id == resources.getInteger(R.integer.INT_DPC_OUT_OF_MEMORY))
            errorString = resources.getString(R.string.DPC_OUT_OF_MEMORY);
        else if (id == resources.getInteger(R.integer.INT_DPC_NO_D3D9_RUNTIME))
            errorString = resources.getString(R.string.DPC_NO_D3D9_RUNTIME);
        else if (id == resources.getInteger(R.integer.INT_DPC_NO_D3D9_ENTRY_POINT))
            errorString = resources.getString(R.string.DPC_NO_D3D9_ENTRY_POINT);
        else if (id == resources.getInteger(R.integer.INT_DPC_NO_DISPLAY_INTERFACE))
            errorString = resources.getString(R.string.DPC_NO_DISPLAY_INTERFACE);
        else if (id == resources.getInteger(R.integer.INT_DPC_NO_DISPLAY_DEVICE))
            errorString = resources.getString(R.string.DPC_NO_DISPLAY_DEVICE);
        else if (id == resources.getInteger(R.integer.INT_DPC_OUT_OF_VIDEO_MEM))
            errorString = resources.getString(R.string.DPC_OUT_OF_VIDEO_MEM);
        else if (id == resources.getInteger(R.integer.INT_DPC_UNSUPPORTED_DISPLAY_RESOLUTION))
            errorString = resources.getString(R.string.DPC_UNSUPPORTED_DISPLAY_RESOLUTION);
        else if (id == resources.getInteger(R.integer.INT_DPC_NO_DIRECT_SOUND))
            errorString = resources.getString(R.string.DPC_NO_DIRECT_SOUND);
        else if (id == resources.getInteger(R.integer.INT_DPC_SET_COOPERATIVE_LEVEL_FAILED))
            errorString = resources.getString(R.string.DPC_SET_COOPERATIVE_LEVEL_FAILED);
        else if (id == resources.getInteger(R.integer.INT_DPC_NO_AC3_FILTER))
            errorString = resources.getString(R.string.DPC_NO_AC3_FILTER);
        else if (id == resources.getInteger(R.integer.INT_DPC_NEED_QUICKTIME))
            errorString = resources.getString(R.string.DPC_NEED_QUICKTIME);
        else if (id == resources.getInteger(R.integer.INT_DPC_VIDEO_DECRYPTER_NOT_READY))
            errorString = resources.getString(R.string.DPC_VIDEO_DECRYPTER_NOT_READY);
        else if (id == resources.getInteger(R.integer.INT_DPC_VIDEO_DECRYPTER_CANT_DECRYPT))
            errorString = resources.getString(R.string.DPC_VIDEO_DECRYPTER_CANT_DECRYPT);
        else if (id == resources.getInteger(R.integer.INT_DPC_VIDEO_DECRYPTER_NOT_INITIALIZED))
            errorString = resources.getString(R.string.DPC_VIDEO_DECRYPTER_NOT_INITIALIZED);
        else if (id == resources.getInteger(R.integer.INT_DPC_VIDEO_DECRYPTER_INVALID_PARAMETERS))
            errorString = resources.getString(R.string.DPC_VIDEO_DECRYPTER_INVALID_PARAMETERS);
        else if (id == resources.getInteger(R.integer.INT_DPC_NO_HEVC_FILTER))
            errorString = resources.getString(R.string.DPC_NO_HEVC_FILTER);
        else if (id == resources.getInteger(R.integer.INT_DPC_CANT_OPEN_INPUT))
            errorString = resources.getString(R.string.DPC_CANT_OPEN_INPUT);
        else if (id == resources.getInteger(R.integer.INT_DPC_UNSUPPORTED_CONTAINER))
            errorString = resources.getString(R.string.DPC_UNSUPPORTED_CONTAINER);
        else if (id == resources.getInteger(R.integer.INT_DPC_UNSUPPORTED_VIDEO))
            errorString = resources.getString(R.string.DPC_UNSUPPORTED_VIDEO);
        else if (id == resources.getInteger(R.integer.INT_DPC_UNSUPPORTED_AUDIO))
            errorString = resources.getString(R.string.DPC_UNSUPPORTED_AUDIO);
        else if (id == resources.getInteger(R.integer.INT_DPC_UNSUPPORTED_SUBTITLE))
            errorString = resources.getString(R.string.DPC_UNSUPPORTED_SUBTITLE);
        else if (id == resources.getInteger(R.integer.INT_DPC_UNSUPPORTED_RESOLUTION))
            errorString = resources.getString(R.string.DPC_UNSUPPORTED_RESOLUTION);
        else if (id == resources.getInteger(R.integer.INT_DPC_UNSUPPORTED_FRAMERATE))
            errorString = resources.getString(R.string.DPC_UNSUPPORTED_FRAMERATE);
        else if (id == resources.getInteger(R.integer.INT_DPC_NOT_INITIALIZED))
            errorString = resources.getString(R.string.DPC_NOT_INITIALIZED);
        else if (id == resources.getInteger(R.integer.INT_DPC_INVALID_PARAM))
            errorString = resources.getString(R.string.DPC_INVALID_PARAM);
        else if (id == resources.getInteger(R.integer.INT_DPC_INVALID_REQUEST))
            errorString = resources.getString(R.string.DPC_INVALID_REQUEST);
        else if (id == resources.getInteger(R.integer.INT_DPC_DRM_AUTH_FAILED))
            errorString = resources.getString(R.string.DPC_DRM_AUTH_FAILED);
        else if (id == resources.getInteger(R.integer.INT_DPC_NOT_ENOUGH_DATA))
            errorString = resources.getString(R.string.DPC_NOT_ENOUGH_DATA);
        else if (id == resources.getInteger(R.integer.INT_DPC_NOT_READY))
            errorString = resources.getString(R.string.DPC_NOT_READY);
        else if (id == resources.getInteger(R.integer.INT_DPC_BAD_DATA))
            errorString = resources.getString(R.string.DPC_BAD_DATA);
        else if (id == resources.getInteger(R.integer.INT_DPC_NO_VIDEO_TRACK))
            errorString = resources.getString(R.string.DPC_NO_VIDEO_TRACK);
        else if (id == resources.getInteger(R.integer.INT_DPC_CANT_CONVERT_URI))
            errorString = resources.getString(R.string.DPC_CANT_CONVERT_URI);

        // Resources.getString throws rather than returning null for a missing string id, so the
        // result is either one resource string or the literal fallback.
        return errorString;
    }

    /**
     * Maps DSAS codes to the numbered DSAS_ERR strings. Unlike the DPC lookup, only the first five
     * tests form an else-if chain. The tests after them run on every call, so every id costs all
     * of those later lookups even after a match.
     */
    public static String getDPSErrorStringForId(Resources resources, int id) {
        // Same literal fallback as the DPC lookup; it is returned when neither the chain nor any
        // later test matches.
        String errorString = "Unknown error";

        // The string resources are numbered rather than named after the error, so the pairing
        // between each INT_DSAS_ERR_* code and its DSAS_ERR_n text is fixed only by these lines.
        // Changing either side means checking the matching line here.
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_FAILURE))
            errorString = resources.getString(R.string.DSAS_ERR_1);
        else if (id == resources.getInteger(R.integer.INT_DSAS_ERR_INVALID_ARG))
            errorString = resources.getString(R.string.DSAS_ERR_2);
        else if (id == resources.getInteger(R.integer.INT_DSAS_ERR_INVALID_REQUEST))
            errorString = resources.getString(R.string.DSAS_ERR_3);
        else if (id == resources.getInteger(R.integer.INT_DSAS_ERR_INVALID_STATE))
            errorString = resources.getString(R.string.DSAS_ERR_4);
        else if (id == resources.getInteger(R.integer.INT_DSAS_ERR_INSUFFICIENT_MEM))
            errorString = resources.getString(R.string.DSAS_ERR_5);

        // Each remaining check is independent; a later match overrides an earlier one
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_OUT_OF_RANGE))
            errorString = resources.getString(R.string.DSAS_ERR_6);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_NOT_READY))
            errorString = resources.getString(R.string.DSAS_ERR_7);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_ABORTED))
            errorString = resources.getString(R.string.DSAS_ERR_8);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_EOF))
            errorString = resources.getString(R.string.DSAS_ERR_9);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_DCF_FAILURE))
            errorString = resources.getString(R.string.DSAS_ERR_10);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_NOT_IMPLEMENTED))
            errorString = resources.getString(R.string.DSAS_ERR_11);
        // The two HTTP codes are distinct resources compared by exact value, so an id matches only
        // if it equals one stored value, not a whole status range.
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_HTTP_4XX))
            errorString = resources.getString(R.string.DSAS_ERR_12);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_HTTP_5XX))
            errorString = resources.getString(R.string.DSAS_ERR_13);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_TIMEOUT))
            errorString = resources.getString(R.string.DSAS_ERR_14);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_SOURCE_NOTFOUND))
            errorString = resources.getString(R.string.DSAS_ERR_15);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_NETWORK_CABLE_UNPLUGGED))
            errorString = resources.getString(R.string.DSAS_ERR_16);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_NETWORK_INTERFACE_DISABLED))
            errorString = resources.getString(R.string.DSAS_ERR_17);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_BUFFER_FULL))
            errorString = resources.getString(R.string.DSAS_ERR_18);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_DCF_SERVER_ABORT))
            errorString = resources.getString(R.string.DSAS_ERR_19);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_DCF_BROKEN_CONNECTIVITY))
            errorString = resources.getString(R.string.DSAS_ERR_20);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_DCF_OVS_SERVICE_FAILURE))
            errorString = resources.getString(R.string.DSAS_ERR_21);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_HTTP_INVALID_RESPONSE))
            errorString = resources.getString(R.string.DSAS_ERR_22);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_UNSUPPORTED_CODEC))
            errorString = resources.getString(R.string.DSAS_ERR_23);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_DCF_OVS_APP_UPDATE_REQURED))
            errorString = resources.getString(R.string.DSAS_ERR_24);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_DCF_OVS_REG_REQ_CONFIRM))
            errorString = resources.getString(R.string.DSAS_ERR_25);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_DCF_OVS_REG_MUST_DEREGISTER))
            errorString = resources.getString(R.string.DSAS_ERR_26);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_DCF_OVS_NO_SECURE_CONNECT))
            errorString = resources.getString(R.string.DSAS_ERR_27);
        // REQUEST_ABORTED uses DSAS_ERR_28, while the rental and license codes below use
        // DSAS_ERR_30 to DSAS_ERR_32. Keep that pairing in mind when adding a code here.
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_REQUEST_ABORTED))
            errorString = resources.getString(R.string.DSAS_ERR_28);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_RENTAL_EXPIRED))
            errorString = resources.getString(R.string.DSAS_ERR_30);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_RENTAL_INVALID))
            errorString = resources.getString(R.string.DSAS_ERR_31);
        if (id == resources.getInteger(R.integer.INT_DSAS_ERR_LICENSE_NOT_EXIST))
            errorString = resources.getString(R.string.DSAS_ERR_32);

        // If id matched nothing, the literal fallback set at the start of the method comes back
        // unchanged.
        return errorString;
    }

    /**
     * Turns an exception message into display text when the message is a decimal engine error
     * code; any other message is passed through as is.
     */
    public static String getExceptionStringForId(Resources resources, String sErrorMessage){
        // Starting from the message itself means a numeric message with no matching resource, such
        // as "42" when no resource holds 42, is returned unchanged rather than replaced by a
        // generic text.
        String errorString = sErrorMessage;

        try {
            // Integer.parseInt accepts only an optional sign and decimal digits. "-3" parses,
            // while " 3", "3.0" or a null message throw NumberFormatException and take the catch
            // path.
            int errorId = Integer.parseInt(sErrorMessage);

            // Same first-match chain as the DPC lookup. The rooted-device code is the one entry
            // whose text comes from a message_ resource instead of a matching ERROR_ name.
            if (errorId == resources.getInteger(R.integer.INT_ERROR_ENGINE_NOT_INITIALIZED))
                errorString = resources.getString(R.string.ERROR_ENGINE_NOT_INITIALIZED);
            else if (errorId == resources.getInteger(R.integer.INT_ERROR_ENGINE_ALREADY_INITIALIZED))
                errorString = resources.getString(R.string.ERROR_ENGINE_ALREADY_INITIALIZED);
            else if (errorId == resources.getInteger(R.integer.INT_ERROR_MEDIA_PLAYER_NOT_FOUND))
                errorString = resources.getString(R.string.ERROR_MEDIA_PLAYER_NOT_FOUND);
            else if (errorId == resources.getInteger(R.integer.INT_ERROR_OUT_OF_MEMORY))
                errorString = resources.getString(R.string.ERROR_OUT_OF_MEMORY);
            else if (errorId == resources.getInteger(R.integer.INT_ERROR_ROOTED_DEVICE_FOUND))
                errorString = resources.getString(R.string.message_rooted_device);

        } catch (NumberFormatException nfe) {
            // A non-numeric message is returned as given; for a null message this returns null.
            return errorString;
        }

        // Reached only for messages that parsed as integers, whether or not one of the five codes
        // matched.
        return errorString;
    }

}
