package memorycache;

import java.util.Collection;

/**
 * Image loader: a cache of decoded pictures kept in memory.
 */
public interface MemoryCache<K, V> {
    /**
     * WrappedMemoryCache returns the wrapped cache's put result as is.
     */
    boolean put(K key, V value);

    V get(K key);

    V remove(K key);

    Collection<K> keys();

    void clear();
}
