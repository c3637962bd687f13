package cachekeys;

import math.MathUtils;

/**
 * Image loader: names the picture a memory-cache key stands for, whatever size it was decoded
 * at, as a hash of the key's URI part.
 */
public class HashKeyGenerator {
    public String generate(String memoryCacheKey) {
        return Integer.toHexString(MathUtils.uriOfKey(memoryCacheKey).hashCode());
    }
}
