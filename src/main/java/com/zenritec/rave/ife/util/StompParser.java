/*
 * Parses a STOMP frame into a StompMessage, where the frame's line breaks arrive as a backslash
 * followed by n rather than as real newlines. Header lines are split on that escape, and the known
 * header names are copied into fields. The body after the first escaped blank line is decoded by
 * Jackson in two passes.
 */
package com.zenritec.rave.ife.util;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.model.StompMessage;
import com.zenritec.rave.ife.model.StompMessageBody;

import java.io.IOException;

import com.zenritec.rave.ife.logging.Logger;

public class StompParser {
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * A null input throws at split, outside the try, so the exception reaches the caller.
     */
    public static StompMessage parse(String from) {
        StompMessage stompMessage = new StompMessage();
        // In Java source this regex matches a literal backslash, n, backslash, n, so only escaped
        // blank lines split the frame, never real newlines.
        String[] bodies = from.split("\\\\n\\\\n");
        String frame = bodies[0];

        String[] headers = frame.split("\\\\n");
        // Drops the first three characters of the first line. A first line shorter than three
        // characters throws StringIndexOutOfBoundsException, which is not caught.
        stompMessage.command = headers[0].substring(3);

        for (int i = 1; i < headers.length; i++) {
            String header = headers[i];
            // Splitting on every colon keeps only the text before a second colon. Example:
            // "destination:/a:b" stores "/a". A header with no colon fails at split[1] outside the
            // try, and a non-numeric content-length throws NumberFormatException. Unknown header
            // names are skipped.
            String[] split = header.split(":");
            switch (split[0]) {
                case "message-id":
                    stompMessage.messageId = split[1];
                    break;
                case "version":
                    stompMessage.version = split[1];
                    break;
                case "subscription":
                    stompMessage.subscription = split[1];
                    break;
                case "destination":
                    stompMessage.destination = split[1];
                    break;
                case "content-type":
                    stompMessage.contentType = split[1];
                    break;
                case "content-length":
                    stompMessage.contentLength = Integer.parseInt(split[1]);
                    break;
                case "heart-beat":
                    stompMessage.heartBeat = split[1];
                    break;
                case "receipt-id":
                    stompMessage.receiptId = split[1];
                    break;
                case "message":
                    stompMessage.message = split[1];
                    break;
            }
        }

        try {
            // Drops the last eight characters and undoes the escaping of the frame's JSON string
            // before Jackson reads the JSON. A missing body or bad JSON is logged and leaves body
            // null.
            String body = bodies[1].substring(0, bodies[1].length() - 8);
            if (!TextUtils.isEmpty(body)) {
                // Wrapping the text in quotes and reading it as a JSON string turns escapes such
                // as \" into real characters. Example: {\"a\":1} becomes {"a":1}. The second read
                // then maps that text to StompMessageBody.
                body = objectMapper.readValue("\"" + body + "\"", String.class);
                stompMessage.body = objectMapper.readValue(body, StompMessageBody.class);
            }
        } catch (NullPointerException | IOException | ArrayIndexOutOfBoundsException e) {
            Logger.error(e, "stomp message parsing exception: ");
        }
        Logger.debug("body: %s", stompMessage.body);

        return stompMessage;
    }

}
