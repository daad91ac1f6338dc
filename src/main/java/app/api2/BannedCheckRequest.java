/*
 * Asks the server, with an authorized GET and no body, whether the current account is banned, and
 * reports the answer as a Boolean.
 */
package app.api2;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class BannedCheckRequest extends ApiRequest<Boolean> {

    public BannedCheckRequest(Context context, String authToken) {
        super(context, authToken);
    }

    @Override
    protected Boolean parseResponse(String response) {
        // A missing field, a non-boolean value or an unparsable reply all fall through to false,
        // so a failed check reads as not banned.
        try {
            JSONObject obj = new JSONObject(response);
            return obj.getBoolean("banned");
        } catch (JSONException e) {

        }

        return false;
    }

    @Override
    protected JSONObject getBody() {
        return null;
    }

    @Override
    protected String getUrl() {
        return "https://api.service.example/chat-english/banned";
    }

    @Override
    protected int getMethod() {
        return Request.Method.GET;
    }
}
