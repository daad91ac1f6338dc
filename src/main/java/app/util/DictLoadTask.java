/*
 * Fetches a URL's body as text on a background thread and hands it to a LoadCallback on the main
 * thread. doInBackground stores the text in the content field and onPostExecute delivers it, so
 * content is the only state passed between the two phases.
 */
package app.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * AsyncTask to load data from a URL
 */
public class DictLoadTask extends AsyncTask<Void, Void, Void> {
    private final String url;
    private String content;
    private final LoadCallback callback;

    public DictLoadTask(String url, LoadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            URL url = new URL(this.url);
            // The stream is decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            // Each line is re-terminated with "\n", so "\r\n" endings become "\n" and a non-empty
            // body always ends with a newline.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            // a failed read delivers null, not whatever was read so far
            AnalyticsHelper.logException(e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AnalyticsHelper.logException(e);
                }
            }
        }
        content = stringBuilder.toString();
        AppLog.logInfo("FileUtils", "DATA LOADED:" + content);
        return null;
    }

    @Override
    protected void onPostExecute(Void avoid) {
        super.onPostExecute(avoid);
        AppLog.logInfo("FileUtils", "DATA:" + content);
        // Call the callback with loaded content
        callback.onLoaded(content);
    }
}
