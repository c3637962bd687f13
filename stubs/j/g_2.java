// Plain stand-in for androidx collection's SimpleArrayMap (outside library code, not served here)
// under its shrunk name: a map, of which its callers use getOrDefault and put.
package j;

public class g_2<K, V> extends java.util.HashMap<K, V> {
}
