/*
 * Keeps the signed-in user's LoginData both in memory and as JSON in private shared preferences,
 * and talks to the chat server through the shared Volley queue. login posts credentials and stores
 * the LoginData it gets back. Profile changes and avatar uploads replace that LoginData the same
 * way, and they sign their requests with loginData.token. For that reason login, or an isLoggedIn
 * call that finds saved data, has to come first. isLoggedIn falls back to the saved JSON when
 * memory is empty, and logout clears both copies.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import app.api2.AvatarUploadRequest;
import app.callbacks.ResponseCallback;
import app.util.AnalyticsHelper;
import app.util.AppLog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obsalio.chatenglish.model.ApiResponse;
import com.obsalio.chatenglish.model.LoginData;
import com.obsalio.chatenglish.model.PublicUser;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager  {
    /**
     * Values sent to the authenticate call under the keys id, token and type.
     */
    public static class LoginCredentials {
        public String userId;
        public int loginType;
        public String token;

        public LoginCredentials(String userId, int loginType, String token) {
            this.userId = userId;
            this.loginType = loginType;
            this.token = token;
        }
    }

    private final RequestQueue requestQueue;
    private LoginData loginData;
    /**
     * Process-wide instance; the Context of the first getInstance call is the one used to get the
     * queue.
     */
    private static UserManager instance;

    private UserManager(Context context) {
        requestQueue = RequestQueueHolder.getRequestQueue(context);
    }

    public static UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    /**
     * Every read and write of saved login data goes through this one file name, so renaming it
     * would leave earlier saved data unread.
     */
    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("english_chat", Context.MODE_PRIVATE);
    }

    /**
     * On success the response data is taken as the new LoginData and persisted, and the caller
     * gets a fixed success message; on failure the server's error is passed on unchanged.
     */
    private void onUploaded(final Context context, final ResponseCallback callback,
                            final File inputFile, ApiResponse response) {
        AppLog.logVerbose("UserManager:", "onUploaded");

        if (response.isSuccess()) {
            loginData = (LoginData) response.getData();
            saveLoginData(context);
            callback.onSuccess("Upload success");
        } else {
            callback.onError(response.getError());
        }

        // The local file is removed whether or not the server accepted it, and a failure here is
        // only printed.
        try {
            inputFile.delete();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void log(String msg) {
        AppLog.logVerbose("UserManager", msg);
    }

    /**
     * Needs loginData to be set, since its token authorizes the upload request.
     */
    public void uploadAvatar(final Context context, final File inputFile, final ResponseCallback<String> callback) {
        AvatarUploadRequest uploadRequest = new AvatarUploadRequest(context, this.loginData.token,
                inputFile);

        // Transport failures reach the caller as a ResponseError built from "500" and three empty
        // strings, and the error is also sent to analytics.
        uploadRequest.upload(response -> onUploaded(context, callback, inputFile, response), error -> {
            callback.onError(new ApiResponse.ResponseError("500", "", "", ""));
            AnalyticsHelper.logException(error);
        }, null);
    }

    /**
     * Posts the given fields to the user endpoint with the current token. The server answers with
     * fresh LoginData, which replaces and re-saves the stored copy before the caller receives just
     * its user.
     */
    private void changeProfile(final Context context, JSONObject postParams, final ResponseCallback<PublicUser> callback) {
        log("changeProfile" + postParams.toString());

        JsonChatRequest jsonRequest
                = new JsonChatRequest(
                Request.Method.POST,
                "https://api.chatapp.example/chat-english/user",
                postParams,
                new ResponseCallback<LoginData>() {
                    @Override
                    public void onSuccess(LoginData response) {
                        loginData = response;
                        saveLoginData(context);

                        log("changeProfile result:" + new Gson().toJson(response.getUser()));
                        callback.onSuccess(response.getUser());
                    }

                    @Override
                    public void onError(ApiResponse.ResponseError error) {
                        callback.onError(error);
                    }
                }, loginData.token,
                new TypeToken<ApiResponse<LoginData>>() {}.getType());

        // Ten-second initial timeout with up to two retries, unlike login, which allows none;
        // caching is off so every call reaches the server.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1.0F));
        jsonRequest.setShouldCache(false);
        requestQueue.add(jsonRequest);
    }

    /**
     * Sends only the level field.
     */
    public void updateLevel(final Context context, int level, final ResponseCallback<PublicUser> callback) {
        final JSONObject postParams = new JSONObject();
        try {
            postParams.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        changeProfile(context, postParams, callback);
    }

    /**
     * Sends the four text fields plus level; a null text value is dropped by JSONObject.put, so
     * the server sees that key as absent.
     */
    public void updateProfile(final Context context, String displayName, String aboutme
                , String location, String birthDay, int level, final ResponseCallback<PublicUser> callback) {
        final JSONObject postParams = JsonChatRequest.buildJsonObject("displayName", displayName,
                "aboutme", aboutme,
                "location", location,
                "birthDay", birthDay);

        try {
            // level is added separately because buildJsonObject only stores strings, and this
            // value has to stay an int.
            postParams.put("level", level);
        } catch (JSONException e) {
            AppLog.logDebug("UserManager", "Cannot put level");
        }

        changeProfile(context, postParams, callback);
    }

    /**
     * Removes only the saved copy; the in-memory loginData stays until logout sets it to null.
     */
    public void clearLoginData(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove("login_data");
        editor.apply();
    }

    public LoginData getLoginData() {
        return loginData;
    }

    /**
     * Returns null when nothing is saved, the string is empty, or the JSON does not parse as
     * LoginData. The local variable shadows the field, so the in-memory value is left alone.
     */
    public LoginData loadLoginData(Context context) {
        LoginData loginData;
        String json = getPrefs(context).getString("login_data", null);
        if (json == null || json.length() == 0)
            return null;

        Gson gson = new Gson();
        try {
            loginData = gson.fromJson(json, LoginData.class);
            return loginData;
        }
        catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Checks memory first and, if it is empty, restores from preferences, caching the result so
     * later token-based calls can run.
     */
    public boolean isLoggedIn(Context context) {
        if (loginData != null)
            return true;

        loginData = loadLoginData(context);
        return loginData != null;
    }

    /**
     * Posts id, token and type with a null auth token, since none exists before login; success
     * stores and saves the returned LoginData before the caller is told.
     */
    public void login(final Context context, LoginCredentials credentials,
                      final ResponseCallback<LoginData> callback) {
        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id", credentials.userId);
            jsonBody.put("token", credentials.token);
            jsonBody.put("type", credentials.loginType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonChatRequest jsonRequest
                = new JsonChatRequest(
                Request.Method.POST,
                "https://api.chatapp.example/chat-english/authenticate",
                jsonBody,
                new ResponseCallback<LoginData>() {
                    @Override
                    public void onSuccess(LoginData response) {
                        AppLog.logVerbose("UserManager", "login success: " + new Gson().toJson(response.getUser()));

                        loginData = response;
                        saveLoginData(context);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(ApiResponse.ResponseError error) {
                        callback.onError(error);
                    }
                }, null,
                new TypeToken<ApiResponse<LoginData>>() {}.getType());

        // Login gets a ten-second timeout, no retries and no caching.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));
        jsonRequest.setShouldCache(false);
        requestQueue.add(jsonRequest);
    }

    /**
     * Clears memory, then the saved copy, so a following isLoggedIn finds nothing and returns
     * false.
     */
    public void logout(Context context) {
        loginData = null;
        clearLoginData(context);
    }

    /**
     * Does nothing while no one is logged in; otherwise writes the whole LoginData as JSON under
     * login_data with apply.
     */
    public void saveLoginData(Context context) {
        if (loginData == null) return;

        Gson gson = new Gson();
        String json = gson.toJson(loginData);

        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("login_data", json);
        editor.apply();
    }
}
