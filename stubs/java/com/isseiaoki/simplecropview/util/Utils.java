// Stand-in for simplecropview's util.Utils (no registry serves com.isseiaoki:simplecropview):
// a size limit for decoded bitmaps and a sampled decode of an image Uri.
package com.isseiaoki.simplecropview.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    // A texture size every GPU accepts, used as the longest side a decoded bitmap may have.
    private static final int MAX_SIZE = 2048;

    private Utils() {
    }

    /**
     * Always 2048 in this stub, whereas the library's getMaxSize asks OpenGL ES for the device's
     * maximum texture size.
     */
    public static int getMaxSize() {
        return MAX_SIZE;
    }

    /**
     * Decodes the image, halving it as often as needed so that its longer side is at most
     * requestSize. Throws IllegalStateException when the Uri cannot be read as an image.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri sourceUri, int requestSize) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(sourceUri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IllegalStateException("Not an image: " + sourceUri);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, requestSize);
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(sourceUri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                throw new IllegalStateException("Cannot decode: " + sourceUri);
            }
            return bitmap;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read: " + sourceUri, e);
        }
    }

    /** Smallest power of two that brings the longer side down to requestSize or less. */
    static int sampleSize(int width, int height, int requestSize) {
        int longer = Math.max(width, height);
        int sample = 1;
        // Rounds up, so an odd side never ends one pixel over the limit.
        while (requestSize > 0 && (longer + sample - 1) / sample > requestSize) {
            sample *= 2;
        }
        return sample;
    }
}
