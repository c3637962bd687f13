package unit;

/**
 * Helpers for the app's 1-based codes (glucose unit 1 = mg/dL, 2 = mmol/L; meal slots, levels,
 * list choices, ...): the code's 0-based ordinal for a switch, and equality of two codes.
 */
public final class GlucoseUnit {

    private GlucoseUnit() {
    }

    /** The codes 1..count, in order. */
    public static int[] values(int count) {
        // A count of 0 gives an empty array; a negative count throws NegativeArraySizeException.
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    /** Code n (1-based) as its 0-based ordinal; 0 is no code and fails fast. */
    public static int ordinal(int code) {
        if (code == 0) {
            // throw null raises NullPointerException, so code 0 fails at once instead of becoming
            // -1.
            throw null;
        }
        return code - 1;
    }

    /** Whether a code is the given one. */
    public static boolean isSame(int code, int other) {
        return code == other;
    }
}
