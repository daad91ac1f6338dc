/*
 * Runs a floating button that opens a dictionary dialog: a tap shows the dialog and a drag moves
 * the button around the screen. A lookup appends the word to a dictionary base URL read as JSON
 * from DataPrefs and fetches that URL with DictLoadTask. The hex reply is decrypted with an AES
 * key and IV built from resource strings, and the HTML is rendered in a WebView together with
 * local asset scripts. Links and word selections inside that page start new lookups in the same
 * dialog. The URL and name are cached in fields and re-read lazily when needsRefresh is set or
 * either value is blank.
 */
package app.util;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.prefs.DataPrefs;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.activity.ChatActivity;
import com.obsalio.chatenglish.activity.fragment.FragmentSetting;
import com.obsalio.chatenglish.views.webbridge.selection.SelectionSupport;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DictFloater {

    private final DataPrefs settings;
    private final String cipherKey;
    private final String cipherType;
    private final String cipherIv;
    private final ChatActivity activity;
    private final ImageView floatButton;
    private final View parentView;
    private final TtsHelper ttsHelper;

    private Dialog dialog;

    /**
     * Distance from the touch point to the button's left and top margins, captured on ACTION_DOWN
     * so that ACTION_MOVE keeps the same grip point; e.g. a touch at raw X 500 with leftMargin 450
     * gives 50, and a move to X 600 then puts the margin at 550.
     */
    int dragOffsetX = 0;
    int dragOffsetY = 0;

    private WebView dictView;
    private TextView titleView;
    private EditText searchInput;
    private String dictUrl;
    private String dictName;

    private boolean needsRefresh; // 标志：需要刷新配置

    /**
     * Only positions the button and hooks its touch handling; the dialog is built on the first
     * show(), and the TtsHelper created here lives until release().
     */
    public DictFloater(ChatActivity activity, ImageView floatButton, View parentView) {
        this.activity = activity;
        this.floatButton = floatButton;
        this.parentView = parentView;
        this.settings = DataPrefs.getInstance(activity);
        this.cipherKey = activity.getString(R.string.key);
        this.cipherType = activity.getString(R.string.type_cipher);
        this.cipherIv = activity.getString(R.string.iv);
        this.ttsHelper = new TtsHelper(activity);

        // 初始化时不读取 URL 和名称
        setupFloatButton();

        // 初始化默认值（空值，将在首次访问时加载）
        dictUrl = null;
        dictName = null;
        needsRefresh = true;
    }

    /**
     * Parses the pref as JSON with "url" and "name" keys and substitutes a built-in default for a
     * blank value. A missing key or unparsable JSON is logged, and any field not yet assigned
     * keeps its previous value.
     */
    private void loadDictConfig() {
        try {
            String value = this.settings.getDictionary();
            JSONObject jsonObject = new JSONObject(value);
            dictUrl = jsonObject.getString("url");
            if (StringUtils.isBlank(dictUrl)) {
                // Set default dictionary
                dictUrl = "https://s2.dict-service.example/dict/en_en/";
            }
            if (!dictUrl.contains("http://")) {
                dictUrl = dictUrl.replace("http:", "http://");
            }
            dictName = jsonObject.getString("name");
            if (StringUtils.isBlank(dictName)) {
                // Set default dictionary
                dictName = "English - English";
            }
        } catch (JSONException e) {
            AnalyticsHelper.logException(e);
        }
    }

    /**
     * 确保配置已加载，如果需要则加载
     */
    private void ensureConfigLoaded() {
        // Reloads when flagged or when an earlier load left a blank value; the flag is cleared
        // even if parsing failed, and the blank check then retries on the next call.
        if (needsRefresh || StringUtils.isBlank(dictName) || StringUtils.isBlank(dictUrl)) {
            loadDictConfig();
            needsRefresh = false;
        }
    }

    /**
     * Decrypts hex-encoded ciphertext using the transformation named in resources. Returns "" on
     * any failure, including a null message, bad hex or a decryption error, and showResult treats
     * that as a load error.
     */
    private String decrypt(String message) {
        try {

            Cipher cipher = Cipher.getInstance(cipherType); 

            // The key text is truncated or zero-padded to exactly 16 bytes, e.g. a 10-byte UTF-8
            // key leaves the last six bytes 0 and a 20-byte key keeps only its first 16; the IV
            // below is fitted the same way.
            byte[] byteKeyAESKey = new byte[16]; // 16 bytes = 128 bits
            byte[] keyBytes = cipherKey.getBytes("UTF-8");
            System.arraycopy(keyBytes, 0, byteKeyAESKey, 0, keyBytes.length > 16 ? 16 : keyBytes.length);


            byte[] byteKeyAESIv = new byte[16];
            byte[] keyBytesIv = cipherIv.getBytes("UTF-8");
            System.arraycopy(keyBytesIv, 0, byteKeyAESIv, 0, keyBytesIv.length > 16 ? 16 : keyBytesIv.length);

            SecretKeySpec skey = new SecretKeySpec(byteKeyAESKey, "AES");
            IvParameterSpec iv = new IvParameterSpec(byteKeyAESIv);

            cipher.init(Cipher.DECRYPT_MODE, skey, iv);

            //convert hex string to byte[]
            byte[] cipherText = hexToBytes(message);

            //finally decrypt
            byte[] byteClearText = cipher.doFinal(cipherText);
            return new String(byteClearText, Charset.forName("UTF-8"));
        } catch (Exception e) {
            AppLog.logDebug("Decrypt error", e.getMessage());
            return "";
        }
    }


    /**
     * Builds the dialog and stores its view references in fields that showResult, refreshDialog
     * and show reuse later, so it must run before any of them touch titleView, searchInput or
     * dictView.
     */
    private Dialog createDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflator = activity.getLayoutInflater();
        final View view = inflator.inflate(R.layout.dialog_dictionary, null);
        searchInput = view.findViewById(R.id.edt_word);
        dictView = view.findViewById(R.id.web_dict);
        titleView = view.findViewById(R.id.tv_title);
        titleView.setText(getDictName());

        View dictSetting = view.findViewById(R.id.img_dict_setting);
        View imgSpeaker = view.findViewById(R.id.img_speaker);
        ImageView imgSearch = view.findViewById(R.id.img_search);

        String html = activity.getString(R.string.sample_html_dict);
        // A placeholder page from resources stays visible until the first lookup returns;
        // JavaScript is enabled because every result page loads local scripts.
        dictView.loadData(html, "text/html", "utf-8");
        dictView.getSettings().setJavaScriptEnabled(true);

        dictView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("DictFloater", "error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
                dictView.loadData(activity.getString(R.string.dict_load_error), "text/html", "UTF-8");
            }

            // Turns each link in a result page into a new lookup instead of a navigation: the text
            // after the last "/" becomes the term, e.g. a link ending in "/dict/apple" searches
            // "apple". Returning true keeps the WebView on the current page, and a URL without "/"
            // is ignored.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (!url.contains("http://")) {
                    url = url.replace("http:", "http://");
                }

                final int idx = url.lastIndexOf("/");
                if (idx < 0) {
                    return true;
                }

                try {
                    String term = url.substring(idx + 1);
                    search(term);
                } catch (Exception e) {
                    AnalyticsHelper.logException(e);
                }

                return true;
            }
        });

        Log.i("Load data dict from", getDictUrl());

        searchInput.setOnEditorActionListener((v, actionId, event) -> this.onEditorAction(v, actionId, event));

        imgSearch.setOnClickListener(clicked -> this.onSearchClick(clicked));

        imgSpeaker.setOnClickListener(clicked -> this.onSpeakerClick(clicked));

        builder.setView(view);


        // Selecting a word in the page starts a lookup; search is posted through runOnUiThread
        // because it starts an AsyncTask, which must be executed from the main thread.
        SelectionSupport.attach(activity, dictView).setSelectionListener(new SelectionSupport.SelectionListener() {
            @Override
            public void onWordSelected(final String word) {
                Log.i("Word select", word);
                activity.runOnUiThread(() -> searchFromSelection(word));
            }

            private void searchFromSelection(String word) {
                search(word);
            }

            @Override
            public void onSelectionStarted() {
                /* do nothing */
            }

            @Override
            public void onSelectionEnded() {
                /* do nothing */
            }
        });

        dictSetting.setOnClickListener(clicked -> this.onDictSettingClick(clicked));

        return builder.create();
    }

    /**
     * Both getters go through ensureConfigLoaded, so reading the name or the URL is what triggers
     * a pref reload.
     */
    private String getDictName() {
        ensureConfigLoaded();
        return dictName;
    }

    private String getDictUrl() {
        ensureConfigLoaded();
        return dictUrl;
    }

    /**
     * Reports only single taps, so onFloatTouch can tell a tap apart from the start of a drag.
     */
    private static class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * A tap opens the dialog with no word, which shows it without searching because search ignores
     * blank input. Any other event drags the button: each axis moves only while the new margin
     * stays strictly between 0 and the screen size minus the button size, e.g. width 1080 with a
     * 165 px button accepts left margins 1 to 914, and an out-of-range axis keeps its last value.
     * Every event is consumed.
     */
    private boolean onFloatTouch(GestureDetector gestureDetector, int parentWidth, int buttonSize, int parentHeight, View view, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            // single tap
            Log.i("Click", "Cart");
            show(null);
            return true;
        } else {
            int X = (int) event.getRawX();
            int Y = (int) event.getRawY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    dragOffsetX = X - lParams.leftMargin;
                    dragOffsetY = Y - lParams.topMargin;
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

                    if (X - dragOffsetX < parentWidth - buttonSize && X - dragOffsetX > 0) {
                        layoutParams.leftMargin = X - dragOffsetX;
                    }
                    if (Y - dragOffsetY < parentHeight - buttonSize && Y - dragOffsetY > 0) {
                        layoutParams.topMargin = Y - dragOffsetY;
                    }

                    // The same negative right and bottom margins set in setupFloatButton,
                    // reapplied on every move.
                    layoutParams.rightMargin = -250;
                    layoutParams.bottomMargin = -250;
                    view.setLayoutParams(layoutParams);
                    break;
            }
            parentView.invalidate();
            return true;
        }
    }

    /**
     * Only the Done action searches, with the text trimmed; other actions return false so their
     * default handling still applies.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            final String str = searchInput.getText().toString().trim();
            search(str);
            return true;
        }

        return false;
    }

    /**
     * Unlike the Done action, the text is not trimmed here, but search still skips blank input.
     */
    private void onSearchClick(View view) {
        final String str = searchInput.getText().toString();
        search(str);
    }

    /**
     * Speaks whatever is in the search box, which showResult sets to the last word looked up.
     */
    private void onSpeakerClick(View view) {
        if (ttsHelper != null) {
            final String str = searchInput.getText().toString();
            ttsHelper.speak(str);
        }
    }

    /**
     * Updates the title only while the dialog is open; show() then reopens it, reloads the config
     * and repeats the current word against the possibly new dictionary.
     */
    private void refreshDialog() {
        if (dialog != null && dialog.isShowing()) {
            titleView.setText(getDictName());
        }
        show(searchInput.getText().toString());
    }

    /**
     * The flag makes the next getDictName or getDictUrl call reread the prefs.
     */
    private void onDictSettingClick(View view) {
        FragmentSetting.showDictionaryPicker(activity, settings, () -> refreshDialog());
        // 标记需要刷新
        needsRefresh = true;
    }

    /**
     * Receives the raw reply from DictLoadTask on the main thread; a reply that arrives after the
     * dialog was closed is dropped, leaving both the page and the search box unchanged.
     */
    private void showResult(String word, String result) {
        if (dialog != null && dialog.isShowing()) {
            String html = decrypt(result);
            if (StringUtils.isBlank(html)) {
                // a failed load (null) or a reply that does not decrypt shows the load error
                dictView.loadData(activity.getString(R.string.dict_load_error), "text/html", "UTF-8");
            } else {
                // The base URL points into the app assets, so the stylesheet and scripts appended
                // after the decrypted HTML load from local files.
                dictView.loadDataWithBaseURL("file:///android_asset/data", html + "<link rel=\"stylesheet\" href=\"file:///android_asset/data/css/sample.css\"/>\n" +
                        "<script src='file:///android_asset/data/jquery-1.8.3.js'></script>\n" +
                        "<script src='file:///android_asset/data/jpntext.js'></script>\n" +
                        "<script src='file:///android_asset/data/rangy-core.js'></script>\n" +
                        "<script src='file:///android_asset/data/rangy-serializer.js'></script>\n" +
                        "<script src='file:///android_asset/data/android.selection.js'></script>", "text/html", "utf-8", "");
            }

            // The box follows the word actually looked up, so a lookup from a link or a selection
            // replaces what was typed.
            searchInput.setText(word);
        }
    }

    /**
     * Reads two hex digits per byte, e.g. "0aff" gives {10, -1}; an odd trailing digit is ignored
     * and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    /**
     * Null or blank words are ignored; otherwise the word is appended as is, so a base ending in
     * ".../dict/" plus "apple" requests ".../dict/apple".
     */
    private void search(String word) {
        if (StringUtils.isBlank(word)) {
            return;
        }
        // Start dict
        new DictLoadTask(getDictUrl() + word, html -> showResult(word, html)).execute();
    }

    /**
     * Sizes the button to 60 dp and places it one button height below the top, against the right
     * edge; e.g. if 60 dp is 165 px on a screen 1080 px wide, the left margin is 915. The screen
     * size is captured once here, so the drag bounds do not follow a later rotation.
     */
    public void setupFloatButton() {

        final GestureDetector gestureDetector = new GestureDetector(activity, new SingleTapListener());

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int parentHeight = metrics.heightPixels;
        int parentWidth = metrics.widthPixels;

        int dp = (int) AppUtils.dpToPx(60, activity);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp, dp);
        lp.topMargin = dp;
        lp.leftMargin = parentWidth - dp;
        lp.bottomMargin = -250;
        lp.rightMargin = -250;
        floatButton.setLayoutParams(lp);


        floatButton.setOnTouchListener((view, event) -> this.onFloatTouch(gestureDetector, parentWidth, dp, parentHeight, view, event));
    }

    /**
     * Shuts down the TtsHelper created in the constructor; nothing here dismisses the dialog.
     */
    public void release() {
        if (ttsHelper != null) {
            ttsHelper.shutdown();
        }
    }

    /**
     * The first call builds and shows the dialog; later calls reshow it if it is hidden, always
     * reload the config and then refresh the title. A null or blank defaultWord shows the dialog
     * without a lookup.
     */
    public void show(String defaultWord) {
        if (dialog == null) {

            dialog = createDialog();
            dialog.show();

        } else {
            if (!dialog.isShowing()) {
                dialog.show();
            }

            // 确保配置已加载后再更新标题
            loadDictConfig();
            titleView.setText(getDictName());
        }

        search(defaultWord);
    }
}
