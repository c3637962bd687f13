package chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.config.MealSlot;
import app.model.DiaryRow;

/**
 * Demo and template data: a 30-day cycle of glucose readings (day 1..30 ascending, time HH:mm:ss,
 * value in mg/dL, meal slot), the diary entries of the demo (diaryRanges: per day, the 1-based
 * inclusive range of diaries), and the Y-axis label sets of the charts (top label first, all the
 * same length; set 1 steps by 10 mg/dL).
 */
public class ChartData {
    public static final int[] dayNumbers = new int[120];
    public static final String[] times = new String[120];
    public static final double[] glucoseValues = new double[120];
    public static final MealSlot[] mealSlots = new MealSlot[120];
    public static final List<int[]> diaryRanges = new ArrayList<int[]>();
    public static final List<DiaryRow> diaries = new ArrayList<DiaryRow>();
    public static final List<String[]> yAxisLabelSets = Arrays.asList(
            new String[] { "600", "533", "466", "400", "333", "266", "200", "133", "66", "0" },
            new String[] { "180", "160", "140", "120", "100", "80", "60", "40", "20", "0" },
            new String[] { "300", "266", "233", "200", "166", "133", "100", "66", "33", "0" });

    // Other names callers use for the same tables.
    public static final int[] offsets = dayNumbers;
    public static final double[] values = glucoseValues;
    public static final MealSlot[] altValues = mealSlots;
    public static final List<String[]> yAxisLists = yAxisLabelSets;
    public static final List<String[]> yLabelGroups = yAxisLabelSets;

    static {
        String[] slotTimes = { "07:30:00", "09:45:00", "03:00:00", "22:15:00" };
        MealSlot[] slots = { MealSlot.AC, MealSlot.PC, MealSlot.AM, MealSlot.PM };
        double[] base = { 98, 152, 88, 124 };
        for (int day = 1; day <= 30; day++) {
            for (int s = 0; s < 4; s++) {
                int i = (day - 1) * 4 + s;
                dayNumbers[i] = day;
                times[i] = slotTimes[s];
                mealSlots[i] = slots[s];
                // a wave over the month, with a high after-meal reading every 7th day
                glucoseValues[i] = base[s] + ((day * 7 + s * 5) % 23) - 11 + (s == 1 && day % 7 == 0 ? 70 : 0);
            }
            int first = diaries.size() + 1;
            diaries.add(diary(12, 30, 0, String.valueOf(40 + day % 5 * 10), "", 0, 0, 0));
            diaries.add(diary(18, 0, 1, "", String.valueOf(20 + day % 3 * 10), day % 3, 0, 0));
            if (day % 2 == 0) {
                diaries.add(diary(21, 0, 2, "", "", 0, 4 + day % 4, 1));
            }
            diaryRanges.add(new int[] { first, diaries.size() });
        }
    }

    private static DiaryRow diary(int hour, int minute, int category, String carbs, String duration,
            int intensity, int dosage, int insulinType) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        DiaryRow row = new DiaryRow();
        row.diaryDate = cal.getTimeInMillis();
        row.phaseTwo = 1;
        row.planCategory = category;
        row.carbs = carbs;
        row.duration = duration;
        row.intensity = intensity;
        row.dosage = dosage;
        row.insulinType = insulinType;
        row.note = "";
        row.recStatus = 1;
        return row;
    }
}
