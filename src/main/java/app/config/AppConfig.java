/*
 * Holds fixed configuration data as public static constants: one SQL string that seeds the setting
 * table with default rows, and four tables indexed by site position. The SQL takes its glucose
 * target numbers from BirthdayDefaults when the class is initialized, so changing those constants
 * changes the seeded rows. The site tables are plain arrays and a list with no lookup logic here.
 * Each has 17 entries, and the labels on enabledFlags follow the order of siteNames, so one index
 * names the same site in every table.
 */
package app.config;

import java.util.Arrays;
import java.util.List;

/**
 * Every member is static, so nothing here needs an instance, and each constant is built once
 * during class initialization.
 */
public class AppConfig {


    /**
     * Seventeen INSERT statements are joined into one string, each ending in a semicolon, so
     * whatever executes it receives several statements at once. The first nine rows use
     * conf_value_type 1 with quoted text, five of them HH:MM times such as BREAKFAST_TIME at
     * 08:00. The last eight use conf_value_type 0 and insert the number unquoted. For example,
     * GLUCOSE_TARGET_VALUE_PM_HIGH resolves through PM_HIGH to AM_HIGH to AC_HIGH, giving 100,
     * which String.valueOf turns into the text 100.
     */
    public static final String insertSettingsSql =
            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'GLUCOSE_UNIT', 1, '0'); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GET_UP_TIME', 1, '07:00'); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('BREAKFAST_TIME', 1, '08:00'); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('LUNCH_TIME', 1, '12:00'); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('DINNER_TIME', 1, '18:00'); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SLEEP_TIME', 1, '23:00'); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GATEWAY_TYPE', 1, 'TDLink'); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GATEWAY_ID', 1, '1122334455667788'); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('TELEHEALTH_URL', 1, ''); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_TARGET_VALUE_AC_LOW', 0, " + String.valueOf(BirthdayDefaults.GLUCOSE_TARGET_AC_LOW) + "); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_TARGET_VALUE_AC_HIGH', 0, " + String.valueOf(BirthdayDefaults.GLUCOSE_TARGET_AC_HIGH) + "); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_TARGET_VALUE_PC_LOW', 0, " + String.valueOf(BirthdayDefaults.GLUCOSE_TARGET_PC_LOW) + "); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_TARGET_VALUE_PC_HIGH', 0, " + String.valueOf(BirthdayDefaults.GLUCOSE_TARGET_PC_HIGH) + "); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_TARGET_VALUE_AM_LOW', 0, " + String.valueOf(BirthdayDefaults.GLUCOSE_TARGET_AM_LOW) + "); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_TARGET_VALUE_AM_HIGH', 0, " + String.valueOf(BirthdayDefaults.GLUCOSE_TARGET_AM_HIGH) + "); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_TARGET_VALUE_PM_LOW', 0, " + String.valueOf(BirthdayDefaults.GLUCOSE_TARGET_PM_LOW) + "); "
                    + "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_TARGET_VALUE_PM_HIGH', 0, " + String.valueOf(BirthdayDefaults.GLUCOSE_TARGET_PM_HIGH) + ");";


    /**
     * Seventeen entries, one per site position, where each entry is either a 16-byte array or
     * null, so code reading it has to handle the null positions. Arrays.asList gives a fixed-size
     * list: set works, but add or remove throws UnsupportedOperationException.
     */
    public static final List<byte[]> keyBlobs = Arrays.asList(
            (byte[]) new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
            new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
            null,
            new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
            new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
            new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
            (byte[]) null,
            (byte[]) null,
            new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
            (byte[])null,
            (byte[])null,
            new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
            (byte[]) null,
            (byte[])null,
            (byte[])null,
            (byte[])null,
            new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }
            );

    /**
     * Seventeen flags, each 1 or 0, one per position in siteNames, and eight of them are 1.
     * siteNames and gatewayUrls below hold 17 entries in the same order. Adding or removing a site
     * therefore means editing every table, keyBlobs included, at the same index, or the positions
     * will point at different sites.
     */
    public static final int[] enabledFlags = new int[] {
            1, /* Vendor US */
            1, /* Vendor Suisse */
            0, /* Vendor China */
            1, /* Vendor China 2 */
            1, /* Vendor Hong Kong */
            1, /* test_site */
            0, /* Vendor Canada */
            0, /* Vendor South Africa */
            1, /* Vendor Taiwan */
            0, /* Vendor Taiwan 2 */
            0, /* Vendor Taiwan 3 */
            1, /* Vendor Taiwan 4 */
            0, /* Vendor Taiwan 5 */
            0, /* Vendor Taiwan 6 */
            0, /* Vendor UAE */
            0, /* Vendor KSA */
            1, /* Health Plan */
            };

    /* Site Names */

    public static final String[] siteNames = new String[] {
            "Vendor US",
            "Vendor Suisse",
            "Vendor China",
            "Vendor China 2",
            "Vendor Hong Kong",
            "test_site",
            "Vendor Canada",
            "Vendor South Africa",
            "Vendor Taiwan",
            "Vendor Taiwan 2",
            "Vendor Taiwan 3",
            "Vendor Taiwan 4",
            "Vendor Taiwan 5",
            "Vendor Taiwan 6",
            "Vendor UAE",
            "Vendor KSA",
            "Health Plan",
            };

    /* Gateway URLs */

    public static final String[] gatewayUrls = new String[] {
            "https://telehealth.vendor-us.example/DeliverData/GatewayAPI.aspx",
            "https://www.telemed-de.example/DeliverData/GatewayAPI.aspx",
            "http://203.0.113.10/DeliverData/GatewayAPI.aspx",
            "http://care.partner-cn.example/DeliverData/GetGatewayData.aspx",
            "https://telehealth.vendor-tw.example/DeliverData/GatewayAPI.aspx",
            "http://203.0.113.20/Test/DeliverData/GatewayAPI.aspx",
            "https://telehealth.vendor-ca.example/DeliverData/GatewayAPI.aspx",
            "https://telehealth.vendor-za.example/DeliverData/GatewayAPI.aspx",
            "https://telehealth.vendor-tw.example/DeliverData/GatewayAPI.aspx",
            "https://www.care-tw.example/DeliverData/GetGatewayData.aspx",
            "https://www.care-tw.example/site2/DeliverData/GetGatewayData.aspx",
            "http://telecare.partner-tw.example:82/DeliverData/GetGatewayData.aspx",
            "http://gw.partner-security.example/workBlood/DeliverData/GetGatewayData.aspx",
            "http://203.0.113.30/DeliverData/GetGatewayData.aspx",
            "https://telehealth.vendor-ae.example/DeliverData/GatewayAPI.aspx",
            "https://telehealth.vendor-sa.example/DeliverData/GatewayAPI.aspx",
            "http://gateway.health-plan.example/DeliverData/GatewayAPI.aspx",
            };
}
