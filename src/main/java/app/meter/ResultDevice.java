/*
 * A RecordPagingCommand that passes its connection and pin settings straight through and adds no
 * behaviour.
 */
package app.meter;

import app.bluetooth.BaseConnection;

public class ResultDevice extends RecordPagingCommand {
    public ResultDevice(BaseConnection baseConnection, int localPin1, int localPin2, int remotePin1, int remotePin2, int remoteMode) {
        super(baseConnection, localPin1, localPin2, remotePin1, remotePin2, remoteMode);
    }
}
