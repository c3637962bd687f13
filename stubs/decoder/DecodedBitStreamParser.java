// Stand-in: a window onto zxing core's MaxiCode text decoder (com.google.zxing.maxicode.decoder.
// DecodedBitStreamParser), whose character sets, getInt and getMessage zxing keeps private.
// barcode.MaxiCodeReader calls them here; the two number formats are the ones zxing used for them.
package decoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class DecodedBitStreamParser {
    public static final NumberFormat NINE_DIGITS = new DecimalFormat("000000000");
    public static final NumberFormat THREE_DIGITS = new DecimalFormat("000");
    public static final String[] SETS;
    private static final Method GET_INT;
    private static final Method GET_MESSAGE;

    static {
        try {
            Class<?> c = Class.forName("com.google.zxing.maxicode.decoder.DecodedBitStreamParser");
            java.lang.reflect.Field sets = c.getDeclaredField("SETS");
            sets.setAccessible(true);
            SETS = (String[]) sets.get(null);
            GET_INT = c.getDeclaredMethod("getInt", byte[].class, byte[].class);
            GET_INT.setAccessible(true);
            GET_MESSAGE = c.getDeclaredMethod("getMessage", byte[].class, int.class, int.class);
            GET_MESSAGE.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private DecodedBitStreamParser() {
    }

    /** The value of the given bits (1-based bit numbers, highest first) of the codewords. */
    public static int getInt(byte[] bytes, byte[] x) {
        return (Integer) call(GET_INT, bytes, x);
    }

    /** The text of codewords start to start + len - 1, shifts and latches applied. */
    public static String getMessage(byte[] bytes, int start, int len) {
        return (String) call(GET_MESSAGE, bytes, start, len);
    }

    private static Object call(Method m, Object... args) {
        try {
            return m.invoke(null, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        }
    }
}
