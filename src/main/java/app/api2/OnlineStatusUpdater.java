/*
 * Sends a POST with no body and only the token header to the online endpoint for the logged-in
 * user. The reply is only logged, and any error is ignored, so callers get no result.
 */
package app.api2;

import android.content.Context;

import app.api.RequestQueueHolder;
import app.util.AppLog;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * An utility method to update online status of user currently logged in.
 */

public class OnlineStatusUpdater {
    public static void updateOnlineStatus(Context context, final String authToken) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.service.example/chat-english/online",
                response -> AppLog.logInfo("TaskUpdateOnline", "RES:" + response), error -> {}) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=UTF-8");
                headers.put("authorization", authToken);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        RequestQueueHolder.getRequestQueue(context).add(stringRequest);
    }
}
