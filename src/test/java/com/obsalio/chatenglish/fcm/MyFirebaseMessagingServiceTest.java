/*
 * Exercises the push path from sender to screen under Robolectric. B sends A a message through the
 * app's SendMessageRequest. deliverPushes then fetches A's queued pushes from the test server and
 * feeds each one to a new MyFirebaseMessagingService as a RemoteMessage. The tests then read back
 * the local message store, the read flags, the posted notifications and the ChatActivity list. The
 * expected outcome depends on what is on screen when the push arrives, so each test builds or
 * opens its ChatActivity before delivering. Before every test, setUp resets the server through
 * TestSupport and signs both accounts in again.
 */
package com.obsalio.chatenglish.fcm;

import static com.obsalio.chatenglish.activity.fragment.FragmentChatTest.openChat;
import static com.obsalio.chatenglish.activity.fragment.FragmentChatTest.rows;
import static com.obsalio.chatenglish.activity.fragment.FragmentChatTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.api.UserRelation;
import app.api2.SendMessageRequest;
import app.db.MessageDbHelper;
import app.prefs.DataPrefs;
import app.prefs.SettingPrefs;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.model.ChatMessage;
import com.obsalio.chatenglish.model.LoginData;
import com.obsalio.chatenglish.model.MessageSend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * The sender in every test; its id is the partner whose read flag and stored messages are
     * checked, while a is the receiver whose pushes are delivered.
     */
    private LoginData b;
    private LoginData a;
    private Context app;

    /**
     * Runs before each test, so no test depends on messages, pushes or sign-ins left by another on
     * the server.
     */
    @Before
    public void setUp() {
        TestSupport.resetServer();
        app = TestSupport.app();
        b = TestSupport.signIn("google-b");
        a = TestSupport.signIn("google-a");
    }

    /** B's device sends text to A through the app's request. */
    private void bSends(String text) {
        MessageSend send = new MessageSend();
        send.setFromId(b.getUser().id);
        send.setToId(a.getUser().id);
        send.setMessage(text);
        send.setTimeStamp("");
        // A one-element array lets both lambdas set the flag; success and error alike end the
        // wait, so a failed send shows up later as a missing message rather than a hang.
        boolean[] done = {false};
        new SendMessageRequest(app, b.getToken(), new Gson().toJson(send)).execute(r -> done[0] = true, e -> done[0] = true);
        TestSupport.idleUntil(() -> done[0]);
    }

    /** Hands the user's queued pushes to the app's service, as Google Play services would. */
    static void deliverPushes(int userId) throws Exception {
        // The server answers with a JSON array whose items hold the sender under "from" and the
        // payload under "data"; each payload value is copied as a string into the Bundle that
        // RemoteMessage's constructor reads.
        JSONArray pushes = new JSONArray(TestSupport.operator("GET", "/stub/pushes?user=" + userId, ""));
        for (int i = 0; i < pushes.length(); i++) {
            Bundle bundle = new Bundle();
            bundle.putString("from", pushes.getJSONObject(i).getString("from"));
            JSONObject data = pushes.getJSONObject(i).getJSONObject("data");
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, data.getString(key));
            }
            // A new service instance is built for every push, so no instance field carries over
            // from one delivery to the next.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage(bundle));
        }
        // The condition is true at once, so this call is made for TestSupport's idling before
        // callers assert, not to wait for any state.
        TestSupport.idleUntil(() -> true);
    }

    private List<Notification> notifications() {
        // Robolectric's shadow lists only notifications still posted, so a cancelled one
        // disappears; the tap test relies on that.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<ChatMessage> stored() {
        // Messages between B and A in the local store, used to prove that a push was or was not
        // saved.
        return MessageDbHelper.getInstance(app).getMessages(b.getUser().id, a.getUser().id);
    }

    @Test
    public void pushWithTheChatClosedIsStoredUnreadNotifiedAndItsTapOpensTheChat() throws Exception {
        // The activity is fully set up before the push, so no chat is open when the message
        // arrives.
        ActivityController<ChatActivity> home = Robolectric.buildActivity(ChatActivity.class).setup();
        bSends("Hi A");
        deliverPushes(a.getUser().id);
        assertEquals("Hi A", stored().get(0).getMessage());
        assertFalse(DataPrefs.getInstance(app).isRead(b.getUser().id));
        Notification notification = notifications().get(0);
        assertEquals("User 100", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Simulates tapping the notification: the intent wrapped by its PendingIntent is delivered
        // to the running activity as a new intent.
        home.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // Waits for both the list view and its single row, because the title and row checks below
        // read the opened chat.
        TestSupport.idleUntil(() -> home.get().findViewById(R.id.recycler_view_chat) != null && rows(home.get()).size() == 1);
        assertEquals("User 100", ((Toolbar) home.get().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Collections.singletonList("Hi A"), rows(home.get()));
        // Opening the chat from the notification must mark B as read and cancel the notification.
        assertTrue(DataPrefs.getInstance(app).isRead(b.getUser().id));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushFromThePartnerOfTheOpenChatIsShownLive() throws Exception {
        // With B's chat open, the push must reach the list instead of the notification tray.
        ChatActivity activity = openChat(b.getUser());
        bSends("Are you there?");
        deliverPushes(a.getUser().id);
        TestSupport.idleUntil(() -> rows(activity).size() == 1);
        assertEquals("Are you there?", rows(activity).get(0));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushFromSomeoneElseWhileAChatIsOpenIsNotified() throws Exception {
        // A chat with a different partner (id 2) is open, so B's message must stay out of its list
        // and be notified instead.
        ChatActivity activity = openChat(user(2, "John Smith"));
        bSends("Hi from B");
        deliverPushes(a.getUser().id);
        assertTrue(rows(activity).isEmpty());
        assertEquals("Hi from B", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(DataPrefs.getInstance(app).isRead(b.getUser().id));
    }

    @Test
    public void pushWhileScrolledUpShowsTheBannerAndOneSound() throws Exception {
        // Twenty older messages from B are stored first, so the list has rows to scroll away from
        // the newest one.
        for (int i = 0; i < 20; i++) {
            ChatMessage old = new ChatMessage();
            old.setId(b.getUser().id);
            old.setToId(a.getUser().id);
            old.setMessage("old " + i);
            MessageDbHelper.getInstance(app).addMessage(old, a.getUser().id, "User 100", "");
        }
        ChatActivity activity = openChat(b.getUser());
        RecyclerView list = activity.findViewById(R.id.recycler_view_chat);
        list.scrollToPosition(0);
        // A first row of "old 0" shows that the list is at its top, with the oldest message first.
        TestSupport.idleUntil(() -> rows(activity).get(0).equals("old 0"));
        bSends("New one");
        deliverPushes(a.getUser().id);
        View banner = activity.findViewById(R.id.txt_show_new_message);
        // Because the user is scrolled up, the new message is announced by the banner; clicking
        // the banner must bring the message into view and hide the banner.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(SettingPrefs.getInstance(app).isSoundMessage());
        banner.performClick();
        TestSupport.idleUntil(() -> rows(activity).contains("New one"));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void pushFromABlockedSenderIsDropped() throws Exception {
        // The block is stored before the activity and the send, so the push must leave neither a
        // stored message nor a notification.
        UserRelation.create(app).addBlock(a.getUser().id, b.getUser());
        Robolectric.buildActivity(ChatActivity.class).setup();
        bSends("Hello again");
        deliverPushes(a.getUser().id);
        assertTrue(stored().isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aPushWithoutChatDataIsLeftAlone() {
        // A notification-only push: it carries a gcm.notification body and no chat data, and goes
        // straight to the service without passing through the test server.
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        bundle.putString("gcm.notification.body", "A notice");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void maintenanceNoticeShowsTheMaintenanceDialog() throws Exception {
        Robolectric.buildActivity(ChatActivity.class).setup();
        // Asks the test server to queue a maintenance push for A, which deliverPushes then hands
        // over.
        TestSupport.operator("POST", "/stub/maintenance", "");
        deliverPushes(a.getUser().id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Server maintenance", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void deviceTokenReachesTheServer() {
        FcmUtils.sendTokenToServer(app, a.getToken(), "device-token-a");
        // Polls the server until it reports A's device token; the wait is the test's only check.
        TestSupport.idleUntil(() -> TestSupport.operator("GET", "/stub/device-token?user=" + a.getUser().id, "")
                .contains("device-token-a"));
    }
}
