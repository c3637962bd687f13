/*
 * Settings home page: a list of rows whose icon, label and background all route to one click
 * listener. Most rows replace the content of the parent's fragment_stack container with a settings
 * page and push it on the back stack. The meter row opens the meter dialog, manual import opens a
 * Bluetooth device dialog, and export checks the network and then starts a CSV export thread with
 * an email handler. clickEnabled is set true in onResume and cleared after a page change, so a
 * second tap cannot stack another page before this fragment resumes.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.date.CsvExportThread;
import app.date.EmailSendHandler;
import app.date.PrefsUtils;
import app.dialog.AboutFragment;
import app.dialog.AppState;
import app.dialog.DailyRoutinePreferenceFragment;
import app.dialog.GlucoseTargetFragment;
import app.dialog.TeleHealthSettingsFragment;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import network.NetworkUtils;
import ui.BluetoothDeviceDialog;

public class SettingsFragment extends DbFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	public RelativeLayout glucoseTargetBackground;
	public RelativeLayout dailyRoutineBackground;
	public RelativeLayout meterBackground;
	public RelativeLayout manualImportBackground;
	public RelativeLayout telehealthBackground;
	public RelativeLayout exportBackground;
	public RelativeLayout aboutBackground;

	public ImageView glucoseTargetIcon;
	public ImageView dailyRoutineIcon;
	public ImageView manualImportIcon;
	public ImageView telehealthIcon;
	public ImageView exportIcon;
	public ImageView aboutIcon;

	public TextView glucoseTargetLabel;
	public TextView dailyRoutineLabel;
	public TextView manualImportLabel;
	public TextView telehealthLabel;
	public TextView exportLabel;
	public TextView aboutLabel;
	
	/**
	 * Kept so that onDestroyView can dismiss it; only the most recently opened dialog is held.
	 */
	public BluetoothDeviceDialog importDialog;
	/**
	 * The last meter dialog created here, which receives this fragment as its parentSettings.
	 */
	public AppState meterFragment;
	// Blocks further clicks until the fragment is resumed again
	public boolean clickEnabled;
	/**
	 * Read in onCreateView: a value of 1 triggers maybeShowMeterHelp and is then set to 2, so
	 * recreating the view does not repeat the help. Being static, it lasts for the process rather
	 * than for one fragment instance.
	 */
	public static int meterHelpState;
	// 1 once the first run has opened the settings tab from the data tab's help prompt
	public static int settingsTabShown;

	public View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Ignores taps while a page change started from this fragment is pending.
			if(!clickEnabled) return;
			
			Fragment newFragment = null;
			// A null fragment with an empty tag means no page transaction is made below.
			String tag = "";
			
			// Each row registers its icon, label and background, so three ids lead to the same
			// action.
			switch (v.getId()) {
			case R.id.img_icon_glucose_target:
			case R.id.glucose_target:
			case R.id.glucose_target_background:
				newFragment = new GlucoseTargetFragment();
				tag = "FRAGMENT_SETTING_GLUCOSETARGET";
				
				break;
			case R.id.img_icon_daily_routine:
			case R.id.daily_routine:
			case R.id.daily_routine_background:
				newFragment = new DailyRoutinePreferenceFragment();
				tag = "FRAGMENT_SETTING_DAILYROUTINE";

				break;
			// The meter row has only its background wired, and that view is disabled in onCreateView() when
			// the device lacks Bluetooth LE.
			case R.id.meter_background:
				showMeterDialog();
				break;
			case R.id.img_icon_manual_import:
			case R.id.manual_import_background:
			case R.id.manual_import:
				// A new dialog is created on each tap and stored so that onDestroyView can close
				// it.
				importDialog = new BluetoothDeviceDialog(getActivity());
				// The no-title window feature is requested before the dialog is shown.
				importDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    importDialog.show();
				break;
			case R.id.img_icon_telehealth_service:
			case R.id.telehealth_service:
			case R.id.telehealth_service_background:
				newFragment = new TeleHealthSettingsFragment();
				tag = "FRAGMENT_SETTING_TELEHEALTH";

				break;
			case R.id.img_icon_export:
			case R.id.export_background:
			case R.id.export:
				androidx.fragment.app.FragmentActivity ctx = getActivity();
				// The progress dialog, the handler and the export thread all use the parent's
				// child manager.
				androidx.fragment.app.FragmentManager manager = getParentFragment().getChildFragmentManager();

				// Without a network only a notice is shown, and no export starts.
				if (!NetworkUtils.isNetworkAvailable(ctx)) {
					new AlertDialog.Builder(ctx)
	            	.setTitle(R.string.confirm)
	            	.setMessage(R.string.connet_to_internet)
	            	.setPositiveButton(R.string.ok, null)
	            	.show();
				} else {
					if (ctx != null) {
						BaseWebFragment.ProgressDialogFragment processDialog = new BaseWebFragment.ProgressDialogFragment();
						// The progress dialog is shown under its tag before the thread starts, and
						// the handler and thread get the same activity and manager.
						processDialog.show(manager, "FRAGMENT_PROCESS_DIALOG");
						EmailSendHandler handler = new EmailSendHandler(ctx, manager);
						CsvExportThread eThread = new CsvExportThread(ctx, manager, handler);
						eThread.start();
					}
				}
				// Returns instead of breaking, so export skips both the page transaction and the
				// click lock below.
				return;
				
			case R.id.img_icon_about:
			case R.id.about_background:
			case R.id.about:

				newFragment = new AboutFragment();
				tag = "FRAGMENT_SETTING_ABOUT";

				break;
			// Unlisted ids, including the meter row, leave newFragment null.
			default:
			}

			// Replace the fragment stack content with the chosen settings page
			if (newFragment != null && tag.length() > 0) {
				// The transaction runs on the parent's child manager, so the new page replaces
				// this fragment inside the parent's fragment_stack container.
				FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_stack, newFragment, tag);
				// fade transition
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Going back pops the page and shows this fragment again, and its onResume
				// re-enables clicks.
				transaction.addToBackStack(null);
				transaction.commit();
				
				// The meter, import and export actions never reach this line, so they do not lock
				// clicks.
				clickEnabled = false;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_home, container, false);
		
		glucoseTargetBackground = (RelativeLayout) v.findViewById(R.id.glucose_target_background);
		dailyRoutineBackground = (RelativeLayout) v.findViewById(R.id.daily_routine_background);
		meterBackground = (RelativeLayout) v.findViewById(R.id.meter_background);
		manualImportBackground = (RelativeLayout) v.findViewById(R.id.manual_import_background);
		telehealthBackground = (RelativeLayout) v.findViewById(R.id.telehealth_service_background);
		exportBackground = (RelativeLayout) v.findViewById(R.id.export_background);
		aboutBackground = (RelativeLayout) v.findViewById(R.id.about_background);

		glucoseTargetIcon = (ImageView) v.findViewById(R.id.img_icon_glucose_target);
		dailyRoutineIcon = (ImageView) v.findViewById(R.id.img_icon_daily_routine);
		manualImportIcon = (ImageView) v.findViewById(R.id.img_icon_manual_import);
		telehealthIcon = (ImageView) v.findViewById(R.id.img_icon_telehealth_service);
		exportIcon = (ImageView) v.findViewById(R.id.img_icon_export);
		aboutIcon = (ImageView) v.findViewById(R.id.img_icon_about);

		glucoseTargetLabel = (TextView) v.findViewById(R.id.glucose_target);
		dailyRoutineLabel = (TextView) v.findViewById(R.id.daily_routine);
		manualImportLabel = (TextView) v.findViewById(R.id.manual_import);
		telehealthLabel = (TextView) v.findViewById(R.id.telehealth_service);
		exportLabel = (TextView) v.findViewById(R.id.export);
		aboutLabel = (TextView) v.findViewById(R.id.about);

		glucoseTargetBackground.setOnClickListener(itemClickListener);
		dailyRoutineBackground.setOnClickListener(itemClickListener);
		meterBackground.setOnClickListener(itemClickListener);
		manualImportBackground.setOnClickListener(itemClickListener);
		telehealthBackground.setOnClickListener(itemClickListener);
		exportBackground.setOnClickListener(itemClickListener);
		aboutBackground.setOnClickListener(itemClickListener);

		glucoseTargetIcon.setOnClickListener(itemClickListener);
		dailyRoutineIcon.setOnClickListener(itemClickListener);
		manualImportIcon.setOnClickListener(itemClickListener);
		telehealthIcon.setOnClickListener(itemClickListener);
		exportIcon.setOnClickListener(itemClickListener);
		aboutIcon.setOnClickListener(itemClickListener);

		glucoseTargetLabel.setOnClickListener(itemClickListener);
		dailyRoutineLabel.setOnClickListener(itemClickListener);
		manualImportLabel.setOnClickListener(itemClickListener);
		telehealthLabel.setOnClickListener(itemClickListener);
		exportLabel.setOnClickListener(itemClickListener);
		aboutLabel.setOnClickListener(itemClickListener);
		
		TDLinkActivity activity = (TDLinkActivity) getActivity();
		// For example, a state of 1 becomes 2 here, before the call, so the help path runs once
		// per state change.
		if (meterHelpState == 1) {
			meterHelpState = 2;
			maybeShowMeterHelp(activity, false);
		}

		// Without Bluetooth LE the meter row's background is disabled and cannot reach
		// showMeterDialog.
		PackageManager packageManager = getActivity().getPackageManager();
	    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	        meterBackground.setEnabled(false);
	    }

		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the manual import dialog together with the view, if one was opened.
		Dialog dialog = importDialog;
		if (dialog != null)
			dialog.dismiss();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	public final void showMeterDialog() {
		try {
			// Looks up a meter dialog by tag in the activity's manager, and a new one is made only
			// when none is found.
			AppState fragment = (AppState) getActivity().getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
			if (fragment == null) {
				fragment = new AppState();
				fragment.parentSettings = this;
				fragment.openedFromSettings = true;
				meterFragment = fragment;
				fragment.show(getActivity().getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	public void maybeShowMeterHelp(TDLinkActivity activity, boolean replaceMeter) {
		// True only when not replacing a meter and at least one meter is stored or paired, and in
		// that case nothing is shown. For example, replaceMeter false with no stored and no paired
		// meters gives false, so the meter dialog and its help both appear.
		boolean periodicHelpDue = !replaceMeter && (
				AppState.getStoredMeterCount(activity) > 0 || AppState.getPairedMeterCount() > 0);

		if (!periodicHelpDue) {
			// The confirmation preference is saved before either dialog is shown.
			PrefsUtils.savePreference(activity, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
			
			// When replacing a meter only the help is shown. On the other path the meter dialog
			// opens, marked as not opened from settings.
			if (!replaceMeter) {
				AppState fragment = new AppState();
				fragment.parentSettings = SettingsFragment.this;
				fragment.openedFromSettings = false;
				meterFragment = fragment;
				fragment.show(activity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
			}
			
			// The dismiss callback is bound to this fragment.
			CallbackHelpDialog.DismissCallback dismissListener = new MainScreenCallback(SettingsFragment.this);

			CallbackHelpDialog dialog = new CallbackHelpDialog();
			Bundle args = new Bundle();
			int helpDrawableId = R.layout.help_meter;
			// The help layout id is passed to the dialog through its arguments under
			// HELP_DRAWABLE_ID.
			args.putInt("HELP_DRAWABLE_ID", helpDrawableId);
			dialog.setArguments(args);
			dialog.callback = dismissListener;
			// The help is added after the meter dialog on the same activity manager.
			dialog.show(activity.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the row clicks that were disabled after a page change.
		clickEnabled = true;
	}
}
