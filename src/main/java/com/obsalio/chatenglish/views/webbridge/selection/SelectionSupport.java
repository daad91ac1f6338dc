/*
 * Turns text selection in a WebView page into word look-ups. attach enables JavaScript and
 * registers a JsBridge that forwards the page's selection events here. Start and end events go to
 * the listener. A change runs a script that reads the selected text, and its answer arrives in
 * onSelectionText. Events are posted to the activity's UI thread, and since the listener is read
 * only when a posted task runs, events handled before setSelectionListener are dropped.
 */
package com.obsalio.chatenglish.views.webbridge.selection;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.webkit.WebView;

import app.util.AppLog;
import app.util.StringUtils;

import com.obsalio.chatenglish.views.webbridge.JsBridge;
import com.obsalio.chatenglish.views.webbridge.JsBridgeListener;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Joins JsBridge to a WebView under the name "TextSelection", which android.selection.js calls.
 * The bridge's calls arrive off the UI thread; the listener is called on it. A changed selection
 * is read back from the page and reported as the selected word.
 */
public class SelectionSupport implements JsBridgeListener {
    public interface SelectionListener {
        void onWordSelected(String word);

        void onSelectionStarted();

        void onSelectionEnded();
    }

    private final Activity activity;
    private final WebView webView;
    private SelectionListener listener;

    private SelectionSupport(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static SelectionSupport attach(Activity activity, WebView webView) {
        SelectionSupport support = new SelectionSupport(activity, webView);
        // JavaScript must be on for the page's script to run and reach the interface registered
        // next.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(support), "TextSelection");
        return support;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectionModeStart() {
        activity.runOnUiThread(() -> {
            // The listener is read when this task runs, not when the event arrived, so a listener
            // set in between still receives it.
            if (listener != null) {
                listener.onSelectionStarted();
            }
        });
    }

    @Override
    public void onSelectionModeEnd() {
        activity.runOnUiThread(() -> {
            if (listener != null) {
                listener.onSelectionEnded();
            }
        });
    }

    @Override
    public void onSelectionChanged(String startNodeBound, String endNodeBound, String selectionBounds, boolean isEditable) {
        // The bounds arguments are not used; the text is fetched instead. evaluateJavascript is
        // called from the UI thread, where WebView calls must be made, and its answer comes back
        // there, so onSelectionText also runs on that thread.
        activity.runOnUiThread(() -> webView.evaluateJavascript("window.getSelection().toString()", this::onSelectionText));
    }

    /**
     * The page answers with a JSON string; a blank selection is not reported.
     */
    void onSelectionText(String json) {
        try {
            // For example the answer "\"friend\"" parses to friend. The answer "null" parses to
            // JSONObject.NULL, which is not a String and so counts as blank, and a number is
            // treated the same way.
            Object value = json == null ? null : new JSONTokener(json).nextValue();
            String word = value instanceof String ? ((String) value).trim() : "";
            if (!StringUtils.isBlank(word) && listener != null) {
                listener.onWordSelected(word);
            }
        } catch (JSONException e) {
            AppLog.logDebug("SelectionSupport", e.toString());
        }
    }

    @Override
    public void onContentWidthSet(float width) {
    }

    @Override
    public void onJsError(String message) {
        AppLog.logDebug("SelectionSupport", message);
    }

    @Override
    public void onJsLog(String message) {
        AppLog.logInfo("SelectionSupport", message);
    }
}
