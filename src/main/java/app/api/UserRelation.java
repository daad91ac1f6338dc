/*
 * Stores block and follow lists per owner id in a shared preferences file. Each list is saved as
 * Gson JSON of PublicUser under a key built from the owner id, such as list_block_5 or
 * list_follow_5. Every query and change reads the whole list, scans it comparing only the id
 * field, and writes the whole list back. Blocking someone also drops them from that owner's follow
 * list, and an entry already present is not added twice.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import app.prefs.PrefsBase;
import app.util.AppLog;
import app.util.StringUtils;

import com.obsalio.chatenglish.model.PublicUser;

import java.util.ArrayList;
import java.util.Iterator;

public class UserRelation extends PrefsBase {
    private final Gson gson;

    /**
     * Every list read and written by this class lives in the file named by prefsName.
     */
    public UserRelation(Context context) {
        super(context);
        this.prefsName = "RELATION_PREFS";
        this.gson = new GsonBuilder().create();
    }

    public static UserRelation create(final Context context) {
        return new UserRelation(context);
    }

    /**
     * The follow entry is removed before the duplicate check, so blocking an already-blocked user
     * still drops any follow of them.
     */
    public void addBlock(final int id, final PublicUser targetUser) {
        removeFollow(id, targetUser);

        if (isBlocked(id, targetUser))
            return;

        final ArrayList<PublicUser> list = getBlockList(id);
        list.add(targetUser);
        saveBlockList(id, list);
    }

    /**
     * Skips a user already followed, matched by id; whether that user is blocked is not checked
     * here.
     */
    public void addFollow(final int id, final PublicUser targetUser) {
        if (isFollowing(id, targetUser))
            return;

        final ArrayList<PublicUser> list = getFollowList(id);
        list.add(targetUser);
        saveFollowList(id, list);
    }

    /**
     * Wipes every key in this prefs file, so the lists of all owner ids go at once.
     */
    private void clearRelations() {
        final SharedPreferences.Editor edit = this.getPrefs().edit();
        edit.clear();
        edit.apply();
    }

    /**
     * A missing key reads as the default empty string; when StringUtils.isBlank accepts the stored
     * value a new empty list is returned, otherwise the JSON is parsed into PublicUser objects.
     */
    public ArrayList<PublicUser> getBlockList(final int id) {
        final String json = this.getString("list_block_" + id, "");
        return StringUtils.isBlank(json) ? new ArrayList<PublicUser>() : this.gson.<ArrayList<PublicUser>>fromJson(json, new TypeToken<ArrayList<PublicUser>>() {}.getType());
    }

    public ArrayList<PublicUser> getFollowList(final int id) {
        final String json = this.getString("list_follow_" + id, "");
        if (StringUtils.isBlank(json)) {
            return new ArrayList<PublicUser>();
        }
        // Logs the raw stored JSON for this owner on every read.
        AppLog.logInfo("UserRelation get for id=" + id, json);
        return this.gson.<ArrayList<PublicUser>>fromJson(json, new TypeToken<ArrayList<PublicUser>>() {}.getType());
    }

    /**
     * Same scan as isBlocked, but against a bare target id.
     */
    public boolean isBlockedId(final int id, final int targetId) {
        final Iterator<PublicUser> iterator = this.getBlockList(id).iterator();
        while (iterator.hasNext()) {
            if (targetId == iterator.next().id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on id only, so a PublicUser whose name or avatar has changed still counts as
     * blocked.
     */
    public boolean isBlocked(final int id, final PublicUser publicUser) {
        final Iterator<PublicUser> iterator = this.getBlockList(id).iterator();
        while (iterator.hasNext()) {
            if (publicUser.id == iterator.next().id) {
                return true;
            }
        }
        return false;
    }

    public boolean isFollowing(final int id, final PublicUser publicUser) {
        final Iterator<PublicUser> iterator = this.getFollowList(id).iterator();
        while (iterator.hasNext()) {
            if (publicUser.id == iterator.next().id) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        this.clearRelations();
    }

    /**
     * Removes only the first entry with a matching id and saves the list even when nothing
     * matched.
     */
    public void removeBlock(final int id, final PublicUser publicUser) {
        final ArrayList<PublicUser> blockList = this.getBlockList(id);
        for (int i = 0; i < blockList.size(); ++i) {
            if (blockList.get(i).id == publicUser.id) {
                blockList.remove(i);
                break;
            }
        }
        this.saveBlockList(id, blockList);
    }

    /**
     * Same removal for the follow list; addBlock calls it before adding a block.
     */
    public void removeFollow(final int id, final PublicUser publicUser) {
        final ArrayList<PublicUser> followList = this.getFollowList(id);
        for (int i = 0; i < followList.size(); ++i) {
            if (followList.get(i).id == publicUser.id) {
                followList.remove(i);
                break;
            }
        }
        this.saveFollowList(id, followList);
    }

    /**
     * Overwrites the whole stored block list for this owner.
     */
    public void saveBlockList(final int id, final ArrayList<PublicUser> list) {
        this.putString("list_block_" + id, this.gson.toJson(list));
    }

    public void saveFollowList(final int id, final ArrayList<PublicUser> list) {
        AppLog.logInfo("UserRelation set for id=" + id, this.gson.toJson(list));
        this.putString("list_follow_" + id, this.gson.toJson(list));
    }
}
