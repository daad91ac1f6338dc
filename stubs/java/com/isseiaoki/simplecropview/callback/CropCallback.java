// Stand-in for simplecropview's CropCallback (no registry serves com.isseiaoki:simplecropview):
// told the cropped bitmap, or the error, on the main thread.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError(Throwable e);
}
