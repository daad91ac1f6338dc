/*
 * Receives the text a DictLoadTask fetched, or null if the fetch failed.
 */
package app.util;

/**
 * callback interface for AsyncTask
 */
public interface LoadCallback {
    void onLoaded(String result);
}
