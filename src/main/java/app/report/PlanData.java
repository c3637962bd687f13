package app.report;

import java.util.Date;
import java.util.Map;

import app.config.MealSlot;

/**
 * A plan's progress: per-slot stats and the rates (0..1) PlanStats.computeSummary works out.
 */
public class PlanData {
    public Date startDate;
    public Date endDate;
    public Map<MealSlot, PeriodStats> slotStats;
    public double averageRate;
    public double totalRate;
    /**
     * A count of slots, not a 0..1 rate, though typed double.
     */
    public double achievedSlotCount;
    public double recordRate;
    public double dietRate;
    public double medicalRate;
    public double exerciseRate;
}
