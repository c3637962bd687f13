package app.model;

/**
 * One row of the diary table: the daily diary columns (food toggles 0/1, exercise_time 0-3,
 * medication -1..1) and the phase-II entry columns.
 */
public class DiaryRow {
    public int id;
    /**
     * Epoch milliseconds; a diary page takes entries from its day's midnight up to 24 hours later.
     */
    public long diaryDate;
    public long createdTime;
    public long modifiedTime;
    public int eatCategoryDairy;
    public int eatCategoryFruits;
    public int eatCategoryGrains;
    public int eatCategoryProtein;
    public int eatCategoryVegetables;
    public int exerciseTime;
    public int medication;
    public int phaseTwo;
    public int planCategory;
    /**
     * May be null; the uploader then sends an empty field.
     */
    public String carbs;
    public int intensity;
    public String duration;
    public int dosage;
    public int insulinType;
    public int recStatus;
    public String dataSysId;
    public String note;
    public int isDemo;
}
