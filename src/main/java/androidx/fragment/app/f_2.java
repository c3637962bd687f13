package androidx.fragment.app;

/**
 * Not androidx: the app's file-name generator (image loader's FileNameGenerator), kept under the
 * name its callers use. a(String) is the mangled name of generate(String).
 */
public interface f_2 {
    /** The file name under which the item named by the URI or key is stored. */
    String generate(String uri);

    default String a(String uri) {
        return generate(uri);
    }
}
