/*
 * Collects the app's data access behind one shared repository: a lazily built singleton holds
 * several DAOs opened on the same SQLiteDatabase, each given its own integer selector, plus a
 * meter data source. It seeds demo glucose readings and diary entries from the ChartData tables
 * for the days since the last demo update, continuing a 30-day template cycle. It reads and writes
 * typed rows of the setting table and syncs a DeviceProfile's eight target bounds with them. It
 * also filters the telehealth locale list for the system locale, and wipes and reseeds the store.
 * Reading inserts, setting writes and the reset each run in one SQLite transaction, so a failure
 * part way through rolls the whole batch back.
 */
package app.plan;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.config.AppConfig;
import app.config.MealSlot;
import app.date.DateUtils;
import app.date.PrefsUtils;
import app.db.HealthDao;
import app.db.MeterDataSource;
import app.date.TdLinkDbHelper;
import app.model.DiaryRow;
import app.records.RecordDao;
import chart.ChartData;
import display.DeviceProfile;
import model.LocaleItem;
import model.MedicalRecord;
import model.SettingItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppRepository {
    /**
     * Set by the first getInstance call and not replaced by it afterwards.
     */
    public static AppRepository instance;

    public RecordDao settingDao;
    public HealthDao planDao;
    public RecordDao recordDao;
    public RecordDao recordStore;
    public HealthDao mealDao;
    public MeterDataSource scheduleDao;

    public HealthDao glucoseDao;
    public RecordDao statDao;

    /**
     * Every DAO gets the same db with its own integer selector; includePrivate reaches only
     * scheduleDao.
     */
    public AppRepository(SQLiteDatabase db, boolean includePrivate) {
        settingDao = new RecordDao(db, 3);
        planDao = new HealthDao(db, 0);
        recordDao = new RecordDao(db, 1);
        recordStore = new RecordDao(db, 0);
        mealDao = new HealthDao(db, 1);
        scheduleDao = new MeterDataSource(db, includePrivate);
        glucoseDao = new HealthDao(db, 2);
        statDao = new RecordDao(db, 2);

    }

    /**
     * The first caller's db and includePrivate fix the instance; later calls return it and ignore
     * their arguments. synchronized stops two simultaneous first calls from building two
     * instances.
     */
    public synchronized static AppRepository getInstance(
            SQLiteDatabase db, boolean includePrivate) {
        if (instance == null) {
            instance = new AppRepository(db, includePrivate);
        }

        return instance;
    }

    /**
     * Fills each missing day between the last demo update (or 30 days ago if there is none) and
     * today with template readings and diaries. The 30-day cycle picks up where the demo creation
     * date left it. Readings go in one transaction; diaries are saved one by one afterwards.
     */
    public void generateDemoPlans(Context context) {

        boolean isFullDemo = false;
        // A stored DEMO_UPDATED_DATE means demo data was generated before; such runs skip template
        // readings above 200.
        long demoUpdatedDate = Long.valueOf(PrefsUtils.getPreference(context,
                "DEMO_UPDATED_DATE", -1l).toString());
        if (demoUpdatedDate != -1l) {
            isFullDemo = true;
        }

        int startDay = 0;
        int daysNums = 0;

        Calendar newUpdatedCal = Calendar.getInstance();
        Calendar newCreateCal = Calendar.getInstance();
        Calendar nowCal = Calendar.getInstance();

        Long demoUpdatedDateL = Long.valueOf(
                PrefsUtils.getPreference(context, "DEMO_UPDATED_DATE", -1l)
                        .toString());
        if (demoUpdatedDateL == -1l) {
            // On the first run the last update is taken as 30 days ago, so a full cycle of days is
            // generated.
            newUpdatedCal.add(Calendar.DATE, -30);
        } else {
            newUpdatedCal.setTimeInMillis(demoUpdatedDateL);
        }

        // With no DEMO_CREATE_DATE stored, the default -1 becomes the millisecond just before the
        // epoch.
        newCreateCal.setTimeInMillis(Long.valueOf(
                PrefsUtils.getPreference(context, "DEMO_CREATE_DATE", -1l)
                        .toString()));

        int diffDays = (int) DateUtils.daysBetween(newCreateCal.getTime(), newUpdatedCal.getTime());
        // Maps the day count onto 1..30: 31 days gives (30 % 30) + 1 = 1, 5 gives 5, and 30 gives
        // 30.
        startDay = (diffDays - 1) % 30 + 1;

        diffDays = (int) DateUtils.daysBetween(newUpdatedCal.getTime(), nowCal.getTime());
        // The daysBetween result minus one; a span of 4 leaves 3 days to fill.
        daysNums = diffDays - 1;
        // A span of exactly one gives zero, but if the day of month has moved on since the update,
        // one day is still generated.
        if (daysNums == 0) {
            if (newUpdatedCal.get(Calendar.DAY_OF_MONTH) < nowCal.get(Calendar.DAY_OF_MONTH)) {
                daysNums = 1;
            }
        }

        int i, j, k;
        int day = startDay;
        int days = daysNums;
        int maxCount;
        Calendar cal;

        List<MedicalRecord> records = new ArrayList<MedicalRecord>();
        MedicalRecord r;
        maxCount = ChartData.dayNumbers.length;

        // i counts down, so the oldest day (days - 1 days ago) gets cycle day startDay and today
        // (i = 0) comes last. A count of zero or less generates nothing.
        for (i = days - 1; i >= 0; i--) {
            for (j = 0; j < maxCount; j++) {
                // ChartData rows must be sorted by dayNumbers ascending, because the break below
                // ends the scan at the first row past the current day.
                if (ChartData.dayNumbers[j] == day) {
                    // ignore glucose is over 200 else apply glucose data.
                    if (isFullDemo == true && ChartData.glucoseValues[j] > 200) {
                        // continue drops only this template row; the rest of the day's rows are
                        // still scanned.
                        continue;
                    }
                    r = new MedicalRecord();
                    cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -i);
                    // Times are cut at fixed offsets as HH:mm:ss, so every entry must be
                    // zero-padded, such as 07:30:00.
                    String timeString = ChartData.times[j].toString();
                    cal.set(Calendar.HOUR_OF_DAY,
                            Integer.valueOf(timeString.substring(0, 2)));
                    cal.set(Calendar.MINUTE,
                            Integer.valueOf(timeString.substring(3, 5)));
                    cal.set(Calendar.SECOND,
                            Integer.valueOf(timeString.substring(6, 8)));
                    cal.set(Calendar.MILLISECOND, 0);

                    r.type = 1;
                    r.dateTime = cal.getTimeInMillis();
                    r.value1 = ChartData.glucoseValues[j];
                    r.value2 = 0;
                    r.value3 = 0;
                    r.value4 = 0;
                    // value5 carries the meal slot code; measureSlot is set only for AM (8) and PM
                    // (9) and keeps its default for other slots.
                    r.value5 = ChartData.mealSlots[j].code;
                    if (ChartData.mealSlots[j] == MealSlot.AM) {
                        r.measureSlot = 8;
                    } else if (ChartData.mealSlots[j] == MealSlot.PM) {
                        r.measureSlot = 9;
                    }

                    r.recStatus = 0;
                    r.isDemo = 1;
                    records.add(r);

                } else if (ChartData.dayNumbers[j] > day) {
                    break;
                }
            }

            // Advances the cycle day and wraps after 30 without ever reaching 0: 29 becomes 30,
            // and 30 becomes 31 % 30 = 1.
            day++;
            day = day % 30;
            if (day == 0) {
                day = 30;
            }
        }

        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every reading of this run.
        try {
            ((SQLiteDatabase) planDao.store).beginTransaction();
            for (MedicalRecord record : records) {
                planDao.insertRecord(record);
            }
            ((SQLiteDatabase) planDao.store).setTransactionSuccessful();
        } finally {
            ((SQLiteDatabase) planDao.store).endTransaction();
        }

        // ----------------- Insert demo diaries -----------------
        day = startDay;
        // Diaries restart from the same cycle day and cover the same number of days as the
        // readings.
        days = daysNums;
        int d;
        DiaryRow data;
        for (i = days - 1; i >= 0; i--) {
            for (j = 0; j < ChartData.diaryRanges.size(); j++) {
                // diaryRanges is indexed from zero but cycle days from one, so the range at
                // position d = j + 1 supplies the diaries for cycle day d.
                d = j + 1;
                if (d == day) {
                    // Create new diary
                    cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -i);
                    // Each range is an inclusive pair of 1-based positions into ChartData.diaries;
                    // {3, 5} saves diaries 3, 4 and 5, read at indices 2 to 4.
                    for (k = ((int[]) ChartData.diaryRanges.get(j))[0];
                         k <= ((int[]) ChartData.diaryRanges.get(j))[1]; k++) {
                        data = ChartData.diaries.get(k - 1);

                        // Copy hour and minute from the template diary
                        Calendar tempCal = Calendar.getInstance();
                        tempCal.setTimeInMillis(data.diaryDate);
                        // Only hour and minute are copied; seconds and milliseconds keep the
                        // values from the moment cal was created.
                        cal.set(Calendar.HOUR_OF_DAY, tempCal.get(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, tempCal.get(Calendar.MINUTE));

                        // The shared template object is changed in place before saving, so its
                        // diaryDate no longer holds the original template time afterwards.
                        data.diaryDate = cal.getTimeInMillis();

                        data.isDemo = 1;
                        recordStore.saveDiary(data);
                    }

                    day++;
                    // The diary cycle wraps at diaryRanges.size() instead of 30, with the same
                    // rule that keeps the top value. When no position matches day, nothing is
                    // saved for that day and day does not advance.
                    day = day % ChartData.diaryRanges.size();
                    if (day == 0) {
                        day = ChartData.diaryRanges.size();
                    }
                    // Ends the scan, so at most one range is used per day.
                    break;
                }
            }
        }

    }

    /**
     * Returns the telehealth site list from glucoseDao after removing entries by site name,
     * matched case-insensitively against AppConfig.siteNames. The DAO's list is changed in place
     * and returned, so it must support Iterator.remove.
     */
    public List<LocaleItem> getAvailableLocales(Context context) {
        List<LocaleItem> locales;

        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = null;
        // The primary system locale; its toString form, such as zh_TW, is what the contains checks
        // below test.
        sysLocale = config.locale;

        locales = glucoseDao.getTeleHealthUrls();

        String appLocale = sysLocale.toString();
        String localeCode;
        // Drop locales hidden for the current system locale
        for (Iterator<LocaleItem> it = locales.iterator(); it.hasNext(); ) {
            localeCode = it.next().siteName;
            // Lowercasing with Locale.US keeps the match independent of the device language; the
            // Turkish dotless i is one case it avoids.
            localeCode = localeCode.toLowerCase(Locale.US);

            if (AppConfig.siteNames[5].toLowerCase(Locale.US).equals(localeCode)) {
                it.remove();
                continue;
            }

            // Outside zh_TW, entries 9 to 13 are dropped. Inside zh_TW, entry 3 is dropped unless
            // the locale string also contains zh_CN.
            if (!appLocale.contains("zh_TW")) {
                if (AppConfig.siteNames[9].toLowerCase(Locale.US).equals(localeCode)
                        || AppConfig.siteNames[10].toLowerCase(Locale.US).equals(localeCode)
                        || AppConfig.siteNames[11].toLowerCase(Locale.US).equals(localeCode)
                        || AppConfig.siteNames[12].toLowerCase(Locale.US).equals(localeCode)
                        || AppConfig.siteNames[13].toLowerCase(Locale.US).equals(localeCode)) {
                    it.remove();
                }
            } else if (!appLocale.contains("zh_CN")
                    && AppConfig.siteNames[3].toLowerCase(Locale.US).equals(localeCode)) {
                it.remove();
            }
        }

        // This pass runs for every locale, so entries 2, 3, 13 and 16 never survive, whatever the
        // first pass kept.
        for (Iterator<LocaleItem> it = locales.iterator(); it.hasNext(); ) {
            localeCode = it.next().siteName;
            localeCode = localeCode.toLowerCase(Locale.US);

            if (AppConfig.siteNames[2].toLowerCase(Locale.US).equals(localeCode)
                    || AppConfig.siteNames[3].toLowerCase(Locale.US).equals(localeCode)
                    || AppConfig.siteNames[13].toLowerCase(Locale.US).equals(localeCode)
                    || AppConfig.siteNames[16].toLowerCase(Locale.US).equals(localeCode)) {
                it.remove();
            }
        }

        return locales;
    }

    /**
     * Returns setting values keyed by conf_name for the names in settingKeys. A parseType of -1
     * uses each row's stored type, and any of 0 to 3 forces that column: 0 int, 1 string, 2 float,
     * 3 bytes. Names with no row are absent, so get returns null for them.
     */
    public Map<String, Object> readSettings(List<String> settingKeys, int parseType) {

        Map<String, Object> result = new HashMap<String, Object>();

        List<String> columns = new ArrayList<String>();
        columns.add("conf_name");
        columns.add("conf_value_type");
        columns.add("conf_byte_value");
        columns.add("conf_ft_value");
        columns.add("conf_int_value");
        columns.add("conf_str_value");
        String sql = " SELECT " + settingDao.joinList(columns);
        // Every setting row is read and filtered in memory afterwards, so the cost grows with the
        // table, not with settingKeys.
        Cursor cursor = settingDao.rawQuery2(sql + " FROM setting WHERE 1 = 1 ", null);
        List<SettingItem> list = new ArrayList<SettingItem>();
        while (cursor.moveToNext()) {
            SettingItem item = new SettingItem();
            item.name = cursor.getString(cursor.getColumnIndexOrThrow("conf_name"));
            item.valueType = cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type"));
            item.byteValue = cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value"));
            item.intValue = cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value"));
            item.floatValue = cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value"));
            item.stringValue = cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value"));
            list.add(item);
        }
        cursor.close();

        for (Iterator<SettingItem> it = list.iterator(); it.hasNext(); ) {
            SettingItem s = it.next();
            if (settingKeys.contains(s.name) == false) {
                continue;
            }

            // readSettings(keys, 1), for example, returns each matched value from conf_str_value
            // whatever its stored type.
            int valueType = parseType;
            if (parseType == -1) {
                valueType = s.valueType;
            }

            // A type outside 0..3 leaves this bare Object in the map.
            Object value = new Object();
            switch (valueType) {
                case 0:
                    value = s.intValue;
                    break;
                case 1:
                    value = s.stringValue;
                    break;
                case 2:
                    value = s.floatValue;
                    break;
                case 3:
                    value = s.byteValue;
                    break;
            }

            // If two rows share a name, the later row's value replaces the earlier one.
            result.put(s.name, value);
        }

        return result;
    }

    /**
     * Makes the profile's eight glucose bounds match the stored target settings. If any bound,
     * truncated to int, differs from its setting, all eight are overwritten with the setting
     * values as doubles. The same profile object is returned.
     */
    public DeviceProfile normalizeTargets(DeviceProfile profile) {

        List<String> targetValueKeys = new ArrayList<String>();
        targetValueKeys.add("GLUCOSE_TARGET_VALUE_AC_LOW");
        targetValueKeys.add("GLUCOSE_TARGET_VALUE_AC_HIGH");
        targetValueKeys.add("GLUCOSE_TARGET_VALUE_PC_LOW");
        targetValueKeys.add("GLUCOSE_TARGET_VALUE_PC_HIGH");
        targetValueKeys.add("GLUCOSE_TARGET_VALUE_AM_LOW");
        targetValueKeys.add("GLUCOSE_TARGET_VALUE_AM_HIGH");
        targetValueKeys.add("GLUCOSE_TARGET_VALUE_PM_LOW");
        targetValueKeys.add("GLUCOSE_TARGET_VALUE_PM_HIGH");

        Map<String, Object> aMap = null;

        aMap = readSettings(targetValueKeys, -1);

        int s = Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_AC_LOW").toString());

        // When AC_LOW comes back as 0, all eight are read again from the string column (type 1),
        // and those values are used from here on.
        if (s == 0) {
            ((HashMap<String, Object>) aMap).clear();
            aMap = readSettings(targetValueKeys, 1);
        }

        // The comparison uses truncated values, so a profile bound of 70.6 against a setting of 70
        // counts as equal and is left as it is. A missing key throws NullPointerException, and a
        // string such as 70.5 throws NumberFormatException.
        if ((int) profile.acLow != Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_AC_LOW").toString())
                || (int) profile.acHigh != Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_AC_HIGH").toString())
                || (int) profile.pcLow != Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_PC_LOW").toString())
                || (int) profile.pcHigh != Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_PC_HIGH").toString())
                || (int) profile.amLow != Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_AM_LOW").toString())
                || (int) profile.amHigh != Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_AM_HIGH").toString())
                || (int) profile.pmLow != Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_PM_LOW").toString())
                || (int) profile.pmHigh != Integer.valueOf(
                aMap.get("GLUCOSE_TARGET_VALUE_PM_HIGH").toString())) {
            profile.acLow = Double.valueOf(
                    aMap.get("GLUCOSE_TARGET_VALUE_AC_LOW").toString());
            profile.acHigh = Double.valueOf(
                    aMap.get("GLUCOSE_TARGET_VALUE_AC_HIGH").toString());
            profile.pcLow = Double.valueOf(
                    aMap.get("GLUCOSE_TARGET_VALUE_PC_LOW").toString());
            profile.pcHigh = Double.valueOf(
                    aMap.get("GLUCOSE_TARGET_VALUE_PC_HIGH").toString());
            profile.amLow = Double.valueOf(
                    aMap.get("GLUCOSE_TARGET_VALUE_AM_LOW").toString());
            profile.amHigh = Double.valueOf(
                    aMap.get("GLUCOSE_TARGET_VALUE_AM_HIGH").toString());
            profile.pmLow = Double.valueOf(
                    aMap.get("GLUCOSE_TARGET_VALUE_PM_LOW").toString());
            profile.pmHigh = Double.valueOf(
                    aMap.get("GLUCOSE_TARGET_VALUE_PM_HIGH").toString());
        }

        return profile;
    }

    /**
     * Zero-pads an H:M string to HH:MM: 9:5 gives 09:05, and " 7 : 30" gives 07:30. Strings with
     * no colon, or with other than two parts such as 09:05:00, come back unchanged. Non-numeric
     * parts throw NumberFormatException.
     */
    public final String formatTime(String beforeTime) {

        String d = beforeTime;

        if (d.contains(":") == true) {
            String[] dList = d.split(":");
            if (dList.length == 2) {
                d = String.format("%02d:%02d",
                        Integer.valueOf(dList[0].trim()),
                        Integer.valueOf(dList[1].trim()));
            }
        }
        return d;
    }

    /** The settings store's name for writeSettings. */
    public void save(Map<String, ?> settingsMap) {
        writeSettings(settingsMap);
    }

    /**
     * Stores each map entry in the setting table by name. Boolean and Integer go to the int column
     * (true as 1), String to the string column and Float to the float column. Only that column and
     * conf_value_type are written, so a row's other value columns keep what they held.
     */
    public void writeSettings(Map<String, ?> settingsMap) {
        List<SettingItem> settingItems = new ArrayList<SettingItem>();
        Object o = null;
        for (Iterator<String> it = settingsMap.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            o = settingsMap.get(key);

            SettingItem si = new SettingItem();
            si.name = key;
            // Values of any other class, such as Double, Long or null, set no type or value on si,
            // and si is still written with what it holds.
            if (o instanceof Boolean) {
                si.valueType = 0;
                si.intValue = (Boolean) o == true ? 1 : 0;
            } else if (o instanceof Integer) {
                si.valueType = 0;
                si.intValue = (int) o;
            } else if (o instanceof String) {
                si.valueType = 1;
                si.stringValue = (String) o;
            } else if (o instanceof Float) {
                si.valueType = 2;
                si.floatValue = (Float) o;
            }
            settingItems.add(si);
        }

        // All updates and inserts share one transaction, so a failure on any key rolls back the
        // whole batch.
        try {
            ((SQLiteDatabase) settingDao.store).beginTransaction();
            for (SettingItem si : settingItems) {
                HashMap<String, Object> values = new HashMap<String, Object>();
                switch (si.valueType) {
                    case 0:
                        values.put("conf_int_value", si.intValue);
                        break;
                    case 1:
                        values.put("conf_str_value", si.stringValue);
                        break;
                    case 2:
                        values.put("conf_ft_value", si.floatValue);
                        break;
                    case 3:
                        values.put("conf_byte_value", si.byteValue);
                        break;
                }
                values.put("conf_value_type", si.valueType);
                HashMap<String, Object> where = new HashMap<String, Object>();
                where.put("conf_name", si.name);
                // A key with no setting row yet (one the seed does not hold) gets a new row.
                if (settingDao.updateRows(values, where) == 0) {
                    // The update's values carry no name, so it is added here for the insert.
                    values.put("conf_name", si.name);
                    values.put("conf_value_type", si.valueType);
                    settingDao.insertRow(values);
                }
            }
            ((SQLiteDatabase) settingDao.store).setTransactionSuccessful();
        } finally {
            ((SQLiteDatabase) settingDao.store).endTransaction();
        }
    }

    /**
     * True when the app holds the user's own readings, diary entries or plans, which demo data
     * must not be mixed with.
     */
    public boolean hasPlanData() {
        // Evaluated left to right; it stops at the first count above zero.
        return planDao.countRecords(null, null, null, false) > 0
                || recordStore.countDiaries(null, false) > 0
                || mealDao.countPlans() > 0;
    }

    /**
     * Factory reset: every reading, note, diary entry, plan and paired meter is removed, demo or
     * not, and the settings go back to their seeded defaults.
     */
    public void btReset(Context context) {
        // Every DAO here was built on this same db, so all the deletes below join one transaction.
        SQLiteDatabase db = (SQLiteDatabase) settingDao.store;
        try {
            db.beginTransaction();
            planDao.deleteAll();
            recordDao.deleteAll();
            recordStore.deleteAll();
            mealDao.deleteAll();
            db.delete("meter_profile", null, null);
            db.delete("demo_meter_profile", null, null);
            settingDao.deleteAll();
            // Seeding runs inside the same transaction, so if it throws, the deleted data is
            // restored as well and the setting table is not left empty.
            TdLinkDbHelper.seedSettings(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
