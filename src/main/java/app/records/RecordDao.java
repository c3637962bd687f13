/*
 * Builds SQL by hand for a diary table and a medical-record note table, runs it through the
 * inherited rawQuery2 and insertRow helpers, and maps cursor rows into DiaryRow and NoteRecord
 * objects. Each query starts from WHERE 1 = 1 and adds an AND clause with a ? placeholder only for
 * filters that are given, pushing the matching value onto an argument list in the same order, so
 * placeholders and arguments stay paired. getPhaseTwoDiaries depends on getDiaryColumns and
 * readDiaries naming the same columns, and each read method closes its cursor before returning.
 */
package app.records;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import filenames.FileNameGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.db.BaseTableDao;
import errors.DataException;
import errors.FormatException;
import format.PathBuilder;
import app.model.DiaryRow;
import model.NoteRecord;
import source.RecordSource;
import app.util.ValueMappers;

public class RecordDao extends BaseTableDao
{
    /**
     * The flag picks the table name: 1 gives medical_record_note, 2 note_message, 3 setting, and
     * any other value, such as 0 or 4, falls through to diary.
     */
    public RecordDao(SQLiteDatabase db, int tableFlag) {
        super(db, tableFlag == 1 ? "medical_record_note"
                : tableFlag == 2 ? "note_message"
                : tableFlag == 3 ? "setting"
                : "diary");
    }

    public RecordDao(RecordSource sp) {
        super(sp);
    }

    public RecordDao(File dir, FileNameGenerator manager){
        super(dir,manager);
    }

    @Override
    public void writeFile(String message, File file) {

    }


    //--- TABLE NOTE
    public static final String TABLE_NOTE = "medical_record_note";
    public static final String N_NOTE_ID = "_id";
    public static final String N_MR_ID = "medical_record_id";
    public static final String N_CATEGORY = "category";
    public static final String N_CONTENT = "content";
    public static final String N_ISDEMO = "isdemo";

    //--- TABLE DIARY
    public static final String TABLE_DIARY = "diary";
    public static final String D_DIARY_ID = "_id";
    public static final String D_DIARY_DATE = "diary_date";
    public static final String D_EAT_CATEGORY_DAIRY = "eat_category_dairy";
    public static final String D_EAT_CATEGORY_FRUITS = "eat_category_fruits";
    public static final String D_EAT_CATEGORY_GRAINS = "eat_category_grains";
    public static final String D_EAT_CATEGORY_PROTEIN = "eat_category_protein";
    public static final String D_EAT_CATEGORY_VEGETABLES = "eat_category_vegetables";
    public static final String D_EXERCIS_TIME = "exercise_time";
    public static final String D_MEDCATION = "medication";
    /**
     * getPhaseTwoDiaries keeps only rows where this column equals 1.
     */
    public static final String D_PHASE2 = "phaseii";
    public static final String D_P2_PLAN_CATEGORY = "plan_category";
    public static final String D_P2_CARBS = "Carbs";
    public static final String D_P2_DURATION = "duration";
    public static final String D_P2_INTENSITY = "intensity";
    public static final String D_P2_DOSAGE = "dosage";
    public static final String D_P2_INSULINTYPE = "insulin_type";
    public static final String D_NOTE = "note";
    public static final String D_ISDEMO = "isdemo";
    /**
     * getPhaseTwoDiaries skips rows whose value here is 1.
     */
    public static final String D_REC_STATUS = "rec_status";
    public static final String D_DATA_SYS_ID = "data_sys_id";


    /**
     * Returns the first diary row that matches the date and demo flag, filled with only the date,
     * food, exercise and medication columns, or null when nothing matches. An empty or null date
     * drops the date filter, so any row with that demo flag may come back, as the query has no
     * ORDER BY.
     */
    public DiaryRow getDiaryByDate(String queryDate, boolean isdemo) {
        ArrayList<String> args = new ArrayList<>();
        ArrayList<String> list_column = new ArrayList<>();
        list_column.add(D_DIARY_ID);
        list_column.add(D_DIARY_DATE);
        list_column.add(D_EAT_CATEGORY_DAIRY);
        list_column.add(D_EAT_CATEGORY_FRUITS);
        list_column.add(D_EAT_CATEGORY_GRAINS);
        list_column.add(D_EAT_CATEGORY_PROTEIN);
        list_column.add(D_EAT_CATEGORY_VEGETABLES);
        list_column.add(D_EXERCIS_TIME);
        list_column.add(D_MEDCATION);
        String columns = joinList(list_column);
        StringBuilder querySql = new StringBuilder();
        {
            // The base clause ends in WHERE 1 = 1 so each optional filter below can begin with AND
            // whether or not an earlier one was added.
            ValueMappers.appendPairTo(" SELECT ", columns, querySql, " FROM " + TABLE_DIARY, " WHERE 1 = 1 ");
            if (!TextUtils.isEmpty(queryDate)) {
                querySql.append(" AND " + D_DIARY_DATE + " = ? ");
                args.add(queryDate);
            }

            querySql.append(" AND " + D_ISDEMO + " = ? ");
            // The demo flag is bound as the string "1" or "0"; with a date given and isdemo true
            // the arguments are the date then "1", matching the two placeholders in order.
            args.add(isdemo ? "1" : "0");
        }
        Cursor cursor = rawQuery2(querySql.toString(), args);
        DiaryRow diary = null;
        // With no matching row, moveToFirst returns false and null is returned.
        if (cursor.moveToFirst())
        {
            diary = new DiaryRow();
            // getColumnIndexOrThrow throws if a column is missing from the SELECT list, so any
            // field read here must also be added to list_column.
            diary.id = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.D_DIARY_ID));
            diary.diaryDate = cursor.getLong(cursor.getColumnIndexOrThrow(RecordDao.D_DIARY_DATE));
            diary.eatCategoryDairy = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.D_EAT_CATEGORY_DAIRY));
            diary.eatCategoryFruits = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.D_EAT_CATEGORY_FRUITS));
            diary.eatCategoryGrains = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.D_EAT_CATEGORY_GRAINS));
            diary.eatCategoryProtein = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.D_EAT_CATEGORY_PROTEIN));
            diary.eatCategoryVegetables = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.D_EAT_CATEGORY_VEGETABLES));
            diary.exerciseTime = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.D_EXERCIS_TIME));
            diary.medication = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.D_MEDCATION));
        }
        cursor.close();
        return diary;
    }

    /**
     * Returns every note for the given medical record id and demo flag, or an empty list, not
     * null, when no row matches; an empty id lists the notes of all records with that demo flag.
     */
    public List getMedicalRecordNotes(String recordId, boolean isdemo) {

        ArrayList<String> args = new ArrayList<>();
        ArrayList<String> list_column = new ArrayList<>();
        list_column.add(N_NOTE_ID);
        list_column.add(N_MR_ID);
        list_column.add(N_CATEGORY);
        list_column.add(N_CONTENT);
        list_column.add(N_ISDEMO);
        String columns = joinList(list_column);
        StringBuilder querySql = new StringBuilder();
        {
            ValueMappers.appendPairTo(" SELECT ", columns, querySql, " FROM " + TABLE_NOTE, " WHERE 1 = 1 ");

            if (!TextUtils.isEmpty(recordId)) {
                querySql.append(" AND " + N_MR_ID + " = ? ");
                args.add(recordId);
            }
            querySql.append(" AND " + N_ISDEMO + " = ? ");
            args.add(isdemo ? "1" : "0");
        }
        Cursor cursor = rawQuery2(querySql.toString(), args);
        NoteRecord nRecord = null;
        List<NoteRecord> noteRecordList = new ArrayList<>();
        while (cursor.moveToNext()) {
            nRecord = new NoteRecord();
            nRecord.id = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.N_NOTE_ID));
            nRecord.medicalRecordId = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.N_MR_ID));
            nRecord.category = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.N_CATEGORY));
            nRecord.content = cursor.getString(cursor.getColumnIndexOrThrow(RecordDao.N_CONTENT));
            nRecord.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow(RecordDao.N_ISDEMO));
            noteRecordList.add(nRecord);
        }
        cursor.close();
        return noteRecordList;
    }

    /**
     * Counts diary rows for a date and demo flag; without a date, all rows with that flag are
     * counted.
     */
    public int countDiaries(String queryDate, boolean isdemo) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder querySql = new StringBuilder();
        {
            // The alias _count gives the aggregate a name that getColumnIndexOrThrow can find
            // below.
            querySql.append(" SELECT COUNT(*) AS _count");
            querySql.append(" FROM " + TABLE_DIARY);
            querySql.append(" WHERE 1 = 1 ");

            if (!TextUtils.isEmpty(queryDate)) {
                querySql.append(" AND " + D_DIARY_DATE + " = ? ");
                args.add(queryDate);
            }

            querySql.append(" AND " + D_ISDEMO + " = ? ");
            args.add(isdemo ? "1" : "0");
        }
        Cursor cursor = rawQuery2(querySql.toString(), args);
        int count = 0;
        // COUNT(*) without GROUP BY yields exactly one row, so moveToFirst lands on it; with no
        // matching rows the value read is 0.
        cursor.moveToFirst();
        {
            count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        }
        cursor.close();
        return count;
    }


    /**
     * Lists diaries with phaseii equal to 1 and rec_status other than 1 for the given demo flag,
     * selecting the full column set from getDiaryColumns so that readDiaries finds every column it
     * reads.
     */
    public List getPhaseTwoDiaries(boolean isdemo) {
        ArrayList<String> args = new ArrayList<>();
        String columns = joinList(getDiaryColumns());
        String querySql;
        {
            StringBuilder sb = new StringBuilder();
            ValueMappers.appendPairTo(" SELECT ", columns, sb, " FROM " + TABLE_DIARY, " WHERE 1 = 1 ");

            querySql = sb.append(" AND " + D_PHASE2 + " = 1 ")
                    .append(" AND diary.rec_status != 1 ")
                    .append(" AND " + D_ISDEMO + " = ? ")
                    .toString();
            args.add(isdemo ? "1" : "0");
        }

        Cursor cursor = rawQuery2(querySql, args);

        // readDiaries closes the cursor, so it is not touched again here.
        return readDiaries(cursor);
    }

    /**
     * Inserts one diary through insertRow from a map of column name to value; the id is not put in
     * the map, nor are the food, exercise and medication columns that getDiaryByDate reads.
     */
    public void saveDiary(DiaryRow diary) {
        HashMap<String, Object> maps = new HashMap<>();

        maps.put(D_DIARY_DATE, diary.diaryDate);
        maps.put(D_PHASE2, diary.phaseTwo);
        maps.put(D_P2_PLAN_CATEGORY, diary.planCategory);
        maps.put(D_P2_CARBS, diary.carbs);
        maps.put(D_P2_INTENSITY, diary.intensity);
        maps.put(D_P2_DURATION, diary.duration);
        maps.put(D_P2_DOSAGE, diary.dosage);
        maps.put(D_P2_INSULINTYPE, diary.insulinType);

        maps.put(D_REC_STATUS, diary.recStatus);
        maps.put(D_DATA_SYS_ID, diary.dataSysId);

        maps.put(D_NOTE, diary.note);
        maps.put(D_ISDEMO, diary.isDemo);


        insertRow(maps);
    }

    /**
     * Turns each remaining row of the cursor into a DiaryRow and then closes the cursor, so the
     * caller must not use it afterwards; an empty cursor yields an empty list. The cursor must
     * hold every column named in getDiaryColumns, or getColumnIndexOrThrow throws.
     */
    public List readDiaries(Cursor cursor) {
        List<DiaryRow> diaries = new ArrayList<>();
        while (cursor.moveToNext()) {
            DiaryRow diary = new DiaryRow();

            {
                diary.id = cursor.getInt(cursor.getColumnIndexOrThrow(D_DIARY_ID));
                diary.diaryDate = cursor.getLong(cursor.getColumnIndexOrThrow(D_DIARY_DATE));
                diary.phaseTwo = cursor.getInt(cursor.getColumnIndexOrThrow(D_PHASE2));
                diary.planCategory = cursor.getInt(cursor.getColumnIndexOrThrow(D_P2_PLAN_CATEGORY));
                diary.carbs = cursor.getString(cursor.getColumnIndexOrThrow(D_P2_CARBS));
                diary.intensity = cursor.getInt(cursor.getColumnIndexOrThrow(D_P2_INTENSITY));
                diary.duration = cursor.getString(cursor.getColumnIndexOrThrow(D_P2_DURATION));
                diary.dosage = cursor.getInt(cursor.getColumnIndexOrThrow(D_P2_DOSAGE));
                diary.insulinType = cursor.getInt(cursor.getColumnIndexOrThrow(D_P2_INSULINTYPE));
                diary.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow(D_REC_STATUS));
                diary.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow(D_DATA_SYS_ID));
                diary.note = cursor.getString(cursor.getColumnIndexOrThrow(D_NOTE));
                diary.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow(D_ISDEMO));
            }
            diaries.add(diary);
        }

        cursor.close();

        return diaries;
    }

    /**
     * Lists the thirteen columns that readDiaries reads, in the order used for the SELECT in
     * getPhaseTwoDiaries; a column added to one must be added to the other.
     */
    public List getDiaryColumns() {
        List<String> columns = new ArrayList<>();

        columns.add(D_DIARY_ID);
        columns.add(D_DIARY_DATE);
        columns.add(D_PHASE2);
        columns.add(D_P2_PLAN_CATEGORY);
        columns.add(D_P2_CARBS);
        columns.add(D_P2_INTENSITY);
        columns.add(D_P2_DURATION);
        columns.add(D_P2_DOSAGE);
        columns.add(D_P2_INSULINTYPE);
        columns.add(D_REC_STATUS);
        columns.add(D_DATA_SYS_ID);
        columns.add(D_NOTE);
        columns.add(D_ISDEMO);
        return columns;
    }

    /**
     * Deletes rows whose diary_date lies between the two bounds, both inclusive, and returns the
     * row count reported by SQLiteDatabase.delete. An empty or null bound drops that side: with
     * only a start date, every row on or after it goes, and with neither the clause is just 1 = 1,
     * matching every row in the table.
     */
    public int deleteByDateRange(String startDate, String endDate) {
        StringBuilder sb = new StringBuilder();
        // one bind argument per placeholder actually added
        ArrayList<String> args = new ArrayList<>();
        {
            sb.append(" 1 = 1 ");

            if (!TextUtils.isEmpty(startDate)) {
                sb.append(" AND " + D_DIARY_DATE + " >= ? ");
                args.add(startDate);
            }

            if (!TextUtils.isEmpty(endDate)) {
                sb.append(" AND " + D_DIARY_DATE + " <= ? ");
                args.add(endDate);
            }
        }

        StringBuilder whereClause = sb;

        // The inherited store and table are cast to SQLiteDatabase and String, so this call throws
        // ClassCastException unless they hold those types.
        int rows = ((SQLiteDatabase)store).delete((String) table, whereClause.toString(), args.toArray(new String[0]));

        return rows;
    }

    /**
     * Casts the inherited table to PathBuilder and returns what its build method gives for a new,
     * empty StringBuilder and the argument 5.
     */
    @Override
    public String getPath() throws DataException, FormatException {
        StringBuilder sb = new StringBuilder();
        String path = ((PathBuilder) table).build(sb,5);
        return path;
    }
}
