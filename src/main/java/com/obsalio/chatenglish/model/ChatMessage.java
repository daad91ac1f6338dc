/*
 * Holds one chat message as private fields, each with a getter and setter and no other logic;
 * being Serializable, a message can travel as a serialized Intent or Bundle extra.
 */
package com.obsalio.chatenglish.model;

import java.io.Serializable;

/**
 * One chat message; id is the sender's id. The push payload is this class as JSON.
 */
public class ChatMessage implements Serializable {
    private int id;
    private int toId;
    private String name;
    private String avatar;
    private String message;
    /**
     * Kept as a long here, while MessageSend carries its time stamp as a String, so moving a
     * message between the two needs a conversion.
     */
    private long timeStamp;
    private boolean me;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }
}
