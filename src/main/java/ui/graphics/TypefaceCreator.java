/*
 * Base type for typeface creators. Its createFromFontFamily throws a NullPointerException through
 * throw null, so a subclass such as PlatformTypefaceCreator must override it.
 */
package ui.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;

public class TypefaceCreator {

    public ConcurrentHashMap<Long, s.a.b_2> familyCache = new ConcurrentHashMap<>();

    // Implemented by subclasses.
    public Typeface createFromFontFamily(Context context, s.a.b_2 family, Resources resources, int style) {
        throw null;
    }
}
