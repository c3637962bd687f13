package listener;

import android.bluetooth.BluetoothDevice;

/**
 * Told by the LE scanner when a device is first seen (or seen again after a second) and when it
 * has not been seen for three seconds.
 */
public interface DeviceListener {
    /**
     * rssi is the signal strength of this sighting, in dBm as Android reports it.
     */
    void onDeviceDiscovered(BluetoothDevice device, int rssi);

    void onDeviceLost(BluetoothDevice device);
}
