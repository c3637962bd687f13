/*
 * Exercises the settings tab: the glucose target and daily routine pages, the prompt shown when
 * leaving a page with unsaved edits by back, tab change or the Back key, the demo mode switch, and
 * the reset on the About page. Before each test the process state is reset, the activity is
 * started and a writable database is opened for seeding rows and checking results. open selects
 * the settings tab and clicks a row of its home page, returning the page from the settings
 * fragment's child manager by tag. The helpers answer dialogs, synthesise touches and set wheel
 * widgets, each followed by idling the main looper so posted work runs before assertions. Results
 * are read from preferences, the setting and plan tables, and the fragment the data tab shows.
 */
package com.cyrobex.ifora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.config.MealSlot;
import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.db.HealthDao;
import app.dialog.AboutFragment;
import app.dialog.DailyRoutinePreferenceFragment;
import app.dialog.GlucoseTargetFragment;
import app.plan.GlucoseTargetRepository;
import app.ui.DataFragment;
import app.ui.HelpPromptFragment;
import app.ui.SettingsFragment;
import com.cyrobex.ifora.widget.actionsheet.GlucoseWheelButton;
import com.cyrobex.ifora.widget.wheel.WheelView;
import display.DeviceProfile;
import network.NetworkUtils;
import ui.CenteredTimePickerDialog;
import wheelevents.OnWheelScrollListener;

/** The settings tab: its pages reached from the settings home, what they save and their leave prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    TDLinkActivity activity;
    /**
     * Comes from the helper's single instance; tests seed the plan and medical_record tables
     * through it and read results back.
     */
    SQLiteDatabase db;

    @Before
    public void start() {
        TDLinkActivityTest.freshProcess();
        activity = TDLinkActivityTest.start();
        db = TdLinkDbHelper.getInstance(activity).getWritableDatabase();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    FragmentManager stack() {
        // Pages open as children of the FRAGMENT_SETTING fragment; this throws a
        // NullPointerException if that fragment has not been added yet.
        return activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager();
    }

    /** Opens the settings tab and taps a row of its home page. */
    Fragment open(int row, String tag) {
        // Selecting by tag and then idling commits the settings fragment and its home page before
        // the row is looked up.
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        idle();
        stack().findFragmentByTag("FRAGMENT_SETTING_HOME").getView().findViewById(row).performClick();
        idle();
        return stack().findFragmentByTag(tag);
    }

    static void answer(int button) {
        // Fails unless the newest alert is still showing, so a prompt that never appeared is not
        // clicked by mistake.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(button).performClick();
        idle();
    }

    static void tap(View v) {
        // A down/up pair 50 ms apart at x = 10 and the vertical centre, e.g. y = 100 for a 200 px
        // view, sent straight to the view for widgets that react to touches rather than clicks.
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    static void turnTo(WheelView wheel, String text) {
        // Every matching item is set, so with duplicate texts the last one wins; with no match the
        // wheel keeps its current item.
        for (int i = 0; i < wheel.getViewAdapter().getItemsCount(); i++) {
            if (text.equals(wheel.getViewAdapter().getItemText(i).toString())) wheel.setCurrentItem(i);
        }
        // Calls each listener's onScrollingFinished by hand, so code waiting for the end of a
        // scroll sees the new item.
        for (OnWheelScrollListener l : wheel.scrollingListeners) l.onScrollingFinished(wheel);
    }

    /** Picks a low/high pair on a target button's sheet and taps the high wheel to take it. */
    static void pick(GlucoseWheelButton button, String low, String high) {
        button.performClick();
        idle();
        turnTo(button.minWheel, low);
        turnTo(button.maxWheel, high);
        // The touch on the high wheel takes the pair, as the doc comment says.
        tap(button.maxWheel);
    }

    int intColumn(String sql, String arg) {
        // The cursor is closed by try-with-resources; the assertion fails the test when no row
        // matches.
        try (Cursor c = db.rawQuery(sql, new String[]{arg})) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void savedTargetsReachPrefsSettingRowsTodaysPlanAndReadingLevels() {
        long now = System.currentTimeMillis();
        ContentValues plan = new ContentValues();
        // 86400000 ms is 24 h, so the plan runs from yesterday to tomorrow and covers today.
        plan.put("start_date", now - 86400000L);
        plan.put("end_date", now + 86400000L);
        for (String slot : new String[]{"ac", "pc", "am", "pm"}) {
            // All four slots start with the pair 70–100.
            plan.put("glucose_" + slot + "_target_low", 70.0);
            plan.put("glucose_" + slot + "_target_high", 100.0);
        }
        long planId = db.insert("plan", null, plan);
        DeviceProfile before = new GlucoseTargetRepository(db).getTargets(activity);
        // 85 lies inside 70–100, which this code reports as level 2.
        assertEquals(2, NetworkUtils.getAlertLevel(MealSlot.AM, 85, before));

        GlucoseTargetFragment page = (GlucoseTargetFragment) open(R.id.glucose_target, "FRAGMENT_SETTING_GLUCOSETARGET");
        // The night pair is saved below under the AM keys and the plan's am columns.
        pick(page.nightHighButton, "90", "120");
        assertEquals("90", page.nightLowButton.getText().toString());
        assertEquals("120", page.nightHighButton.getText().toString());
        // Leaving with an unsaved change raises the prompt; the positive button saves.
        page.backButton.performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(90, PrefsUtils.getPreference(activity, "GLUCOSE_TARGET_VALUE_AM_LOW", 0));
        assertEquals(120, PrefsUtils.getPreference(activity, "GLUCOSE_TARGET_VALUE_AM_HIGH", 0));
        String row = "SELECT conf_int_value FROM setting WHERE conf_name = ?";
        assertEquals(90, intColumn(row, "GLUCOSE_TARGET_VALUE_AM_LOW"));
        assertEquals(120, intColumn(row, "GLUCOSE_TARGET_VALUE_AM_HIGH"));
        String id = String.valueOf(planId);
        assertEquals(90, intColumn("SELECT glucose_am_target_low FROM plan WHERE _id = ?", id));
        assertEquals(120, intColumn("SELECT glucose_am_target_high FROM plan WHERE _id = ?", id));
        // the other pairs stay as they were (no AM/PM swap)
        assertEquals(100, intColumn("SELECT glucose_pm_target_high FROM plan WHERE _id = ?", id));

        DeviceProfile after = new GlucoseTargetRepository(db).getTargets(activity);
        // With 90–120, 85 is now below the range (level 1) and 110 inside it (level 2), while
        // under the old 70–100 targets 110 is above (level 3).
        assertEquals(1, NetworkUtils.getAlertLevel(MealSlot.AM, 85, after));
        assertEquals(2, NetworkUtils.getAlertLevel(MealSlot.AM, 110, after));
        assertEquals(3, NetworkUtils.getAlertLevel(MealSlot.AM, 110, before));
        // back on the settings home
        assertFalse(page.isAdded());
        assertTrue(stack().findFragmentById(R.id.fragment_stack) instanceof SettingsFragment);
    }

    @Test
    public void aRoutineTimeOutsideItsNeighboursGapsIsRefusedAndAValidOneSaved() {
        // Set before the page opens so its time labels use the 12-hour form.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
        DailyRoutinePreferenceFragment page = (DailyRoutinePreferenceFragment) open(R.id.daily_routine, "FRAGMENT_SETTING_DAILYROUTINE");
        page.radioLunch.performClick();
        idle();
        String lunchEnds = page.toTimeText.getText().toString();
        // The lunch click opened this picker; its private mTimePicker field is reached by
        // reflection.
        CenteredTimePickerDialog picker = (CenteredTimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker time = ReflectionHelpers.getField(picker, "mTimePicker");
        // lunch lies 3 h after breakfast (08:00) and 3 h before dinner (18:00)
        time.setHour(9);
        // 9 is raised to 11, three hours after breakfast at 08:00, and 16 is lowered to 15, three
        // hours before dinner at 18:00.
        assertEquals(11, time.getHour());
        time.setHour(16);
        assertEquals(15, time.getHour());
        time.setHour(12);
        time.setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The times map keeps the 24-hour "HH:mm" form even when labels show AM/PM.
        assertEquals("12:30", page.times.get("LUNCH_TIME"));
        // on a 12-hour clock noon times are PM; the segment shown (before lunch) follows the new time
        assertEquals("12:30 PM", page.radioLunch.getText().toString());
        assertEquals("12:30 PM", lunchEnds);
        // The shown segment ends 30 minutes after the new lunch time: 12:30 PM plus 30 min gives
        // 01:00 PM.
        assertEquals("01:00 PM", page.toTimeText.getText().toString());
        // after-meal hours: the wheel's third row is 2 h
        page.hourButton.performClick();
        idle();
        page.hourButton.wheel.setCurrentItem(2);
        tap(page.hourButton.wheel);
        assertEquals(3, page.mealType);

        page.backButton.performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("12:30", PrefsUtils.getPreference(activity, "LUNCH_TIME", ""));
        assertEquals("08:00", PrefsUtils.getPreference(activity, "BREAKFAST_TIME", ""));
        // EAT_TIME is stored as a float, so it is read with a float default.
        assertEquals(2.0f, PrefsUtils.getPreference(activity, "EAT_TIME", 0f));

        // picking the time already set is no change: back leaves without asking
        page = (DailyRoutinePreferenceFragment) open(R.id.daily_routine, "FRAGMENT_SETTING_DAILYROUTINE");
        assertEquals("12:30 PM", page.radioLunch.getText().toString());
        page.radioLunch.performClick();
        idle();
        ((CenteredTimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        page.backButton.performClick();
        idle();
        // Back leaves without a prompt, so the page is removed at once.
        assertFalse(page.isAdded());
    }

    @Test
    public void unsavedChangesAskBeforeTheTabChangesAndAreKeptOrDropped() {
        GlucoseTargetFragment page = (GlucoseTargetFragment) open(R.id.glucose_target, "FRAGMENT_SETTING_GLUCOSETARGET");
        // Checking mmol is the unsaved edit; the AC high button already shows its value in the new
        // unit.
        page.unitGroup.check(R.id.rb_mmol);
        assertEquals("5.6", page.acHighButton.getText().toString());

        // The tab change is held back while the prompt asks.
        activity.tabHost.setCurrentTabByTag("TAB_PLAN");
        idle();
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // cancel: the page stays with its edit
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());
        assertTrue(page.isAdded());
        assertEquals(R.id.rb_mmol, page.unitGroup.getCheckedRadioButtonId());

        activity.tabHost.setCurrentTabByTag("TAB_PLAN");
        idle();
        answer(DialogInterface.BUTTON_NEUTRAL);
        // no: the edit is dropped and the tab changes
        assertEquals("TAB_PLAN", activity.tabHost.getCurrentTabTag());
        // GLUCOSE_UNIT still holds "0" because the edit was dropped.
        assertEquals("0", PrefsUtils.getPreference(activity, "GLUCOSE_UNIT", "0"));
        assertFalse(page.isAdded());

        // an unchanged page lets the tab go without asking
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        open(R.id.glucose_target, "FRAGMENT_SETTING_GLUCOSETARGET");
        activity.tabHost.setCurrentTabByTag("TAB_PLAN");
        idle();
        assertEquals("TAB_PLAN", activity.tabHost.getCurrentTabTag());
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());

        // the Back key asks too; yes keeps the edit
        page = (GlucoseTargetFragment) open(R.id.glucose_target, "FRAGMENT_SETTING_GLUCOSETARGET");
        page.unitGroup.check(R.id.rb_mmol);
        // The Back key raises the same prompt, so the page stays until it is answered.
        activity.onBackPressed();
        idle();
        assertTrue(page.isAdded());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", PrefsUtils.getPreference(activity, "GLUCOSE_UNIT", "0"));
        assertFalse(page.isAdded());
    }

    int demoReadings() {
        // Counts records through HealthDao with its last flag true; the demo tests treat this as
        // the demo reading count.
        return new HealthDao(db, 0).countRecords(null, null, null, true);
    }

    AboutFragment switchDemo(boolean on) {
        AboutFragment about = (AboutFragment) open(R.id.about, "FRAGMENT_SETTING_ABOUT");
        about.demoSwitch.setChecked(on);
        about.backButton.performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The data cleaner fills or clears readings on its own thread; if one is running it is
        // joined for up to 20 s so the counts below see its work.
        Thread maker = activity.tabManager.dataCleaner.updateThread;
        if (maker != null) {
            try {
                maker.join(20000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs on the main looper whatever the worker posted before it ended.
        idle();
        return about;
    }

    Fragment dataTab() {
        activity.tabHost.setCurrentTabByTag("TAB_DATA");
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("TAB_DATA");
    }

    @Test
    public void theDemoSwitchFillsThenClearsTheDemoReadingsOfTheDataTab() {
        assertEquals(0, demoReadings());
        // With no readings the data tab shows the help prompt instead of the data page.
        assertTrue(dataTab() instanceof HelpPromptFragment);
        switchDemo(true);
        assertEquals(true, PrefsUtils.getPreference(activity, "DEMO_MODE", false));
        assertTrue(demoReadings() > 0);
        assertTrue(dataTab() instanceof DataFragment);

        switchDemo(false);
        assertEquals(false, PrefsUtils.getPreference(activity, "DEMO_MODE", true));
        assertTrue(dataTab() instanceof HelpPromptFragment);
        // the About page's demo button clears the readings of the mode shown
        switchDemo(true);
        assertTrue(demoReadings() > 0);
        AboutFragment about = (AboutFragment) open(R.id.about, "FRAGMENT_SETTING_ABOUT");
        // The switch takes its look from its own theme; the screen's theme is left as it was.
        assertFalse(activity.getTheme().resolveAttribute(R.attr.switchStyle, new TypedValue(), true));
        // The version tap comes first, as in the reset test where it shows the hidden clear-data
        // panel.
        about.versionText.performClick();
        about.demoButton.performClick();
        idle();
        assertEquals(0, demoReadings());
        assertTrue(dataTab() instanceof HelpPromptFragment);
    }

    @Test
    public void theResetClearsTheAccountFields() {
        for (String key : new String[]{"GROUP_ID", "PATIENT_ID", "USERNAME", "PASSWORD", "METER"}) {
            PrefsUtils.savePreference(activity, key, "x-" + key);
        }
        ContentValues reading = new ContentValues();
        // One reading with m_type 1; countRecords with its last flag false counts it.
        reading.put("m_type", 1);
        reading.put("value_1", 120.0);
        reading.put("value_4", 0);
        reading.put("m_datetime", System.currentTimeMillis());
        db.insert("medical_record", null, reading);
        assertEquals(1, new HealthDao(db, 0).countRecords(null, null, null, false));
        // Restarts the activity so the data tab is built with the inserted reading.
        activity = TDLinkActivityTest.start();
        assertTrue(dataTab() instanceof DataFragment);
        AboutFragment about = (AboutFragment) open(R.id.about, "FRAGMENT_SETTING_ABOUT");
        assertTrue(about.versionText.getText().toString().contains("1.0"));
        // Expects the text UUID followed by exactly 16 digits.
        assertTrue(about.uuidText.getText().toString().matches("UUID : \\d{16}"));
        // a tap on the version shows the reset panel
        assertEquals(View.INVISIBLE, about.clearDataLayout.getVisibility());
        about.versionText.performClick();
        assertEquals(View.VISIBLE, about.clearDataLayout.getVisibility());
        about.resetButton.performClick();
        idle();
        for (String key : new String[]{"GROUP_ID", "PATIENT_ID", "USERNAME", "PASSWORD", "METER"}) {
            // The default "?" tells a key cleared to an empty string apart from a key that is
            // missing.
            assertEquals("", PrefsUtils.getPreference(activity, key, "?"));
        }
        assertEquals(0, new HealthDao(db, 0).countRecords(null, null, null, false));
        assertTrue(dataTab() instanceof HelpPromptFragment);
    }
}
