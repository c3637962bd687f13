/*
 * Reads and writes single values in the app's private shared preferences file. The typed getter or
 * putter is chosen from the value's runtime class. Boolean, Float, Integer, Long and String are
 * the only supported types; others throw a RuntimeException.
 */
package app.date;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    public static boolean hasPreference(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * The class of defValue picks the getter, so a default of "" reads a String and Boolean.FALSE
     * reads a boolean. If the stored value has a different type, the getter throws and defValue is
     * returned. A null default makes getClass throw inside the try, so null is returned. A default
     * of any other class falls through to the exception below.
     */
    public static Object getPreference(Context context, String key, Object defValue) {
        try {
            if (defValue.getClass() == Boolean.class)
                return context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).getBoolean(key, (Boolean) defValue);
            if (defValue.getClass() == Float.class)
                return context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).getFloat(key, (Float) defValue);
            if (defValue.getClass() == Integer.class)
                return context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).getInt(key, (Integer) defValue);
            if (defValue.getClass() == Long.class)
                return context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).getLong(key, (Long) defValue);
            if (defValue.getClass() == String.class)
                return context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).getString(key, (String) defValue);
        } catch (Exception e) {
            return defValue;
        }
        throw new RuntimeException("Restore fail");
    }

    /**
     * An unsupported type throws before any editor is created. commit writes synchronously, and
     * its success result is ignored.
     */
    public static void savePreference(Context context, String key, Object pref) {
        SharedPreferences.Editor e = null;
        if (pref instanceof Boolean)
            e = context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).edit().putBoolean(key, (Boolean) pref);
        else if (pref instanceof Float)
            e = context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).edit().putFloat(key, (Float) pref);
        else if (pref instanceof Integer)
            e = context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).edit().putInt(key, (Integer) pref);
        else if (pref instanceof Long)
            e = context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).edit().putLong(key, (Long) pref);
        else if (pref instanceof String)
            e = context.getSharedPreferences("com.cyrobex.ifora_preferences", Context.MODE_PRIVATE).edit().putString(key, (String) pref);
        else
            throw new RuntimeException("Save fail");

        e.commit();
    }
}
