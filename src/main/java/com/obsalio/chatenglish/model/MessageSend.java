/*
 * Outgoing message body with setters only. Nothing here reads the fields back, so only whatever
 * turns the object into JSON reads them, and timeStamp is a String, unlike ChatMessage's long.
 */
package com.obsalio.chatenglish.model;

/**
 * The message body sent to the server, as JSON.
 */
public class MessageSend {
    private int fromId;
    private int toId;
    private String message;
    private String timeStamp;

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
