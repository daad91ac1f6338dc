/*
 * Robolectric tests of the dictionary floater on the chat screen. Tapping its float button opens a
 * dialog with a title, a word field and a WebView, and each search loads a result page into that
 * WebView. Tests store a dictionary choice in DataPrefs, open the dialog through real touch
 * events, then drive the field, the buttons or the selection bridge. They then wait on the main
 * looper until the WebView's last recorded load changes. Reflection reaches a private decrypt
 * method to check how server answers are read.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.prefs.DataPrefs;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.views.webbridge.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class DictFloaterTest {
    private ChatActivity activity;
    private Dialog dialog;

    /**
     * Runs before every test so each starts from TestSupport's reset state with a signed-in user.
     */
    @Before
    public void setUp() {
        TestSupport.resetServer();
        TestSupport.signIn("google-user-1");
    }

    /**
     * Tests store their DataPrefs choice before calling this, so the activity and its floater are
     * built with that choice already in place.
     */
    private void startChat() {
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // All events of one gesture share the same downTime, which is how down, move and up are
        // read as one touch. Each event is recycled after dispatch because obtain takes it from a
        // shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Starts the chat screen and taps the float button. */
    private void openDictionary() {
        startChat();
        View button = activity.findViewById(R.id.img_dict_float);
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point with no move between them make a tap, which opens the
        // dialog; draggingMovesTheButton inserts a move instead.
        touch(button, down, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, down, MotionEvent.ACTION_UP, 10, 10);
        // Takes the most recent dialog Robolectric saw, so view() reads from it afterwards.
        dialog = ShadowDialog.getLatestDialog();
    }

    private <T extends View> T view(int id) {
        return dialog.findViewById(id);
    }

    /** Waits for the result page that the next look-up loads and returns its HTML. */
    private String resultPage() {
        WebView web = view(R.id.web_dict);
        // Keeps the current load record so the wait below ends only when a newer one replaces it;
        // the comparison is by reference, so any new load ends the wait.
        Object before = shadowOf(web).getLastLoadDataWithBaseURL();
        TestSupport.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != before);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Every result page uses the asset data folder as its base and must include the selection
        // script, so words in a result can themselves be selected and looked up.
        assertEquals("file:///android_asset/data", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html.contains("android.selection.js"));
        return html;
    }

    private String search(String word) {
        ((EditText) view(R.id.edt_word)).setText(word);
        view(R.id.img_search).performClick();
        return resultPage();
    }

    @Test
    public void floatButtonTapShowsTheDialogWithTheChosenDictionary() {
        // The stored choice is a JSON object with a name and a URL, and the name becomes the
        // dialog title.
        DataPrefs.getInstance(TestSupport.app()).setDictionary(
                "{\"name\":\"English - English (second server)\",\"url\":\"https://s2.dict-service.example/dict/en_en/\"}");
        openDictionary();
        assertTrue(dialog.isShowing());
        assertEquals("English - English (second server)", ((TextView) view(R.id.tv_title)).getText().toString());
        WebView web = view(R.id.web_dict);
        // Before any search the WebView shows the sample page through loadData, not through the
        // base-URL load that search results use.
        assertEquals(activity.getString(R.string.sample_html_dict), shadowOf(web).getLastLoadData().data);
    }

    @Test
    public void blankStoredChoiceFallsBackToTheDefaultDictionary() {
        // A blank name and URL fall back to the default dictionary, and both its title and its
        // look-ups still work.
        DataPrefs.getInstance(TestSupport.app()).setDictionary("{\"name\":\"\",\"url\":\"\"}");
        openDictionary();
        assertEquals("English - English", ((TextView) view(R.id.tv_title)).getText().toString());
        assertTrue(search("word").contains("A single unit of language"));
    }

    @Test
    public void searchByButtonAndByDoneShowsTheDecryptedDefinition() {
        openDictionary();
        assertTrue(search("hello").contains("Used as a greeting or to begin a phone conversation."));

        EditText input = view(R.id.edt_word);
        input.setText(" chat ");
        // The keyboard's Done action searches just as the button does; the padded input is
        // trimmed, and the trimmed word is written back to the field.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(resultPage().contains("To talk in a friendly and informal way."));
        assertEquals("chat", input.getText().toString());
    }

    @Test
    public void blankSearchDoesNothing() throws Exception {
        openDictionary();
        ((EditText) view(R.id.edt_word)).setText("   ");
        view(R.id.img_search).performClick();
        ((EditText) view(R.id.edt_word)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Gives any late look-up time to start before the looper is drained, so a load from either
        // blank attempt would be caught; the assertion requires that no result page was loaded at
        // all.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((WebView) view(R.id.web_dict)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void unknownWordShowsTheNotFoundPage() {
        openDictionary();
        String html = search("qwertyzz");
        // The not-found page still names the searched word in a heading.
        assertTrue(html.contains("<h3>qwertyzz</h3>"));
        assertTrue(html.contains("No result found for this word."));
    }

    @Test
    public void aLoadThatFailsShowsTheLoadError() {
        // A dictionary whose URL fails to load: the error text is shown through loadData, and no
        // result page is ever loaded.
        DataPrefs.getInstance(TestSupport.app()).setDictionary(
                "{\"name\":\"Gone\",\"url\":\"https://s2.dict-server.example/gone/\"}");
        openDictionary();
        WebView web = view(R.id.web_dict);
        ((EditText) view(R.id.edt_word)).setText("hello");
        view(R.id.img_search).performClick();
        String error = activity.getString(R.string.dict_load_error);
        TestSupport.idleUntil(() -> error.equals(shadowOf(web).getLastLoadData().data));
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
    }

    @Test
    public void speakerSpeaksTheWord() {
        openDictionary();
        ((EditText) view(R.id.edt_word)).setText("hello");
        view(R.id.img_speaker).performClick();
        // The speaker reads the word field's current text; no search is needed first.
        assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void selectedWordIsLookedUp() {
        openDictionary();
        WebView web = view(R.id.web_dict);
        // This is the bridge SelectionSupport registered under TextSelection, and calling it
        // directly does what the page's script would.
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("TextSelection");
        bridge.startSelectionMode();
        bridge.selectionChanged("0/0:0", "0/0:6", "{}", false);
        // SelectionSupport posts its work to the UI thread, so the looper is drained before
        // checking that the page was asked for its selected text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.getSelection().toString()", shadowOf(web).getLastEvaluatedJavascript());
        // the page answers with the selected text as a JSON string
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"friend\"");
        // The answered word is looked up as a search would be and is also written into the word
        // field.
        assertTrue(resultPage().contains("A person whom one knows"));
        assertEquals("friend", ((EditText) view(R.id.edt_word)).getText().toString());
    }

    @Test
    public void settingIconListsTheRemoteDictionariesAndTheTitleFollows() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Defaults come from the XML resource. fetch(0) allows no cached values, and activate
        // makes the fetched values visible, so the picker below reads the configured list.
        config.setDefaultsAsync(R.xml.remote_config_defaults);
        Task<Void> fetch = config.fetch(0);
        TestSupport.idleUntil(fetch::isComplete);
        config.activate();
        openDictionary();
        view(R.id.img_dict_setting).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("English - English Dictionary", list.getAdapter().getItem(0));
        assertEquals("English - English (second server)", list.getAdapter().getItem(1));

        // Picking the second entry updates the title and stores that dictionary's JSON in
        // DataPrefs; the looper is drained so any posted work finishes first.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("English - English (second server)", ((TextView) view(R.id.tv_title)).getText().toString());
        assertTrue(DataPrefs.getInstance(activity).getDictionary().contains("s2.dict-service.example"));
    }

    @Test
    public void draggingMovesTheButton() {
        startChat();
        ImageView button = activity.findViewById(R.id.img_dict_float);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        long down = SystemClock.uptimeMillis();
        // Trace: the pointer moves from (left+20, top+20) to (left-80, top+120), a shift of (-100,
        // +100), so margins of 0 and 0 would become -100 and 100.
        touch(button, down, MotionEvent.ACTION_DOWN, left + 20, top + 20);
        touch(button, down, MotionEvent.ACTION_MOVE, left - 80, top + 120);
        touch(button, down, MotionEvent.ACTION_UP, left - 80, top + 120);
        params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(left - 100, params.leftMargin);
        assertEquals(top + 100, params.topMargin);
        Dialog latest = ShadowDialog.getLatestDialog();
        // A drag must not also count as a tap: either no dialog was shown or the latest one is not
        // the dictionary dialog.
        assertTrue(latest == null || latest.findViewById(R.id.web_dict) == null);
    }

    @Test
    public void decryptReadsAKnownAnswerAndAWrongKeyGivesEmpty() throws Exception {
        startChat();
        DictFloater floater = new DictFloater(activity, new ImageView(activity), new RelativeLayout(activity));
        // decrypt is private, so reflection makes it callable on a floater built directly for this
        // test.
        Method decrypt = DictFloater.class.getDeclaredMethod("decrypt", String.class);
        decrypt.setAccessible(true);
        // "<p>Hello!</p>" under the resources' key and iv, as the server sends it (hex, a line)
        String answer = "79a56c847464f634f229af9dc96803f4\n";
        assertEquals("<p>Hello!</p>", decrypt.invoke(floater, answer));

        // Replacing the private cipherKey on this instance shows that a wrong key gives "" rather
        // than throwing, and so does input that is not hex, such as "zz".
        Field key = DictFloater.class.getDeclaredField("cipherKey");
        key.setAccessible(true);
        key.set(floater, "wrongkeywrongkey");
        assertEquals("", decrypt.invoke(floater, answer));
        assertEquals("", decrypt.invoke(floater, "zz"));
    }
}
