/*
 * Wraps one SharedPreferences file for subclasses, which set prefsName and then read and write
 * typed values through the protected get and put helpers. The file is opened on first use and kept
 * in a field for every later call.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsBase {
    /**
     * Assigned by subclass constructors only after super() returns, which is why this constructor
     * does not open the file.
     */
    protected String prefsName;
    private SharedPreferences prefs;
    private final Context context;

    public PrefsBase(Context context) {
        this.context = context;
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return this.getPrefs().getBoolean(key, defaultValue);
    }

    protected int getInt(String key, int defaultValue) {
        return this.getPrefs().getInt(key, defaultValue);
    }

    protected long getLong(String key, long defaultValue) {
        return this.getPrefs().getLong(key, defaultValue);
    }

    protected SharedPreferences getPrefs() {
        // Opening lazily is what lets prefsName be set first; opening any earlier would use a name
        // not yet assigned.
        if (this.prefs == null) {
            this.prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        }
        return this.prefs;
    }

    protected String getString(String key, String defaultValue) {
        return this.getPrefs().getString(key, defaultValue);
    }
    protected void putBoolean(String key, boolean value) {
        // Each put takes its own editor and calls apply(), which updates the in-memory values at
        // once and writes to disk in the background, so a following get already sees the new
        // value.
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    protected void putInt(String key, int value) {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    protected void putLong(String key, long value) {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }
}
