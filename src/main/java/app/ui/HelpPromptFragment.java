/*
 * Shown when there is no data. Its help button jumps to the FAQ tab, and on each start it drives
 * the activity's first-run steps: the license dialog, a one-time permission check, and a one-time
 * switch to the settings tab when there are no meters or records.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;

import app.dialog.AppState;

/**
 * Help prompt UI class.
 */
public class HelpPromptFragment extends Fragment {
	
	public Button helpButton;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_data2, container, false);
        
        helpButton = (Button) view.findViewById(R.id.btn_help);        
        helpButton.setOnClickListener(helpClickListener);
        
        return view;
    }
	
	@Override
    public void onStart() {
		super.onStart();

        TDLinkActivity activity = (TDLinkActivity) getActivity();
        // activity.dialogListener is set to the new dialog, so later starts do not show a second
        // copy.
        if (activity.needsEulaConfirmation() && activity.dialogListener == null) {
            EulaFragment.AcceptListener listener = activity.faqDialogListener;
            EulaFragment eulaFragment = new EulaFragment();
            eulaFragment.listener = listener;
            activity.dialogListener = eulaFragment;
            eulaFragment.setCancelable(false);
            activity.dialogListener.show(activity.getSupportFragmentManager(), "FRAGMENT_EULA_DIALOG");
        }
        // Only an exitCode of 0 triggers the permission check. Afterwards it is 1 (permissions
        // missing, location requested) or 2, so the check is not repeated.
        if (activity.exitCode == 0) {
            activity.exitCode = (!activity.hasLocationAndStoragePermissions()) ? 1 : 2;
            if (activity.exitCode == 1) {
                activity.requestLocationPermission();
            }
        }
        // settingsTabShown is set to 1 below, so the automatic jump to settings happens at most
        // once while that value stays set.
        if (activity.permissionsRequested && SettingsFragment.settingsTabShown == 0
                && AppState.getMeterCount(activity) == 0 && AppState.getRecordCount() == 0) {
            SettingsFragment.settingsTabShown = 1;
            TabHost tabHost = activity.tabHost;
            if (tabHost != null) {
                tabHost.setCurrentTabByTag("TAB_SETTING");
            }
            DataFragment.releaseTabController();
        }
	}
	    
    public View.OnClickListener helpClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TDLinkActivity activity = (TDLinkActivity) getActivity();			
			if (activity.tabHost != null) {
				activity.tabHost.setCurrentTabByTag("TAB_FAQ");
			}			
			DataFragment.releaseTabController();
		}
	};
}
