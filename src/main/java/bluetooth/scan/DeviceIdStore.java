/*
 * Keeps one identifier per device name in two places: the app's shared preferences and a text file
 * named after the device in the app's external documents folder. loadOrCreateId reconciles the two
 * copies and returns the identifier, creating a new random one only when both copies are empty.
 * writeIdFile creates the file copy.
 */
package bluetooth.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

public class DeviceIdStore {

    public static String loadOrCreateId(Context context, String deviceName) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(dir, String.format("%s.txt", deviceName));
        // Stays empty if the file is missing or unreadable; otherwise it holds the file's last
        // line.
        String filePrevId = "";

        if (file.exists()) {
            BufferedReader reader;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;

                while ((line = reader.readLine()) != null) {
                    filePrevId = line;
                }

                reader.close();
            } catch (IOException ex) {

            }
        }

        SharedPreferences prefs = context.getSharedPreferences("com.taidoc.pclinklibrary", Context.MODE_PRIVATE);
        String prevId = prefs.getString(deviceName, "");

        // The preference wins over the file; the file is used only when the preference is empty.
        if (prevId.isEmpty()) {
            if (filePrevId.isEmpty()) {
                // First digit 1 to 9: Math.random() times 9 is below 9, truncates to 0..8, then 1
                // is added.
                String newId = String.valueOf((int)(Math.random() * ((9 - 1) + 1)) + 1);

                int uuidHash = UUID.randomUUID().toString().hashCode();
                if (uuidHash < 0)
                    uuidHash = -uuidHash;

                // The hash is zero-padded to at least 15 digits, e.g. first digit 4 and hash
                // 123456 give 4000000000123456.
                newId += String.format("%015d", uuidHash);

                // The preference is saved only when the file was newly written; the new id is
                // returned either way.
                if (DeviceIdStore.writeIdFile(context, newId, deviceName))
                    prefs.edit().putString(deviceName, newId).commit();

                prevId = newId;
            }
            else {
                prevId = filePrevId;
                prefs.edit().putString(deviceName, prevId).commit();
            }
        }
        else {
            // writeIdFile does nothing when the file exists, so only a missing file is recreated
            // from the preference.
            if (!filePrevId.equals(prevId))
                DeviceIdStore.writeIdFile(context, prevId, deviceName);
        }

        return prevId;
    }

    /**
     * Writes the id and a line break to a new file and returns true. Returns false when the file
     * already exists or opening it fails.
     */
    public static boolean writeIdFile(Context context, String id, String deviceName) {

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(dir, String.format("%s.txt", deviceName));

        if (!file.exists()) {
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                PrintStream writer = new PrintStream(outputStream);
                writer.println(id);
                writer.close();

                return true;

            } catch (IOException ex) {

            }
        }

        return false;
    }
}
