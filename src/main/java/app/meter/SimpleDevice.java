/*
 * A TypedDevice fixed to type 1, so readRecordHeader always takes the superclass path.
 */
package app.meter;

import app.bluetooth.BaseConnection;

public class SimpleDevice extends TypedDevice {
    public SimpleDevice(BaseConnection baseConnection, int localPin1, int localPin2, int remotePin1, int remotePin2, int remoteMode) {
        super(baseConnection, localPin1, localPin2, remotePin1, remotePin2, remoteMode, 1);
    }
}
