package math;

import android.content.Context;

import com.cyrobex.ifora.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import imagesize.ImageSize;

/**
 * Number text and small arithmetic shared by the screens, the attribute arrays the custom views
 * read (the declare-styleable arrays of the resources), and the image loader's cache folder and
 * memory-cache keys.
 */
public final class MathUtils {

    public static final int[] AXIS_VIEW_ATTRS = R.styleable.AxisView;
    public static final int[] SWITCH_ATTRS = R.styleable.Switch;
    public static final int[] TREND_CHART_ATTRS = R.styleable.TrendChartView;
    public static final int[] TREND_CHART_Y_AXIS_ATTRS = R.styleable.TrendChartYAxisView;
    public static final int[] TREND_CHART_BOTTOM_X_AXIS_ATTRS = R.styleable.TrendChartBottomXAxisView;

    private MathUtils() {
    }

    /** value by a DecimalFormat pattern ("###" whole numbers, "#0.0" one decimal), '.' as point. */
    public static String formatNumber(double value, String pattern) {
        // A new DecimalFormat is made for each call, so no formatter is shared between threads.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatNumber(Context context, double value) { return formatDecimal(context, (float) value); }

    /** value with up to two decimals in the phone's locale. */
    public static String formatDecimal(Context context, float value) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The configuration's locale can be null; the default locale is used then.
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        format.setMaximumFractionDigits(2);
        // Without grouping, 1234.5 gives "1234.5", not "1,234.5".
        format.setGroupingUsed(false);
        return format.format(value);
    }

    /** A 0..1 fraction as a percentage with the given decimals, with "%" when withSign is set. */
    public static String formatPercent(double fraction, int decimals, boolean withSign) {
        // For example, decimals 1 gives the pattern "0.0", so 0.1234 gives "12.3", or "12.3%" when
        // withSign is set.
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        String text = formatNumber(fraction * 100.0, pattern.toString());
        return withSign ? text + "%" : text;
    }

    /** The hours before an "hour(s)" label: 0.5 gives "0.5 ", 1 gives "1 ". */
    public static String formatHours(Context context, float hours) {
        return formatNumber(hours, "#0.#") + " ";
    }

    public static double parseDouble(String text) {
        // A decimal comma is accepted, so " 3,5 " gives 3.5. Other text throws
        // NumberFormatException.
        return Double.parseDouble(text.trim().replace(',', '.'));
    }

    /** value rounded half up to the given decimals, as an int (decimals above 0 are dropped). */
    public static int roundToInt(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        // Math.round rounds halves toward positive infinity, so -2.5 with 0 decimals gives -2. For
        // example, 2.46 with 1 decimal is 25/10 = 2.5, then cast to 2.
        return (int) (Math.round(value * scale) / scale);
    }

    /** a / b, or 0 when b is 0 (no day or reading counted yet). */
    public static double divide(double a, double b) {
        // Only an exact zero is caught; tiny divisors still divide.
        return b == 0 ? 0.0 : a / b;
    }

    /** part as a percentage of total, 0 when total is 0. */
    public static double ratio(double part, double total) {
        // For example, ratio(3, 12) is 25.0.
        return divide(part * 100.0, total);
    }

    /** Sorts array[from..to], both ends included. */
    public static void sortRange(int[] array, int from, int to) {
        // Arrays.sort excludes its end index, hence to + 1. Passing length - 1 sorts up to the
        // last element.
        Arrays.sort(array, from, to + 1);
    }

    public static final String KEY_SEPARATOR = "_";

    /** The app's cache folder for pictures: external cache when there is one, else internal. */
    public static File getCacheDirectory(Context context) {
        // The external cache is null when external storage is not available.
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Memory-cache key of one picture at one target size, e.g. "http://h/a.png_320x480". */
    public static String generateKey(String imageUri, ImageSize targetSize) {
        return imageUri + KEY_SEPARATOR + targetSize.getWidth() + "x" + targetSize.getHeight();
    }

    /** The picture's URI part of a key made by generateKey. */
    public static String uriOfKey(String key) {
        // lastIndexOf splits at the last '_', so URIs that contain '_' still split correctly,
        // since the size part has none.
        int index = key.lastIndexOf(KEY_SEPARATOR);
        // A key without '_' is returned whole.
        return index == -1 ? key : key.substring(0, index);
    }
}
