package wrappedcache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import cachekeys.HashKeyGenerator;
import memorycache.MemoryCache;

/**
 * Image loader: wraps a memory cache so that it holds each picture at one size only (a new size
 * replaces the old one) and at most a given number of pictures (the oldest goes first).
 */
public class WrappedMemoryCache implements MemoryCache<String, Bitmap> {
    public final MemoryCache<String, Bitmap> cache;
    public final HashKeyGenerator keyGenerator;
    public final int maxImages;
    /** Picture name (from the key generator) to the key it is cached under, oldest first. */
    public final LinkedHashMap<String, String> images = new LinkedHashMap<String, String>();

    public WrappedMemoryCache(MemoryCache<String, Bitmap> cache, HashKeyGenerator keyGenerator, int maxImages) {
        this.cache = cache;
        this.keyGenerator = keyGenerator;
        this.maxImages = maxImages;
    }

    @Override
    public synchronized boolean put(String key, Bitmap value) {
        // Keys that generate the same name are one picture. A different key for it, such as
        // another size, evicts the old bitmap; the same key is simply overwritten.
        String image = keyGenerator.generate(key);
        String previousKey = images.remove(image);
        if (previousKey != null && !previousKey.equals(key)) {
            cache.remove(previousKey);
        }
        // Drops the oldest entries until there is room for one more. Iterator removal avoids
        // ConcurrentModificationException, and maxImages of 0 or less empties everything before
        // the add.
        Iterator<Map.Entry<String, String>> it = images.entrySet().iterator();
        while (images.size() >= maxImages && it.hasNext()) {
            cache.remove(it.next().getValue());
            it.remove();
        }
        // A re-put moves the picture to the newest end. get does not, so eviction follows
        // insertion order, not use.
        images.put(image, key);
        return cache.put(key, value);
    }

    @Override
    public synchronized Bitmap get(String key) {
        return cache.get(key);
    }

    @Override
    public synchronized Bitmap remove(String key) {
        images.remove(keyGenerator.generate(key));
        return cache.remove(key);
    }

    @Override
    public synchronized Collection<String> keys() {
        // A copy, so callers can iterate over it while the cache changes.
        return new ArrayList<String>(cache.keys());
    }

    @Override
    public synchronized void clear() {
        images.clear();
        cache.clear();
    }
}
