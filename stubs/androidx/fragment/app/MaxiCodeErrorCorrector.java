// Stand-in: zxing core's MaxiCode Reed-Solomon error correction (com.google.zxing.maxicode.decoder.
// Decoder.correctErrors, private in zxing), reached through that Decoder. The name is the one
// barcode.MaxiCodeReader imports it under.
package androidx.fragment.app;

import com.google.zxing.ChecksumException;
import com.google.zxing.maxicode.decoder.Decoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MaxiCodeErrorCorrector {
    private static final Method CORRECT_ERRORS;

    static {
        try {
            CORRECT_ERRORS = Decoder.class.getDeclaredMethod("correctErrors",
                    byte[].class, int.class, int.class, int.class, int.class);
            CORRECT_ERRORS.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Decoder decoder = new Decoder();

    /** The argument is the caller's; zxing's corrector works on the fixed 64-element field. */
    public MaxiCodeErrorCorrector(int unused) {
    }

    /**
     * Corrects in place dataCodewords + ecCodewords words from start; mode 0 takes all of them,
     * 1 the even-numbered and 2 the odd-numbered. Returns the number of errors corrected.
     */
    public int correctErrors(byte[] codewordBytes, int start, int dataCodewords, int ecCodewords, int mode)
            throws ChecksumException {
        try {
            return (Integer) CORRECT_ERRORS.invoke(decoder, codewordBytes, start, dataCodewords, ecCodewords, mode);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof ChecksumException) {
                throw (ChecksumException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }
}
