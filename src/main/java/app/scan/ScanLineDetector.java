package app.scan;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

import app.common.MeterUtils;
import app.core.DetectionException;
import app.core.ScanPoint;
import app.detect.BaseDao;
import app.image.QuadTransform;
import app.image.TaskContext;
import app.sample.DefaultImageListener;

/**
 * Holds the image being scanned and counts colour changes along straight lines between points in
 * it.
 */
public final class ScanLineDetector {
    public final TaskContext bitMatrix;
    public final BaseDao alignmentFinder;
    public ScanLineDetector(TaskContext matrix) throws DetectionException {
        bitMatrix = matrix;
        alignmentFinder = new BaseDao(matrix, 10,
                matrix.width / 2, matrix.height / 2);
    }

    public static int distanceRounded(ScanPoint a, ScanPoint b) {
        return MeterUtils.round(MeterUtils.distance (a.x, a.y, b.x, b.y));
    }

    /**
     * Maps the corners of a dimensionX by dimensionY grid onto the given quadrilateral and samples
     * one value per cell. Grid points are cell centres, so a 3 by 3 grid runs from 0.5 to 2.5 on
     * each axis.
     */
    public static TaskContext sampleGrid(TaskContext image,
                                  ScanPoint topLeft,
                                  ScanPoint bottomLeft,
                                  ScanPoint bottomRight,
                                  ScanPoint topRight,
                                  int dimensionX,
                                  int dimensionY) throws DetectionException {
        DefaultImageListener sampler = DefaultImageListener.instance;
        float maxX = dimensionX - 0.5f ;
        float maxY = dimensionY - 0.5f ;

        return sampler.sampleGrid(image, dimensionX, dimensionY, QuadTransform.fromQuadrilaterals(0.5f, 0.5f, maxX, 0.5f, maxX, maxY, 0.5f, maxY, topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y) );
    }

    /**
     * x may be 0 but y must be strictly positive, so points on the top row are reported as
     * outside.
     */
    public final boolean isInside(ScanPoint possibleFinderPattern) {
        return possibleFinderPattern.x >= 0 && possibleFinderPattern.x < bitMatrix.width &&
                possibleFinderPattern.y > 0 && possibleFinderPattern.y < bitMatrix.height;
    }

    /**
     * Walks the integer line from p1 towards p2 with Bresenham's stepping and counts how often the
     * pixel colour changes. Coordinates are truncated, not rounded, and the pixel at p2 itself is
     * never read.
     */
    public final LineScan scanLine(ScanPoint p1, ScanPoint p2) {
        int x1 = (int) p1.x;
        int y1 = (int) p1.y;
        int x2 = (int) p2.x;
        int y2 = (int) p2.y;

        // For steep lines the axes are swapped so that x is always the axis advancing one pixel
        // per step; reads swap back when indexing the image.
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        if (steep) {
            int temp = x1;
            x1 = y1;
            y1 = temp;
            temp = x2;
            x2 = y2;
            y2 = temp;
        }

        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // Starting the error at minus half of dx centres the rounding. With dx 10 and dy 3, y
        // first steps after four columns.
        int error = -dx / 2;
        int ystep = y1 < y2 ? 1 : -1;
        int xstep = x1 < x2 ? 1 : -1;
        int transitions = 0;
        boolean inBlack = bitMatrix.get(steep ? y1 : x1, steep ? x1 : y1);
        for (int x = x1, y = y1; x != x2; x += xstep) {
            boolean isBlack = bitMatrix.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                // Stops the walk once y has reached y2 and would step past it.
                if (y == y2) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return new LineScan(p1, p2, transitions);
    }

    /**
     * Treats an absent key as a count of zero, so the first call stores 1.
     */
    public static void incrementCount(Map<ScanPoint, Integer> table, ScanPoint key) {
        Integer value = table.get(key);
        table.put(key, value == null ? 1 : value + 1);
    }

    /**
     * Orders line scans by ascending transition count. The subtraction cannot overflow because
     * counts are non-negative and bounded by the line length.
     */
    public static final class ResultComparator implements Comparator<LineScan>, Serializable {
        @Override
        public int compare(LineScan center1, LineScan center2) {
            return center1.transitions - center2.transitions;
        }
    }

    public static final class LineScan {
        public final ScanPoint from;
        public final ScanPoint to;
        public final int transitions;

        public LineScan(ScanPoint from, ScanPoint to, int transitions) {
            this.from = from;
            this.to = to;
            this.transitions = transitions;
        }

        @Override
        public String toString() {
            return from + "/" + to + '/' + transitions;
        }
    }
}
