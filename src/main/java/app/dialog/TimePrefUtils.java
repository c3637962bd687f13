package app.dialog;

import com.cyrobex.ifora.preference.TimePickerPreference;

/**
 * Helpers for time preference strings.
 */
public final class TimePrefUtils {

    // 3-part string concatenation helper.
    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    // Read a time preference and split it by the given delimiter.
    public static String[] splitPreference(TimePickerPreference preference, String key, String defaultValue, String delimiter) {
        String value = preference.getSharedPreferences().getString(key, defaultValue);
        // String.split treats the delimiter as a regex; a missing key yields defaultValue split
        // the same way.
        return value.split(delimiter);
    }
}
