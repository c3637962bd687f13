/*
 * Creates and seeds the app's SQLite schema on first open and hands out one shared helper.
 * onCreate builds every table, then fills the setting table from AppConfig's SQL script and
 * tele_health_system_url from AppConfig's parallel site arrays. The DAOs go through getInstance so
 * all of them share one helper and its connection.
 */
package app.date;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.config.AppConfig;

/**
 * The app's one database: the tables and columns the DAOs' SQL names, seeded with the default
 * settings and the telehealth sites. Every filter binds its values as Strings, so compared
 * columns are declared INTEGER or REAL for SQLite to convert the bound text before comparing.
 */
public class TdLinkDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "tdlink.db";
    public static final int DATABASE_VERSION = 1;

    public static TdLinkDbHelper instance;

    /**
     * Synchronized so that two threads asking at once cannot build two helpers; the application
     * context is kept, so the helper does not hold on to an activity.
     */
    public static synchronized TdLinkDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TdLinkDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    public TdLinkDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, inside a
     * transaction it opens, so a failing statement rolls the whole schema and seed back.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE medical_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, m_type INTEGER,"
                + " m_datetime INTEGER, value_1 REAL, value_2 REAL, value_3 REAL, value_4 REAL, value_5 REAL,"
                + " measure_slot INTEGER, meter_profile_id INTEGER, raw_data TEXT, rec_status INTEGER,"
                + " data_sys_id TEXT, isdemo INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE medical_record_note (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " medical_record_id INTEGER, category INTEGER, content TEXT, isdemo INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE diary (_id INTEGER PRIMARY KEY AUTOINCREMENT, diary_date INTEGER,"
                + " eat_category_dairy INTEGER DEFAULT 0, eat_category_fruits INTEGER DEFAULT 0,"
                + " eat_category_grains INTEGER DEFAULT 0, eat_category_protein INTEGER DEFAULT 0,"
                + " eat_category_vegetables INTEGER DEFAULT 0, exercise_time INTEGER DEFAULT 0,"
                + " medication INTEGER DEFAULT 0, phaseii INTEGER DEFAULT 0, plan_category INTEGER, Carbs TEXT,"
                + " duration TEXT, intensity INTEGER, dosage INTEGER, insulin_type INTEGER, note TEXT,"
                + " rec_status INTEGER, data_sys_id TEXT, isdemo INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE plan (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_date INTEGER, end_date INTEGER,"
                + " glucose_ac_target_low REAL, glucose_ac_target_high REAL, glucose_pc_target_low REAL,"
                + " glucose_pc_target_high REAL, glucose_am_target_low REAL, glucose_am_target_high REAL,"
                + " glucose_pm_target_low REAL, glucose_pm_target_high REAL, systolic_target_low REAL,"
                + " systolic_target_high REAL)");
        // conf_name is UNIQUE, so inserting a second row with the same name fails instead of
        // adding a duplicate setting.
        db.execSQL("CREATE TABLE setting (conf_name TEXT UNIQUE, conf_value_type INTEGER, conf_byte_value BLOB,"
                + " conf_ft_value REAL, conf_int_value INTEGER, conf_str_value TEXT)");
        db.execSQL("CREATE TABLE tele_health_system_url (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_name TEXT,"
                + " url TEXT, encryption INTEGER, encryption_key BLOB)");
        // The demo and real meter tables share one schema, so MeterDataSource can run the same SQL
        // on either by swapping only the table name.
        for (String table : new String[] { "meter_profile", "demo_meter_profile" }) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT,"
                    + " device_mac TEXT, device_type TEXT, last_import BLOB)");
        }
        db.execSQL("CREATE TABLE note_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT,"
                + " isdemo INTEGER DEFAULT 0)");

        seedSettings(db);
        // The four site arrays are read at the same index i, with siteNames setting the count, so
        // each of the others needs at least as many entries or the loop throws partway through.
        for (int i = 0; i < AppConfig.siteNames.length; i++) {
            ContentValues values = new ContentValues();
            values.put("site_name", AppConfig.siteNames[i]);
            values.put("url", AppConfig.gatewayUrls[i]);
            values.put("encryption", AppConfig.enabledFlags[i]);
            values.put("encryption_key", AppConfig.keyBlobs.get(i));
            db.insert("tele_health_system_url", null, values);
        }
    }

    /**
     * execSQL runs only the first statement of a string, so the seed runs one at a time.
     */
    public static void seedSettings(SQLiteDatabase db) {
        // Splitting on ';' means no statement in the script may have a semicolon inside a quoted
        // value; empty or blank pieces, such as the one after a trailing ';', are skipped.
        for (String statement : AppConfig.insertSettingsSql.split(";")) {
            if (statement.trim().length() > 0) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
