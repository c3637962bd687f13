package app.dialog;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.widget.Switch;

import app.date.PrefsUtils;
import bluetooth.scan.DeviceIdStore;
import app.util.ValueMappers;

import java.util.Calendar;
import java.util.Locale;

public class AboutFragment extends Fragment {
    public Switch demoSwitch;
    public TextView versionText;
    public TextView uuidText;
    public Button resetButton;
    public Button demoButton;

    public ImageButton backButton;

    /**
     * Holds the dialog shown by confirmLeave so that onPause can dismiss it while an import is
     * running.
     */
    public AlertDialog confirmDialog;

    /**
     * Shown or hidden by tapping the version text.
     */
    public RelativeLayout clearDataLayout;

    /**
     * The DEMO_MODE value last loaded or saved; confirmLeave compares it with the switch to detect
     * an unsaved change.
     */
    public boolean demoMode;

    /**
     * Set true while the leave prompt is open and during the tab switch in finishPendingAction;
     * the dialog listeners reset it to false.
     */
    public boolean suppressTabChange;

    public View.OnClickListener backListener;
    public View.OnClickListener resetListener;

    public View.OnClickListener demoListener;
    public View.OnClickListener versionListener;




    /**
     * The listeners are built here, before any view exists, and onCreateView attaches them to the
     * inflated buttons.
     */
    public AboutFragment() {
        backListener = new View.OnClickListener() {

            public void onClick(View v) {
                // Pending action 1 means "leave this screen"; finishPendingAction ignores the tag
                // for that case, so null is accepted.
                AboutFragment.this.confirmLeave(1, null);
            }
        };

        resetListener = new View.OnClickListener() {

            public void onClick(View v) {
                // Blanks every stored account, meter and device setting, then rebuilds the demo
                // data and refreshes the demo tab so that they reflect the cleared values.
                PrefsUtils.savePreference(getActivity(), "GROUP_ID", "");
                PrefsUtils.savePreference(getActivity(), "PATIENT_ID", "");
                PrefsUtils.savePreference(getActivity(), "USERNAME", "");
                PrefsUtils.savePreference(getActivity(), "PASSWORD", "");
                PrefsUtils.savePreference(getActivity(), "METER", "");
                PrefsUtils.savePreference(getActivity(), "DEVICE_ID", "");
                PrefsUtils.savePreference(getActivity(), "DEVICE_TYPE", "");
                ((TDLinkActivity) getActivity()).tabManager.dataCleaner.refreshDemoData(getActivity());
                ((TDLinkActivity) getActivity()).refreshDemoTab();
            }
        };
        demoListener = new View.OnClickListener() {


            public void onClick(View v) {

                ((TDLinkActivity) getActivity()).tabManager.dataCleaner.refreshDemoData(getActivity());
                ((TDLinkActivity) getActivity()).refreshDemoTab();
                PrefsUtils.savePreference(getActivity(), "DEMO_UPDATED_DATE", -1L);
            }
        };

        versionListener = new View.OnClickListener() {

            public void onClick(View v) {
                RelativeLayout relativeLayout = AboutFragment.this.clearDataLayout;
                // Tapping the version text toggles the clear-data panel between visible and
                // invisible.
                relativeLayout.setVisibility(relativeLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        };


    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.setting_about, container, false);

        backButton = (ImageButton) view.findViewById(R.id.btn_back);

        versionText = (TextView) view.findViewById(R.id.tv_version_declare);

        demoSwitch = (Switch) view.findViewById(R.id.sw_demo);
        resetButton = (Button) view.findViewById(R.id.btn_reset);
        demoButton = (Button) view.findViewById(R.id.btn_demo);


        clearDataLayout = (RelativeLayout) view.findViewById(R.id.cleardata_background);

        uuidText = (TextView) view.findViewById(R.id.tv_uuid);

        backButton.setOnClickListener(backListener);
        resetButton.setOnClickListener(resetListener);
        demoButton.setOnClickListener(demoListener);

        versionText.setOnClickListener(versionListener);


        // The stored demo mode, defaulting to false, becomes the baseline that confirmLeave checks
        // against.
        demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);


        // Read version & copyright
        Locale defaultLocale = getActivity().getResources().getConfiguration().locale;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String copyright = String.valueOf(year);
        String copyrightFormat = getActivity().getString(R.string.copyright);
        String versionName = "";
        // If the package lookup fails, versionName stays "" and versionCode stays -1, and both are
        // still passed to the format below.
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default value
        }
        int versionCode = -1;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default value
        }
        String versionDeclareText = String.format(copyrightFormat, new Object[]{
                copyright,
                versionName,
                Integer.valueOf(versionCode)});
        // Html.fromHtml followed by toString drops any markup, so the view receives plain text.
        versionText.setText(Html.fromHtml(versionDeclareText).toString());

        // UUID
        String uuidString = DeviceIdStore.loadOrCreateId(getActivity(), "iFORA_BG_UUID");
        uuidText.setText(String.format("UUID : %s", uuidString));

        // The switch starts out matching demoMode, so confirmLeave sees no change until the user
        // toggles it.
        demoSwitch.setChecked(demoMode);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The prompt is dismissed only when an import is in progress and a dialog was actually
        // shown.
        if (ImportActivity.importInProgress && confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * pending selects the action after the user decides: 1 leaves the About screen, while 2 and 3
     * switch to the tab named by tag. For example, if demoMode is false and the switch is on,
     * demoChanged is true and the prompt appears.
     */
    public void confirmLeave(int pending, Object tag) {
        boolean demoChanged = demoMode != demoSwitch.isChecked();
        if (demoChanged) {
            String message = getString(R.string.saveandleave);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Pending action 1 titles the prompt "about"; any other value titles it with the
            // settings tab string.
            builder.setTitle(pending == 1 ? R.string.about : R.string.tab_setting)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, new AboutSaveYesListener(this, pending, tag));
            builder.setNegativeButton(R.string.cancel, new AboutCancelListener(this));
            builder.setNeutralButton(R.string.no, new AboutNeutralListener(this, pending, tag));
            // The flag is set before the dialog shows, and each of the three button listeners
            // clears it.
            suppressTabChange = true;
            confirmDialog = builder.show();
        } else {
            // With no change, the pending action runs at once, as if "no" had been chosen.
            finishPendingAction(pending, R.string.no, tag);
        }
    }

    /**
     * choice matters only for cases 2 and 3. Any pending value other than 1, 2 or 3 does nothing.
     */
    public final void finishPendingAction(int pending, int choice, Object tag) {
        switch (pending) {
            case 1:
                ActivityProvider.getInstance().finishCurrent();
                return;
            case 2:
            case 3:
                TabHost tabHost = ((TDLinkActivity) getActivity()).tabHost;
                // If the activity has no tab host, nothing happens.
                if (tabHost != null) {
                    // A cancel choice returns to the settings tab instead of moving to the
                    // requested one.
                    if (choice == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                        return;
                    }
                    // The flag stays true for the whole switch, and tag must be non-null here
                    // because toString is called on it.
                    suppressTabChange = true;
                    ActivityProvider.getInstance().finishCurrent();
                    tabHost.setCurrentTabByTag(tag.toString());
                    suppressTabChange = false;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
