/*
 * Holds one activity-sensor reading. The constructor passes the raw response frames to MeterRecord
 * and stores each value in a final field, so none of the fields can be reassigned after
 * construction.
 */
package measurements;

import java.util.Date;
import java.util.List;

import app.record.MeterRecord;

/**
 * The activity sensor's values read by DeviceQuery.readSensorData (commands 0x15 to 0x19).
 */
public class SensorSnapshot extends MeterRecord {
    public final Date date;
    public final int height;
    public final int heightMin;
    public final int heightUnit;
    public final int weight;
    public final int weightMin;
    public final int steps;
    public final int stepsMin;
    public final int battery;
    public final int rssi;

    public SensorSnapshot(List<int[]> rawData, Date date, int height, int heightMin, int heightUnit, int weight,
                          int weightMin, int steps, int stepsMin, int battery, int rssi) {
        // Java requires the superclass constructor to run first. The raw list is handed to
        // MeterRecord as it is.
        super(rawData);
        this.date = date;
        this.height = height;
        this.heightMin = heightMin;
        this.heightUnit = heightUnit;
        this.weight = weight;
        this.weightMin = weightMin;
        this.steps = steps;
        this.stepsMin = stepsMin;
        this.battery = battery;
        this.rssi = rssi;
    }
}
