package display;

import java.util.Date;

/**
 * The glucose targets in force: id is the plan's id, 0 when they come from the preferences.
 */
public class DeviceProfile {
    public int id;
    /**
     * Bounds come in pairs, low before high, one pair for each period name.
     */
    public double acLow;
    public double acHigh;
    public double pcLow;
    public double pcHigh;
    public double amLow;
    public double amHigh;
    public double pmLow;
    public double pmHigh;
    public Date startDate;
    public Date endDate;
}
