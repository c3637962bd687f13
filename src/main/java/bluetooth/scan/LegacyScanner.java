/*
 * Holds a LeScanCallback for the adapter-level LE scan calls; its constructor passes a null
 * adapter and listener.
 */
package bluetooth.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;

@TargetApi(18)
public class LegacyScanner extends BaseScanner {

    public BluetoothAdapter.LeScanCallback legacyCallback;

    protected LegacyScanner() {
        super(null, null);
    }
}
