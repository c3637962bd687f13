/*
 * Tests the settings tab's export against a started main activity. Readings and diary rows are
 * inserted and the glucose unit is set to mmol/L. The test then taps the export row and polls
 * until the background export starts a chooser. The two shared CSV files are read back through
 * their content URIs and checked for header, converted values, diary sections and quoting. A
 * second export must replace the files rather than add to them. With no network, the alert is
 * shown and nothing is written.
 */
package com.cyrobex.ifora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;

/** The export row of the settings tab: readings and diary as two CSV files offered by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    TDLinkActivity activity;
    SQLiteDatabase db;
    File documents;

    @Before
    public void start() {
        TDLinkActivityTest.freshProcess();
        activity = TDLinkActivityTest.start();
        db = TdLinkDbHelper.getInstance(activity).getWritableDatabase();
        // The app's documents folder, where the export files are counted.
        documents = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // With this unit, 126 mg/dL is exported as 7.0.
        PrefsUtils.savePreference(activity, "GLUCOSE_UNIT", "1"); // mmol/L
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void reading(double mgdl, int slot) {
        ContentValues row = new ContentValues();
        row.put("m_type", 1);
        // Every row gets the current time, so all rows fall on today.
        row.put("m_datetime", System.currentTimeMillis());
        row.put("value_1", mgdl);
        row.put("value_4", 0);
        row.put("measure_slot", slot);
        // rec_status is 0 here, unlike the rows in PlanTabTest.
        row.put("rec_status", 0);
        row.put("isdemo", 0);
        db.insert("medical_record", null, row);
    }

    void diary(int category, String carbs, int dosage, String note) {
        ContentValues row = new ContentValues();
        row.put("diary_date", System.currentTimeMillis());
        row.put("phaseii", 1);
        // The category picks the section a row is exported under: 0 appears under carbs, 2 under
        // insulin and 3 under medication in the test below.
        row.put("plan_category", category);
        row.put("Carbs", carbs);
        row.put("dosage", dosage);
        row.put("insulin_type", 0);
        row.put("note", note);
        row.put("isdemo", 0);
        db.insert("diary", null, row);
    }

    /** Taps the export row; returns the mail intent once the export thread has handed it over. */
    Intent export() throws InterruptedException {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        idle();
        activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING_HOME").getView().findViewById(R.id.export).performClick();
        idle();
        // Polls up to 500 times at 10 ms, about five seconds, and idles each round so the result
        // posted from the export thread can start the chooser; returns null if no chooser appears.
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                // The mail intent itself is wrapped in the chooser's EXTRA_INTENT.
                return started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            Thread.sleep(10);
            idle();
        }
        return null;
    }

    /** The lines of a shared file, read through its content URI as the mail app would. */
    List<String> lines(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Each file is UTF-8 with a leading byte-order mark; substring(1) drops it.
            assertTrue(text.startsWith("\uFEFF"));
            List<String> lines = new ArrayList<>();
            // Splits on both \n and \r\n and drops blank lines, so only header and data rows
            // remain.
            for (String line : text.substring(1).split("\r?\n")) if (!line.isEmpty()) lines.add(line);
            return lines;
        }
    }

    /** The line of a diary section's title. */
    int section(List<String> diary, int title) {
        for (int i = 0; i < diary.size(); i++) {
            // A section title line starts with the quoted title followed by a comma; returns -1 if
            // no title matches.
            if (diary.get(i).startsWith("\"" + activity.getString(title) + "\",")) return i;
        }
        return -1;
    }

    @Test
    public void exportMailsReadingsAndDiaryThenReplacesThem() throws Exception {
        // 126 mg/dL in slot 2 and 650 mg/dL in slot 4.
        reading(126, 2);
        reading(650, 4);
        diary(2, null, 8, "before lunch");
        diary(0, "45", 0, "rice");
        // The note contains a comma and quotes, to test CSV escaping.
        diary(3, null, 0, "metformin, \"500\" mg");
        Intent mail = export();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // By the time the chooser is started, the progress dialog has been removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_PROCESS_DIALOG"));
        // The read grant lets the receiving app open the content URIs.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals("com.cyrobex.ifora.fileprovider", files.get(0).getAuthority());

        List<String> readings = lines(files.get(0));
        assertEquals("Date,Time,Glucose(mmol/L),Period,Note", readings.get(0));
        // A header line plus the two readings.
        assertEquals(3, readings.size());
        // Splitting on "," separates the quoted fields; the first field keeps its opening quote
        // and the last keeps its closing quote.
        String[] first = readings.get(1).split("\",\"");
        // 126 mg/dL shows as 7.0 in field 2; slot 2 shows the first time_segment entry as its
        // period.
        assertEquals("7.0", first[2]);
        assertEquals(activity.getResources().getStringArray(R.array.time_segment)[0], first[3]);
        // 650 is shown as the record_high text instead of a number.
        assertEquals(activity.getString(R.string.record_high), readings.get(2).split("\",\"")[2]);

        List<String> diary = lines(files.get(1));
        int insulin = section(diary, R.string.plan_insulin);
        // Data rows sit two lines below their title, one line past the column header.
        String[] dose = diary.get(insulin + 2).split("\",\"");
        assertEquals(activity.getResources().getStringArray(R.array.isulin_type)[0], dose[2]);
        assertEquals("8", dose[3]);
        // The trailing quote stays on the last field after the split.
        assertEquals("before lunch\"", dose[4]);
        int carbs = section(diary, R.string.plan_carbs);
        assertArrayEquals(new String[]{"45", "rice\""}, java.util.Arrays.copyOfRange(diary.get(carbs + 2).split("\",\""), 2, 4));
        // quotes typed in a note are doubled, so the note stays one field of its row
        int medication = section(diary, R.string.plan_medication);
        assertTrue(diary.get(medication + 2).endsWith("\",\"metformin, \"\"500\"\" mg\""));

        // A third reading, then a second export.
        reading(90, 3);
        mail = export();
        files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The new readings file holds the header plus three rows, and the folder still holds two
        // files, so the earlier files were replaced.
        assertEquals(4, lines(files.get(0)).size());
        assertEquals(2, documents.listFiles().length);
    }

    @Test
    public void offlineExportShowsTheAlertAndWritesNothing() throws Exception {
        reading(126, 2);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network the export never starts a chooser, so the poll returns null.
        assertNull(export());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connet_to_internet),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // listFiles() returns null when the folder has not been created at all.
        assertTrue(documents.listFiles() == null || documents.listFiles().length == 0);
    }
}
