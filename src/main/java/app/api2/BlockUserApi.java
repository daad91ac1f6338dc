/*
 * Sends block and unblock actions for one user as authorized JSON POSTs on the shared Volley
 * queue. The two methods differ only in the endpoint path. Each posts a body of the form {"id":
 * userId} and passes the server's raw reply text to the caller's listener without parsing it, or
 * passes the Volley error to the error listener.
 */
package app.api2;

import android.content.Context;

import app.api.RequestQueueHolder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API for chat-english/user/block
 * and chat-english/user/unblock
 */

public class BlockUserApi {

    /**
     * Both listeners are called without a null check, so passing null causes a
     * NullPointerException when the reply or error arrives. The listener is raw, so callers
     * receive the response as an untyped String.
     */
    public static void blockUser(Context context, final String authToken, final int userId, final Response.Listener listener, final Response.ErrorListener errorListener) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.service.example/chat-english/user/block/",
                response -> {
                    listener.onResponse(response);
                }, error -> {
                    errorListener.onErrorResponse(error);
                }) {
            // The body is built each time Volley asks for it; userId 7 gives the UTF-8 bytes of
            // {"id":7}.
            @Override
            public byte[] getBody() {
                // body
                JSONObject body = new JSONObject();
                try {
                    body.put("id", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return body.toString().getBytes(StandardCharsets.UTF_8);
            }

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

        // Adding the request to the queue starts it asynchronously; the method returns before any
        // reply.
        RequestQueueHolder.getRequestQueue(context).add(stringRequest);
    }

    /**
     * Mirrors blockUser except for the unblock path; keep the two in step when changing headers or
     * body.
     */
    public static void unblockUser(Context context, final String authToken, final int userId, final Response.Listener listener, final Response.ErrorListener errorListener) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.service.example/chat-english/user/unblock/",
                response -> {
                    listener.onResponse(response);
                }, error -> {
                    errorListener.onErrorResponse(error);
                }) {
            @Override
            public byte[] getBody() {
                // body
                JSONObject body = new JSONObject();
                try {
                    body.put("id", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return body.toString().getBytes(StandardCharsets.UTF_8);
            }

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
