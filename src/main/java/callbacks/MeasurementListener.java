package callbacks;

import app.record.MeterRecord;

/**
 * Receives a reading a device pushed, or null when none came.
 */
public interface MeasurementListener {
    void onMeasurement(MeterRecord measurement);
}
