package app.model;

import model.ExportRow;

/**
 * A reading placed on the trend chart.
 */
public class TrendPoint {
    public ExportRow row;
    /**
     * x and y place row's reading on the chart.
     */
    public float x;
    public float y;
}
