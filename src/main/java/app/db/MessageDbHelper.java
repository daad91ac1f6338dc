/*
 * Keeps chat messages in a local SQLite file copied from a bundled asset. One messages table
 * stores both sides of every conversation for each signed-in user. A single shared instance holds
 * one open handle in a field, and each insert, delete and query first calls openDatabase, which
 * reopens the file if close() released it. addMessage records the friend id so that getMessages
 * can filter one conversation and getRecentMessages can take the newest row per friend.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppLog;

import com.obsalio.chatenglish.model.ChatMessage;
import com.obsalio.chatenglish.model.RecentMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageDbHelper extends SQLiteOpenHelper {
    /**
     * One name for both the bundled asset and the on-device database file.
     */
    public static String dbName = "message.sqlite";
    /**
     * Static and set in the constructor, so it is null until a helper has been built.
     */
    public static String dbPath;
    private static MessageDbHelper instance;
    /**
     * Handle opened directly by path; null until openDatabase runs and again after close().
     */
    public SQLiteDatabase database;
    private final Context context;
    /**
     * This column order fixes the cursor indexes read in getMessages: 0 is from_id through 4,
     * which is time.
     */
    private final String[] messageColumns;
    
    public MessageDbHelper(Context context) {
        super(context, MessageDbHelper.dbName, null, 1);
        this.messageColumns = new String[] { "from_id", "message", "name", "avatar", "time" };
        MessageDbHelper.dbPath = context.getDatabasePath(MessageDbHelper.dbName).getAbsolutePath();
        this.context = context;
        // On first run the asset is copied, opened and given the messages table. The copied file
        // must not already contain that table, since onCreate issues a plain create table. If the
        // file exists, it is opened here; the reads below open it again after close().
        if (!this.databaseExists()) {
            AppLog.logInfo("DbHandler", " Database is not exist");
            try {
                this.copyDatabaseFromAssets();
                this.openDatabase();
                this.onCreate(this.database);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                // a partial copy is not left behind to pass for the database on the next start
                new File(MessageDbHelper.dbPath).delete();
                return;
            }
        }
        AppLog.logInfo("DbHandler", " Database is exist");
        this.openDatabase();
    }
    
    /**
     * Checks only that the file exists, not that it holds the messages table.
     */
    private boolean databaseExists() {
        try {
            return new File(MessageDbHelper.dbPath).exists();
        }
        catch (SQLiteException ex) {
            System.out.println("Database doesn't exist");
            return false;
        }
    }
    
    /**
     * Lazily makes one shared helper from the first caller's Context; Contexts passed later are
     * ignored.
     */
    public static MessageDbHelper getInstance(final Context context) {
        if (MessageDbHelper.instance == null) {
            MessageDbHelper.instance = new MessageDbHelper(context);
        }
        return MessageDbHelper.instance;
    }
    
    /**
     * Copies the asset byte for byte to dbPath in 1024-byte chunks until read reports no more
     * data; an existing file at that path is overwritten.
     */
    private void copyDatabaseFromAssets() throws IOException {
        final InputStream input = this.context.getAssets().open(MessageDbHelper.dbName);
        final FileOutputStream fileOutputStream = new FileOutputStream(MessageDbHelper.dbPath);
        final byte[] buffer = new byte[1024];
        while (true) {
            final int read = input.read(buffer);
            if (read <= 0) {
                break;
            }
            fileOutputStream.write(buffer, 0, read);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        input.close();
    }
    
    /**
     * Opens the database if it is not open yet.
     */
    public void addMessage(final ChatMessage chatMessage, final int currentId, final String friendName, final String friendAvatar) {
        this.openDatabase();
        AppLog.logInfo("DbHandler", "Add message time " + chatMessage.getTimeStamp());
        final ContentValues contentValues = new ContentValues();
        // from_id comes from the message's own id, which getMessages later compares with friendId.
        contentValues.put("from_id", chatMessage.getId());
        contentValues.put("to_id", chatMessage.getToId());
        contentValues.put("current_id", currentId);
        // the friend is whichever side of the message is not the current user
        contentValues.put("friend_id", currentId == chatMessage.getToId() ? chatMessage.getId() : chatMessage.getToId());
        contentValues.put("name", chatMessage.getName());
        contentValues.put("avatar", chatMessage.getAvatar());
        contentValues.put("message", chatMessage.getMessage());
        contentValues.put("name_friend", friendName);
        contentValues.put("avatar_friend", friendAvatar);
        contentValues.put("time", chatMessage.getTimeStamp());
        // id is AUTOINCREMENT, so each new row gets a larger id than earlier ones, which
        // getRecentMessages relies on to find the newest row.
        this.database.insert("messages", null, contentValues);
    }
    
    @Override
    public synchronized void close() {
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
        super.close();
    }
    
    /**
     * It deletes rows with this friend_id for every current_id, and errors are only logged.
     */
    public void deleteMessagesByFriend(final int friendId) {
        try {
            this.openDatabase();
            this.database.delete("messages", "friend_id=" + friendId, null);
        }
        catch (Exception ex) {
            AppLog.logDebug("DbHandler", "Cannot delete");
        }
    }
    
    /**
     * For example, currentId 7 and friendId 3 give "current_id
     * = 7 AND ( from_id=3 OR to_id=3)". Rows come back with no ORDER BY, and none found gives an
     * empty list.
     */
    public ArrayList<ChatMessage> getMessages(final int friendId, final int currentId) {
        final ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        final String condition = "current_id = " + currentId + " AND ( from_id=" + friendId + " OR to_id=" + friendId + ")";
        AppLog.logInfo("DbHandler", "condition:" + condition);
        this.openDatabase();
        final Cursor query = this.database.query("messages", this.messageColumns, condition, null, null, null, null);
        // An empty result leaves the cursor after the last row at once, so the loop body never
        // runs.
        query.moveToFirst();
        while (!query.isAfterLast()) {
            final ChatMessage message = new ChatMessage();
            // The first column, from_id, becomes the message id.
            message.setId(query.getInt(0));
            message.setMessage(query.getString(1));
            message.setName(query.getString(2));
            message.setAvatar(query.getString(3));
            message.setTimeStamp(query.getLong(4));
            list.add(message);
            query.moveToNext();
        }
        query.close();
        return list;
    }
    
    // latest message of every conversation of the given user
    public ArrayList<RecentMessage> getRecentMessages(final int currentId) {
        final ArrayList<RecentMessage> list = new ArrayList<RecentMessage>();
        // The inner query takes, for this user, the largest id per friend_id, and the join keeps
        // just that row. Example: rows 4 and 9 for friend 3 yield only row 9. There is no outer
        // ORDER BY, so list order is whatever SQLite returns.
        final String sql = "select tt.friend_id, tt.from_id,  tt.message,tt.name_friend, tt.avatar_friend, tt.time FROM messages tt     INNER JOIN     (SELECT friend_id, MAX(id) AS MAX_ID    FROM messages   WHERE current_id=" + currentId + "    GROUP BY friend_id ORDER BY id DESC) groupedtt   ON tt.friend_id = groupedtt.friend_id   AND tt.id = groupedtt.MAX_ID";
        AppLog.logInfo("DbHandler", "query:" + sql);
        this.openDatabase();
        final Cursor rawQuery = this.database.rawQuery(sql, null);
        rawQuery.moveToFirst();
        while (!rawQuery.isAfterLast()) {
            final RecentMessage message = new RecentMessage();
            // Indexes follow the select list: friend_id, from_id, message, name_friend,
            // avatar_friend, time.
            message.setFriendId(rawQuery.getInt(0));
            message.setFromId(rawQuery.getInt(1));
            message.setMessage(rawQuery.getString(2));
            message.setFriendName(rawQuery.getString(3));
            message.setAvatar(rawQuery.getString(4));
            message.setTimeStamp(rawQuery.getLong(5));
            list.add(message);
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return list;
    }
    
    /**
     * Creates the messages table; the constructor calls it directly right after the asset copy.
     */
    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        AppLog.logInfo("DbHandler", "Create database");
        // current_id and friend_id let one table hold every account's conversations side by side.
        sqLiteDatabase.execSQL("create table messages (id integer primary key AUTOINCREMENT,time integer, current_id integer, friend_id integer, from_id integer, to_id integer ,name text,avatar text, message text, name_friend text, avatar_friend text)");
    }
    
    /**
     * Drops the table and recreates it empty, so stored messages are lost on a version change.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS messages");
        this.onCreate(sqLiteDatabase);
    }
    
    /**
     * Without CREATE_IF_NECESSARY, the file at dbPath must already exist when this opens it
     * read-write.
     */
    public void openDatabase() {
        if (this.database == null) {
            // Opens only once.
            this.database = SQLiteDatabase.openDatabase(MessageDbHelper.dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }
}
