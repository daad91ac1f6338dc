package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picked or captured image. Large images are scaled down by powers of two so that
 * neither side is much over MAX_SIZE pixels.
 */
public class BitmapLoader {
    private static final int MAX_SIZE = 1024;

    /**
     * The picker's result intent carries the image's Uri.
     */
    public static Bitmap loadFromIntent(Context context, Intent data) throws IOException {
        return loadFromUri(context, data.getData());
    }

    public static Bitmap loadFromUri(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2 * MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    /**
     * A camera started without EXTRA_OUTPUT returns a small bitmap as the "data" extra. Any other
     * result gives null.
     */
    public static Bitmap loadFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return null;
        }
        return (Bitmap) data.getExtras().get("data");
    }
}
