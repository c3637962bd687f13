/*
 * Checks that DeviceIdStore.loadOrCreateId returns a 16-digit id for a key and that a second call
 * returns the same id. The same id also comes back after the shared preferences it uses have been
 * cleared.
 */
package bluetooth.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdStoreTest {

    @Test
    public void idIsMadeOnceAndComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceIdStore.loadOrCreateId(context, "meter");
        // The first digit is 1 to 9 and is followed by 15 more digits, 16 digits in all, so the id
        // has no leading zero.
        assertTrue(id, id.matches("[1-9][0-9]{15}"));
        assertEquals(id, DeviceIdStore.loadOrCreateId(context, "meter"));
        // The file alone brings the id back once the preference is gone.
        context.getSharedPreferences("com.taidoc.pclinklibrary", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(id, DeviceIdStore.loadOrCreateId(context, "meter"));
    }
}
