/*
 * Parses two font xml resources with FontResourceParser.parse. One gives a ProviderResult whose
 * request holds the authority, package, query and certificate bytes, and the other gives a
 * FontFamily2 holding one font file with its resource id, weight, italic flag and variation
 * settings.
 */
package font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.cyrobex.ifora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontResourceParserTest {

    @Test
    public void readsProviderAndFileFamilies() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();

        // parse returns one common type, so a provider xml that came back as any other result
        // would fail this cast.
        FontResourceParser.ProviderResult provider = (FontResourceParser.ProviderResult)
                FontResourceParser.parse(res.getXml(R.font.provider_font), res);
        assertEquals("com.example.fonts", provider.mRequest.authority);
        assertEquals("com.example.fonts.provider", provider.mRequest.providerPackage);
        assertEquals("name=Roboto", provider.mRequest.query);
        assertEquals(1, provider.mRequest.certificates.size());
        assertArrayEquals(new byte[]{1, 2, 3}, provider.mRequest.certificates.get(0).get(0)); // "AQID"

        FontResourceParser.FontFamily2 family = (FontResourceParser.FontFamily2)
                FontResourceParser.parse(res.getXml(R.font.box_family), res);
        assertEquals(1, family.mFonts.length);
        FontResourceParser.FontFile font = family.mFonts[0];
        assertEquals(R.font.box_bold_italic, font.mResourceId);
        // Only the end of the file name is checked; the message argument prints the whole name
        // when the check fails.
        assertTrue(font.mFileName, font.mFileName.endsWith("box_bold_italic.ttf"));
        assertEquals(700, font.mWeight);
        assertTrue(font.mItalic);
        assertEquals("'wdth' 100", font.mVariationSettings);
    }
}
