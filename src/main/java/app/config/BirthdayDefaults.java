/*
 * Holds numeric defaults as boxed Integer and Float constants, several defined by chaining to
 * earlier ones, so editing one base value moves its aliases too.
 */
package app.config;

import com.cyrobex.ifora.R;

public class BirthdayDefaults {

    public static final Integer DEFAULT_YEAR = 1971;
    public static final Integer ZERO = 0;
    public static final Integer ONE = 1;
    public static final Float SCALE = 1.0f;
    public static final Integer GLUCOSE_TARGET_AC_LOW = 70;
    public static final Integer GLUCOSE_TARGET_AC_HIGH = 100;
    /**
     * In this alias chain the PC, AM and PM lows all resolve to AC_LOW, which is 70. AM_HIGH and
     * PM_HIGH resolve to AC_HIGH, which is 100, and only PC_HIGH stands alone at 140.
     */
    public static final Integer GLUCOSE_TARGET_PC_LOW = GLUCOSE_TARGET_AC_LOW;
    public static final Integer GLUCOSE_TARGET_PC_HIGH = 140;
    public static final Integer GLUCOSE_TARGET_AM_LOW = GLUCOSE_TARGET_PC_LOW;
    public static final Integer GLUCOSE_TARGET_AM_HIGH = GLUCOSE_TARGET_AC_HIGH;
    public static final Integer GLUCOSE_TARGET_PM_LOW = GLUCOSE_TARGET_AM_LOW;
    public static final Integer GLUCOSE_TARGET_PM_HIGH = GLUCOSE_TARGET_AM_HIGH;
    public static final Integer DEFAULT_VALUE = ZERO;
    public static final Integer PLAN_CATEGORY_DIET_ID = R.id.plan_category_diet;
    public static final Integer MIN_VALUE = DEFAULT_VALUE;
    public static final Integer MAX_ITEMS = 10;
    public static final Integer DEFAULT_LIMIT = MIN_VALUE;

}
