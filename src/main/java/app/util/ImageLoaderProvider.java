/*
 * Holds one process-wide Volley ImageLoader backed by an in-memory LRU bitmap cache, and creates
 * both lazily on the first request. Both are static, so every caller shares the same request queue
 * and cache.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class ImageLoaderProvider {
    private static LruCache<String, Bitmap> bitmapCache;
    private static ImageLoader imageLoader;

    /**
     * disableCache takes effect only on the call that creates the loader; later calls get the
     * existing loader whatever flag they pass.
     */
    public static ImageLoader getImageLoader(Context context, boolean disableCache) {
        if (imageLoader == null) {
            initCache(context, disableCache);
        }
        return imageLoader;
    }

    public static void initCache(final Context context, final boolean disableCache) {
        // The budget is one eighth of the app's memory class, e.g. 256 MB gives a 32 MB cache,
        // measured in bytes through sizeOf.
        int memorySize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
        int cacheSize = memorySize / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighs a bitmap by its pixel bytes, e.g. 100x100 at 4 bytes per pixel counts as
                // 40,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        imageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                // With caching disabled, every lookup misses and each image is fetched again,
                // although putBitmap still fills the LRU cache.
                if (disableCache) {
                    return null;
                }
                if (url.contains("file://")) {
                    String fileName = url.substring(url.indexOf("file://") + 7);
                    return BitmapFactory.decodeFile(fileName);
                }
                return bitmapCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmapCache.put(url, bitmap);
            }
        });
    }
}
