/*
 * Holds app settings in the "SETTING_PREFS" file through PrefsBase: font size, keyboard height, a
 * last-view timestamp, and flags for online status, ad purchase, level setup, new-message
 * notification and message sound. Setters write through with apply(), and getters fall back to
 * fixed defaults.
 */
package app.prefs;

import android.content.Context;

public class SettingPrefs extends PrefsBase {
    private SettingPrefs(Context context) {
        super(context);
        this.prefsName = "SETTING_PREFS";
    }

    /**
     * Like DataPrefs, returns a new wrapper per call over the same named file.
     */
    public static SettingPrefs getInstance(Context context) {
        return new SettingPrefs(context);
    }

    public int getFontSize() {
        // Returns 0 until setFontSize stores a value; keyboard height and the last-view time
        // behave the same way.
        return this.getInt("font_size", 0);
    }

    public int getKeyboardHeight() {
        return this.getInt("height_keyboard", 0);
    }

    public long getTimeViewBefore() {
        return this.getLong("time_view_before", 0L);
    }

    public boolean isOnline() {
        // Online, new-message notification and message sound default to true; the purchase and
        // level flags default to false.
        return this.getBoolean("set_online", true);
    }

    public boolean isPurchasedAds() {
        // AdsManager reads this flag both before loading a banner and again in its load callbacks
        // to keep banners hidden.
        return this.getBoolean("purchased_ads", false);
    }

    public boolean isSettingLevel() {
        return this.getBoolean("setting_level", false);
    }

    public boolean isNotifyNewMessage() {
        return this.getBoolean("notify_new_message", true);
    }

    public boolean isSoundMessage() {
        return this.getBoolean("sound_message", true);
    }

    public void setFontSize(int fontSize) {
        this.putInt("font_size", fontSize);
    }

    public void setKeyboardHeight(int height) {
        this.putInt("height_keyboard", height);
    }

    public void setPurchasedAds(boolean purchasedAds) {
        this.putBoolean("purchased_ads", purchasedAds);
    }

    public void setNotifyNewMessage(boolean notifyNewMessage) {
        this.putBoolean("notify_new_message", notifyNewMessage);
    }

    public void setOnline(boolean online) {
        this.putBoolean("set_online", online);
    }

    public void setSettingLevel(boolean settingLevel) {
        this.putBoolean("setting_level", settingLevel);
    }

    public void setSoundMessage(boolean soundMessage) {
        this.putBoolean("sound_message", soundMessage);
    }

    public void setTimeViewBefore(long time) {
        this.putLong("time_view_before", time);
    }

}
