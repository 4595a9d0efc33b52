package com.telsatia.service;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's memory cache: least recently used bitmaps go first once an eighth of the
 * app's memory class is taken.
 */
public class NomBitmapCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> mCache;

    public NomBitmapCache(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is in megabytes. For example, 64 gives 64 * 1024 * 1024 / 8 = 8388608
        // bytes.
        int maxBytes = manager.getMemoryClass() * 1024 * 1024 / 8;
        mCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are sized in bytes to match maxBytes. The default would count each
                // bitmap as 1.
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
