/*
 * Decodes a MaxiCode symbol from an image that contains only the barcode. The method finds the
 * bounding box of the set pixels, samples a 30 by 33 module grid and maps the modules to 144
 * six-bit codewords through BitMatrixParser.BITNR. After error correction of the primary and
 * secondary blocks, the mode chosen from the corrected first codeword selects how the text is
 * built. Modes 2 and 3 put a postcode, country and service prefix before the message. The result
 * carries the datawords and the mode as its error-correction level.
 */
package barcode;

import androidx.fragment.app.MaxiCodeErrorCorrector;

import com.google.zxing.common.BitMatrix;
import decoder.DecodedBitStreamParser;
import com.google.zxing.BinaryBitmap;
import parser.BitMatrixParser;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Objects;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

public final class MaxiCodeReader implements Reader {
    /**
     * One corrector is created with the reader and reused by every decode call.
     */
    public final MaxiCodeErrorCorrector ecDecoder;
    public static final ResultPoint[] EMPTY_RESULTS = new ResultPoint[0];

    public MaxiCodeReader() {
        this.ecDecoder = new MaxiCodeErrorCorrector(4);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> map) throws ChecksumException, FormatException, NotFoundException {
        // A null map or a map without PURE_BARCODE throws NotFoundException, because only unframed
        // symbols are handled.
        if (map == null || !map.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw NotFoundException.getNotFoundInstance();
        }
        BitMatrix matrix = image.getBlackMatrix();
        int left = matrix.getWidth();
        int top = matrix.getHeight();
        int right = -1;
        int y = 0;
        // Right and bottom start at -1 and left and top at the matrix size, so an image with no
        // set bits leaves width or height negative.
        int bottom = -1;
        // Find the bounding box of all set bits
        loop0: while (y < matrix.getHeight()) {
            int wordIndex = 0;
            while (true) {
                int rowSize = matrix.getRowSize();
                if (wordIndex < rowSize) {
                    // Each int holds 32 pixels; bit k belongs to column wordIndex*32+k.
                    int word = matrix.getRow(y, null).getBitArray()[wordIndex];
                    if (word != 0) {
                        if (y < top) {
                            top = y;
                        }
                        if (y > bottom) {
                            bottom = y;
                        }
                        int wordStart = wordIndex * 32;
                        if (wordStart < left) {
                            int shift = 0;
                            // Counts trailing zero bits to find the lowest set bit. For example,
                            // word 0b1000 stops at shift 3, giving wordStart+3.
                            while (word << (31 - shift) == 0) {
                                shift++;
                            }
                            int candidateLeft = shift + wordStart;
                            if (candidateLeft < left) {
                                left = candidateLeft;
                            }
                        }
                        if (wordStart + 31 > right) {
                            int highBit = 31;
                            // Finds the highest set bit; for word 0b1000, highBit stops at 3.
                            while (word >>> highBit == 0) {
                                highBit--;
                            }
                            int candidateRight = wordStart + highBit;
                            if (candidateRight > right) {
                                right = candidateRight;
                            }
                        }
                    }
                    wordIndex++;
                } else {
                    y++;
                    continue loop0;
                }
            }
        }
        int width = right - left;
        int height = bottom - top;
        int[] rectangle = (width < 0 || height < 0) ? null : new int[]{left, top, width, height};
        if (rectangle == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        int rectLeft = rectangle[0];
        int rectTop = rectangle[1];
        int rectWidth = rectangle[2];
        int rectHeight = rectangle[3];
        // 30 columns fit in one int, so each row packs into a single word.
        int packedRowSize = (30 + 31) / 32;
        int[] packedBits = new int[packedRowSize * 33];
        // Sample the 30x33 module grid; odd rows are shifted by half a module
        for (int row = 0; row < 33; row++) {
            // Samples the centre of module row r as (r*h + h/2)/33 + top; for example, h=330 at
            // row 0 gives top+5.
            int sampleY = (((row * rectHeight) + (rectHeight / 2)) / 33) + rectTop;
            for (int column = 0; column < 30; column++) {
                // The column sample is ((row&1)*w/2 + column*w + w/2)/30 + left. With w=300 at
                // column 0, even rows sample x=5 and odd rows x=10.
                if (matrix.get(((((row & 1) * rectWidth) / 2) + ((column * rectWidth) + (rectWidth / 2))) / 30 + rectLeft, sampleY)) {
                    int packedIndex = (row * packedRowSize) + (column / 32);
                    packedBits[packedIndex] = (1 << (column & 31)) | packedBits[packedIndex];
                }
            }
        }
        MaxiCodeErrorCorrector corrector = this.ecDecoder;
        Objects.requireNonNull(corrector);
        byte[] codewords = new byte[144];
        for (int row = 0; row < 33; row++) {
            int[] bitNumbers = BitMatrixParser.BITNR[row];
            for (int column = 0; column < 30; column++) {
                int bitNumber = bitNumbers[column];
                if (bitNumber >= 0 && (((packedBits[(row * packedRowSize) + (column / 32)] >>> (column & 31)) & 1) != 0)) {
                    // bitNumber/6 picks the codeword and bitNumber%6 the bit, with 0 as the most
                    // significant. For example, bitNumber 7 sets value 16 in codeword 1.
                    int byteIndex = bitNumber / 6;
                    codewords[byteIndex] = (byte) ((1 << (5 - (bitNumber % 6))) | codewords[byteIndex]);
                }
            }
        }
        // The primary block is corrected first because the mode is read from corrected codeword 0.
        corrector.correctErrors(codewords, 0, 10, 10, 0);
        int mode = codewords[0] & 15;
        int length = 78;
        // Modes 2, 3 and 4 give 94 datawords and mode 5 gives 78; any other mode is a format
        // error. The secondary block is corrected by two calls whose last argument is 1 and then
        // 2.
        if (mode == 2 || mode == 3 || mode == 4) {
            corrector.correctErrors(codewords, 20, 84, 40, 1);
            corrector.correctErrors(codewords, 20, 84, 40, 2);
            length = 94;
        } else {
            if (mode != 5) {
                throw FormatException.getFormatInstance();
            }
            corrector.correctErrors(codewords, 20, 68, 56, 1);
            corrector.correctErrors(codewords, 20, 68, 56, 2);
        }
        byte[] datawords = new byte[length];
        // The datawords are codewords 0-9 followed by codewords from 20 onward, so codewords 10-19
        // are left out.
        System.arraycopy(codewords, 0, datawords, 0, 10);
        System.arraycopy(codewords, 20, datawords, 10, length - 10);
        NumberFormat nineDigits = DecodedBitStreamParser.NINE_DIGITS;
        StringBuilder builder = new StringBuilder(144);
        // Modes 4 and 5 decode the message from dataword 1, with lengths 93 and 77.
        if (mode != 2 && mode != 3) {
            if (mode == 4) {
                length = 93;
            } else if (mode == 5) {
                length = 77;
            }
            builder.append(DecodedBitStreamParser.getMessage(datawords, 1, length));
        } else {
            String postcode;
            if (mode == 2) {
                // The postcode value and its digit count are assembled from bit positions. A count
                // above 10 is rejected. Otherwise the zero pattern pads with leading zeros, so
                // count 5 with value 1234 gives "01234".
                byte[] postcodeBits = {33, 34, 35, 36, 25, 26, 27, 28, 29, 30, 19, 20, 21, 22, 23, 24, 13, 14, 15, 16, 17, 18, 7, 8, 9, 10, 11, 12, 1, 2};
                int postcodeValue = DecodedBitStreamParser.getInt(datawords, postcodeBits);
                int postcodeLength = DecodedBitStreamParser.getInt(datawords, new byte[]{39, 40, 41, 42, 31, 32});
                if (postcodeLength > 10) {
                    throw FormatException.getFormatInstance();
                }
                postcode = new DecimalFormat("0000000000".substring(0, postcodeLength)).format(postcodeValue);
            } else {
                // Mode 3 builds six characters, each one a six-bit index into the first character
                // set.
                char[] chars = new char[6];
                String[] sets = DecodedBitStreamParser.SETS;
                chars[0] = sets[0].charAt(DecodedBitStreamParser.getInt(datawords, new byte[]{39, 40, 41, 42, 31, 32}));
                chars[1] = sets[0].charAt(DecodedBitStreamParser.getInt(datawords, new byte[]{33, 34, 35, 36, 25, 26}));
                chars[2] = sets[0].charAt(DecodedBitStreamParser.getInt(datawords, new byte[]{27, 28, 29, 30, 19, 20}));
                chars[3] = sets[0].charAt(DecodedBitStreamParser.getInt(datawords, new byte[]{21, 22, 23, 24, 13, 14}));
                chars[4] = sets[0].charAt(DecodedBitStreamParser.getInt(datawords, new byte[]{15, 16, 17, 18, 7, 8}));
                chars[5] = sets[0].charAt(DecodedBitStreamParser.getInt(datawords, new byte[]{9, 10, 11, 12, 1, 2}));
                postcode = new String(chars, 0, 6);
            }
            NumberFormat threeDigits = DecodedBitStreamParser.THREE_DIGITS;
            // Country and service numbers are formatted through THREE_DIGITS.
            String country = threeDigits.format(DecodedBitStreamParser.getInt(datawords, new byte[]{53, 54, 43, 44, 45, 46, 47, 48, 37, 38}));
            String service = threeDigits.format(DecodedBitStreamParser.getInt(datawords, new byte[]{55, 56, 57, 58, 59, 60, 49, 50, 51, 52}));
            builder.append(DecodedBitStreamParser.getMessage(datawords, 10, 84));
            // If the message starts with this header, the prefix is inserted after the first nine
            // characters; otherwise it goes at the front. The three fields are separated by char
            // 29.
            if (builder.toString().startsWith("[)>\u001e01\u001d")) {
                builder.insert(9, postcode + (char) 29 + country + (char) 29 + service + (char) 29);
            } else {
                builder.insert(0, postcode + (char) 29 + country + (char) 29 + service + (char) 29);
            }
        }
        String text = builder.toString();
        String ecLevel = String.valueOf(mode);
        ResultPoint[] points = EMPTY_RESULTS;
        Result result = new Result(text, datawords, points, BarcodeFormat.MAXICODE);
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        // Passes null hints, so this overload always throws NotFoundException.
        return decode(image, null);
    }

    /**
     * Nothing to clear, since no state is kept between decode calls.
     */
    @Override
    public void reset() {
    }
}
