/*
 * Imports readings from a Bluetooth meter into the local medical_record store and reports each
 * step as a numbered state. ImportThread checks Bluetooth, connects over classic or LE links, gets
 * a command set for the meter, reads the record header and records, skips records already stored,
 * saves new glucose readings, and saves the first read record's key as the import marker. Each
 * step posts a state code to NotificationHandler. That handler turns the code into text, shows a
 * notification when ImportActivity is not in front, stores it in lastState and lastStateMessage,
 * and broadcasts a matching action. onCreate must run first, and meterController, deviceAddress
 * and bleMode must be assigned on the service before the thread starts; with a null
 * meterController, run does nothing but enter its message loop.
 */
package com.cyrobex.ifora;

import app.bluetooth.BluetoothConnection;
import app.meter.MeterCommand;
import app.db.BaseTableDao;
import app.db.HealthDao;
import app.db.MeterDataSource;
import model.MeterRecord;
import error.BluetoothNotEnabledException;
import error.NeedSelectMeterException;
import exception.AndroidDeviceBluetoothUtilException;
import errors.CommunicationTimeoutException;
import exception.ExceedRetryTimesException;
import exception.MeterCmdWrongException;
import exception.NotSupportBluetoothException;
import exception.NotSupportMeterException;
import errors.NoResponseException;
import image.DefaultImageListener;
import network.NetworkUtils;
import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;
import app.record.GlucoseRecord;
import app.record.RecordHeader;
import app.plan.RecordStore;
import app.util.ValueMappers;
import unit.GlucoseUnit;
import app.model.MeterUser;
import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImportMeterRecordService
extends Service {
    /*static variables*/
    public static boolean bound;
    /**
     * Set true when ImportThread.run starts and false at the end of its finally block.
     */
    public static boolean running;
    /**
     * Last state code handled by NotificationHandler; the import thread's finally block reads it
     * to decide whether to post the finish state 16.
     */
    public static int lastState;
    /**
     * Text of the last handled state, kept statically so it outlives the service instance.
     */
    public static String lastStateMessage = "";
    /*instance variables*/
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Cleared in onUnbind; clearing it does not stop a thread that is already running.
     */
    public ImportThread importThread;
    public NotificationHandler notificationHandler;
    /**
     * Looper of the HandlerThread started in onCreate; only serviceHandler uses it.
     */
    public Looper looper;
    /**
     * Only logs a line when onBind posts message 0.
     */
    public ServiceHandler serviceHandler;
    /*database*/
    public SQLiteDatabase database;
    /**
     * Built in onCreate with the demo flag read at that moment, so later changes to the flag do
     * not reach this store.
     */
    public RecordStore meterStore;
    /**
     * Queried by hasSameHealthData to find readings that are already stored.
     */
    public HealthDao dbHelper;
    /**
     * Unbound once state 16 is handled, if the service is still marked bound.
     */
    public ServiceConnection bindConnection;
    /*meter*/
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Link to the meter; its getState values 3 and 4 are treated as connected throughout the
     * import.
     */
    public BluetoothConnection meterController;
    /**
     * Command set built fresh on each run and set back to null in the finally block.
     */
    public MeterCommand recordSet;
    /**
     * Used both to open the Bluetooth connection and as the key of the meter's row in meterStore.
     */
    public String deviceAddress;
    /**
     * Only matters when bleMode is false: then the thread skips connecting and uses the existing
     * link.
     */
    public boolean meterReady;
    /**
     * Chooses connect over connectTo and makes the thread start the LE reader thread.
     */
    public boolean bleMode;
    /**
     * Text of the last state shown; state 16 reuses it as its own text.
     */
    public String lastMessage;
    public final IBinder binder = new LocalBinder();

    /**
     * Lets clients in the same process get this service instance directly from the binder returned
     * by onBind.
     */
    public class LocalBinder
    extends Binder {
        public ImportMeterRecordService getService() {
            return ImportMeterRecordService.this;
        }
    }

    /**
     * Holds the service only weakly, so queued messages do not keep a destroyed service alive.
     */
    public static final class ServiceHandler
    extends Handler {
        public final WeakReference<ImportMeterRecordService> serviceWeekReference;
        public ServiceHandler(Looper looper, ImportMeterRecordService service) {
            super(looper);
            this.serviceWeekReference = new WeakReference<ImportMeterRecordService>(service);
        }
        @Override
        public void handleMessage(Message message) {
            ImportMeterRecordService service = this.serviceWeekReference.get();
            if (service != null && (message.what) == 0) {
                Log.i("ImportMeterRecordService", "bind import service");
            }
        }
    }

    /**
     * Runs on the main thread, because onCreate builds it with the no-looper constructor. It also
     * owns the connection used to start UploadRecordService after a successful import.
     */
    public static class NotificationHandler
    extends Handler {
        public UploadRecordService uploadService;
        /**
         * After a bind made in state 12, this keeps the upload service, sets its static flags, and
         * starts an UploadThread unless one exists or an upload is already running.
         */
        public ServiceConnection uploadConnection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                UploadRecordService.LocalBinder localBinder = (UploadRecordService.LocalBinder)iBinder;
                UploadRecordService uploadRecordService = localBinder.getService();
                NotificationHandler.this.uploadService = uploadRecordService;
                UploadRecordService.bound = true;
                UploadRecordService.suppressBroadcast = true;
                if (UploadRecordService.bound) {
                    // Gives the upload service this connection object as its serviceConnection.
                    uploadRecordService.serviceConnection = this;
                    if ((uploadRecordService.uploadThread == null) && (UploadRecordService.uploading == false)) {
                        uploadRecordService.uploadThread = uploadRecordService.new UploadThread();
                        uploadRecordService.uploadThread.start();
                    }
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                UploadRecordService.bound = false;
                UploadActivity.uploadRunning = false;
                UploadRecordService.suppressBroadcast = false;
            }
        };
        public final WeakReference<ImportMeterRecordService> serviceWeekReference;

        public NotificationHandler(ImportMeterRecordService service) {
            this.serviceWeekReference = new WeakReference<ImportMeterRecordService>(service);
        }
        @Override
        public void handleMessage(Message message) {
            if (message == null) {
                return;
            }
            // The service may already be collected; then the message is dropped with no
            // notification or broadcast.
            ImportMeterRecordService service = this.serviceWeekReference != null? this.serviceWeekReference.get() : null;
            if (service == null) {
                return;
            }
            String title = service.getString(R.string.title_import);
            String msg = "";
            // Maps the state code to user text; codes with no case, such as 0 and 10, leave msg
            // empty, so state 10 sets lastMessage to "".
            switch (message.what) {
                case 1: {
                    msg = service.getString(R.string.import_process_ready_to_import);
                    break;
                }
                case 2:
                case 4: 
                case 5: 
                case 6: {
                    msg = service.getString(R.string.bluetooth_need_to_pair);
                    break;
                }
                case 3: 
                case 7: 
                case 14: 
                case 17: {
                    msg = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
                    break;
                }
                case 8: {
                    msg = service.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);
                    break;
                }
                case 9: {
                    msg = service.getString(R.string.import_process_connecting_meter);
                    break;
                }
                case 11: {
                    // The running count of saved records that the import thread put in the message
                    // Bundle.
                    int num = message.getData().getInt("IMPORT_RECORDS");
                    msg = service.getResources().getQuantityString(R.plurals.importing, num, new Object[]{num});
                    break;
                }
                case 12: {
                    msg = service.getString(R.string.import_successful);
                    // The preference is turned into a string and parsed, so both a stored Boolean
                    // and a stored "true" text enable auto upload.
                    boolean flag = Boolean.valueOf(PrefsUtils.getPreference(service.getApplicationContext(), "AUTO_UPLOAD_SW", Boolean.valueOf(false)).toString());
                    if (!flag) 
                        break;
                    // If the previous upload ended in its state 10, the flags are reset and the
                    // old binding is dropped, so a fresh bind follows below.
                    if (UploadRecordService.lastState == 10) {
                        UploadRecordService.lastState = 0;
                        UploadRecordService.lastMessage = "";
                        if (UploadRecordService.bound && this.uploadService != null) {
                            this.uploadService.getApplicationContext().unbindService(this.uploadConnection);
                            UploadRecordService.bound = false;
                            UploadRecordService.suppressBroadcast = false;
                        }
                    }
                    // An existing binding means an upload is already in hand, so no second bind is
                    // made.
                    if (UploadRecordService.bound) 
                        break;
                    Service uploadOwner = this.serviceWeekReference.get();
                    Intent uploadIntent = new Intent(uploadOwner, UploadRecordService.class);
                    // BIND_AUTO_CREATE creates the upload service if needed;
                    // uploadConnection.onServiceConnected then starts the upload thread.
                    uploadOwner.getApplicationContext().bindService(uploadIntent, this.uploadConnection, Context.BIND_AUTO_CREATE);
                    break;
                }
                case 15: {
                    msg = service.getString(R.string.android_device_not_support_bluetooth);
                    break;
                }
                case 13: {
                    msg = service.getString(R.string.import_successful_no_record_to_import);
                    break;
                }
                case 16: {
                    msg = service.lastMessage;
                    break;
                }
            }
            // A notification is shown only when ImportActivity is not in the foreground; the state
            // is recorded and broadcast either way.
            if (ImportActivity.isForeground == false) {
                boolean autoImport;
                ArrayList<Intent> arrayList;
                ComponentName componentName;
                autoImport = ImportMeterRecordService.bound;
                service.notificationBuilder = new NotificationCompat.Builder(service);
                service.notificationBuilder.mNotification.icon = R.drawable.ic_notification_launcher;
                service.notificationBuilder.setAutoCancel(true);
                Intent intent = new Intent(service, ImportActivity.class);
                intent.putExtra("START_BY_IMPORT_SERVICE", true);
                // ImportActivity receives the state code, so it can show the same step when opened
                // from the notification.
                intent.putExtra("STATE", message.what);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                arrayList = new ArrayList<Intent>();
                componentName = new ComponentName(service, ImportActivity.class);
                // Each parent is inserted at index 0, so the root ancestor ends up first; with
                // parents A then B found, the list becomes B, A, ImportActivity.
                int index = arrayList.size();
                // Put the parent activities of ImportActivity in front of it
                try {
                    Intent parentIntent;
                    while ((parentIntent = NavUtils.getParentActivityIntent(service, componentName)) != null) {
                        arrayList.add(index, parentIntent);
                        componentName = parentIntent.getComponent();
                    }
                }
                catch (PackageManager.NameNotFoundException e2) {
                    // A parent name in the manifest metadata that does not resolve stops the whole
                    // handler with an exception.
                    Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                    throw new IllegalArgumentException(e2);
                }
                arrayList.add(intent);
                // The flag word passed to getActivities depends on the SDK level: API 31 and newer
                // get one value, older versions the other.
                int flags = Build.VERSION.SDK_INT >= 31 ? 67108864 : 134217728;
                if (arrayList.isEmpty())
                    throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
                Intent[] intentArray = arrayList.toArray(new Intent[arrayList.size()]);
                // Only the first intent gets the new-task and clear-task flags, so tapping the
                // notification rebuilds a fresh task with the parent chain under ImportActivity.
                Intent intent2 = new Intent(intentArray[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                intentArray [0] = intent2;
                PendingIntent pendingIntent = PendingIntent.getActivities(service, 0 , intentArray, flags, null);
                service.notificationBuilder.mContentIntent = pendingIntent;
                service.notificationBuilder.setContentTitle(title);
                service.notificationBuilder.setContentText(msg);
                // Every state except the finish state 16 shows an indeterminate progress bar.
                if (message.what != 16) {
                    service.notificationBuilder.setProgress(0, 0, true);
                }
                NotificationManager notificationManager = (NotificationManager)service.getSystemService("notification");
                // The fixed id makes each state replace the same notification instead of adding a
                // new one.
                notificationManager.notify(1387, service.notificationBuilder.build());
            }
            service.lastMessage = msg;
            ImportMeterRecordService.lastState = message.what;
            ImportMeterRecordService.lastStateMessage = msg;
            Intent intent = new Intent();
            String importMessage = service.lastMessage;
            String string = null;
            // Maps the state code to a broadcast action; state 0 has no case and is broadcast with
            // a null action. States 8 and 17 share one action.
            switch (message.what) {
                case 1: {
                    string = "com.cyrobex.ifora.READY_START_IMPORT";
                    break;
                }
                case 2: {
                    string = "com.cyrobex.ifora.NEED_TO_PAIR_DEVICE";
                    break;
                }
                case 4: {
                    string = "com.cyrobex.ifora.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
                    break;
                }
                case 5: {
                    string = "com.cyrobex.ifora.CONNECTED_METER_NOT_CORRECT";
                    break;
                }
                case 6: {
                    string = "com.cyrobex.ifora.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
                    break;
                }
                case 3: {
                    string = "com.cyrobex.ifora.UNKNOWN_EXCEPTION";
                    break;
                }
                case 10: {
                    string = "com.cyrobex.ifora.CONNECT_METER_SUCCESS";
                    break;
                }
                case 11: {
                    string = "com.cyrobex.ifora.IMPORTING";
                    break;
                }
                case 12: {
                    string = "com.cyrobex.ifora.IMPORT_SUCCESSFUL";
                    break;
                }
                case 7: {
                    string = "com.cyrobex.ifora.EXCEED_RETRY_TIMES";
                    break;
                }
                case 8: 
                case 17: {
                    string = "com.cyrobex.ifora.BT_NOT_ENABLED_EXCEPTION";
                    break;
                }
                case 9: {
                    string = "com.cyrobex.ifora.CONNECTING_METER";
                    break;
                }
                case 15: {
                    string = "com.cyrobex.ifora.NOT_SUPPORT_BLUETOOTH";
                    break;
                }
                case 14: {
                    string = "com.cyrobex.ifora.COMMUICATION_TIMEOUT";
                    break;
                }
                case 13: {
                    string = "com.cyrobex.ifora.NO_RECORD_TO_IMPORT";
                    break;
                }
                case 16: {
                    string = "com.cyrobex.ifora.FINISH_IMPORT";
                    break;
                }
            }
            intent.setAction(string);
            // Receivers get the same text stored in lastMessage under IMPORT_MESSAGE.
            intent.putExtra("IMPORT_MESSAGE", importMessage);
            service.getApplicationContext().sendBroadcast(intent);
            // After the finish state, the binding held in bindConnection is released once and the
            // static flag is cleared.
            if (message.what == 16 && ImportMeterRecordService.bound && service.bindConnection != null) {
                service.getApplicationContext().unbindService(service.bindConnection);
                ImportMeterRecordService.bound = false;
            }
        }
    }
    /**
     * 
     * Import thread.
     */
    public class ImportThread
    extends Thread {
        /**
         * Read once when the thread is built, with defaults for any missing preference, and passed
         * to saveMeasurement for every record; later changes to the settings are not seen by this
         * thread.
         */
        public Map<String, String> timeSettings;
        public ImportThread() {
            this.timeSettings = new HashMap<String, String>();
            this.timeSettings.put("GET_UP_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "GET_UP_TIME", "07:00")));
            this.timeSettings.put("BREAKFAST_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "BREAKFAST_TIME", "08:00")));
            this.timeSettings.put("LUNCH_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "LUNCH_TIME", "12:00")));
            this.timeSettings.put("DINNER_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "DINNER_TIME", "18:00")));
            this.timeSettings.put("SLEEP_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "SLEEP_TIME", "23:00")));
        }

        /**
         * The barcode argument is the meter's device info value. For a four-character value
         * starting with "4" and a nonzero count, the count drops by one when it is ahead of
         * readIndex by more than one. Example: count 10 and readIndex 9 give offset 1 and return
         * 10; readIndex 5 gives offset 5 and returns 9; readIndex 12 gives offset -2 and returns
         * 10.
         */
        public final int adjustRecordCount(RecordHeader recordHeader, String barcode) {
            if (barcode.length() == 4 && (barcode.startsWith("4")) && recordHeader.recordCount != 0) {
                int offset = recordHeader.recordCount - recordHeader.readIndex;
                if (offset == 1) {
                    return recordHeader.recordCount;
                }
                if (offset > 1) {
                    return recordHeader.recordCount - 1;
                }
            }
            return recordHeader.recordCount;
        }
        @Override
        public void run() {
            // The thread gets its own looper; Looper.loop at the end keeps the thread alive after
            // the import, serving messages sent to that looper.
            Looper.prepare();
            running = true;
            if (ImportMeterRecordService.this.meterController != null) {
                try {
                    // Decides whether lookups and saves use the demo rows or the real ones, by the
                    // isdemo column.
                    boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());
                    // A null adapter skips this check, so the import then goes on to the
                    // connection step.
                    if (ImportMeterRecordService.this.bluetoothAdapter != null && ImportMeterRecordService.this.bluetoothAdapter.isEnabled() == false) {
                        throw new BluetoothNotEnabledException();
                    }
                    // Both states go to the same handler, so "ready" is always handled before
                    // "connecting".
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(1);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(9);
                    // Connect unless the meter is ready already or the connection is up
                    if (!(ImportMeterRecordService.this.meterReady && !ImportMeterRecordService.this.bleMode || ImportMeterRecordService.this.meterController.getState() == 4 || ImportMeterRecordService.this.meterController.getState() == 3)) {
                        // With no saved address this step fails as state 4, the request to select
                        // a meter.
                        if (TextUtils.isEmpty(ImportMeterRecordService.this.deviceAddress)) {
                            throw new NeedSelectMeterException();
                        }
                        BluetoothDevice device = NetworkUtils.getRemoteDevice(ImportMeterRecordService.this.deviceAddress);
                        if (ImportMeterRecordService.this.bleMode) {
                            ImportMeterRecordService.this.meterController.connect(ImportMeterRecordService.this.getApplicationContext(), device);
                        } else {
                            ImportMeterRecordService.this.meterController.connectTo(device);
                        }
                        // Wait up to 10 seconds for the connection
                        long startTime = System.currentTimeMillis();
                        // Polls the state in a tight loop with no sleep; after 10000 ms without
                        // reaching state 3 it fails as state 14.
                        while (ImportMeterRecordService.this.meterController.getState() != 3) {
                            if (System.currentTimeMillis() - startTime <= 10000) continue;
                            throw new CommunicationTimeoutException();
                        }
                    }
                    // A link made by the listening service is already in state 3: the LE reader
                    // starts here in either case.
                    if (ImportMeterRecordService.this.bleMode && ImportMeterRecordService.this.meterController.leConnectedThread == null) {
                        ImportMeterRecordService.this.meterController.startLeConnectedThread();
                    }
                    try {
                        // Any failure here is rethrown as a communication timeout (state 14); no
                        // command set for the meter is reported just below as unsupported (state 8).
                        ImportMeterRecordService.this.recordSet = DefaultImageListener.createMeterCommand(ImportMeterRecordService.this.meterController);
                    }
                    catch (Exception e) {
                        throw new CommunicationTimeoutException();
                    }
                    if (ImportMeterRecordService.this.recordSet == null) {
                        throw new NotSupportMeterException();
                    }
                    // State 10 has no text but is broadcast as a successful connection.
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(10);
                    String receiveDeviceAddress = ImportMeterRecordService.this.meterController.getAddress();
                    String deviceName = ImportMeterRecordService.this.meterController.getDeviceName();
                    // Scans the 11 paired-meter slots, 0 through 10, and refreshes the stored name
                    // in the first slot whose saved address matches the connected meter; unmatched
                    // meters leave all slots alone.
                    for (int index = 0; index <= 10; ++index) {
                        String deviceName2 = "BLE_PAIRED_METER_NAME_" + String.valueOf(index);
                        String deviceAddrss2 = "BLE_PAIRED_METER_ADDR_" + String.valueOf(index);
                        String temp = String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), deviceAddrss2, ""));
                        if (!receiveDeviceAddress.equals(temp)) continue;
                        PrefsUtils.savePreference(ImportMeterRecordService.this.getApplicationContext(), deviceName2, deviceName);
                        PrefsUtils.savePreference(ImportMeterRecordService.this.getApplicationContext(), deviceAddrss2, receiveDeviceAddress);
                        break;
                    }

                    // Sets the meter clock to the phone's current time before any records are
                    // read.
                    ImportMeterRecordService.this.recordSet.syncDateTime(new Date());
                    int recordCount = adjustRecordCount(ImportMeterRecordService.this.recordSet.readRecordHeader(MeterUser.CurrentUser), ImportMeterRecordService.this.recordSet.readDeviceInfo().getValue());
                    int importCount;
                    if (recordCount > 0) {
                        String model = ImportMeterRecordService.this.recordSet.readDeviceInfo().getValue();
                        String serialNumber = ImportMeterRecordService.this.recordSet.readSerialNumber().getValue();
                        boolean newMeter;
                        // The first time this address is seen, a meter row is created. newMeter
                        // then sends every record to the duplicate check, whatever the import
                        // marker holds.
                        if (ImportMeterRecordService.this.meterStore.countDevice(ImportMeterRecordService.this.deviceAddress) == 0) {
                            ImportMeterRecordService.this.meterStore.registerDeviceIfAbsent(ImportMeterRecordService.this.deviceAddress, model, serialNumber);
                            newMeter = true;
                        } else {
                            newMeter = false;
                        }
                        MeterRecord meterEntity = ImportMeterRecordService.this.meterStore.findDevice(ImportMeterRecordService.this.deviceAddress);
                        // Holds the key of record 0, the first record read; it becomes the import
                        // marker saved for the next run.
                        String lastImport = null;
                        importCount = 0;
                        int duplicateCount = 0;
                        for (int i = 0; i < recordCount; i++) {
                            app.record.MeterRecord record = ImportMeterRecordService.this.recordSet.readRecord(i);
                            if (0 == i) {
                                lastImport = record.getRecordKey();
                            }
                            // Skip the record that was imported last time
                            if (newMeter || meterEntity != null && meterEntity.getLastImport() == null || !new String(meterEntity.getLastImport()).equals(record.getRecordKey())) {
                                // Only glucose records can match a stored reading; any other
                                // record type counts as new.
                                boolean isNewRecord = !ImportMeterRecordService.hasSameHealthData(ImportMeterRecordService.this, demoMode, record);
                                if (!isNewRecord) {
                                    // Stop after the third record that is already stored
                                    duplicateCount++;
                                    // The count adds up over the whole loop, not just runs in a
                                    // row. Example: if records 0, 1 and 2 are all stored, the loop
                                    // stops at i 2, and with nothing imported the marker is still
                                    // set to record 0's key.
                                    if (duplicateCount == 3) {
                                        if (importCount == 0) {
                                            ImportMeterRecordService.saveLastImport(ImportMeterRecordService.this, demoMode, meterEntity, ImportMeterRecordService.this.deviceAddress, serialNumber, lastImport);
                                        }
                                        break;
                                    }
                                }
                                // A duplicate below the third falls through here, and since
                                // isNewRecord is false it is skipped with no save and no progress
                                // message.
                                if (isNewRecord) {
                                    if (record instanceof GlucoseRecord) {
                                        int type = ((GlucoseRecord) record).getType();
                                        int marker = ((GlucoseRecord) record).getMarker();
                                        // Glucose records with type 4, or marker 5 or 6, are
                                        // dropped before saving, and no progress message is sent
                                        // for them.
                                        if (GlucoseUnit.isSame(type, 4) || GlucoseUnit.isSame(marker, 5) || GlucoseUnit.isSame(marker, 6)) {
                                            continue;
                                        }
                                        if (meterEntity == null) {
                                            meterEntity = ImportMeterRecordService.this.meterStore.findDevice(ImportMeterRecordService.this.deviceAddress);
                                        }
                                        // A record counts as imported only when saveMeasurement
                                        // returns 1.
                                        if (GlucoseUnit.isSame(ImportMeterRecordService.this.meterStore.saveMeasurement(ImportMeterRecordService.this.getApplicationContext(), record, meterEntity, this.timeSettings, demoMode), 1)) {
                                            ++importCount;
                                        }
                                    }
                                    // Sent after each new record that was not dropped, including
                                    // non-glucose records, carrying the running count of saved
                                    // records.
                                    Message message = ImportMeterRecordService.this.notificationHandler.obtainMessage(11);
                                    Bundle data = new Bundle();
                                    data.putInt("IMPORT_RECORDS", importCount);
                                    message.setData(data);
                                    ImportMeterRecordService.this.notificationHandler.sendMessage(message);
                                }
                            }
                        }
                        // Once at least one record is saved, the marker moves to the key of record
                        // 0.
                        if (importCount > 0) {
                            ImportMeterRecordService.saveLastImport(ImportMeterRecordService.this, demoMode, meterEntity, ImportMeterRecordService.this.deviceAddress, serialNumber, lastImport);
                        }
                    } else {
                        importCount = 0;
                    }
                    // A run that saves nothing, including one with a zero or negative record
                    // count, ends as state 13 rather than 12.
                    if (importCount > 0) {
                        ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(12);
                    } else {
                        ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(13);
                    }
                }
                catch (NeedSelectMeterException e) {
                    // Each handler logs the exception and turns it into a state code. States 3, 7,
                    // 14 and 17 share the text asking whether Bluetooth is on, and states 4 and 6
                    // share the pairing text.
                    Log.e("ImportMeterRecordService", "NeedSelectMeterException", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(4);
                }
                catch (AndroidDeviceBluetoothUtilException e) {
                    Log.e("ImportMeterRecordService", "AndroidDeviceBluetoothUtilException", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(6);
                }
                catch (ExceedRetryTimesException e) {
                    Log.e("ImportMeterRecordService", "ExceedRetryTimesException", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(7);
                }
                catch (NotSupportMeterException e) {
                    Log.e("ImportMeterRecordService", "NotSupportMeterException", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(8);
                }
                catch (CommunicationTimeoutException | NoResponseException e) {
                    Log.e("ImportMeterRecordService", "CommunicationTimeoutException", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(14);
                }
                catch (NotSupportBluetoothException e) {
                    Log.e("ImportMeterRecordService", "NotSupportBluetoothException", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(15);
                }
                catch (MeterCmdWrongException e) {
                    Log.e("ImportMeterRecordService", "MeterCmdWrongException", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(3);
                }
                catch (BluetoothNotEnabledException e) {
                    Log.e("ImportMeterRecordService", "BluetoothNotEnabledException", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(17);
                }
                catch (Exception e) {
                    // Any other exception, such as a runtime error during reading or saving, is
                    // reported as state 3.
                    Log.e("ImportMeterRecordService", "unknown exception", e);
                    ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(3);
                }
                finally {
                    // The command set is closed only when one was built and the link is still in
                    // state 3 or 4.
                    if (ImportMeterRecordService.this.meterController != null && ImportMeterRecordService.this.recordSet != null && (ImportMeterRecordService.this.meterController.getState() == 3 || ImportMeterRecordService.this.meterController.getState() == 4)) {
                        ImportMeterRecordService.this.recordSet.shutdown(0);
                    }
                    if (ImportMeterRecordService.this.meterController != null && ImportMeterRecordService.this.bluetoothAdapter != null && ImportMeterRecordService.this.bluetoothAdapter.isEnabled()) {
                        // With Bluetooth on and the link already in state 0, the thread waits two
                        // seconds before going on.
                        if (ImportMeterRecordService.this.meterController.getState() == 0) {
                            try {
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException interruptedException) {
                            }
                        }
                    }
                    try {
                        // A short pause on every path before the final state is decided.
                        Thread.sleep(200);
                    }
                    catch (Exception exception) {}
                    // Clearing it makes the next run build a new command set for whichever meter
                    // is connected then.
                    ImportMeterRecordService.this.recordSet = null;
                    // The finish state 16 follows only a successful or empty import; failures keep
                    // their error state as the last one.
                    int state = ImportMeterRecordService.lastState;
                    if (state == 12 || state == 13) {
                        ImportMeterRecordService.this.notificationHandler.sendEmptyMessage(16);
                    }
                    running = false;
                }
            }
            Looper.loop();
        }
    }
    @Override
    public void onCreate() {
        // Serves only ServiceHandler; NotificationHandler runs on the thread that calls onCreate.
        HandlerThread thread = new HandlerThread("ImportMeterRecordServiceArguments", 10);
        thread.start();
        // One writable database is shared by meterStore and dbHelper.
        this.database = TdLinkDbHelper.getInstance(this.getApplicationContext()).getWritableDatabase();
        boolean hasF8 = Boolean.valueOf(PrefsUtils.getPreference(this.getApplicationContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());
        this.meterStore = new RecordStore(this.database, hasF8, this.getApplicationContext());
        this.dbHelper = new HealthDao(this.database, 0);
        this.looper = thread.getLooper();
        this.serviceHandler = new ServiceHandler(this.looper, this);
        this.bluetoothAdapter = NetworkUtils.getBluetoothAdapter();
        // The no-looper Handler constructor binds this handler to the calling thread's looper,
        // which for onCreate is the main thread.
        this.notificationHandler = new NotificationHandler(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Only the reference is dropped; a running import thread keeps working and still posts
        // states.
        if (this.importThread != null) {
            this.importThread = null;
        }
        return super.onUnbind(intent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Message 0 makes ServiceHandler log the bind on its background thread; the binder is
        // returned at once.
        Message message = this.serviceHandler.obtainMessage();
        message.what = 0;
        this.serviceHandler.sendMessage(message);
        return this.binder;
    }
    @Override
    public void onDestroy() {
    }
    /**
     * Checks whether a glucose record with the same time and value is already stored.
     */
    public static boolean hasSameHealthData(ImportMeterRecordService service, boolean demoMode, app.record.MeterRecord record) {
        // Returns false for any record that is not a GlucoseRecord.
        boolean result = false;
        if (record instanceof GlucoseRecord) {
            GlucoseRecord glucoseRecord = (GlucoseRecord) record;
            HealthDao dao = service.dbHelper;
            double value = glucoseRecord.value;
            long datetime = glucoseRecord.date.getTime();
            // Glucose rows are stored with m_type 1, so only those rows are searched.
            String type = String.valueOf(1);
            ArrayList args = new ArrayList<>();
            String columns = dao.joinList(dao.medicalRecordColumns());
            StringBuilder builder = new StringBuilder();
            // The parameters are added in the same order as the ? placeholders: isdemo, then
            // m_type, then m_datetime.
            ValueMappers.appendPairTo(" SELECT ", columns, builder, " FROM medical_record", " WHERE 1 = 1 ");
            builder.append(" AND isdemo = ? ");
            args.add(demoMode ? "1" : "0");
            // Rows whose value_4 is 3 are left out of the match.
            builder.append(" AND value_4 != 3 ").append(" AND m_type = ? ");
            args.add(type);
            // The time must match to the millisecond, since the record's Date is compared as epoch
            // milliseconds.
            builder.append(" AND m_datetime = ? ");
            args.add(String.valueOf(datetime));
            Cursor cursor = dao.rawQuery2(builder.toString(), args);
            while (cursor.moveToNext()) {
                double storedValue = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
                // Values match within plus or minus 0.0001. Example: stored 5.55 matches an
                // incoming 5.55004 but not 5.5502.
                if (value <= storedValue + 0.0001 && value >= storedValue - 0.0001) {
                    result = true;
                    break;
                }
            }
            cursor.close();
            return result;
        }
        return result;
    }
    /**
     * barcode is the device address used to find the meter row, and pairedDeviceName receives the
     * meter's serial number, which is stored under the METER preference.
     */
    public static void saveLastImport(ImportMeterRecordService service, boolean demoMode, MeterRecord dbManager, String barcode, String pairedDeviceName, String lastImport) {
        if (dbManager == null) {
            dbManager = service.meterStore.findDevice(barcode);
        }
        PrefsUtils.savePreference(service.getApplicationContext(), "METER", pairedDeviceName);
        // The key is stored as bytes in the platform default charset; the import loop decodes it
        // the same way before comparing.
        dbManager.lastImport = lastImport.getBytes();
        RecordStore store = service.meterStore;
        if (dbManager.lastImport != null) {
            // Writes only the last_import column, on the meter row whose _id matches the record's
            // id.
            BaseTableDao dataSource = (MeterDataSource) store.cacheA;
            HashMap values = new HashMap<>();
            values.put("last_import", dbManager.lastImport);
            HashMap where = new HashMap<>();
            where.put("_id", String.valueOf(dbManager.id));
            dataSource.updateRows(values, where);
        }
    }
}
