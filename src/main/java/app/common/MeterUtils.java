package app.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.MeterUser;
import app.record.BloodPressureRecord;
import app.record.DeviceInfo;
import app.record.GlucoseRecord;
import app.record.MeterRecord;
import app.record.RecordHeader;
import app.record.TemperatureRecord;
import app.record.ValueRecord;
import exception.MeterCmdWrongException;

/**
 * Frames, checksums and parses the meter protocol.
 * <p>
 * A request is {@code [0x51, CMD, P0, P1, P2, P3, 0xA3, CK]} and a reply
 * {@code [0x51, CMD, D0, D1, D2, D3, 0xA5, CK]}; CK is the low byte of the sum of all bytes before
 * it. Record requests carry the record index (0 = newest) in P0 (low) and P1 (high) and the user
 * ordinal in P3. The record header (0x2B) replies with the count in D0/D1 and the index of the last
 * stored record in D2/D3. A record is a static reply (0x25: the time packed as in command 0x33,
 * flags in the top bits of D2/D3) and a dynamic reply (0x26: the value in D0/D1, the type code in
 * D2 and the meal marker in D3 for glucose).
 */
public final class MeterUtils {
    public static final int START = 0x51;
    public static final int REQUEST_END = 0xA3;
    public static final int REPLY_END = 0xA5;
    public static final int CMD_RECORD_HEADER = 0x2B;
    public static final int CMD_STATIC_RECORD = 0x25;
    public static final int CMD_DYNAMIC_RECORD = 0x26;
    public static final int CMD_DEVICE_INFO = 0x24;
    /** Type code of a memory slot that holds a plain value instead of a reading. */
    public static final int TYPE_VALUE_SLOT = 0x0F;

    private MeterUtils() {
    }

    /** Low byte of the sum of frame[from..to], both ends included. */
    public static int checksum(int[] frame, int from, int to) {
        int sum = 0;
        for (int i = from; i <= to; i++) {
            sum += frame[i];
        }
        // Only the low byte counts. For example, 0x51 + 0x2B + 0xA3 = 0x11F gives CK 0x1F.
        return sum & 0xFF;
    }

    /** The frame with its checksum appended. */
    public static int[] appendChecksum(int[] frame) {
        int[] out = new int[frame.length + 1];
        System.arraycopy(frame, 0, out, 0, frame.length);
        out[frame.length] = checksum(frame, 0, frame.length - 1);
        return out;
    }

    public static int[] request(int cmd, int p0, int p1, int p2, int p3) {
        // Masking keeps every byte in 0..255. A negative byte cmd from buildIndexedCommand, such
        // as (byte) 0xB0 = -80, is sent as 0xB0.
        return appendChecksum(new int[]{START, cmd & 0xFF, p0 & 0xFF, p1 & 0xFF, p2 & 0xFF, p3 & 0xFF, REQUEST_END});
    }

    /**
     * Checks each reply's start byte, command byte, end byte and (unless skipChecksum) checksum
     * against the expected command at the same position.
     */
    public static void verifyRxCmd(List<int[]> responses, List<Integer> rxCmds, boolean skipChecksum) {
        for (int i = 0; i < rxCmds.size(); i++) {
            // A reply missing for an expected command fails as a wrong reply, not as an index
            // error; replies beyond rxCmds are ignored.
            int[] reply = i < responses.size() ? responses.get(i) : null;
            int cmd = rxCmds.get(i);
            // The length check guards the end-byte and checksum indexing. The checksum covers
            // every byte up to and including REPLY_END.
            if (reply == null || reply.length < 4 || reply[0] != START || reply[1] != cmd
                    || reply[reply.length - 2] != REPLY_END
                    || (!skipChecksum && reply[reply.length - 1] != checksum(reply, 0, reply.length - 2))) {
                throw new MeterCmdWrongException("wrong reply to command " + Integer.toHexString(cmd) + ": "
                        + (reply == null ? "none" : arrayToString(reply)));
            }
        }
    }

    private static void verify(int[] reply, int cmd, boolean skipChecksum) {
        ArrayList<int[]> responses = new ArrayList<>();
        responses.add(reply);
        ArrayList<Integer> cmds = new ArrayList<>();
        cmds.add(cmd);
        verifyRxCmd(responses, cmds, skipChecksum);
    }

    private static List<int[]> frames(int[]... replies) {
        ArrayList<int[]> list = new ArrayList<>();
        for (int[] reply : replies) {
            list.add(reply);
        }
        return list;
    }

    public static int[] recordHeaderRequest(MeterUser user) {
        return request(CMD_RECORD_HEADER, 0, 0, 0, user.ordinal());
    }

    public static int[] staticRecordRequest(int index, MeterUser user) {
        // The index must fit the two bytes P0/P1. Larger values would lose their high bits, so
        // they are rejected before any frame is built.
        checkRecordIndex(index);
        return request(CMD_STATIC_RECORD, indexLowByte(index), indexHighByte(index), 0, user.ordinal());
    }

    public static int[] dynamicRecordRequest(int index, MeterUser user) {
        checkRecordIndex(index);
        return request(CMD_DYNAMIC_RECORD, indexLowByte(index), indexHighByte(index), 0, user.ordinal());
    }

    public static int[] deviceInfoRequest(int kind) {
        return request(CMD_DEVICE_INFO, kind, 0, 0, 0);
    }

    public static int[] buildIndexedCommand(byte cmd, int p1, int p2) {
        return request(cmd, p1, p2, 0, 0);
    }

    public static void checkRecordIndex(int index) {
        if (index < 0 || index > 0xFFFF) {
            throw new IllegalArgumentException("record index out of range: " + index);
        }
    }

    /**
     * For example, index 300 = 0x012C sends low 0x2C and high 0x01.
     */
    public static int indexLowByte(int index) {
        return index & 0xFF;
    }

    public static int indexHighByte(int index) {
        return (index >> 8) & 0xFF;
    }

    /** The time packed in D0..D3 as command 0x33 sends it; flag bits above minute and hour are skipped. */
    public static Date parseDate(int[] reply) {
        // reply[2] is D0 and reply[3] is D1. Day is bits 0-4 of D0; month is bits 5-7 of D0 with
        // bit 0 of D1 as its bit 3. D0 0x6F gives day 15, month 3.
        int day = reply[2] & 0x1F;
        int month = ((reply[2] >> 5) & 0x07) | ((reply[3] & 0x01) << 3);
        int year = 2000 + ((reply[3] >> 1) & 0x7F);
        int minute = reply[4] & 0x3F;
        int hour = reply[5] & 0x1F;
        Calendar cal = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the same frame always gives the same instant
        // in the phone's time zone.
        cal.clear();
        // Calendar months count from 0, the meter's from 1.
        cal.set(year, month - 1, day, hour, minute, 0);
        return cal.getTime();
    }

    /** Thermometer object type: bits 7-6 of D2 and bit 7 of D3 as bit 2. */
    public static int parseObjectType(int d2, int d3) {
        // For example, D2 0xC0 and D3 0x80 give 3 | 4 = 7.
        return ((d2 >> 6) & 0x03) | (((d3 >> 7) & 0x01) << 2);
    }

    /** Model code from D1 and D0 as four hex digits: bytes 0x72, 0x42 give "4272". */
    public static DeviceInfo parseDeviceInfo(int[] reply) {
        verify(reply, CMD_DEVICE_INFO, false);
        // reply[3] is D1, so the high byte is printed first. %02x gives lower-case digits.
        return new DeviceInfo(frames(reply), String.format("%02x%02x", reply[3], reply[2]));
    }

    /** Extended model code from D3..D0 as eight hex digits. */
    public static DeviceInfo parseExtendedDeviceInfo(int[] reply) {
        verify(reply, CMD_DEVICE_INFO, false);
        return new DeviceInfo(frames(reply), String.format("%02x%02x%02x%02x", reply[5], reply[4], reply[3], reply[2]));
    }

    public static RecordHeader parseRecordHeader(MeterUser user, int[] reply, boolean skipChecksum) {
        verify(reply, CMD_RECORD_HEADER, skipChecksum);
        // Both fields are little-endian: D0 0x2C and D1 0x01 give a count of 300.
        int count = reply[2] | (reply[3] << 8);
        int lastIndex = reply[4] | (reply[5] << 8);
        return new RecordHeader(frames(reply), user, count, lastIndex);
    }

    private static void verifyRecord(int[] staticData, int[] dynamicData, boolean skipChecksum) {
        verify(staticData, CMD_STATIC_RECORD, skipChecksum);
        verify(dynamicData, CMD_DYNAMIC_RECORD, skipChecksum);
    }

    /** A glucose reading, or a ValueRecord for a slot with type code 0x0F. */
    public static MeterRecord parseValueRecord(MeterUser user, int[] staticData, int[] dynamicData, boolean skipChecksum) {
        verifyRecord(staticData, dynamicData, skipChecksum);
        Date date = parseDate(staticData);
        int value = dynamicData[2] | (dynamicData[3] << 8);
        // dynamicData[4] is D2, the type code; dynamicData[5] is D3, the meal marker.
        if (dynamicData[4] == TYPE_VALUE_SLOT) {
            return new ValueRecord(frames(staticData, dynamicData), date, user, value);
        }
        return new GlucoseRecord(frames(staticData, dynamicData), date, user, value, dynamicData[4], dynamicData[5]);
    }

    /** Temperatures in hundredths of a degree (D1:D0 object, D3:D2 ambient). */
    public static MeterRecord parseExtendedRecord(MeterUser user, int[] staticData, int[] dynamicData, boolean skipChecksum) {
        verifyRecord(staticData, dynamicData, skipChecksum);
        return temperature(user, staticData, dynamicData, 0.01);
    }

    /** Temperatures in tenths of a degree. */
    public static MeterRecord parseBasicRecord(MeterUser user, int[] staticData, int[] dynamicData) {
        // The checksum is always checked here; there is no skip flag.
        verifyRecord(staticData, dynamicData, false);
        return temperature(user, staticData, dynamicData, 0.1);
    }

    private static MeterRecord temperature(MeterUser user, int[] staticData, int[] dynamicData, double scale) {
        // Flags come from the static reply's top bits, the ones parseDate masks off. 0x0E6A = 3690
        // × 0.01 gives 36.900000000000006, and round() turns it into 36.9.
        return new TemperatureRecord(frames(staticData, dynamicData), parseDate(staticData), user,
                parseObjectType(staticData[4], staticData[5]), ((staticData[5] >> 6) & 0x01) == 1,
                round(((dynamicData[3] << 8) + dynamicData[2]) * scale, 2),
                round(((dynamicData[5] << 8) + dynamicData[4]) * scale, 2));
    }

    /** Blood pressure: systolic D0, mean D1, diastolic D2, pulse D3; averaged flag in bit 7 of static D3. */
    public static MeterRecord parseStandardRecord(MeterUser user, int[] staticData, int[] dynamicData, boolean skipChecksum) {
        verifyRecord(staticData, dynamicData, skipChecksum);
        // The bytes go in the order D0, D2, D1, D3, as in parseStorageRecord (6, 8, 7, 9); keep
        // both in step. The flag comes from bit 7 of static D3, and static D2 >> 6 gives 0..3.
        return new BloodPressureRecord(frames(staticData, dynamicData), parseDate(staticData), user,
                dynamicData[2], dynamicData[4], dynamicData[3], dynamicData[5], false, false,
                (staticData[5] >> 7) == 1, false, staticData[4] >> 6);
    }

    /**
     * Same as parseValueRecord with the checksum always checked.
     */
    public static MeterRecord parseDefaultRecord(MeterUser user, int[] staticData, int[] dynamicData) {
        return parseValueRecord(user, staticData, dynamicData, false);
    }

    /**
     * The 34-byte storage reply (0x71): time at 2..5 as in 0x25, systolic 6, mean 7, diastolic 8,
     * pulse 9.
     */
    public static MeterRecord parseStorageRecord(List<int[]> responses, int[] reply) {
        // No frame check is made here, and the user is always CurrentUser; reply needs at least 10
        // bytes.
        return new BloodPressureRecord(responses, parseDate(reply), MeterUser.CurrentUser,
                reply[6], reply[8], reply[7], reply[9], false, false, false, false, 0);
    }

    public static double round(double value, int digits) {
        double factor = Math.pow(10, digits);
        // For example, round(36.900000000000006, 2) gives 36.9.
        return Math.round(value * factor) / factor;
    }

    /** Bytes as upper-case hex pairs separated by spaces. */
    public static String arrayToString(int[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // & 0xFF keeps a negative value to two hex digits.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String formatBytes(int[] bytes) {
        return arrayToString(bytes);
    }
}
