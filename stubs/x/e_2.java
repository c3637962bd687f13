// Small working replacement for androidx core's FontRequestWorker (outside library code, not
// served here) under its shrunk name: fetches a provider font through the platform's
// FontsContract. a_3 caches typefaces by request id and style, b runs fetches, c guards d, the
// replies waiting for a fetch in progress.
package x;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.provider.FontsContract;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

public final class e_2 {
    public static final LruCache<String, Typeface> a_3 = new LruCache<>(16);
    public static final f_2 b = new f_2();
    public static final Object c = new Object();
    public static final SimpleArrayMap<String, ArrayList<f_2.c_2<d_2>>> d = new SimpleArrayMap<>();

    private e_2() {
    }

    /**
     * Fetches the font of request now. Status 0 with the typeface, else -1 (provider not found),
     * -2 (provider refused), -3 (no typeface built) or the provider's own result code.
     */
    public static d_2 b(Context context, a request, int style) {
        String key = request.e + "-" + style;
        Typeface cached = a_3.get(key);
        if (cached != null) {
            return new d_2(cached, 0);
        }
        FontsContract.FontFamilyResult result;
        try {
            result = FontsContract.fetchFonts(context, null, request.platform());
        } catch (PackageManager.NameNotFoundException e) {
            return new d_2(null, -1);
        }
        if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
            return new d_2(null, -2);
        }
        FontsContract.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            return new d_2(null, 1);
        }
        for (FontsContract.FontInfo font : fonts) {
            if (font.getResultCode() != 0) {
                return new d_2(null, font.getResultCode());
            }
        }
        Typeface typeface = FontsContract.buildTypeface(context, null, fonts);
        if (typeface == null) {
            return new d_2(null, -3);
        }
        a_3.put(key, typeface);
        return new d_2(typeface, 0);
    }

    /** A fetch's outcome: a the typeface, b the status (0 = ok). */
    public static final class d_2 {
        public final Typeface a;
        public final int b;

        public d_2(Typeface a, int b) {
            this.a = a;
            this.b = b;
        }
    }
}
