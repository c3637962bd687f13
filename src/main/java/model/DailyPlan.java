package model;

/**
 * One row of the plan table: the plan's days (ms) and its target ranges.
 */
public class DailyPlan {
    public int id;
    /**
     * startDate and endDate are epoch milliseconds; each target pair below is low, then high.
     */
    public long startDate;
    public long endDate;
    public double glucoseAcTargetLow;
    public double glucoseAcTargetHigh;
    public double glucosePcTargetLow;
    public double glucosePcTargetHigh;
    public double glucoseAmTargetLow;
    public double glucoseAmTargetHigh;
    public double glucosePmTargetLow;
    public double glucosePmTargetHigh;
    public double systolicTargetLow;
    public double systolicTargetHigh;
}
