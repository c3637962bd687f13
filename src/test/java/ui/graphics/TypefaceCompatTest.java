/*
 * Passes an s.a.b_2 built around the box_bold_italic font file to
 * TypefaceCompat.createFromFontInfo and asks for BOLD_ITALIC. It checks the weight and italic flag
 * of the typeface it gets, and that typefaceCache holds that same typeface under the key built
 * from the resources, the box_family id and the style.
 */
package ui.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;

import com.cyrobex.ifora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * GraphicsMode NATIVE gives the test Robolectric's native graphics instead of its shadowed
 * Typeface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypefaceCompatTest {

    @Test
    public void typefaceFromFontFamily() {
        Context context = RuntimeEnvironment.getApplication();
        s.a.b_2 family = new s.a.b_2(new s.a.c_2[]{
                new s.a.c_2("res/font/box_bold_italic.ttf", 700, true, null, 0, R.font.box_bold_italic)});
        Typeface typeface = TypefaceCompat.createFromFontInfo(context, family, context.getResources(),
                R.font.box_family, Typeface.BOLD_ITALIC, null, null, false);
        assertNotNull(typeface);
        assertEquals(700, typeface.getWeight());
        assertTrue(typeface.isItalic());
        // The key is built from the same resources, family id and style as the create call, so the
        // cached entry must be the very typeface returned.
        assertSame(typeface, TypefaceCompat.typefaceCache.get(
                TypefaceCompat.createCacheKey(context.getResources(), R.font.box_family, Typeface.BOLD_ITALIC)));
    }
}
