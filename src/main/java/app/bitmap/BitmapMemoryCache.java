/*
 * Keeps decoded bitmaps in memory by string key, up to about a third of the heap limit counted in
 * KiB. Every access locks on the LruCache, and any bitmap that leaves the cache is recycled.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapMemoryCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapMemoryCache() {

        final int maxMemoryKiB = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // LruCache counts in the units sizeOf returns, here KiB: a 256 MiB heap limit gives 262144
        // KiB and a budget of 87381.
        final int cacheSize = maxMemoryKiB / 3;

        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 1000x1000 ARGB_8888 bitmap has 4000 row bytes, so it weighs 4000*1000/1024 =
                // 3906 KiB.
                return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                if (oldValue != null)
                    oldValue.recycle();
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    public void clear() {
        synchronized (cache) {
            cache.evictAll();
        }
    }

    public Bitmap get(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    public Bitmap put(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        synchronized (cache) {
            // A live entry already under the key is kept, and the new bitmap is returned without
            // being cached; a missing or recycled entry is replaced.
            Bitmap cached = get(key);
            if (cached == null || cached.isRecycled()) {
                cache.put(key, bitmap);
            }
        }
        return bitmap;
    }
}
