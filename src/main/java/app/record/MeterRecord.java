package app.record;

import java.util.List;

import app.common.MeterUtils;

/**
 * One reading read from the meter, with the reply frames it was parsed from.
 */
public class MeterRecord {
    public final List<int[]> rawData;

    public MeterRecord(List<int[]> rawData) {
        this.rawData = rawData;
    }

    /**
     * The reply frames as hex. A record index is not part of the replies, so the key of one stored
     * reading stays the same while newer readings push it down the meter's memory.
     */
    public String getRecordKey() {
        StringBuilder key = new StringBuilder();
        // Frames are joined without a separator; null rawData or no frames give an empty key.
        if (rawData != null) {
            for (int[] frame : rawData) {
                key.append(MeterUtils.arrayToString(frame));
            }
        }
        return key.toString();
    }

    /**
     * Stored in the record row's raw-data column.
     */
    public String getDeviceName() {
        // Identical to the record key, so the raw-data column holds the hex frames.
        return getRecordKey();
    }
}
