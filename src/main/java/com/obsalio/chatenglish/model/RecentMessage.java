/*
 * Holds one row of the recent conversations list: friend id, name and avatar, plus the latest
 * message with its sender id and time, all through plain accessors.
 */
package com.obsalio.chatenglish.model;

/**
 * The latest message of one conversation, as the recent list shows it.
 */
public class RecentMessage {
    private int friendId;
    private int fromId;
    private String message;
    private String friendName;
    private String avatar;
    /**
     * A long, like ChatMessage's time stamp, so a value copies across without conversion.
     */
    private long timeStamp;
    /**
     * Public with no getter or setter, unlike the other fields, so code sets and reads it
     * directly.
     */
    public boolean isOnlineUser;

    public int getFriendId() {
        return friendId;
    }

    public void setFriendId(int friendId) {
        this.friendId = friendId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
