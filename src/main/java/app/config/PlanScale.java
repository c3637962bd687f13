/*
 * Three plan lengths, each holding its length in days: 7, 14 or 30.
 */
package app.config;

public enum PlanScale {
    Seven(7),
    Foruteen(14),
    Thirdty(30);

    public final int days;

    PlanScale(int days) {
        this.days = days;
    }
}
