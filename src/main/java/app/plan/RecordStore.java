package app.plan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.config.BirthdayDefaults;
import app.date.PrefsUtils;
import app.db.BaseTableDao;
import app.db.HealthDao;
import app.db.MeterDataSource;
import network.NetworkUtils;
import app.record.GlucoseRecord;
import measurements.BodyComposition;
import model.MedicalRecord;
import model.MeterRecord;
import app.util.ValueMappers;

/**
 * Keeps a MeterDataSource (cacheA), a HealthDao (cacheB) and a Context (holder). The WheelView
 * recycler half that shared these fields had no caller and is left out.
 */
public class RecordStore {
    public Object holder;
    public Object cacheA;
    public Object cacheB;

    public RecordStore(SQLiteDatabase db, boolean isDemo, Context ctx) {
        cacheA = new MeterDataSource(db, isDemo);
        cacheB = new HealthDao(db, 0);
        holder = ctx;
    }

    /**
     * Returns 1 when the row is inserted, and 2 when info is null or the insert fails. meter must
     * be non-null whenever info is.
     */
    public int saveMeasurement(Context context, app.record.MeterRecord info, MeterRecord meter, Map prefs, boolean isDemo) {
        int result = 2;
        if (info != null) {
            MedicalRecord newRecord = new MedicalRecord();
            // populate record
            newRecord.meterProfileId = meter.id;
            newRecord.rawData = info.getDeviceName();
            newRecord.recStatus = 0;
            if (info instanceof GlucoseRecord) {
                GlucoseRecord glucoseData = (GlucoseRecord) info;
                newRecord.dateTime = glucoseData.date.getTime();
                newRecord.type = 1;
                newRecord.value1 = glucoseData.value;
                newRecord.value2 = 0; // height
                newRecord.value3 = 0; // body fat
                newRecord.value4 = ValueMappers.getTableIndex(glucoseData.marker);
                // EAT_TIME must be stored as a Float for this cast.
                int eatTime = NetworkUtils.toMealType((Float) PrefsUtils.getPreference(context, "EAT_TIME", BirthdayDefaults.SCALE));
                int[] results = NetworkUtils.resolveMealSlot(glucoseData.marker, newRecord.dateTime, prefs, eatTime);
                newRecord.value5 = results[0];
                newRecord.measureSlot = results[1];
                // map the slot code to its period
                switch (results[1] - 2) {
                    case 0:
                    case 2:
                    case 4:
                        newRecord.value5 = 1;
                        break;
                    case 1:
                    case 3:
                    case 5:
                        newRecord.value5 = 2;
                        break;
                    case 6:
                        newRecord.value5 = 3;
                        break;
                    case 7:
                        newRecord.value5 = 4;
                        break;
                }
            } else if (info instanceof BodyComposition) {
                BodyComposition scaleData = (BodyComposition) info;
                newRecord.dateTime = scaleData.date.getTime();
                newRecord.type = 2;
                newRecord.value1 = scaleData.weight;
                newRecord.value2 = scaleData.height;
                newRecord.value3 = scaleData.bodyFat;
                newRecord.value4 = 0;
                newRecord.value5 = 0;
            }
            // isDemo holds the demo flag, with 1 meaning demo.
            newRecord.isDemo = isDemo ? 1 : 0;
            long id = ((HealthDao) cacheB).insertRecord(newRecord);
            if (id != -1) {
                result = 1;
            }
        }

        return result;
    }

    public void registerDeviceIfAbsent(String mac, String deviceType, String deviceId) {
        // A row is inserted only when no device with this MAC exists.
        if (((MeterDataSource)cacheA).countByMac(mac) == 0) {
            BaseTableDao dao = (MeterDataSource)cacheA;

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("device_id", deviceId);
            item.put("device_mac", mac);
            item.put("device_type", deviceType);
            item.put("last_import", null);

            dao.insertRow(item);
        }
    }

    public MeterRecord findDevice(String mac) {
        MeterRecord result = null;
        if (!TextUtils.isEmpty(mac)) {
            MeterRecord record = ((MeterDataSource)cacheA).findByMac(mac);
            result = record;
        }

        return result;
    }

    public int countDevice(String mac) {
        return ((MeterDataSource)cacheA).countByMac(mac);
    }
}
