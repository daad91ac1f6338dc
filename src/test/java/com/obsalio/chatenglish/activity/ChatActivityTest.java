/*
 * Drives ChatActivity under Robolectric against the stub server. setUp restores the seed data and
 * signs in a seeded Google account, and start sets the saved level flag before building the
 * activity, because that flag decides whether the level dialog opens. Tests then act on views,
 * intents, pushes and broadcasts, and wait with idleUntil for results that depend on the network.
 * Some tests first change server state through operator calls, such as banning the user or queuing
 * a maintenance push, and read it back by signing in again or by listing online users as another
 * account.
 */
package com.obsalio.chatenglish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.api2.OnlineUsersRequest;
import app.prefs.DataPrefs;
import app.prefs.SettingPrefs;

import com.google.android.material.tabs.TabLayout;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;
import com.obsalio.chatenglish.activity.fragment.FragmentChat;
import com.obsalio.chatenglish.activity.fragment.FragmentHome;
import com.obsalio.chatenglish.fcm.MyFirebaseMessagingService;
import com.obsalio.chatenglish.model.ChatMessage;
import com.obsalio.chatenglish.model.FilterFriend;
import com.obsalio.chatenglish.model.LoginData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * The session from setUp; tests read its user id for operator paths and for server-side
     * checks.
     */
    private LoginData login;

    @Before
    public void setUp() {
        TestSupport.resetServer();
        login = TestSupport.signIn("google-home-1");
    }

    /** ChatActivity as LogInActivity starts it; levelSet decides whether the level dialog shows. */
    private ActivityController<ChatActivity> start(boolean levelSet) {
        // true means a level was already chosen, so no dialog appears; false makes the activity
        // ask for the level on start.
        SettingPrefs.getInstance(TestSupport.app()).setSettingLevel(levelSet);
        return Robolectric.buildActivity(ChatActivity.class).setup();
    }

    /** The intent LogInActivity starts for a signed-in user after its remote config fetch. */
    public static Intent throughLogin() {
        // The login screen runs its real startup, including the remote config fetch, and starts
        // the next screen only after that. The started intent is returned so a test can build
        // ChatActivity with exactly those extras.
        LogInActivity loginScreen = Robolectric.buildActivity(LogInActivity.class).setup().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        // updateAndGet keeps the intent once it is seen, because getNextStartedActivity removes it
        // from the list and a later call would return null.
        TestSupport.idleUntil(() -> next.updateAndGet(i -> i != null ? i : shadowOf(loginScreen).getNextStartedActivity()) != null);
        return next.get();
    }

    @Test
    public void homeShowsFourIconTabsAndBackFromAChatReturnsToThem() {
        ActivityController<ChatActivity> controller = start(true);
        ChatActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // Clicking the third tab's view selects page index 2 in the pager.
        tabs.getTabAt(2).view.performClick();
        TestSupport.idleUntil(() -> true);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // With the level already set, no dialog has been shown.
        assertNull(ShadowDialog.getLatestDialog());

        // a tapped notification carries the message: its sender's chat opens over the tabs
        ChatMessage message = new ChatMessage();
        message.setId(2);
        message.setName("John Smith");
        // The message carries sender id 2, and the chat fragment takes its toolbar title from the
        // message's name; newIntent hands it to the running activity instead of creating a new
        // one.
        controller.newIntent(new Intent(activity, ChatActivity.class).putExtra("MESSAGE", message));
        TestSupport.idleUntil(() -> true);
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.layout_container);
        assertTrue(top instanceof FragmentChat);
        assertEquals("John Smith", ((Toolbar) top.requireView().findViewById(R.id.toolbar)).getTitle());

        // Back pops the chat off the container instead of finishing the activity, leaving
        // FragmentHome on top with the tabs visible again.
        activity.onBackPressed();
        TestSupport.idleUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_container) instanceof FragmentHome);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void firstStartAsksTheLevelAndSendsItToTheServer() {
        start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.rating_level)).setRating(3);
        // Three stars select index 2 of the levels array, so levels are zero-based: rating 3 is
        // shown and stored as level 2.
        assertEquals(TestSupport.app().getResources().getStringArray(R.array.levels)[2],
                ((TextView) dialog.findViewById(R.id.txt_level_set)).getText().toString());
        dialog.findViewById(R.id.btn_submit_level).performClick();
        // The flag turns true only once the server accepted the level, so it marks the end of the
        // round trip.
        TestSupport.idleUntil(() -> SettingPrefs.getInstance(TestSupport.app()).isSettingLevel());
        assertFalse(dialog.isShowing());
        // Signing in again fetches the user from the server, which shows level 2 was saved there
        // and not only on the device.
        assertEquals(2, TestSupport.signIn("google-home-1").getUser().level);
    }

    @Test
    public void aLevelTheServerRejectsIsToldAndAskedAgain() {
        // This reset comes after setUp's sign-in, and the test relies on it to make the level
        // update fail. The dialog is then submitted with its default rating.
        TestSupport.operator("POST", "/stub/reset", "");
        start(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit_level).performClick();
        // The failure is reported by toast, and the level flag stays false, so the next start asks
        // again.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Update failed, try again later", ShadowToast.getTextOfLatestToast());
        assertFalse(SettingPrefs.getInstance(TestSupport.app()).isSettingLevel());
    }

    @Test
    public void bannedUserSeesTheBanDialogAndContactUsOpensMail() {
        // The user is banned on the server before the activity starts, so the activity finds the
        // ban once it is running.
        TestSupport.operator("POST", "/stub/user/" + login.getUser().id + "/banned?value=true", "");
        ChatActivity activity = start(true).get();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_banned_title), shadowOf(dialog).getTitle().toString());
        // The positive button is the contact action. The started intent wraps the mail intent in
        // EXTRA_INTENT, as Intent.createChooser does, and the mail subject ends with this user's
        // id.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> true);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("id = " + login.getUser().id));
    }

    @Test
    public void maintenancePushShowsTheMaintenanceDialogAndOkCloses() throws Exception {
        ChatActivity activity = start(true).get();
        // The stub queues a maintenance push for the user. The test reads the push back and passes
        // its from and isMaintain fields to the messaging service, the same path a Firebase
        // delivery takes.
        TestSupport.operator("POST", "/stub/maintenance", "");
        JSONObject push = new JSONArray(TestSupport.operator("GET", "/stub/pushes?user=" + login.getUser().id, "")).getJSONObject(0);
        Bundle bundle = new Bundle();
        bundle.putString("from", push.getString("from"));
        bundle.putString("isMaintain", push.getJSONObject("data").getString("isMaintain"));
        // The service is created through Robolectric so it has a context; calling
        // onMessageReceived directly takes the place of delivery by Firebase.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_maintain_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the maintenance dialog finishes the activity.
        TestSupport.idleUntil(activity::isFinishing);
    }

    @Test
    public void bannerHidesWhenNoAdLoadsAndConnectivityChangesAreBroadcast() {
        // Set before building the activity so the level dialog does not open over the banner.
        SettingPrefs.getInstance(TestSupport.app()).setSettingLevel(true);
        // Built from the login screen's intent, so the activity gets the extras a real start
        // carries.
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, throughLogin()).setup();
        ChatActivity activity = first.get();
        FrameLayout banner = activity.findViewById(R.id.layout_banner);
        // The container holds an AdView from the start. It is expected to become GONE once the ad
        // load fails, which happens here because no ad can load.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        TestSupport.idleUntil(() -> banner.getVisibility() == View.GONE);

        List<Integer> statuses = new ArrayList<>();
        // Listens for the app's INTERNET_STATUS broadcast, which ChatActivity sends with a STATUS
        // extra after each connectivity change.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("STATUS", -1));
            }
        }, new IntentFilter("INTERNET_STATUS"));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleUntil(() -> statuses.size() == 1);
        // With no active network, the second broadcast reports the other status. The result 0 then
        // 1 therefore follows "network present" and then "no network".
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleUntil(() -> statuses.size() == 2);
        assertEquals(List.of(0, 1), statuses);

        // the next screen, once this one is gone, gets a banner view of its own
        first.destroy();
        // An activity built after the first is destroyed must get an AdView child in its own
        // banner container.
        FrameLayout next = Robolectric.buildActivity(ChatActivity.class).setup().get().findViewById(R.id.layout_banner);
        assertTrue(next.getChildAt(0) instanceof AdView);
    }

    @Test
    public void onlineUsersFollowTheSavedFilterAndTheOnlineSetting() {
        // Signing in the second account and then the first again leaves the first as the app's
        // current user while keeping the other account's token for a viewer query.
        LoginData other = TestSupport.signIn("google-home-2");
        login = TestSupport.signIn("google-home-1");
        FilterFriend filter = new FilterFriend();
        filter.setGender("female");
        // The saved filter asks for women only, and the activity uses it for its first online-user
        // load.
        DataPrefs.getInstance(TestSupport.app()).setFilterFriend(filter);
        ChatActivity activity = start(true).get();
        // The first load depends on the network, so the test waits for a non-empty list before
        // counting.
        TestSupport.idleUntil(() -> activity.getOnlineUserList().size() > 0);
        // seed: Linh (1, VN), Yuki (4, JP), Ana (5, BR), Priya (7, IN) are the women online
        assertEquals(4, activity.getOnlineUserList().size());
        // getOnlineUsers maps each online user's id to a country code.
        assertEquals("{1=VN, 4=JP, 5=BR, 7=IN}", activity.getOnlineUsers().toString());
        // The activity's load also marks the current user online, so the other account sees that
        // user's id.
        assertTrue(onlineIdsSeenBy(other).contains(login.getUser().id));

        // With the online setting off, the next filtered load must still succeed, but it takes the
        // current user off the list that others see.
        SettingPrefs.getInstance(TestSupport.app()).setOnline(false);
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        activity.loadOnlineUsersFiltered(new ChatActivity.LoadCallback() {
            @Override
            public void onSuccess() {
                loaded.set(true);
            }

            @Override
            public void onFailure() {
                loaded.set(false);
            }
        });
        TestSupport.idleUntil(() -> loaded.get() != null);
        assertTrue(loaded.get());
        assertFalse(onlineIdsSeenBy(other).contains(login.getUser().id));
    }

    /**
     * Queries the server directly with the viewer's token and an empty filter, apart from the
     * activity, and waits for either callback; on error the list comes back empty.
     */
    private static List<Integer> onlineIdsSeenBy(LoginData viewer) {
        List<Integer> ids = new ArrayList<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        new OnlineUsersRequest(TestSupport.app(), viewer.getToken(), new FilterFriend(), true).execute(users -> {
            users.forEach(user -> ids.add(user.id));
            done.set(true);
        }, error -> done.set(false));
        TestSupport.idleUntil(() -> done.get() != null);
        return ids;
    }

    @Test
    public void permissionRequestsAnswerTheirCallback() {
        ChatActivity activity = start(true).get();
        List<Boolean> answers = new ArrayList<>();
        // The audio permission is not granted, so the callback is not run at request time; it
        // waits for the permission result.
        activity.requestRecordAudioPermission(answers::add);
        assertTrue(answers.isEmpty());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Passing a denial back with the request's own code makes the callback answer false.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // Storage is already granted, so requestStoragePermission answers true at once without a
        // request.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.requestStoragePermission(answers::add);
        // Answers arrive in call order: the denied audio request, then the granted storage one.
        assertEquals(List.of(false, true), answers);
    }
}
