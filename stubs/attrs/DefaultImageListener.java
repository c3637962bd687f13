// Stand-in for androidx core's font attribute arrays (R.styleable.FontFamily and FontFamilyFont,
// outside library code, not served here), under the name font/FontResourceParser reads them by.
// The attributes are declared in res/values/attrs_font.xml.
package attrs;

import com.cyrobex.ifora.R;

public final class DefaultImageListener {
    /** authority, certs, fetch strategy, fetch timeout, package, query. */
    public static final int[] fontFamilyAttrs = R.styleable.FontFamily;
    /** android: font, fontWeight, fontStyle, ttcIndex, fontVariationSettings, then the same five of the app. */
    public static final int[] fontAttrs = R.styleable.FontFamilyFont;

    private DefaultImageListener() {
    }
}
