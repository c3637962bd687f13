// Small working replacement for androidx collection's LruCache (outside library code, not served
// here) under its shrunk name: a(key) gets, b(key, value) puts.
package j;

public class e_2<K, V> extends android.util.LruCache<K, V> {
    public e_2(int maxSize) {
        super(maxSize);
    }

    public V a(K key) {
        return get(key);
    }

    public V b(K key, V value) {
        return put(key, value);
    }
}
