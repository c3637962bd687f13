/*
 * Scanner variant for API level 21. Its ScanCallback passes the device and RSSI of every result,
 * single or batched, to BaseScanner.onDeviceFound. ScanController fills in the scanner handle,
 * settings and filters before scanning starts.
 */
package bluetooth.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import listener.DeviceListener;

@TargetApi(21)
public class LeScanner extends BaseScanner {

    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            LeScanner.this.onDeviceFound(result.getDevice(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            for (ScanResult result : results) {
                LeScanner.this.onDeviceFound(result.getDevice(), result.getRssi());
            }
        }

        // The error code only reaches the superclass; the listener is not told.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    public List<ScanFilter> scanFilters;
    public ScanSettings scanSettings;
    public BluetoothLeScanner leScanner;

    public LeScanner(BluetoothAdapter adapter, DeviceListener listener) {
        super(adapter, listener);
    }
}
