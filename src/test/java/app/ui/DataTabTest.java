/*
 * Launches TDLinkActivity over glucose readings written straight into medical_record, then drives
 * each page of the data tab's vertical pager. The pages are the reading pager (0), the list (1),
 * the logbook (2), the trend chart (3) and the standard day (4). store inserts the rows, start
 * launches the activity and idles past the start screen, page finds a page fragment by the tag the
 * pager uses, and dialog finds the reading detail fragment. touch and pick make taps on views and
 * wheels. setUp resets process state and the static DataFragment.radioTabs and stores
 * EULA_ACCEPTED before any activity is built.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.config.PlanScale;
import app.date.PrefsUtils;
import app.model.TrendPoint;
import app.date.TdLinkDbHelper;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivityTest;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.view.TrendChartView;
import com.cyrobex.ifora.view.ViewPagerVertical;
import com.cyrobex.ifora.widget.wheel.WheelView;

/** The data tab of TDLinkActivity over readings stored before the app starts. */
@RunWith(RobolectricTestRunner.class)
public class DataTabTest {
    Context context;
    SQLiteDatabase db;

    @Before
    public void setUp() {
        TDLinkActivityTest.freshProcess();
        // radioTabs is static; clearing it keeps one test's radio group from being seen by the
        // next.
        DataFragment.radioTabs = null;
        context = RuntimeEnvironment.getApplication();
        db = TdLinkDbHelper.getInstance(context).getWritableDatabase();
        PrefsUtils.savePreference(context, "EULA_ACCEPTED", Boolean.TRUE);
    }

    /** Stores a reading (mg/dL) daysAgo days back at hour:minute with the meal slot code 1..4. */
    long store(int daysAgo, int hour, int minute, double value, int slot) {
        // For example, store(1, 7, 30, ...) gives yesterday at 07:30:00.000.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        ContentValues row = new ContentValues();
        // m_type 1 and rec_status 1 describe a stored reading. value_5 holds the slot code,
        // measure_slot starts at 0 and isdemo 0 marks user data. The row id from insert is
        // returned.
        row.put("m_type", 1);
        row.put("m_datetime", cal.getTimeInMillis());
        row.put("value_1", value);
        row.put("value_4", 0);
        row.put("value_5", slot);
        row.put("measure_slot", 0);
        row.put("rec_status", 1);
        row.put("isdemo", 0);
        return db.insert("medical_record", null, row);
    }

    TDLinkActivity start() {
        // A launcher intent, as the home screen would send.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.cyrobex.ifora", "com.cyrobex.ifora.TDLinkActivity");
        TDLinkActivity activity = Robolectric.buildActivity(TDLinkActivity.class, launch).setup().get();
        // The start screen closes after 3 s and shows the data tab again.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DataFragment data(TDLinkActivity activity) {
        return (DataFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_DATA");
    }

    static Fragment page(DataFragment data, int index) {
        // The tag comes from the pager's view id and the page index, as data.switcherTag builds
        // it.
        return data.getChildFragmentManager().findFragmentByTag(data.switcherTag(data.dataPager.getId(), index));
    }

    /** The reading dialog a data page opened (DbFragment.showMedicalRecordDialog). */
    static MedicalRecordDetailFragment dialog(Fragment host) {
        idle();
        // Idles first so a pending fragment transaction from the click is committed before the
        // lookup.
        return (MedicalRecordDetailFragment) host.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
    }

    static int icon(ImageView view) {
        // The resource id the drawable was created from, read through its shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, float x, float y) {
        // Uses the current uptime as both down and event time, with metaState 0, and recycles the
        // event after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the wheel's item index (rows are itemHeight apart around the middle one). */
    static void pick(WheelView wheel, int index) {
        // For example, height 300, current item 1, item height 40 and index 6 give y = 150 + 5 ×
        // 40 = 350. A down and an up at the same point make a tap.
        float y = wheel.getHeight() / 2f + (index - wheel.getCurrentItem()) * wheel.getItemHeight();
        touch(wheel, MotionEvent.ACTION_DOWN, 10, y);
        touch(wheel, MotionEvent.ACTION_UP, 10, y);
        idle();
    }

    Cursor row(String sql, long id) {
        // Fails unless a row exists; the caller must close the cursor.
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void readingPageShowsValueAndSlotAndSavesNoteAndSlot() {
        // Yesterday 95 in slot 1, then today 180 in slot 2.
        store(1, 7, 30, 95, 1);
        long id = store(0, 12, 15, 180, 2);
        ContentValues slot = new ContentValues();
        slot.put("measure_slot", 3); // after breakfast: wheel item 1
        db.update("medical_record", slot, "_id = " + id, null);
        TDLinkActivity activity = start();
        RecordPagerFragment pager = (RecordPagerFragment) page(data(activity), 0);
        // Two readings between two padding pages; the pager opens on the latest.
        assertEquals(4, pager.pager.getAdapter().getCount());
        RecordFragment record = (RecordFragment) pager.pager.getAdapter().instantiateItem(pager.pager, 2);
        assertEquals("180", record.valueText.getText().toString());
        assertEquals(context.getString(R.string.mg_dl), record.unitText.getText().toString());
        int pcIcon = icon(record.slotImage);
        // Either the black or the white after-meal icon is accepted.
        assertTrue(pcIcon == R.drawable.pc_black || pcIcon == R.drawable.pc_white);
        // Once laid out the coloured band takes a quarter of the tab host, and permissions are checked.
        assertEquals(activity.tabHost.getHeight() / 4, record.backgroundView.getLayoutParams().height);
        assertTrue(activity.exitCode != 0);

        // A note typed and left is saved for this reading, which becomes "changed" (status 2).
        record.notesEdit.setText("after lunch");
        // The focus listener is called directly with false to stand for leaving the field.
        record.notesEdit.getOnFocusChangeListener().onFocusChange(record.notesEdit, false);
        Cursor note = row("SELECT content FROM medical_record_note WHERE medical_record_id = ?", id);
        assertEquals("after lunch", note.getString(0));
        // Exactly one note row exists for the reading.
        assertEquals(1, note.getCount());
        note.close();
        Cursor status = row("SELECT rec_status FROM medical_record WHERE _id = ?", id);
        assertEquals(2, status.getInt(0));
        status.close();

        // The slot wheel starts on the stored slot; tapping "Bedtime" stores it.
        record.slotButton.performClick();
        WheelView wheel = record.slotButton.wheelView;
        // The stored measure_slot 3 shows as item 1. Picking item 6 stores measure_slot 8 and
        // value_5 3, and closes the wheel's dialog.
        assertEquals(1, wheel.getCurrentItem());
        pick(wheel, 6);
        Cursor stored = row("SELECT measure_slot, value_5 FROM medical_record WHERE _id = ?", id);
        assertEquals(8, stored.getInt(0));
        assertEquals(3, stored.getInt(1));
        stored.close();
        assertFalse(record.slotButton.dialog.isShowing());
        int nightIcon = icon(record.slotImage);
        assertTrue(nightIcon == R.drawable.night_black || nightIcon == R.drawable.night_white);
    }

    @Test
    public void readingPagerHoldsOnePagePerPositionAfterTheStartScreen() {
        store(1, 7, 30, 95, 1);
        store(0, 12, 15, 180, 2);
        // The start screen's tab switch rebuilt the data tab's views with the latest page in them.
        RecordPagerFragment pager = (RecordPagerFragment) page(data(start()), 0);
        // Only one child fragment exists: the page at position 2.
        assertEquals(List.of(pager.pager.getAdapter().instantiateItem(pager.pager, 2)), pager.getChildFragmentManager().getFragments());
        // A swipe to the older reading leaves that page alone in the pager.
        touch(pager.pager, MotionEvent.ACTION_DOWN, 10, 100);
        touch(pager.pager, MotionEvent.ACTION_MOVE, 200, 100);
        touch(pager.pager, MotionEvent.ACTION_UP, 300, 100);
        // After the swipe the older page is the only child fragment left.
        RecordFragment older = (RecordFragment) pager.getChildFragmentManager().getFragments().get(0);
        assertEquals(List.of(older), pager.getChildFragmentManager().getFragments());
        assertEquals("95", older.valueText.getText().toString());
    }

    @Test
    public void listRowOpensItsReadingAndThePageChooserFollows() {
        store(2, 8, 0, 250, 2);
        store(0, 9, 45, 110, 1);
        TDLinkActivity activity = start();
        DataFragment data = data(activity);
        // Opening the data tabs checks the reading page's radio button first.
        activity.showDataTabs(activity.tabHost.getTabWidget().getChildTabViewAt(0));
        RadioGroup radios = DataFragment.radioTabs.radioGroup;
        assertEquals(R.id.rb_data_record, radios.getCheckedRadioButtonId());
        // Choosing the list's button shows the list page, and the page checks its button.
        radios.check(R.id.rb_data_record_list);
        // Idles so the page change the radio choice triggered has run before the check.
        idle();
        assertEquals(1, data.dataPager.getCurrentItem());
        // Moving the pager checks the matching radio button, logbook for page 2.
        data.dataPager.setCurrentItem(2);
        assertEquals(R.id.rb_data_logbook, radios.getCheckedRadioButtonId());
        data.dataPager.setCurrentItem(1);

        RecordListFragment list = (RecordListFragment) page(data, 1);
        // The list pager has three pages, and the readings sit on page 1.
        assertEquals(3, list.adapter.getCount());
        RecordListFragment2 rows = (RecordListFragment2) list.adapter.instantiateItem(list.pager, 1);
        // Row 0 is the title; rows 1.. hold the readings oldest first.
        View first = rows.adapter.getView(1, null, rows.recordList);
        assertEquals("250", ((TextView) first.findViewById(R.id.tv_measure_value)).getText().toString());
        View second = rows.adapter.getView(2, null, rows.recordList);
        // Clicking a row opens that row's reading in the detail dialog.
        second.performClick();
        MedicalRecordDetailFragment detail = dialog(rows);
        assertEquals("110", detail.valueText.getText().toString());
        assertTrue(detail.getDialog().isShowing());
        // Back to the reading page by its button.
        radios.check(R.id.rb_data_record);
        // Checking the reading page's button moves the pager back to page 0.
        assertEquals(0, data.dataPager.getCurrentItem());
    }

    @Test
    public void logbookPlacesAReadingInItsDayAndSlot() {
        store(1, 7, 30, 95, 1);
        store(0, 21, 0, 140, 4);
        TDLinkActivity activity = start();
        DataFragment data = data(activity);
        data.dataPager.setCurrentItem(2);
        LogBookPagerFragment book = (LogBookPagerFragment) page(data, 2);
        // The logbook pager has three pages, and the current week is page 1.
        assertEquals(3, book.pagerAdapter.getCount());
        LogBookWeekFragment week = (LogBookWeekFragment) book.pagerAdapter.instantiateItem(book.viewPager, 1);
        // Columns run to today (7); rows are AC, PC, AM, PM.
        TextView yesterdayAc = cell(week, 1, 6);
        assertEquals("95", yesterdayAc.getText().toString());
        assertEquals("140", cell(week, 4, 7).getText().toString());
        assertEquals("", cell(week, 1, 7).getText().toString());
        assertEquals("", cell(week, 4, 6).getText().toString());
        yesterdayAc.performClick();
        assertEquals("95", dialog(week).valueText.getText().toString());

        // Share → Email sends a picture of the week.
        week.shareButton.performClick();
        // Wheel item 0 is Email.
        pick(week.shareButton.wheelView, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent under EXTRA_INTENT, and its stream points at
        // the saved screenshot file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("LogBookScreenShot.png"));
    }

    @Test
    public void dataPagerKeepsItsPageInItsSavedState() {
        store(0, 9, 0, 120, 1);
        DataFragment data = data(start());
        data.dataPager.setCurrentItem(2);
        Parcel parcel = Parcel.obtain();
        data.dataPager.onSaveInstanceState().writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        ViewPagerVertical.SavedState state = ViewPagerVertical.SavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(2, state.position);
        data.dataPager.setCurrentItem(0);
        // Restoring the saved state moves the pager from 0 back to page 2.
        data.dataPager.onRestoreInstanceState(state);
        assertEquals(2, data.dataPager.getCurrentItem());
        assertTrue(page(data, 2) instanceof LogBookPagerFragment);
    }

    /**
     * Matches the value exactly and throws AssertionError if no point has it.
     */
    static TrendPoint reading(List<TrendPoint> points, double value) {
        for (TrendPoint point : points) {
            if (point.row.value == value) return point;
        }
        throw new AssertionError("no reading " + value);
    }

    static TextView cell(LogBookWeekFragment week, int slotRow, int day) {
        // Each table row holds one LinearLayout per day column, and its first child is the
        // TextView.
        return (TextView) ((LinearLayout) ((TableRow) week.logbookTable.getChildAt(slotRow)).getChildAt(day)).getChildAt(0);
    }

    @Test
    public void trendChartScaleChangeAndPointSelectionOpenTheReading() throws Exception {
        store(3, 8, 0, 210, 2);
        store(1, 7, 0, 90, 1);
        TDLinkActivity activity = start();
        DataFragment data = data(activity);
        data.dataPager.setCurrentItem(3);
        idle();
        TrendChartFragment trend = (TrendChartFragment) page(data, 3);
        TrendChartView chart = trend.chartView;
        assertEquals(2, trend.records.size());
        // Width at the 7-day scale, recorded before switching.
        int weekWidth = chart.getWidth();
        // 7 → 30 days a column group: the chart gets narrower and shows the 30-day title.
        trend.scaleButton.performClick();
        idle();
        assertEquals(PlanScale.Thirdty, chart.getScaleDay());
        assertEquals(context.getString(R.string.chart_scale_thirty), trend.titleView.getText().toString());
        assertTrue(chart.getWidth() < weekWidth);

        // Press and hold on the 210 reading, release, tap: its reading opens.
        TrendPoint point = reading(trend.records, 210);
        View line = trend.viewLineView;
        // The press goes to viewLineView at the point's coordinates. Joining delayThread lets the
        // hold delay finish, and idling runs what it posted, which leaves the line in the Moving
        // state.
        touch(line, MotionEvent.ACTION_DOWN, point.x, point.y);
        chart.delayThread.join();
        idle();
        assertEquals(TrendChartView.ViewLineState.Moving, chart.getViewLineState());
        // Releasing at the same point opens that reading.
        touch(line, MotionEvent.ACTION_UP, point.x, point.y);
        idle();
        MedicalRecordDetailFragment detail = dialog(trend);
        assertEquals("210", detail.valueText.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void standardDayDrawsTheDaysReadingsByTimeOfDay() {
        // Today 06:00 in slot 1 and yesterday 18:00 in slot 2; the third reading is 20 days old.
        store(0, 6, 0, 100, 1);
        store(1, 18, 0, 160, 2);
        store(20, 12, 0, 130, 1); // older than the 7-day standard day
        TDLinkActivity activity = start();
        DataFragment data = data(activity);
        data.dataPager.setCurrentItem(4);
        idle();
        StandardDayFragment day = (StandardDayFragment) page(data, 4);
        TrendChartView chart = day.chartView;
        assertEquals(2, chart.getRecords().size());
        float span = chart.chartRight - chart.chartLeft;
        // NATIVE graphics lets the drawn bitmap be read back pixel by pixel.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        for (TrendPoint point : chart.getRecords()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(point.row.date);
            float minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            // 06:00 a quarter of the way along the 24 hours, 18:00 three quarters.
            assertEquals(chart.chartLeft + span * minutes / 1440f, point.x, span / 40);
            // y falls from chartBottom by value × valueScale, checked to within 1 px.
            assertEquals(chart.chartBottom - (float) point.row.value * chart.valueScale, point.y, 1);
            // Both points are drawn in acLineColor.
            assertEquals(chart.acLineColor, bitmap.getPixel(Math.round(point.x), Math.round(point.y)));
        }
        // The 30-day scale takes in the older reading too; a tap on it opens it.
        day.scaleButton.performClick();
        // At 30 days the 20-day-old reading is included.
        assertEquals(3, chart.getRecords().size());
        TrendPoint noon = reading(chart.getRecords(), 130);
        // This tap goes to the chart view itself, not to a line view.
        touch(chart, MotionEvent.ACTION_DOWN, noon.x, noon.y);
        touch(chart, MotionEvent.ACTION_UP, noon.x, noon.y);
        assertEquals("130", dialog(day).valueText.getText().toString());
        // It lies on the earliest day drawn, which the tap selects like any other.
        assertTrue(chart.getFilterRecords().get(Long.valueOf(chart.selectedDay)).contains(noon));
    }
}
