/*
 * Uploads one audio file as a multipart POST through the shared upload base, under the part name
 * "audio" with the stored token, and reduces the server's reply to its data value.
 */
package app.api2;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioUploadRequest extends MultipartUploadRequest<String> {
    private final String authToken;
    private final File audioFile;

    public AudioUploadRequest(Context context, String authToken, File audioFile) {
        super(context);
        this.authToken = authToken;
        this.audioFile = audioFile;
    }

    @Override
    public File getFile() {
        return audioFile;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public String parseResponse(String response) {

        // Returns the data field as text, or an empty string when the reply is not a JSON object
        // or has no data key.
        try {
            JSONObject obj = new JSONObject(response);
            return obj.getString("data");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String getPartName() {
        return "audio";
    }

    @Override
    public String getUrl() {
        return "https://api.service.example/chat-english/audio/upload";
    }
}
