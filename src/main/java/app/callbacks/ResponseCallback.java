/*
 * Generic callback that receives either typed success data or an ApiResponse error.
 */
package app.callbacks;

import com.obsalio.chatenglish.model.ApiResponse;

public interface ResponseCallback<T>  {
    void onSuccess(T response);
    void onError(ApiResponse.ResponseError error);
}
