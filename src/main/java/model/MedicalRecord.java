/*
 * Plain data holder for one measurement row: identifiers, a type, a long timestamp, status and
 * demo flags, a slot and five numeric value fields.
 */
package model;

public class MedicalRecord {
    public String dataSysId;
    public String rawData;
    public int isDemo;
    public int id;
    public int type;
    public long dateTime;
    public int recStatus;
    public double value1;
    public double value2;
    public double value5;
    public int meterProfileId;
    public double value4;
    public int measureSlot;
    public double value3;
}
