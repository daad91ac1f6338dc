/*
 * Uploads an avatar image as the multipart part "avatar" and uses Gson to turn the JSON reply into
 * a generic response object that wraps login data.
 */
package app.api2;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.obsalio.chatenglish.model.ApiResponse;
import com.obsalio.chatenglish.model.LoginData;

import java.io.File;
import java.lang.reflect.Type;

public class AvatarUploadRequest extends MultipartUploadRequest<ApiResponse<LoginData>> {
    private final String authToken;
    private final File avatarFile;


    public AvatarUploadRequest(Context context, String authToken, File avatarFile) {
        super(context);
        this.authToken = authToken;
        this.avatarFile = avatarFile;
    }

    @Override
    public File getFile() {
        return avatarFile;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public ApiResponse<LoginData> parseResponse(String response) {
        ApiResponse<LoginData> apiResponse;
        try {
            Gson gson = new Gson();
            // The TypeToken keeps the generic argument, so Gson fills in the inner login data
            // instead of leaving a plain map.
            Type type = new TypeToken<ApiResponse<LoginData>>() {
            }.getType();
            apiResponse = gson.fromJson(response, type);
        } catch (Exception e) {
            e.printStackTrace();
            apiResponse = new ApiResponse<>();
            apiResponse.buildInvalidResponseFormat();
        }
        return apiResponse;
    }

    @Override
    public String getPartName() {
        return "avatar";
    }

    @Override
    public String getUrl() {
        return "https://api.service.example/chat-english/image/upload";
    }
}
