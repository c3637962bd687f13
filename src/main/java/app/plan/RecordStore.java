/*
 * Stores meter readings and known devices, and also holds recycled views for a wheel widget; the
 * two constructors give the same three untyped fields different meanings. With the database
 * constructor, holder is a Context, cacheA a MeterDataSource and cacheB a HealthDao, used by
 * saveMeasurement, registerDeviceIfAbsent, findDevice and countDevice. With the WheelView
 * constructor, holder is the wheel, and cacheA and cacheB start null and become view lists through
 * recycleView. A method called on an instance built by the other constructor fails with an
 * exception.
 */
package app.plan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrobex.ifora.widget.wheel.WheelView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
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
import range.ItemSpan;
import app.util.ValueMappers;

public class RecordStore {
    public Object holder;
    public Object cacheA;
    public Object cacheB;

    public RecordStore(WheelView view) {
        holder = view;
    }

    public RecordStore(SQLiteDatabase db, boolean isDemo, Context ctx) {
        cacheA = new MeterDataSource(db, isDemo);
        cacheB = new HealthDao(db, 0);
        holder = ctx;
    }

    public int saveMeasurement(Context context, app.record.MeterRecord info, MeterRecord meter, Map prefs, boolean isDemo) {
        // Returns 1 when the insert yields a row id, and 2 when info is null or the insert returns
        // -1. meter must be non-null whenever info is given, since its id is read.
        int result = 2;
        if (info != null) {
            MedicalRecord newRecord = new MedicalRecord();
            // populate record
            newRecord.meterProfileId = meter.id;
            newRecord.rawData = info.getDeviceName();
            // New rows start at rec_status 0; updateRecord in RecordRepository only changes rows
            // already at 1.
            newRecord.recStatus = 0;
            if (info instanceof GlucoseRecord) {
                GlucoseRecord glucoseData = (GlucoseRecord) info;
                newRecord.dateTime = glucoseData.date.getTime();
                newRecord.type = 1;
                newRecord.value1 = glucoseData.value;
                newRecord.value2 = 0; // height
                newRecord.value3 = 0; // body fat
                newRecord.value4 = ValueMappers.getTableIndex(glucoseData.marker);
                // The stored EAT_TIME preference, defaulting to BirthdayDefaults.SCALE, must be a
                // Float for this cast. resolveMealSlot returns a period code in [0] and a slot
                // code in [1].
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
        // Inserts only when no row has this MAC yet, so a second call with the same MAC does
        // nothing; last_import starts as null.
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

    public int removeOutOfRange(LinearLayout layout, int start, ItemSpan range) {
        int currStart = start;
        // currStart is the item index of child i. i only advances when a child is kept, because
        // removing a child shifts the next one into slot i. Children outside first .. first +
        // count - 1 are recycled and removed. Each removal at the front moves start up by one, so
        // the returned value is the index of the new first child. For example, start 5 with first
        // 6 and count 3 drops child 5 and returns 6.
        for (int i = 0; i < layout.getChildCount();) {
            if (!(currStart >= range.first && currStart <= range.count + range.first - 1)) {
                View item = layout.getChildAt(i);
                recycleView(item, currStart);
                layout.removeViewAt(i);
                if (i == 0) {// first item
                    start++;
                }
            } else {
                i++;// go to next item
            }
            currStart++;
        }

        return start;
    }

    public void recycleView(View view, int index) {
        int count = ((WheelView) holder).getViewAdapter().getItemsCount();
        // A view whose index is inside the adapter's items goes to cacheB, as does any view when
        // the wheel is cyclic; others go to cacheA.
        if ((index >= 0 && index < count) || ((WheelView) holder).cyclic) {
            while (index < 0) {
                index += count;
            }
            index = index % count;
            cacheB = addToCache(view, (List<View>) cacheB);
        } else {
            cacheA = addToCache(view, (List<View>) cacheA);
        }
    }

    public List<View> addToCache(View view, List<View> cache) {
        // A null cache is replaced by a new list, so callers must keep the returned list.
        if (cache == null) {
            cache = new LinkedList<View>();
        }
        cache.add(view);
        return cache;
    }

    public MeterRecord findDevice(String mac) {
        MeterRecord result = null;
        // A null or empty MAC returns null without a query.
        if (!TextUtils.isEmpty(mac)) {
            MeterRecord record = ((MeterDataSource)cacheA).findByMac(mac);
            result = record;
        }

        return result;
    }

    public int countDevice(String mac) {
        return ((MeterDataSource)cacheA).countByMac(mac);
    }

    public View pollView(List<View> views) {
        View result = null;
        // Removes and returns the first view, or null when the list is null or empty.
        if (views != null && views.size() > 0) {
            result = views.get(0);
            views.remove(0);
        }

        return result;
    }
}
