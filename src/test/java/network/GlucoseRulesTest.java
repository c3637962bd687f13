/*
 * Checks the glucose rules in NetworkUtils. The unit is read from a saved preference, and values
 * are converted from mg/dL to mmol and formatted, with High and Low beyond the limits. A reading's
 * alert level is taken against the targets of its meal slot in a DeviceProfile, and a period and
 * slot are chosen from the reading time, a marker, the daily routine times and an after-meal gap
 * code.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.MealSlot;
import app.date.PrefsUtils;
import display.DeviceProfile;

/** Unit setting and conversion, levels against the slot targets, slot choice by the routine. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unitSettingIsOneBasedAndMmolHasOneDecimal() {
        // With nothing saved the unit is 1; a saved "1" reads back as 2, so the stored value is
        // zero-based and the returned one one-based.
        assertEquals(1, NetworkUtils.getGlucoseUnit(context));
        PrefsUtils.savePreference(context, "GLUCOSE_UNIT", "1");
        assertEquals(2, NetworkUtils.getGlucoseUnit(context));
        // 180 / 18 = 10.0.
        assertEquals(10.0, NetworkUtils.toMmol(180), 1e-9);
        // Unit 2 prints mmol with one decimal, 90 giving "5.0"; unit 1 prints the whole mg/dL
        // number.
        assertEquals("5.0", NetworkUtils.formatValue(90, 2, context.getResources()));
        assertEquals("126", NetworkUtils.formatValue(126, 1, context.getResources()));
        // 601 prints High and 19 prints Low; the limit applies under unit 2 as well, as the 19
        // shows.
        assertEquals("High", NetworkUtils.formatValue(601, 1, context.getResources()));
        assertEquals("Low", NetworkUtils.formatValue(19, 2, context.getResources()));
    }

    @Test
    public void levelIsTakenAgainstTheSlotsTargets() {
        DeviceProfile p = new DeviceProfile();
        p.acLow = 70; p.acHigh = 100; p.pcLow = 70; p.pcHigh = 140;
        p.amLow = 80; p.amHigh = 120; p.pmLow = 90; p.pmHigh = 130;
        // AC 120 is above its high of 100 and gives 3. PC 120 inside 70 to 140 gives 2, and 140,
        // equal to the high, still gives 2. PM 85 below its low of 90 and AM 79.9 below 80 give 1.
        assertEquals(3, NetworkUtils.getAlertLevel(MealSlot.AC, 120, p));
        assertEquals(2, NetworkUtils.getAlertLevel(MealSlot.PC, 120, p));
        assertEquals(2, NetworkUtils.getAlertLevel(MealSlot.PC, 140, p));
        assertEquals(1, NetworkUtils.getAlertLevel(MealSlot.PM, 85, p));
        assertEquals(1, NetworkUtils.getAlertLevel(MealSlot.AM, 79.9, p));
        // Code 2 maps to the PC slot.
        assertEquals(MealSlot.PC, NetworkUtils.toMealSlot(2));
    }

    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Only the hour and minute vary between calls; the fixed date keeps every reading on one
        // day.
        c.set(2026, Calendar.MARCH, 10, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void slotFollowsTheDailyRoutineAndTheMarker() {
        Map<String, String> times = new HashMap<>();
        times.put("GET_UP_TIME", "07:00");
        times.put("BREAKFAST_TIME", "08:00");
        times.put("LUNCH_TIME", "12:00");
        times.put("DINNER_TIME", "18:00");
        times.put("SLEEP_TIME", "23:00");
        // The one-hour after-meal gap becomes code 2, the value passed to each resolveMealSlot
        // call below.
        int oneHour = NetworkUtils.toMealType(1.0f);
        assertEquals(2, oneHour);
        // {period, slot}: period 1 AC, 2 PC, 3 bedtime, 4 night
        assertArrayEquals(new int[]{1, 2}, NetworkUtils.resolveMealSlot(0, at(7, 45), times, oneHour));
        // 9:00, one hour after the 8:00 breakfast, is after-meal with slot 3; 7:45 before it is
        // slot 2.
        assertArrayEquals(new int[]{2, 3}, NetworkUtils.resolveMealSlot(0, at(9, 0), times, oneHour));
        // 11:00, before the 12:00 lunch, is before-meal with slot 4.
        assertArrayEquals(new int[]{1, 4}, NetworkUtils.resolveMealSlot(0, at(11, 0), times, oneHour));
        assertArrayEquals(new int[]{2, 7}, NetworkUtils.resolveMealSlot(0, at(19, 0), times, oneHour));
        assertArrayEquals(new int[]{3, 8}, NetworkUtils.resolveMealSlot(0, at(22, 30), times, oneHour));
        // 19:00 after dinner gives slot 7, 22:30 before the 23:00 sleep time is bedtime slot 8,
        // and 2:00 between sleep and the 7:00 get-up is night slot 9.
        assertArrayEquals(new int[]{4, 9}, NetworkUtils.resolveMealSlot(0, at(2, 0), times, oneHour));
        // a before-meal marker at an after-meal time, an after-meal marker before lunch
        assertArrayEquals(new int[]{1, 2}, NetworkUtils.resolveMealSlot(1, at(9, 0), times, oneHour));
        // Marker 1 at 9:00 turns the reading into before breakfast, and marker 2 at 11:00 into
        // after breakfast; both stay on breakfast instead of the period the time alone gives.
        assertArrayEquals(new int[]{2, 3}, NetworkUtils.resolveMealSlot(2, at(11, 0), times, oneHour));
        // half an hour after meals: 8:20 is already after breakfast
        assertEquals(3, NetworkUtils.resolveMealSlot(0, at(8, 20), times, NetworkUtils.toMealType(0.5f))[1]);
        // The same 8:20 reading is after breakfast with a half-hour gap but still before breakfast
        // with a one-hour gap, so the gap moves where the after-breakfast slot begins.
        assertEquals(2, NetworkUtils.resolveMealSlot(0, at(8, 20), times, oneHour)[1]);
    }
}
