/*
 * Stores per-user data in the "DATA_PREFS" file through PrefsBase: a friend filter kept as Gson
 * JSON, a dictionary setting kept as a raw JSON string, and a read flag per question id. Each
 * getter falls back to a default when its key was never written.
 */
package app.prefs;

import android.content.Context;

import com.google.gson.Gson;
import app.util.StringUtils;

import com.obsalio.chatenglish.model.FilterFriend;

public class DataPrefs extends PrefsBase {
    private DataPrefs(Context context) {
        super(context);
        this.prefsName = "DATA_PREFS";
    }

    /**
     * Builds a new wrapper on every call; each one opens the same named file, so all instances see
     * the same stored values.
     */
    public static DataPrefs getInstance(Context context) {
        return new DataPrefs(context);
    }

    public FilterFriend getFilterFriend() {
        String content = this.getString("filter_content", "");
        // A missing or whitespace-only value yields an empty FilterFriend, so this getter never
        // returns null for unset data.
        if (StringUtils.isBlank(content)) {
            return new FilterFriend();
        } else {
            Gson gson = new Gson();
            return gson.fromJson(content, FilterFriend.class);
        }
    }

    public String getDictionary() {
        return this.getString("dict_translate_v2", "{\"name\":\"English - English Dictionary\",\"url\":\"https://s2.dict-server.example/dict/en_en/\"}");
    }

    public boolean isRead(int questionId) {
        // One key per question, e.g. id 42 reads "is_read_42"; a question never marked defaults to
        // false.
        return this.getBoolean("is_read_" + questionId, false);
    }

    public void setFilterFriend(FilterFriend filterFriend) {
        String content = new Gson().toJson(filterFriend);
        this.putString("filter_content", content);
    }

    public void setDictionary(String dictionary) {
        this.putString("dict_translate_v2", dictionary);
    }

    public void setRead(int questionId, boolean isRead) {
        this.putBoolean("is_read_" + questionId, isRead);
    }
}
