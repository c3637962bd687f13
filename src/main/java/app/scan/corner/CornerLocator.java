/*
 * Finds the four corners of a dark region in a ZXing BitMatrix, starting from a small square
 * around a given point. The constructor fixes that square and rejects it if it lies partly outside
 * the image. detect then grows each side outward in turn (right, bottom, left, top) while the
 * adjoining row or column holds a black pixel, repeating until a full round grows nothing. Inside
 * the final box it scans diagonal lines in from each box corner with findBlackPoint. It takes the
 * first black pixel met as that corner, nudges each by one pixel and returns them as top-left,
 * bottom-left, top-right, bottom-right.
 */
package app.scan.corner;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class CornerLocator {

    public final BitMatrix matrix;
    public final int width;
    public final int height;
    public final int top;
    public final int right;
    public final int bottom;
    public final int left;

    /**
     * Creates a locator that starts from a square of the given size around (x, y).
     *
     * @param matrix image to search
     * @param initSize side length of the initial square
     * @param x x coordinate of the square's center
     * @param y y coordinate of the square's center
     * @throws NotFoundException if the initial square is not inside the image
     */
    public CornerLocator(BitMatrix matrix, int initSize, int x, int y)
            throws NotFoundException
    {
        this.matrix = matrix;
        this.height = matrix.getHeight();
        this.width = matrix.getWidth();

        // initSize 4 and 5 both give halfsize 2; for x 10 that is left 8 and right 12, a span of
        // five pixels.
        int halfsize = initSize / 2;
        left = x - halfsize;
        right = x + halfsize;
        top = y - halfsize;
        bottom = y + halfsize;

        // Checked once here so the first scans in detect start inside the matrix.
        if (top < 0 || left < 0 || bottom >= this.height || right >= this.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * This method attempts to find the four corners of the visible sides
     * of a code in an image.
     *
     * @return the 4 corners if they were found in correct position, otherwise throws an exception
     * @throws NotFoundException if the corners can't be found
     */
    public ResultPoint[] detect() throws NotFoundException
    {
        int left = this.left;                      //原始矩形左边X坐标
        int right = this.right;                    //原始矩形右边X坐标
        int top = this.top;                        //原始矩形上方Y坐标
        int bottom = this.bottom;                  //原始矩形下方Y坐标

        boolean flagTopExpand = false;             //顶部标志
        boolean flagBottomExpand = false;          //底部标志
        boolean flagLeftExpand = false;            //左侧标志
        boolean flagRightExpand = false;           //右侧标志
        // anyExpanded records that a full pass grew a side by a black line; sizeExceeded records
        // that a side ran off the image. Either outcome decides the throw after the loop.
        boolean anyExpanded = false;
        boolean sizeExceeded = false;
        // Step 1: 首先判断四个边是否可无限向外扩张
        boolean expandFlag = true;
        while (expandFlag)
        {
            // Each pass resets the flag; a pass in which no side finds a new black line ends the
            // loop.
            expandFlag=false;
            //右边界扩张
            boolean rightNext = true;
            // Until this side has met black (flag still false) it also steps over white columns,
            // so the box can reach a region not touching the start square; afterwards it stops at
            // the first all-white column, left just outside the region.
            while ((rightNext || !flagRightExpand) && right < this.width)
            {
                rightNext = hasBlackAlong(top, bottom, right, false);
                if(rightNext)
                {
                    right++;
                    flagRightExpand = true;
                    expandFlag=true;
                }
                else if (!flagRightExpand) {
                    right++;
                }
            }
            // Reaching the image edge means the region is not enclosed by white, so the search is
            // abandoned rather than clipped.
            if (right >= this.width) {
                sizeExceeded = true;
                break;
            }

            //底部边界扩张
            boolean bottomNext = true;
            while ((bottomNext || !flagBottomExpand) && bottom < this.height)
            {
                // The bottom scan spans the already widened left..right range, so each side sees
                // the growth of the sides handled before it.
                bottomNext = hasBlackAlong(left, right, bottom, true);
                if(bottomNext)
                {
                    bottom++;
                    flagBottomExpand = true;
                    expandFlag=true;
                }
                else if (!flagBottomExpand) {
                    bottom++;
                }
            }
            if (bottom >= this.height) {
                sizeExceeded = true;
                break;
            }

            //左侧边界扩张
            boolean leftNext = true;
            while ((leftNext || !flagLeftExpand) && left >= 0)
            {
                leftNext = hasBlackAlong(top, bottom, left, false);
                if(leftNext)
                {
                    left--;
                    flagLeftExpand = true;
                    expandFlag=true;
                }
                else if (!flagLeftExpand) {
                    left--;
                }
            }
            if (left < 0) {
                sizeExceeded = true;
                break;
            }

            //顶部边界扩张
            boolean topNext = true;
            while ((topNext || !flagTopExpand) && top >= 0)
            {
                topNext = hasBlackAlong(left, right, top, true);
                if(topNext)
                {
                    top--;
                    flagTopExpand = true;
                    expandFlag=true;
                }
                else if (!flagTopExpand) {
                    top--;
                }
            }
            if (top < 0) {
                sizeExceeded = true;
                break;
            }

            if (expandFlag) {
                anyExpanded = true;
            }
        }

        if (sizeExceeded || !anyExpanded)//rectangle not found
        {
            throw NotFoundException.getNotFoundInstance();
        }


        ResultPoint pointLT = null, pointLB = null, pointRT = null, pointRB=null;

        //使用斜线扫描，搜索左下角黑点
        for (int x = 1; x < right - left; x++) {
            int px = left + x;
            int py = bottom - x;
            if ((pointLB = findBlackPoint(left, py, px, bottom)) != null) {
                break;
            }
        }
        if (pointLB == null) {
            // 没能找到左下角黑点
            throw NotFoundException.getNotFoundInstance();
        }

        //使用斜线扫描，搜索左上角黑点
        for (int x = 1; x < right - left; x++) {
            int px = left + x;
            int py = top + x;
            if ((pointLT = findBlackPoint(left, py, px, top)) != null) {
                break;
            }
        }
        if(pointLT==null)
        {
            // 没能找到左上角黑点
            throw NotFoundException.getNotFoundInstance();
        }

        //使用斜线扫描，搜索右上角黑点
        for (int x = 1; x < right - left; x++) {
            int px = right - x;
            int py = top + x;
            if ((pointRT = findBlackPoint(right, py, px, top)) != null) {
                break;
            }
        }
        if(pointRT==null)
        {
            // 没能找到右上角黑点
            throw NotFoundException.getNotFoundInstance();
        }

        //使用斜线扫描，搜索右下角黑点
        for (int x = 1; x < right - left; x++) {
            int px = right - x;
            int py = bottom - x;
            if ((pointRB = findBlackPoint(right, py, px, bottom)) != null) {
                break;
            }
        }
        if(pointRB==null)
        {
            // 没能找到右下角黑点
            throw NotFoundException.getNotFoundInstance();
        }


        float rbx = pointRB.getX();
        float rby = pointRB.getY();
        float lbx = pointLB.getX();
        float lby = pointLB.getY();
        float rtx = pointRT.getX();
        float rty = pointRT.getY();
        float ltx = pointLT.getX();
        float lty = pointLT.getY();

        ResultPoint[] ret;

        // The one-pixel nudges depend on whether the bottom-right point lies in the left half of
        // the image, e.g. top-left becomes (ltx - 1, lty + 1) in the first case and (ltx + 1, lty
        // + 1) in the second.
        if(rbx<this.width/2.0F)
            ret = (new ResultPoint[]{
                    new ResultPoint((float) ltx-1, (float) lty+1),
                    new ResultPoint((float) lbx+1, (float) lby+1),
                    new ResultPoint((float) rtx-1, (float) rty-1),
                    new ResultPoint((float) rbx+1, (float) rby-1),
            });
        else
            ret = (new ResultPoint[]{
                    new ResultPoint((float) ltx+1, (float) lty+1),
                    new ResultPoint((float) lbx+1, (float) lby-1),
                    new ResultPoint((float) rtx-1, (float) rty+1),
                    new ResultPoint((float) rbx-1, (float) rby-1),
            });

        return ret;
    }

    /**
     * 查找某边是否存在黑点
     * xORy 为 true 时沿 x 方向扫描第 para 行，否则沿 y 方向扫描第 para 列
     */
    public final boolean hasBlackAlong(int start,int end,int para,boolean xORy)
    {
        // Both ranges are inclusive, so start equal to end checks one pixel; callers keep para
        // inside the matrix through their loop bounds.
        if(xORy)
        {
            for (int col = start; col <= end; col++)
                if (matrix.get(col, para))
                    return true;
        }else
        {
            for (int col = start; col <= end; col++)
                if (matrix.get(para, col))
                    return true;
        }
        return false;
    }

    /**
     * 以起点和终点坐标在二位图中画一条线，检测线上的点是否在图中有黑色像素点。
     *
     * @return 如果有，返回黑色像素的坐标；没有返回null
     */
    public final ResultPoint findBlackPoint(float ax, float ay, float bx, float by) {

        // scale is the line length rounded to whole pixels, e.g. (0, 5) to (5, 0) has length 7.07,
        // giving 7 steps of about (0.71, -0.71); sampling stops before i reaches scale, so the end
        // point itself is never tested.
        int scale = MathUtils.round(MathUtils.distance(ax, ay, bx, by));
        float lengthX = (bx - ax) / scale;
        float lengthY = (by - ay) / scale;

        for(int i=0;i<scale;i++)
        {
            int p_ax = MathUtils.round(i * lengthX + ax);
            int p_ay = MathUtils.round(i * lengthY + ay);
            // Returns the rounded sample position, not the exact point on the line.
            if(matrix.get(p_ax, p_ay))
                return new ResultPoint((float) p_ax, (float) p_ay);
        }
        return null;

    }
}
