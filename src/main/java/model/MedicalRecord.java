package model;

/**
 * Plain holder with public mutable fields and no checks on units or ranges.
 */
public class MedicalRecord {
    public String userId;
    public String deviceName;
    public int battery;
    public int rowCount;
    public int columnCount;
    public long timestamp;
    public int unit;
    public double weight;
    public double height;
    public double waterRate;
    public int steps;
    public double muscleMass;
    public int heartRate;
    public double bodyFat;
}
