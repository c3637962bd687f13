package app.record;

import java.util.List;

import app.model.MeterUser;

/**
 * The meter's record count for one user and the index of its last stored record.
 */
public class RecordHeader extends MeterRecord {
    public final MeterUser user;
    public final int recordCount;
    /**
     * An index into the meter's memory, not a count.
     */
    public final int readIndex;

    public RecordHeader(List<int[]> rawData, MeterUser user, int recordCount, int readIndex) {
        super(rawData);
        this.user = user;
        this.recordCount = recordCount;
        this.readIndex = readIndex;
    }
}
