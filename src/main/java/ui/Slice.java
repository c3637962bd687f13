package ui;

/**
 * Holds one chart wedge's fill color and value, read by ArcChartView.
 */
public class Slice {
  public int color;
  public double value;

  public Slice() {
  }
}
