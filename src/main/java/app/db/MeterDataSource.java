/*
 * Reads the paired-meter table that was fixed at construction, binding each MAC as a query
 * argument instead of pasting it into the SQL. Each lookup turns the first row into a MeterRecord
 * through readMeter, which closes the cursor and returns null when no row matched.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.MeterRecord;

/**
 * The paired meters: demo_meter_profile in demo mode, else meter_profile.
 */
public class MeterDataSource extends BaseTableDao
{
    public MeterDataSource(SQLiteDatabase db, boolean isDemo)
    {
        // The table is chosen once here, so switching demo mode takes a new instance.
        super(db, isDemo ? "demo_meter_profile" : "meter_profile");
    }

    public int countByMac(String mac)
    {
        Cursor cursor = rawQuery2(" SELECT COUNT(*) AS _count FROM " + table + " WHERE device_mac = ? ", list(mac));
        // COUNT(*) always returns exactly one row, so this moveToFirst succeeds even when nothing
        // matches.
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return count;
    }

    /** The meter with this MAC, or null. */
    public MeterRecord findByMac(String mac)
    {
        // Without an ORDER BY, when several rows share the MAC, which one comes back is not fixed;
        // getLatestMeter picks the newest.
        return readMeter(rawQuery2(" SELECT * FROM " + table + " WHERE device_mac = ? LIMIT 1 ", list(mac)));
    }

    /** The meter added last, with this MAC when one is given; null when there is none. */
    public MeterRecord getLatestMeter(String mac)
    {
        // A null or empty MAC falls back to the newest meter of any address.
        if (TextUtils.isEmpty(mac))
        {
            // _id comes from AUTOINCREMENT, so the highest _id is the row inserted last.
            return readMeter(rawQuery2(" SELECT * FROM " + table + " ORDER BY _id DESC LIMIT 1 ", null));
        }
        return readMeter(rawQuery2(" SELECT * FROM " + table + " WHERE device_mac = ? ORDER BY _id DESC LIMIT 1 ", list(mac)));
    }

    private static List<String> list(String value)
    {
        List<String> args = new ArrayList<String>();
        args.add(value);
        return args;
    }

    /**
     * Closes the cursor whether or not a row was found.
     */
    private static MeterRecord readMeter(Cursor cursor)
    {
        MeterRecord meter = null;
        if (cursor.moveToFirst())
        {
            meter = new MeterRecord();
            meter.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            meter.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            meter.address = cursor.getString(cursor.getColumnIndexOrThrow("device_mac"));
            meter.type = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
            meter.lastImport = cursor.getBlob(cursor.getColumnIndexOrThrow("last_import"));
        }
        cursor.close();
        return meter;
    }

    @Override
    public String getPath()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeFile(String s, File file)
    {
        throw new UnsupportedOperationException();
    }
}
