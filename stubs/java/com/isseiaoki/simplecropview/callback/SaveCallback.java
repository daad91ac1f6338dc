// Stand-in for simplecropview's SaveCallback (no registry serves com.isseiaoki:simplecropview):
// told the Uri the crop was written to, or the error, on the main thread.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri uri);

    void onError(Throwable e);
}
