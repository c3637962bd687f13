/*
 * Runs meter imports end to end under Robolectric. A StandInMeter is wired by MeterLinks either to
 * the monitor service's meterDevice for the classic link or to a Bluetooth device for LE.
 * manualImport walks the settings screen until ImportActivity is started, and runImport binds a
 * new ImportMeterRecordService, opens that activity and polls broadcast states until an end state
 * arrives. The stored rows are then compared with the meter's readings. setUp must run first, to
 * create and bind the monitor; main is built on the first manualImport of a test and reused after
 * that, and tearDown clears the import service's static flags.
 */
package com.cyrobex.ifora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.ui.SettingsFragment;
import meter.MeterLinks;
import meter.StandInMeter;

/**
 * A stand-in meter imported through ImportActivity, its fragment and ImportMeterRecordService,
 * over the classic link and over LE.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterImportTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String LE_ADDRESS = "00:11:22:33:44:66";
    /**
     * Action suffixes; the package prefix is added when the receiver is registered and stripped
     * off in onReceive.
     */
    static final String[] ACTIONS = {"FINISH_IMPORT", "IMPORT_SUCCESSFUL", "NO_RECORD_TO_IMPORT", "COMMUICATION_TIMEOUT",
            "UNKNOWN_EXCEPTION", "EXCEED_RETRY_TIMES", "BT_NOT_ENABLED_EXCEPTION", "NEED_TO_SELECT_ONE_METER_TO_IMPORT"};

    Application app;
    BluetoothDevice device;
    StandInMeter meter;
    MonitorMeterConnectionService monitor;
    ActivityController<TDLinkActivity> main;
    /**
     * Filled by the receiver; runImport iterates over a toArray copy.
     */
    final List<String> states = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The IMPORT_MESSAGE extra of the latest broadcast received.
     */
    volatile String lastMessage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the helper singleton so that getInstance builds a new one for this test.
        TdLinkDbHelper.instance = null;
        // The adapter is reported as enabled before any service or activity is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("FORA TEST-1");
        meter = new StandInMeter("4272", "0123456789abcdef");
        // Three readings across two days.
        meter.addReading(at(2026, 12, 1, 7, 30), 98);
        meter.addReading(at(2026, 12, 1, 12, 5), 145);
        meter.addReading(at(2026, 12, 2, 18, 45), 201);
        // The monitor service is started by the app; its connection is the one the import uses.
        monitor = Robolectric.buildService(MonitorMeterConnectionService.class).create().get();
        monitor.setupBluetoothConnection();
        bind(MonitorMeterConnectionService.class, monitor.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.cyrobex.ifora." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastMessage = intent.getStringExtra("IMPORT_MESSAGE");
                states.add(intent.getAction().substring("com.cyrobex.ifora.".length()));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // These static flags outlive a test in the same JVM, so they are reset for the next one.
        ImportMeterRecordService.lastState = 0;
        ImportMeterRecordService.running = false;
        ImportMeterRecordService.bound = false;
    }

    static Date at(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds; the month is 1-based here, so at(2026, 12,
        // 1, 7, 30) sets Calendar month 11.
        cal.clear();
        cal.set(year, month - 1, day, hour, minute);
        return cal.getTime();
    }

    void bind(Class<?> service, IBinder binder) {
        // bindService intents for that class are answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** The next activity of this class the app started, or null. */
    Intent started(Class<?> activity) {
        Intent next;
        // Consumes started intents until one targets the class; the ones skipped on the way are
        // dropped too.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Taps the shown view of the main screen whose text is this string. */
    void tap(int text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also matches substrings, so the exact text and visibility are checked
        // below.
        main.get().getWindow().getDecorView().findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && app.getString(text).equals(((TextView) v).getText().toString())) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test if no shown view carries exactly this text.
        throw new AssertionError("no " + app.getString(text) + " shown");
    }

    /**
     * The import screen's intent when the meter, paired with the phone, is imported from Settings >
     * Manual import of the app started from its launcher (the one paired meter is picked by itself).
     */
    Intent manualImport() throws InterruptedException {
        // The first call sets the one bonded device, accepts the licence and builds the activity
        // from the launch intent; later calls in the same test reuse main.
        if (main == null) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
            PrefsUtils.savePreference(app, "EULA_ACCEPTED", Boolean.TRUE);
            main = Robolectric.buildActivity(TDLinkActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            // The start screen closes itself 3 s after it resumes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        tap(R.string.tab_setting);
        tap(R.string.preference_title_manual_import);
        // The dialog searches the paired meters on its own thread and hands the one meter on.
        SettingsFragment home = (SettingsFragment) main.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING")
                .getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_HOME");
        // The dialog's search thread, if one was started; the join waits up to 20 s.
        Thread search = home.importDialog.t;
        if (search != null) search.join(20000);
        // Runs the start of ImportActivity that the dialog posted.
        shadowOf(Looper.getMainLooper()).idle();
        return started(ImportActivity.class);
    }

    /** Opens the import screen and waits for the end state. */
    String runImport(Intent intent) throws InterruptedException {
        states.clear();
        // A new service instance is built and bound for each run.
        ImportMeterRecordService service = Robolectric.buildService(ImportMeterRecordService.class).create().get();
        bind(ImportMeterRecordService.class, service.onBind(null));
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        // Polls for up to 60 s, idling the looper every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String state : states.toArray(new String[0])) {
                // IMPORT_SUCCESSFUL and NO_RECORD_TO_IMPORT are treated as steps along the way;
                // any other state ends the wait.
                if (!state.equals("IMPORT_SUCCESSFUL") && !state.equals("NO_RECORD_TO_IMPORT")) {
                    // Back to the main screen, as the finished or failed import screen does.
                    activity.backToTdLink();
                    return state;
                }
            }
            Thread.sleep(20);
        }
        // Returned when no end state arrived within the 60 s.
        return "none";
    }

    /** The import screen's intent when an LE meter is picked for manual import. */
    Intent leImport() throws InterruptedException {
        // The device type is set before the manual import, so the LE path is taken.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return manualImport();
    }

    /** Stored glucose readings as "time value", oldest first. */
    List<String> storedReadings() {
        List<String> rows = new ArrayList<>();
        Cursor c = TdLinkDbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT m_datetime, value_1 FROM medical_record WHERE m_type = ? ORDER BY m_datetime", new String[]{"1"});
        while (c.moveToNext()) {
            rows.add(c.getLong(0) + " " + (int) c.getDouble(1));
        }
        c.close();
        return rows;
    }

    /** The meters' readings as "time value", each meter's oldest first. */
    static List<String> expected(StandInMeter... meters) {
        List<String> rows = new ArrayList<>();
        for (StandInMeter meter : meters) {
            // Copied before reversing, so meter.readings itself is left unchanged.
            List<StandInMeter.Reading> readings = new ArrayList<>(meter.readings);
            Collections.reverse(readings);
            for (StandInMeter.Reading r : readings) {
                rows.add(r.time.getTime() + " " + r.value);
            }
        }
        return rows;
    }

    /** The meter, picked for manual import, answers over the classic link; its readings are stored. */
    void classicImport() throws InterruptedException {
        // Short byte and command delays keep the classic exchange fast.
        monitor.meterDevice.byteDelay = 5;
        monitor.meterDevice.commandDelay = 5;
        MeterLinks.classic(monitor.meterDevice, meter);
        assertEquals("FINISH_IMPORT", runImport(manualImport()));
        assertEquals(expected(meter), storedReadings());
    }

    @Test
    public void classicImportStoresReadingsAndASecondImportNothingTwice() throws Exception {
        classicImport();
        // The import set the meter's clock to within two minutes of now.
        assertTrue(meter.clock != null && Math.abs(meter.clock.getTime() - System.currentTimeMillis()) < 120000);

        // A fourth reading; afterwards each of the four must be stored exactly once.
        meter.addReading(at(2026, 12, 3, 8, 0), 110);
        assertEquals("FINISH_IMPORT", runImport(manualImport()));
        assertEquals(expected(meter), storedReadings());
    }

    @Test
    public void afterAClassicImportTheMeterDropsTheLinkAndListeningImportsAnLeMeter() throws Exception {
        classicImport();

        // A paired LE meter; back on the main screen the monitor service listens for it again.
        BluetoothDevice leDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LE_ADDRESS);
        shadowOf(leDevice).setName("FORA TEST-2");
        StandInMeter leMeter = new StandInMeter("4272", "fedcba9876543210");
        leMeter.addReading(at(2026, 12, 4, 9, 0), 123);
        MeterLinks.le(leDevice, leMeter);
        PrefsUtils.savePreference(app, "BLE_PAIRED_METER_ADDR_0", LE_ADDRESS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // backToTdLink started TDLinkActivity; that intent is delivered to the paused main screen,
        // which is then resumed.
        main.pause().newIntent(started(TDLinkActivity.class)).resume();
        // Hands the service intent the app started on to the monitor, with start id 2.
        monitor.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The meter advertises until the listening service opens the import screen.
        Intent opened = null;
        long end = System.currentTimeMillis() + 20000;
        while (opened == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every registered scan callback gets a result for the LE device on each round, for up
            // to 20 s.
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(leDevice, null, -50, 0));
            }
            opened = started(ImportActivity.class);
            Thread.sleep(20);
        }
        assertNotNull(opened);
        assertEquals("FINISH_IMPORT", runImport(opened));
        // The classic meter's rows come first, then the LE meter's row.
        assertEquals(expected(meter, leMeter), storedReadings());
    }

    @Test
    public void leImportStoresReadings() throws Exception {
        MeterLinks.le(device, meter);
        assertEquals("FINISH_IMPORT", runImport(leImport()));
        assertEquals(expected(meter), storedReadings());
    }

    @Test
    public void aMeterThatStopsAnsweringEndsInTheTimeoutState() throws Exception {
        // A 300 ms timeout, and a meter that gives only two answers and then falls silent.
        monitor.meterDevice.responseTimeout = 300;
        meter.answersLeft = 2;
        MeterLinks.le(device, meter);
        assertEquals("COMMUICATION_TIMEOUT", runImport(leImport()));
        assertEquals(0, storedReadings().size());
    }

    @Test
    public void aModelTheAppDoesNotKnowIsReportedAsNotSupported() throws Exception {
        // Model 9999, which the test treats as unknown to the app.
        meter = new StandInMeter("9999", "0123456789abcdef");
        MeterLinks.le(device, meter);
        // The end state is not checked; the failure message stored by the receiver is.
        runImport(leImport());
        assertEquals(app.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library), lastMessage);
        assertEquals(0, storedReadings().size());
    }
}
