/*
 * Runs on its looper's thread after CsvExportThread finishes. It closes the progress dialog and,
 * if both CSV files were set, opens a chooser to send them together. The file paths are then saved
 * in preferences so the next export deletes these files first.
 */
package app.date;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;

public class EmailSendHandler extends Handler {
    /**
     * Both fields are set by CsvExportThread just before it sends its message, and stay null when
     * either write failed.
     */
    public File measurementFile;
    public File diaryFile;
    public Context appContext;
    public FragmentManager fm;

    public EmailSendHandler(Context ctx, FragmentManager fm) {
        appContext = ctx;
        this.fm = fm;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message closes the progress dialog; only with both files set is anything shared.
        UiUtils.dismissFragmentByTag(fm, "FRAGMENT_PROCESS_DIALOG");
        if (measurementFile != null && diaryFile != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // FileProvider turns each file into a content URI. The read-permission flag below lets
            // the chosen app open them.
            Uri contentUri = FileProvider.getUriForFile(appContext, "com.cyrobex.ifora.fileprovider", measurementFile);
            uris.add(contentUri);
            contentUri = FileProvider.getUriForFile(appContext, "com.cyrobex.ifora.fileprovider", diaryFile);
            uris.add(contentUri);

            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("application/csv");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            appContext.startActivity(Intent.createChooser(sendIntent, "Send email..."));
            PrefsUtils.savePreference(appContext, "SEND_CSV_FILE", measurementFile.getAbsolutePath());
            PrefsUtils.savePreference(appContext, "SEND_CSV_DIARY_FILE", diaryFile.getAbsolutePath());
        }
    }
}
