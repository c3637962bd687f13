/*
 * Splash screen that picks its layout from the device locale and closes itself three seconds after
 * resuming. On close it clears TDLinkActivity.startDialog, may arm meter help when there are no
 * meters and no records, marks permissions as requested, and moves the activity's tab host to the
 * settings tab and then the data tab. The callback field must hold a TDLinkCallback, because the
 * delayed task casts it to reach the activity.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import app.dialog.AppState;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.TDLinkCallback;

import java.util.Locale;

public class StartFragment extends FullScreenDialogFragment {
    public interface StartCallback {

    }

    public StartCallback callback;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        Configuration conf = getResources().getConfiguration();
        Locale loc = conf.locale;
        String iso3DC = loc.getLanguage();
        String iso3CT = loc.getCountry();
        int layout = R.layout.start;
        // Language is checked before country, so es_US gets start_es, en_US gets start_us, en_ZA
        // gets start_za, and any other locale keeps start.
        if (iso3DC.equals("es")) {
            layout = R.layout.start_es;
        } else {
            if (iso3CT.equals("US"))
                layout = R.layout.start_us;
            if (loc.toString().equals("en_ZA"))
                layout = R.layout.start_za;
        }
        View view = inflater.inflate(layout, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on the main thread, so this Handler binds to the main looper and the
        // delayed task runs on the UI thread.
        Handler handler = new Handler();
        Runnable r = new Runnable() {

            public void run() {
                TDLinkCallback onLinkCallback = (TDLinkCallback)callback;

                // Close the start screen
                dismiss();
                TDLinkActivity.startDialog = null;
                // Help is armed only when meterHelpState is still 0 and both counts are 0. Setting
                // the state to 1 keeps this branch from running again while it stays 1.
                if (SettingsFragment.meterHelpState == 0 &&
                        AppState.getMeterCount(onLinkCallback.activity) == 0 &&
                        AppState.getRecordCount() == 0) {
                    // Show help
                    SettingsFragment.meterHelpState = 1;
                    if (onLinkCallback.activity.tabHost != null) onLinkCallback.activity.tabHost.setCurrentTabByTag("TAB_SETTING");
                    DataFragment.releaseTabController();
                }
                onLinkCallback.activity.permissionsRequested = true;
                // Each tab switch is followed by releaseTabController, and the data tab is
                // selected last, so that is where the user lands.
                if (onLinkCallback.activity.tabHost != null) onLinkCallback.activity.tabHost.setCurrentTabByTag("TAB_SETTING");
                DataFragment.releaseTabController();
                if (onLinkCallback.activity.tabHost != null) onLinkCallback.activity.tabHost.setCurrentTabByTag("TAB_DATA");
                DataFragment.releaseTabController();
            }
        };

        handler.postDelayed(r, 3000);
    }
}
