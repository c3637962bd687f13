/*
 * Three plain constants for a plan's state, with no fields or codes.
 */
package app.config;

public enum PlanStatus {
    NoPlan,
    CurrentPlan,
    HistoricalPlan
}
