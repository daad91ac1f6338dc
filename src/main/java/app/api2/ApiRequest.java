package app.api2;

import android.content.Context;

import app.api.RequestQueueHolder;
import app.util.AppLog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The generic api request. Wrap up the common features of all api requests
 *
 * @param <T> The response type
 */
public abstract class ApiRequest<T> {
    /**
     * Shared base for the JSON API calls. Subclasses supply the URL, method, optional body and a
     * parser that turns the reply text into T.
     */
    private static final String LOG_TAG = ApiRequest.class.getSimpleName();
    protected Context context;
    private StringRequest request;
    private final String authToken;

    public ApiRequest(Context context, String authToken) {
        this.context = context;
        this.authToken = authToken;
    }

    /**
     * Parse the response string into T type
     *
     * @param response server response
     * @return T instance
     */
    protected abstract T parseResponse(String response);

    /**
     * Return null to send no body. It is called once per execute(), and that one result is
     * captured for the request.
     */
    protected abstract JSONObject getBody();

    protected abstract String getUrl();

    protected abstract int getMethod(); // Constant of Request.Method


    /**
     * If parsing throws, the listener is still called, with whatever the subclass makes of "[]".
     * The shown subclasses turn that into false, an empty list, null or the text itself. The
     * listener runs once, outside the catch, so its own errors are not answered with that result.
     */
    private void deliverResponse(Response.Listener<T> listener, String response) {
        AppLog.logInfo(LOG_TAG, "response:" + response);
        T result;
        try {
            result = parseResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            result = parseResponse("[]"); // the responder should handle null
        }
        listener.onResponse(result);
    }

    public void execute(final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
        String url = getUrl();
        AppLog.logVerbose(LOG_TAG, "URL " + url);

        // Captured once so every read of the body in this request serializes the same object.
        final JSONObject body = getBody();

        request = new StringRequest(getMethod(), url, response -> deliverResponse(listener, response), new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.logDebug("Error", error.toString());
                errorListener.onErrorResponse(error);
            }
        }) {

            @Override
            public byte[] getBody() {
                // A null body gives null bytes, which is the case for every GET subclass shown.
                return (body != null) ? body.toString().getBytes(StandardCharsets.UTF_8) : null;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=UTF-8");
                // The token is sent exactly as passed in, with no scheme prefix added.
                headers.put("authorization", authToken);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        RequestQueueHolder.getRequestQueue(context).add(request);
    }
}
