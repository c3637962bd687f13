/*
 * Holds a plan's id and its start and end dates.
 */
package app.report;

import java.util.Date;

public class PlanSummary {
    public int id;
    public Date startDate;
    public Date endDate;
}
