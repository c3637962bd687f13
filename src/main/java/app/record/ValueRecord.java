package app.record;

import java.util.Date;
import java.util.List;

import app.model.MeterUser;

/**
 * A memory slot that carries a plain value (type code 0x0F); paged meters keep a total in it.
 */
public class ValueRecord extends MeterRecord {
    public final Date date;
    public final MeterUser user;
    public double value;

    public ValueRecord(List<int[]> rawData, Date date, MeterUser user, double value) {
        super(rawData);
        this.date = date;
        this.user = user;
        this.value = value;
    }

    /**
     * Takes an int, so the stored value has no fraction afterwards.
     */
    public void setValue(int value) {
        this.value = value;
    }
}
