/*
 * A VitalSignsCommand built with a fixed last argument of 7; all behaviour comes from the
 * superclass.
 */
package app.meter;

import app.bluetooth.BaseConnection;

public class ModeDevice extends VitalSignsCommand {
    public ModeDevice(BaseConnection baseConnection, int localPin1, int localPin2, int remotePin1, int remotePin2, int remoteMode) {
        super(baseConnection, localPin1, localPin2, remotePin1, remotePin2, remoteMode, 7);
    }
}
