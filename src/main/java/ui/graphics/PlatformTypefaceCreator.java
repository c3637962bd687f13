/*
 * Builds a platform Typeface from a font-family description. Each entry becomes a Font, every font
 * that loads joins one FontFamily, and the requested style picks weight and slant.
 */
package ui.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontStyle;

import java.io.IOException;

public class PlatformTypefaceCreator extends TypefaceCreator {
    @Override
    public Typeface createFromFontFamily(Context context, s.a.b_2 family, Resources resources, int style) {
        android.graphics.fonts.FontFamily.Builder builder = null;
        for (s.a.c_2 f : family.a) {
            try {
                // The entry's fields are passed as resource id, weight, italic flag, TTC index and
                // variation settings.
                Font font = new Font.Builder(resources, f.f)
                        .setWeight(f.b)
                        .setSlant(f.c ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(f.e)
                        .setFontVariationSettings(f.d)
                        .build();
                // The first font that loads seeds the builder, and later ones are added to it.
                if (builder == null) {
                    builder = new android.graphics.fonts.FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            } catch (IOException e) {  // Font load error. Skip the file.
                continue;
            }
        }
        if (builder == null) {
            return null;  // No font is loaded.
        }
        android.graphics.fonts.FontFamily compatFamily = builder.build();
        // Style bits choose weight and slant, e.g. Typeface.BOLD | Typeface.ITALIC gives bold
        // italic, and 0 gives normal upright.
        FontStyle fontStyle = new FontStyle(((style & Typeface.BOLD) == 0) ? FontStyle.FONT_WEIGHT_NORMAL : FontStyle.FONT_WEIGHT_BOLD,
                ((style & Typeface.ITALIC) == 0) ? FontStyle.FONT_SLANT_UPRIGHT : FontStyle.FONT_SLANT_ITALIC);
        return new Typeface.CustomFallbackBuilder(compatFamily).setStyle(fontStyle).build();
    }
}
