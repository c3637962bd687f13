/*
 * Holds one thermometer reading beside its raw frames. One constructor takes decoded object and
 * ambient temperatures together with the user, object type and transmitted flag. The other takes
 * only a raw value, its total measuring time and the date.
 */
package app.record;

import java.util.Date;
import java.util.List;

import app.model.MeterUser;

/**
 * A thermometer reading: object and ambient temperature in degrees, or a raw value with its total
 * measuring time.
 */
public class TemperatureRecord extends MeterRecord {
    public final Date date;
    public MeterUser user;
    public int objectType;
    public boolean transmitted;
    public double objectTemperature;
    public double ambientTemperature;
    public int rawValue;
    public int totalTime;

    public TemperatureRecord(List<int[]> rawData, Date date, MeterUser user, int objectType, boolean transmitted,
                             double objectTemperature, double ambientTemperature) {
        super(rawData);
        this.date = date;
        this.user = user;
        this.objectType = objectType;
        this.transmitted = transmitted;
        this.objectTemperature = objectTemperature;
        this.ambientTemperature = ambientTemperature;
    }

    /**
     * A record built here leaves user null, objectType 0, transmitted false and both temperatures
     * 0.0. Readers must tell the two forms apart.
     */
    public TemperatureRecord(List<int[]> rawData, int rawValue, int totalTime, Date date) {
        super(rawData);
        this.rawValue = rawValue;
        this.totalTime = totalTime;
        this.date = date;
    }
}
