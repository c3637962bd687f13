package meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.BluetoothConnection;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Joins a {@link StandInMeter} to Robolectric's Bluetooth shadows: the RFCOMM socket's streams
 * for the classic link, the GATT callback for LE.
 */
public final class MeterLinks {
    static final UUID SERVICE = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    static final UUID DATA = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private MeterLinks() {
    }

    /** The meter answers on every RFCOMM socket the app's connection opens. */
    public static void classic(final BluetoothConnection connection, final StandInMeter meter) {
        // Polls every 10 ms for the socket of the connection's current connected thread. Each
        // socket is served once, so a reconnect binds the meter to the new socket's streams.
        Thread waiter = new Thread(() -> {
            BluetoothSocket served = null;
            while (true) {
                BluetoothConnection.ConnectedThread link = connection.connectedThread;
                BluetoothSocket socket = link == null ? null : link.socket;
                if (socket != null && socket != served) {
                    ShadowBluetoothSocket shadow = shadowOf(socket);
                    meter.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
                    served = socket;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, because the loop ends only on interrupt and must not keep the test JVM running.
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Every GATT client the app opens to the device finds the meter's service; each write with
     * response is answered by a notification from the meter. Switched off (0x50), the meter
     * disconnects.
     */
    public static void le(BluetoothDevice device, final StandInMeter meter) {
        // This runs for every GATT client opened to the device. Each client gets its own service
        // and Peer, and turnedOff is reset so that a meter switched off on an earlier link answers
        // again.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The CCCD is the descriptor the app writes to switch notifications on.
            data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(data);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(data);
            // Wraps the callback the shadow already holds, which is the app's. The shadow then
            // reports to the Peer.
            shadow.setGattCallback(new Peer(shadow.getGattCallback(), meter));
            meter.turnedOff = false;
        });
    }

    /**
     * The app's callback, with the meter's answer after each write. As on a phone, the callbacks
     * arrive in order on a thread of their own, not inside the call that caused them.
     */
    static final class Peer extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final StandInMeter meter;
        /**
         * One thread, so callbacks keep the order of the calls that queued them.
         */
        final ExecutorService binder = Executors.newSingleThreadExecutor();

        Peer(BluetoothGattCallback app, StandInMeter meter) {
            this.app = app;
            this.meter = meter;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            binder.execute(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            binder.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            binder.execute(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            binder.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The reply is worked out in the write call itself, so the meter sees writes in the
            // order they were made. A null reply means no notification.
            byte[] reply = meter.answer(c.getValue());
            binder.execute(() -> {
                app.onCharacteristicWrite(gatt, c, status);
                if (reply != null) {
                    // The reply overwrites the characteristic's value. The app reads it in
                    // onCharacteristicChanged, which always comes after onCharacteristicWrite for
                    // the same write.
                    c.setValue(reply);
                    app.onCharacteristicChanged(gatt, c);
                }
            });
            // Read after answer(), so the write that switches the meter off still has its reply
            // queued.
            if (meter.turnedOff) {
                shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
            }
        }
    }
}
