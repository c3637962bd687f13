/*
 * Keeps bitmaps in an access-ordered LinkedHashMap, so each get or put moves the entry to the end
 * and iteration starts at the least recently used. size holds the summed byte counts, and every
 * put trims entries from the front until size is within maxSize. get, put, remove, keys and clear
 * are synchronized on the cache.
 */
package lrucache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import memorycache.MemoryCache;

/**
 * Image loader: keeps pictures up to a total byte size; the least recently used go first.
 */
public class LruMemoryCache implements MemoryCache<String, Bitmap> {
    public final int maxSize;
    public int size;
    public final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<String, Bitmap>(0, 0.75f, true);

    public LruMemoryCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
    }

    @Override
    public synchronized Bitmap get(String key) {
        return map.get(key);
    }

    @Override
    public synchronized boolean put(String key, Bitmap value) {
        if (key == null || value == null) {
            return false;
        }
        // The new value is added before any replaced one is subtracted, so swapping a key to a
        // same-sized bitmap leaves size unchanged. A bitmap larger than maxSize is evicted again
        // by the trim that follows, so put returns true but the cache ends empty.
        size += sizeOf(value);
        Bitmap previous = map.put(key, value);
        if (previous != null) {
            size -= sizeOf(previous);
        }
        trimToSize(maxSize);
        return true;
    }

    public void trimToSize(int limit) {
        Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
        while (size > limit && it.hasNext()) {
            Map.Entry<String, Bitmap> eldest = it.next();
            size -= sizeOf(eldest.getValue());
            it.remove();
        }
    }

    @Override
    public synchronized Bitmap remove(String key) {
        Bitmap previous = map.remove(key);
        if (previous != null) {
            size -= sizeOf(previous);
        }
        return previous;
    }

    @Override
    public synchronized Collection<String> keys() {
        // Returns a copy, so callers can iterate over it while other threads put or remove
        // entries.
        return new ArrayList<String>(map.keySet());
    }

    @Override
    public synchronized void clear() {
        map.clear();
        size = 0;
    }

    public int sizeOf(Bitmap value) {
        // A 100x50 ARGB_8888 bitmap has 400 bytes per row, so it counts as 20000 bytes.
        return value.getRowBytes() * value.getHeight();
    }
}
