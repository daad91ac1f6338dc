/*
 * Fetches one user's public profile by id with an authorized GET and uses Gson in lenient mode to
 * parse the data object of the reply into a PublicUser.
 */
package app.api2;

import android.content.Context;

import com.google.gson.GsonBuilder;

import com.android.volley.Request;
import com.obsalio.chatenglish.model.PublicUser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRequest extends ApiRequest<PublicUser> {
    private final int userId;

    public UserInfoRequest(Context context, String authToken, int userId) {
        super(context, authToken);
        this.userId = userId;
    }

    @Override
    protected String getUrl() {
        // The id becomes the last path segment, so userId 42 requests user/info/42.
        return "https://api.service.example/chat-english/user/info/" + userId;
    }

    @Override
    protected JSONObject getBody() {
        return null;
    }

    @Override
    protected int getMethod() {
        return Request.Method.GET;
    }

    @Override
    protected PublicUser parseResponse(String response) {
        // Returns null when the reply is not JSON, lacks a data key, or has a data value that is
        // not an object, so the listener must handle null.
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("data")) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setLenient();

                return gsonBuilder.create().fromJson(json.getJSONObject("data").toString(), PublicUser.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
