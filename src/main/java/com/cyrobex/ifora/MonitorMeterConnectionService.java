package com.cyrobex.ifora;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.BluetoothConnection;
import app.dialog.AppState;
import errors.BluetoothUnavailableException;
import network.NetworkUtils;
import app.date.PrefsUtils;
import app.util.ValueMappers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Watches for a paired meter while the app is in the foreground and opens the import screen once
 * one connects. Its receivers stop listening when the screen goes off or Bluetooth is turned off,
 * and restart it when the screen comes on or Bluetooth is back, but only while
 * TDLinkActivity.resumed is set.
 */
public class MonitorMeterConnectionService extends Service {
    public static final int ZERO_VALUE = 0;
    public BluetoothAdapter bluetoothAdapter;
    public BroadcastReceiver bluetoothStateReceiver;
    public boolean bluetoothAvailable;
    public boolean active;
    public ConnectThread connectThread;

    /**
     * Any GATT state change ends the LE link, returns to LE listening and, if a connect attempt is
     * pending, tells the import handler with code 3, which clears that attempt.
     */
    public ConnectionCallback gattCallback = new ConnectionCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            onGattStateChange(bluetoothGatt, status, newState);
        }

        @Override
        public void onConnectTimeout() {
            onGattStateChange(null, 0, 0);
        }

        /**
         * Notifications are on: the import screen opens now, or after the start dialog closes.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            MonitorMeterConnectionService.this.pendingMessage = 2;
            if (TDLinkActivity.startDialog == null && MonitorMeterConnectionService.this.importHandler != null) {
                MonitorMeterConnectionService.this.importHandler.sendEmptyMessage(2);
            }
        }

        public void onGattStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            MonitorMeterConnectionService.this.meterDevice.disconnectLe();
            MonitorMeterConnectionService.this.meterDevice.startLeListen();
            if (MonitorMeterConnectionService.this.importHandler != null) {
                MonitorMeterConnectionService.this.importHandler.sendEmptyMessage(3);
            }
        }
    };
    public final IBinder binder = new LocalBinder();
    public ImportHandler importHandler;
    public BluetoothConnection meterDevice;
    public MonitorHandler handler;

    /**
     * Stays -1 in this class, so the send after the wait in ConnectThread only happens if
     * something else sets it.
     */
    public int pendingMessage = -1;
    public BroadcastReceiver screenReceiver;
    public StateHandler stateHandler;
    public boolean timeZoneChanged;
    public BroadcastReceiver timeZoneReceiver;
    public Looper workerLooper;

    /**
     * Makes the BLE connection off the state handler's thread. Only supported meter names get a
     * connection; any other device is dropped back to listening at once.
     */
    public class ConnectThread extends Thread {
        private Looper looper;
        private boolean quitRequested;

        private ConnectThread() {
        }

        private synchronized void quitLooper() {
            this.quitRequested = true;
            if (this.looper != null) {
                this.looper.quit();
            }
        }

        @Override
        public void run() {
            // A looper is prepared here because the thread keeps running Looper.loop() after a
            // supported meter connects. It never returns from there unless that looper is quit.
            Looper.prepare();
            synchronized (this) {
                this.looper = Looper.myLooper();
                if (this.quitRequested) {
                    this.looper.quit();
                }
            }
            if (MonitorMeterConnectionService.this.meterDevice != null && MonitorMeterConnectionService.this.meterDevice.deviceName != null) {
                // Same name test as routeMeterConnection; keep the two lists in step. The last
                // entry is matched in upper case and the others in lower case, so matching ignores
                // case either way.
                if (MonitorMeterConnectionService.this.meterDevice.deviceName.toLowerCase(Locale.US).contains("diamond") || MonitorMeterConnectionService.this.meterDevice.deviceName.toLowerCase(Locale.US).contains("fora") || MonitorMeterConnectionService.this.meterDevice.deviceName.toLowerCase(Locale.US).contains("test-") || MonitorMeterConnectionService.this.meterDevice.deviceName.toLowerCase(Locale.US).contains("tng") || MonitorMeterConnectionService.this.meterDevice.deviceName.toUpperCase(Locale.US).contains("GLUCEOFINE")) {
                    BluetoothDevice fetchRemoteBluetoothDevice = NetworkUtils.getRemoteDevice(MonitorMeterConnectionService.this.meterDevice.deviceAddress);
                    MonitorMeterConnectionService.this.meterDevice.connect(MonitorMeterConnectionService.this.getApplicationContext(), fetchRemoteBluetoothDevice);
                    if (TDLinkActivity.startDialog != null) {
                        // Wait up to four seconds for the start dialog to close
                        long currentTimeMillis = System.currentTimeMillis();
                        // Polls every 100 ms and gives up after 4000 ms, so at most about 40
                        // checks, even if the dialog never closes.
                        while (TDLinkActivity.startDialog != null && System.currentTimeMillis() - currentTimeMillis <= 4000) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception unused) {
                            }
                        }
                        if (MonitorMeterConnectionService.this.importHandler != null && MonitorMeterConnectionService.this.pendingMessage != -1) {
                            MonitorMeterConnectionService.this.importHandler.sendEmptyMessage(MonitorMeterConnectionService.this.pendingMessage);
                        }
                    }
                } else {
                    MonitorMeterConnectionService.this.meterDevice.disconnectLe();
                    MonitorMeterConnectionService.this.meterDevice.startLeListen();
                    // Unlike the other paths, this send has no null check. It relies on the
                    // ImportHandler created together with this thread in StateHandler.
                    MonitorMeterConnectionService.this.importHandler.sendEmptyMessage(3);
                    return;
                }
            }
            Looper.loop();
        }
    }

    /**
     * Works on one connect attempt. Any message clears connectThread and importHandler, so the
     * next state 6 starts a new attempt. Only code 2 opens ImportActivity, with BLE_MODE true and
     * listen mode false.
     */
    public class ImportHandler extends Handler {
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        public ImportHandler(MonitorMeterConnectionService monitorMeterConnectionService) {
            this.serviceRef = new WeakReference<>(monitorMeterConnectionService);
        }

        @Override
        public void handleMessage(Message message) {
            if (MonitorMeterConnectionService.this.connectThread != null) {
                MonitorMeterConnectionService.this.connectThread.quitLooper();
            }
            MonitorMeterConnectionService.this.connectThread = null;
            MonitorMeterConnectionService.this.importHandler = null;
            if (message != null) {
                WeakReference<MonitorMeterConnectionService> weakReference = this.serviceRef;
                if (weakReference != null && weakReference.get() != null && message.what == 2) {
                    Intent intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
                    // NEW_TASK is needed because this is started from a service and not from an
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("METER_MAC_ADDRESS", MonitorMeterConnectionService.this.meterDevice.deviceAddress);
                    intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                    intent.putExtra("BLE_MODE", true);
                    intent.putExtra("BLUETOOTH_STACK_FAIL", false);
                    MonitorMeterConnectionService.this.startActivity(intent);
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        public MonitorMeterConnectionService getService() {
            return MonitorMeterConnectionService.this;
        }
    }

    /**
     * What the BLE link reports to this service: a lost link or a failed connect, and the end of
     * the GATT setup (notifications enabled).
     */
    public interface ConnectionCallback extends BluetoothConnection.MeterCallback {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onConnectTimeout();
    }

    public static final class MonitorHandler extends Handler {
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        public MonitorHandler(Looper looper, MonitorMeterConnectionService monitorMeterConnectionService) {
            super(looper);
            this.serviceRef = new WeakReference<>(monitorMeterConnectionService);
        }

        @Override
        public void handleMessage(Message message) {
            MonitorMeterConnectionService monitorMeterConnectionService = this.serviceRef.get();
            // Code 0 comes from onStartCommand. Setup is skipped while the main activity is not
            // resumed.
            if (monitorMeterConnectionService != null && message.what == 0 && TDLinkActivity.resumed) {
                monitorMeterConnectionService.setupBluetoothConnection();
                monitorMeterConnectionService.startMeterConnection();
            }
        }
    }

    /**
     * Handles state reports from BluetoothConnection (what == 1, state in arg1). States 4 and 5
     * route a classic connection; 5 marks a Bluetooth stack failure. State 6 begins a BLE connect.
     */
    public static class StateHandler extends Handler {
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        public StateHandler(MonitorMeterConnectionService monitorMeterConnectionService) {
            this.serviceRef = new WeakReference<>(monitorMeterConnectionService);
        }

        @Override
        public void handleMessage(Message message) {
            MonitorMeterConnectionService monitorMeterConnectionService = this.serviceRef.get();
            if (monitorMeterConnectionService != null && message.what == 1) {
                Log.i("MonitorMeterConnectionService", ValueMappers.newStringBuilder("MESSAGE_STATE_CHANGE: ").append(message.arg1).toString());
                int state = message.arg1;
                if (state == 4) {
                    MonitorMeterConnectionService.routeMeterConnection(monitorMeterConnectionService, false);
                } else if (state == 5) {
                    MonitorMeterConnectionService.routeMeterConnection(monitorMeterConnectionService, true);
                } else if (state == 6) {
                    // A second state 6 while an attempt is still running cancels both: it drops
                    // the link, returns to listening and clears the pending attempt.
                    if (monitorMeterConnectionService.connectThread != null) {
                        monitorMeterConnectionService.meterDevice.disconnectLe();
                        monitorMeterConnectionService.meterDevice.startLeListen();
                        if (monitorMeterConnectionService.importHandler != null) {
                            monitorMeterConnectionService.importHandler.sendEmptyMessage(3);
                        }
                    } else {
                        // The handler must exist before start() because the thread may send to it
                        // right away.
                        monitorMeterConnectionService.connectThread = monitorMeterConnectionService.new ConnectThread();
                        monitorMeterConnectionService.importHandler = monitorMeterConnectionService.new ImportHandler(monitorMeterConnectionService);
                        monitorMeterConnectionService.connectThread.start();
                    }
                }
            }
        }
    }

    public class TimeZoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") && !MonitorMeterConnectionService.this.timeZoneChanged) {
                MonitorMeterConnectionService.this.timeZoneChanged = true;
            }
        }
    }

    public class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                // Integer.MIN_VALUE is the default when the extra is missing, so it matches none
                // of the states. 10 is STATE_OFF, 12 is STATE_ON and 13 is STATE_TURNING_OFF.
                int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                if (intExtra == 10) {
                    MonitorMeterConnectionService.this.stopMeterConnection();
                } else if (intExtra == 12) {
                    if (TDLinkActivity.resumed) {
                        MonitorMeterConnectionService.this.setupBluetoothConnection();
                        MonitorMeterConnectionService.this.startMeterConnection();
                    }
                } else if (intExtra == 13) {
                    MonitorMeterConnectionService.this.stopMeterConnection();
                }
            }
        }
    }

    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                MonitorMeterConnectionService.this.stopMeterConnection();
            } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                if (TDLinkActivity.resumed) {
                    MonitorMeterConnectionService.this.setupBluetoothConnection();
                    MonitorMeterConnectionService.this.startMeterConnection();
                }
            }
            MonitorMeterConnectionService monitorMeterConnectionService = MonitorMeterConnectionService.this;
            Objects.requireNonNull(monitorMeterConnectionService);
        }
    }

    // Supported meters open the import screen; any other device goes back to listening
    public static void routeMeterConnection(MonitorMeterConnectionService monitorMeterConnectionService, boolean bluetoothStackFail) {
        if (monitorMeterConnectionService.meterDevice != null && monitorMeterConnectionService.meterDevice.deviceName != null) {
            if (monitorMeterConnectionService.meterDevice.deviceName.toLowerCase(Locale.US).contains("diamond") || monitorMeterConnectionService.meterDevice.deviceName.toLowerCase(Locale.US).contains("fora") || monitorMeterConnectionService.meterDevice.deviceName.toLowerCase(Locale.US).contains("test-") || monitorMeterConnectionService.meterDevice.deviceName.toLowerCase(Locale.US).contains("tng") || monitorMeterConnectionService.meterDevice.deviceName.toUpperCase(Locale.US).contains("GLUCEOFINE")) {
                Intent intent = new Intent(monitorMeterConnectionService, ImportActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("METER_MAC_ADDRESS", monitorMeterConnectionService.meterDevice.deviceAddress);
                intent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
                intent.putExtra("BLE_MODE", false);
                intent.putExtra("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
                monitorMeterConnectionService.startActivity(intent);
                return;
            }
            monitorMeterConnectionService.meterDevice.disconnect();
            monitorMeterConnectionService.meterDevice.listen2();
        }
    }

    public void setupBluetoothConnection() {
        Log.i("MonitorMeterConnectionService", "setupAndroidBluetoothConnection()");
        try {
            // Creates the connection only once. Later calls keep the existing device and its
            // paired list. Any exception from setup is swallowed, which leaves meterDevice
            // possibly half set up.
            if (this.bluetoothAvailable && this.meterDevice == null) {
                this.meterDevice = new BluetoothConnection(this.stateHandler);
                this.meterDevice.autoConnect = false;
                this.meterDevice.meterCallback = this.gattCallback;
                loadPairedMeters();
            } else if (this.meterDevice != null) {
                // A meter paired since the connection was made is listened for too.
                loadPairedMeters();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Reads up to 10 addresses from the keys BLE_PAIRED_METER_ADDR_0 to BLE_PAIRED_METER_ADDR_9.
     * It stops at the first missing or empty entry, so the slots must be filled without gaps.
     * Example: slots 0 and 1 set and slot 2 missing gives count 2, even if slot 3 is set.
     */
    public void loadPairedMeters() {
        HashMap<String, String> hashMap = new HashMap<>();
        int count = 0;
        int index = 0;
        while (true) {
            if (index >= 10) {
                break;
            }
            String key = ValueMappers.appendValueString(index, ValueMappers.newStringBuilder("BLE_PAIRED_METER_ADDR_"));
            if (!PrefsUtils.hasPreference(getApplicationContext(), key)) {
                break;
            }
            String address = PrefsUtils.getPreference(getApplicationContext(), key, "").toString();
            if (TextUtils.isEmpty(address)) {
                break;
            }
            hashMap.put(key, address);
            count++;
            index++;
        }
        this.meterDevice.pairedMeterAddresses = hashMap;
        this.meterDevice.pairedMeterCount = count;
    }

    public void stopMeterConnection() {
        BluetoothConnection bluetoothConnection;
        // Only disconnects when the state is 1. startMeterConnection only listens from state 0, so
        // calling either one twice does nothing extra.
        if (this.bluetoothAvailable && (bluetoothConnection = this.meterDevice) != null && this.bluetoothAdapter.isEnabled() && bluetoothConnection.getState() == 1) {
            bluetoothConnection.disconnect();
            if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                bluetoothConnection.disconnectLe();
            }
        }
    }

    public void startMeterConnection() {
        BluetoothConnection bluetoothConnection;
        // Listening needs every gate at once: not suspended, an adapter present, a device set up,
        // Bluetooth enabled, permission not denied and the state idle.
        if (!AppState.listeningSuspended && this.bluetoothAvailable && (bluetoothConnection = this.meterDevice) != null && this.bluetoothAdapter.isEnabled() && !TDLinkActivity.bluetoothPermissionDenied && bluetoothConnection.getState() == 0) {
            bluetoothConnection.listen2();
            if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                bluetoothConnection.startLeListen();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        try {
            // 10 is THREAD_PRIORITY_BACKGROUND. MonitorHandler runs setup on this looper.
            // StateHandler and ImportHandler are tied to the thread that runs onCreate.
            HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", 10);
            handlerThread.start();
            this.workerLooper = handlerThread.getLooper();
            this.handler = new MonitorHandler(this.workerLooper, this);
            this.stateHandler = new StateHandler(this);
            this.bluetoothAdapter = NetworkUtils.getBluetoothAdapter();
            // Set before anything else can throw. Only BluetoothUnavailableException clears it,
            // and that skips the receiver registration too.
            this.bluetoothAvailable = true;
            this.bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            this.screenReceiver = new ScreenReceiver();
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("android.intent.action.SCREEN_ON");
            intentFilter2.addAction("android.intent.action.SCREEN_OFF");
            this.timeZoneReceiver = new TimeZoneReceiver();
            IntentFilter intentFilter3 = new IntentFilter();
            intentFilter3.addAction("android.intent.action.TIMEZONE_CHANGED");
            // Flag 2 is RECEIVER_NOT_EXPORTED, which a receiver registered at runtime needs from
            // API 33 onward.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(this.bluetoothStateReceiver, intentFilter, 2);
                registerReceiver(this.screenReceiver, intentFilter2, 2);
                registerReceiver(this.timeZoneReceiver, intentFilter3, 2);
                return;
            }
            registerReceiver(this.bluetoothStateReceiver, intentFilter);
            registerReceiver(this.screenReceiver, intentFilter2);
            registerReceiver(this.timeZoneReceiver, intentFilter3);
        } catch (BluetoothUnavailableException unused) {
            this.bluetoothAvailable = false;
        }
    }

    @Override
    public void onDestroy() {
        // If onCreate found no Bluetooth, these receivers were never registered, so they are
        // unregistered only when bluetoothAvailable is set.
        if (this.bluetoothAvailable) {
            unregisterReceiver(this.bluetoothStateReceiver);
            unregisterReceiver(this.screenReceiver);
            unregisterReceiver(this.timeZoneReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message obtainMessage = this.handler.obtainMessage();
        obtainMessage.arg1 = startId;
        obtainMessage.what = 0;
        this.handler.sendMessage(obtainMessage);
        // 1 is START_STICKY. Each start posts message 0, which sets up and starts listening.
        return 1;
    }
}
