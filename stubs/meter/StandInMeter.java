package meter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * STAND-IN for the glucose meter (a Bluetooth device), not app code. Plain Java: it holds the
 * readings it is given and answers the meter protocol the app's MeterUtils frames
 * ([0x51, CMD, P0..P3, 0xA3, CK] in, [0x51, CMD, D0..D3, 0xA5, CK] out, CK = low byte of the sum
 * of the bytes before it). {@link #answer} turns one request into its reply; {@link #serve}
 * answers over a pair of streams (the classic link). Tests join it to Robolectric's Bluetooth
 * shadows: the socket streams for the classic link, the GATT callback for LE.
 */
public class StandInMeter {

    /** One stored reading: time (whole minutes), value in mg/dL, type code and meal marker. */
    public static class Reading {
        public final Date time;
        public final int value;
        public final int type;
        public final int marker;

        public Reading(Date time, int value, int type, int marker) {
            this.time = time;
            this.value = value;
            this.type = type;
            this.marker = marker;
        }
    }

    public final String modelCode;
    public final String serialNumber;
    /** Newest first, as the meter's memory is indexed. */
    public final List<Reading> readings = new ArrayList<>();
    /** Every request received, in order. */
    public final List<int[]> requests = Collections.synchronizedList(new ArrayList<int[]>());
    /** The clock as last set by command 0x33. */
    public volatile Date clock;
    /** While set the meter answers nothing (switched off or out of range). */
    public volatile boolean silent;
    /** Requests it still answers before it stops answering (battery gone). */
    public volatile int answersLeft = Integer.MAX_VALUE;
    /** Set by command 0x50 (the app ends the session): the meter drops its link, as a real one does. A new link switches it on again. */
    public volatile boolean turnedOff;

    /**
     * @param modelCode four hex digits, e.g. "4272"
     * @param serialNumber sixteen hex digits
     */
    public StandInMeter(String modelCode, String serialNumber) {
        this.modelCode = modelCode;
        this.serialNumber = serialNumber;
    }

    public synchronized void addReading(Date time, int mgdl, int type, int marker) {
        readings.add(new Reading(time, mgdl, type, marker));
        readings.sort(new Comparator<Reading>() {
            @Override
            public int compare(Reading a, Reading b) {
                return b.time.compareTo(a.time);
            }
        });
    }

    public void addReading(Date time, int mgdl) {
        addReading(time, mgdl, 0, 0);
    }

    static int sum(int[] frame, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    static byte[] reply(int cmd, int d0, int d1, int d2, int d3) {
        int[] f = {0x51, cmd, d0 & 0xFF, d1 & 0xFF, d2 & 0xFF, d3 & 0xFF, 0xA5, 0};
        f[7] = sum(f, 7);
        byte[] out = new byte[f.length];
        for (int i = 0; i < f.length; i++) {
            out[i] = (byte) f[i];
        }
        return out;
    }

    /** The reply to one request frame, or null when the meter sends none. */
    public synchronized byte[] answer(byte[] request) {
        int[] r = new int[request.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = request[i] & 0xFF;
        }
        requests.add(r);
        if (silent || answersLeft <= 0 || r.length != 8 || r[0] != 0x51 || r[6] != 0xA3 || r[7] != sum(r, 7)) {
            return null;
        }
        answersLeft--;
        int cmd = r[1];
        int index = r[2] | (r[3] << 8);
        switch (cmd) {
            case 0x24: {
                int code = Integer.parseInt(modelCode, 16);
                return reply(cmd, code, code >> 8, 0, 0);
            }
            case 0x27:
            case 0x28: {
                // 0x28 carries the first eight digits, 0x27 the last eight, least significant byte first.
                String part = cmd == 0x28 ? serialNumber.substring(0, 8) : serialNumber.substring(8, 16);
                long v = Long.parseLong(part, 16);
                return reply(cmd, (int) v, (int) (v >> 8), (int) (v >> 16), (int) (v >> 24));
            }
            case 0x33: {
                int day = r[2] & 0x1F;
                int month = ((r[2] >> 5) & 0x07) | ((r[3] & 0x01) << 3);
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(2000 + (r[3] >> 1), month - 1, day, r[5], r[4], 0);
                clock = cal.getTime();
                return reply(cmd, r[2], r[3], r[4], r[5]);
            }
            case 0x2B: {
                int count = readings.size();
                int last = Math.max(count - 1, 0);
                return reply(cmd, count, count >> 8, last, last >> 8);
            }
            case 0x25: {
                if (index >= readings.size()) {
                    return null;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(readings.get(index).time);
                int month = cal.get(Calendar.MONTH) + 1;
                return reply(cmd, ((month & 0x07) << 5) | cal.get(Calendar.DAY_OF_MONTH),
                        ((cal.get(Calendar.YEAR) - 2000) << 1) | (month >> 3),
                        cal.get(Calendar.MINUTE), cal.get(Calendar.HOUR_OF_DAY));
            }
            case 0x26: {
                if (index >= readings.size()) {
                    return null;
                }
                Reading reading = readings.get(index);
                return reply(cmd, reading.value, reading.value >> 8, reading.type, reading.marker);
            }
            case 0x50:
                turnedOff = true;
                return null;
            default:
                return null;
        }
    }

    /**
     * Answers the requests read from {@code fromApp} on {@code toApp} on a thread of its own, until
     * a stream closes or 0x50 switches the meter off, which closes both. Bytes before a 0x51 are
     * skipped; the request is not echoed.
     */
    public Thread serve(final InputStream fromApp, final OutputStream toApp) {
        Thread thread = new Thread("StandInMeter") {
            @Override
            public void run() {
                try {
                    turnedOff = false;
                    byte[] frame = new byte[8];
                    while (true) {
                        int b = fromApp.read();
                        if (b < 0) {
                            return;
                        }
                        if (b != 0x51) {
                            continue;
                        }
                        frame[0] = (byte) b;
                        for (int i = 1; i < 8; i++) {
                            int next = fromApp.read();
                            if (next < 0) {
                                return;
                            }
                            frame[i] = (byte) next;
                        }
                        byte[] out = answer(frame);
                        if (out != null) {
                            toApp.write(out);
                            toApp.flush();
                        }
                        if (turnedOff) {
                            fromApp.close();
                            toApp.close();
                            return;
                        }
                    }
                } catch (IOException closed) {
                    // the link is gone
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
