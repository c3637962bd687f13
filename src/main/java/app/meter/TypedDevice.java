package app.meter;

import app.bluetooth.BaseConnection;
import app.context.MathUtils;
import measurements.MeasurementList;
import users.UserProfile;

public class TypedDevice extends RecordPagingCommand {

    public final int type;

    public TypedDevice(BaseConnection baseConnection, int localPin1, int localPin2, int remotePin1, int remotePin2, int remoteMode, int type) {
        super(baseConnection, localPin1, localPin2, remotePin1, remotePin2, remoteMode);
        this.type = type;
    }

    @Override
    public MeasurementList readRecords(UserProfile user) {
        int deviceType = this.type;
        if (deviceType != 2) {
            return super.readRecords(user);
        }
        return MathUtils.parseMeasurementList(user, this.connection.sendAndReceive
            (MathUtils.buildUserCommand(user)), true);
    }
}
