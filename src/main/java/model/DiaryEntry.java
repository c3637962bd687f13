package model;

/**
 * One diary entry as the screens use it: the daily diary (food toggles, exercise 1-4, medication
 * 1-3), a phase-II entry (category 0 diet, 1 exercise, 2 insulin, 3 medication) or a chart point
 * drawn for one.
 */
public class DiaryEntry {
    public int id;
    public long diaryDate;
    public long createdTime;
    public long modifiedTime;

    public boolean grains;
    public boolean fruits;
    public boolean vegetables;
    public boolean protein;
    public boolean dairy;
    public int exerciseTime;
    public int medication;

    /**
     * Fields from phaseII on serve phase-II entries; planCategory takes the codes in the class
     * comment. The last four fields serve chart points.
     */
    public int phaseII;
    public int planCategory;
    public String carbs;
    public String duration;
    public int intensity;
    public int dosage;
    public int insulinType;
    public String note;
    public int recStatus;
    public String dataSysId;
    public int isDemo;

    public float value;
    public float pointX;
    public float pointY;
    public int colorIndex;
}
