package display;

import app.config.MealSlot;

/**
 * Readings of one meal slot counted and summed by level against the targets.
 */
public class SlotStats {
    public MealSlot slot;
    public int totalCount;
    public int lowCount;
    public int normalCount;
    public int highCount;
    public double lowSum;
    public double normalSum;
    public double highSum;

    /**
     * totalCount arrives as a double and is truncated to int. The per-level counts stay 0 here.
     */
    public SlotStats(MealSlot slot, double lowSum, double normalSum, double highSum, double totalCount) {
        this.slot = slot;
        this.lowSum = lowSum;
        this.normalSum = normalSum;
        this.highSum = highSum;
        this.totalCount = (int) totalCount;
    }
}
