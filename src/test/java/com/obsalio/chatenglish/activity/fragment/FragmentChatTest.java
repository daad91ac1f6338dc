/*
 * Exercises FragmentChat inside ChatActivity against the stub server, signed in as a seeded
 * account and chatting with user id 2. openChat builds the activity, shows the chat fragment and
 * waits for the online map; rows reads what the message list shows. Tests then type, tap, touch or
 * feed activity results, and wait with idleUntil or waitMillis for network or timer effects.
 * Results are checked on screen, in the local message database, and through the stub's pushes
 * path, which shows what the server would deliver to the partner.
 */
package com.obsalio.chatenglish.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.api.UserManager;
import app.api.UserRelation;
import app.api2.OnlineStatusUpdater;
import app.api2.OnlineUsersRequest;
import app.db.MessageDbHelper;
import app.prefs.SettingPrefs;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.model.ChatMessage;
import com.obsalio.chatenglish.model.FilterFriend;
import com.obsalio.chatenglish.model.LoginData;
import com.obsalio.chatenglish.model.PublicUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentChatTest {
    /**
     * Partner with id 2; its display name is what the chat toolbar should show.
     */
    private static final PublicUser JOHN = user(2, "John Smith");
    private LoginData me;
    private ChatActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetServer();
        me = TestSupport.signIn("google-a");
    }

    /**
     * Shared with other tests; avatar is an empty string rather than null.
     */
    public static PublicUser user(int id, String name) {
        PublicUser user = new PublicUser();
        user.id = id;
        user.displayName = name;
        user.avatar = "";
        return user;
    }

    /** ChatActivity with the chat opened as the lists open it; waits for the online list. */
    public static ChatActivity openChat(PublicUser partner) {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Waiting for the online map makes sure the activity's first online load has answered
        // before the test acts.
        activity.showFragment(FragmentChat.newInstance(partner), true);
        TestSupport.idleUntil(() -> activity.getOnlineUsers().size() > 0);
        return activity;
    }

    /** What the chat list shows, top to bottom: each row's text, or "audio". */
    public static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_chat);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Audio rows hide the text view, so a row whose text is not visible is reported as
            // audio.
            TextView text = list.getChildAt(i).findViewById(R.id.tv_message);
            rows.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "audio");
        }
        return rows;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets posted UI work and handlers run.
        TestSupport.idleUntil(() -> true);
    }

    private EditText field() {
        return activity.findViewById(R.id.et_msg);
    }

    private String pushesTo(int id) {
        // The pushes the stub recorded for that user id, as a JSON string.
        return TestSupport.operator("GET", "/stub/pushes?user=" + id, "");
    }

    private void touchRecord(int action) {
        // A synthetic event at (10, 10) with time 0; each call is one edge of a press, down or up.
        activity.findViewById(R.id.txt_record).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void sentTextIsShownPushedAndInHistoryWithTheFontSize() {
        activity = openChat(JOHN);
        assertEquals("John Smith", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Surrounding spaces are trimmed before sending, and the field is cleared afterwards.
        field().setText("  Hello John ");
        click(R.id.btn_send);
        assertEquals(Collections.singletonList("Hello John"), rows(activity));
        assertEquals("", field().getText().toString());
        // The server delivers the text to the partner, which shows up in the stub's push list.
        TestSupport.idleUntil(() -> pushesTo(2).contains("Hello John"));

        activity.onBackPressed();
        TestSupport.idleUntil(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.layout_container) instanceof FragmentChat));
        // Font size setting 2 applies when the chat opens again, giving 20 sp message text, that
        // is 20 times scaledDensity in pixels.
        SettingPrefs.getInstance(activity).setFontSize(2);
        activity.showFragment(FragmentChat.newInstance(JOHN), true);
        // The history comes back when the chat is reopened, so the sent message reappears.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.recycler_view_chat) != null
                && rows(activity).equals(Collections.singletonList("Hello John")));
        TextView text = ((RecyclerView) activity.findViewById(R.id.recycler_view_chat)).getChildAt(0).findViewById(R.id.tv_message);
        assertEquals(20 * activity.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
    }

    @Test
    public void failedSendsAreToldAndNotKeptAsSent() throws Exception {
        activity = openChat(JOHN);
        // Resetting after the sign-in makes the send fail.
        TestSupport.operator("POST", "/stub/reset", "");
        field().setText("Lost");
        click(R.id.btn_send);
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Send failed, try again later", ShadowToast.getTextOfLatestToast());
        // A failed send is not saved in this conversation's local history.
        assertTrue(MessageDbHelper.getInstance(activity).getMessages(2, me.getUser().id).isEmpty());

        // A four-byte file starting with RIFF goes through the same upload path, and a failed
        // upload gives the same toast.
        File recording = new File(activity.getFilesDir(), "record_sample.wav");
        Files.write(recording.toPath(), new byte[] {'R', 'I', 'F', 'F'});
        ((FragmentChat) activity.getSupportFragmentManager().findFragmentById(R.id.layout_container)).uploadAudio(recording);
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Send failed, try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatOpenedWithoutLoginDataLeaves() {
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        UserManager.getInstance(activity).logout(activity);
        activity.showFragment(FragmentChat.newInstance(JOHN), false);
        TestSupport.idleUntil(() -> true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendIgnoresEmptyAndRefusesOver500() {
        activity = openChat(JOHN);
        field().setText("   ");
        click(R.id.btn_send);
        // 501 characters, one over the limit.
        String longText = new String(new char[501]).replace('\0', 'a');
        field().setText(longText);
        click(R.id.btn_send);
        // An over-long text is refused with a toast and left in the field to be edited.
        assertEquals("The message exceeds the maximum length of 500", ShadowToast.getTextOfLatestToast());
        assertEquals(longText, field().getText().toString());
        assertTrue(rows(activity).isEmpty());
        // 500 letters plus a trailing space; trimming leaves exactly 500, which is accepted.
        field().setText(longText.substring(1) + " ");
        click(R.id.btn_send);
        assertEquals(1, rows(activity).size());
    }

    private List<String> phrases() {
        // Texts of the phrase rows currently laid out, top to bottom.
        RecyclerView list = activity.findViewById(R.id.recycler_view_sentence);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_sentence)).getText().toString());
        }
        return shown;
    }

    @Test
    public void phraseBookTabsOpenSwitchAndCloseAndAPhraseIsAppended() {
        activity = openChat(JOHN);
        View book = activity.findViewById(R.id.phrases_book_holder);
        // Tapping a tab icon opens the book on that tab, tapping the same icon again closes it,
        // and tapping another icon switches tabs while the book stays open.
        click(R.id.img_say_hi);
        assertEquals("Hello", phrases().get(1));
        click(R.id.img_say_hi);
        assertEquals(View.GONE, book.getVisibility());
        click(R.id.img_habit);
        assertEquals("What do you do in your free time?", phrases().get(0));
        click(R.id.img_asking);
        assertEquals(View.VISIBLE, book.getVisibility());
        assertEquals("My name is _______.", phrases().get(1));

        // A picked phrase is appended to the typed text with its underscore run cut to one, and
        // the book closes; "Hi! " plus "My name is _______." gives "Hi! My name is _.".
        field().setText("Hi! ");
        ((RecyclerView) activity.findViewById(R.id.recycler_view_sentence)).getChildAt(1).performClick();
        assertEquals("Hi! My name is _.", field().getText().toString());
        assertEquals(View.GONE, book.getVisibility());
    }

    @Test
    public void voiceInputResultReplacesTheField() {
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // An activity is registered for the speech action so the app finds a recognizer to start.
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(speech, new ResolveInfo());
        activity = openChat(JOHN);
        field().setText("typed");
        click(R.id.btn_voice);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        ArrayList<String> results = new ArrayList<>(Collections.singletonList("nice to meet you"));
        // The first recognition result replaces the typed text instead of being added to it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals("nice to meet you", field().getText().toString());
    }

    @Test
    public void recordAfterPermissionsSendsOnlyPressesOverOneSecond() {
        SettingPrefs.getInstance(TestSupport.app()).setKeyboardHeight(100);
        activity = openChat(JOHN);
        click(R.id.img_record);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bonus).getVisibility());
        // The panel first shows a request button. Permissions are granted on the application, and
        // the result is then delivered to the activity by hand, after which the record button
        // shows.
        click(R.id.txt_request_record_permission);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2001, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_record).getVisibility());

        // A 700 ms press is under one second and sends nothing, even after waiting 1.5 s.
        touchRecord(MotionEvent.ACTION_DOWN);
        waitMillis(700);
        touchRecord(MotionEvent.ACTION_UP);
        waitMillis(1500);
        assertTrue(rows(activity).isEmpty());

        touchRecord(MotionEvent.ACTION_DOWN);
        waitMillis(1600);
        // After 1.6 s the timer shows whole seconds elapsed, 0:01.
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.txt_time_record)).getText().toString());
        touchRecord(MotionEvent.ACTION_UP);
        // Releasing after more than a second uploads the recording and adds one audio row.
        TestSupport.idleUntil(() -> rows(activity).size() == 1);
        assertEquals("audio", rows(activity).get(0));
        String push = pushesTo(2);
        // The push holds the uploaded file's URL with escaped slashes. Unescaping it and keeping
        // the path from /chat-english lets operator fetch the stored file, which must start with
        // RIFF.
        String url = push.substring(push.indexOf("https:"), push.indexOf(".wav") + 4).replace("\\/", "/");
        assertTrue(TestSupport.operator("GET", url.substring(url.indexOf("/chat-english")), "").startsWith("RIFF"));
    }

    @Test
    public void recordingStoppedAtTenSecondsIsSentOnce() {
        SettingPrefs.getInstance(TestSupport.app()).setKeyboardHeight(100);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = openChat(JOHN);
        click(R.id.img_record);
        touchRecord(MotionEvent.ACTION_DOWN);
        TextView time = activity.findViewById(R.id.txt_time_record);
        // Holding past the limit stops the recording by itself and changes the timer label to a
        // prompt starting with Hold; the later release must not send a second copy.
        TestSupport.idleUntil(() -> time.getText().toString().startsWith("Hold"));
        touchRecord(MotionEvent.ACTION_UP);
        waitMillis(2500);
        assertEquals(Collections.singletonList("audio"), rows(activity));
    }

    @Test
    public void audioMessagePlaysAndStops() {
        String url = "https://api.service.example/chat-english/uploads/hello.wav";
        // Robolectric's media player needs a duration for this URL, here 1000 ms with no
        // preparation delay, before it can prepare and finish playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatMessage audio = new ChatMessage();
        audio.setId(2);
        audio.setToId(me.getUser().id);
        // A text starting with metadata_audio: is shown as an audio row; it is stored as received
        // from user 2.
        audio.setMessage("metadata_audio:" + url);
        MessageDbHelper.getInstance(TestSupport.app()).addMessage(audio, me.getUser().id, "John Smith", "");
        activity = openChat(JOHN);
        assertEquals(Collections.singletonList("audio"), rows(activity));
        RecyclerView list = activity.findViewById(R.id.recycler_view_chat);
        list.getChildAt(0).findViewById(R.id.img_play).performClick();
        TestSupport.idleUntil(() -> true);
        // During playback the button offers stop. Once the 1000 ms clip has ended, after 1100 ms
        // of looper time, it offers play again.
        assertEquals("Stop audio message", list.getChildAt(0).findViewById(R.id.img_play).getContentDescription());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TestSupport.idleUntil(() -> true);
        assertEquals("Play audio message", list.getChildAt(0).findViewById(R.id.img_play).getContentDescription());
    }

    @Test
    public void subtitleFollowsThePartnersOnlineState() {
        LoginData partner = TestSupport.signIn("google-b");
        me = TestSupport.signIn("google-a");
        // The partner is marked online with its own token, so the app's online map includes it.
        OnlineStatusUpdater.updateOnlineStatus(TestSupport.app(), partner.getToken());
        activity = openChat(partner.getUser());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TestSupport.idleUntil(() -> "Online".contentEquals(toolbar.getSubtitle()));
        boolean[] done = {false};
        // A request made with the partner's token and false as the last argument takes the partner
        // off the online list, as the Offline subtitle that follows shows.
        new OnlineUsersRequest(TestSupport.app(), partner.getToken(), new FilterFriend(), false)
                .execute(users -> done[0] = true, error -> done[0] = true);
        TestSupport.idleUntil(() -> done[0]);
        // Reloading with a null callback refreshes the online map, and the toolbar subtitle
        // follows it.
        activity.loadOnlineUsersFiltered(null);
        TestSupport.idleUntil(() -> "Offline".contentEquals(toolbar.getSubtitle()));
    }

    @Test
    public void menuShowsProfileAddsFriendAndOpensInfo() {
        activity = openChat(JOHN);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The view-info action shows a profile dialog.
        toolbar.getMenu().performIdentifierAction(R.id.action_view_info, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        toolbar.getMenu().performIdentifierAction(R.id.action_add_friend, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming adds the friend on the server. The add item then hides, a success toast
        // shows, and the local relation reports following.
        TestSupport.idleUntil(() -> !toolbar.getMenu().findItem(R.id.action_add_friend).isVisible());
        assertEquals("Add success", ShadowToast.getTextOfLatestToast());
        assertTrue(UserRelation.create(activity).isFollowing(me.getUser().id, JOHN));

        // The info action replaces the chat with FragmentFriendInfo in the container.
        toolbar.getMenu().performIdentifierAction(R.id.action_info, 0);
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.layout_container) instanceof FragmentFriendInfo);
    }
}
