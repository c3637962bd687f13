package model;

import java.util.Date;

import app.config.MealSlot;

/**
 * A glucose reading as the lists, chart and export show it.
 */
public class ExportRow {
    public int id;
    public Date date;
    public double value;
    /**
     * period may be null; NetworkUtils.getAlertLevel then uses the AC targets.
     */
    public MealSlot period;
}
