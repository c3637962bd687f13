package app.report;

/**
 * One meal slot of a plan: its target range, the share of readings in range (0..1) and their
 * average.
 */
public class PeriodStats {
    public double targetLow;
    public double targetHigh;
    /**
     * A fraction, e.g. 0.75 when three of four readings fall in range.
     */
    public double targetRate;
    public double averageGlucose;
}
