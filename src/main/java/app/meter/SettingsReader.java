/*
 * Reads one stored record for a user. After the permission and index checks, it sends command 0x77
 * with the index split into low and high bytes and 40 as the second argument to
 * sendAndReceiveExpecting. It then verifies the reply's command code and parses it with
 * MeterUtils.parseStorageRecord.
 */
package app.meter;

import app.bluetooth.BaseConnection;
import app.common.MeterUtils;
import app.util.ValueMappers;
import app.record.MeterRecord;
import app.model.MeterUser;

import java.util.ArrayList;

public class SettingsReader extends VitalSignsCommand {
    public SettingsReader(BaseConnection connection, int localPin1, int localPin2, int remotePin1, int remotePin2, int remoteMode) {
        super(connection, localPin1, localPin2, remotePin1, remotePin2, remoteMode, 2);
    }

    @Override
    public MeterRecord readRecordForUser(int index, MeterUser user) {
        checkUserPermission(user);

        // The index is checked before it is split into the two frame bytes.
        MeterUtils.checkRecordIndex(index);
        int[] values = this.connection.sendAndReceiveExpecting(
            MeterUtils.appendChecksum(new int[]{81, 0x77, 2, MeterUtils.indexLowByte(index), MeterUtils.indexHighByte(index), 163}),
            40
        );

        ArrayList data = ValueMappers.buildMatrix(values);
        int commandCode = 0x77;

        ArrayList commandCodes = new ArrayList();
        commandCodes.add(Integer.valueOf(commandCode));
        MeterUtils.verifyRxCmd(data, commandCodes, false);

        return MeterUtils.parseStorageRecord(data, values);
    }
}
