package image;

import java.util.Locale;

import app.bluetooth.BaseConnection;
import app.common.MeterUtils;
import app.meter.MeterCommand;
import app.meter.RecordPagingCommand;
import app.meter.ThermometerCommand;
import app.meter.VitalSignsCommand;
import app.util.ValueMappers;

/**
 * Picks the command set for the meter on a connection from the model code it reports (command
 * 0x24): TD4xxx glucose meters, TD3xxx blood pressure monitors (four users) and TD1xxx
 * thermometers. A model the library does not know gives null.
 */
public class DefaultImageListener {

    public static final int RESPONSE_TIMEOUT = 5000;
    public static final int COMMAND_DELAY = 100;
    public static final int RETRY_TIMES = 3;

    public static MeterCommand createMeterCommand(BaseConnection connection) {
        // The reply's value is the model code the switch below inspects.
        String code = MeterUtils.parseDeviceInfo(connection.sendAndReceive(MeterUtils.deviceInfoRequest(0))).getValue();
        int model;
        try {
            // An unknown model makes parseMeterModel throw. That is caught here, so it never
            // reaches the switch.
            model = ValueMappers.parseMeterModel("TD" + code.toUpperCase(Locale.US));
        } catch (IllegalArgumentException unknownModel) {
            return null;
        }
        // The first digit picks the family. The second argument is 4 for the blood pressure
        // monitors and 1 otherwise.
        switch (code.charAt(0)) {
            case '4':
                return new RecordPagingCommand(connection, 1, model, RESPONSE_TIMEOUT, COMMAND_DELAY, RETRY_TIMES);
            case '3':
                return new VitalSignsCommand(connection, 4, model, RESPONSE_TIMEOUT, COMMAND_DELAY, RETRY_TIMES, 1);
            case '1':
                return new ThermometerCommand(connection, 1, model, RESPONSE_TIMEOUT, COMMAND_DELAY, RETRY_TIMES, 1);
            default:
                // A known model with any other leading digit also gives null, so callers must
                // handle null.
                return null;
        }
    }
}
