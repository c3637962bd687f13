/*
 * Composites one ARGB color over another with the source-over rule, weighting each channel by its
 * alpha.
 */
package ui.graphics;

import android.graphics.Color;

public final class ColorBlender {
    static {
        // Created and immediately discarded.
        new ThreadLocal<>();
    }
    public static final int ZERO = 0;

    public static int blendArgb(int color1, int color2) {
        int a1 = Color.alpha(color1);
        int a2 = Color.alpha(color2);
        // Combined alpha, e.g. two layers of alpha 128 give 255 - 127*127/255 = 255 - 63 = 192.
        int ao = 255 - (255 - a1) * (255 - a2) / 255;
        int gs = blendChannel(Color.red(color1), a1, Color.red(color2), a2, ao);
        int go = blendChannel(Color.green(color1), a1, Color.green(color2), a2, ao);
        int bo = blendChannel(Color.blue(color1), a1, Color.blue(color2), a2, ao);
        return Color.argb(ao, gs, go, bo);
    }

    public static int blendChannel(int c1, int a1, int c2, int a2, int ao) {
        // A fully transparent result returns 0 instead of dividing by zero.
        if (ao == 0) return ZERO;
        else return (c1 * 255 * a1 + (255 - a1) * (c2 * a2)) / (ao * 255);
    }
}
