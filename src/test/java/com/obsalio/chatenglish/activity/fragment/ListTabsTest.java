/*
 * Robolectric tests of the home screen's three pager pages (Recent at position 0, Online at 1,
 * Friends at 2) and of DialogFilterFriend, run against a reset test server as a signed-in user.
 * Data is seeded before the activity is built, because the tabs load when it starts: store writes
 * messages straight into MessageDbHelper and follow registers a follow on the server. start builds
 * ChatActivity, waits for the online users and selects a page. page finds that page's fragment by
 * its pager tag, and column, row and status read only the rows the RecyclerView has laid out. pull
 * fakes a drag on a SwipeRefreshLayout and then calls its refresh listener itself.
 */
package com.obsalio.chatenglish.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.api.UserRelation;
import app.api2.FollowUserApi;
import app.db.MessageDbHelper;
import app.prefs.DataPrefs;

import com.google.android.material.textfield.TextInputLayout;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.dialog.DialogFilterFriend;
import com.obsalio.chatenglish.model.ChatMessage;
import com.obsalio.chatenglish.model.FilterFriend;
import com.obsalio.chatenglish.model.LoginData;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.chatenglish.model.RecentMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The Recent, Online and Friends tabs of the home screen and the online filter (J5-J8). */
@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {
    /**
     * The signed-in user's id; it marks own messages in store and keys the follow list.
     */
    private int me;
    /**
     * The signed-in user's token, used by follow for the server call.
     */
    private String token;

    @Before
    public void setUp() {
        TestSupport.resetServer();
        LoginData login = TestSupport.signIn("google-lists");
        me = login.getUser().id;
        token = login.getToken();
    }

    /** Stores one message the way the push service (incoming) or the chat (own) does. */
    private void store(int from, int to, String text, String friendName) {
        ChatMessage message = new ChatMessage();
        // The message id field holds the sender, so a message whose sender is me is stored as one
        // the user sent.
        message.setId(from);
        message.setToId(to);
        message.setName(friendName);
        message.setMessage(text);
        message.setTimeStamp(System.currentTimeMillis());
        // Written through the shared MessageDbHelper instance with me as owner and the friend name
        // stored alongside.
        MessageDbHelper.getInstance(TestSupport.app()).addMessage(message, me, friendName, "");
    }

    /** Follows a user on the server, as the profile dialog does. */
    private void follow(int id) {
        AtomicReference<Object> followed = new AtomicReference<>();
        // One setter takes both the success and the error answer, so the wait ends whichever way
        // the server replies.
        FollowUserApi.followUser(TestSupport.app(), token, id, followed::set, followed::set);
        TestSupport.idleUntil(() -> followed.get() != null);
    }

    /** ChatActivity as LogInActivity starts it, once the online users are in; tab shown. */
    private ChatActivity start(int tab) {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The page is switched only after the online users have loaded, so the Online tab has data
        // when it draws.
        TestSupport.idleUntil(() -> activity.getOnlineUserList().size() > 0);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab);
        TestSupport.idleUntil(() -> true);
        return activity;
    }

    private static Fragment page(ChatActivity activity, int tab) {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.layout_container);
        // Matches the tag a FragmentPagerAdapter gives its pages, pager view id plus position,
        // which is how a page fragment is reached without the adapter.
        return home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
    }

    private static RecyclerView list(ChatActivity activity, int tab, int id) {
        return page(activity, tab).getView().findViewById(id);
    }

    /** The text of one view in every row on screen. */
    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Walks only the attached children, the rows on screen, and not every adapter item; the
        // country picker test depends on this.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without the view, such as the empty-list info row, give null so the list keeps
            // one entry per row.
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_room_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The failure names every visible row so a missing row is easy to diagnose.
        throw new AssertionError("no row " + name + " in " + column(list, R.id.tv_room_name));
    }

    private static String status(RecyclerView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.tv_status)).getText().toString();
    }

    private static Fragment shown(ChatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_container);
    }

    /** A finger pulling the list down from its top. */
    private static void pull(View swipe) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, sixteen moves from 30 to 330 in steps of 20, then up at 330, a 320-pixel
        // pull; the assertion below shows it was long enough to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 330; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 330, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // the library starts the refresh when its spinner animation ends, which needs a real screen
        try {
            // Reads the private field mListener; calling it runs the page's reload as if the
            // animation had ended, and a renamed field fails the test with an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Dialog openFilter(ChatActivity activity) {
        // The filter dialog opens from the settings row on the Online page.
        page(activity, 1).getView().findViewById(R.id.layout_setting_friend).performClick();
        TestSupport.idleUntil(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog pickCountry(Dialog filter) {
        filter.findViewById(R.id.txt_country_filter).performClick();
        // The main looper is idled so the picker dialog is showing before it is returned as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // J5
    @Test
    public void recentListsConversationsAndTapOpensTheChatAfterTheLookup() {
        // One message arriving from user 1 and one the user sent to user 3, so the list holds an
        // incoming and an own conversation.
        store(1, me, "hello", "Linh Nguyen");
        store(me, 3, "hi there", "Minh Tran");
        // Marks the conversation with user 3 read, which is why its status is drawn in the read
        // colour and user 1's in the unread one.
        DataPrefs.getInstance(TestSupport.app()).setRead(3, true);
        ChatActivity activity = start(0);
        RecyclerView recent = list(activity, 0, R.id.recycler_view_recent);

        assertEquals("hello", status(recent, "Linh Nguyen"));
        // A conversation whose last message is the user's own gets the prefix "You: ".
        assertEquals("You: hi there", status(recent, "Minh Tran"));
        // unread blue, read gray
        assertEquals(0xFF0080FF, ((TextView) row(recent, "Linh Nguyen").findViewById(R.id.tv_status)).getCurrentTextColor());
        assertEquals(0xFF757575, ((TextView) row(recent, "Minh Tran").findViewById(R.id.tv_status)).getCurrentTextColor());
        View dot = row(recent, "Linh Nguyen").findViewById(R.id.view_online);
        assertEquals(R.drawable.bg_online_avatar, shadowOf(dot.getBackground()).getCreatedFromResId());
        // the blank avatar shows the default image, not an empty bitmap
        ImageView avatar = row(recent, "Linh Nguyen").findViewById(R.id.civ_room);
        assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // The tap looks the user up first; the wait ends only when FragmentChat is shown.
        row(recent, "Linh Nguyen").performClick();
        TestSupport.idleUntil(() -> shown(activity) instanceof FragmentChat);
    }

    @Test
    public void recentRewritesOwnAndAttachmentMessages() {
        // Messages starting with metadata_audio: are shown as a sent attachment, named by sender
        // or as "You" for own ones.
        store(2, me, "metadata_audio:https://api.service.example/a.3gp", "John Smith");
        store(me, 4, "metadata_audio:https://api.service.example/b.3gp", "Yuki Tanaka");
        store(5, me, "Hi", "Ana Souza");
        // With two messages to user 5 only the later own reply is shown, so there is one row per
        // friend and three rows in all.
        store(me, 5, "Hello Ana", "Ana Souza");
        RecyclerView recent = list(start(0), 0, R.id.recycler_view_recent);

        assertEquals("» John Smith sent an attachment", status(recent, "John Smith"));
        assertEquals("» You sent an attachment", status(recent, "Yuki Tanaka"));
        assertEquals("You: Hello Ana", status(recent, "Ana Souza"));
        assertEquals(3, recent.getChildCount());
    }

    @Test
    public void recentChatOpensWhenTheLookupFailsAndLongPressDeletes() {
        // User 999 does not exist on the server, so the lookup before opening the chat fails.
        store(999, me, "from someone gone", "Gone User");
        ChatActivity activity = start(0);
        RecyclerView recent = list(activity, 0, R.id.recycler_view_recent);

        row(recent, "Gone User").performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete conversation", menu.getListView().getAdapter().getItem(0));
        // The menu's first item deletes the conversation from the list and from the message
        // database.
        menu.getListView().performItemClick(null, 0, 0);
        TestSupport.idleUntil(() -> true);
        // An empty list shows a single info row instead of conversations.
        assertEquals(Arrays.asList("You have no recent chat"), column(recent, R.id.tv_info));
        assertEquals(0, MessageDbHelper.getInstance(TestSupport.app()).getMessages(999, me).size());

        store(999, me, "again", "Gone User");
        // The MESSAGE_RECEIVER broadcast, limited to the app's package, makes the tab reload; the
        // wait requires a real conversation row, not the info row.
        activity.sendBroadcast(new Intent("MESSAGE_RECEIVER").setPackage(activity.getPackageName()));
        TestSupport.idleUntil(() -> recent.getChildCount() == 1 && recent.getChildAt(0).findViewById(R.id.tv_room_name) != null);
        // user 999 is unknown to the server: the chat opens from the stored name
        row(recent, "Gone User").performClick();
        TestSupport.idleUntil(() -> shown(activity) instanceof FragmentChat);
    }

    @Test
    public void messageDatabaseAnswersOnALaterStart() {
        store(1, me, "first", "Linh Nguyen");
        store(me, 1, "second", "Linh Nguyen");
        store(3, me, "other", "Minh Tran");

        // a later start: the file is there, the helper must open it itself
        MessageDbHelper later = new MessageDbHelper(TestSupport.app());
        List<String> recent = new ArrayList<>();
        for (RecentMessage m : later.getRecentMessages(me)) {
            recent.add(m.getFriendId() + ":" + m.getFromId() + ":" + m.getMessage());
        }
        // The read order is not part of the check, so the entries are sorted first.
        recent.sort(null);
        // Entries read friendId:fromId:message: friend 1's latest is the own "second", so its
        // sender is me, while friend 3's latest came from 3.
        assertEquals(Arrays.asList("1:" + me + ":second", "3:3:other"), recent);
        assertEquals(2, later.getMessages(1, me).size());
        // Deleting by friend removes friend 1's messages in both directions, leaving one recent
        // conversation.
        later.deleteMessagesByFriend(1);
        assertEquals(0, later.getMessages(1, me).size());
        assertEquals(1, later.getRecentMessages(me).size());
        // closed, it opens again for the next read
        later.close();
        assertEquals(1, later.getRecentMessages(me).size());
    }

    // J6
    @Test
    public void onlineListsUsersOfTheSavedFilterAndTapOpensTheChat() {
        FilterFriend filter = new FilterFriend();
        filter.setGender("female");
        // Level 3 is named Upper Intermediate in the filter summary.
        filter.setLevel(3);
        DataPrefs.getInstance(TestSupport.app()).setFilterFriend(filter);
        ChatActivity activity = start(1);
        RecyclerView online = list(activity, 1, R.id.recycler_view_online);

        assertEquals("Female, All country, Upper Intermediate",
                ((TextView) page(activity, 1).getView().findViewById(R.id.txt_target_friend)).getText().toString());
        // Only two online users match the saved filter.
        assertEquals(Arrays.asList("Ana Souza", "Priya Sharma"), column(online, R.id.tv_room_name));
        View ana = row(online, "Ana Souza");
        assertEquals(4f, ((RatingBar) ana.findViewById(R.id.rate_level)).getRating(), 0f);
        assertEquals(View.VISIBLE, ana.findViewById(R.id.img_country).getVisibility());

        // Tapping the avatar opens the profile dialog, while tapping the rest of the row opens the
        // chat.
        ana.findViewById(R.id.civ_room).performClick();
        assertEquals("Ana Souza", text(ShadowDialog.getLatestDialog(), R.id.tv_username));
        ShadowDialog.getLatestDialog().dismiss();
        ana.performClick();
        TestSupport.idleUntil(() -> shown(activity) instanceof FragmentChat);
    }

    @Test
    public void pullingTheOnlineListReloadsIt() {
        ChatActivity activity = start(1);
        RecyclerView online = list(activity, 1, R.id.recycler_view_online);
        assertEquals("Linh Nguyen", column(online, R.id.tv_room_name).get(0));
        FilterFriend filter = new FilterFriend();
        filter.setGender("male");
        // The filter is saved only after the list loaded, so just the pull below can bring the
        // male-only list.
        DataPrefs.getInstance(TestSupport.app()).setFilterFriend(filter);
        pull(page(activity, 1).getView().findViewById(R.id.swipe_refresh));
        TestSupport.idleUntil(() -> "Update success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("John Smith", "Minh Tran", "Pierre Martin"), column(online, R.id.tv_room_name));
    }

    // J7
    @Test
    public void filterFindSavesTheFilterAndReloadsTheList() {
        ChatActivity activity = start(1);
        Dialog dialog = openFilter(activity);
        dialog.findViewById(R.id.txt_gender_male).performClick();
        ((RatingBar) dialog.findViewById(R.id.rating_level_filter)).setRating(3f);
        dialog.findViewById(R.id.btn_find).performClick();
        TestSupport.idleUntil(() -> "Update success".equals(ShadowToast.getTextOfLatestToast()));

        FilterFriend saved = DataPrefs.getInstance(TestSupport.app()).getFilterFriend();
        assertEquals("male", saved.getGender());
        assertEquals(2, saved.getLevel());
        assertEquals(Arrays.asList("John Smith", "Minh Tran", "Pierre Martin"),
                column(list(activity, 1, R.id.recycler_view_online), R.id.tv_room_name));
        assertEquals("Male, All country, Intermediate",
                ((TextView) page(activity, 1).getView().findViewById(R.id.txt_target_friend)).getText().toString());
    }

    @Test
    public void filterCountryPickerCountsOnlineUsersAndPicksOne() {
        ChatActivity activity = start(1);
        Dialog dialog = openFilter(activity);
        RecyclerView countries = pickCountry(dialog).findViewById(R.id.recycler_country);
        // ties keep the order of the country list; the last row (United States) is below the fold
        assertEquals(Arrays.asList("All", "Vietnam", "Brazil", "France", "India", "Japan"),
                column(countries, R.id.txt_country_name));
        // All comes first with the total of 7, then countries by falling count; six rows are on
        // screen while the adapter holds seven.
        assertEquals(Arrays.asList("7", "2", "1", "1", "1", "1"), column(countries, R.id.txt_country_count));
        assertEquals(7, countries.getAdapter().getItemCount());

        // Row 1 is Vietnam; the label shows its name while the filter stores the code VN.
        countries.getChildAt(1).performClick();
        assertEquals("Vietnam", text(dialog, R.id.txt_country_filter));
        dialog.findViewById(R.id.btn_find).performClick();
        TestSupport.idleUntil(() -> "Update success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VN", DataPrefs.getInstance(TestSupport.app()).getFilterFriend().getLocation());
    }

    @Test
    public void filterCountsComeFromTheServerWithoutOnlineUsers() {
        ChatActivity activity = start(1);
        // An empty SparseArray leaves the dialog with no online users, so its counts must come
        // from the server.
        new DialogFilterFriend(activity, new FilterFriend(), new SparseArray<>(), f -> { }).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AtomicReference<RecyclerView> countries = new AtomicReference<>();
        // the counts arrive from the server: until then the picker lists every country
        TestSupport.idleUntil(() -> {
            Dialog picker = pickCountry(dialog);
            countries.set(picker.findViewById(R.id.recycler_country));
            // While the first count is still 0 the server answer has not arrived, so the picker is
            // dismissed and opened again.
            if (!"0".equals(column(countries.get(), R.id.txt_country_count).get(0))) return true;
            picker.dismiss();
            return false;
        });
        // this user is online too, in the United States
        assertEquals(Arrays.asList("All", "United States", "Vietnam", "Brazil", "France", "India"),
                column(countries.get(), R.id.txt_country_name));
        // The signed-in user is counted too, which gives a total of 8 and two users in the United
        // States.
        assertEquals(Arrays.asList("8", "2", "2", "1", "1", "1"), column(countries.get(), R.id.txt_country_count));
    }

    @Test
    public void filterDialogEditsACopyResetsAndClampsTheLevel() {
        ChatActivity activity = start(1);
        FilterFriend filter = new FilterFriend();
        filter.setGender("female");
        filter.setLocation("JP");
        // Level 9 is past the scale: the dialog shows five stars and Advanced, the highest rating.
        filter.setLevel(9);
        filter.setMaxResult(5);
        AtomicReference<FilterFriend> applied = new AtomicReference<>();
        new DialogFilterFriend(activity, filter, activity.getOnlineUsers(), applied::set).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Japan", text(dialog, R.id.txt_country_filter));
        assertEquals("Advanced", text(dialog, R.id.txt_level_set_filter));
        assertEquals(5f, ((RatingBar) dialog.findViewById(R.id.rating_level_filter)).getRating(), 0f);
        assertEquals("5", text(dialog, R.id.edt_max_result));
        // The selected gender is drawn in white and the others in black.
        assertEquals(0xFFFFFFFF, ((TextView) dialog.findViewById(R.id.txt_gender_female)).getCurrentTextColor());

        // Reset goes back to All countries, Beginner and a max result of 0 on the dialog's copy
        // only.
        dialog.findViewById(R.id.btn_reset).performClick();
        assertEquals("All", text(dialog, R.id.txt_country_filter));
        assertEquals("Beginner", text(dialog, R.id.txt_level_set_filter));
        assertEquals("0", text(dialog, R.id.edt_max_result));
        assertEquals(0xFFFFFFFF, ((TextView) dialog.findViewById(R.id.txt_gender_all)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) dialog.findViewById(R.id.txt_gender_female)).getCurrentTextColor());
        // the caller's filter is untouched
        assertEquals("female", filter.getGender());
        assertEquals(9, filter.getLevel());

        // a number past int range is refused and the dialog stays; a blank one means 0
        ((TextView) dialog.findViewById(R.id.edt_max_result)).setText("99999999999");
        dialog.findViewById(R.id.btn_find).performClick();
        assertEquals("Please enter valid argument", ((TextInputLayout) dialog.findViewById(R.id.input_max_result)).getError().toString());
        assertTrue(dialog.isShowing());
        assertEquals(null, applied.get());
        ((TextView) dialog.findViewById(R.id.edt_max_result)).setText("");
        dialog.findViewById(R.id.btn_find).performClick();
        assertEquals(0, applied.get().getMaxResult());
        assertEquals("", applied.get().getLocation());
        assertTrue(!dialog.isShowing());
    }

    // J8
    @Test
    public void friendsLoadFromTheServerWithNoCacheAndTapOpensTheChat() {
        // The follow exists only on the server and no list is cached, so the Friends tab must
        // fetch it and cache what it gets.
        follow(5);
        ChatActivity activity = start(2);
        RecyclerView friends = list(activity, 2, R.id.recycler_view_friend);
        TestSupport.idleUntil(() -> column(friends, R.id.tv_room_name).contains("Ana Souza"));

        assertEquals(1, UserRelation.create(TestSupport.app()).getFollowList(me).size());
        row(friends, "Ana Souza").performClick();
        TestSupport.idleUntil(() -> shown(activity) instanceof FragmentChat);
    }

    @Test
    public void friendsShowTheCacheThenPullingLoadsTheServerList() {
        PublicUser cached = new PublicUser();
        cached.id = 4;
        cached.displayName = "Yuki Tanaka";
        // The cache holds user 4 while the server follows only user 2, so what is shown tells
        // which source the list came from.
        UserRelation.create(TestSupport.app()).saveFollowList(me, new ArrayList<>(Arrays.asList(cached)));
        follow(2);
        ChatActivity activity = start(2);
        RecyclerView friends = list(activity, 2, R.id.recycler_view_friend);
        // Before any refresh the tab shows the cached list.
        assertEquals(Arrays.asList("Yuki Tanaka"), column(friends, R.id.tv_room_name));
        View dot = row(friends, "Yuki Tanaka").findViewById(R.id.view_online);
        assertEquals(R.drawable.bg_online_avatar, shadowOf(dot.getBackground()).getCreatedFromResId());

        // Pulling fetches the server list, which replaces both the rows on screen and the cached
        // follow list.
        pull(page(activity, 2).getView().findViewById(R.id.swipe_refresh));
        TestSupport.idleUntil(() -> "Update success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("John Smith"), column(friends, R.id.tv_room_name));
        assertEquals(2, UserRelation.create(TestSupport.app()).getFollowList(me).get(0).id);
    }
}
