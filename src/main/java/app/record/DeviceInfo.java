/*
 * Wraps one text value read from the meter beside its raw reply frames; getValue returns it
 * unchanged.
 */
package app.record;

import java.util.List;

/**
 * The meter's model code, e.g. "4272".
 */
public class DeviceInfo extends MeterRecord {
    public final String value;

    public DeviceInfo(List<int[]> rawData, String value) {
        super(rawData);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
