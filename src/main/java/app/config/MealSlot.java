/*
 * Five meal slots, each carrying a fixed integer code from 1 to 5.
 */
package app.config;

public enum MealSlot {
    AC(1),
    PC(2),
    AM(3),
    PM(4),
    ALL(5);

    public final int code;

    MealSlot(int code) {
        this.code = code;
    }
}
