/*
 * Tests the repositories, DAOs and stores directly against the app's SQLite database, with no
 * activity running. setUp resets process state through TDLinkActivityTest.freshProcess and then
 * opens the writable database from the TdLinkDbHelper singleton, so each test sees only what the
 * helper seeds. The boolean passed to getInstance and to most reads picks demo rows or the user's
 * rows, and several checks confirm that one set never shows in the other. Covers seeded settings
 * and sites, saving and reading a glucose reading with its note, plan status and targets, and
 * creating and clearing demo data.
 */
package app.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.records.DiaryStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyrobex.ifora.TDLinkActivityTest;
import app.config.AppConfig;
import app.config.BirthdayDefaults;
import app.config.MealSlot;
import app.config.PlanStatus;
import app.date.DateUtils;
import app.date.TdLinkDbHelper;
import app.db.HealthDao;
import app.model.MeterUser;
import app.record.GlucoseRecord;
import app.records.RecordDao;
import display.DeviceProfile;
import model.DailyPlan;
import model.DiaryEntry;
import model.ExportRow;
import model.LocaleItem;
import model.MedicalRecord;
import model.MeterRecord;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Process state is reset before the helper singleton is asked for a database.
        TDLinkActivityTest.freshProcess();
        context = RuntimeEnvironment.getApplication();
        db = TdLinkDbHelper.getInstance(context).getWritableDatabase();
    }

    @Test
    public void freshDatabaseHoldsTheSeededSettingsAndSites() {
        // false selects the user's rows rather than demo rows.
        AppRepository repository = AppRepository.getInstance(db, false);
        Map<String, Object> settings = repository.readSettings(Arrays.asList("GLUCOSE_UNIT", "BREAKFAST_TIME", "GATEWAY_TYPE"), -1);
        // Seeded settings come back as strings.
        assertEquals("0", settings.get("GLUCOSE_UNIT"));
        assertEquals("08:00", settings.get("BREAKFAST_TIME"));
        assertEquals("TDLink", settings.get("GATEWAY_TYPE"));
        // The type-0 targets are seeded as text; normalizeTargets rereads them as such.
        DeviceProfile targets = repository.normalizeTargets(new DeviceProfile());
        assertEquals(BirthdayDefaults.GLUCOSE_TARGET_AC_LOW, targets.acLow, 0);
        assertEquals(BirthdayDefaults.GLUCOSE_TARGET_PM_HIGH, targets.pmHigh, 0);

        List<LocaleItem> sites = new HealthDao(db, 2).getTeleHealthUrls();
        // One site row per configured name, in the same order as AppConfig.siteNames and
        // gatewayUrls.
        assertEquals(AppConfig.siteNames.length, sites.size());
        assertEquals(AppConfig.siteNames[0], sites.get(0).siteName);
        assertEquals(AppConfig.gatewayUrls[0], sites.get(0).url);
        // Site 0 carries a 16-byte key, and site 2 is plain with a null key.
        assertTrue(sites.get(0).encrypted);
        assertEquals(16, sites.get(0).encryptionKey.length);
        assertFalse(sites.get(2).encrypted);
        assertNull(sites.get(2).encryptionKey);
        // The offered list includes site 0 but leaves out site 2.
        List<String> offered = new ArrayList<String>();
        for (LocaleItem site : repository.getAvailableLocales(context)) {
            offered.add(site.siteName);
        }
        assertTrue(offered.contains(AppConfig.siteNames[0]));
        assertFalse(offered.contains(AppConfig.siteNames[2]));

        // One String value and one Integer value are written together. Each reads back with its
        // own type, so TEMP_GENDER_TYPE comes back as the Integer 2, not "2".
        HashMap<String, Object> changed = new HashMap<String, Object>();
        changed.put("BREAKFAST_TIME", "07:30");
        changed.put("TEMP_GENDER_TYPE", 2);
        repository.writeSettings(changed);
        Map<String, Object> read = repository.readSettings(Arrays.asList("BREAKFAST_TIME", "TEMP_GENDER_TYPE"), -1);
        assertEquals("07:30", read.get("BREAKFAST_TIME"));
        assertEquals(2, read.get("TEMP_GENDER_TYPE"));
    }

    @Test
    public void aStoredReadingComesBackWithItsTimeValueAndSlot() {
        RecordStore store = new RecordStore(db, false, context);
        store.registerDeviceIfAbsent("00:11:22:33:44:55", "TD-4277", "SN-1");
        // The second identical registration adds no row, as the count of 1 shows.
        store.registerDeviceIfAbsent("00:11:22:33:44:55", "TD-4277", "SN-1");
        assertEquals(1, store.countDevice("00:11:22:33:44:55"));
        MeterRecord meter = store.findDevice("00:11:22:33:44:55");
        assertEquals("SN-1", meter.serialNumber);

        // Today at 07:40:00.000, with seconds and milliseconds cleared so the stored date can be
        // compared for exact equality.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 7);
        cal.set(Calendar.MINUTE, 40);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date time = cal.getTime();
        GlucoseRecord reading = new GlucoseRecord(new ArrayList<int[]>(), time, MeterUser.User1, 123, 1, 1);
        // saveMeasurement gets the routine() times to place the reading in a slot. The slot is
        // checked only by comparing value5 with the row's period code.
        assertEquals(1, store.saveMeasurement(context, reading, meter, routine(), false));

        RecordRepository records = RecordRepository.getInstance(db, false);
        // The saved reading counts in user mode only; demo mode sees none.
        assertEquals(1, records.countRecords(1, false));
        assertEquals(0, records.countRecords(1, true));
        ExportRow row = records.getLatestRecord(1, false);
        assertEquals(time, row.date);
        assertEquals(123, row.value, 0);
        MedicalRecord stored = records.getRecord(row.id, false);
        assertEquals(meter.id, stored.meterProfileId);
        assertEquals(row.period.code, (int) stored.value5);
        // A range whose start and end are both the reading's instant still includes it.
        assertEquals(1, records.getRecordsInRange(time, time, false).size());

        // A note saved for the reading is the note read.
        HashMap<String, Object> note = new HashMap<String, Object>();
        note.put("medical_record_id", row.id);
        note.put("category", 0);
        note.put("content", "after a walk");
        note.put("isdemo", 0);
        records.noteDao.insertRow(note);
        assertEquals(1, records.countNotes(row.id, false));
        assertEquals("after a walk", records.buildNotePreview(row.id, false));
        // In demo mode the user's note is not found, so the preview is empty.
        assertEquals("", records.buildNotePreview(row.id, true));
    }

    @Test
    public void aSavedPlanIsTodaysPlan() {
        // Nothing is stored yet, so there is no plan.
        PlanStats stats = PlanStats.getInstance(db);
        assertEquals(PlanStatus.NoPlan, stats.getPlanStatus());
        // The plan runs from the start of today to the end of the day six days on, seven calendar
        // days in all.
        Calendar start = Calendar.getInstance();
        DateUtils.setStartOfDay(start);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 6);
        DateUtils.setEndOfDay(end);
        HashMap<String, Object> plan = new HashMap<String, Object>();
        plan.put("start_date", start.getTimeInMillis());
        plan.put("end_date", end.getTimeInMillis());
        plan.put("glucose_ac_target_low", 80.0);
        plan.put("glucose_ac_target_high", 120.0);
        plan.put("glucose_pm_target_high", 160.0);
        // The row is inserted straight through the DAO, and its returned id is what later lookups
        // must match.
        long id = stats.dao.insertRow(plan);

        assertEquals(PlanStatus.CurrentPlan, stats.getPlanStatus());
        // The plan covering the current time is the one just inserted.
        DailyPlan today = stats.dao.getPlanAt(DateUtils.currentTimeMillisString());
        assertEquals(id, today.id);
        assertEquals(start.getTimeInMillis(), today.startDate);
        assertEquals(80.0, today.glucoseAcTargetLow, 0);
        // getTargets takes its id and targets from the current plan.
        DeviceProfile targets = RecordRepository.getInstance(db, false).getTargets(context);
        assertEquals(id, targets.id);
        assertEquals(120.0, targets.acHigh, 0);
        assertEquals(160.0, targets.pmHigh, 0);
        assertEquals(1, stats.getPlanList().size());
        assertNotNull(stats.computeSummary(today, false).slotStats);
    }

    @Test
    public void demoRowsAreKeptApartFromTheUsersRows() {
        // Every repository in this test works in demo mode.
        AppRepository repository = AppRepository.getInstance(db, true);
        // hasPlanData stays false after demo generation (checked again below). Only a user diary
        // row for today turns it true.
        assertFalse(repository.hasPlanData());
        repository.generateDemoPlans(context);

        RecordRepository records = RecordRepository.getInstance(db, true);
        assertTrue(records.countRecords(1, true) > 0);
        assertEquals(0, records.countRecords(1, false));
        assertTrue(records.getLatestRecord(1, true).value > 0);
        // Diaries are counted with a null filter in each mode.
        RecordDao diary = new RecordDao(db, 0);
        assertTrue(diary.countDiaries(null, true) > 0);
        assertEquals(0, diary.countDiaries(null, false));
        List<DiaryEntry> entries = new DiaryStore(db).getEntries(null, true);
        assertFalse(entries.isEmpty());
        assertEquals(1, entries.get(0).isDemo);
        assertNotNull(new DiaryStore(db).getEntry(entries.get(0).id, true));
        // Asking for a demo entry in user mode gives null.
        assertNull(new DiaryStore(db).getEntry(entries.get(0).id, false));
        assertFalse(repository.hasPlanData());
        // A plan's slot stats count the readings of the mode asked for.
        DailyPlan week = new DailyPlan();
        // 6 × 24 × 3600 = 518 400, and the trailing 1000L makes the product a long: 518 400 000
        // ms.
        week.startDate = System.currentTimeMillis() - 6 * 24 * 3600 * 1000L;
        week.endDate = System.currentTimeMillis();
        week.glucoseAcTargetLow = 70;
        week.glucoseAcTargetHigh = 130;
        PlanStats stats = PlanStats.getInstance(db);
        // The same plan gives a positive AC average over demo readings and 0 over the user's
        // readings, of which there are none.
        assertTrue(stats.computeSummary(week, true).slotStats.get(MealSlot.AC).averageGlucose > 0);
        assertEquals(0, stats.computeSummary(week, false).slotStats.get(MealSlot.AC).averageGlucose, 0);

        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("diary_date", DateUtils.startOfDayMillisString(new Date()));
        row.put("isdemo", 0);
        // A user diary row dated at the start of today is what makes hasPlanData true.
        diary.insertRow(row);
        assertTrue(repository.hasPlanData());
        // After btReset the demo readings and plan data are gone, and the glucose unit reads "0".
        repository.btReset(context);
        assertEquals(0, records.countRecords(1, true));
        assertFalse(repository.hasPlanData());
        assertEquals("0", repository.readSettings(Arrays.asList("GLUCOSE_UNIT"), -1).get("GLUCOSE_UNIT"));
    }

    /**
     * Get-up, meal and sleep times that saveMeasurement uses to place a reading in a meal slot.
     */
    private static Map<String, String> routine() {
        Map<String, String> times = new HashMap<String, String>();
        times.put("GET_UP_TIME", "07:00");
        times.put("BREAKFAST_TIME", "08:00");
        times.put("LUNCH_TIME", "12:00");
        times.put("DINNER_TIME", "18:00");
        times.put("SLEEP_TIME", "23:00");
        return times;
    }
}
