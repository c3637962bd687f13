/*
 * Draws a pie chart of Slices once per activation. setState(1) makes the next onDraw paint the
 * background and every slice, then switch to state 2, in which onDraw draws nothing more, as in
 * state 0.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public class ArcChartView extends View {

  public Paint paint;
  public int state;
  public List<Slice> slices;
  public RectF bounds;
  public float startAngle, sweep;
  public int backgroundColor;
  public int centerX, centerY, radius, padding, strokeWidth;
  public int segmentCount;
  public double total;
  public int viewWidth, viewHeight, leftInset, rightInset, topInset, bottomInset;

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // slices, bounds and total must be set by the caller before state 1.
    switch (state) {
      case 1:
        canvas.drawColor(backgroundColor);
        // Wedges start at 270 degrees, the top of the circle.
        startAngle = 270;

        for (Slice slice: slices) {
          paint.setColor(slice.color);

          // Each sweep is the slice's share of 360; values 1 and 3 with total 4 cover 270 to 360
          // and 360 to 630 degrees. A total of 0 or less gives empty wedges.
          sweep = (total > 0)?
                  (float) slice.value / (float) total * 360 :
                  0;

          canvas.drawArc(bounds, startAngle, sweep, true, paint);
          startAngle += sweep;
        }

        state = 2;
      case 2:
      case 0:
        break;
      default:
        break;
    }
  }

  public void setSkinParams(int bgColor) {
    backgroundColor = bgColor;
  }

  public void setState(int _state) {
    state = _state;
  }

  public ArcChartView(Context context) {
    super(context);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    state = 0;
    startAngle = 270;
  }
}
