/*
 * Holds the online-users filter as four fields with defaults, read and written through plain
 * accessors.
 */
package com.obsalio.chatenglish.model;

/**
 * The online-users filter, saved as JSON. Blank gender and location mean any; level is the lowest
 * level index (0 to 4); maxResult 0 means no limit.
 */
public class FilterFriend {
    private String gender = "";
    private String location = "";
    private int level = 0;
    private int maxResult = 0;

    public String getGender() {
        // Null reads as blank, which the filter treats as any gender, so a null from setGender or
        // from parsed JSON is harmless here; getLocation has no such guard and can return null.
        return gender == null ? "" : gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMaxResult() {
        return maxResult;
    }

    public void setMaxResult(int maxResult) {
        this.maxResult = maxResult;
    }
}
