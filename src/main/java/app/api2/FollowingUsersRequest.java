/*
 * Loads the users the caller follows through an authorized GET on the follow path with no body,
 * converting the data array into a list of PublicUser objects with Gson in lenient mode.
 */
package app.api2;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import com.android.volley.Request;
import com.obsalio.chatenglish.model.PublicUser;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowingUsersRequest extends ApiRequest<ArrayList<PublicUser>> {
    public FollowingUsersRequest(Context context, String authToken) {
        super(context, authToken);
    }

    @Override
    protected ArrayList<PublicUser> parseResponse(String response) {

        // A non-JSON reply, a missing data key or a non-array data value each return an empty
        // list. A Gson error thrown to the base class ends the same way after that class retries
        // with "[]".
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("data")) {
                Type type = new TypeToken<ArrayList<PublicUser>>() {
                }.getType();

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setLenient();

                return gsonBuilder.create().fromJson(json.getJSONArray("data").toString(), type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    @Override
    protected JSONObject getBody() {
        return null;
    }

    @Override
    protected String getUrl() {
        return "https://api.service.example/chat-english/user/follow/";
    }

    @Override
    protected int getMethod() {
        return Request.Method.GET;
    }
}
