/*
 * Stores a type number fixed at construction. readRecordHeader uses the RecordPagingCommand header
 * read for every type except 2. For type 2 it sends MeterUtils.recordHeaderRequest itself and
 * parses the reply with the flag set to true.
 */
package app.meter;

import app.bluetooth.BaseConnection;
import app.common.MeterUtils;
import app.record.RecordHeader;
import app.model.MeterUser;

public class TypedDevice extends RecordPagingCommand {

    public final int type;

    public TypedDevice(BaseConnection baseConnection, int localPin1, int localPin2, int remotePin1, int remotePin2, int remoteMode, int type) {
        super(baseConnection, localPin1, localPin2, remotePin1, remotePin2, remoteMode);
        this.type = type;
    }

    @Override
    public RecordHeader readRecordHeader(MeterUser user) {
        int deviceType = this.type;
        if (deviceType != 2) {
            return super.readRecordHeader(user);
        }
        return MeterUtils.parseRecordHeader(user, this.connection.sendAndReceive
            (MeterUtils.recordHeaderRequest(user)), true);
    }
}
