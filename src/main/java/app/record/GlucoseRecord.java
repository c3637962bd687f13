/*
 * Holds one decoded glucose reading beside its raw reply frames. Every field is final and set once
 * by the constructor, and getType and getMarker return the two codes unchanged.
 */
package app.record;

import java.util.Date;
import java.util.List;

import app.model.MeterUser;

/**
 * A blood glucose reading: value in mg/dL, measuring time, reading type and meal marker.
 */
public class GlucoseRecord extends MeterRecord {
    public final Date date;
    public final MeterUser user;
    public final double value;
    public final int type;
    public final int marker;

    public GlucoseRecord(List<int[]> rawData, Date date, MeterUser user, double value, int type, int marker) {
        super(rawData);
        this.date = date;
        this.user = user;
        this.value = value;
        this.type = type;
        this.marker = marker;
    }

    public int getType() {
        return type;
    }

    public int getMarker() {
        return marker;
    }
}
