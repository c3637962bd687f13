/*
 * Decodes MaxiCode PNG images from a shared test-data folder with MaxiCodeReader and compares each
 * result with the text file of the same base name. Decoding works only with ZXing's pure-barcode
 * hint; without the hint the reader throws NotFoundException.
 */
package barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The MaxiCode images of the shared test data decode to the texts beside them. */
public class MaxiCodeReaderTest {
    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private static final File DIR = new File("../shared/testdata/maxicode");
    /**
     * PURE_BARCODE tells the reader that the image holds only the symbol, without any surrounding
     * scene.
     */
    private static final Map<DecodeHintType, ?> PURE = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    private static BinaryBitmap load(String name) throws Exception {
        BufferedImage image = ImageIO.read(new File(DIR, name));
        int w = image.getWidth();
        int h = image.getHeight();
        // getRGB packs every pixel as an ARGB int, row by row with a scan width of w; this is the
        // layout RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void imagesDecodeToTheirTexts() throws Exception {
        for (String mode : new String[]{"MODE2", "MODE4"}) {
            // ISO_8859_1 maps each byte of the file to exactly one char, so the expected text
            // matches byte for byte.
            String expected = new String(Files.readAllBytes(new File(DIR, mode + ".txt").toPath()), StandardCharsets.ISO_8859_1);
            assertEquals(mode, expected, new MaxiCodeReader().decode(load(mode + ".png"), PURE).getText());
        }
    }

    @Test(expected = NotFoundException.class)
    public void withoutThePureHintNothingIsFound() throws Exception {
        new MaxiCodeReader().decode(load("MODE2.png"));
    }
}
