/*
 * Manages one link to a meter over either Bluetooth LE (GATT) or classic RFCOMM sockets, with a
 * separate worker thread for each role: dialling out, accepting, dialling paired devices in turn,
 * scanning, and moving received bytes into read buffers. LE setup runs as a chain of GATT
 * callbacks (connected, service discovery, MTU request, notification descriptor write) that ends
 * in state 3. Classic setup ends in connectedTo, which starts a ConnectedThread. After
 * construction the integer state field changes only through setState2, which reports each change
 * to the handler, and the worker threads poll that field to decide when to stop. Methods that
 * start or cancel threads are synchronized on the connection, and write takes the active thread
 * under that lock but does the blocking send outside it.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.ifora.MonitorMeterConnectionService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import network.NetworkUtils;
import listener.DeviceListener;
import errors.NotConnectedException;
import app.common.MeterUtils;
import bluetooth.scan.ScanController;

/**
 * Holds one connection's state for both transports. The delay settings, response values, the
 * shared receivedBytes list and the listenV3 flags are inherited from BaseConnection.
 */
public class BluetoothConnection extends BaseConnection {
    private static final String TAG = "AndroidBluetoothConnection";
    /**
     * Set to this connection when connectedTo establishes a classic link or when deviceListener
     * takes a scanned paired meter; nothing in this class resets it to null.
     */
    public static BluetoothConnection currentInstance = null;
    /**
     * Used for every RFCOMM socket here: the outgoing insecure and secure sockets, the accept
     * server socket, and the per-device sockets of ListenV3MeterThread.
     */
    public static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * onServicesDiscovered uses this service and characteristic pair for every device name except
     * the two special names, which use the alt pair below. The chosen characteristic is both the
     * one written to and the one whose notifications are buffered.
     */
    public static final UUID serviceUuid = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    public static final UUID notifyCharUuid = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
    public static final UUID altServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID altNotifyCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateServiceUuid = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateCharUuid = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * True while ListenV3MeterThread has an RFCOMM attempt running or has already connected; its
     * cancel clears it.
     */
    public boolean listenV3Connecting;
    /**
     * Set when a scan starts and cleared when it is stopped. LeListenThread starts no new scan
     * while it is set, and the delayed 10 s stop only acts if it is still set.
     */
    public boolean scanRetryPending;
    /**
     * Active GATT client. Null means there is no LE link; LeListenThread checks this before
     * scanning, and the connect timeout checks it before giving up.
     */
    public BluetoothGatt gatt;
    /**
     * Chosen in onServicesDiscovered. It takes the value for every LE write, and onMtuChanged
     * enables notifications on it through notifyDescriptor, which is its first descriptor.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattDescriptor notifyDescriptor;
    /**
     * These lists and the three queues are created together the first time onMtuChanged runs, so
     * LE writes need that setup step to have happened. In each queue the head is the GATT
     * operation in flight and the rest wait their turn.
     */
    public List<BluetoothGattService> gattServices;
    public List<List<BluetoothGattCharacteristic>> gattCharacteristics;
    public List<List<List<BluetoothGattDescriptor>>> gattDescriptors;
    public List<List<Integer>> characteristicProperties;
    public Queue<BluetoothGattDescriptor> descriptorQueue;
    public Queue<BluetoothGattCharacteristic> readQueue;
    public Queue<BluetoothGattCharacteristic> writeQueue;
    /**
     * Property bits of writeCharacteristic; LeConnectedThread.write sends only when PROPERTY_WRITE
     * is among them.
     */
    public int characteristicProps;
    /**
     * Read with the keys BLE_PAIRED_METER_ADDR_0 up to BLE_PAIRED_METER_ADDR_(pairedMeterCount-1).
     * Every such key must be present, because the lookup result is dereferenced directly.
     */
    public Map<String, String> pairedMeterAddresses;
    public int pairedMeterCount;
    public Context context;
    public BroadcastReceiver bondReceiver;
    public MeterCallback meterCallback;
    public AcceptThread acceptThread;
    public ListenV3MeterThread listenV3Thread;
    public LeListenThread leListenThread;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    public LeConnectedThread leConnectedThread;
    public String deviceAddress;
    public String deviceName;
    /**
     * Only the first byte, 0x03, is used: a two-byte notification starting with it stays out of
     * the LE reader thread's pending bytes.
     */
    public final byte[] stopCommandBytes = new byte[]{0x03, 0x00};
    /**
     * Milliseconds LeListenThread waits before its next scan check. disconnectLe sets it to 1000,
     * and the thread puts it back to 0 after each wait.
     */
    public long scanTimeout = 0;
    /**
     * Counts consecutive GATT status 133 failures. Up to three reconnects are tried before the
     * failure is passed to meterCallback; a successful connect and the connect timeout both reset
     * it.
     */
    public int err133Count = 0;
    public BluetoothAdapter bluetoothAdapter;
    public final Handler handler;
    /**
     * Set to 0 by disconnect and disconnectLe; 1 by listen2, startLeListen and
     * handleUnableToConnect; 2 when a connect starts; 3 when a link is ready; 4 when a link is
     * accepted in listen mode; 5 by resetConnection; 6 when a scan finds a paired meter.
     * isConnected counts 3 and 4 as connected.
     */
    public int state;
    public ScanController bluetoothScanner;

    /**
     * byteDelay and commandDelay are the sleep times, in milliseconds, used by the writers and
     * readers below. deviceListener is a field initializer, which runs before this body, so the
     * scanner receives a non-null listener.
     */
    public BluetoothConnection(Handler handler) {
        byteDelay = 50;
        commandDelay = 100;
        responseTimeout = 5000;
        retryCount = 3;
        bluetoothAdapter = NetworkUtils.getBluetoothAdapter();
        this.handler = handler;
        // Assigned directly rather than through setState2, so the handler gets no message for the
        // initial state.
        state = 0;
        bluetoothScanner = new ScanController(bluetoothAdapter, deviceListener);
        bluetoothScanner.initScanner();
    }

    /**
     * Returns without sending unless the state is 3 or 4. The active thread is read under the lock
     * but written to outside it, because both thread write methods sleep for the whole exchange
     * and would otherwise hold the monitor that setState2, disconnect and the other synchronized
     * methods need.
     */
    @Override
    public void write(int[] txCmd) {
        LeConnectedThread leConn;
        ConnectedThread r = null;
        synchronized (this) {
            if (!isConnected()) return;
            leConn = leConnectedThread;
            // An LE thread takes priority; the classic thread is used only when no LE thread
            // exists. An LE thread with no GATT object throws NotConnectedException.
            if (leConn != null) {
                if (gatt == null) {
                    throw new NotConnectedException();
                }
            } else {
                r = connectedThread;
            }
        }
        if (leConn != null) {
            leConn.write(txCmd);
        } else {
            r.write(txCmd);
        }
    }

    /**
     * Scanner callback that acts only on named devices whose address matches a stored paired
     * meter, and only while a LeListenThread exists. It then stops the classic threads and the
     * scan, and, if the state is still listening or connecting, records the device and moves to
     * state 6.
     */
    public DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
            // Devices without a name are skipped before any address lookup.
            if (TextUtils.isEmpty(device.getName())) return;
            boolean pairedMeterFound = false;
            String address = device.getAddress();
            // Linear search over the stored addresses; with a count of 2, the values under keys
            // ..._0 and ..._1 are compared with the address exactly as returned, letter case
            // included.
            for (int i = 0; i < pairedMeterCount; i++) {
                String key = "BLE_PAIRED_METER_ADDR_" + i;
                if (pairedMeterAddresses.get(key).equals(address)) {
                    pairedMeterFound = true;
                    break;
                }
            }
            if (!pairedMeterFound) return;
            if (leListenThread != null) {
                synchronized (BluetoothConnection.this) {
                    Log.d(TAG, "tmpDisconnect");
                    if (connectThread != null) {
                        connectThread.cancel();
                        connectThread = null;
                    }
                    if (connectedThread != null) {
                        connectedThread.cancel();
                        connectedThread = null;
                    }
                    if (acceptThread != null) {
                        acceptThread.cancel();
                        acceptThread = null;
                    }
                    if (listenV3Enabled && listenV3Thread != null) {
                        listenV3Thread.cancel(true);
                        listenV3Thread = null;
                    }
                }
                // Stopping the scan clears scanRetryPending, so the pending 10 s stop finds
                // nothing to do.
                leListenThread.setScanning(false);
                Log.e("XXX", String.valueOf(state));
                synchronized (BluetoothConnection.this) {
                    // State 6 is recorded only while listening (1) or connecting (2). In any other
                    // state the scan is still stopped, but the device is not taken.
                    if (state == 1 || state == 2) {
                        synchronized (BluetoothConnection.this) {
                            deviceAddress = device.getAddress().toUpperCase();
                            deviceName = device.getName();
                            currentInstance = BluetoothConnection.this;
                            setState2(6);
                        }
                    }
                }
            }
        }

        @Override
        public void onDeviceLost(BluetoothDevice device) {
        }
    };

    /**
     * Used when a listening or connected link ends: disconnect moves the state to 0, and if a
     * handler is set it receives message 5 with a TOAST text.
     */
    public static void handleListenConnectionLost(BluetoothConnection conn) {
        conn.disconnect();
        if (conn.handler != null) {
            Message msg3 = conn.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "Listen connection was lost");
            msg3.setData(bundle);
            conn.handler.sendMessage(msg3);
        }
    }

    /**
     * Returns to state 1 (listening) rather than 0, then sends the same kind of message-5 toast.
     */
    public static void handleUnableToConnect(BluetoothConnection conn) {
        conn.setState2(1);
        if (conn.handler != null) {
            Message msg2 = conn.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "Unable to connect device");
            msg2.setData(bundle);
            conn.handler.sendMessage(msg2);
        }
    }

    /**
     * Stops every classic thread and leaves the state at 5. It is called after a
     * NullPointerException is caught from a socket connect.
     */
    public static void resetConnection(BluetoothConnection conn) {
        conn.disconnect();
        conn.setState2(5);
    }

    /**
     * Starts or reuses an LE link to the device. The GATT callback built here drives setup:
     * connected, service discovery, MTU 512, notification descriptor write, state 3. A check
     * posted for 30 s later gives up if the state is still 2. The device must have a name, because
     * the name chooses both the service pair and the connect path.
     */
    @TargetApi(18)
    public synchronized void connect(final Context context, BluetoothDevice device) {
        // The bond receiver is registered only once and stays until a disconnect event unregisters
        // it, so reconnects through this method do not register it twice.
        if (bondReceiver == null) {
            this.context = context;
            bondReceiver = new BondStateReceiver();
            IntentFilter bondFilter = new IntentFilter();
            bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            this.context.registerReceiver(bondReceiver, bondFilter);
        }

        if (deviceAddress != null && device.getAddress().equals(deviceAddress) && gatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
        }
        // The meter being connected is the one the import reads and names.
        deviceAddress = device.getAddress().toUpperCase();
        deviceName = device.getName();

        // A new callback is built on every call, so each reconnect after status 133 gets its own
        // instance.
        final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                Log.e("aaa111", "29:onCharacteristicChanged");
                byte[] bytes = characteristic.getValue();
                Log.e("aaa111", "30:characteristic.getValue()" + Arrays.toString(bytes));
                // All parsing below applies only to values of 7 or more bytes that start with
                // 0x51; any other non-null value goes straight to the buffering step.
                if (bytes != null) {
                    boolean isA3Cmd = false;
                    // A value of exactly 7 or 8 bytes whose second-to-last byte is 0xA3 is treated
                    // as an A3 frame and dropped completely.
                    if (bytes.length >= 7 && (bytes[0] & 0xFF) == 0x51) {
                        if (bytes.length == 7 || bytes.length == 8) {
                            if ((bytes[bytes.length - 2] & 0xFF) == 0xA3) {
                                isA3Cmd = true;
                                Log.e("aaa111", "isA3Cmd = true;");
                            }
                        } else {
                            Log.e("aaa111", "isA3Cmd = false;");
                        }
                        Log.e(TAG, "onCharacteristicChanged len " + String.valueOf(bytes.length));
                        Log.e("aaa111", "31:onCharacteristicChanged len " + String.valueOf(bytes.length));
                        String s = "";
                        for (int i = 0; i < bytes.length; i++) {
                            s += String.format("%02X, ", bytes[i] & 0xFF);
                        }
                        Log.e(TAG, "onCharacteristicChanged " + s);
                        Log.e("aaa111", "32:onCharacteristicChanged " + s);

                        // Returning here means an A3 frame never reaches receivedBytes or the LE
                        // thread's pending bytes.
                        if (isA3Cmd) {
                            Log.e(TAG, "onCharacteristicChanged isA3Cmd");
                            Log.e("aaa111", "33:onCharacteristicChanged " + s);
                            return;
                        }
                        boolean is16Byte = false;
                        // A 16-byte value with 0xE0 at index 1, 0x51 at index 8 and 0xA5 at index
                        // 14 carries a second frame at indices 8 to 15. Copying indices 9–15 over
                        // 1–7 lets the switch below read that frame's fields from bytes[1] onward,
                        // and the shifted array is what gets buffered afterwards.
                        if (bytes.length >= 16 && (bytes[1] & 0xFF) == 0xe0 && (bytes[8] & 0xFF) == 0x51 && (bytes[14] & 0xFF) == 0xA5) {
                            try {
                                bytes[1] = bytes[9];
                                bytes[2] = bytes[10];
                                bytes[3] = bytes[11];
                                bytes[4] = bytes[12];
                                bytes[5] = bytes[13];
                                bytes[6] = bytes[14];
                                bytes[7] = bytes[15];
                            } catch (Exception ex) {
                                Log.e("AndroidBluetoothConnection", "onCharacteristicChanged error:" + ex.getMessage());
                                Log.e("aaa111", "34:onCharacteristicChanged " + s);
                            }
                        } else if (bytes.length >= 16 && (bytes[8] & 0xFF) != 0x51 && (bytes[6] & 0xFF) != 0xA5 && (bytes[14] & 0xFF) == 0xA5) {
                            Log.e("aaa111", "35:is16Byte ");
                            is16Byte = true;
                        }
                        if (bytes.length > 1) {
                            Log.e("aaa111", "36:bytes[1]" + Arrays.toString(bytes));
                            // bytes[1] is a signed byte, but every case value is below 0x80, so
                            // the cases match as written.
                            switch (bytes[1]) {
                                // The raw values at indices 3–5 go into the inherited response
                                // fields, where the reader of the reply picks them up.
                                case 0x43: // 'C'
                                    responseValue1 = bytes[3] & 0xFF;
                                    responseValue2 = bytes[4] & 0xFF;
                                    responseValue3 = bytes[5] & 0xFF;
                                    break;
                                // For 0x47 and 0x48, responseValue1 is built from bytes 2 and 3.
                                // Normal layout: (memNo & 1)*256 + memInfo, so memInfo 0x10 and
                                // memNo 0x03 give 256+16 = 272. In the 16-byte layout, memInfo -
                                // memInfo/2*2 is memInfo's low bit; with memInfo 5 and memNo 11,
                                // 0x48 gives 256+11 = 267, while 0x47 rounds memNo down to 10 and
                                // gives 266.
                                case 0x47:
                                case 0x48:
                                    int unit = bytes[1] & 0xff;
                                    int memInfo = bytes[2] & 0xff;
                                    int memNo = bytes[3] & 0xff;
                                    if (is16Byte) {
                                        if (unit == 0x48) {
                                            responseValue1 = (memInfo - memInfo / 2 * 2) * 256 + memNo;
                                        } else {
                                            responseValue1 = (memInfo - memInfo / 2 * 2) * 256 + memNo / 2 * 2;
                                        }
                                    } else {
                                        responseValue1 = (memNo & 0x01) * 256 + memInfo;
                                    }
                                    break;
                            }
                        }
                    }
                    // Only notifications from the two known characteristics are buffered. Every
                    // byte goes into the shared receivedBytes, but a two-byte value starting with
                    // 0x01 (the first byte of ENABLE_NOTIFICATION_VALUE) or 0x03 stops there and
                    // is not passed to the LE thread.
                    if (characteristic.getUuid().equals(notifyCharUuid) || characteristic.getUuid().equals(altNotifyCharUuid)) {
                        for (byte aByte : bytes) {
                            receivedBytes.add(aByte);
                        }
                        if (bytes.length == 2
                                && (bytes[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] || bytes[0] == stopCommandBytes[0])) {
                            return;
                        }
                        Log.e("aaa111", "37:before mLeConnectedThread");
                        if (leConnectedThread != null) {
                            Log.e("aaa111", "38:  mLeConnectedThread !=null");
                            LeConnectedThread r = leConnectedThread;
                            // When the thread has consumed every pending byte and readIndex is at
                            // 0x1ff or beyond (at least 512 entries), the list is emptied before
                            // the new bytes are appended, so it does not grow without end over a
                            // long session.
                            if (r.pendingBytes.size() > 0 && r.readIndex == r.pendingBytes.size() - 1 && r.readIndex >= 0x1ff) {
                                r.clearBuffers();
                            }
                            for (byte aByte : bytes) {
                                r.pendingBytes.add(aByte);
                            }
                        } else {
                            Log.e("aaa111", "39:  mLeConnectedThread ==null");
                        }
                    }
                }
            }

            // The head of readQueue is the read that just finished; removing it and then issuing
            // the next keeps a single GATT read in flight at a time.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                readQueue.remove();
                if (readQueue.size() > 0) {
                    BluetoothConnection.this.gatt.readCharacteristic(
                            readQueue.element());
                }
            }

            // Writes follow the same one-at-a-time pattern. When the queue empties, resetting the
            // LE thread's inputBuffer is the signal that ends the polling loop in
            // LeConnectedThread.write.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                writeQueue.remove();
                if (writeQueue.size() > 0) {
                    BluetoothConnection.this.gatt.writeCharacteristic(
                            writeQueue.element());
                } else if (writeQueue.size() == 0) {
                    LeConnectedThread r = leConnectedThread;
                    r.inputBuffer.reset();
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt stateGatt, final int status, final int newState) {
                // On status 133 the GATT object is closed and connect is called again on the same
                // device, up to three times. Once err133Count has reached 3, the event goes to
                // meterCallback instead. Each retry also posts its own 30 s timeout check.
                if (status == 133) {
                    Log.d("0901", "status == 133");
                    if (err133Count >= 3) {
                        Log.d("0901", "status == 133 err133Cnt=3");
                        if (BluetoothConnection.this.meterCallback != null) {
                            ((MonitorMeterConnectionService.ConnectionCallback) BluetoothConnection.this.meterCallback).onConnectionStateChange(stateGatt, status, newState);
                        }
                    } else {
                        BluetoothConnection.this.err133Count++;
                        stateGatt.close();
                        BluetoothConnection.this.gatt = null;
                        BluetoothConnection.this.connect(context, stateGatt.getDevice());
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected to GATT server.");
                    BluetoothConnection.this.err133Count = 0;
                    if (BluetoothConnection.this.acceptThread != null) {
                        BluetoothConnection.this.acceptThread.cancel();
                        BluetoothConnection.this.acceptThread = null;
                    }
                    if (BluetoothConnection.this.listenV3Enabled && BluetoothConnection.this.listenV3Thread != null) {
                        BluetoothConnection.this.listenV3Thread.cancel(true);
                        BluetoothConnection.this.listenV3Thread = null;
                    }
                    // gatt may already hold the object returned by connectGatt; stateGatt is
                    // stored only when it does not.
                    if (BluetoothConnection.this.gatt == null) {
                        BluetoothConnection.this.gatt = stateGatt;
                    }
                    if (BluetoothConnection.this.receivedBytes == null) {
                        BluetoothConnection.this.receivedBytes = new ArrayList<>();
                    } else {
                        BluetoothConnection.this.receivedBytes.clear();
                    }
                    // Discovery starts only when no bonding is in progress. During BOND_BONDING,
                    // BondStateReceiver starts discovery once the bond completes.
                    if (stateGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED || stateGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                        Log.i(TAG, "Attempting to start service discovery:" + BluetoothConnection.this.gatt.discoverServices());
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BluetoothConnection.this.disconnectLe();
                    if (BluetoothConnection.this.bondReceiver != null) {
                        BluetoothConnection.this.context.unregisterReceiver(BluetoothConnection.this.bondReceiver);
                        BluetoothConnection.this.bondReceiver = null;
                    }
                    if (BluetoothConnection.this.meterCallback != null) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MonitorMeterConnectionService.ConnectionCallback) BluetoothConnection.this.meterCallback).onConnectionStateChange(stateGatt, status, newState);
                            }
                        });

                    }
                }
            }

            // Each finished descriptor write removes the queue head and issues the next one. When
            // none remain, setup is complete: the state becomes 3, any bytes received during setup
            // are discarded, and meterCallback is called with writeCharacteristic rather than the
            // descriptor.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.d(TAG, status == BluetoothGatt.GATT_SUCCESS ? "Callback: Wrote GATT Descriptor successfully." : "Callback: Error writing GATT Descriptor: " + status);

                descriptorQueue.remove();
                if (descriptorQueue.size() > 0) {
                    BluetoothConnection.this.gatt.writeDescriptor(descriptorQueue.element());
                } else if (descriptorQueue.size() == 0) {
                    BluetoothConnection.this.setState2(3);
                    if (receivedBytes != null && receivedBytes.size() > 0) {
                        receivedBytes.clear();
                    }
                    if (meterCallback != null) {
                        ((MonitorMeterConnectionService.ConnectionCallback) meterCallback).onDescriptorWrite(gatt, writeCharacteristic, status);
                    }
                }
            }

            // Runs after the MTU request in onServicesDiscovered and finishes setup. It enables
            // notifications on writeCharacteristic both locally and by writing
            // ENABLE_NOTIFICATION_VALUE to its first descriptor; both branches of the UUID check
            // set that same value.
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                final BluetoothGattCharacteristic characteristic = writeCharacteristic;
                if (bluetoothAdapter != null && BluetoothConnection.this.gatt != null) {
                    BluetoothConnection.this.gatt.setCharacteristicNotification(characteristic, true);
                    if (characteristic.getUuid().equals(altNotifyCharUuid)) {
                        notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    // gattServices serves as the first-run marker: all the lists and queues are
                    // created together, and only on the first MTU callback.
                    if (gattServices == null) {
                        gattServices = new ArrayList<>();
                        gattCharacteristics = new ArrayList<>();
                        gattDescriptors = new ArrayList<>();
                        characteristicProperties = new ArrayList<>();
                        descriptorQueue = new LinkedList<>();
                        readQueue = new LinkedList<>();
                        writeQueue = new LinkedList<>();
                    }
                    BluetoothGattDescriptor tempDe = notifyDescriptor;
                    descriptorQueue.add(tempDe);
                    // The write is issued here only when the queue was empty before this add;
                    // otherwise onDescriptorWrite issues it in turn.
                    if (descriptorQueue.size() == 1) {
                        BluetoothConnection.this.gatt.writeDescriptor(tempDe);
                    }
                } else {
                    Log.w(TAG, "BluetoothAdapter not initialized");
                }
            }

            // The device name chooses the service: the two special names use the alt pair, and
            // every other name uses the primary pair. The characteristic's first descriptor
            // becomes the notification descriptor, and the request for MTU 512 leads on to
            // onMtuChanged.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    final BluetoothGattService genericAccessService;
                    if (gatt.getDevice().getName().equalsIgnoreCase("knv v125")
                            || gatt.getDevice().getName().equalsIgnoreCase("diamond balance")) {
                        genericAccessService = gatt.getService(altServiceUuid);
                        BluetoothConnection.this.writeCharacteristic = genericAccessService.getCharacteristic(altNotifyCharUuid);
                    } else {
                        genericAccessService = gatt.getService(serviceUuid);
                        BluetoothConnection.this.writeCharacteristic = genericAccessService.getCharacteristic(notifyCharUuid);
                    }

                    BluetoothConnection.this.notifyDescriptor = BluetoothConnection.this.writeCharacteristic.getDescriptors().get(0);
                    BluetoothConnection.this.characteristicProps = BluetoothConnection.this.writeCharacteristic.getProperties();
                    gatt.requestMtu(512);
                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                }
            }
        };

        // With no GATT object, the two special names connect through the public connectGatt and
        // move to state 2 as soon as an object comes back; all other devices go through
        // connectGattReflectively, which asks for the LE transport. An existing object is
        // reconnected instead.
        if (gatt == null) {
            if (device.getName().equalsIgnoreCase("knv v125")
                    || device.getName().equalsIgnoreCase("diamond balance")) {
                Log.e("aaa111", "8255 device.connectGatt ");
                gatt = device.connectGatt(context, false, gattCallback);
                if (gatt != null) {
                    setState2(2);
                }
            } else {
                connectGattReflectively(context, device, gattCallback);
            }
        } else {
            gatt.connect();
        }
        // Runs on the main looper 30 s later. If the state is still 2, a meterCallback is set and
        // a GATT object exists, the object is disconnected and dropped. onConnectTimeout is called
        // only when no status-133 retries were counted, and the counter is reset either way.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == 2 && meterCallback != null) {
                    if (gatt != null) {
                        Log.e("aaa111", "xxx-mBluetoothGatt disconnect auto... ");
                        gatt.disconnect();
                        gatt.close();
                        gatt = null;
                        if (err133Count == 0) {
                            ((MonitorMeterConnectionService.ConnectionCallback) meterCallback).onConnectTimeout();
                        }
                        err133Count = 0;
                    }
                }

            }
        }, 1000 * 30);

    }

    /**
     * Replaces any LE reader thread and stops LE listening. The old reader ends on its next pass,
     * because reset sets its pending bytes to null.
     */
    public synchronized void startLeConnectedThread() {
        if (leConnectedThread != null) {
            leConnectedThread.reset();
            leConnectedThread = null;
        }
        if (leListenThread != null) {
            leListenThread.cancel();
            leListenThread = null;
        }
        leConnectedThread = new LeConnectedThread();
        leConnectedThread.start();
        setState2(3);
    }

    /**
     * Closes the GATT object (for the two special names it is closed without a disconnect call
     * first), stops both LE threads and sets state 0. scanTimeout of 1000 makes the next
     * LeListenThread wait about a second before it scans.
     */
    @TargetApi(18)
    public synchronized void disconnectLe() {
        Log.d(TAG, "LeDisconnect");
        if (gatt != null) {
            if (gatt.getDevice() != null && gatt.getDevice().getName() != null && (gatt.getDevice().getName().toLowerCase().contains("knv v125") || gatt.getDevice().getName().toLowerCase().contains("diamond balance"))) {
                gatt.close();
            } else {
                gatt.disconnect();
                gatt.close();
            }
            gatt = null;
        }

        if (leConnectedThread != null) {
            leConnectedThread.reset();
            leConnectedThread = null;
        }

        if (leListenThread != null) {
            leListenThread.cancel();
            leListenThread = null;
        }

        setState2(0);

        scanTimeout = 1000;
    }

    /**
     * Starts LE listening: any LE reader is reset, a listen thread is started unless one already
     * exists, and the state becomes 1, which deviceListener requires before it takes a device.
     */
    public synchronized void startLeListen() {
        Log.d(TAG, "LeListen");
        if (leConnectedThread != null) {
            leConnectedThread.reset();
            leConnectedThread = null;
        }
        if (leListenThread == null) {
            leListenThread = new LeListenThread();
            leListenThread.start();
        }
        setState2(1);
    }

    /**
     * Classic connect: cancels the other worker threads and starts a ConnectThread in state 2. An
     * existing ConnectThread is cancelled only when the state is 2.
     */
    public synchronized void connectTo(BluetoothDevice device) {
        Log.d("AndroidBluetoothConnection", "connect to: " + device);

        if (state == 2 && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        if (listenV3Enabled && listenV3Thread != null) {
            listenV3Thread.cancel(true);
            listenV3Thread = null;
        }

        connectThread = new ConnectThread(device);
        connectThread.start();
        setState2(2);
    }

    /**
     * Looks up the four-argument connectGatt and the TRANSPORT_LE constant by reflection, connects
     * with that transport, and stores the result in gatt. It returns true and sets state 2 only
     * when an object comes back and its connect() call succeeds; reflection failures are logged
     * and return false.
     */
    @SuppressLint("NewApi")
    public final boolean connectGattReflectively(final Context context, BluetoothDevice device, BluetoothGattCallback cb) {
        Method m = null;
        try {
            m = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            Field F_TRANSPORT_LE = device.getClass().getDeclaredField("TRANSPORT_LE");
            // TRANSPORT_LE is a static field, so it is read with a null receiver.
            int tranport = F_TRANSPORT_LE.getInt(null);

            gatt =
                    (BluetoothGatt) m.invoke(device, context, false, cb, tranport);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
        if (gatt != null) {
            boolean succ = gatt.connect();
            if (succ) {
                setState2(2);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Hands a connected classic socket to a new ConnectedThread and records the device. Every
     * other worker is cancelled first, so a caller that owns the socket must clear its own field
     * beforehand. ConnectThread does this by setting connectThread to null; otherwise cancel would
     * close the socket it just connected.
     */
    public synchronized void connectedTo(BluetoothSocket socket, BluetoothDevice device, boolean listenMode) {
        Log.d(TAG, listenMode ? "connected by listen mode" : "connected by connect mode");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        // cancel(false) leaves the ListenV3 sockets open, because the socket passed in may be the
        // one that thread just connected.
        if (listenV3Enabled && listenV3Thread != null) {
            listenV3Thread.cancel(false);
            listenV3Thread = null;
        }

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        deviceAddress = device.getAddress().toUpperCase();
        deviceName = device.getName();

        currentInstance = BluetoothConnection.this;

        // listenMode separates an accepted link (state 4, which also ends AcceptThread's loop)
        // from an outgoing one (state 3).
        if (listenMode)
            setState2(4);
        else
            setState2(3);
    }

    /**
     * Stops the classic threads only, then sets state 0; the LE side is torn down by disconnectLe.
     */
    public synchronized void disconnect() {
        Log.d("AndroidBluetoothConnection", "disconnect");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        if (listenV3Enabled && listenV3Thread != null) {
            listenV3Thread.cancel(true);
            listenV3Thread = null;
        }

        setState2(0);
    }

    public String getAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Reads state without taking the lock; true only for 3 and 4.
     */
    public boolean isConnected() {
        return state == 3 || state == 4;
    }

    /**
     * Classic listen mode: drops any outgoing or active link, starts the server-socket
     * AcceptThread and, when listenV3Enabled, the thread that dials paired devices, then sets
     * state 1. Listen threads that already exist are kept rather than restarted.
     */
    public synchronized void listen2() {
        Log.d("AndroidBluetoothConnection", "listen");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }

        if (listenV3Enabled && listenV3Thread == null) {
            listenV3Thread = new ListenV3MeterThread();
            listenV3Thread.start();
        }

        setState2(1);
    }

    /**
     * After construction, every state change goes through here. The handler receives message 1
     * with the new state as arg1 and -1 as arg2.
     */
    public synchronized void setState2(int state) {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;

        if (handler != null)
            handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Outgoing classic connection: an insecure RFCOMM socket is tried first and a secure one on
     * the same UUID serves as fallback; the socket that connects is handed to connectedTo.
     */
    public class ConnectThread extends Thread {
        public final BluetoothDevice device;
        public final BluetoothSocket connectSocket;
        public final BluetoothSocket fallbackSocket;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            BluetoothSocket tmp2 = null;
            this.device = device;

            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
                // If no socket is returned, Bluetooth is turned off and on again with a one-second
                // pause, and creation is tried once more.
                if (tmp == null) {
                    try {
                        NetworkUtils.disableBluetooth();
                        Thread.sleep(1000);
                        NetworkUtils.enableBluetooth();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "reset bluetooth fail: sleep error", e);
                    }
                    tmp = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
                }
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            connectSocket = tmp;

            try {
                tmp2 = device.createRfcommSocketToServiceRecord(serialPortUuid);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            fallbackSocket = tmp2;
        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectThread");

            setName("ConnectThread");

            // Discovery is stopped first, because a discovery in progress slows socket connects.
            bluetoothAdapter.cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                connectSocket.connect();
            } catch (IOException e) {
                // On success with the secure fallback, connectThread is cleared before
                // connectedTo, so connectedTo's cancel of connectThread does not close the socket
                // now in use.
                try {
                    fallbackSocket.connect();
                    synchronized (BluetoothConnection.this) {
                        connectThread = null;
                    }
                    // Start the connected thread
                    connectedTo(fallbackSocket, device, false);
                    return;
                } catch (IOException e2) {
                    // When both sockets fail, the state returns to 1 with a toast and the fallback
                    // socket is closed.
                    Log.e(TAG, "Unable to connect device.", e2);
                    handleUnableToConnect(BluetoothConnection.this);
                    try {
                        fallbackSocket.close();
                    } catch (IOException e1) {
                        Log.e(TAG, "unable to close() socket during connection failure", e1);
                    }
                    return;
                } catch (NullPointerException e2) {
                    Log.e(TAG, "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                    resetConnection(BluetoothConnection.this);
                    return;
                }
            } catch (NullPointerException e) {
                // A NullPointerException from connect leaves the connection in state 5 through
                // resetConnection.
                Log.e(TAG, "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                resetConnection(BluetoothConnection.this);
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothConnection.this) {
                connectThread = null;
            }

            // Start the connected thread
            connectedTo(connectSocket, device, false);
        }

        /**
         * Closing either socket makes a connect() blocked in run fail with IOException. Both are
         * closed because run may be blocked on either one.
         */
        public void cancel() {
            try {
                if (connectSocket != null)
                    connectSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
            try {
                if (fallbackSocket != null)
                    fallbackSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Reader for the LE link. The GATT callback appends notification bytes to pendingBytes; run
     * copies the unread ones into this thread's receivedBytes every byteDelay ms, and readByte
     * hands them out from there. readIndex and readPosition hold the index of the last byte taken
     * from each list, or -1 when none has been taken.
     */
    @TargetApi(18)
    public class LeConnectedThread extends Thread {
        public List<Byte> pendingBytes;
        public int readIndex;
        public ByteArrayOutputStream inputBuffer;
        /**
         * Shadows the outer receivedBytes: inside this class the name means this thread's own
         * list, not the one the GATT callback fills.
         */
        public List<Byte> receivedBytes;
        public int readPosition;

        public LeConnectedThread() {
            Log.d(TAG, "create LeConnectedThread");
            inputBuffer = new ByteArrayOutputStream();
            clearBuffers();
            // This refers to the thread's own field, which is still null here, so a new list is
            // always created.
            if (receivedBytes == null) {
                receivedBytes = new ArrayList<>();
            } else {
                receivedBytes.clear();
            }
            readPosition = -1;
        }

        public final int readByte() {
            if (receivedBytes == null)
                return -1;
            // With 4 bytes and readPosition 1, unreadCount is 2 and the byte at index 2 is
            // returned as a value from 0 to 255; at readPosition 3 the result is -1.
            int unreadCount = receivedBytes.size() - readPosition - 1;
            if (unreadCount > 0) {
                readPosition++;
                return receivedBytes.get(readPosition) & 0xff;
            } else {
                return -1;
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "Start Receive connected InputStream.");

            while (true) {
                try {

                    // reset sets pendingBytes to null, which ends this thread on its next pass.
                    if (pendingBytes == null) {
                        return;
                    }

                    // With 5 pending bytes and readIndex 1, three bytes (indices 2–4) are copied
                    // and readIndex ends at 4.
                    int unreadCount = pendingBytes.size() - readIndex - 1;
                    if (unreadCount > 0) {
                        byte[] buffer = new byte[unreadCount];
                        for (int i = 0; i < unreadCount; i++) {
                            int newByte = -1;
                            // The count is checked again for each byte because the GATT callback
                            // may clear pendingBytes in the meantime; a slot with nothing left to
                            // fill keeps -1, which becomes 0xFF.
                            if (pendingBytes != null) {
                                int newUnreadCount = pendingBytes.size() - readIndex - 1;
                                if (newUnreadCount > 0) {
                                    readIndex++;
                                    newByte = pendingBytes.get(readIndex);
                                }
                            }
                            buffer[i] = (byte) newByte;
                        }
                        appendBuffer(buffer);
                    }
                    // The sleep keeps the loop from spinning. An interrupt is only printed and the
                    // loop goes on, so reset is what stops the thread.
                    Thread.sleep(byteDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Appends the copied bytes for readByte; after reset the list is null and nothing is
         * added.
         */
        private void appendBuffer(byte[] buffer) {
            if (receivedBytes == null)
                return;
            if (receivedBytes.size() > 0 && readPosition == receivedBytes.size() - 1 && readPosition == 0x1ff) {
                clearBuffers();
            }
            for (byte aByte : buffer) {
                receivedBytes.add(aByte);
            }
        }

        /**
         * With the lists set to null, run stops, readByte returns -1 and appendBuffer does
         * nothing. A later clearBuffers call creates pendingBytes again.
         */
        public void reset() {
            inputBuffer = null;
            pendingBytes = null;
            readIndex = -1;
            receivedBytes = null;
            readPosition = -1;
        }

        /**
         * Clears this thread's received bytes so readByte sees only the reply, and truncates each
         * int to its low byte (0x1A5 becomes 0xA5). When the characteristic allows writes, it
         * queues the GATT write and polls every byteDelay ms until onCharacteristicWrite empties
         * inputBuffer. Without PROPERTY_WRITE, nothing is sent.
         */
        public void write(int[] d) {
            try {
                Log.i(TAG, "clean buffer in InputStream before write data.");
                if (receivedBytes == null)
                    receivedBytes = new ArrayList<>();
                else
                    receivedBytes.clear();
                readPosition = -1;
                Log.i(TAG, "Start write data to connected OutStream.");
                byte[] bytes = new byte[d.length];
                for (int i = 0; i < d.length; i++) {
                    bytes[i] = (byte) d[i];
                }
                if ((characteristicProps & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    // keep the pending bytes until onCharacteristicWrite resets the buffer
                    LeConnectedThread current = leConnectedThread;
                    try {
                        if (bytes.length == 0) {
                            current.inputBuffer.reset();
                        } else {
                            current.inputBuffer.write(bytes);
                        }
                    } catch (IOException e) {
                    }
                    writeCharacteristic.setValue(bytes);

                    final BluetoothGattCharacteristic inCharacteristic = writeCharacteristic;
                    writeQueue.add(inCharacteristic);
                    // The write starts here only when no other write is in flight; otherwise
                    // onCharacteristicWrite issues it in turn.
                    if (writeQueue.size() == 1)
                        gatt.writeCharacteristic(inCharacteristic);

                    do {
                        Thread.sleep(byteDelay);
                        // If the GATT object is dropped during the write, the wait ends with
                        // NotConnectedException, which the catch below swallows.
                        if (gatt == null)
                            throw new NotConnectedException();
                    } while (inputBuffer != null && inputBuffer.size() != 0);
                }
                Log.i(TAG, "Send txCmd: " + MeterUtils.formatBytes(d));
                Thread.sleep(byteDelay);
            } catch (InterruptedException e) {
                Log.e(TAG, "Exception during thread sleep", e);
            } catch (Exception e) {
                // write failures are ignored
            }
        }

        /**
         * Unboxes the list in order; an empty list gives an empty array.
         */
        public final int[] toIntArray(List<Integer> txCmd) {
            int[] txCmdInt = new int[txCmd.size()];
            int j = 0;
            for (Iterator<Integer> iterator = txCmd.iterator(); iterator.hasNext(); ++j)
                txCmdInt[j] = iterator.next();

            return txCmdInt;
        }

        /**
         * Creates or empties pendingBytes and sets readIndex back to -1. The GATT callback also
         * calls this once the list has been fully read and has reached 512 entries.
         */
        public final void clearBuffers() {
            if (pendingBytes == null)
                pendingBytes = new ArrayList<>();
            else
                pendingBytes.clear();
            readIndex = -1;
        }
    }

    /**
     * Dials paired classic devices whose names contain one of the two special names, one device
     * per round, and moves on to the next device after each failure. The first socket that
     * connects goes to connectedTo. sockets and devices share their indexes, and idx is the device
     * to try next.
     */
    public class ListenV3MeterThread extends Thread {
        public boolean isStopped = false;
        public int idx = 0;
        public List<BluetoothSocket> sockets;
        public List<BluetoothDevice> devices;

        public ListenV3MeterThread() {
            v3MeterConnected = false;
            sockets = new ArrayList<BluetoothSocket>();
            devices = new ArrayList<BluetoothDevice>();
            BluetoothSocket tmp = null;
            // The device list is built once, from the paired devices known when the thread is
            // created.
            for (BluetoothDevice uBluetoothDevice : (ArrayList<BluetoothDevice>) NetworkUtils.getPairedDevices()) {
                boolean isIntelligentBloodPressure = false;
                if (uBluetoothDevice.getName() == null) {
                    isIntelligentBloodPressure = (false);
                } else if (uBluetoothDevice.getName().toLowerCase().contains("knv v125") || uBluetoothDevice.getName().toLowerCase().contains("diamond balance")) {
                    isIntelligentBloodPressure = (true);
                }
                if (isIntelligentBloodPressure) {
                    try {
                        tmp = uBluetoothDevice.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
                    } catch (IOException e) {
                        Log.e(TAG, "create() failed", e);
                    }
                    // Socket and device are added together so both lists keep the same indexes.
                    sockets.add(tmp);
                    devices.add(uBluetoothDevice);
                }
            }
        }

        /**
         * Marks the thread stopped and clears listenV3Connecting. Only when stopSocket is true is
         * the socket at idx closed, which aborts a connect blocked on it.
         */
        public void cancel(boolean stopSocket) {
            isStopped = true;
            listenV3Connecting = false;
            if (!stopSocket)
                return;
            try {
                if (sockets.size() > idx) {
                    BluetoothSocket createInsecureRfcommSocketToServiceRecord = this.sockets.get(idx);
                    if (createInsecureRfcommSocketToServiceRecord != null)
                        createInsecureRfcommSocketToServiceRecord.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mListenV3MeterThread");

            setName("ListenV3MeterThread");
            while (true) {
                // Ends once a link reaches state 3 or cancel is called. A disabled adapter instead
                // breaks out of the loop and reports the listen connection as lost.
                if (state == 3 || isStopped)
                    return;
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    break;
                }
                // listenV3Connecting prevents overlapping attempts; after a success it stays set,
                // so no further device is dialled.
                if (!listenV3Connecting) {
                    listenV3Connecting = true;

                    if (sockets.size() > idx) {
                        BluetoothSocket createInsecureRfcommSocketToServiceRecord = sockets.get(idx);
                        BluetoothDevice inDevice = devices.get(idx);
                        // Blocks until this device answers or the attempt fails.
                        try {
                            createInsecureRfcommSocketToServiceRecord.connect();
                            v3MeterConnected = true;
                            if (receivedBytes == null) {
                                receivedBytes = new ArrayList<>();
                            } else {
                                receivedBytes.clear();
                            }
                            connectedTo(createInsecureRfcommSocketToServiceRecord, inDevice, false);
                        } catch (IOException e2) {
                            Log.e(TAG, "Unable to connect device.", e2);
                            handleUnableToConnect(BluetoothConnection.this);

                            // idx moves to the next device and wraps to 0: with 3 sockets, a
                            // failure at idx 2 gives 3, which is above 2, so idx becomes 0.
                            int failedIdx = idx;
                            idx++;
                            if (idx > sockets.size() - 1) {
                                idx = 0;
                            }
                            // The failed socket is closed and a new one is created at the same
                            // index, since a closed Bluetooth socket cannot connect again.
                            try {
                                createInsecureRfcommSocketToServiceRecord.close();

                                try {
                                    createInsecureRfcommSocketToServiceRecord = inDevice
                                            .createInsecureRfcommSocketToServiceRecord(serialPortUuid);
                                    sockets.set(failedIdx, createInsecureRfcommSocketToServiceRecord);
                                } catch (IOException e) {
                                    Log.e(TAG, "create() failed", e);
                                }
                            } catch (IOException e1) {
                                Log.e(TAG, "unable to close() socket during connection failure", e1);
                            }

                            listenV3Connecting = false;
                        } catch (NullPointerException npe) {
                            Log.e(TAG, "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                            resetConnection(BluetoothConnection.this);
                        }
                    }
                    // Pauses one second between rounds.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            handleListenConnectionLost(BluetoothConnection.this);
        }
    }

    /**
     * Server side of classic listen mode: waits on an insecure RFCOMM server socket and passes
     * each accepted link to connectedTo in listen mode.
     */
    public class AcceptThread extends Thread {
        public final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            BluetoothServerSocket temp = null;
            try {
                temp = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("TDMeterLinkSocket", serialPortUuid);
                // Uses the same one-time Bluetooth off/on retry as ConnectThread when the adapter
                // returns no server socket.
                if (temp == null) {
                    try {
                        NetworkUtils.disableBluetooth();
                        Thread.sleep(1000);
                        NetworkUtils.enableBluetooth();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "reset bluetooth fail: sleep error", e);
                    }
                    temp = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("TDMeterLinkSocket", serialPortUuid);
                }
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            serverSocket = temp;
        }

        @Override
        public void run() {
            Log.d(TAG, "BEGIN mAcceptThread" + this);
            setName("AcceptThread");

            BluetoothSocket socket;

            // Loops until a link is accepted (state 4) or a scanned meter is taken (state 6).
            while (state != 4 && state != 6) {
                // Listen to the server socket if we're not connected
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    // accept() fails when cancel closes the server socket. With the adapter on or
                    // absent, that simply ends the thread; only when the adapter is off is the
                    // loss reported.
                    Log.e(TAG, "accept() failed", e);
                    if (bluetoothAdapter == null || bluetoothAdapter.isEnabled())
                        break;
                    handleListenConnectionLost(BluetoothConnection.this);
                    break;
                } catch (NullPointerException npe) {
                    Log.e(TAG, "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                    handleListenConnectionLost(BluetoothConnection.this);
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    synchronized (BluetoothConnection.this) {
                        // The state is checked under the lock so it cannot change between the test
                        // and connectedTo. In states 1 and 2 the link is taken; in 0, 3 and 4 it
                        // is closed; states 5 and 6 match no case.
                        switch (state) {
                            case 1:
                            case 2:
                                // Normal situation.  Start the connected thread.
                                connectedTo(socket, socket.getRemoteDevice(), true);
                                break;
                            case 0:
                            case 3:
                            case 4:
                                // Either not ready or already connected. Terminate new socket.
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not close unwanted socket", e);
                                }
                                break;
                        }
                    }
                }
            }
            Log.i(TAG, "END mAcceptThread");
        }

        /**
         * Closing the server socket unblocks accept() in run.
         */
        public void cancel() {
            Log.d(TAG, "cancel " + this);
            try {
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    /**
     * Has no methods. Every use casts it to the service's ConnectionCallback, so any callback
     * assigned here must implement that type.
     */
    public interface MeterCallback {
    }

    /**
     * Scan loop for LE listen mode. Each round waits scanTimeout ms, with at least one 1 s sleep,
     * and reports a loss if the adapter is off. It starts a 10 s scan when there is no GATT object
     * and no scan running; deviceListener handles the results.
     */
    @TargetApi(18)
    public class LeListenThread extends Thread {
        public boolean isStopped = false;

        /**
         * Scanner calls are posted to the handler rather than made on this thread. Enabling also
         * posts a stop for 10 s later that acts only if scanRetryPending is still set; that stop
         * clears the flag, so the next round can start a fresh scan.
         */
        public void setScanning(boolean enable) {
            if (enable) {
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (scanRetryPending) {
                                if (bluetoothScanner != null) {
                                    bluetoothScanner.setScanning(false);
                                }
                                scanRetryPending = false;
                            }
                        }
                    }, 1000 * 10);
                }
                scanRetryPending = true;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothScanner != null) {
                            bluetoothScanner.setScanning(true);
                        }
                    }
                });
            } else {
                scanRetryPending = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothScanner != null) {
                            bluetoothScanner.setScanning(false);
                        }
                    }
                });
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "BEGIN mAcceptThread" + this);
            setName("AcceptThread");

            while (state != 4 && !isStopped) {
                long startTime = System.currentTimeMillis();
                // Since 0 <= 0 holds, the loop sleeps once even when scanTimeout is 0; with 1000
                // it sleeps about one or two seconds.
                while (System.currentTimeMillis() - startTime <= scanTimeout) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                scanTimeout = 0;
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    handleListenConnectionLost(BluetoothConnection.this);
                    break;
                }
                // A null gatt means no LE link yet, and the scanRetryPending check keeps a running
                // scan from being restarted.
                if (gatt == null && !scanRetryPending) {
                    setScanning(true); //scan and check if the paired meter available for bluetooth connection
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                }
            }
            Log.i(TAG, "END mAcceptThread");
        }

        /**
         * Only sets the flag: run ends after its current wait, and a scan already started is
         * stopped by its own 10 s timer or by deviceListener.
         */
        public void cancel() {
            isStopped = true;

            Log.d(TAG, "cancel " + this);
        }
    }

    /**
     * Reader and writer for a classic socket. run appends incoming bytes both to readBuffer, which
     * readByte consumes, and to the shared receivedBytes. write clears both before sending, so a
     * reply is read from its start.
     */
    public class ConnectedThread extends Thread {
        public List<Byte> readBuffer;
        public int readIndex;
        public BluetoothSocket socket;
        public InputStream inputStream;
        public OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread");
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Also clears the shared receivedBytes, so bytes from a previous link are dropped when
            // this thread is created.
            resetBuffers();
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            // If getting the streams failed, these stay null and run returns at once.
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        /**
         * Same cursor scheme as LeConnectedThread.readByte, over readBuffer; returns -1 once
         * everything has been read or after cancel.
         */
        public final int readByte() {
            if (readBuffer == null)
                return -1;
            int unreadCount = readBuffer.size() - readIndex - 1;
            if (unreadCount > 0) {
                readIndex++;
                return readBuffer.get(readIndex) & 0xff;
            } else {
                return -1;
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "Start Receive connected InputStream.");

            while (true) {
                try {
                    if (inputStream == null)
                        return;
                    // available() lets every waiting byte be taken in one read, and only the count
                    // actually read is appended.
                    int bytes = inputStream.available();
                    if (bytes > 0) {
                        byte[] buffer = new byte[inputStream.available()];
                        int count = inputStream.read(buffer);
                        if (count < 0) throw new IOException("link lost");
                        appendBuffer(Arrays.copyOf(buffer, count));
                    } else {
                        // Nothing waiting: the read waits for the next byte. The stream ends when
                        // the meter drops the link (it powers off on 0x50).
                        int next = inputStream.read();
                        if (next < 0) throw new IOException("link lost");
                        appendBuffer(new byte[]{(byte) next});
                    }
                    // commandDelay, 100 ms by default, is the pause between reads.
                    Thread.sleep(commandDelay);
                } catch (IOException e) {
                    // The link is lost; a thread already cancelled for another link reports nothing.
                    synchronized (BluetoothConnection.this) {
                        if (connectedThread == this) handleListenConnectionLost(BluetoothConnection.this);
                    }
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Waits 500 ms, clears the buffers, waits commandDelay, then writes one byte at a time
         * with byteDelay between bytes (OutputStream.write keeps the low 8 bits) and flushes. With
         * the defaults, a 4-byte command takes at least 500+100+4×50+100 = 900 ms.
         */
        public void write(int[] txCmd) {
            try {
                Log.i(TAG, "clean buffer in InputStream before write data.");
                Thread.sleep(500);
                resetBuffers();
                Thread.sleep(commandDelay);
                Log.i(TAG, "Start write data to connected OutStream.");
                for (int i = 0; i < txCmd.length; i++) {
                    outputStream.write(txCmd[i]);
                    Thread.sleep(byteDelay);
                }
                outputStream.flush();
                Log.i(TAG, "Send txCmd: " + MeterUtils.formatBytes(txCmd));
                Thread.sleep(commandDelay);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            } catch (InterruptedException e) {
                Log.e(TAG, "Exception during thread sleep", e);
            } catch (Exception e) {
                // other write failures are ignored
            }
        }

        /**
         * When readBuffer is null, which happens after cancel, the bytes are dropped; otherwise
         * each byte goes to both lists.
         */
        public final void appendBuffer(byte[] buffer) {
            if (readBuffer == null)
                return;
            for (byte aByte : buffer) {
                readBuffer.add(aByte);
                receivedBytes.add(aByte);
            }
        }

        public final void resetBuffers() {
            if (receivedBytes == null) {
                receivedBytes = new ArrayList<>();
            } else {
                receivedBytes.clear();
            }
            if (readBuffer == null) {
                readBuffer = new ArrayList<>();
            } else {
                readBuffer.clear();
            }
            readIndex = -1;
        }

        /**
         * Closing the socket makes a read blocked in run throw; the nulled stream and buffer also
         * stop run and readByte. A second call does nothing, because socket is already null.
         */
        public void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                    inputStream = null;
                    outputStream = null;
                    readBuffer = null;
                    readIndex = -1;
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        /**
         * Unboxes the list in order; an empty list gives an empty array.
         */
        public final int[] toIntArray(List<Integer> txCmd) {
            int[] txCmdInt = new int[txCmd.size()];
            int j = 0;
            for (Iterator<Integer> iterator = txCmd.iterator(); iterator.hasNext(); ++j)
                txCmdInt[j] = ((Integer) iterator.next()).intValue();

            return txCmdInt;
        }
    }

    /**
     * Registered by connect for bond changes of any device. When a bond completes, service
     * discovery starts on the current GATT object; this is the step onConnectionStateChange skips
     * while bonding. A removed bond, or a completed bond with no GATT object, tears down the LE
     * link.
     */
    @TargetApi(19)
    public class BondStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                //bondState将会有三种情况：BOND_NONE,BOND_BONDING,BOND_BONDED
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        if (gatt == null)
                            disconnectLe();
                        else
                            Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
                        break;
                    case BluetoothDevice.BOND_NONE:
                        disconnectLe();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
