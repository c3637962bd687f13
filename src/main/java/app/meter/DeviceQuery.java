/*
 * Reads status values from a meter over a BaseConnection. Each method sends a command frame with a
 * checksum appended and checks the reply's command code with MeterUtils.verifyRxCmd. It then
 * builds the result from reply bytes 2 onward. readBatteryInfo and readCalibration return two
 * little-endian 16-bit values in an ImageSize, and readFirmwareVersion returns three single bytes.
 * readSensorData sends five indexed commands in a row and merges their replies into one
 * SensorSnapshot. Per-user record reads throw instead of returning data.
 */
package app.meter;

import app.bluetooth.BaseConnection;
import app.common.MeterUtils;
import app.util.ValueMappers;
import errors.CommandNotSupportedException;
import geometry.ImageSize;
import measurements.FirmwareVersion;
import app.record.MeterRecord;
import measurements.SensorSnapshot;
import app.model.MeterUser;

import java.util.ArrayList;
import java.util.Date;

public class DeviceQuery extends MeterCommand {
    public DeviceQuery(BaseConnection connection, int localPin1, int localPin2, int remotePin1, int
            remotePin2, int remoteMode) {
        super(connection, localPin1, localPin2, remotePin1, remotePin2, remoteMode);
    }

    /**
     * Sends command 19 and decodes reply bytes 2-3 and 4-5 as low-byte-first 16-bit values. For
     * example, bytes 0x64,0x00 give 100 and bytes 0x0C,0x0E give 3596.
     */
    public ImageSize readBatteryInfo() {
        int[] responseBytes = connection.sendAndReceive(MeterUtils.appendChecksum(new int[]{81, 19, 0, 0, 0, 0,
                163}));
        // This must equal byte 1 of the request frame, so verifyRxCmd checks the reply against the
        // command that was actually sent.
        int commandCode = 19;

        ArrayList responses = ValueMappers.buildMatrix(responseBytes);
        ArrayList commandCodes = new ArrayList();
        commandCodes.add(commandCode);
        MeterUtils.verifyRxCmd(responses, commandCodes, false);

        int batteryPercent = (responseBytes[2] + (responseBytes[3] << 8));
        int batteryVoltage = responseBytes[4] + (responseBytes[5] << 8);

        return new ImageSize(batteryPercent, batteryVoltage, 2);
    }

    /**
     * Sends command 32 and takes reply bytes 2, 3 and 4 as the three version parts, with no
     * multi-byte combining.
     */
    public FirmwareVersion readFirmwareVersion() {
        int[] responseBytes = this.connection.sendAndReceive(MeterUtils.appendChecksum(new int[]{81, 32, 0, 0, 0
                , 0, 163}));
        int commandCode = 32;

        ArrayList responses = ValueMappers.buildMatrix(responseBytes);
        ArrayList commandCodes = new ArrayList();
        commandCodes.add(commandCode);
        MeterUtils.verifyRxCmd(responses, commandCodes, false);

        int major = responseBytes[2];
        int minor = responseBytes[3];
        int patch = responseBytes[4];

        return new FirmwareVersion(major, minor, patch);
    }

    /**
     * Same frame layout and little-endian decoding as readBatteryInfo, but for command 18. The two
     * values are again returned in an ImageSize with 2 as the third argument.
     */
    public ImageSize readCalibration() {
        int[] responseBytes = this.connection.sendAndReceive(MeterUtils.appendChecksum(new int[]{81, 18, 0, 0, 0
                , 0, 163}));
        int commandCode = 18;

        ArrayList responses = ValueMappers.buildMatrix(responseBytes);
        ArrayList commandCodes = new ArrayList();
        commandCodes.add(commandCode);
        MeterUtils.verifyRxCmd(responses, commandCodes, false);

        int status = responseBytes[2] + (responseBytes[3] << 8);
        int value = responseBytes[4] + (responseBytes[5] << 8);

        return new ImageSize(status, value, 2);
    }

    /**
     * Sends indexed commands 0x15 to 0x19 one after another with the same two pins. All five
     * replies are then verified together, so a wrong code in any of them is caught before any
     * field is decoded. The SensorSnapshot is returned as a MeterRecord.
     */
    public MeterRecord readSensorData(int localPin1, int localPin2) {
        int[] agePayload = connection.sendAndReceive(MeterUtils.buildIndexedCommand((byte) 0x15, localPin1, localPin2));
        int[] heightPayload = connection.sendAndReceive(MeterUtils.buildIndexedCommand((byte) 0x16, localPin1, localPin2));
        int[] buffer2 = this.connection.sendAndReceive(MeterUtils.buildIndexedCommand((byte) 0x17, localPin1, localPin2));
        int[] buffer3 = this.connection.sendAndReceive(MeterUtils.buildIndexedCommand((byte) 0x18, localPin1, localPin2));
        int[] buffer4 = this.connection.sendAndReceive(MeterUtils.buildIndexedCommand((byte) 0x19, localPin1, localPin2));

        ArrayList bufferList = new ArrayList();
        bufferList.add(agePayload);
        bufferList.add(heightPayload);
        bufferList.add(buffer2);
        bufferList.add(buffer3);
        bufferList.add(buffer4);

        // The codes are added in the same order as the buffers above (0x15 to 0x19 are 21 to 25),
        // so each reply is matched to its own request.
        ArrayList commandList = new ArrayList();
        commandList.add(Integer.valueOf(21));
        commandList.add(Integer.valueOf(22));
        commandList.add(Integer.valueOf(23));
        commandList.add(Integer.valueOf(24));
        commandList.add(Integer.valueOf(25));
        MeterUtils.verifyRxCmd(bufferList, commandList, false);

        Date date = MeterUtils.parseDate(agePayload);

        // Byte 3 is the high byte and byte 2 the low byte; for example, 0xA0,0x00 gives 160.
        // heightMin and heightUnit are single bytes.
        int heightRaw = (heightPayload[3] << 8) + heightPayload[2];
        int heightMin = heightPayload[4];
        int heightUnit = heightPayload[5];

        int weightRaw = (buffer2[3] << 8) + buffer2[2];
        int weightMin = (buffer2[5] << 8) + buffer2[4];

        int stepsRaw = (buffer3[3] << 8) + buffer3[2];
        int stepsMin = (buffer3[5] << 8) + buffer3[4];

        int batteryRaw = buffer4[2];
        int rssiRaw = buffer4[3];

        return new SensorSnapshot(
            ValueMappers.buildMatrix(agePayload),
            date,
            heightRaw,
            heightMin,
            heightUnit,
            weightRaw,
            weightMin,
            stepsRaw,
            stepsMin,
            batteryRaw,
            rssiRaw
        );
    }

    /**
     * Always throws, so callers must not request per-user records from this device.
     */
    @Override
    public MeterRecord readRecordForUser(int pin1, MeterUser mode) {
        throw new CommandNotSupportedException("");
    }
}
