/*
 * Parsed STOMP frame: the command and header values as strings, the content length, the raw
 * message text and a decoded body.
 */
package com.zenritec.rave.ife.model;

public class StompMessage {

    public String            command;
    public String            subscription;
    public String            messageId;
    public String            destination;
    public String            version;
    public String            heartBeat;
    public String            contentType;
    public int               contentLength;
    public String            message;
    public String            decompressionOn;
    public StompMessageBody  body;
    public String            receiptId;
}
