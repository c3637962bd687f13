/*
 * Draws a chart into a new square bitmap without showing it on screen. An ArcChartView is built in
 * code, sized to the diameter with zero insets and a transparent background, given the slices and
 * their total weight, and then drawn onto a canvas that is backed by the bitmap.
 */
package app.date;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.FrameLayout;

import java.util.List;

import ui.ArcChartView;
import ui.Slice;

public class ChartBitmapFactory {

    public static Bitmap renderChartBitmap(Context ctx, int diameter, List<Slice> slices, double totalWeight) {
        int backgroundColor = ctx.getResources().getColor(android.R.color.transparent);
        // ARGB_8888 keeps an alpha channel, so the transparent background stays transparent in the
        // returned image.
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

        ArcChartView chartView = new ArcChartView(ctx);
        chartView.setLayoutParams(new FrameLayout.LayoutParams(diameter, diameter));

        int left = 0, right = 0, top = 0, bottom = 0;
        chartView.viewWidth = diameter;
        chartView.viewHeight = diameter;
        chartView.leftInset = left;
        chartView.rightInset = right;
        chartView.topInset = top;
        chartView.bottomInset = bottom;
        // With every inset at zero, the drawing bounds cover the whole bitmap. For a diameter of
        // 200 they run from 0,0 to 200,200.
        chartView.bounds = new RectF(chartView.leftInset, chartView.topInset, chartView.viewWidth - chartView.rightInset, chartView.viewHeight - chartView.bottomInset);
        chartView.setSkinParams(backgroundColor);
        chartView.slices = slices;
        chartView.total = totalWeight;
        chartView.setState(1);

        chartView.invalidate();

        Canvas canvas = new Canvas(output);
        chartView.draw(canvas);
        return output;
    }
}
