package com.obsalio.chatenglish.views.webbridge;

import android.webkit.JavascriptInterface;

/**
 * "Native bridge" methods called from the web view's JavaScript; each call
 * is forwarded to the listener, if one is set.
 */
public class JsBridge {

    /**
     * May be null; every bridge method then ignores the call.
     */
    private final JsBridgeListener listener;

    public JsBridge(JsBridgeListener listener) {
        this.listener = listener;
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so listeners touching views
     * must post to the UI thread.
     */
    @JavascriptInterface
    public void endSelectionMode() {
        if (listener != null) {
            listener.onSelectionModeEnd();
        }
    }

    /**
     * Reports an error message from a client-side JavaScript exception.
     */
    @JavascriptInterface
    public void jsError(String msg) {
        if (listener != null) {
            listener.onJsError(msg);
        }
    }

    @JavascriptInterface
    public void jsLog(String msg) {
        if (listener != null) {
            listener.onJsLog(msg);
        }
    }

    /**
     * Notifies the native side that the text selection has changed.
     */
    @JavascriptInterface
    public void selectionChanged(String startNodeBound, String endNodeBound,
                                 String selectionBounds, boolean isEditable) {
        // The three bound strings are forwarded exactly as JavaScript sent them, unparsed.
        if (listener != null) {
            listener.onSelectionChanged(
                    startNodeBound, endNodeBound, selectionBounds, isEditable);
        }
    }

    /**
     * Tells the "native" side what the width of the content is.
     */
    @JavascriptInterface
    public void setContentWidth(float width) {
        if (listener != null) {
            listener.onContentWidthSet(width);
        }
    }

    /**
     * Notifies the native side that a text selection has been started on the web view.
     */
    @JavascriptInterface
    public void startSelectionMode() {
        if (listener != null) {
            listener.onSelectionModeStart();
        }
    }
}
