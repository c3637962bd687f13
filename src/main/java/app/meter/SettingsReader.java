package app.meter;

import app.bluetooth.BaseConnection;
import app.context.MathUtils;
import app.util.ValueMappers;
import measurements.Measurement;
import users.UserProfile;

import java.util.ArrayList;

/**
 * Reads one stored record by index with command 0x77; the last constructor argument is fixed to 2.
 */
public class SettingsReader extends VitalSignsCommand {
    public SettingsReader(BaseConnection connection, int localPin1, int localPin2, int remotePin1, int remotePin2, int remoteMode) {
        super(connection, localPin1, localPin2, remotePin1, remotePin2, remoteMode, 2);
    }

    @Override
    public Measurement readRecordForUser(int index, UserProfile user) {
        checkUserPermission(user);

        MathUtils.checkIndex(index);
        int[] values = this.connection.sendAndReceiveExpecting(
            MathUtils.buildCommand(new int[]{81, 0x77, 2, MathUtils.lowByte(index), MathUtils.highByte(index), 163}),
            40
        );

        ArrayList data = ValueMappers.wrapInList(values);
        int commandCode = 0x77;

        ArrayList commandCodes = new ArrayList();
        commandCodes.add(Integer.valueOf(commandCode));
        MathUtils.checkResponses(data, commandCodes, false);

        return MathUtils.parseMeasurement(data, values);
    }
}
