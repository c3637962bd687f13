/*
 * Starts and stops a Bluetooth LE scan through the scanner in target, which the constructor sets
 * to a LeScanner. initScanner prepares the platform scanner, low-latency settings and an empty
 * filter list. setScanning(true) starts the scan and creates the scanner's TimeoutThread and
 * EventHandler, and setScanning(false) stops the scan and asks that thread to exit. A non-null
 * timeoutThread marks a scan in progress, and EventHandler clears it only after the thread exits,
 * so a restart waits for that message.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;

import listener.DeviceListener;

public class ScanController {

    public Object target;

    public ScanController(BluetoothAdapter adapter, DeviceListener listener) {
        target = new LeScanner(adapter, listener);
    }

    public void initScanner() {

        if (target instanceof LeScanner) {
            LeScanner scanner = (LeScanner) target;

            // getBluetoothLeScanner returns null while Bluetooth is off, which setScanning checks
            // for.
            scanner.leScanner = scanner.adapter.getBluetoothLeScanner();
            scanner.scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // An empty filter list lets the scan report every advertising device.
            ArrayList<ScanFilter> filters = new ArrayList<>();

            scanner.scanFilters = filters;
        }
    }

    /**
     * Does nothing when the adapter is missing or disabled.
     */
    public void setScanning(boolean on) {
        if (target instanceof LeScanner) {
            LeScanner scanner = (LeScanner) target;

            if (scanner.adapter == null || !scanner.adapter.isEnabled())
                return;

            // Bluetooth may have been off when initScanner ran.
            if (scanner.leScanner == null)
                initScanner();
            if (scanner.leScanner == null)
                return;

            if (on) {
                // Timeout thread being non-null
                // indicates that the scanning is in progress
                if (scanner.timeoutThread != null)
                    return;

                scanner.leScanner.startScan(scanner.scanFilters, scanner.scanSettings, scanner.scanCallback);

                scanner.timeoutThread = scanner.new TimeoutThread();
                // The default Handler constructor binds to the calling thread's Looper, so
                // scanning must start on a thread that has one.
                scanner.handler = scanner.new EventHandler();
                scanner.timeoutThread.start();
            }
            else {
                scanner.leScanner.stopScan(scanner.scanCallback);

                if (scanner.timeoutThread != null) {
                    // The thread sees isExited only after its current sleep; waking it if paused
                    // keeps it from waiting on lockObj forever.
                    scanner.timeoutThread.isExited = true;

                    if (scanner.timeoutThread.isPaused)
                        scanner.timeoutThread.wakeUp();
                }
            }
        }
        else {
            // This branch drives the adapter's startLeScan and stopLeScan with legacyCallback
            // instead.
            LegacyScanner scanner = (LegacyScanner) target;

            if (scanner.adapter == null || !scanner.adapter.isEnabled())
                return;

            if (on) {
                // Timeout thread being non-null
                // indicates that the scanning is in progress
                if (scanner.timeoutThread != null)
                    return;

                scanner.adapter.startLeScan(scanner.legacyCallback);

                scanner.timeoutThread = scanner.new TimeoutThread();
                scanner.handler = scanner.new EventHandler();
                scanner.timeoutThread.start();
            }
            else {
                scanner.adapter.stopLeScan(scanner.legacyCallback);

                if (scanner.timeoutThread != null) {
                    scanner.timeoutThread.isExited = true;

                    if (scanner.timeoutThread.isPaused)
                        scanner.timeoutThread.wakeUp();
                }
            }
        }
    }
}
