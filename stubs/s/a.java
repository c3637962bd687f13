// Small working replacement for androidx core's FontResourcesParserCompat entry types (outside
// library code, not served here), under their shrunk names.
package s;

public final class a {
    private a() {
    }

    /** A parsed font-family resource. */
    public interface a_2 {
    }

    /** A family of font files: a = the files. */
    public static final class b_2 implements a_2 {
        public final c_2[] a;

        public b_2(c_2[] a) {
            this.a = a;
        }
    }

    /** One font file: a file name, b weight, c italic, d variation settings, e ttc index, f resource id. */
    public static final class c_2 {
        public final String a;
        public final int b;
        public final boolean c;
        public final String d;
        public final int e;
        public final int f;

        public c_2(String a, int b, boolean c, String d, int e, int f) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.e = e;
            this.f = f;
        }
    }

    /** A provider font: a the request, b the fetch timeout, c the fetch strategy (0 blocking). */
    public static final class d_2 implements a_2 {
        public final x.a a;
        public final int b;
        public final int c;

        public d_2(x.a a, int b, int c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }
}
