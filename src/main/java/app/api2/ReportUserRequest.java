/*
 * Reports one user by id with an authorized JSON POST of the form {"id": userId} and turns the
 * reply into a Boolean success flag.
 */
package app.api2;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUserRequest extends ApiRequest<Boolean> {
    private final int userId;

    public ReportUserRequest(Context context, String authToken, int userId) {
        super(context, authToken);
        this.userId = userId;
    }

    @Override
    protected JSONObject getBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected Boolean parseResponse(String response) {
        // Success means the reply parses as a JSON object without an error key: {"ok":1} gives
        // true, {"error":"x"} gives false, and non-JSON text or an array gives false.
        try {
            JSONObject json = new JSONObject(response);
            return !json.has("error");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected String getUrl() {
        return "https://api.service.example/chat-english/user/report/";
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }
}
