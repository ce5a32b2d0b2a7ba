/*
 * Stand-in for the android-bitmapcache library, which no registry serves: an in-memory LRU cache
 * of decoded bitmaps, sized by their bytes, built on the support library's LruCache. Only the
 * members that the app calls.
 */
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.InputStream;

public class BitmapLruCache {
    private final Resources mResources;
    private final LruCache<String, CacheableBitmapDrawable> mCache;

    public BitmapLruCache(Resources resources, int maxBytes) {
        mResources = resources;
        mCache = new LruCache<String, CacheableBitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String key, CacheableBitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    /**
     * The cached drawable of the url, or null when it isn't cached.
     */
    public CacheableBitmapDrawable get(String url) {
        return mCache.get(url);
    }

    /**
     * Decodes the stream and caches the bitmap under the url; null when it doesn't decode.
     */
    public CacheableBitmapDrawable put(String url, InputStream inputStream) {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap == null) {
            return null;
        }
        CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(mResources, bitmap);
        mCache.put(url, drawable);
        return drawable;
    }
}
