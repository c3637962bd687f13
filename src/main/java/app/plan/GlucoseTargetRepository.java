/*
 * Chooses the glucose target ranges shown to the user. getPlanType classifies the stored daily
 * plans against the current time, and getTargets turns that status into a DeviceProfile, taken
 * either from the plan's fields or, when there is no plan, from saved preferences with defaults.
 * Both methods query planDao on their own, so the plan read in getTargets can differ from the one
 * that set the status.
 */
package app.plan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.config.BirthdayDefaults;
import app.config.PlanStatus;
import app.date.DateUtils;
import app.date.PrefsUtils;
import app.db.HealthDao;
import display.DeviceProfile;
import model.DailyPlan;

public class GlucoseTargetRepository {
    /**
     * Public and set only by the constructor; subclasses use this DAO for their plan lookups.
     */
    public HealthDao planDao;
    public GlucoseTargetRepository(SQLiteDatabase db) {
        planDao = new HealthDao(db, 1);
    }

    /**
     * A plan covering the current time gives CurrentPlan and is checked first. Otherwise a plan
     * that ended before now gives HistoricalPlan. If there are no plans, or neither lookup finds
     * one, the result stays NoPlan.
     */
    public PlanStatus getPlanType() {
        PlanStatus result = PlanStatus.NoPlan;

        // When the plan table is empty, this check skips both time lookups.
        int planCount = planDao.countPlans();
        if (planCount > 0)
        {
            String now = DateUtils.currentTimeMillisString();
            DailyPlan plan = planDao.getPlanAt(now);

            if (plan != null) {
                result = PlanStatus.CurrentPlan;
            }
            else
            {
                plan = planDao.getPlanEndingBefore(now);
                if (plan != null) {
                    result = PlanStatus.HistoricalPlan;
                }
            }
        }

        return result;
    }

    /**
     * When a plan was reported but cannot be read again, the targets are read again for the new
     * plan state, so null is not returned.
     */
    public DeviceProfile getTargets(Context context) {
        DeviceProfile result = null;
        PlanStatus ps = getPlanType();
        switch (ps) {
            case NoPlan:
                // Each of the eight bounds is read from preferences and falls back to its
                // BirthdayDefaults value; the cast needs the stored value to be an Integer. The id
                // keeps its default, since no plan row backs these targets.
                result = new DeviceProfile();
                result.acLow = (Integer) PrefsUtils.getPreference(context,
                        "GLUCOSE_TARGET_VALUE_AC_LOW", BirthdayDefaults.GLUCOSE_TARGET_AC_LOW);
                result.acHigh = (Integer) PrefsUtils.getPreference(context,
                        "GLUCOSE_TARGET_VALUE_AC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AC_HIGH);
                result.pcLow = (Integer) PrefsUtils.getPreference(context,
                        "GLUCOSE_TARGET_VALUE_PC_LOW", BirthdayDefaults.GLUCOSE_TARGET_PC_LOW);
                result.pcHigh = (Integer) PrefsUtils.getPreference(context,
                        "GLUCOSE_TARGET_VALUE_PC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PC_HIGH);
                result.amLow = (Integer) PrefsUtils.getPreference(context,
                        "GLUCOSE_TARGET_VALUE_AM_LOW", BirthdayDefaults.GLUCOSE_TARGET_AM_LOW);
                result.amHigh = (Integer) PrefsUtils.getPreference(context,
                        "GLUCOSE_TARGET_VALUE_AM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AM_HIGH);
                result.pmLow = (Integer) PrefsUtils.getPreference(context,
                        "GLUCOSE_TARGET_VALUE_PM_LOW", BirthdayDefaults.GLUCOSE_TARGET_PM_LOW);
                result.pmHigh = (Integer) PrefsUtils.getPreference(context,
                        "GLUCOSE_TARGET_VALUE_PM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PM_HIGH);
                break;
            case CurrentPlan:
            case HistoricalPlan:
                // getPlanType returns only the status, so the lookup it used is repeated here to
                // fetch the plan row itself.
                DailyPlan plan = null;
                String now = DateUtils.currentTimeMillisString();
                switch (ps) {
                    case CurrentPlan:
                        plan = planDao.getPlanAt(now);
                        break;
                    case HistoricalPlan:
                        plan = planDao.getPlanEndingBefore(now);
                        break;
                }
                // A null plan leaves result null, which sets off the re-read below.
                if (plan != null) {
                    result = new DeviceProfile();
                    result.id = plan.id;
                    result.acLow = plan.glucoseAcTargetLow;
                    result.acHigh = plan.glucoseAcTargetHigh;
                    result.pcLow = plan.glucosePcTargetLow;
                    result.pcHigh = plan.glucosePcTargetHigh;
                    result.amLow = plan.glucoseAmTargetLow;
                    result.amHigh = plan.glucoseAmTargetHigh;
                    result.pmLow = plan.glucosePmTargetLow;
                    result.pmHigh = plan.glucosePmTargetHigh;
                }
                break;
        }

        // The plan changed between the two reads: read the targets again for the new state.
        if (result == null) return getTargets(context);
        return result;
    }
}
