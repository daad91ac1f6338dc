/*
 * Drives the chat screen's Info menu and the profile dialog against the test server, and checks
 * each friend, block, report and font-size action three ways: the toast that answers it, the label
 * it flips, and the local UserRelation record. Every test signs in a fresh user on a reset server,
 * builds ChatActivity, opens a chat with a made-up PublicUser and reaches the info screen through
 * the toolbar menu. The helpers wrap the click, confirm and wait steps. The toast is the sign that
 * the server's answer has been handled, so the checks after it read settled state.
 */
package com.obsalio.chatenglish.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.api.UserRelation;
import app.prefs.SettingPrefs;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.dialog.UserDialogs;
import com.obsalio.chatenglish.model.PublicUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11: the friend info screen (chat menu "Info") and the profile dialog. */
@RunWith(RobolectricTestRunner.class)
public class FragmentFriendInfoTest {
    /**
     * Built in setUp only after signing in, so the screen starts with a logged-in user.
     */
    private ChatActivity activity;
    /**
     * Id of the signed-in user; every relation check is keyed on it as the owner of the follow or
     * block.
     */
    private int me;

    @Before
    public void setUp() {
        // Clears server state so follows and blocks from one test cannot leak into the next.
        TestSupport.resetServer();
        me = TestSupport.signIn("friend-info-user").getUser().id;
        SettingPrefs.getInstance(TestSupport.app()).setSettingLevel(true);
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    /**
     * Builds a user that exists only as a local object; whether actions on it succeed depends on
     * whether the server knows its id (actions on 2 succeed, actions on 999 fail in the last
     * test).
     */
    private static PublicUser user(int id, String name, String country, int level) {
        PublicUser user = new PublicUser();
        user.id = id;
        user.displayName = name;
        user.location = country;
        user.level = level;
        user.aboutme = "Hello";
        return user;
    }

    /** Opens the chat with the user, then "Info" from its menu. */
    private void openInfo(PublicUser user) {
        // Idling the main looper after showing the chat lets the fragment attach and set up its
        // toolbar menu before the Info item is fired.
        activity.showFragment(FragmentChat.newInstance(user), true);
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_info, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view, confirms the dialog it opens and returns the toast the answer shows. */
    private String tapAndConfirm(View view) {
        // Cleared first so a toast from an earlier action cannot be read as this one's answer.
        ShadowToast.reset();
        view.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer comes back asynchronously, so the helper waits for a toast rather than doing
        // a single idle.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String tapAndConfirm(int id) {
        return tapAndConfirm(activity.findViewById(id));
    }

    @Test
    public void infoFromChatAddsAndRemovesFriend() {
        PublicUser john = user(2, "John Smith", "US", 4);
        openInfo(john);
        assertEquals("John Smith", text(R.id.txt_user_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_country).getVisibility());
        // Confirming adds the friend; the toast, the flipped label and the stored follow must all
        // agree.
        assertEquals("Add success", tapAndConfirm(R.id.txt_add_remove_friend));
        assertEquals("Remove from friend list", text(R.id.txt_add_remove_friend));
        assertTrue(UserRelation.create(activity).isFollowing(me, john));
        // One back press leaves the info screen and the next leaves the chat, returning to the tab
        // layout, where index 2 holds the friend list.
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        RecyclerView friends = activity.findViewById(R.id.recycler_view_friend);
        // The list loads asynchronously, so the test waits for exactly one row, the friend just
        // added.
        TestSupport.idleUntil(() -> friends.getChildCount() == 1);
        assertEquals("John Smith", ((TextView) friends.getChildAt(0).findViewById(R.id.tv_room_name)).getText().toString());

        // Reopening shows the label for an existing friend, so the same view now removes the
        // friend.
        openInfo(john);
        assertEquals("UnFriend success", tapAndConfirm(R.id.txt_add_remove_friend));
        assertEquals("Add to friend list", text(R.id.txt_add_remove_friend));
        assertFalse(UserRelation.create(activity).isFollowing(me, john));
    }

    @Test
    public void blockUnblockAndReport() {
        PublicUser john = user(2, "John Smith", "US", 4);
        openInfo(john);
        assertEquals("Block success", tapAndConfirm(R.id.txt_block_unblock_friend));
        assertEquals("UnBlock this user", text(R.id.txt_block_unblock_friend));
        // the record the push service reads to drop this sender's messages
        assertTrue(UserRelation.create(activity).isBlockedId(me, 2));
        assertEquals("Unblock success", tapAndConfirm(R.id.txt_block_unblock_friend));
        assertEquals("Block this user", text(R.id.txt_block_unblock_friend));
        assertFalse(UserRelation.create(activity).isBlockedId(me, 2));
        // Reporting succeeds after the unblock and leaves the user blocked again, so a report also
        // records a block.
        assertEquals("Report success", tapAndConfirm(R.id.txt_report_friend));
        assertTrue(UserRelation.create(activity).isBlockedId(me, 2));
    }

    @Test
    public void fontSizeLargeIsSavedAndTheChatTextGrows() {
        openInfo(user(2, "John Smith", "US", 4));
        // Small is the default font size before any choice is made.
        assertEquals("Small", text(R.id.txt_font_size));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.et_msg)).setText("Hello John");
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sends a message first so that the text size of its bubble at the default setting can be
        // measured for comparison.
        float small = ((TextView) activity.findViewById(R.id.tv_message)).getTextSize();

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_info, 0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.layout_font_size).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("Large", text(R.id.txt_font_size));
        assertEquals(2, SettingPrefs.getInstance(activity).getFontSize());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(R.id.tv_message);
        assertEquals("Hello John", message.getText().toString());
        // The bubble must scale by 20/14 (about 1.43 times the Small size), with half a pixel
        // allowed for rounding.
        assertEquals(small * 20 / 14, message.getTextSize(), 0.5f);
    }

    @Test
    public void profileDialogShowsTheUserAndItsAddAndReportWork() {
        activity.showFragment(FragmentChat.newInstance(user(2, "John Smith", "US", 4)), true);
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_view_info, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("John Smith", ((TextView) dialog.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("Advanced", ((TextView) dialog.findViewById(R.id.tv_level)).getText().toString());
        assertEquals("United States", ((TextView) dialog.findViewById(R.id.tv_country)).getText().toString());
        ImageView flag = dialog.findViewById(R.id.img_country);
        assertEquals(R.drawable.us, shadowOf(flag.getDrawable()).getCreatedFromResId());
        View add = dialog.findViewById(R.id.img_add_friend);
        assertEquals(View.VISIBLE, add.getVisibility());
        ShadowToast.reset();
        add.performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Add success", ShadowToast.getTextOfLatestToast());
        // A successful add hides the button, so the same user cannot be added twice from the
        // dialog.
        assertEquals(View.GONE, add.getVisibility());
        assertEquals("Report success", tapAndConfirm(dialog.findViewById(R.id.img_report_user)));
        assertTrue(UserRelation.create(activity).isBlockedId(me, 2));

        // Stores a follow only locally and then opens the dialog directly; a user who is already
        // followed gets no add button.
        UserRelation.create(activity).addFollow(me, user(3, "Minh Tran", "VN", 2));
        UserDialogs.showProfileDialog(activity, user(3, "Minh Tran", "VN", 2));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.img_add_friend).getVisibility());
    }

    /** The server does not know user 999: every action fails and leaves the record and the label. */
    @Test
    public void serverErrorsLeaveTheRecordAndLabelUnchanged() {
        // Id 999 is unknown to the server, and the empty country hides the flag.
        PublicUser ghost = user(999, "Ghost", "", 0);
        UserRelation relation = UserRelation.create(TestSupport.app());
        openInfo(ghost);
        assertEquals(View.GONE, activity.findViewById(R.id.img_country).getVisibility());
        assertEquals("Add failed, try again later", tapAndConfirm(R.id.txt_add_remove_friend));
        assertEquals("Add to friend list", text(R.id.txt_add_remove_friend));
        assertEquals("Block failed, try again later", tapAndConfirm(R.id.txt_block_unblock_friend));
        assertEquals("Block this user", text(R.id.txt_block_unblock_friend));
        assertEquals("Report failed, try again later", tapAndConfirm(R.id.txt_report_friend));
        // None of the failed actions may leave a follow or a block behind.
        assertFalse(relation.isFollowing(me, ghost) || relation.isBlocked(me, ghost));

        // Writing the records locally makes the screen offer UnFriend and Unblock, so the failing
        // remove paths can be reached.
        relation.addBlock(me, ghost);
        relation.addFollow(me, ghost);
        openInfo(ghost);
        assertEquals("UnFriend failed, try again later", tapAndConfirm(R.id.txt_add_remove_friend));
        assertEquals("Remove from friend list", text(R.id.txt_add_remove_friend));
        assertEquals("Unblock failed, try again later", tapAndConfirm(R.id.txt_block_unblock_friend));
        assertEquals("UnBlock this user", text(R.id.txt_block_unblock_friend));
        // Failed removals must keep both records and the labels that match them.
        assertTrue(relation.isFollowing(me, ghost) && relation.isBlocked(me, ghost));

        // Clears the local records so the dialog offers its add button again.
        relation.removeFollow(me, ghost);
        relation.removeBlock(me, ghost);
        UserDialogs.showProfileDialog(activity, ghost);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        dialog.findViewById(R.id.img_add_friend).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The dialog's failure text differs from the info screen's, reading Add error rather than
        // Add failed.
        assertEquals("Add error, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.img_add_friend).getVisibility());
        assertEquals("Report failed, try again later", tapAndConfirm(dialog.findViewById(R.id.img_report_user)));
        assertFalse(relation.isFollowing(me, ghost) || relation.isBlocked(me, ghost));
    }
}
