/*
 * Posts a filter of gender, level, location and result limit, plus the set_online flag given to
 * the constructor, and reads back the matching users from the data array of the reply. The filter
 * values come straight from FilterFriend getters, so the filter passed to the constructor must be
 * non-null when execute builds the body.
 */
package app.api2;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import com.android.volley.Request;
import com.obsalio.chatenglish.model.FilterFriend;
import com.obsalio.chatenglish.model.PublicUser;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUsersRequest extends ApiRequest<ArrayList<PublicUser>> {
    private final FilterFriend filter;
    private final boolean setOnline;

    public OnlineUsersRequest(Context context, String authToken, FilterFriend filter, boolean setOnline) {
        super(context, authToken);
        this.filter = filter;
        this.setOnline = setOnline;
    }

    @Override
    protected JSONObject getBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("gender", filter.getGender());
            body.put("level", filter.getLevel());
            body.put("location", filter.getLocation());
            // The key sent is limit, and it holds the filter's maximum result count.
            body.put("limit", filter.getMaxResult());
            body.put("set_online", setOnline);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    @Override
    protected ArrayList<PublicUser> parseResponse(String response) {
        // A body that is not JSON, or a data field that is absent or not an array, gives an empty
        // list rather than null, so callers can iterate the result directly.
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
    protected String getUrl() {
        return "https://api.service.example/chat-english/online_new";
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }
}
