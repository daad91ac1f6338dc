/*
 * Posts a message text as {"message": ...} with the caller's token and hands the server's reply
 * text back unchanged.
 */
package app.api2;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw ApiRequest type, so the listener receives the reply as an Object that is in fact
 * the response String.
 */
public class SendMessageRequest extends ApiRequest {
    private final String message;

    public SendMessageRequest(Context context, String authToken, String message) {
        super(context, authToken);
        this.message = message;
    }

    @Override
    protected Object parseResponse(String response) {
        // The hook's return value is not used; the listener still gets the original text, so an
        // override can inspect the reply but cannot replace it.
        processResponse(response);
        return response;
    }

    @Override
    protected JSONObject getBody() {
        JSONObject body = new JSONObject();

        try {
            body.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    @Override
    protected String getUrl() {
        return "https://api.service.example/chat-english/message";
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    /**
     * Process the response. Subclasses may override this method.
     * @param response response from server
     * @return response from server
     */
    protected String processResponse(String response) {
        return response;
    }
}
