/*
 * Parses an XML font resource into one of two results. A ProviderResult comes back when the
 * font-family tag names a font provider through its authority, package and query attributes;
 * otherwise a FontFamily2 lists each font child as a FontFile. parse finds the root tag and hands
 * it to readFamily, which reads attributes through TypedArrays, calls readFont for each font
 * element and calls loadCertificates for provider certificates. skip consumes unwanted subtrees by
 * tracking tag depth.
 */
package font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FontResourceParser {

    /**
     * Marker type for the two results parse can return.
     */
    public interface FontResult {
    }

    public static final class ProviderResult implements FontResult {
        /**
         * Strategy and timeout come from the family attributes, with defaults of 1 and 500.
         */
        public final fontprovider.ProviderRequest mRequest;
        public final int mStrategy;
        public final int mTimeoutMs;

        public ProviderResult(fontprovider.ProviderRequest request, int strategy, int timeoutMs) {
            mRequest = request;
            mStrategy = strategy;
            mTimeoutMs = timeoutMs;
        }
    }

    public static final class FontFamily2 implements FontResult {
        public final FontFile[] mFonts;

        public FontFamily2(final FontFile[] fonts) {
            mFonts = fonts;
        }
    }

    /**
     * One font element: the file name read from its resource attribute, plus weight, italic flag,
     * variation settings, TTC index and resource id.
     */
    public static final class FontFile {
        public final String mFileName;
        public int mWeight;
        public boolean mItalic;
        public String mVariationSettings;
        public int mTtcIndex;
        public int mResourceId;

        public FontFile(final String fileName, int weight, boolean italic,
                        final String variationSettings, int ttcIndex, int resourceId) {
            mFileName = fileName;
            mWeight = weight;
            mItalic = italic;
            mVariationSettings = variationSettings;
            mTtcIndex = ttcIndex;
            mResourceId = resourceId;
        }
    }

    public static FontResult parse(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        int type;
        // Skips text and other events before the root; reaching the end of the document without a
        // start tag throws.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // advance to the first start tag
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        // require throws XmlPullParserException unless the current event is a start tag named
        // font-family.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        if (parser.getName().equals("font-family")) {
            return readFamily(parser, resources);
        }

        skip(parser);
        return null;
    }

    private static FontResult readFamily(XmlPullParser parser,
                                         Resources resources)
            throws XmlPullParserException, IOException {
        TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                attrs.DefaultImageListener.fontFamilyAttrs);

        // Read by index in fontFamilyAttrs: 0 authority, 4 package, 5 query, 1 certificates, 2
        // strategy, 3 timeout. The array is recycled once all values are copied out.
        String authority = array.getString(0);
        String providerPackage = array.getString(4);
        String query = array.getString(5);
        int certsId = array.getResourceId(1, 0);
        int fetchStrategy = array.getInteger(2, 1);
        int fetchTimeout = array.getInteger(3, 500);
        array.recycle();

        // The provider form needs all three of authority, package and query, and its children are
        // skipped. Otherwise the family is read as a list of font elements.
        if (authority != null && providerPackage != null && query != null) {
            while (parser.next() != XmlPullParser.END_TAG) {
                skip(parser);
            }
            List<List<byte[]>> certs = loadCertificates(resources, certsId);
            return new ProviderResult(new fontprovider.ProviderRequest(authority, providerPackage, query, certs),
                    fetchStrategy, fetchTimeout);
        }

        List<FontFile> fonts = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            // Only start tags are examined. A font tag becomes a FontFile, and any other child
            // element is skipped whole. A family with no font elements yields null.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("font")) {
                fonts.add(readFont(parser, resources));
            } else {
                skip(parser);
            }
        }
        if (fonts.isEmpty()) {
            return null;
        }
        return new FontFamily2(fonts.toArray(new FontFile[fonts.size()]));
    }

    private static FontFile readFont(XmlPullParser parser,
                                     Resources resources) throws IOException, XmlPullParserException {
        TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                attrs.DefaultImageListener.fontAttrs);
        // Each attribute has two indexes, and the higher index wins when set. Defaults are weight
        // 400, italic only when the value is 1, TTC index 0 and resource id 0.
        int weightAttr = array.hasValue(8) ? 8 : 1;
        int weight = array.getInt(weightAttr, 400);
        int italicAttr = array.hasValue(6) ? 6 : 2;
        boolean isItalic = 1 == array.getInt(italicAttr, 0);
        int ttcIndexAttr = array.hasValue(9) ? 9 : 3;
        int variationSettingsAttr = array.hasValue(7) ? 7 : 4;
        String variationSettings = array.getString(variationSettingsAttr);
        int ttcIndex = array.getInt(ttcIndexAttr, 0);
        int resourceAttr = array.hasValue(5) ? 5 : 0;
        int resourceId = array.getResourceId(resourceAttr, 0);
        // The file name is the string form of the same attribute the resource id is read from.
        String filename = array.getString(resourceAttr);
        array.recycle();

        // Consumes any children up to this font's end tag, so the family loop resumes at the next
        // sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
            skip(parser);
        }
        return new FontFile(filename, weight, isItalic, variationSettings, ttcIndex, resourceId);
    }

    public static List<List<byte[]>> loadCertificates(Resources resources,
                                                      int certsId) {
        List<List<byte[]>> certs;
        // An id of 0 or an empty array gives an empty, immutable list. If the first item is a
        // reference, each non-zero item names its own string array and adds one certificate list.
        // Otherwise certsId itself is one string array and gives a single list. The finally block
        // recycles the TypedArray on every path.
        if (certsId == 0) {
            return Collections.emptyList();
        }

        TypedArray typedArray = resources.obtainTypedArray(certsId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            certs = new ArrayList<>();
            final boolean isArrayOfArrays =
                    typedArray.getType(0) == TypedValue.TYPE_REFERENCE;
            if (isArrayOfArrays) {
                for (int i = 0; i < typedArray.length(); ++i) {
                    final int certId = typedArray.getResourceId(i, 0);
                    if (certId != 0) {
                        final String[] array = resources.getStringArray(certId);
                        certs.add(decodeCertificates(array));
                    }
                }
            } else {
                final String[] array = resources.getStringArray(certsId);
                certs.add(decodeCertificates(array));
            }
        } finally {
            typedArray.recycle();
        }
        return certs;
    }

    public static void skip(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // Expects the parser on a start tag and begins at depth 1. Each nested start tag adds one
        // and each end tag subtracts one, so it stops right after the matching end tag.
        int depth = 1;
        while (depth > 0) {
            int type;
            type = parser.next();
            switch (type) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public static List<byte[]> decodeCertificates(String[] certificates) {
        final List<byte[]> result = new ArrayList<>();
        for (final String cert : certificates) {
            // Each string is Base64-decoded with default flags; a malformed string makes
            // Base64.decode throw IllegalArgumentException.
            result.add(Base64.decode(cert, Base64.DEFAULT));
        }
        return result;
    }
}
