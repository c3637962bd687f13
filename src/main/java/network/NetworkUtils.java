package network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrobex.ifora.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.config.BirthdayDefaults;
import app.config.MealSlot;
import app.date.PrefsUtils;
import display.DeviceProfile;
import errors.BluetoothUnavailableException;
import exceptions.BluetoothNotSupportedException;
import model.MedicalRecord;

/**
 * Network and Bluetooth checks, and the glucose rules the screens share: the unit setting, mg/dL
 * to mmol/L, the level of a reading against its slot's targets, and the measure slot a reading's
 * time falls in by the daily routine.
 *
 * Codes used here: unit 1 = mg/dL, 2 = mmol/L (the GLUCOSE_UNIT preference holds 0/1); level
 * 1 = below target, 2 = within, 3 = above; measure slot 2..9 = before/after breakfast (2/3),
 * lunch (4/5), dinner (6/7), bedtime (8), overnight until getting up (9).
 */
public final class NetworkUtils {

    /** mg/dL per mmol/L of glucose. */
    public static final double MGDL_PER_MMOL = 18.0;

    private static final long MINUTE_MS = 60000L;
    private static final long HOUR_MS = 60L * MINUTE_MS;
    private static final long DAY_MS = 24L * HOUR_MS;

    private NetworkUtils() {
    }

    // ---- network ----

    public static boolean isNetworkAvailable(Context context) {
        // A missing connectivity service counts as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which also gives false.
        return info != null && info.isConnected();
    }

    // ---- Bluetooth ----

    /** The phone's adapter; a phone without one raises BluetoothUnavailableException. */
    public static BluetoothAdapter getBluetoothAdapter() {
        // This throws BluetoothUnavailableException, but getPairedDevices throws
        // BluetoothNotSupportedException; callers must catch the type of the method they call.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new BluetoothUnavailableException("no Bluetooth adapter");
        }
        return adapter;
    }

    public static BluetoothDevice getRemoteDevice(String address) {
        return getBluetoothAdapter().getRemoteDevice(address);
    }

    /** The bonded devices; a phone without Bluetooth raises BluetoothNotSupportedException. */
    public static ArrayList<BluetoothDevice> getPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new BluetoothNotSupportedException("no Bluetooth adapter");
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        // Always a new list the caller may change; it is empty when the bonded set is null.
        return bonded == null ? new ArrayList<BluetoothDevice>() : new ArrayList<BluetoothDevice>(bonded);
    }

    /** Whether a (lower-case) Bluetooth name is one of the supported glucose meters. */
    public static boolean isSupportedMeter(String name) {
        if (name == null) {
            return false;
        }
        // Locale.US keeps the matching independent of the phone's language, e.g. the Turkish
        // dotted and dotless i.
        String n = name.toLowerCase(Locale.US);
        // The regex accepts "td" plus four digits, with an optional dash or space between, e.g.
        // "td-1234" or "td 1234".
        return n.contains("taidoc") || n.contains("fora") || n.contains("diamond") || n.contains("tng")
                || n.contains("gluceofine") || n.matches(".*td[- ]?\\d{4}.*");
    }

    @SuppressWarnings("deprecation")
    public static void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter this does nothing.
        if (adapter != null) {
            adapter.enable();
        }
    }

    @SuppressWarnings("deprecation")
    public static void disableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.disable();
        }
    }

    // ---- unit ----

    /** The glucose unit code: the GLUCOSE_UNIT preference (0 mg/dL, 1 mmol/L) plus one. */
    public static int getGlucoseUnit(Context context) {
        Object stored = PrefsUtils.getPreference(context, "GLUCOSE_UNIT", "0");
        int pref;
        try {
            // Any stored value but 1, including unparsable text, means mg/dL. Example: "1" gives
            // unit 2.
            pref = Integer.parseInt(String.valueOf(stored).trim());
        } catch (NumberFormatException e) {
            pref = 0;
        }
        return pref == 1 ? 2 : 1;
    }

    public static double toMmol(double mgdl) {
        return mgdl / MGDL_PER_MMOL;
    }

    /**
     * A reading as text in the unit: "High" above 600 mg/dL, "Low" below 20, else a whole mg/dL
     * number (unit 1) or mmol/L with one decimal (unit 2).
     */
    public static String formatValue(double mgdl, int unit, Resources resources) {
        // Both limits are in mg/dL for either unit and are exclusive, so 600 and 20 still show as
        // numbers.
        if (mgdl > 600D) {
            return resources.getString(R.string.record_high);
        }
        if (mgdl < 20D) {
            return resources.getString(R.string.record_low);
        }
        // Example: 100 mg/dL in unit 2 is 100 / 18 = 5.56, shown as "5.6". Any unit other than 2
        // shows mg/dL.
        if (unit == 2) {
            return new DecimalFormat("#0.0").format(toMmol(mgdl));
        }
        // DecimalFormat rounds half to even: 120.5 shows "120", 121.5 shows "122".
        return new DecimalFormat("###").format(mgdl);
    }

    // ---- levels ----

    /** 1 below low, 3 above high, 2 within [low, high]. */
    public static int classify(double value, double low, double high) {
        // The bounds belong to the target, so a value equal to low or high gives 2.
        if (value < low) {
            return 1;
        }
        if (value > high) {
            return 3;
        }
        return 2;
    }

    /** The level of a reading against the targets of its meal slot (AC when no slot is known). */
    public static int getAlertLevel(MealSlot slot, double value, DeviceProfile profile) {
        if (slot == MealSlot.PC) {
            return classify(value, profile.pcLow, profile.pcHigh);
        }
        if (slot == MealSlot.AM) {
            return classify(value, profile.amLow, profile.amHigh);
        }
        if (slot == MealSlot.PM) {
            return classify(value, profile.pmLow, profile.pmHigh);
        }
        // AC targets also serve MealSlot ALL, null, and any other slot.
        return classify(value, profile.acLow, profile.acHigh);
    }

    /** Meal slot of a stored period code (1 AC, 2 PC, 3 AM, 4 PM, 5 all); null for none. */
    public static MealSlot toMealSlot(int code) {
        // The first slot with the code wins; a code no slot has gives null.
        for (MealSlot slot : MealSlot.values()) {
            if (slot.code == code) {
                return slot;
            }
        }
        return null;
    }

    // ---- daily routine ----

    /** The after-meal type (1..3) of an EAT_TIME setting of 0.5, 1 or 2 hours. */
    public static int toMealType(Float eatTime) {
        // Up to 0.5 hours gives 1, up to 1 hour gives 2, and anything more gives 3; e.g. 1.5 gives
        // 3.
        float hours = eatTime == null ? BirthdayDefaults.SCALE : eatTime;
        if (hours <= 0.5f) {
            return 1;
        }
        if (hours <= 1.0f) {
            return 2;
        }
        return 3;
    }

    /** "HH:mm" as epoch ms on the day of dayMillis. */
    public static long parseTime(String hhmm, long dayMillis) {
        String[] parts = hhmm.trim().split(":");
        // Uses the default time zone, so the day is cut at the phone's local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayMillis);
        // Calendar is lenient, so "24:30" rolls to 00:30 the next day. Text without ":" means
        // minute 0, and non-digits throw NumberFormatException.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        calendar.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** "HH:mm" as epoch ms today. */
    public static long parseTime(String hhmm) {
        return parseTime(hhmm, System.currentTimeMillis());
    }

    private static String time(Map times, String key, String def) {
        Object value = times == null ? null : times.get(key);
        // A null map, or a missing, null or blank entry, falls back to def.
        return value == null || String.valueOf(value).trim().isEmpty() ? def : String.valueOf(value);
    }

    private static long anchor(Map times, String key, String def, long day) {
        return parseTime(time(times, key, def), day);
    }

    /** After-meal hours of meal type 1, 2, 3: 0.5, 1, 2 (as ValueMappers.scaleFactor). */
    private static long afterMealMs(int mealType) {
        // Meal type 1 or below gives 30 minutes, 2 gives one hour, and 3 or above gives two hours.
        return mealType <= 1 ? HOUR_MS / 2 : mealType == 2 ? HOUR_MS : 2 * HOUR_MS;
    }

    /*
     * The day is cut at the routine's times (get-up W, meals B, L, D, sleep S) and the after-meal
     * hours h of the meal type: before a meal runs until h/2 after it starts, after a meal from
     * there until 2h after it; bedtime is the hour before S, and the night runs from S to W.
     */

    /** Overnight: from sleep time to get-up time (the next day when get-up is earlier). */
    public static long[] wakeupRange(Map times) {
        return wakeupRange(times, System.currentTimeMillis());
    }

    public static long[] bedtimeRange(Map times) {
        return bedtimeRange(times, System.currentTimeMillis());
    }

    public static long[] beforeBreakfastRange(Map times, int mealType) {
        return slotRange(2, times, mealType, System.currentTimeMillis());
    }

    public static long[] afterBreakfastRange(Map times, int mealType) {
        return slotRange(3, times, mealType, System.currentTimeMillis());
    }

    public static long[] beforeLunchRange(Map times, int mealType) {
        return slotRange(4, times, mealType, System.currentTimeMillis());
    }

    public static long[] afterLunchRange(Map times, int mealType) {
        return slotRange(5, times, mealType, System.currentTimeMillis());
    }

    public static long[] beforeDinnerRange(Map times, int mealType) {
        return slotRange(6, times, mealType, System.currentTimeMillis());
    }

    public static long[] afterDinnerRange(Map times, int mealType) {
        return slotRange(7, times, mealType, System.currentTimeMillis());
    }

    private static long[] wakeupRange(Map times, long day) {
        long sleep = anchor(times, "SLEEP_TIME", "23:00", day);
        long getUp = anchor(times, "GET_UP_TIME", "07:00", day);
        // A get-up time at or before the sleep time moves to the next day. The defaults give 23:00
        // to 07:00 the next morning.
        return new long[]{sleep, getUp <= sleep ? getUp + DAY_MS : getUp};
    }

    private static long[] bedtimeRange(Map times, long day) {
        long sleep = anchor(times, "SLEEP_TIME", "23:00", day);
        // Always the hour before sleep, 22:00 to 23:00 by default; the meal type plays no part.
        return new long[]{sleep - HOUR_MS, sleep};
    }

    /** The [from, to) range of measure slot 2..9 on the day of dayMillis. */
    public static long[] slotRange(int slot, Map times, int mealType, long dayMillis) {
        if (slot == 8) {
            return bedtimeRange(times, dayMillis);
        }
        if (slot == 9) {
            return wakeupRange(times, dayMillis);
        }
        // Worked example with the defaults and meal type 2 (h = 1 h): 2 = 07:00-08:30, 3 =
        // 08:30-10:00, 4 = 10:00-12:30, 5 = 12:30-14:00, 6 = 14:00-18:30, 7 = 18:30-22:00.
        long h = afterMealMs(mealType);
        long getUp = anchor(times, "GET_UP_TIME", "07:00", dayMillis);
        long breakfast = anchor(times, "BREAKFAST_TIME", "08:00", dayMillis);
        long lunch = anchor(times, "LUNCH_TIME", "12:00", dayMillis);
        long dinner = anchor(times, "DINNER_TIME", "18:00", dayMillis);
        long bedtime = bedtimeRange(times, dayMillis)[0];
        switch (slot) {
            case 2:
                // Ranges are not checked against each other. Routine times close together can put
                // "to" before "from", and that slot then holds no time.
                return new long[]{getUp, breakfast + h / 2};
            case 3:
                return new long[]{breakfast + h / 2, breakfast + 2 * h};
            case 4:
                return new long[]{breakfast + 2 * h, lunch + h / 2};
            case 5:
                return new long[]{lunch + h / 2, lunch + 2 * h};
            case 6:
                return new long[]{lunch + 2 * h, dinner + h / 2};
            default:
                // Slots below 2 or above 9 throw.
                if (slot != 7) {
                    throw new IllegalArgumentException("slot " + slot);
                }
                // The end is kept no earlier than the start, so a late dinner gives an empty range
                // rather than a reversed one.
                return new long[]{dinner + h / 2, Math.max(dinner + h / 2, bedtime)};
        }
    }

    /** The measure slot (2..9) whose range holds the time of day of timeMillis. */
    public static int slotAt(long timeMillis, Map times, int mealType) {
        // Slots are tried in order 2..8, and the first hit wins where ranges overlap. Each range
        // is built on timeMillis's own day.
        for (int slot = 2; slot <= 8; slot++) {
            long[] range = slotRange(slot, times, mealType, timeMillis);
            if (timeMillis >= range[0] && timeMillis < range[1]) {
                return slot;
            }
        }
        // Everything else is overnight, including times before get-up on the same day.
        return 9;
    }

    /** The period code (MealSlot code) of a measure slot: AC 1, PC 2, AM 3 (bedtime), PM 4. */
    public static int periodOf(int slot) {
        switch (slot) {
            case 2:
            case 4:
            case 6:
                return MealSlot.AC.code;
            case 3:
            case 5:
            case 7:
                return MealSlot.PC.code;
            case 8:
                return MealSlot.AM.code;
            // 9 and any unlisted slot map to PM.
            default:
                return MealSlot.PM.code;
        }
    }

    /**
     * {period, measure slot} of a reading from the time it was taken and the meter's marker
     * (1 before a meal, 2 after a meal, else none): the slot comes from the routine, and a marker
     * that contradicts it moves it to the neighbouring before- or after-meal slot.
     */
    public static int[] resolveMealSlot(int marker, long timeMillis, Map times, int mealType) {
        // Any marker other than 1 or 2 keeps the routine's slot.
        int slot = slotAt(timeMillis, times, mealType);
        // Marker 1 moves an after-meal slot back to its before-meal slot (3 to 2, 5 to 4, 7 to 6)
        // and overnight to before breakfast; bedtime stays.
        if (marker == 1) {
            if (slot == 3 || slot == 5 || slot == 7) {
                slot = slot - 1;
            } else if (slot == 9) {
                slot = 2;
            }
        } else if (marker == 2) {
            if (slot == 4 || slot == 6) {
                slot = slot - 1;
            } else if (slot == 2 || slot == 8 || slot == 9) {
                slot = 7;
            }
        }
        return new int[]{periodOf(slot), slot};
    }

    /** The measure slot of a stored reading by its time, marker (value4) and the saved routine. */
    public static int resolveSlot(MedicalRecord record, Context context) {
        // Same keys and defaults as slotRange, so an unset preference gives the same routine.
        Map<String, String> times = new HashMap<String, String>();
        String[][] keys = {{"GET_UP_TIME", "07:00"}, {"BREAKFAST_TIME", "08:00"}, {"LUNCH_TIME", "12:00"},
                {"DINNER_TIME", "18:00"}, {"SLEEP_TIME", "23:00"}};
        for (String[] key : keys) {
            times.put(key[0], String.valueOf(PrefsUtils.getPreference(context, key[0], key[1])));
        }
        Object eatTime = PrefsUtils.getPreference(context, "EAT_TIME", BirthdayDefaults.SCALE);
        // EAT_TIME counts only when it is stored as a Float; any other type uses the default.
        int mealType = toMealType(eatTime instanceof Float ? (Float) eatTime : BirthdayDefaults.SCALE);
        // value4 is cut to an int to give the marker.
        return resolveMealSlot((int) record.value4, record.dateTime, times, mealType)[1];
    }
}
