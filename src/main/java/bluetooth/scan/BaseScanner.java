/*
 * Tracks nearby Bluetooth devices while a scan runs. It reports each newly seen device to a
 * DeviceListener, and reports it lost once its record has gone about three seconds without being
 * refreshed. Scan callbacks feed onDeviceFound, which keeps one DeviceRecord per address. A
 * TimeoutThread wakes roughly once a second and posts the addresses of stale records to
 * EventHandler, which removes those records and calls onDeviceLost on the handler's thread. Both
 * sides set the thread's isPaused flag under lockObj before they change records, and clear it
 * through wakeUp afterwards.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import listener.DeviceListener;

public class BaseScanner {

    public BluetoothAdapter adapter;
    /**
     * Addresses listed here count as already known: a sighting of one drops its record instead of
     * reporting it.
     */
    public List<BluetoothDevice> devices;
    /**
     * One entry per recently seen address, shared with TimeoutThread and EventHandler and searched
     * by address with a linear scan.
     */
    public List<DeviceRecord> records;
    public DeviceListener listener;
    public EventHandler handler;

    /**
     * Non-null while a scan is active; onDeviceFound ignores sightings while it is null.
     */
    public TimeoutThread timeoutThread;

    public BaseScanner(BluetoothAdapter adapter, DeviceListener listener) {
        this.adapter = adapter;
        this.listener = listener;

        this.devices = new ArrayList<>();
        this.records = new ArrayList<>();
    }

    /**
     * Returns at once for a null device, an empty address or a missing timeout thread. Otherwise
     * it pauses the sweep, updates records and reports each device at most about once a second.
     * Every path past the pause ends with wakeUp.
     */
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        if (device == null || TextUtils.isEmpty(device.getAddress()))
            return;

        if (timeoutThread == null)
            return;

        synchronized (timeoutThread.lockObj) {
            timeoutThread.isPaused = true;
        }

        List<BluetoothDevice> foundDevices = devices;

        int foundIndex = -1;
        for (int i = 0; i < foundDevices.size(); i++) {
            if (foundDevices.get(i).getAddress().equals(device.getAddress())) {
                foundIndex = i;
                break;
            }
        }

        // A device already listed in devices loses its record and is not reported.
        if (foundIndex != -1) {
            int recordIndex = findRecordIndex(records, device);
            if (recordIndex != -1) records.remove(recordIndex);
        }
        else {
            Calendar now = Calendar.getInstance();
            int recordIndex = findRecordIndex(records, device);

            // First sighting: store the time, mark it not yet lost and report it as discovered.
            if (recordIndex == -1) {
                DeviceRecord record = new DeviceRecord();
                record.device = device;
                record.timestamp = now.getTime();
                record.isReported = false;

                records.add(record);

                listener.onDeviceDiscovered(device, rssi);
                timeoutThread.wakeUp();
                return;
            }

            DeviceRecord record = records.get(recordIndex);
            // Whole seconds, truncated: a last report at 10.4 s seen again at 11.2 s gives 0 and
            // no report, while 11.5 s gives 1.
            long diffSecs = Math.abs(record.timestamp.getTime() - now.getTimeInMillis()) / 1000;

            // A repeat sighting at least a second after the last report refreshes the timestamp
            // and clears isReported, which restarts the three-second timeout and reports the
            // device again.
            if (diffSecs >= 1) {
                record.timestamp = now.getTime();
                record.isReported = false;
                records.set(recordIndex, record);

                listener.onDeviceDiscovered(device, rssi);
                timeoutThread.wakeUp();
                return;
            }
        }

        // Sightings within the same second change nothing, but the paused sweep must still be
        // resumed.
        timeoutThread.wakeUp();
    }

    /**
     * Returns the index of the first record with the same address, or -1 if none matches.
     */
    public final int findRecordIndex(List<DeviceRecord> records, BluetoothDevice device) {

        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).device.getAddress().equals(device.getAddress())) {
                return i;
            }
        }

        return -1;
    }

    public class TimeoutThread extends Thread {
        public Object lockObj = new Object();
        /**
         * Set while another thread changes records; the sweep waits on lockObj until wakeUp clears
         * it.
         */
        public boolean isPaused;
        public boolean isExited;

        @Override
        public void run() {
            super.run();

            while (!isExited) {
                try {
                    // The one-second sleep sets how often timeouts are checked, so a lost device
                    // is reported roughly three to four seconds after its record's timestamp.
                    Thread.sleep(1000);

                    synchronized (lockObj) {
                        while (isPaused) {
                            lockObj.wait();
                        }

                        Calendar now = Calendar.getInstance();

                        // check timeouts
                        for (int i = 0; i < BaseScanner.this.records.size(); i++) {
                            DeviceRecord record = BaseScanner.this.records.get(i);
                            long diffSecs = Math.abs(record.timestamp.getTime() - now.getTimeInMillis()) / 1000;

                            // isReported stops later sweeps from sending the same record again
                            // before the handler removes it.
                            if (diffSecs >= 3 && !record.isReported) {
                                record.isReported = true;
                                BaseScanner.this.records.set(i, record);

                                Message message = new Message();
                                message.what = EventHandler.MSG_DEVICE_TIMEOUT;

                                Bundle bundle = new Bundle();
                                bundle.putString(EventHandler.BUNDLE_DEV_ADDRESS, record.device.getAddress());
                                message.setData(bundle);

                                BaseScanner.this.handler.sendMessage(message);
                            }
                        }
                    }

                } catch (InterruptedException ex) {
                    // keep polling until exited
                }
            }

            // Once isExited is seen, the handler is told to clear the scanner's thread and handler
            // references, which allows a new scan to start.
            Message message = new Message();
            message.what = EventHandler.MSG_STOP_TIMEOUT;

            BaseScanner.this.handler.sendMessage(message);
        }

        public void wakeUp() {

            synchronized (lockObj) {
                isPaused = false;
                lockObj.notifyAll();
            }
        }
    }

    /**
     * Handles messages on the Looper of the thread that created it, so onDeviceLost is called
     * there.
     */
    public class EventHandler extends Handler {
        public static final int MSG_DEVICE_TIMEOUT = 0;
        public static final int MSG_STOP_TIMEOUT = 1;

        public static final String BUNDLE_DEV_ADDRESS = "BUNDLE_DEV_ADDRESS";

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_DEVICE_TIMEOUT:
                    synchronized (BaseScanner.this.timeoutThread.lockObj) {
                        BaseScanner.this.timeoutThread.isPaused = true;
                    }

                    String address = msg.getData().getString(BUNDLE_DEV_ADDRESS);

                    if (!TextUtils.isEmpty(address)) {
                        List<DeviceRecord> records = BaseScanner.this.records;

                        int deviceIndex = -1;
                        for (int i = 0; i < records.size(); i++) {
                            if (records.get(i).device.getAddress().equals(address)) {
                                deviceIndex = i;
                                break;
                            }
                        }

                        // Only a record still present is removed and reported lost; either way the
                        // sweep is resumed below.
                        if (deviceIndex != -1 && deviceIndex < BaseScanner.this.records.size()) {
                            BluetoothDevice device = BaseScanner.this.records.get(deviceIndex).device;
                            BaseScanner.this.records.remove(deviceIndex);

                            BaseScanner.this.listener.onDeviceLost(device);
                        }
                    }

                    BaseScanner.this.timeoutThread.wakeUp();
                    break;

                case MSG_STOP_TIMEOUT:
                    // A null timeoutThread marks scanning as stopped for ScanController and makes
                    // onDeviceFound ignore late results.
                    BaseScanner.this.timeoutThread = null;
                    BaseScanner.this.handler = null;
                    break;
            }
        }
    }

    /**
     * Per-address state: the device, when it was last reported, and whether its timeout has
     * already been sent.
     */
    public class DeviceRecord {
        public BluetoothDevice device;
        public Date timestamp;
        public boolean isReported;
    }
}
