/*
 * Drives the plan tab of the main activity under Robolectric and checks what its pages show and
 * store. Readings and plan rows are written straight into the app database, and in every test this
 * happens before planTab builds the activity. planTab launches the activity and switches to the
 * plan tab. page runs the main looper and then fetches a child fragment of PlanStatusFragment by
 * its tag. Each test moves between pages by clicking buttons held in fragment fields, then asserts
 * on their texts, on bitmap pixels, on progress values and on database counts.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivityTest;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.widget.wheel.WheelView;

/** The plan tab of TDLinkActivity (PlanStatusFragment) over readings and diary rows stored first. */
@RunWith(RobolectricTestRunner.class)
public class PlanTabTest {
    /**
     * The application context, used for string and colour resources and for preferences.
     */
    Context context;
    /**
     * Writable database from TdLinkDbHelper.getInstance; the fixture helpers insert through it and
     * count queries read from it.
     */
    SQLiteDatabase db;

    @Before
    public void setUp() {
        // Resets the app's process-wide state first; the database helper is looked up only after
        // this.
        TDLinkActivityTest.freshProcess();
        context = RuntimeEnvironment.getApplication();
        db = TdLinkDbHelper.getInstance(context).getWritableDatabase();
        // The licence flag is stored before any test builds the activity.
        PrefsUtils.savePreference(context, "EULA_ACCEPTED", Boolean.TRUE);
    }

    /** A reading (mg/dL) daysAgo days back at 7:00; slot 2 is AC, 3 is PC. */
    void reading(int daysAgo, double value, int slot) {
        // Midnight daysAgo days back, moved to 07:00 so the reading falls well inside that day;
        // reading(1, 95, 2) lands at yesterday 07:00.
        Calendar cal = day(-daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, 7);
        ContentValues row = new ContentValues();
        // m_type 1 rows are the ones MeterImportTest reads back as glucose readings.
        row.put("m_type", 1);
        row.put("m_datetime", cal.getTimeInMillis());
        row.put("value_1", value);
        row.put("value_4", 0);
        row.put("value_5", 1);
        row.put("measure_slot", slot);
        row.put("rec_status", 1);
        row.put("isdemo", 0);
        db.insert("medical_record", null, row);
    }

    /** A plan from day `from` to the end of the day before `to`, every slot's target 70..140. */
    static ContentValues plan(int from, int to) {
        ContentValues plan = new ContentValues();
        plan.put("start_date", day(from).getTimeInMillis());
        // One millisecond before midnight of day `to`, so plan(-1, 6) runs from yesterday 00:00 to
        // the last millisecond of day 5, seven whole days.
        plan.put("end_date", day(to).getTimeInMillis() - 1);
        // Builds the eight target columns, such as glucose_ac_target_low, all set to the same
        // 70..140 range.
        for (String slot : new String[] {"ac", "pc", "am", "pm"}) {
            plan.put("glucose_" + slot + "_target_low", 70.0);
            plan.put("glucose_" + slot + "_target_high", 140.0);
        }
        return plan;
    }

    static Calendar day(int offset) {
        // Calendar.add carries across month and year ends; the time fields are then cleared to
        // local midnight, so a negative offset gives the start of an earlier day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    int count(String sql) {
        // COUNT(*) always returns exactly one row, so the first column of the first row is the
        // count.
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static void idle() {
        // Runs everything queued on the main looper, so fragment transactions and UI updates
        // posted by a click finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    PlanStatusFragment planTab() {
        // The same launcher intent the home screen would send.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.cyrobex.ifora", "com.cyrobex.ifora.TDLinkActivity");
        // setup() takes the activity through create, start and resume; idling afterwards lets
        // posted startup work run.
        TDLinkActivity activity = Robolectric.buildActivity(TDLinkActivity.class, launch).setup().get();
        idle();
        // Selecting the TAB_PLAN tag attaches PlanStatusFragment under that same tag in the
        // activity's fragment manager.
        activity.tabHost.setCurrentTabByTag("TAB_PLAN");
        idle();
        return (PlanStatusFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_PLAN");
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(PlanStatusFragment tab, String tag) {
        // Idles first so that a child transaction queued by the previous click is committed before
        // the lookup.
        idle();
        // The unchecked cast lets callers assign the page to the type they expect; a wrong type
        // fails at that assignment with ClassCastException.
        T page = (T) tab.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, page);
        return page;
    }

    static DiaryFragment2 todaysPage(DiaryPagerFragment pager) {
        // The adapter item at the pager's current position is taken as today's page.
        return (DiaryFragment2) pager.pagerAdapter.getItem(pager.viewPager.getCurrentItem());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pieShowsTheInRangeShareOfTheSlot() {
        // Slot 2 gets 90, 95 and 150 within the last 7 days and 160 from 20 days ago; slot 3 gets
        // a single 200.
        reading(0, 90, 2);
        reading(1, 95, 2);
        reading(2, 150, 2);
        reading(20, 160, 2); // outside the 7 days
        reading(1, 200, 3);
        CurrentPlanFragment2 pie = page(planTab(), "FRAGMENT_CURRENT_PLAN2");
        // The pie is sized from the laid-out circles behind it.
        assertTrue(pie.pieSize > 0);
        // AC targets 70..100: two of three readings in range.
        assertEquals("67%", pie.lowPercentText.getText().toString());
        // (size - 3, size / 2) is at the right middle, 90 degrees clockwise from the top and so
        // inside the 240-degree slice; (3, size / 2) is at the left middle, 270 degrees, past the
        // slice.
        int size = pie.pieBitmap.getWidth();
        // The normal slice starts at the top and runs clockwise over 240 degrees.
        assertEquals(context.getColor(R.color.pie_chart_normal), pie.pieBitmap.getPixel(size - 3, size / 2));
        assertEquals(Color.TRANSPARENT, pie.pieBitmap.getPixel(3, size / 2));
        // Checking PC recomputes the share over the one PC reading, 200, which is out of range: 0
        // of 1 gives 0%.
        pie.pcButton.setChecked(true);
        assertEquals("0%", pie.lowPercentText.getText().toString());
        // Two clicks on the scale button move to the 30-day range named below.
        pie.scaleButton.performClick();
        pie.scaleButton.performClick();
        // Back on AC over 30 days, the readings are 90, 95, 150 and 160: 2 of 4 gives 50%.
        pie.acButton.setChecked(true);
        // 30 days: the reading 20 days back is high too.
        assertEquals("50%", pie.lowPercentText.getText().toString());
    }

    @Test
    public void pieTakesEachSlotsTargetsFromThePlan() {
        // The plan covers today; its AM range is narrowed to 90..120 and its PM range to 80..110.
        ContentValues plan = plan(-1, 6);
        plan.put("glucose_am_target_low", 90.0);
        plan.put("glucose_am_target_high", 120.0);
        plan.put("glucose_pm_target_low", 80.0);
        plan.put("glucose_pm_target_high", 110.0);
        db.insert("plan", null, plan);
        // Against 90..120, 85 is out and 100 is in, so 1 of 2 gives 50%.
        reading(0, 85, 8); // slot 8 is AM
        reading(1, 100, 8);
        CurrentPlanFragment2 pie = page(planTab(), "FRAGMENT_CURRENT_PLAN2");
        pie.amButton.performClick();
        // The slot text shows the plan's AM range followed by the unit string.
        assertEquals("90~120 " + context.getString(R.string.mg_dl), pie.avgSlotText.getText().toString());
        assertEquals("50%", pie.lowPercentText.getText().toString());
    }

    /** Diary pager, then its plan button: no plan yet, so the new-plan form. */
    static NewPlanFragment newPlanForm(PlanStatusFragment tab) {
        CurrentPlanFragment2 pie = page(tab, "FRAGMENT_CURRENT_PLAN2");
        // The diary background opens the diary pager; the pager's back button then leads to the
        // plan page.
        pie.diaryBackground.performClick();
        DiaryPagerFragment pager = page(tab, "FRAGMENT_DIARY_PAGER");
        pager.backButton.performClick();
        return page(tab, "FRAGMENT_NEW_PLAN");
    }

    @Test
    public void planCreatedShownAsTodaysPlanListedAndDeleted() {
        // Three AC readings today: 90 and 95 fall inside the 80..100 range saved below, and 150
        // does not.
        reading(0, 90, 2);
        reading(0, 95, 2);
        reading(0, 150, 2);
        PlanStatusFragment tab = planTab();
        NewPlanFragment form = newPlanForm(tab);

        // The wheel is drawn, dragged up one row (70 to 80) and drawn again.
        form.lowAcText.performClick();
        idle();
        WheelView wheel = form.targetWheel;
        Canvas canvas = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
        // The wheel is drawn once before the gesture starts.
        wheel.draw(canvas);
        // The gesture starts at the vertical centre of the wheel and moves up by exactly one item
        // height.
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y - wheel.getItemHeight(), 0));
        // The up event comes 1000 ms after the down event, at the same position as the last move.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, y - wheel.getItemHeight(), 0));
        idle();
        wheel.draw(canvas);
        assertEquals("80", form.lowAcText.getText().toString());
        // A low target not below the high one is refused with an alert.
        form.lowAcText.performClick();
        idle();
        // Setting the item straight on the wheel, without a touch, still goes through the form's
        // check.
        wheel.setCurrentItem(4); // 110 against a high of 100
        idle();
        assertNotNull(form.getFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG"));
        // The refused value leaves both the stored target and the text at 80.
        assertEquals(80, form.targetValues.acLow, 0);
        assertEquals("80", form.lowAcText.getText().toString());
        form.saveButton.performClick();

        // Saving writes one plan row that starts at today's midnight and carries the chosen AC
        // low.
        assertEquals(1, count("SELECT COUNT(*) FROM plan WHERE glucose_ac_target_low = 80 AND start_date = "
                + day(0).getTimeInMillis()));
        CurrentPlanFragment current = page(tab, "FRAGMENT_CURRENT_PLAN");
        String to = context.getString(R.string.to);
        assertEquals("80" + to + "100", current.slotTargetText.getText().toString());
        // 90 and 95 of the three readings lie in 80..100, so 2 of 3 gives 67; all readings are AC,
        // so the total is 67% as well.
        assertEquals("67", current.slotPercentText.getText().toString());
        assertEquals("67%", current.totalPercentText.getText().toString());
        // The duration text ends with the date six days ahead.
        assertTrue(current.durationText.getText().toString().endsWith(
                app.date.DateUtils.formatDate(context, null, day(6).getTime(), false, false)));

        current.planListButton.performClick();
        PlanListFragment list = page(tab, "FRAGMENT_PLAN_LIST");
        // The list holds the one saved plan and shows the same 67% total.
        assertEquals(1, list.adapter.getCount());
        assertEquals("67%", list.totalPercentText.getText().toString());
        deleteFirstPlan(list);
        assertEquals(0, count("SELECT COUNT(*) FROM plan"));
        assertEquals(0, list.adapter.getCount());
    }

    @Test
    public void endedPlanOpensFromTheListAndBackReturnsToIt() {
        // plan(-10, -3) ends at the last millisecond of four days ago, so the plan has already
        // ended when the tab opens.
        db.insert("plan", null, plan(-10, -3));
        PlanStatusFragment tab = planTab();
        CurrentPlanFragment2 pie = page(tab, "FRAGMENT_CURRENT_PLAN2");
        pie.diaryBackground.performClick();
        DiaryPagerFragment pager = page(tab, "FRAGMENT_DIARY_PAGER");
        pager.backButton.performClick();
        page(tab, "FRAGMENT_CURRENT_PLAN");
        // The plan has ended: "start a new one?" - no opens the plan list.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PlanListFragment list = page(tab, "FRAGMENT_PLAN_LIST");
        // The summary area of the list opens the detail page of the ended plan.
        list.summaryBackground.performClick();
        PreviousPlanFragment previous = page(tab, "FRAGMENT_PREVIOUS_PLAN");
        assertTrue(previous.durationText.getText().toString().startsWith(context.getString(R.string.duration)));
        previous.backButton.performClick();
        idle();
        // After back, the list is again the fragment shown in the fragment_stack container.
        assertEquals(list, tab.getChildFragmentManager().findFragmentById(R.id.fragment_stack));
        deleteFirstPlan(list);
        // onResume is called by hand so the list re-reads the now empty table.
        list.onResume(); // an empty list shows the empty summary
        assertEquals("0%", list.totalPercentText.getText().toString());
    }

    /** Delete mode on, then the first row's delete button. */
    static void deleteFirstPlan(PlanListFragment list) {
        // The first click turns on delete mode, which shows the per-row delete buttons.
        list.deleteButton.performClick();
        // getChildAt(0) is the first row that is currently laid out in the list view.
        list.planListView.getChildAt(0).findViewById(R.id.btn_delete_plan).performClick();
    }

    static int bar(CurrentPlanFragment current, int index) {
        // Bars sit two to a TableRow: index 3 gives row 1, column 1, and index 2 gives row 1,
        // column 0.
        TableRow row = (TableRow) current.diaryTable.getChildAt(index / 2);
        return ((ProgressBar) row.getChildAt(index % 2).findViewById(R.id.plan_progress)).getProgress();
    }

    @Test
    public void diaryChangeIsSavedAndCountedInThePlanBars() {
        // The plan started yesterday, so yesterday and today count as its two days.
        db.insert("plan", null, plan(-1, 6));
        reading(0, 90, 2);
        PlanStatusFragment tab = planTab();
        CurrentPlanFragment2 pie = page(tab, "FRAGMENT_CURRENT_PLAN2");
        pie.diaryBackground.performClick();
        DiaryPagerFragment pager = page(tab, "FRAGMENT_DIARY_PAGER");
        pager.backButton.performClick();
        CurrentPlanFragment current = page(tab, "FRAGMENT_CURRENT_PLAN");
        // Bar 0 is 50 because there are readings on one of the two days; bar 2 starts at 0 because
        // no diary row exists yet.
        assertEquals(50, bar(current, 0)); // readings on one of the two days
        assertEquals(0, bar(current, 2));

        current.diaryButton.performClick();
        DiaryFragment diary = page(tab, "FRAGMENT_DIARY");
        // Each toggle and radio choice is stored at once: the count below runs before any save or
        // back click.
        diary.grainsToggle.setChecked(true);
        diary.fruitsToggle.setChecked(true);
        diary.exerciseTimeGroup.check(R.id.rb_longer);
        diary.medicationGroup.check(R.id.rb_yes);
        // rb_longer is stored as exercise_time 3 and rb_yes as medication 1.
        assertEquals(1, count("SELECT COUNT(*) FROM diary WHERE eat_category_grains = 1 AND eat_category_fruits = 1"
                + " AND exercise_time = 3 AND medication = 1 AND diary_date = " + day(0).getTimeInMillis()));

        diary.backButton.performClick();
        current = page(tab, "FRAGMENT_CURRENT_PLAN");
        // Two plan days: today's diary scores exercise 100, diet 2 x 20, medication 100.
        assertEquals(50, bar(current, 1));
        assertEquals(20, bar(current, 2));
        assertEquals(50, bar(current, 3));
    }

    @Test
    public void diaryEntryAddedEditedAndDeleted() {
        // No plan row and no readings here; only the diary pager is used.
        PlanStatusFragment tab = planTab();
        CurrentPlanFragment2 pie = page(tab, "FRAGMENT_CURRENT_PLAN2");
        pie.diaryBackground.performClick();
        DiaryPagerFragment pager = page(tab, "FRAGMENT_DIARY_PAGER");
        DiaryFragment2 today = todaysPage(pager);

        // The add button opens NewPlanFragment2 inside today's page, not in the tab.
        pager.addButton.performClick();
        idle();
        NewPlanFragment2 form = (NewPlanFragment2) today.getChildFragmentManager().findFragmentByTag("FRAGMENT_NEW_PLAN2");
        // Tomorrow picked: the picker goes back to today.
        form.dateButton.performClick();
        Calendar tomorrow = day(1);
        form.datePickerDialog.getDatePicker().updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        // Tomorrow is confirmed in the date picker, yet the stored date checked below is earlier
        // than tomorrow's midnight.
        form.datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.carbsEditText.setText("45");
        form.saveButton.performClick();
        idle();
        // The row is stored with phaseii 1, plan category 0 and the carbs value as the text '45'.
        assertEquals(1, count("SELECT COUNT(*) FROM diary WHERE phaseii = 1 AND plan_category = 0 AND Carbs = '45'"
                + " AND diary_date < " + tomorrow.getTimeInMillis()));
        // Today's page lists the new entry straight after saving.
        assertEquals(1, today.diaries.size());

        PlanEditDialog shown = tap(today);
        assertEquals("45", shown.carbsView.getText().toString());
        shown.editButton.performClick();
        idle();
        // In edit mode the form lives inside the dialog's own child fragment manager.
        form = (NewPlanFragment2) shown.getChildFragmentManager().findFragmentByTag("FRAGMENT_NEW_PLAN2");
        form.carbsEditText.setText("60");
        form.saveButton.performClick();
        idle();
        // The edited row keeps a single copy, now with carbs '60' and rec_status 0.
        assertEquals(1, count("SELECT COUNT(*) FROM diary WHERE Carbs = '60' AND rec_status = 0"));
        assertEquals("60", today.diaries.get(0).carbs);

        shown = tap(today);
        shown.deleteButton.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button of the confirm dialog deletes the entry from both the table and the
        // page list.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM diary"));
        assertEquals(0, today.diaries.size());
    }

    /** Taps the page's chart on its first entry and returns the entry dialog that opens. */
    static PlanEditDialog tap(DiaryFragment2 page) {
        // The x position of the first entry on the chart.
        float x = page.diaries.get(0).pointX;
        // An ACTION_UP at that x, 5 pixels from the top, is passed straight to the page's touch
        // listener rather than dispatched through the view.
        page.chartTouchListener.onTouch(page.chartView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
        return (PlanEditDialog) page.getChildFragmentManager().findFragmentByTag("FRAGMENT_EDIT_PLAN");
    }
}
