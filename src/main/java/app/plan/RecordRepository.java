/*
 * Reads and updates stored readings and their notes, on top of the plan-target logic it inherits.
 * Count, paging and range queries turn MedicalRecord rows into ExportRow items with a meal slot.
 * Note rows are joined into a text preview. accumulate and classifyValue tally a reading into
 * SlotStats against the low and high bounds of a DeviceProfile. Demo and real data are kept apart
 * by the isDemo flag passed to each query.
 */
package app.plan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.date.DateUtils;
import app.db.HealthDao;
import display.DeviceProfile;
import model.ExportRow;
import display.NoteItem;
import display.SlotStats;
import network.NetworkUtils;
import model.MedicalRecord;
import model.NoteRecord;
import app.records.RecordDao;
import unit.GlucoseUnit;
import app.util.ValueMappers;

public class RecordRepository extends GlucoseTargetRepository {
    public HealthDao recordDao;
    public RecordDao noteDao;
    public static RecordRepository instance;

    public RecordRepository(SQLiteDatabase db) {
        super(db);
        // Two more DAOs over the same database: recordDao for readings and noteDao for notes,
        // beside the inherited planDao.
        recordDao = new HealthDao(db, 0);
        noteDao = new RecordDao(db, 1);
    }

    /**
     * The first call creates the shared instance. Later calls return it unchanged whatever db they
     * pass, and isDemo is not used here.
     */
    public static synchronized RecordRepository getInstance(SQLiteDatabase db, boolean isDemo) {
        if (instance == null) {
            instance = new RecordRepository(db);
        }
        return instance;
    }

    public int countRecords(int which, boolean isDemo) {
        String status = String.valueOf(ValueMappers.getStatusCode(which));
        return recordDao.countRecords(status, null, null, isDemo);
    }

    public int countNotes(int id, boolean isDemo) {
        String res = String.valueOf(id);
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT COUNT(*) AS _count");
        sql.append(" FROM medical_record_note");
        sql.append(" WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(res)) {
            sql.append(" AND medical_record_id = ? ");
            args.add(res);
        }
        sql.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");
        Cursor cursor = noteDao.rawQuery2(sql.toString(), args);
        // COUNT(*) yields exactly one row, so moving to the first row is enough before reading
        // _count.
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return count;
    }

    public ExportRow getLatestRecord(int mode, boolean isDemo) {
        // Reads a single row (limit 1) at offset mode - 1 from status 1 records, with m_datetime
        // passed as the order column. For example, mode 1 gives the first row and mode 3 the
        // third. With no row found, the returned ExportRow keeps its default fields rather than
        // being null.
        String status = String.valueOf(1);
        String start = String.valueOf(mode - 1);
        String end = String.valueOf(1);
        List<MedicalRecord> recordList = (List<MedicalRecord>)recordDao.listRecordsPaged(status, start, end,
                "m_datetime", isDemo);
        ExportRow record = new ExportRow();
        if (recordList.size() > 0) {
            MedicalRecord row = recordList.get(0);
            record.id = row.id;
            record.date = new Date(row.dateTime);
            record.value = row.value1;
            // value5 holds the period code stored with the reading, mapped here to a meal slot.
            record.period = NetworkUtils.toMealSlot((int)row.value5);
        }

        return record;
    }

    public List<ExportRow> getRecordsInRange(Date start, Date end, boolean isDemo) {
        // A null start or end leaves that bound as an empty string. Given dates are widened to the
        // start and end of their days, so whole days are included.
        String startDate = "";
        String endDate = "";
        if (start != null) {
            startDate = DateUtils.startOfDayMillisString(start);
        }
        if (end != null) {
            endDate = DateUtils.endOfDayMillisString(end);
        }
        String status = String.valueOf(1);
        List<MedicalRecord> recordList = (List<MedicalRecord>)recordDao.listRecordsInRange(status, startDate, endDate, isDemo);
        List<ExportRow> result = new ArrayList<ExportRow>();
        for (MedicalRecord row : recordList) {
            ExportRow item = new ExportRow();
            item.id = row.id;
            item.date = new Date(row.dateTime);
            item.value = row.value1;
            item.period = NetworkUtils.toMealSlot((int)row.value5);
            result.add(item);
        }

        return result;
    }

    public List<ExportRow> getRecordsPage(int which, int index, boolean isDemo) {
        // Pages hold 9 rows, and index counts pages from 1, with the offset measured back from the
        // total which. For which 20: index 1 gives offset 11 and limit 9; index 2 gives offset 2
        // and limit 9; index 3 gives offset -7, clamped to 0 with limit 20 - 18 = 2, the rows that
        // are left.
        int offset = which - (9 * index);
        int limit = 9;
        if (offset <= 0) {
            offset = 0;
            limit = which - 9 * (index - 1);
        }
        String status = String.valueOf(1);
        String start = String.valueOf(offset);
        String end = String.valueOf(limit);
        List<MedicalRecord> recordList = (List<MedicalRecord>)recordDao.listRecordsPaged(status, start, end,
                "m_datetime", isDemo);
        List<ExportRow> result = new ArrayList<ExportRow>();
        for (MedicalRecord row : recordList) {
            ExportRow item = new ExportRow();
            item.id = row.id;
            item.date = new Date(row.dateTime);
            item.value = row.value1;
            item.period = NetworkUtils.toMealSlot((int)row.value5);
            result.add(item);
        }

        return  result;
    }

    public String buildNotePreview(int id, boolean isDemo) {
        List<NoteRecord> recordList = (List<NoteRecord>)noteDao.getMedicalRecordNotes(String.valueOf(id), isDemo);
        List<NoteItem> list = new ArrayList<>();
        for (NoteRecord row : recordList) {
            NoteItem item = new NoteItem();
            int noteId = row.id;
            item.text = row.content;
            list.add(item);
        }

        // pad the preview up to four lines
        int padding = 4 - list.size();
        for (int i = 0; i < padding; i++) {
            list.add(null);
        }

        StringBuilder sb = new StringBuilder();
        // Joining stops at the first null, so the padding never adds text. Notes are joined with
        // CRLF and no trailing break: two notes a and b give "a\r\nb", no notes give an empty
        // string, and more than four notes are all kept because the padding is then negative.
        if (!list.isEmpty()) {
            Iterator<NoteItem> iterator = list.iterator();
            NoteItem row = iterator.hasNext() ? iterator.next() : null;
            if (row != null) {
                for (;;) {
                    sb.append(row.text);
                    row = iterator.hasNext() ? iterator.next() : null;
                    if (row == null)
                        break;
                    sb.append("\r\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Marks an uploaded reading (rec_status 1) as changed (2), so that it is sent again.
     */
    public int updateRecord(int id, boolean isDemo) {
        // Only a row matching the id, rec_status 1 and the demo flag changes. Rows at status 0 or
        // 2 stay as they are. The DAO's result is returned unchanged.
        HashMap<String, Object> values = new HashMap<>();
        values.put("rec_status", 2);
        HashMap<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(id));
        where.put("rec_status", "1");
        where.put("isdemo", isDemo ? "1" : "0");
        return recordDao.updateRows(values, where);
    }

    public MedicalRecord getRecord(int id, boolean isDemo) {
        String res = String.valueOf(id);
        return recordDao.getMedicalRecord(res, isDemo);
    }

    public final void accumulate(double value, SlotStats stats, DeviceProfile targets) {
        // totalCount grows before the slot is checked, so a slot with an ordinal above 3 counts in
        // the total but in none of the low, normal or high tallies.
        stats.totalCount++;
        double glucoseLow = 0;
        double glucoseHigh = 0;

        // Ordinals 0 to 3 pick the ac, pc, am and pm bounds of targets, in that order.
        switch (stats.slot.ordinal()) {
            case 0:
                glucoseLow = targets.acLow;
                glucoseHigh = targets.acHigh;
                break;
            case 1:
                glucoseLow = targets.pcLow;
                glucoseHigh = targets.pcHigh;
                break;
            case 2:
                glucoseLow = targets.amLow;
                glucoseHigh = targets.amHigh;
                break;
            case 3:
                glucoseLow = targets.pmLow;
                glucoseHigh = targets.pmHigh;
                break;
            default:
                return;
        }

        classifyValue(glucoseLow, glucoseHigh, value, stats);
    }

    public final void classifyValue(double targetLow, double targetHigh, double value, SlotStats stats) {
        // The classification of value against the bounds becomes an ordinal. 0 adds to low, 1 to
        // normal and 2 to high, each with a count and a running sum; any other ordinal changes
        // nothing.
        int result = GlucoseUnit.ordinal(NetworkUtils.classify(value, targetLow, targetHigh));
        switch (result) {
            case 0:
                stats.lowCount++;
                stats.lowSum += value;
                break;
            case 1:
                stats.normalCount++;
                stats.normalSum += value;
                break;
            case 2:
                stats.highCount++;
                stats.highSum += value;
                break;
        }
    }
}
