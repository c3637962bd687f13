/*
 * Holds one decoded blood pressure reading beside the raw reply frames kept by MeterRecord. The
 * shorter constructor fixes arrhythmia, transmitted and hypertension to false and lets the caller
 * name a measured user other than the requesting user. The longer one sets every flag itself and
 * copies user into measuredUser.
 */
package app.record;

import java.util.Date;
import java.util.List;

import app.model.MeterUser;

/**
 * A blood pressure reading in mmHg with pulse, the averaged flag and the heart-beat indicator.
 */
public class BloodPressureRecord extends MeterRecord {
    public final Date date;
    public final MeterUser user;
    public final int systolic;
    public final int diastolic;
    public final int meanArterialPressure;
    public final int pulse;
    public boolean averaged;
    public boolean arrhythmia;
    public boolean transmitted;
    public boolean hypertension;
    public final int ihb;
    public MeterUser measuredUser;

    public BloodPressureRecord(List<int[]> rawData, Date date, MeterUser user, int systolic, int diastolic,
                               int meanArterialPressure, int pulse, boolean averaged, int ihb, MeterUser measuredUser) {
        this(rawData, date, user, systolic, diastolic, meanArterialPressure, pulse, false, false, averaged, false, ihb);
        // Set after the delegating call because the longer constructor has just overwritten
        // measuredUser with user.
        this.measuredUser = measuredUser;
    }

    public BloodPressureRecord(List<int[]> rawData, Date date, MeterUser user, int systolic, int diastolic,
                               int meanArterialPressure, int pulse, boolean arrhythmia, boolean transmitted,
                               boolean averaged, boolean hypertension, int ihb) {
        super(rawData);
        this.date = date;
        this.user = user;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.meanArterialPressure = meanArterialPressure;
        this.pulse = pulse;
        this.arrhythmia = arrhythmia;
        this.transmitted = transmitted;
        this.averaged = averaged;
        this.hypertension = hypertension;
        this.ihb = ihb;
        // Defaults measuredUser to the requesting user; only the shorter constructor replaces it
        // afterwards.
        this.measuredUser = user;
    }
}
