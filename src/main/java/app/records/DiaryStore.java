package app.records;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.model.DiaryRow;
import model.DiaryEntry;

/**
 * The app's diary store: diaryTable is the diary table's RecordDao; getEntry reads one entry by id
 * and getEntries the phase-II entries, demo or not.
 */
public class DiaryStore {
    public RecordDao diaryTable;

    public DiaryStore(SQLiteDatabase db) {
        diaryTable = new RecordDao(db, 0);
    }

    /** The diary entry with this id, or null when there is none in this demo state. */
    public DiaryEntry getEntry(int id, boolean isDemo) {
        // The id is bound as a query argument, not written into the SQL.
        List<DiaryEntry> entries = read(" AND _id = ? ", String.valueOf(id), isDemo);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /** The phase-II entries, oldest first; only those of one day (midnight ms) when date is given. */
    public List<DiaryEntry> getEntries(String date, boolean isDemo) {
        // A null or empty date means no day filter: all phase-II entries of this demo state.
        return read(TextUtils.isEmpty(date) ? null : " AND diary_date = ? ", date, isDemo);
    }

    private List<DiaryEntry> read(String filter, String arg, boolean isDemo) {
        RecordDao dao = diaryTable;
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder(" SELECT " + dao.joinList(dao.getDiaryColumns()) + " FROM diary WHERE phaseii = 1 ");
        // filter is SQL text starting with AND and holding exactly one ?, bound to arg.
        if (filter != null) {
            sql.append(filter);
            args.add(arg);
        }
        // The isdemo argument is added last to match the placeholder order.
        sql.append(" AND isdemo = ? ORDER BY diary_date ASC ");
        args.add(isDemo ? "1" : "0");
        Cursor cursor = dao.rawQuery2(sql.toString(), args);
        List<DiaryEntry> entries = new ArrayList<DiaryEntry>();
        for (Object o : dao.readDiaries(cursor)) {
            entries.add(toEntry((DiaryRow) o));
        }
        return entries;
    }

    /** The phase-II entry a diary row holds. */
    public static DiaryEntry toEntry(DiaryRow row) {
        DiaryEntry entry = new DiaryEntry();
        entry.id = row.id;
        entry.diaryDate = row.diaryDate;
        // Only phase-II fields are copied; food, exercise, medication and the time stamps are not.
        entry.phaseII = row.phaseTwo;
        entry.planCategory = row.planCategory;
        entry.carbs = row.carbs;
        entry.intensity = row.intensity;
        entry.duration = row.duration;
        entry.dosage = row.dosage;
        entry.insulinType = row.insulinType;
        entry.recStatus = row.recStatus;
        entry.dataSysId = row.dataSysId;
        entry.note = row.note;
        entry.isDemo = row.isDemo;
        return entry;
    }
}
