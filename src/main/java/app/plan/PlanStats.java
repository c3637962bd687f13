/*
 * Computes adherence figures for glucose plans. getPlanList turns every stored plan into a summary
 * spanning whole days, newest end date first. computeSummary covers a plan from its first day to
 * today, or to its end once that has passed. It calls computeSlotStats for each of four meal slots
 * to get in-target rates and mean glucose. It then scores each day for readings and for the
 * diary's exercise time, medication and food-group checks. All queries go through a singleton
 * holding two DAOs on one SQLiteDatabase, plus the inherited planTable.
 */
package app.plan;

import android.database.sqlite.SQLiteDatabase;

import app.config.MealSlot;
import app.date.DateUtils;
import app.db.HealthDao;
import unit.GlucoseUnit;
import math.MathUtils;
import model.DailyPlan;
import app.model.DiaryRow;
import model.MedicalRecord;
import app.records.RecordDao;
import app.report.PeriodStats;
import app.report.PlanData;
import app.report.PlanSummary;
import network.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PlanStats extends BaseDao {
    public static PlanStats instance;

    public HealthDao planDao;
    public RecordDao recordDao;

    /**
     * Both DAOs get selector 0 on the given db.
     */
    public PlanStats(SQLiteDatabase db) {
        super(db);
        planDao = new HealthDao(db, 0);
        recordDao = new RecordDao(db, 0);
    }

    /**
     * The first caller's db fixes the instance; later calls ignore their argument.
     */
    public synchronized static PlanStats getInstance(SQLiteDatabase db) {
        if (instance == null) {
            instance = new PlanStats(db);
        }
        return instance;
    }

    public List<PlanSummary> getPlanList() {

        List<PlanSummary> result = new ArrayList<PlanSummary>();

        List<String> args = new ArrayList<String>();
        String columns = planTable.joinList(planTable.planColumns());
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT ").append(columns).append(" FROM plan").append(" WHERE 1 = 1 ");
        // args is empty because the query has no placeholders.
        List<DailyPlan> plans = planTable.readPlans(
                planTable.rawQuery2(builder.append(" ORDER BY end_date DESC ").toString(), args));
        for (int i = 0; i < plans.size(); i++) {
            DailyPlan plan = plans.get(i);

            PlanSummary ps = new PlanSummary();
            ps.id = plan.id;
            // startDate is floored to midnight and endDate raised to the end of its day, so a
            // one-day plan still spans that whole day.
            ps.startDate = DateUtils.startOfDayFromMillis(plan.startDate);
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(plan.endDate);
            DateUtils.setEndOfDay(endCal);
            ps.endDate = endCal.getTime();
            result.add(ps);
        }

        return result;
    }

    public final PlanData computeSummary(DailyPlan plan, boolean includePrivate) {
        PlanData result = new PlanData();

        Date today = DateUtils.todayStart();
        Date startDate = DateUtils.startOfDayFromMillis(plan.startDate);
        Date endDate = DateUtils.startOfDayFromMillis(plan.endDate);
        // Once today reaches the end date, today becomes the end date, so a finished plan is
        // scored over its full span and no further.
        if (today.compareTo(endDate) >= 0) {
            today = endDate; // stop counting at the plan's end date
        }

        result.startDate = startDate;
        result.endDate = endDate;

        double days = DateUtils.daysBetween(startDate, today); // the first day through today (or the last day), both counted
        String userId = String.valueOf(1);
        String statFrom = DateUtils.startOfDayMillisString(startDate);
        String statTo = DateUtils.endOfDayMillisString(today);

        HashMap<MealSlot, PeriodStats> slotStats = new HashMap<MealSlot, PeriodStats>();
        slotStats.put(MealSlot.AC, computeSlotStats(plan, startDate, today, MealSlot.AC, includePrivate));
        slotStats.put(MealSlot.PC, computeSlotStats(plan, startDate, today, MealSlot.PC, includePrivate));
        slotStats.put(MealSlot.AM, computeSlotStats(plan, startDate, today, MealSlot.AM, includePrivate));
        slotStats.put(MealSlot.PM, computeSlotStats(plan, startDate, today, MealSlot.PM, includePrivate));
        result.slotStats = slotStats;

        // totalRate sums the four rounded slot rates and totalSy counts the slots above zero; both
        // are stored beside the average.
        double totalRate = 0;
        double totalSy = 0;

        for (Iterator<MealSlot> it = slotStats.keySet().iterator(); it.hasNext(); ) {
            MealSlot slot = it.next();
            PeriodStats ps = slotStats.get(slot);
            // Round to two decimals
            double rate = (long) (ps.targetRate * 100 + 0.5) / 100.0;

            totalRate += rate;

            if (rate > 0) {
                totalSy += 1;
            }
        }

        // Averages only slots with a rate above zero: rates 0.67, 0.5, 0 and 0 give 1.17 / 2 =
        // 0.585, so slots without in-target readings do not pull the average down.
        result.averageRate = MathUtils.divide((double) totalRate, (double) totalSy);
        result.totalRate = totalRate;
        result.achievedSlotCount = totalSy;

        // Record stats
        double recordRate = 0;
        double dietRate = 0;
        double exerciseRate = 0;
        double medRate = 0;

        // Each day can score at most 100 in each category, so days * 100 is the ceiling for every
        // rate below.
        double totalCount = days * 100;
        // days is a double, so a fractional span also runs one extra iteration for the partial
        // day; with startDate equal to today that one day is counted.
        for (int i = 0; i < days; i++) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            cal.add(Calendar.DATE, i);

            String userIdStr = String.valueOf(1);
            String startDateStr = DateUtils.startOfDayMillisString(cal.getTime());
            String endDateStr = DateUtils.endOfDayMillisString(cal.getTime());

            // Counts days that have at least one reading, not the number of readings.
            int recordCount = planDao.countRecords(userIdStr, startDateStr, endDateStr, includePrivate);
            if (recordCount > 0) {
                recordRate += 1;
            }

            String date = DateUtils.startOfDayMillisString(cal.getTime());
            int diaryCount = recordDao.countDiaries(date, includePrivate);
            if (diaryCount > 0) {
                // Only the single row getDiaryByDate returns is scored, even when countDiaries
                // finds more than one for the day.
                DiaryRow d = recordDao.getDiaryByDate(date, includePrivate);

                // Diet score by condition
                switch ((int) d.exerciseTime) {
                    case 0:
                        dietRate += 0;
                        break;
                    case 1:
                        dietRate += 25;
                        break;
                    case 2:
                        dietRate += 75;
                        break;
                    case 3:
                        dietRate += 100;
                        break;
                }

                // Exercise score by condition
                switch ((int) d.medication) {
                    case -1:
                        exerciseRate += 100;
                        break;
                    case 0:
                        exerciseRate += 0;
                        break;
                    case 1:
                        exerciseRate += 100;
                        break;
                }

                // Count checked items, 20 points each
                int checkCount = 0;
                if (((int) d.eatCategoryDairy) == 1) {
                    checkCount++;
                }
                if (((int) d.eatCategoryProtein) == 1) {
                    checkCount++;
                }
                if (((int) d.eatCategoryVegetables) == 1) {
                    checkCount++;
                }
                if (((int) d.eatCategoryFruits) == 1) {
                    checkCount++;
                }
                if (((int) d.eatCategoryGrains) == 1) {
                    checkCount++;
                }
                // With dairy, vegetables and grains checked, checkCount is 3 and the day adds 60.
                switch (checkCount) {
                    case 5:
                        medRate += 100;
                        break;
                    case 4:
                        medRate += 80;
                        break;
                    case 3:
                        medRate += 60;
                        break;
                    case 2:
                        medRate += 40;
                        break;
                    case 1:
                        medRate += 20;
                        break;
                    case 0:
                        medRate += 0;
                        break;
                }

            }
        }

        // 7 days with readings out of 10 give 700 / 1000 = 0.7.
        result.recordRate = MathUtils.divide((double) recordRate * 100, (double) totalCount);
        // Diet, medication and exercise add up to 100 points per diary day, so dividing by days *
        // 100 gives a 0..1 fraction; days without a diary add nothing and pull the rate down.
        // The sums above run under crossed names (exercise time in dietRate, medication in
        // exerciseRate, the food checks in medRate): each bar gets the sum of its own diary field.
        result.dietRate = MathUtils.divide((double) medRate, (double) totalCount);
        // With a diary on 2 of 4 days, both with all five food checks, dietRate is 200 / 400 =
        // 0.5.
        result.medicalRate = MathUtils.divide((double) exerciseRate, (double) totalCount);
        result.exerciseRate = MathUtils.divide((double) dietRate, (double) totalCount);

        return result;

    }

    /**
     * Returns the share of in-range readings for the slot, from the start of startDate to the end
     * of endDate, that classify as level 2 against the plan's bounds for that slot. It also
     * returns their mean. Both are zero when no reading qualifies.
     */
    public final PeriodStats computeSlotStats(DailyPlan plan, Date startDate, Date endDate,
                                              MealSlot slot, boolean includePrivate) {
        PeriodStats result = new PeriodStats();

        double renwuRate = 0;
        double totalBg = 0;
        double sy = 0;

        String userId = String.valueOf(1);
        String statFrom = DateUtils.startOfDayMillisString(startDate);
        String statTo = DateUtils.endOfDayMillisString(endDate);
        String slotString = String.valueOf(slot.code);

        double target1 = 0;
        double target2 = 0;
        // Any other slot leaves both bounds at 0.
        switch (slot) {
            case AC:
                target1 = plan.glucoseAcTargetLow;
                target2 = plan.glucoseAcTargetHigh;
                break;
            case PC:
                target1 = plan.glucosePcTargetLow;
                target2 = plan.glucosePcTargetHigh;
                break;
            case AM:
                target1 = plan.glucoseAmTargetLow;
                target2 = plan.glucoseAmTargetHigh;
                break;
            case PM:
                target1 = plan.glucosePmTargetLow;
                target2 = plan.glucosePmTargetHigh;
                break;
        }

        result.targetLow = target1;
        result.targetHigh = target2;

        List<MedicalRecord> records = planDao
                .searchRecords(userId, statFrom, statTo, null, slotString, null, includePrivate);

        for (int j = 0; j < records.size(); j++) {
            MedicalRecord r = records.get(j);

            // Minimum 20 and Maximum 600
            if (r.value1 >= 20 && r.value1 <= 600) {
                int metLevel = NetworkUtils.classify(
                        r.value1,
                        target1, target2);

                sy += 1;

                if (sy > 0) {
                    totalBg += r.value1;

                    boolean renwu = GlucoseUnit.isSame(
                            metLevel,
                            2);
                    if (renwu) {
                        renwuRate = renwuRate + 1;
                    }
                }
            }
        }

        // A slot without qualifying readings stays at 0 instead of dividing by zero.
        if (sy > 0) {
            result.targetRate = (double) MathUtils.divide(renwuRate, (double) sy);
            result.averageGlucose = totalBg / sy;
        } else {
            result.targetRate = 0;
            result.averageGlucose = 0;
        }

        return result;

    }

}
