package imagesize;

/**
 * Image loader: the size a picture is decoded for. The third value is the smallest sample step
 * used when decoding (1 = full size allowed); larger pictures are sampled down further by powers
 * of two until they fit the width and height.
 */
public class ImageSize {
    public final int width;
    public final int height;
    public final int minSampleSize;

    public ImageSize(int width, int height, int minSampleSize) {
        this.width = width;
        this.height = height;
        // Values below 1 become 1, the smallest sample step BitmapFactory uses (full size).
        this.minSampleSize = Math.max(1, minSampleSize);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The power-of-two sample size that brings a picture of the given size within this size. */
    public int sampleSizeFor(int imageWidth, int imageHeight) {
        int sample = minSampleSize;
        // Doubles while half again would still reach the target width or height. For 4000x3000
        // into 1000x750 the steps are 1, 2, 4; 8 would give 500x375, so 4 is returned. A zero or
        // negative target leaves minSampleSize.
        while (width > 0 && height > 0 && (imageWidth / (sample * 2) >= width || imageHeight / (sample * 2) >= height)) {
            sample *= 2;
        }
        return sample;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
