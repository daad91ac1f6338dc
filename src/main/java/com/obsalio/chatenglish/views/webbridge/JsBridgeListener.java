/*
 * Callbacks that JsBridge forwards from the web view's JavaScript, one per bridge method, with the
 * same arguments.
 */
package com.obsalio.chatenglish.views.webbridge;

public interface JsBridgeListener {
    void onContentWidthSet(float width);
    void onJsError(String message);
    void onJsLog(String message);
    void onSelectionModeEnd();
    void onSelectionChanged(String startNodeBound, String endNodeBound, String selectionBounds, boolean isEditable);
    void onSelectionModeStart();
}
