/*
 * Robolectric tests that drive the settings screen inside ChatActivity against a reset test
 * server, and check each setting both on screen and in the store behind it. setUp gives every test
 * a fresh server and a signed-in user. openSettings builds the activity and hands over to
 * reopenSettings, which waits for the settings button, clicks it and waits until FragmentSetting
 * fills the container. Tests that leave with the back key call reopenSettings again, so the value
 * they then read is rebuilt from saved preferences and not kept from the old views. The login and
 * activity fields are per test, and openSettings must run before any helper that reads activity.
 */
package com.obsalio.chatenglish.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.api.UserManager;
import app.api.UserRelation;
import app.api2.BlockUserApi;
import app.api2.BlockedUsersRequest;
import app.prefs.DataPrefs;
import app.prefs.SettingPrefs;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.activity.ChatActivityTest;
import com.obsalio.chatenglish.activity.LogInActivity;
import com.obsalio.chatenglish.fcm.FcmUtils;
import com.obsalio.chatenglish.model.ChatMessage;
import com.obsalio.chatenglish.model.LoginData;
import com.obsalio.chatenglish.model.PublicUser;
import com.obsalio.stub.billing.BillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest {
    /**
     * Comes from TestSupport.signIn; its token authorises the server calls and its user id keys
     * the local block and follow lists.
     */
    private LoginData login;
    /**
     * Null until openSettings runs; click, text and reopenSettings all read it.
     */
    private ChatActivity activity;

    @Before
    public void setUp() {
        // Resetting before signing in means the new account starts with no blocks or follows left
        // over from another test.
        TestSupport.resetServer();
        login = TestSupport.signIn("google-settings-1");
        SettingPrefs.getInstance(TestSupport.app()).setSettingLevel(true);
    }

    /** Home, then Profile tab -> settings button. */
    private void openSettings(Intent intent) {
        // Most tests pass a null intent; the dictionary test passes
        // ChatActivityTest.throughLogin() instead.
        activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        reopenSettings();
    }

    private void reopenSettings() {
        // The button only exists once the home screen has been built, so clicking before this wait
        // would fail on a null view.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btn_setting) != null);
        click(R.id.btn_setting);
        // Returns only once FragmentSetting is the fragment in the container, so later
        // findViewById calls reach the settings views.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.layout_container) instanceof FragmentSetting);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The always-true condition lets queued main-thread work run once, so dialogs and toasts
        // started by the click exist before the caller asserts.
        TestSupport.idleUntil(() -> true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a PublicUser with just an id and a display name, which is all the block and follow
     * stores in these tests need.
     */
    private static PublicUser user(int id, String name) {
        PublicUser user = new PublicUser();
        user.id = id;
        user.displayName = name;
        return user;
    }

    @Test
    public void blockedPeopleListsTheBlockedAndUnblocksOne() {
        openSettings(null);
        click(R.id.btn_ignore_list);
        // With an empty block list the button shows a toast and opens no dialog.
        assertEquals("You haven't blocked anyone.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Each user is blocked twice over, on the server through BlockUserApi and locally through
        // UserRelation, because the checks below read both stores.
        for (PublicUser blocked : new PublicUser[]{user(1, "Linh Nguyen"), user(2, "John Smith")}) {
            AtomicReference<Object> done = new AtomicReference<>();
            // The same setter is used for success and error, so the wait ends whichever way the
            // server answers; the outcome is not asserted here.
            BlockUserApi.blockUser(activity, login.getToken(), blocked.id, done::set, done::set);
            TestSupport.idleUntil(() -> done.get() != null);
            UserRelation.create(activity).addBlock(login.getUser().id, blocked);
        }
        click(R.id.btn_ignore_list);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The row is built straight from the adapter so its unblock button can be clicked without
        // laying out the dialog list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Linh Nguyen", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        row.findViewById(R.id.btn_unblock).performClick();
        // Unblocking finishes asynchronously, so the wait ends only when the adapter has dropped
        // to one item.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("John Smith", ((PublicUser) list.getAdapter().getItem(0)).displayName);
        assertEquals(1, UserRelation.create(activity).getBlockList(login.getUser().id).size());
        List<PublicUser> onServer = new ArrayList<>();
        // Reads the block list back from the server; the error callback does nothing, so a failed
        // request leaves the list empty and the wait below does not pass.
        new BlockedUsersRequest(activity, login.getToken()).execute(onServer::addAll, error -> { });
        TestSupport.idleUntil(() -> !onServer.isEmpty());
        assertEquals(1, onServer.size());
        // Only user 2 is left, which shows that unblocking the first row reached the server as
        // well as the local store.
        assertEquals(2, onServer.get(0).id);
    }

    @Test
    public void signOutAsksThenReturnsToLoginWithLoginAndRelationsCleared() {
        // Seeds one follow and one block so the test can show that signing out clears both lists.
        UserRelation.create(TestSupport.app()).addFollow(login.getUser().id, user(2, "John Smith"));
        UserRelation.create(TestSupport.app()).addBlock(login.getUser().id, user(3, "Minh Tran"));
        openSettings(null);
        click(R.id.btn_sign_out);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sign-out only happens after the confirmation dialog's positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        assertNull(UserManager.getInstance(activity).getLoginData());
        // Both the in-memory login and the stored one must be gone.
        assertNull(UserManager.getInstance(activity).loadLoginData(activity));
        assertTrue(UserRelation.create(activity).getFollowList(login.getUser().id).isEmpty());
        assertTrue(UserRelation.create(activity).getBlockList(login.getUser().id).isEmpty());
        // Starting the login screen from the same intent shows its login actions, so it does not
        // sign the user straight back in.
        LogInActivity loginScreen = Robolectric.buildActivity(LogInActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, loginScreen.findViewById(R.id.layout_login_action).getVisibility());
    }

    @Test
    public void feedbackBelowFiveStarsMailsTheCommentAndFiveStarsAsksForARating() {
        openSettings(null);
        click(R.id.btn_feed_back);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((RatingBar) feedback.findViewById(R.id.rating_app)).setRating(4);
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.layout_comment).getVisibility());
        ((EditText) feedback.findViewById(R.id.edt_feed_back)).setText("More phrases please");
        // The send button shares the id btn_feed_back with the settings row, so it is looked up on
        // the dialog and not on the activity.
        feedback.findViewById(R.id.btn_feed_back).performClick();
        assertFalse(feedback.isShowing());
        // The mail goes out through a chooser that wraps a mailto intent carrying the typed
        // comment as its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("More phrases please", mail.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.btn_feed_back);
        feedback = ShadowDialog.getLatestDialog();
        ((RatingBar) feedback.findViewById(R.id.rating_app)).setRating(5);
        assertFalse(feedback.isShowing());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate now", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void dictionaryChoiceListsTheRemoteDictionariesAndKeepsTheChosenOne() {
        // The stub server is configured before the activity starts, so the dictionary list the app
        // fetches holds exactly these two entries.
        TestSupport.operator("POST", "/stub/config", "{\"list_dict\": [{\"name\": \"Learner's Dictionary\", "
                + "\"url\": \"https://s2.dict-server.example/dict/en_en/\"}, {\"name\": \"Basic Dictionary\", "
                + "\"url\": \"https://s2.dict-service.example/dict/en_en/\"}]}");
        openSettings(ChatActivityTest.throughLogin());
        // Before any choice the label shows the built-in default and not one of the remote names.
        assertEquals("English - English Dictionary", text(R.id.tv_dictionary));
        click(R.id.layout_dictionary);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Learner's Dictionary", items.getAdapter().getItem(0));
        // Position 1 picks the second dictionary; the stored value is its URL and the label is its
        // name.
        items.performItemClick(null, 1, 1);
        TestSupport.idleUntil(() -> true);
        assertEquals("Basic Dictionary", text(R.id.tv_dictionary));
        assertTrue(DataPrefs.getInstance(activity).getDictionary().contains("s2.dict-service.example"));

        // Leaving and reopening the settings shows the label is read back from DataPrefs.
        activity.onBackPressed();
        reopenSettings();
        assertEquals("Basic Dictionary", text(R.id.tv_dictionary));
    }

    @Test
    public void fontSizeIsSavedAndShownByItsName() {
        SettingPrefs settings = SettingPrefs.getInstance(TestSupport.app());
        // Stored size 1 is shown as Medium, and picking list position 2 shows Large and stores 2.
        settings.setFontSize(1);
        openSettings(null);
        assertEquals("Medium", text(R.id.txt_font_size));
        click(R.id.layout_font_size);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        TestSupport.idleUntil(() -> true);
        assertEquals("Large", text(R.id.txt_font_size));
        assertEquals(2, settings.getFontSize());

        // A stored 7 lies past the three listed sizes and is shown as Small when the screen is
        // rebuilt.
        settings.setFontSize(7);
        activity.onBackPressed();
        reopenSettings();
        assertEquals("Small", text(R.id.txt_font_size));
    }

    @Test
    public void notificationsSwitchIsSavedAndStopsNotifications() {
        openSettings(null);
        Switch notify = activity.findViewById(R.id.switch_notify);
        // Notifications start on; a click both toggles the switch and saves the new state at once.
        assertTrue(notify.isChecked());
        notify.performClick();
        assertFalse(SettingPrefs.getInstance(activity).isNotifyNewMessage());

        ChatMessage message = new ChatMessage();
        message.setId(2);
        message.setName("John Smith");
        message.setMessage("Hi");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        FcmUtils.showNotification(activity, message);
        // While the setting is off, showNotification posts nothing; once it is switched back on,
        // the same message posts one notification.
        assertEquals(0, shadowOf(manager).size());
        notify.performClick();
        FcmUtils.showNotification(activity, message);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void removeAdsStaysUnpaidUnlessTheStoreAnswersPaid() {
        openSettings(null);
        click(R.id.layout_remove_ads);
        assertFalse(SettingPrefs.getInstance(activity).isPurchasedAds());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_remove_ads).getVisibility());

        BillingStandIn.setPaidForTest(true);
        try {
            // The banner is forced visible first, so seeing it GONE afterwards proves the purchase
            // hid it.
            activity.findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
            click(R.id.layout_remove_ads);
        } finally {
            BillingStandIn.setPaidForTest(false);
        }
        assertTrue(SettingPrefs.getInstance(activity).isPurchasedAds());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_banner).getVisibility());
    }
}
