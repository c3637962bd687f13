/*
 * Checks ColorBlender.blendArgb on two half-transparent colours, on an opaque first colour that
 * hides the second entirely, and on two fully transparent colours, which give 0.
 */
package ui.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorBlenderTest {

    @Test
    public void halfTransparentRedOverHalfTransparentBlue() {
        // alpha 255 - 127 * 127 / 255 = 192; red 255 * 128 / 192 = 170; blue 255 * 128 * 127 / (192 * 255) = 84
        assertEquals(Color.argb(192, 170, 0, 84), ColorBlender.blendArgb(0x80FF0000, 0x800000FF));
        assertEquals(0xFF112233, ColorBlender.blendArgb(0xFF112233, 0x80FFFFFF));
        assertEquals(0, ColorBlender.blendArgb(0x00FF0000, 0x000000FF));
    }
}
