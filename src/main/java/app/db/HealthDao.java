/*
 * Reads and writes health data in SQLite: measurement rows in medical_record, target-range plans
 * in plan and site entries in tele_health_system_url. Queries start from a WHERE 1 = 1 base so
 * each optional filter can be added as AND column = ?, with its argument appended to a list in the
 * same order as its placeholder. The SQL then runs through rawQuery2, and the cursor is mapped by
 * column name, mostly through readMedicalRecords or readPlan, which close it. Every medical_record
 * query binds isdemo, so each returns either demo or real rows, and those taking a type also drop
 * rows whose value_4 is 3 when the type is "1". The constructor's mode picks the table name used
 * by the inherited insert, update and delete helpers.
 */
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

public class HealthDao extends BaseTableDao
{

    /**
     * mode 1 selects plan, mode 2 tele_health_system_url and any other value medical_record, so
     * mode 0 or 3 gives medical_record. The name becomes the inherited table field used by the
     * insert, update and delete helpers, so an instance meant for insertRecord must be built with
     * a mode other than 1 and 2. The queries below name their tables in their SQL and work with
     * any mode.
     */
    public HealthDao(SQLiteDatabase db, int mode)
    {
        super(db, mode != 1 ? ((Object) (mode != 2 ? "medical_record" : "tele_health_system_url")) : "plan");
    }

    /**
     * Reads from the cursor's current position to its end, so a fresh query's cursor yields every
     * row, and an empty result gives an empty list. Columns are looked up by name, so the query
     * must select every column read here, as medicalRecordColumns lists them, or
     * getColumnIndexOrThrow throws. The cursor is closed here and must not be used afterwards.
     */
    public List readMedicalRecords(Cursor cursor)
    {
        ArrayList records;
        MedicalRecord record;
        records = new ArrayList();
        for (; cursor.moveToNext(); records.add(record))
        {
            record = new MedicalRecord();
            record.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            record.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            record.dateTime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            record.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            record.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            record.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            record.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            record.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            record.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            record.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            record.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            record.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            record.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            record.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
        }

        cursor.close();
        return records;
    }

    /**
     * Maps only the first row and ignores the rest, returning null for an empty cursor; either way
     * the cursor is closed. Callers that need one specific plan rely on their query's ORDER BY or
     * id filter to put it first.
     */
    public DailyPlan readPlan(Cursor cursor)
    {
        DailyPlan plan = null;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            plan = new DailyPlan();
            plan.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            plan.startDate = cursor.getLong(cursor.getColumnIndexOrThrow("start_date"));
            plan.endDate = cursor.getLong(cursor.getColumnIndexOrThrow("end_date"));
            plan.glucoseAcTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_ac_target_low"));
            plan.glucoseAcTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_ac_target_high"));
            plan.glucosePcTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pc_target_low"));
            plan.glucosePcTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pc_target_high"));
            plan.glucoseAmTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_am_target_low"));
            plan.glucoseAmTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_am_target_high"));
            plan.glucosePmTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pm_target_low"));
            plan.glucosePmTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pm_target_high"));
            plan.systolicTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("systolic_target_low"));
            plan.systolicTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("systolic_target_high"));
        }
        cursor.close();
        return plan;
    }

    /**
     * Same mapping as readPlan, applied to every remaining row; an empty cursor gives an empty
     * list. The column names read here and in readPlan must appear in planColumns.
     */
    public List readPlans(Cursor cursor)
    {
        ArrayList plans;
        DailyPlan plan;
        plans = new ArrayList();
        for (; cursor.moveToNext(); plans.add(plan))
        {
            plan = new DailyPlan();
            plan.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            plan.startDate = cursor.getLong(cursor.getColumnIndexOrThrow("start_date"));
            plan.endDate = cursor.getLong(cursor.getColumnIndexOrThrow("end_date"));
            plan.glucoseAcTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_ac_target_low"));
            plan.glucoseAcTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_ac_target_high"));
            plan.glucosePcTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pc_target_low"));
            plan.glucosePcTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pc_target_high"));
            plan.glucoseAmTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_am_target_low"));
            plan.glucoseAmTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_am_target_high"));
            plan.glucosePmTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pm_target_low"));
            plan.glucosePmTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("glucose_pm_target_high"));
            plan.systolicTargetLow = cursor.getDouble(cursor.getColumnIndexOrThrow("systolic_target_low"));
            plan.systolicTargetHigh = cursor.getDouble(cursor.getColumnIndexOrThrow("systolic_target_high"));
        }

        cursor.close();
        return plans;
    }

    /**
     * With no match, the cursor is closed and null is returned, as readPlan does. An empty id
     * drops the id filter, so the first matching row
     * is used.
     */
    public MedicalRecord getMedicalRecord(String id, boolean isDemo)
    {
        ArrayList args = new ArrayList();
        String columns = joinList(medicalRecordColumns());
        StringBuilder sql = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", columns, sql, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(id))
        {
            sql.append(" AND _id = ? ");
            args.add(id);
        }
        sql.append(" AND isdemo = ? ");
        // Like every argument passed through rawQuery2, the flag is bound as the text "1" or "0".
        args.add(isDemo ? "1" : "0");
        // The argument order must be the id, when given, then the demo isDemo, following the
        // placeholders.
        Cursor cursor = rawQuery2(sql.toString(), ((List) (args)));
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }
        // This mapping repeats readMedicalRecords column for column. A change to the
        // medical_record columns must be made in both places and in medicalRecordColumns.
        MedicalRecord record = new MedicalRecord();
        record.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        record.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
        record.dateTime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
        record.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
        record.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
        record.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
        record.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
        record.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
        record.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
        record.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
        record.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
        record.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
        record.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
        record.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
        cursor.close();
        return record;
    }

    /**
     * Joins meter data from demo_meter_profile when isDemo is set, otherwise from meter_profile.
     * Rows with rec_status 1 and value_1 of 1000 or more are always left out. Each row comes back
     * as a 13-element Object[] in the order of the columns below.
     */
    public List queryRecordRows(String type, boolean isDemo)
    {
        ArrayList values = new ArrayList();
        ArrayList columns = new ArrayList();
        columns.add("medical_record._id");
        columns.add("medical_record.m_type");
        columns.add("medical_record.m_datetime");
        columns.add("medical_record.value_1");
        columns.add("medical_record.value_2");
        columns.add("medical_record.value_3");
        columns.add("medical_record.value_4");
        columns.add("medical_record.value_5");
        columns.add("medical_record.measure_slot");
        StringBuilder sql = (new StringBuilder()).append("");
        // The profile table is chosen again for each of the two device columns, the join and the
        // ON key. All four choices follow isDemo, so the selected and joined tables always agree.
        String profileTable;
        String columnList;
        if (isDemo)
        {
            profileTable = "demo_meter_profile";
        } else
        {
            profileTable = "meter_profile";
        }
        columns.add(sql.append(profileTable).append(".").append("device_type").toString());
        sql = (new StringBuilder()).append("");
        if (isDemo)
        {
            profileTable = "demo_meter_profile";
        } else
        {
            profileTable = "meter_profile";
        }
        columns.add(sql.append(profileTable).append(".").append("device_id").toString());
        columns.add("medical_record.rec_status");
        columns.add("medical_record.data_sys_id");
        columnList = joinList(columns);
        sql = new StringBuilder();
        sql.append((new StringBuilder()).append(" SELECT ").append(columnList).toString());
        sql.append(" FROM medical_record");
        // A LEFT JOIN keeps records whose meter_profile_id matches no profile, and their
        // device_type and device_id come back null.
        StringBuilder clause = (new StringBuilder()).append(" LEFT JOIN ");
        String joinedTable;
        if (isDemo)
        {
            joinedTable = "demo_meter_profile";
        } else
        {
            joinedTable = "meter_profile";
        }
        sql.append(clause.append(joinedTable).toString());
        clause = (new StringBuilder()).append(" ON medical_record.meter_profile_id = ");
        String keyTable;
        if (isDemo)
        {
            keyTable = "demo_meter_profile";
        } else
        {
            keyTable = "meter_profile";
        }
        sql.append(clause.append(keyTable).append(".").append("_id").toString());
        sql.append(" WHERE 1 = 1 ");
        sql.append(" AND medical_record.rec_status != 1 ");
        if (!TextUtils.isEmpty(type))
        {
            sql.append(" AND medical_record.m_type = ? ");
            values.add(type);
        }
        // Only type "1" adds the value_4 != 3 condition; any other type, or none, skips it.
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1)))
        {
            sql.append(" AND medical_record.value_4 != 3 ");
        }
        sql.append(" AND isdemo = ? ");
        values.add(isDemo ? "1" : "0");
        sql.append(" AND medical_record.value_1 < 1000 ");
        sql.append(" ORDER BY medical_record._id ASC ");
        // values holds the bound arguments only until the query runs, and is then reused as the
        // result list.
        Cursor cursor = rawQuery2(sql.toString(), values);
        values = new ArrayList();
        do
        {
            if (!cursor.moveToNext())
            {
                break;
            }
            // Unlike MedicalRecord's double fields, the five value columns are read here with
            // getInt, so a stored 5.8 comes back as the Integer 5 in this row array.
            Object row[] = new Object[13];
            row[0] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            row[1] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            row[2] = Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            row[3] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_1")));
            row[4] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_2")));
            row[5] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_3")));
            row[6] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_4")));
            row[7] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("value_5")));
            row[8] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            row[9] = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
            row[10] = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            row[11] = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            row[12] = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            // Rows with rec_status 2 are kept only when they have a data_sys_id.
            if (((Integer)row[11]).intValue() != 2 || row[12] != null && !TextUtils.isEmpty(row[12].toString()))
            {
                values.add(row);
            }
        } while (true);
        cursor.close();
        return values;
    }

    /**
     * Returns one LocaleItem per tele_health_system_url row in query order, with no filter, and an
     * empty table gives an empty list. The cursor is closed after the loop.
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
            LocaleItem item = new LocaleItem();
            ((Cursor) (obj)).getInt(((Cursor) (obj)).getColumnIndexOrThrow("_id"));
            item.siteName = ((Cursor) (obj)).getString(((Cursor) (obj)).getColumnIndexOrThrow("site_name"));
            item.url = ((Cursor) (obj)).getString(((Cursor) (obj)).getColumnIndexOrThrow("url"));
            int encryption = ((Cursor) (obj)).getInt(((Cursor) (obj)).getColumnIndexOrThrow("encryption"));
            // encrypted is true only for an encryption value of exactly 1; 0, 2 or any other value
            // gives false.
            boolean encrypted = true;
            if (encryption != 1)
            {
                encrypted = false;
            }
            item.encrypted = encrypted;
            // The key is read as raw bytes with getBlob and stored on the item unchanged.
            item.encryptionKey = ((Cursor) (obj)).getBlob(((Cursor) (obj)).getColumnIndexOrThrow("encryption_key"));
            arraylist.add(item);
        } while (true);
        ((Cursor) (obj)).close();
        return arraylist;
    }

    /**
     * No _id is put, so the database assigns one, and the returned id comes from insertOrThrow,
     * which throws when the insert fails. The row goes into the table chosen by the constructor's
     * mode. rawData and dataSysId may be null and are then stored as SQL NULL by toContentValues.
     */
    public long insertRecord(MedicalRecord record)
    {
        HashMap values = new HashMap();
        values.put("m_type", Integer.valueOf(record.type));
        values.put("m_datetime", Long.valueOf(record.dateTime));
        values.put("value_1", Double.valueOf(record.value1));
        values.put("value_2", Double.valueOf(record.value2));
        values.put("value_3", Double.valueOf(record.value3));
        values.put("value_4", Double.valueOf(record.value4));
        values.put("value_5", Double.valueOf(record.value5));
        values.put("measure_slot", Integer.valueOf(record.measureSlot));
        values.put("meter_profile_id", Integer.valueOf(record.meterProfileId));
        values.put("raw_data", record.rawData);
        values.put("rec_status", Integer.valueOf(record.recStatus));
        values.put("data_sys_id", record.dataSysId);
        values.put("isdemo", Integer.valueOf(record.isDemo));
        return insertRow(values);
    }

    /**
     * Finds the plan whose range covers date, with both ends inclusive. When several overlap, the one
     * ending latest wins. An empty date returns the latest-ending plan overall.
     */
    public DailyPlan getPlanAt(String date)
    {
        ArrayList args = new ArrayList();
        String columns = joinList(planColumns());
        StringBuilder sql = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", columns, sql, " FROM plan", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(date))
        {
            sql.append(" AND start_date <= ? ");
            args.add(date);
            sql.append(" AND end_date >= ? ");
            args.add(date);
        }
        // For example, plans covering 10..20 and 15..30 with date 18 both match, and ORDER BY
        // end_date DESC with LIMIT 1 returns the 15..30 one. readPlan turns no match into null.
        sql.append(" ORDER BY end_date DESC ");
        sql.append(" LIMIT 1 ");
        return readPlan(rawQuery2(sql.toString(), ((List) (args))));
    }

    /**
     * Finds the latest plan whose end_date is at or before date.
     */
    public DailyPlan getPlanEndingBefore(String date)
    {
        ArrayList args = new ArrayList();
        String columns = joinList(planColumns());
        StringBuilder sql = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", columns, sql, " FROM plan", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(date))
        {
            // For example, plans ending at 20 and 30 with date 25 leave only the first, which is
            // returned, and a date before every end gives null. An empty date drops the filter and
            // returns the latest-ending plan.
            sql.append(" AND end_date <= ? ");
            args.add(date);
        }
        sql.append(" ORDER BY end_date DESC ");
        sql.append(" LIMIT 1 ");
        return readPlan(rawQuery2(sql.toString(), ((List) (args))));
    }

    /**
     * from and to are inclusive bounds on m_datetime, each optional, and results come newest
     * first. Conditions are appended in the same order as their arguments, so a new condition must
     * add its argument at the same point to keep placeholders and values aligned.
     */
    public List listRecordsInRange(String type, String from, String to, boolean isDemo)
    {
        ArrayList args = new ArrayList();
        String columns = joinList(medicalRecordColumns());
        StringBuilder sql = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", columns, sql, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(type))
        {
            sql.append(" AND m_type = ? ");
            args.add(type);
        }
        if (!TextUtils.isEmpty(from))
        {
            sql.append(" AND m_datetime >= ? ");
            args.add(from);
        }
        if (!TextUtils.isEmpty(to))
        {
            sql.append(" AND m_datetime <= ? ");
            args.add(to);
        }
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1)))
        {
            sql.append(" AND value_4 != 3 ");
        }
        sql.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");
        sql.append(" ORDER BY m_datetime DESC ");
        return readMedicalRecords(rawQuery2(sql.toString(), args));
    }

    /**
     * limit is a row limit applied after ordering by newest id first. period filters on value_5 and slot on
     * measure_slot. Any empty filter is ignored.
     */
    public List searchRecords(String type, String from, String to, String limit, String period, String slot, 
            boolean isDemo)
    {
        ArrayList args = new ArrayList();
        String columns = joinList(medicalRecordColumns());
        StringBuilder sql = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", columns, sql, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(type))
        {
            sql.append(" AND m_type = ? ");
            args.add(type);
        }
        if (!TextUtils.isEmpty(from))
        {
            sql.append(" AND m_datetime >= ? ");
            args.add(from);
        }
        if (!TextUtils.isEmpty(to))
        {
            sql.append(" AND m_datetime <= ? ");
            args.add(to);
        }
        if (!TextUtils.isEmpty(period))
        {
            sql.append(" AND value_5 = ? ");
            args.add(period);
        }
        if (!TextUtils.isEmpty(slot))
        {
            sql.append(" AND measure_slot = ? ");
            args.add(slot);
        }
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1)))
        {
            sql.append(" AND value_4 != 3 ");
        }
        sql.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");
        // LIMIT is the last placeholder, so its argument must stay the last one added. With no
        // limit, every matching row is returned.
        sql.append(" ORDER BY _id DESC ");
        if (!TextUtils.isEmpty(limit))
        {
            sql.append("    LIMIT ? ");
            args.add(limit);
        }
        return readMedicalRecords(rawQuery2(sql.toString(), args));
    }

    /**
     * Uses exactly the filters of listRecordsInRange, so for equal arguments the count equals the
     * size of that method's list.
     */
    public int countRecords(String type, String from, String to, boolean isDemo)
    {
        ArrayList args = new ArrayList();
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT COUNT(*) AS _count");
        sql.append(" FROM medical_record");
        sql.append(" WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(type))
        {
            sql.append(" AND m_type = ? ");
            args.add(type);
        }
        if (!TextUtils.isEmpty(from))
        {
            sql.append(" AND m_datetime >= ? ");
            args.add(from);
        }
        if (!TextUtils.isEmpty(to))
        {
            sql.append(" AND m_datetime <= ? ");
            args.add(to);
        }
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1)))
        {
            sql.append(" AND value_4 != 3 ");
        }
        sql.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");
        Cursor cursor = rawQuery2(sql.toString(), args);
        // COUNT(*) always yields one row, so moveToFirst succeeds and no match reads 0.
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return count;
    }

    /**
     * offset and count are the LIMIT's offset and row count, as in "LIMIT 20, 10". Both must be
     * given together, because one alone leaves the LIMIT clause malformed.
     */
    public List listRecordsPaged(String s, String offset, String count, String sortColumn, boolean isDemo)
    {
        ArrayList args = new ArrayList();
        String columns = joinList(medicalRecordColumns());
        StringBuilder sql = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", columns, sql, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(s))
        {
            sql.append(" AND m_type = ? ");
            args.add(s);
        }
        if (!TextUtils.isEmpty(s) && s.equals(String.valueOf(1)))
        {
            sql.append(" AND value_4 != 3 ");
        }
        sql.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");
        // s is reused for the ORDER BY text only after both type checks above have run, so the
        // type value is no longer needed.
        if (TextUtils.isEmpty(sortColumn))
        {
            s = " ORDER BY _id ASC ";
        } else
        {
            // sortColumn is a column name inserted into the SQL text, because ORDER BY cannot take
            // a bound argument.
            s = TimePrefUtils.concat3(" ORDER BY ", sortColumn, " ASC ");
        }
        sql.append(s);
        // For example, offset "20" and count "10" give LIMIT ?, ? with the arguments 20 then 10.
        // That skips 20 rows and returns the next 10.
        if (!TextUtils.isEmpty(offset))
        {
            sql.append("    LIMIT ?, ");
            args.add(offset);
        }
        if (!TextUtils.isEmpty(count))
        {
            sql.append(" ? ");
            args.add(count);
        }
        return readMedicalRecords(rawQuery2(sql.toString(), args));
    }

    /**
     * An empty id drops the filter. With no ORDER BY, readPlan then returns whichever row SQLite
     * yields first, and returns null only when the plan table is empty.
     */
    public DailyPlan getPlanById(String id)
    {
        ArrayList args = new ArrayList();
        String columns = joinList(planColumns());
        StringBuilder sql = new StringBuilder();
        ValueMappers.appendPairTo(" SELECT ", columns, sql, " FROM plan", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(id))
        {
            sql.append(" AND _id = ? ");
            args.add(id);
        }
        return readPlan(rawQuery2(sql.toString(), ((List) (args))));
    }

    /**
     * COUNT(*) always returns one row, so an empty plan table gives 0.
     */
    public int countPlans()
    {
        Cursor cursor = rawQuery2(" SELECT COUNT(*) AS _count FROM plan WHERE 1 = 1 ", null);
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return count;
    }

    /**
     * Builds a new list on each call, so callers may change it. Readers look columns up by name,
     * so order does not matter, but every name read by readMedicalRecords and getMedicalRecord
     * must appear here.
     */
    public List medicalRecordColumns()
    {
        ArrayList columns = new ArrayList();
        columns.add("_id");
        columns.add("m_type");
        columns.add("m_datetime");
        columns.add("value_1");
        columns.add("value_2");
        columns.add("value_3");
        columns.add("value_4");
        columns.add("value_5");
        columns.add("measure_slot");
        columns.add("meter_profile_id");
        columns.add("raw_data");
        columns.add("rec_status");
        columns.add("data_sys_id");
        columns.add("isdemo");
        return columns;
    }

    /**
     * Builds a new list on each call. Every column name read by readPlan and readPlans must appear
     * here, or getColumnIndexOrThrow throws.
     */
    public List planColumns()
    {
        ArrayList columns = new ArrayList();
        columns.add("_id");
        columns.add("start_date");
        columns.add("end_date");
        columns.add("glucose_ac_target_low");
        columns.add("glucose_ac_target_high");
        columns.add("glucose_pc_target_low");
        columns.add("glucose_pc_target_high");
        columns.add("glucose_am_target_low");
        columns.add("glucose_am_target_high");
        columns.add("glucose_pm_target_low");
        columns.add("glucose_pm_target_high");
        columns.add("systolic_target_low");
        columns.add("systolic_target_high");
        return columns;
    }

    // Table accessors have no file storage.
    @Override
    public String getPath()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * clearFiles and fileFor cast store to File and table to FileNameGenerator. Here store is a
     * SQLiteDatabase and table a String, so only the inherited database helpers apply to this
     * class.
     */
    @Override
    public void writeFile(String message, File file)
    {
        throw new UnsupportedOperationException();
    }
}
