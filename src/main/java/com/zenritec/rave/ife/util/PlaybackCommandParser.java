/*
 * Turns a JSON playback command string into a RemotePlaybackModel using one shared Jackson
 * ObjectMapper. Empty or unparseable input gives null instead of an exception.
 */
package com.zenritec.rave.ife.util;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.model.RemotePlaybackModel;

import java.io.IOException;
import timber.log.Timber;

/**
 * Parses Json objects from String to RemotePlaybackModel object.
 */
public class PlaybackCommandParser {
    private static ObjectMapper mapper = new ObjectMapper();

    public static RemotePlaybackModel parsePlaybackCommand(String message) {
        try {
            if (!TextUtils.isEmpty(message)) {
                return mapper.readValue(message, RemotePlaybackModel.class);
            }
        } catch (NullPointerException | IOException | ArrayIndexOutOfBoundsException ex) {
            Timber.i(ex, "Playback command message parsing exception: ");
        }
        return null;
    }
}
