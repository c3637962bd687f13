/*
 * Collects body-composition readings that the device pushes, instead of polling for them.
 * Construction starts a ResponseThread that consumes the connection's pendingBytes queue. A
 * five-byte 0x33 packet stores four header values. A following twelve-byte 0x55 packet supplies
 * eleven data values, and the pair is decoded into a BodyComposition kept in result. When the loop
 * ends, the listener receives result. Bytes 0 and 0x56 each trigger a null notification, and any
 * other leading byte is dropped one at a time.
 */
package app.meter;

import android.os.Looper;

import app.bluetooth.BaseConnection;
import app.bluetooth.BluetoothConnection;
import callbacks.MeasurementListener;
import measurements.BodyComposition;
import app.record.MeterRecord;
import app.model.MeterUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SensorDevice extends MeterCommand {

    /**
     * Four unsigned bytes from the latest 0x33 packet. It stays null until one arrives, and a 0x55
     * packet seen while it is null is discarded.
     */
    public List<Integer> headerValues;

    /**
     * Eleven unsigned bytes, positions 1 to 11 of the latest 0x55 packet.
     */
    public List<Integer> dataValues;

    public MeasurementListener listener;

    /**
     * Set once a header and data pair has been decoded; a non-null value ends the reader loop.
     */
    public BodyComposition result;

    public ResponseThread readThread;

    public SensorDevice(BaseConnection connection, int localPin1, int localPin2, int remotePin1, int
            remotePin2, int remoteMode, MeasurementListener listener) {

        super(connection, localPin1, localPin2, remotePin1, remotePin2, remoteMode);
        this.listener = listener;
        checkUserPermission(MeterUser.User1);

        if (readThread == null) {
            readThread = new ResponseThread();
            readThread.start();
        }
    }

    @Override
    public MeterRecord readRecordForUser(int index, MeterUser user) {
        checkUserPermission(user);

        if (readThread == null) {
            readThread = new ResponseThread();
            readThread.start();
        }

        return null;
    }

    public class ResponseThread extends Thread {

        public ResponseThread() {
        }

        @Override
        public void run() {
            BluetoothConnection bluetoothConnection;

            int firstByte;
            Looper.prepare();
            while (true) {
                bluetoothConnection = BluetoothConnection.currentInstance;
                // The loop ends only when the Bluetooth GATT link is gone and the base connection
                // is null or no longer reading; otherwise it keeps polling.
                if ((bluetoothConnection == null || bluetoothConnection.gatt == null) && (connection == null || !connection.isReading)) {
                    break;
                }

                if (connection.pendingBytes.size() > 0) {
                    // byteValue is signed, but 0x33, 0x55 and 0x56 are all below 0x80, so direct
                    // comparison still matches.
                    firstByte = connection.pendingBytes.get(0).byteValue();
                    if (firstByte == 0x33) {
                        handleHeaderPacket();
                    }
                    else if (firstByte == 0x55) {
                        // Decoding waits until all twelve bytes of the packet are queued; until
                        // then the loop keeps yielding.
                        if (connection.pendingBytes.size() >= 12) {
                            if (headerValues == null) {
                                // Removing the whole packet keeps the next pass aligned on the
                                // start of a new packet.
                                connection.pendingBytes.subList(0, 12).clear();
                                continue;
                            }
                            dataValues = new ArrayList<>();
                            for (Byte byteValue : connection.pendingBytes.subList(1, 12)) {
                                // Masking with 0xFF maps signed bytes to 0..255; for example, byte
                                // -1 becomes 255, which the 0xFF absence checks below rely on.
                                dataValues.add(Integer.valueOf(byteValue.byteValue() & 0xFF));
                            }

                            // A 0x33 header must come before this packet; a data packet that
                            // arrives without one is dropped above.
                            List<List<Integer>> segmentLists = new ArrayList<>();
                            segmentLists.add(headerValues);
                            segmentLists.add(dataValues);

                            // Header then data, copied into int arrays in that order for
                            // BodyComposition.
                            List<int[]> segmentArray = new ArrayList<>();
                            for (List<Integer> segmentList : segmentLists) {
                                int[] segmentArr = new int[segmentList.size()];
                                for (int index = 0; index < segmentList.size(); index++) {
                                    segmentArr[index] = segmentList.get(index).intValue();
                                }
                                segmentArray.add(segmentArr);
                            }

                            Date now = Calendar.getInstance().getTime();
                            // Variant is 2 when header byte 1 is non-zero, otherwise 1.
                            int variant = 1;
                            if (headerValues.get(1).intValue() != 0) {
                                variant = 2;
                            }

                            int heightCm = headerValues.get(3).intValue();
                            // Data bytes 0 (high) and 1 (low) hold tenths of a kilogram. For
                            // example, 0x02,0xBC gives 700, which gives about 70.0 after the float
                            // multiply.
                            double weightKg = (dataValues.get(0).intValue() << 8 | dataValues.get(1)
                                    .intValue()) * 0.1F;
                            int ageHeight = headerValues.get(2).intValue();
                            float weightUnit = (float) weightKg;
                            double bmi = 0.0d;
                            // BMI is computed only for a positive height and rounded to one
                            // decimal. For example, 70.0 kg at 175 cm gives 70 / 3.0625 = 22.857,
                            // then round(228.57) / 10 = 22.9.
                            if (heightCm > 0) {
                                double heightMeters = heightCm / 100.0d;
                                bmi = Math.round((weightUnit / Math.pow(heightMeters, 2.0d)) * 10.0d) / 10.0d;
                            }

                            // A byte pair of 0xFF,0xFF means no value and yields 0; otherwise it
                            // is read big-endian. The same rule applies to the water, mass and
                            // muscle fields below.
                            int muscleMass = (dataValues.get(4).intValue() == 0xFF
                                    && dataValues.get(5).intValue() == 0xFF) ? 0
                                    : (dataValues.get(4).intValue() << 8 | dataValues.get(5)
                                            .intValue());

                            double totalBodyWater = (dataValues.get(2).intValue() == 0xFF
                                    && dataValues.get(3).intValue() == 0xFF) ? 0.0d
                                    : (dataValues.get(2).intValue() << 8 | dataValues.get(3)
                                            .intValue()) * 0.1F;

                            int bodyFatPercent = headerValues.get(0).intValue();
                            double totalBodyMass = (dataValues.get(6).intValue() == 0xFF && dataValues.get(7).intValue() == 0xFF)
                                    ? 0.0d
                                    : (dataValues.get(6).intValue() << 8 | dataValues.get(7)
                                            .intValue()) * 0.1F;

                            double skeletalMuscleMass = (dataValues.get(8).intValue() == 0xFF
                                    && dataValues.get(9).intValue() == 0xFF) ? 0.0d
                                    : (dataValues.get(8).intValue() << 8 | dataValues.get(9)
                                            .intValue()) * 0.1F;

                            // A single 0xFF byte means absent; any other value is in tenths.
                            double visceralFatLevel = (dataValues.get(10).intValue() == 0xFF)
                                    ? 0.0d
                                    : dataValues.get(10).intValue() * 0.1F;

                            result = new BodyComposition(segmentArray,now, 0, variant,
                                    heightCm, weightKg, ageHeight, bmi, muscleMass,
                                    totalBodyWater, bodyFatPercent, totalBodyMass,skeletalMuscleMass, visceralFatLevel);
                            // Leaves the polling loop at once, so the listener receives this
                            // result.
                            break;
                        }
                    }
                    else if (firstByte == 0 || firstByte == 0x56) {
                        // Marker bytes 0 and 0x56 are consumed here, one per pass.
                        connection.pendingBytes.remove(0);
                        // Each such marker byte produces one onMeasurement(null) call before the
                        // loop continues.
                        if (listener != null) {
                            listener.onMeasurement(null);
                        }
                    }
                    else {
                        connection.pendingBytes.remove(0);
                    }
                    if (result != null) {
                        break;
                    }
                }
                // Yields between passes because the loop busy-polls the queue.
                Thread.yield();
            }

            if (listener != null) {
                listener.onMeasurement(result);
            }
            Looper.loop();
        }

        /**
         * Returns without consuming anything if fewer than five bytes are queued, so a later pass
         * retries. Otherwise bytes 1 to 4 become the unsigned header values and all five bytes are
         * removed.
         */
        private void handleHeaderPacket() {
            try {
                if (connection == null || connection.pendingBytes.size() < 5) {
                    return;
                }

                headerValues = new ArrayList<>();
                for (Byte byteValue : connection.pendingBytes.subList(1, 5)) {
                    headerValues.add(Integer.valueOf(byteValue.byteValue() & 0xFF));
                }

                connection.pendingBytes.subList(0, 5).clear();
            } catch (Exception exception) {
            }
        }
    }
}
