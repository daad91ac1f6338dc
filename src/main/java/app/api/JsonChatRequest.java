/*
 * Sends a Volley JSON request and hands the result to a typed ResponseCallback.
 * parseNetworkResponse decodes the raw body as UTF-8 into a JSONObject. The success listener then
 * reparses that text with Gson into an ApiResponse of the caller's Type and calls onSuccess with
 * its data or onError with its error. Any VolleyError becomes a connect error built by
 * ApiResponse. When an auth token is given, getHeaders swaps the default headers for a JSON
 * content type plus the token.
 */
package app.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import app.callbacks.ResponseCallback;
import app.util.AppLog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obsalio.chatenglish.model.ApiResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonChatRequest<T> extends JsonObjectRequest {
    /**
     * Sent as the authorization header; null or empty means the base request's headers are used
     * instead.
     */
    private final String authToken;

    /**
     * One Gson instance shared by the success listeners of every request.
     */
    private final static Gson gson = new Gson();

    /**
     * type must describe the ApiResponse<T> shape, for example a TypeToken of
     * ApiResponse<LoginData>, because the listener assigns the Gson result to an ApiResponse<T>.
     */
    public JsonChatRequest(int method, String url, JSONObject jsonRequest, final ResponseCallback<T> callback
            , String authToken, final Type type) {
        super(method, url, jsonRequest, response -> {
            log(response.toString());

            ApiResponse<T> apiResponse ;
            try {
                apiResponse = gson.fromJson(response.toString(), type);
            }
            catch (JsonParseException ex) {
                ex.printStackTrace();

                apiResponse = new ApiResponse<T>();
                apiResponse.buildInvalidResponseFormat();
            }

            if (apiResponse.isSuccess()) {
                callback.onSuccess(apiResponse.getData());
            } else {
                callback.onError(apiResponse.getError());
            }
        }, error -> {
            error.printStackTrace();

            ApiResponse<T> apiResponse  = new ApiResponse<T>();
            apiResponse.buildErrorConnect();
            if (callback != null) {
                callback.onError(apiResponse.getError());
            }
        });

        this.authToken = authToken;
    }

    private static void log(String msg) {
        AppLog.logVerbose("JsonChatRequest", msg);
    }

    // builds a JSON object from alternating key/value pairs
    public static JSONObject buildJsonObject(String ...values) {
        // No values, or an odd count such as three strings, returns null rather than a partial
        // object.
        if (values == null || values.length == 0)
            return null;

        if (values.length % 2 != 0)
            return null;

        int lengthNum = values.length / 2;

        JSONObject data = new JSONObject();
        // With values a,1,b,2 the loop runs twice, putting a to 1 and then b to 2; a repeated key
        // keeps its later value.
        for (int i = 0; i < lengthNum; i++) {
            try {
                data.put(values[i *2], values[i * 2 + 1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Only logs the URL and any error body, then returns the error unchanged so the error listener
     * still receives it.
     */
    @Override
    protected VolleyError parseNetworkError( VolleyError volleyError) {
        log("parseNetworkError:" + getUrl());

        if(volleyError.networkResponse !=null && volleyError.networkResponse.data !=null) {
            log("error: " + new String( volleyError.networkResponse.data) );
        }

        return volleyError;
    }

    /**
     * Decodes the body as UTF-8 whatever charset the response declares and keeps Volley's cache
     * headers; bad encoding or malformed JSON becomes a ParseError sent to the error listener.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse( NetworkResponse response) {
        log("parseNetworkResponse:" + getUrl());

        try {
            String jsonString = new String(response.data, "utf-8");
            log(jsonString);

            JSONObject jsonResponse = new JSONObject(jsonString);
            return Response.success(jsonResponse,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error( new ParseError(e));
        } catch (JSONException je) {
            return Response.error( new ParseError(je));
        }
    }

    /**
     * With a non-empty token the returned map holds only these two headers; with no token, the
     * base request's headers are used.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (authToken != null && authToken.length() > 0) {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json; charset=UTF-8");
            headers.put("authorization", authToken);
            return headers;
        }
        else {
            return super.getHeaders();
        }
    }
}
