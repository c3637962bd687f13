// Stand-in: a window onto zxing core's MaxiCode module table (com.google.zxing.maxicode.decoder.
// BitMatrixParser.BITNR), which zxing keeps private. barcode.MaxiCodeReader reads it here.
package parser;

public final class BitMatrixParser {
    /** Codeword bit number of each module of the 33 x 30 grid; negative where no data is held. */
    public static final int[][] BITNR;

    static {
        try {
            java.lang.reflect.Field f = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser")
                    .getDeclaredField("BITNR");
            f.setAccessible(true);
            BITNR = (int[][]) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private BitMatrixParser() {
    }
}
