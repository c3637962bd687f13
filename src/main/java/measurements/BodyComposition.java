/*
 * Holds one scale reading as final fields set once in the constructor, together with the raw data
 * passed on to MeterRecord. The constructor only copies its arguments; it does no range checks or
 * unit conversions, so the values keep whatever scale the caller decoded them in.
 */
package measurements;

import java.util.Date;
import java.util.List;

import app.record.MeterRecord;

/**
 * A body-composition scale reading pushed by the scale (SensorDevice).
 */
public class BodyComposition extends MeterRecord {
    public final Date date;
    public final int user;
    public final int variant;
    public final int height;
    public final double weight;
    public final int age;
    public final double bmi;
    public final int muscleMass;
    public final double totalBodyWater;
    public final int bodyFat;
    public final double totalBodyMass;
    public final double skeletalMuscleMass;
    public final double visceralFatLevel;

    public BodyComposition(List<int[]> rawData, Date date, int user, int variant, int height, double weight, int age,
                           double bmi, int muscleMass, double totalBodyWater, int bodyFat, double totalBodyMass,
                           double skeletalMuscleMass, double visceralFatLevel) {
        // The raw data goes to the MeterRecord constructor first, as Java requires a super call to
        // come before the fields are assigned.
        super(rawData);
        this.date = date;
        this.user = user;
        this.variant = variant;
        this.height = height;
        this.weight = weight;
        this.age = age;
        this.bmi = bmi;
        this.muscleMass = muscleMass;
        this.totalBodyWater = totalBodyWater;
        this.bodyFat = bodyFat;
        this.totalBodyMass = totalBodyMass;
        this.skeletalMuscleMass = skeletalMuscleMass;
        this.visceralFatLevel = visceralFatLevel;
    }
}
