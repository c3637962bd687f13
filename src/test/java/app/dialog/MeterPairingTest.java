/*
 * Runs the whole meter pairing flow on Robolectric's shadow Bluetooth stack. The monitor service
 * starts with no paired meter. The AppState dialog then catches an advertisement and saves the
 * device. The service is restarted so it reloads the saved address, connects when the device
 * advertises again and opens ImportActivity. advertise feeds a scan result to every registered LE
 * scan callback, and idleUntil polls a condition while running the main looper, because the
 * service's listening work finishes on other threads. The static TDLinkActivity.resumed is set by
 * the test and cleared in tearDown.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.MonitorMeterConnectionService;
import com.cyrobex.ifora.TDLinkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.date.PrefsUtils;
import meter.MeterLinks;
import meter.StandInMeter;

/**
 * The meter dialog finds a meter by its LE advertisement and saves it; the listening service then
 * knows it, connects when it advertises again and opens the import screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterPairingTest {
    /**
     * The address the device is created with, and the value expected under the first saved-address
     * key.
     */
    static final String ADDRESS = "00:11:22:33:44:66";
    Application app;

    /**
     * The flag is static, so without this reset later tests in the same process would see the app
     * as resumed.
     */
    @After
    public void tearDown() {
        TDLinkActivity.resumed = false;
    }

    /**
     * Only callbacks registered at the moment of the call get the result, with a null scan record,
     * RSSI -50 and timestamp 0. With no scanner running nothing is delivered, which is why the
     * final wait advertises again on every poll.
     */
    void advertise(BluetoothDevice device) {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    /**
     * Returns false after 20 s of wall-clock time so a failing wait ends as a failed assertTrue
     * rather than a hang. The 20 ms sleep gives the service's own threads time between looper
     * idles.
     */
    boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void pairingStoresTheMeterSoListeningFindsIt() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The name is set so the saved name can be checked later.
        shadowOf(device).setName("FORA GD40");
        MeterLinks.le(device, new StandInMeter("4272", "0123456789abcdef"));

        // The app is in front: its monitor service listens, for no meter yet.
        TDLinkActivity.resumed = true;
        // The service is created by Robolectric, but its start command is called by hand with
        // start id 1.
        final MonitorMeterConnectionService monitor = Robolectric.buildService(MonitorMeterConnectionService.class).create().get();
        monitor.onStartCommand(new Intent(app, MonitorMeterConnectionService.class), 0, 1);
        // Listening is ready once meterDevice exists and has a leListenThread.
        assertTrue(idleUntil(() -> monitor.meterDevice != null && monitor.meterDevice.leListenThread != null));
        assertEquals(0, monitor.meterDevice.pairedMeterCount);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppState meters = new AppState();
        meters.show(host.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) meters.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the advertisement is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        advertise(device);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog shown after the advertisement is the save prompt, whose positive button
        // stores the device.
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Index 0 in both keys is the first paired meter slot.
        assertEquals(ADDRESS, PrefsUtils.getPreference(app, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals("FORA GD40", PrefsUtils.getPreference(app, "BLE_PAIRED_METER_NAME_0", ""));
        // Saving starts the monitor service again, which reloads the paired meters.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MonitorMeterConnectionService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records started services, so the recorded intent is passed to the
        // existing instance with start id 2.
        monitor.onStartCommand(start, 0, 2);
        // Waits for both the reload and a scan callback registered again, since advertise needs
        // one.
        assertTrue(idleUntil(() -> monitor.meterDevice.pairedMeterCount == 1
                && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        assertEquals(ADDRESS, monitor.meterDevice.pairedMeterAddresses.get("BLE_PAIRED_METER_ADDR_0"));

        // The meter keeps advertising until the app connects.
        final Intent[] opened = new Intent[1];
        assertTrue(idleUntil(() -> {
            advertise(device);
            return (opened[0] = shadowOf(app).getNextStartedActivity()) != null;
        }));
        // The import screen is opened for the meter's address in BLE mode, and a GATT connection
        // object exists.
        assertEquals(ImportActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(ADDRESS, opened[0].getStringExtra("METER_MAC_ADDRESS"));
        assertTrue(opened[0].getBooleanExtra("BLE_MODE", false));
        assertNotNull(monitor.meterDevice.gatt);
    }
}
