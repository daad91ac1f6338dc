/*
 * Lists recent conversations from the local message database and marks friends who are currently
 * online. The list is rebuilt on resume and whenever a "MESSAGE_RECEIVER" broadcast arrives while
 * the fragment is resumed. Online changes update the flags on the rows already shown without
 * reading the database again. Tapping a row looks up the friend's current details and then opens
 * the chat; a long press offers to delete the conversation.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import app.db.MessageDbHelper;
import app.api2.UserInfoRequest;
import app.util.AppLog;

import com.android.volley.VolleyError;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.adapter.AdapterRecent;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.model.RecentMessage;

import java.util.ArrayList;

public class FragmentRecent extends OnlineAwareFragment {
    @BindView(R.id.recycler_view_recent)
    RecyclerView recyclerViewRecent;

    private AdapterRecent adapter;

    /**
     * Registered in onResume and unregistered in onPause, so it reloads only while the fragment is
     * resumed. Exceptions are swallowed so a failed reload does not escape onReceive.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                reloadRecent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Deletes every stored message with that friend, then reloads the list so the row disappears.
     */
    private void removeConversation(RecentMessage message) {
        int friendId = message.getFriendId();

        MessageDbHelper.getInstance(getContext())
                .deleteMessagesByFriend(friendId);

        reloadRecent();
    }

    @Override
    protected void initViews(View view) {
    }

    public static FragmentRecent newInstance() {
        return new FragmentRecent();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recent;
    }

    /**
     * Prefers the user fetched from the server and falls back to the partial user built from the
     * message; errors while opening the chat are only logged.
     */
    private void openChatAfterLookup(PublicUser publicUser, ProgressDialog dialog, PublicUser user) {
        try {
            dialog.dismiss();
            if (user != null) {
                activity.showFragment(FragmentChat.newInstance(user), true);
            } else {
                activity.showFragment(FragmentChat.newInstance(publicUser), true);
            }
        } catch (Exception e) {
            AppLog.logDebug(getLogTag(), "Cannot open the chat: " + e);
        }
    }

    /**
     * A failed lookup still opens the chat, using only the id, avatar and name taken from the
     * message.
     */
    private void onLookupFailed(PublicUser publicUser, ProgressDialog dialog, VolleyError volleyError) {
        try {
            dialog.dismiss();
            activity.showFragment(FragmentChat.newInstance(publicUser), true);
        } catch (Exception e) {
            AppLog.logDebug(getLogTag(), "Cannot open the chat: " + e);
        }
    }

    /**
     * The progress dialog stays up while UserInfoRequest runs, and both callbacks dismiss it.
     * publicUser is the fallback built from the row's own fields.
     */
    private void onRecentClicked(int position) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.show();
        RecentMessage message = adapter.getMessage(position);

        PublicUser publicUser = new PublicUser();

        publicUser.id = message.getFriendId();
        publicUser.avatar = message.getAvatar();
        publicUser.displayName = message.getFriendName();

        new UserInfoRequest(getContext(), loginData.getToken(), message.getFriendId())
                .execute(user -> {
                    openChatAfterLookup(publicUser, dialog, user);
                }, error -> {
                    onLookupFailed(publicUser, dialog, error);
                });
    }

    private void onDeleteConfirmed(int position, DialogInterface dialogInterface, int i) {
        // which is the index of the chosen menu item; index 0 is the only item, "Delete
        // conversation".
        if (i == 0) {
            removeConversation(adapter.getMessage(position));
        }
    }

    /**
     * Rebuilds the whole list from the database on each call and rewrites the preview text for
     * display.
     */
    private void reloadRecent() {
        AppLog.logInfo("FragmentRecent", "Update from itself");
        SparseArray<String> onlineFriends = activity.getOnlineUsers();

        ArrayList<RecentMessage> messages = MessageDbHelper.getInstance(getContext())
                .getRecentMessages(loginData.getUser().id);


        for (RecentMessage msg : messages) {
            // When the sender is the friend, only audio attachments are relabelled, for example "»
            // <friend name> sent an attachment"; a plain text message stays as stored.
            if (msg.getFromId() == msg.getFriendId()) {
                if (msg.getMessage().startsWith("metadata_audio:")) {
                    msg.setMessage("» " + msg.getFriendName() + " sent an attachment");
                }
            } else {
                // Own messages get a prefix; for example, "hi" becomes "You: hi", and an audio
                // attachment becomes "» You sent an attachment".
                if (msg.getMessage().startsWith("metadata_audio:")) {
                    msg.setMessage("» You sent an attachment");
                } else {
                    msg.setMessage("You: " + msg.getMessage());
                }
            }


            // A friend counts as online when their id is a key in the activity's online-user map.
            msg.isOnlineUser = onlineFriends.indexOfKey(msg.getFriendId()) >= 0;
        }

        // Clearing before adding replaces the old rows instead of appending duplicates.
        adapter.clearMessages();
        adapter.addMessages(messages);
        adapter.notifyDataSetChanged();
    }

    private void showDeleteMenu(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        String items[] = new String[]{"Delete conversation"};
        builder.setItems(items, (dialog, which) -> onDeleteConfirmed(position, dialog, which));
        builder.show();
    }

    @Override
    protected void onFragmentReady() {
        super.onFragmentReady();
        // The adapter starts empty; reloadRecent fills it.
        adapter = new AdapterRecent(getContext(), new ArrayList<>());
        recyclerViewRecent.setAdapter(adapter);

        adapter.setItemClickListener(this::onRecentClicked);

        adapter.setLongClickListener(this::showDeleteMenu);


    }

    /**
     * Updates the online flags on the rows already shown, without reading the database again. A
     * null adapter means the list is not set up yet, so the update is only logged.
     */
    @Override
    protected void onOnlineChange() {
        AppLog.logInfo("FragmentRecent", "Update online status from receiver");
        if (adapter != null) {
            if (adapter.getMessages() != null) {
                SparseArray<String> onlineFriends = activity.getOnlineUsers();
                for (RecentMessage msg : adapter.getMessages()) {
                    msg.isOnlineUser = onlineFriends.indexOfKey(msg.getFriendId()) >= 0;
                }
            }

            adapter.notifyDataSetChanged();
        } else {
            AppLog.logInfo("FragmentRecent", "Adapter null");

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before reloading means a broadcast sent after this point also triggers a
        // reload.
        activity.registerReceiver(receiver, new IntentFilter("MESSAGE_RECEIVER"));

        reloadRecent();
    }
}
