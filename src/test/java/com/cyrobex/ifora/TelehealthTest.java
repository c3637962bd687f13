/*
 * Robolectric tests that drive the settings tab's telehealth page against a TelehealthServer on a
 * local port, then check what the server holds in its accounts, meters, records and log. setUp
 * resets shared statics, starts the server, launches the activity and opens the app database;
 * tearDown stops the server. Helpers pick a site on the wheel or type a URL, insert readings
 * straight into the database, bind the upload service by hand and start the upload screen. They
 * pump the main looper while the app's own threads run. The tests cover registration, uploads on
 * tap and after an import, and refusals.
 */
package com.cyrobex.ifora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config.AppConfig;
import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.dialog.TeleHealthSettingsFragment;
import app.ui.NewAccountFragment;
import app.ui.RegisterFragment;
import com.cyrobex.ifora.widget.actionsheet.TeleHealthWheelButton;
import telehealth.TelehealthServer;

/** The telehealth page of the settings tab against the stand-in telehealth server. */
@RunWith(RobolectricTestRunner.class)
public class TelehealthTest {
    /**
     * Sixteen characters. storeReadings builds the meter's device_type from its first four.
     */
    static final String METER = "1234567890ABCDEF";
    TelehealthServer server;
    TDLinkActivity activity;
    Application app;
    SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        TDLinkActivityTest.freshProcess();
        // UploadRecordService keeps its state, message and binding in statics. Left over from an
        // earlier test, they could satisfy the wait in upload at once.
        UploadRecordService.lastState = 0;
        UploadRecordService.lastMessage = "";
        UploadRecordService.bound = false;
        UploadActivity.activityVisible = false; // statics outlive the previous test's screens
        // Started with port 0; gateway builds its URL from server.port() rather than from a fixed
        // number.
        server = TelehealthServer.start(0);
        app = RuntimeEnvironment.getApplication();
        activity = TDLinkActivityTest.start();
        // Opened through the app's own helper after the activity has started, so rows inserted
        // here are the ones the app queries.
        db = TdLinkDbHelper.getInstance(app).getWritableDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's own threads (request task, upload thread) run until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds. Each sleep gives background
        // threads time, and idle then runs the callbacks they posted to the main looper. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    FragmentManager stack() {
        // The settings screens are child fragments of the settings tab's fragment, so lookups by
        // tag go through its child manager.
        return activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager();
    }

    /** Settings tab, telehealth row, then the site named on the server wheel. */
    TeleHealthSettingsFragment open(String site) {
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        idle();
        // Taps the telehealth row on the settings home page, which puts the telehealth page on the
        // same child stack under FRAGMENT_SETTING_TELEHEALTH.
        stack().findFragmentByTag("FRAGMENT_SETTING_HOME").getView().findViewById(R.id.telehealth_service).performClick();
        idle();
        TeleHealthSettingsFragment page = (TeleHealthSettingsFragment) stack().findFragmentByTag("FRAGMENT_SETTING_TELEHEALTH");
        choose(page, site);
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the start's permission request
        return page;
    }

    /** The page with "Other" chosen and url typed in. */
    TeleHealthSettingsFragment openWithUrl(String url) {
        TeleHealthSettingsFragment page = open(app.getString(R.string.tele_health_service_list_other));
        type(page, url);
        return page;
    }

    /** Opens the server wheel and taps the entry shown as site. */
    static void choose(TeleHealthSettingsFragment page, String site) {
        TeleHealthWheelButton wheel = page.teleHealthWheel;
        wheel.performClick();
        // Instead of scrolling the wheel, this calls its change listener directly with the site's
        // index in the adapter's items. A name that is not in the list gives index -1.
        wheel.wheelListener.onChanged(wheel.wheelView, ((TeleHealthWheelButton.OptionWheelAdapter) wheel.wheelView.getViewAdapter()).items.indexOf(site));
        // The 300 ms idle also runs main-looper work that the choice posted with a delay, not just
        // work due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void type(TeleHealthSettingsFragment page, String url) {
        TeleHealthWheelButton wheel = page.teleHealthWheel;
        // Other is chosen first. After the text is set, the back key goes to onKeyPreIme, as when
        // the keyboard is closed, and the idle runs whatever that posted.
        choose(page, wheel.getContext().getString(R.string.tele_health_service_list_other));
        wheel.setText(url);
        wheel.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    String gateway() {
        // URL of the gateway path on the running server's port.
        return "http://127.0.0.1:" + server.port() + "/DeliverData/GatewayAPI.aspx";
    }

    static AlertDialog answer(int button) {
        // Acts only on the most recent AlertDialog; older dialogs that are still open are left
        // alone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    static String message(AlertDialog dialog) {
        // Reads the text of the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    void storeReadings(String meter, double... values) {
        ContentValues profile = new ContentValues();
        profile.put("device_id", meter);
        profile.put("device_mac", "00:11:22:33:44:55");
        // For example, meter 1234567890ABCDEF gives device type TD1234.
        profile.put("device_type", "TD" + meter.substring(0, 4));
        // insert returns the new row id, and each reading refers to it through meter_profile_id.
        long meterId = db.insert("meter_profile", null, profile);
        for (double value : values) {
            ContentValues row = new ContentValues();
            row.put("m_type", 1);
            row.put("m_datetime", System.currentTimeMillis());
            // value_1 holds the reading; the registration test expects it back on the server as
            // Value1, e.g. 120 arrives as "120".
            row.put("value_1", value);
            row.put("value_4", 0);
            row.put("measure_slot", 2);
            row.put("meter_profile_id", meterId);
            row.put("rec_status", 0);
            row.put("isdemo", 0);
            db.insert("medical_record", null, row);
        }
    }

    /** Taps upload on the page and runs the upload screen the page starts, bound to the upload service. */
    UploadActivity upload(TeleHealthSettingsFragment page) throws InterruptedException {
        // The service is created directly and its binder is registered for bindService. When the
        // upload screen binds, it gets this instance.
        UploadRecordService service = Robolectric.buildService(UploadRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UploadRecordService.class),
                new ComponentName(app, UploadRecordService.class), service.onBind(null));
        page.uploadLabel.performClick();
        idle();
        // Tapping upload starts the upload screen. The intent is read back from the shadow and
        // built through setup.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, started).setup().get();
        // Waits until the service's state is 10, or until it is 0 with no upload running and a
        // message set. The second case covers an upload refused before it finishes.
        waitFor(() -> UploadRecordService.lastState == 10 || UploadRecordService.lastState == 0 && !UploadRecordService.uploading
                && UploadRecordService.lastMessage.length() > 0);
        return upload;
    }

    static void create(NewAccountFragment account) {
        account.usernameField.setText("alice");
        account.passwordField.setText("secret");
        account.emailField.setText("alice@example.com");
        account.createButton.performClick();
    }

    @Test
    public void newAccountAndMeterRegisteredOnThePresetSiteThenReadingsUploaded() throws Exception {
        // The register button shows for two preset sites only: the stand-in serves one of them over
        // https (its host name is this machine in the build's hosts file; the JVM trusts its certificate).
        server.stop();
        // Restarted on port 443 with a keystore so the preset site's https address reaches this
        // server. It is stored in the same field, so tearDown still stops it.
        server = TelehealthServer.start(443, "src/test/resources/telehealth-keystore.p12", "telehealth");
        TeleHealthSettingsFragment page = open(AppConfig.siteNames[8]);
        assertTrue(page.registerButton.isShown());
        page.registerButton.performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE); // save the changed server first
        RegisterFragment register = (RegisterFragment) stack().findFragmentByTag("RegisterFragment");
        register.newAccountLink.performClick();
        idle();
        NewAccountFragment account = (NewAccountFragment) stack().findFragmentByTag("NewAccountFragment");
        create(account);
        // The server stores a mapping under SAMPLEAPP plus the user name. The test waits for that
        // first, then for the success dialog, which comes from the app's request thread.
        waitFor(() -> server.mappings.containsKey("SAMPLEAPPalice"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message(ShadowAlertDialog.getLatestAlertDialog()).equals(app.getString(R.string.register_new_account_success)));
        assertEquals("secret", server.accounts.get("alice"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the success dialog leaves the register page on the stack, ready for the meter
        // step.
        assertTrue(register.isAdded());

        // the same account's meter
        register.usernameField.setText("alice");
        register.passwordField.setText("secret");
        register.meterField.setText(METER);
        register.registerButton.performClick();
        waitFor(() -> server.meters.containsKey(METER));
        // The meter is mapped to the account whose name and password were entered with it.
        assertEquals("alice", server.meters.get(METER));
        waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(app.getString(R.string.register_map_success)));

        // a second new account under the same name is refused with the server's message
        register.newAccountLink.performClick();
        idle();
        NewAccountFragment second = (NewAccountFragment) stack().findFragmentByTag("NewAccountFragment");
        create(second);
        // The refusal text comes from the server, so only part of it is matched.
        waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).contains("already exists"));
        answer(DialogInterface.BUTTON_POSITIVE);
        second.backButton.performClick();
        idle();

        storeReadings(METER, 120, 98);
        // No upload has happened yet, so the preference still returns its default of 0.
        assertEquals(0L, PrefsUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L));
        register.backButton.performClick();
        idle();
        assertTrue(page.uploadLabel.isShown());
        UploadActivity upload = upload(page);
        // The upload screen asks for notification permission when it starts.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(upload).getLastRequestedPermission().requestedPermissions[0]);
        // One server record per stored reading, in insertion order: 120, then 98.
        assertEquals(2, server.records.size());
        assertEquals(METER, server.records.get(0).get("MeterID"));
        assertEquals("120", server.records.get(0).get("Value1"));
        assertEquals("98", server.records.get(1).get("Value1"));
        assertTrue((Long) PrefsUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L) > 0);
        assertEquals(app.getString(R.string.upload_message_upload_successful), UploadRecordService.lastMessage);
        assertNotNull(upload.getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG")
                .getChildFragmentManager());
    }

    @Test
    public void importEndWithAutoUploadUploadsReadingsAndDiaryWithANotification() throws Exception {
        // The account and its meter mapping go straight into the server's maps, skipping
        // registration.
        server.accounts.put("carol", "pw");
        server.meters.put(METER, "carol");
        storeReadings(METER, 140);
        ContentValues entry = new ContentValues();
        entry.put("diary_date", System.currentTimeMillis());
        entry.put("phaseii", 1);
        entry.put("plan_category", 0);
        entry.put("Carbs", "30");
        entry.put("rec_status", 0);
        entry.put("isdemo", 0);
        // A diary row with carbs, expected on the server as a DIARY record after the reading.
        db.insert("diary", null, entry);
        // The URL and the auto-upload switch are saved as preferences, so no settings screen is
        // opened.
        PrefsUtils.savePreference(app, "TELEHEALTH_URL", gateway());
        PrefsUtils.savePreference(app, "AUTO_UPLOAD_SW", Boolean.TRUE);
        UploadRecordService upload = Robolectric.buildService(UploadRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UploadRecordService.class),
                new ComponentName(app, UploadRecordService.class), upload.onBind(null));
        ImportMeterRecordService importer = Robolectric.buildService(ImportMeterRecordService.class).create().get();
        importer.notificationHandler.sendEmptyMessage(12); // import done
        // Two records: the reading and the diary entry. Waiting until uploading also ends means
        // the notification and the last upload time are in place before the asserts.
        waitFor(() -> server.records.size() == 2 && !UploadRecordService.uploading);
        idle();
        assertEquals("DIARY", server.records.get(1).get("RecordType"));
        assertEquals("30", server.records.get(1).get("Carbs"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the id the notification is expected under; its channel must also exist.
        android.app.Notification shown = shadowOf(nm).getNotification(7831);
        assertEquals(UploadRecordService.CHANNEL_ID, shown.getChannelId());
        assertNotNull(nm.getNotificationChannel(UploadRecordService.CHANNEL_ID));
        assertTrue((Long) PrefsUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L) > 0);
    }

    @Test
    public void uploadForAnUnregisteredMeterShowsTheRefusal() throws Exception {
        server.accounts.put("bob", "pw");
        // This meter was never mapped to any account on the server.
        storeReadings("FEDCBA0987654321", 150);
        TeleHealthSettingsFragment page = openWithUrl(gateway());
        upload(page);
        assertEquals(0, server.records.size());
        assertEquals(app.getString(R.string.upload_message_no_mapping_result), UploadRecordService.lastMessage);
        // Nothing reached the server, and the last upload time keeps its default.
        assertEquals(0L, PrefsUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L));
    }

    @Test
    public void noNetworkOrEmptyUrlIsRefusedBeforeAnyRequest() {
        storeReadings(METER, 110);
        TeleHealthSettingsFragment page = openWithUrl("");
        page.uploadLabel.performClick();
        idle();
        // An empty URL is refused on tap: no activity starts, and the page's own dialog fragment
        // carries the empty-URL text.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING")
                .getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertEquals(app.getString(R.string.upload_message_url_is_empty), ((TeleHealthSettingsFragment.UploadMessageDialog) dialog).message);

        type(page, gateway());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The switch is turned on before the offline tap; the last line checks that its value was
        // saved anyway.
        page.uploadSwitch.setChecked(true);
        page.uploadLabel.performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        page.registerButton.performClick();
        idle();
        assertEquals(app.getString(R.string.connet_to_internet), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The server logged no request of any kind.
        assertTrue(server.log.isEmpty());
        assertEquals(Boolean.TRUE, PrefsUtils.getPreference(app, "AUTO_UPLOAD_SW", false)); // saved all the same
    }
}
