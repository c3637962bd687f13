/*
 * Exercises the image caches. A WrappedMemoryCache over an LruMemoryCache keeps one size per
 * picture URL and at most two pictures, an LruMemoryCache alone evicts by byte count in
 * least-recently-used order, and ImageSize picks the sample size for decoding a picture toward a
 * target size.
 */
package imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cachekeys.HashKeyGenerator;
import imagesize.ImageSize;
import lrucache.LruMemoryCache;
import math.MathUtils;
import wrappedcache.WrappedMemoryCache;

/** The picture caches the medication page sets up: one size per picture, a picture cap, a byte cap. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    static Bitmap bitmap(int side) {
        return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void aNewSizeReplacesTheOldOneAndTheOldestPictureGoesPastTheCap() {
        // A cap of 5242880 bytes is far above the four 4x4 ARGB_8888 bitmaps of 64 bytes each, so
        // only the limit of two pictures can evict anything here.
        WrappedMemoryCache cache = new WrappedMemoryCache(new LruMemoryCache(5242880), new HashKeyGenerator(), 2);
        String small = MathUtils.generateKey("http://h/a.png", new ImageSize(10, 10, 1));
        String large = MathUtils.generateKey("http://h/a.png", new ImageSize(20, 20, 1));
        cache.put(small, bitmap(4));
        Bitmap b = bitmap(4);
        // Same URL, different size: the key differs, yet the wrapped cache drops the earlier 10x10
        // entry for that URL.
        cache.put(large, b);
        assertNull(cache.get(small));
        assertSame(b, cache.get(large));

        cache.put(MathUtils.generateKey("http://h/b.png", new ImageSize(10, 10, 1)), bitmap(4));
        cache.put(MathUtils.generateKey("http://h/c.png", new ImageSize(10, 10, 1)), bitmap(4));
        // b and c make three pictures against a limit of two; the oldest, a at 20x20, is the one
        // that goes.
        assertNull(cache.get(large));
        assertEquals(2, cache.keys().size());
    }

    @Test
    public void theByteCapDropsTheLeastRecentlyUsed() {
        // 2 * 8 * 8 * 4 = 512 bytes, exactly room for two 8x8 ARGB_8888 bitmaps of 256 bytes each.
        LruMemoryCache cache = new LruMemoryCache(2 * 8 * 8 * 4);
        cache.put("a", bitmap(8));
        cache.put("b", bitmap(8));
        // Reading a makes b the least recently used, so adding c has to evict b.
        cache.get("a");
        cache.put("c", bitmap(8));
        assertNull(cache.get("b"));
        assertEquals(2, cache.keys().size());
    }

    @Test
    public void bigPicturesAreSampledDownToTheTargetSize() {
        ImageSize target = new ImageSize(100, 100, 1);
        // 150x120 is decoded at full size, while 800x450 is read at one eighth, about 100x56.
        assertEquals(1, target.sampleSizeFor(150, 120));
        assertEquals(8, target.sampleSizeFor(800, 450));
    }
}
