package geometry;

/**
 * Two values a device query returns (battery percent and voltage, or calibration status and
 * value) and the number of values.
 */
public class ImageSize {
    public final int first;
    public final int second;
    public final int count;

    /**
     * Values are stored as given, with no checks on range or count.
     */
    public ImageSize(int first, int second, int count) {
        this.first = first;
        this.second = second;
        this.count = count;
    }
}
