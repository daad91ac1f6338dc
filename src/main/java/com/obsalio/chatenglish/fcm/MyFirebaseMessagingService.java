/*
 * Receives every Firebase push for the app and routes it by sender. A push from the "online" topic
 * only raises a SERVER_SEND broadcast, and only when it carries an isMaintain key and a user is
 * logged in. Any other push is read as a ChatMessage from its "data" field and dropped if
 * UserRelation blocks it. Otherwise it is stored with the local arrival time and marked unread,
 * then broadcast as MESSAGE_RECEIVER and, while no chat screen is open, posted as a notification
 * through FcmUtils.
 */
package com.obsalio.chatenglish.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import app.db.MessageDbHelper;
import app.api.UserManager;
import app.api.UserRelation;
import app.prefs.DataPrefs;
import app.util.AppLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obsalio.chatenglish.activity.fragment.FragmentChat;
import com.obsalio.chatenglish.model.ChatMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.logVerbose("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getFrom().equals("/topics/online")) {
            AppLog.logInfo("MyFirebaseMsgService", "Receiver online from server");
            if (UserManager.getInstance(this).isLoggedIn(this)) {
                try {
                    if (remoteMessage.getData().containsKey("isMaintain")) {
                        Intent intent = new Intent("SERVER_SEND");
                        // setPackage limits delivery to receivers inside this app.
                        intent.setPackage(getPackageName());
                        intent.putExtra("server_send", 0);
                        sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        Gson gson = new Gson();
        ChatMessage msg = gson.fromJson(remoteMessage.getData().get("data"), ChatMessage.class);
        // A push without it (a plain notification message) is no chat message.
        if (msg == null) {
            return;
        }

        if (UserRelation.create(this).isBlockedId(msg.getToId(), msg.getId())){
            AppLog.logInfo("MyFirebaseMsgService", "User block message");
            return;
        }

        // Replaces any time the sender supplied, so the stored and notified time is this device's
        // arrival time.
        msg.setTimeStamp(System.currentTimeMillis());
        // Storing and marking unread happen before the recipient check below, so a message for
        // another user id is saved but neither broadcast nor notified.
        MessageDbHelper.getInstance(this).addMessage(msg, msg.getToId(), msg.getName(), msg.getAvatar());
        DataPrefs.getInstance(this).setRead(msg.getId(), false);

        // Only deliver to the UI when the message is addressed to the logged-in user
        if (UserManager.getInstance(this).isLoggedIn(this)
                && UserManager.getInstance(this).getLoginData() != null
                && UserManager.getInstance(this).getLoginData().getUser().id == msg.getToId()) {
            Intent intent = new Intent("MESSAGE_RECEIVER");
            intent.setPackage(getPackageName());
            Bundle bundle = new Bundle();
            bundle.putSerializable("MESSAGE", msg);
            intent.putExtras(bundle);
            sendBroadcast(intent);

            if (!FragmentChat.isChatOpen) {
                FcmUtils.showNotification(this, msg);
            }
        }
    }
}
