package app.db;

import model.DailyPlan;
import model.LocaleItem;
import model.MedicalRecord;
import app.util.ValueMappers;
import app.dialog.TimePrefUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The mode selects the table: 1 gives "plan", 2 gives "tele_health_system_url", and any other
 * value gives "medical_record". The query methods name their tables in SQL directly, so only the
 * base insert, update and delete calls use this choice.
 */
public class HealthDao extends BaseTableDao
{

    public HealthDao(SQLiteDatabase sqlitedatabase, int i)
    {
        super(sqlitedatabase, i != 1 ? ((Object) (i != 2 ? "medical_record" : "tele_health_system_url")) : "plan");
    }

    /**
     * Reads every remaining row from the cursor's current position and closes the cursor. The
     * query must select each column read here, or getColumnIndexOrThrow throws.
     */
    public List readMedicalRecords(Cursor cursor)
    {
        ArrayList arraylist;
        MedicalRecord medicalrecord;
        arraylist = new ArrayList();
        for (; cursor.moveToNext(); arraylist.add(medicalrecord))
        {
            medicalrecord = new MedicalRecord();
            medicalrecord.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            medicalrecord.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            medicalrecord.dateTime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            medicalrecord.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            medicalrecord.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            medicalrecord.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            medicalrecord.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            medicalrecord.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            medicalrecord.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            medicalrecord.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            medicalrecord.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            medicalrecord.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            medicalrecord.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            medicalrecord.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
        }

        cursor.close();
        return arraylist;
    }

    /**
     * Maps the first row only and returns null when the cursor has no rows. The cursor is closed
     * in both cases.
     */
    public DailyPlan readPlan(Cursor cursor)
    {
        DailyPlan dailyplan = null;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            dailyplan = new DailyPlan();
            dailyplan.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            dailyplan.startDate = cursor.getLong(cursor.getColumnIndexOrThrow("start_date"));
            dailyplan.endDate = cursor.getLong(cursor.getColumnIndexOrThrow("end_date"));
            dailyplan.glucoseAcTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_ac_target_low"));
            dailyplan.glucoseAcTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_ac_target_high"));
            dailyplan.glucosePcTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pc_target_low"));
            dailyplan.glucosePcTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pc_target_high"));
            dailyplan.glucoseAmTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_am_target_low"));
            dailyplan.glucoseAmTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_am_target_high"));
            dailyplan.glucosePmTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pm_target_low"));
            dailyplan.glucosePmTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pm_target_high"));
            dailyplan.systolicTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("systolic_target_low"));
            dailyplan.systolicTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("systolic_target_high"));
        }
        cursor.close();
        return dailyplan;
    }

    public List readPlans(Cursor cursor)
    {
        ArrayList arraylist;
        DailyPlan dailyplan;
        arraylist = new ArrayList();
        for (; cursor.moveToNext(); arraylist.add(dailyplan))
        {
            dailyplan = new DailyPlan();
            dailyplan.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            dailyplan.startDate = cursor.getLong(cursor.getColumnIndexOrThrow("start_date"));
            dailyplan.endDate = cursor.getLong(cursor.getColumnIndexOrThrow("end_date"));
            dailyplan.glucoseAcTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_ac_target_low"));
            dailyplan.glucoseAcTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_ac_target_high"));
            dailyplan.glucosePcTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pc_target_low"));
            dailyplan.glucosePcTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pc_target_high"));
            dailyplan.glucoseAmTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_am_target_low"));
            dailyplan.glucoseAmTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_am_target_high"));
            dailyplan.glucosePmTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pm_target_low"));
            dailyplan.glucosePmTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pm_target_high"));
            dailyplan.systolicTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("systolic_target_low"));
            dailyplan.systolicTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("systolic_target_high"));
        }

        cursor.close();
        return arraylist;
    }

    /**
     * With no match, the cursor is closed and null is returned, as readPlan does. An empty id
     * drops the id filter, so the first matching row
     * is used.
     */
    public MedicalRecord getMedicalRecord(String s, boolean flag)
    {
        ArrayList arraylist = new ArrayList();
        String s1 = joinList(medicalRecordColumns());
        StringBuilder stringbuilder = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", s1, stringbuilder, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND _id = ? ");
            arraylist.add(s);
        }
        stringbuilder.append(" AND isdemo = ? ");
        arraylist.add(flag ? "1" : "0");
        // The argument order must be the id, when given, then the demo flag, following the
        // placeholders.
        Cursor cursor = rawQuery2(stringbuilder.toString(), ((List) (arraylist)));
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }
        MedicalRecord medicalrecord = new MedicalRecord();
        medicalrecord.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        medicalrecord.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
        medicalrecord.dateTime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
        medicalrecord.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
        medicalrecord.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
        medicalrecord.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
        medicalrecord.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
        medicalrecord.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
        medicalrecord.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
        medicalrecord.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
        medicalrecord.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
        medicalrecord.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
        medicalrecord.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
        medicalrecord.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
        cursor.close();
        return medicalrecord;
    }

    /**
     * Joins meter data from demo_meter_profile when flag is set, otherwise from meter_profile.
     * Rows with rec_status 1 and value_1 of 1000 or more are always left out. Each row comes back
     * as a 13-element Object[] in the order of the columns below.
     */
    public List queryRecordRows(String s, boolean flag)
    {
        ArrayList arraylist1 = new ArrayList();
        ArrayList arraylist = new ArrayList();
        arraylist.add("medical_record._id");
        arraylist.add("medical_record.m_type");
        arraylist.add("medical_record.m_datetime");
        arraylist.add("medical_record.value_1");
        arraylist.add("medical_record.value_2");
        arraylist.add("medical_record.value_3");
        arraylist.add("medical_record.value_4");
        arraylist.add("medical_record.value_5");
        arraylist.add("medical_record.measure_slot");
        StringBuilder stringbuilder = (new StringBuilder()).append("");
        String s2;
        String s3;
        if (flag)
        {
            s2 = "demo_meter_profile";
        } else
        {
            s2 = "meter_profile";
        }
        // Both meter columns must name the same profile table as the join below, or the query
        // refers to a table that is not in FROM.
        arraylist.add(stringbuilder.append(s2).append(".").append("device_type").toString());
        stringbuilder = (new StringBuilder()).append("");
        if (flag)
        {
            s2 = "demo_meter_profile";
        } else
        {
            s2 = "meter_profile";
        }
        arraylist.add(stringbuilder.append(s2).append(".").append("device_id").toString());
        arraylist.add("medical_record.rec_status");
        arraylist.add("medical_record.data_sys_id");
        s3 = joinList(arraylist);
        stringbuilder = new StringBuilder();
        stringbuilder.append((new StringBuilder()).append(" SELECT ").append(s3).toString());
        stringbuilder.append(" FROM medical_record");
        StringBuilder stringbuilder1 = (new StringBuilder()).append(" LEFT JOIN ");
        String s1;
        if (flag)
        {
            s1 = "demo_meter_profile";
        } else
        {
            s1 = "meter_profile";
        }
        stringbuilder.append(stringbuilder1.append(s1).toString());
        stringbuilder1 = (new StringBuilder()).append(" ON medical_record.meter_profile_id = ");
        String s4;
        if (flag)
        {
            s4 = "demo_meter_profile";
        } else
        {
            s4 = "meter_profile";
        }
        stringbuilder.append(stringbuilder1.append(s4).append(".").append("_id").toString());
        stringbuilder.append(" WHERE 1 = 1 ");
        stringbuilder.append(" AND medical_record.rec_status != 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND medical_record.m_type = ? ");
            arraylist1.add(s);
        }
        // For type "1", rows with value_4 equal to 3 are also dropped. The same rule appears in
        // the other record queries.
        if (!TextUtils.isEmpty(s) && s.equals(String.valueOf(1)))
        {
            stringbuilder.append(" AND medical_record.value_4 != 3 ");
        }
        // isdemo is unqualified, which works only while the joined profile table has no column of
        // that name.
        stringbuilder.append(" AND isdemo = ? ");
        arraylist1.add(flag ? "1" : "0");
        stringbuilder.append(" AND medical_record.value_1 < 1000 ");
        stringbuilder.append(" ORDER BY medical_record._id ASC ");
        Cursor cursor = rawQuery2(stringbuilder.toString(), arraylist1);
        arraylist1 = new ArrayList();
        do
        {
            if (!cursor.moveToNext())
            {
                break;
            }
            Object aobj[] = new Object[13];
            aobj[0] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            aobj[1] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            aobj[2] = Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            // value_1 through value_5 are stored as doubles but read here as ints, so fractional
            // parts are dropped.
            aobj[3] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_1")));
            aobj[4] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_2")));
            aobj[5] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_3")));
            aobj[6] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_4")));
            aobj[7] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_5")));
            aobj[8] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            aobj[9] = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
            aobj[10] = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            aobj[11] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            aobj[12] = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            // Rows with rec_status 2 are kept only when they have a data_sys_id.
            if (((Integer)aobj[11]).intValue() != 2 || aobj[12] != null && !TextUtils.isEmpty(aobj[12].toString()))
            {
                arraylist1.add(aobj);
            }
        } while (true);
        cursor.close();
        return arraylist1;
    }

    /**
     * Reads every stored URL row. The _id is read but never kept. Encryption counts as on only
     * when the column equals 1.
     */
    public List getTeleHealthUrls()
    {
        ArrayList arraylist = new ArrayList();
        arraylist.add("_id");
        arraylist.add("site_name");
        arraylist.add("url");
        arraylist.add("encryption");
        arraylist.add("encryption_key");
        Object obj = (new StringBuilder()).append(" SELECT ").append(joinList(arraylist)).toString();
        obj = rawQuery2((new StringBuilder()).append(((String) (obj))).append(" FROM tele_health_system_url WHERE 1 = 1 ").toString(), null);
        arraylist = new ArrayList();
        do
        {
            if (!((Cursor) (obj)).moveToNext())
            {
                break;
            }
            LocaleItem localeitem = new LocaleItem();
            ((Cursor) (obj)).getInt(((Cursor) (obj)).getColumnIndexOrThrow("_id"));
            localeitem.siteName = ((Cursor) (obj)).getString(((Cursor) (obj)).getColumnIndexOrThrow("site_name"));
            localeitem.url = ((Cursor) (obj)).getString(((Cursor) (obj)).getColumnIndexOrThrow("url"));
            int i = ((Cursor) (obj)).getInt(((Cursor) (obj)).getColumnIndexOrThrow("encryption"));
            boolean flag = true;
            if (i != 1)
            {
                flag = false;
            }
            localeitem.encrypted = flag;
            localeitem.encryptionKey = ((Cursor) (obj)).getBlob(((Cursor) (obj)).getColumnIndexOrThrow("encryption_key"));
            arraylist.add(localeitem);
        } while (true);
        ((Cursor) (obj)).close();
        return arraylist;
    }

    /**
     * The record's id is not written, so the database assigns one. The new row id is returned.
     */
    public long insertRecord(MedicalRecord medicalrecord)
    {
        HashMap hashmap = new HashMap();
        hashmap.put("m_type", Integer.valueOf(medicalrecord.type));
        hashmap.put("m_datetime", Long.valueOf(medicalrecord.dateTime));
        hashmap.put("value_1", Double.valueOf(medicalrecord.value1));
        hashmap.put("value_2", Double.valueOf(medicalrecord.value2));
        hashmap.put("value_3", Double.valueOf(medicalrecord.value3));
        hashmap.put("value_4", Double.valueOf(medicalrecord.value4));
        hashmap.put("value_5", Double.valueOf(medicalrecord.value5));
        hashmap.put("measure_slot", Integer.valueOf(medicalrecord.measureSlot));
        hashmap.put("meter_profile_id", Integer.valueOf(medicalrecord.meterProfileId));
        hashmap.put("raw_data", medicalrecord.rawData);
        hashmap.put("rec_status", Integer.valueOf(medicalrecord.recStatus));
        hashmap.put("data_sys_id", medicalrecord.dataSysId);
        hashmap.put("isdemo", Integer.valueOf(medicalrecord.isDemo));
        return insertRow(hashmap);
    }

    /**
     * Finds the plan whose range covers s, with both ends inclusive. When several overlap, the one
     * ending latest wins. An empty s returns the latest-ending plan overall.
     */
    public DailyPlan getPlanAt(String s)
    {
        ArrayList arraylist = new ArrayList();
        String s1 = joinList(planColumns());
        StringBuilder stringbuilder = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", s1, stringbuilder, " FROM plan", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND start_date <= ? ");
            arraylist.add(s);
            stringbuilder.append(" AND end_date >= ? ");
            arraylist.add(s);
        }
        stringbuilder.append(" ORDER BY end_date DESC ");
        stringbuilder.append(" LIMIT 1 ");
        // Date arguments are bound as strings, so the comparison relies on SQLite converting them
        // to match the stored numbers.
        return readPlan(rawQuery2(stringbuilder.toString(), ((List) (arraylist))));
    }

    /**
     * Finds the latest plan whose end_date is at or before s.
     */
    public DailyPlan getPlanEndingBefore(String s)
    {
        ArrayList arraylist = new ArrayList();
        String s1 = joinList(planColumns());
        StringBuilder stringbuilder = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", s1, stringbuilder, " FROM plan", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND end_date <= ? ");
            arraylist.add(s);
        }
        stringbuilder.append(" ORDER BY end_date DESC ");
        stringbuilder.append(" LIMIT 1 ");
        return readPlan(rawQuery2(stringbuilder.toString(), ((List) (arraylist))));
    }

    /**
     * Both time bounds are inclusive and optional. Results are newest first.
     */
    public List listRecordsInRange(String s, String s1, String s2, boolean flag)
    {
        ArrayList arraylist = new ArrayList();
        String s3 = joinList(medicalRecordColumns());
        StringBuilder stringbuilder = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", s3, stringbuilder, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND m_type = ? ");
            arraylist.add(s);
        }
        if (!TextUtils.isEmpty(s1))
        {
            stringbuilder.append(" AND m_datetime >= ? ");
            arraylist.add(s1);
        }
        if (!TextUtils.isEmpty(s2))
        {
            stringbuilder.append(" AND m_datetime <= ? ");
            arraylist.add(s2);
        }
        if (!TextUtils.isEmpty(s) && s.equals(String.valueOf(1)))
        {
            stringbuilder.append(" AND value_4 != 3 ");
        }
        stringbuilder.append(" AND isdemo = ? ");
        arraylist.add(flag ? "1" : "0");
        stringbuilder.append(" ORDER BY m_datetime DESC ");
        return readMedicalRecords(rawQuery2(stringbuilder.toString(), arraylist));
    }

    /**
     * s3 is a row limit applied after ordering by newest id first. s4 filters on value_5 and s5 on
     * measure_slot. Any empty filter is ignored.
     */
    public List searchRecords(String s, String s1, String s2, String s3, String s4, String s5, 
            boolean flag)
    {
        ArrayList arraylist = new ArrayList();
        String s6 = joinList(medicalRecordColumns());
        StringBuilder stringbuilder = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", s6, stringbuilder, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND m_type = ? ");
            arraylist.add(s);
        }
        if (!TextUtils.isEmpty(s1))
        {
            stringbuilder.append(" AND m_datetime >= ? ");
            arraylist.add(s1);
        }
        if (!TextUtils.isEmpty(s2))
        {
            stringbuilder.append(" AND m_datetime <= ? ");
            arraylist.add(s2);
        }
        if (!TextUtils.isEmpty(s4))
        {
            stringbuilder.append(" AND value_5 = ? ");
            arraylist.add(s4);
        }
        if (!TextUtils.isEmpty(s5))
        {
            stringbuilder.append(" AND measure_slot = ? ");
            arraylist.add(s5);
        }
        if (!TextUtils.isEmpty(s) && s.equals(String.valueOf(1)))
        {
            stringbuilder.append(" AND value_4 != 3 ");
        }
        stringbuilder.append(" AND isdemo = ? ");
        arraylist.add(flag ? "1" : "0");
        stringbuilder.append(" ORDER BY _id DESC ");
        if (!TextUtils.isEmpty(s3))
        {
            stringbuilder.append("    LIMIT ? ");
            arraylist.add(s3);
        }
        return readMedicalRecords(rawQuery2(stringbuilder.toString(), arraylist));
    }

    /**
     * Applies the same filters as listRecordsInRange, so the count matches that list's size.
     */
    public int countRecords(String s, String s1, String s2, boolean flag)
    {
        ArrayList arraylist = new ArrayList();
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append(" SELECT COUNT(*) AS _count");
        stringbuilder.append(" FROM medical_record");
        stringbuilder.append(" WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND m_type = ? ");
            arraylist.add(s);
        }
        if (!TextUtils.isEmpty(s1))
        {
            stringbuilder.append(" AND m_datetime >= ? ");
            arraylist.add(s1);
        }
        if (!TextUtils.isEmpty(s2))
        {
            stringbuilder.append(" AND m_datetime <= ? ");
            arraylist.add(s2);
        }
        if (!TextUtils.isEmpty(s) && s.equals(String.valueOf(1)))
        {
            stringbuilder.append(" AND value_4 != 3 ");
        }
        stringbuilder.append(" AND isdemo = ? ");
        arraylist.add(flag ? "1" : "0");
        Cursor cursor = rawQuery2(stringbuilder.toString(), arraylist);
        cursor.moveToFirst();
        int i = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return i;
    }

    /**
     * s1 is the offset and s2 the count, as in "LIMIT 20, 10". Both must be given together,
     * because one alone leaves the LIMIT clause malformed.
     */
    public List listRecordsPaged(String s, String s1, String s2, String s3, boolean flag)
    {
        ArrayList arraylist = new ArrayList();
        String s4 = joinList(medicalRecordColumns());
        StringBuilder stringbuilder = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", s4, stringbuilder, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND m_type = ? ");
            arraylist.add(s);
        }
        if (!TextUtils.isEmpty(s) && s.equals(String.valueOf(1)))
        {
            stringbuilder.append(" AND value_4 != 3 ");
        }
        stringbuilder.append(" AND isdemo = ? ");
        arraylist.add(flag ? "1" : "0");
        if (TextUtils.isEmpty(s3))
        {
            s = " ORDER BY _id ASC ";
        } else
        {
            // s3 is a column name inserted into the SQL text, because ORDER BY cannot take a bound
            // argument.
            s = TimePrefUtils.concat3(" ORDER BY ", s3, " ASC ");
        }
        stringbuilder.append(s);
        if (!TextUtils.isEmpty(s1))
        {
            stringbuilder.append("    LIMIT ?, ");
            arraylist.add(s1);
        }
        if (!TextUtils.isEmpty(s2))
        {
            stringbuilder.append(" ? ");
            arraylist.add(s2);
        }
        return readMedicalRecords(rawQuery2(stringbuilder.toString(), arraylist));
    }

    /**
     * An empty id drops the filter, and with no ORDER BY the returned plan is whichever row the
     * database gives first.
     */
    public DailyPlan getPlanById(String s)
    {
        ArrayList arraylist = new ArrayList();
        String s1 = joinList(planColumns());
        StringBuilder stringbuilder = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", s1, stringbuilder, " FROM plan", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(" AND _id = ? ");
            arraylist.add(s);
        }
        return readPlan(rawQuery2(stringbuilder.toString(), ((List) (arraylist))));
    }

    public int countPlans()
    {
        Cursor cursor = rawQuery2(" SELECT COUNT(*) AS _count FROM plan WHERE 1 = 1 ", null);
        cursor.moveToFirst();
        int i = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return i;
    }

    /**
     * Column order here sets the order in the SELECT lists. Names must match the ones
     * readMedicalRecords looks up.
     */
    public List medicalRecordColumns()
    {
        ArrayList arraylist = new ArrayList();
        arraylist.add("_id");
        arraylist.add("m_type");
        arraylist.add("m_datetime");
        arraylist.add("value_1");
        arraylist.add("value_2");
        arraylist.add("value_3");
        arraylist.add("value_4");
        arraylist.add("value_5");
        arraylist.add("measure_slot");
        arraylist.add("meter_profile_id");
        arraylist.add("raw_data");
        arraylist.add("rec_status");
        arraylist.add("data_sys_id");
        arraylist.add("isdemo");
        return arraylist;
    }

    public List planColumns()
    {
        ArrayList arraylist = new ArrayList();
        arraylist.add("_id");
        arraylist.add("start_date");
        arraylist.add("end_date");
        arraylist.add("glucose_ac_target_low");
        arraylist.add("glucose_ac_target_high");
        arraylist.add("glucose_pc_target_low");
        arraylist.add("glucose_pc_target_high");
        arraylist.add("glucose_am_target_low");
        arraylist.add("glucose_am_target_high");
        arraylist.add("glucose_pm_target_low");
        arraylist.add("glucose_pm_target_high");
        arraylist.add("systolic_target_low");
        arraylist.add("systolic_target_high");
        return arraylist;
    }

    // Table accessors have no file storage.
    @Override
    public String getPath()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeFile(String s, File file)
    {
        throw new UnsupportedOperationException();
    }
}
