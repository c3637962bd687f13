/*
 * Geometry helpers on a ZXing BitMatrix for finding and reading a rectangular region. They give
 * rounded point distances, perspective sampling of a grid from four corners, and Bresenham walks
 * between two points that count black/white changes. scanLine wraps each walk in a LineScan, which
 * ResultComparator orders by transition count, and incrementCount tallies how often a point occurs
 * in a map. The constructor also sets up a WhiteRectangleDetector centred on the image.
 */
package app.scan;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class ScanLineDetector {
    public final BitMatrix bitMatrix;
    public final WhiteRectangleDetector alignmentFinder;
    public ScanLineDetector(BitMatrix matrix) throws NotFoundException {
        bitMatrix = matrix;
        // Starts the white-rectangle search at the image centre with an initial size of 10. ZXing
        // throws NotFoundException here when that start box does not fit in the image.
        alignmentFinder = new WhiteRectangleDetector(matrix, 10,
                matrix.getWidth() / 2, matrix.getHeight() / 2);
    }

    public static int distanceRounded(ResultPoint a, ResultPoint b) {
        return MathUtils.round(MathUtils.distance (a.getX(), a.getY(), b.getX(), b.getY()));
    }

    public static BitMatrix sampleGrid(BitMatrix image,
                                  ResultPoint topLeft,
                                  ResultPoint bottomLeft,
                                  ResultPoint bottomRight,
                                  ResultPoint topRight,
                                  int dimensionX,
                                  int dimensionY) throws NotFoundException {
        GridSampler sampler = GridSampler.getInstance();
        // Cell centres sit at half-pixel offsets, so grid cell (0,0) maps from point (0.5, 0.5)
        // and the far corner from (dimensionX - 0.5, dimensionY - 0.5).
        float maxX = dimensionX - 0.5f ;
        float maxY = dimensionY - 0.5f ;

        // Corners go to the transform in the order top left, top right, bottom right, bottom left,
        // which differs from the parameter order.
        return sampler.sampleGrid(image, dimensionX, dimensionY, PerspectiveTransform.quadrilateralToQuadrilateral(0.5f, 0.5f, maxX, 0.5f, maxX, maxY, 0.5f, maxY, topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(), bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY()) );
    }

    public final boolean isInside(ResultPoint possibleFinderPattern) {
        // Accepts x from 0 up to but not including the width, and y strictly between 0 and the
        // height.
        return possibleFinderPattern.getX() >= 0 && possibleFinderPattern.getX() < bitMatrix.getWidth() &&
                possibleFinderPattern.getY() > 0 && possibleFinderPattern.getY() < bitMatrix.getHeight();
    }

    public final LineScan scanLine(ResultPoint p1, ResultPoint p2) {
        int x1 = (int) p1.getX();
        int y1 = (int) p1.getY();
        int x2 = (int) p2.getX();
        int y2 = (int) p2.getY();

        // For steep lines x and y are swapped so the loop always steps along the longer axis; each
        // matrix read swaps them back.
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
        // Integer error term: each x step adds dy, and y advances when the term turns positive.
        // From (0,0) to (4,0) over pixels black, white, white, black, white, x runs 0 to 3 and the
        // end point is not sampled, so transitions is 2.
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
                // Stops early if y has already reached its end and would step past it.
                if (y == y2) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return new LineScan(p1, p2, transitions);
    }

    public static void incrementCount(Map<ResultPoint, Integer> table, ResultPoint key) {
        Integer value = table.get(key);
        // A missing key counts as zero, so the first call for a point stores 1.
        table.put(key, value == null ? 1 : value + 1);
    }

    public static final class ResultComparator implements Comparator<LineScan>, Serializable {
        @Override
        public int compare(LineScan center1, LineScan center2) {
            // Orders fewer transitions first.
            return center1.transitions - center2.transitions;
        }
    }

    public static final class LineScan {
        public final ResultPoint from;
        public final ResultPoint to;
        public final int transitions;

        public LineScan(ResultPoint from, ResultPoint to, int transitions) {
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
