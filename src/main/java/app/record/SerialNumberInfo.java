package app.record;

import java.util.List;

/**
 * The meter's serial number, 16 lower-case hex digits.
 */
public class SerialNumberInfo extends DeviceInfo {
    public SerialNumberInfo(List<int[]> rawData, String value) {
        // Kept in value, so getValue returns the serial number.
        super(rawData, value);
    }
}
