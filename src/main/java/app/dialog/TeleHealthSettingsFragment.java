/*
 * Edits the telehealth upload settings: which service to use (picked on the wheel button or typed
 * as a custom URL), the auto-upload switch, plus entry points to registration and manual upload.
 * Values live in preferences. onCreateView loads them into currentSettings and copies them into
 * savedSettings as a baseline. The wheel and keyboard-back listeners write edits into
 * currentSettings, and hasUnsavedChanges compares the two maps. Leaving, registering or switching
 * tabs asks whether to save when they differ, then continues through onDialogAction by a numeric
 * action code. The upload button saves first, then either starts UploadActivity or shows
 * UploadMessageDialog with the reason it cannot.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.date.DateUtils;
import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.date.UiUtils;
import app.db.HealthDao;
import app.plan.AppRepository;
import app.records.RecordDao;
import app.soap.BoundedMemoryCache;
import app.ui.RegisterFragment;
import app.ui.RegisterFragment.RegisterFragmentCallback;
import app.util.ValueMappers;
import network.NetworkUtils;
import app.config.AppConfig;
import app.config.UploadStatus;
import model.LocaleItem;
import app.callback.NavigationCallback;
import app.callback.ResultCallback;

import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.UploadActivity;
import com.cyrobex.ifora.widget.Switch;
import com.cyrobex.ifora.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.ifora.widget.edittext.AEditText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Views, DAOs and the two settings maps are public fields, so nested listeners and other classes
 * can reach them directly.
 */
public class TeleHealthSettingsFragment extends Fragment {
    public TeleHealthWheelButton teleHealthWheel;
    public Switch uploadSwitch;
    public TextView uploadLabel;
    public TextView uploadStatusText;
    public Button registerButton;
    public ImageButton backButton;

    public RecordDao importRecordDao;
    public HealthDao uploadRecordDao;
    public AppRepository siteDao;

    /**
     * Sites offered for the current locale, each with a siteName and url. It is loaded in
     * onCreateView before loadSettings, which iterates it, and the upload and wheel listeners
     * search it by name or URL.
     */
    public List<LocaleItem> bridList;

    /**
     * Edited values keyed by TELEHEALTH_URL, TELEHEALTH_SITE_NAME, AUTO_UPLOAD_SW and
     * IS_CUSTOM_TELEHEALTH_URL, with the two flags stored as the strings "1" or "0".
     */
    public HashMap<String, String> currentSettings;
    /**
     * Baseline copy made by snapshotSettings after loading and after each save. hasUnsavedChanges
     * compares currentSettings against it.
     */
    public HashMap<String, String> savedSettings;

    public SQLiteDatabase database;

    /**
     * Holds the open save-confirmation dialog so showConfirmDialog can dismiss a previous one
     * before showing another.
     */
    public AlertDialog alertDialog;

    /**
     * Created once in onResume with timeoutListener, then handed to each new RegisterFragment as
     * its requestHelper in action 4.
     */
    public BoundedMemoryCache timeoutDialog;
    public RegisterFragment registerFragment;

    /**
     * Pops the parent fragment's child back stack, which returns from the register screen to this
     * one.
     */
    public NavigationCallback registerCallback = new RegisterActions(this) {
        @Override
        public void onBack() {
            TeleHealthSettingsFragment.this.getParentFragment().getChildFragmentManager().popBackStack();
        }
    };

    /**
     * Shows a timeout message during registration; its dialog button can trigger the new-account
     * screen's back handling.
     */
    public ResultCallback timeoutListener = new ConnectionTimeoutListener(this);

    /**
     * Set true whenever a confirm dialog opens, and set around the tab change in onDialogAction.
     */
    public boolean tabSwitching;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.setting_tele_health, container, false);

        // One writable database handle is shared by the site repository and both record DAOs
        // created below.
        database = TdLinkDbHelper.getInstance(getActivity()).getWritableDatabase();
        // Demo mode is read once here for the repository; the upload handler reads it again for
        // its record queries.
        boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
        siteDao = new AppRepository(database, demoMode);
        uploadRecordDao = new HealthDao(database, 0);
        importRecordDao = new RecordDao(database, 0);

        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        teleHealthWheel = (TeleHealthWheelButton)view.findViewById(R.id.preference_tele_health);
        uploadSwitch = (Switch)view.findViewById(R.id.sw_upload);
        uploadLabel = (TextView)view.findViewById(R.id.tv_upload);
        uploadStatusText = (TextView)view.findViewById(R.id.tv_upload_status);
        registerButton = (Button)view.findViewById(R.id.btn_register);

        backButton.setOnClickListener(backClickListener);
        teleHealthWheel.setOnResultListener(wheelResultListener);
        teleHealthWheel.setOnEditTextImeBackListener(imeBackListener);
        uploadLabel.setOnClickListener(uploadClickListener);
        registerButton.setOnClickListener(registerClickListener);


        String savedURL = PrefsUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();

        if (!TextUtils.isEmpty(savedURL)) {
            try {
                String curProtocol = new URL(savedURL).getProtocol();
                String curHostThenPath = new URL(savedURL).getHost() + new URL(savedURL).getPath();

                // A malformed URL, stored or listed, jumps to the catch, which ends the scan and
                // leaves the preference as it was.
                for (String preURL : AppConfig.gatewayUrls) {
                    String preProtocol = new URL(preURL).getProtocol();
                    String preHostThenPath = new URL(preURL).getHost() + new URL(preURL).getPath();


                    boolean isTheSame = curHostThenPath.equals(preHostThenPath);
                    boolean isDifferentProtocols = !curProtocol.equals(preProtocol);

                    if (isTheSame && isDifferentProtocols) {
                        // replace with the URL with corresponding protocol
                        PrefsUtils.savePreference(getActivity(), "TELEHEALTH_URL", preURL);
                        break;
                    }
                }
            } catch (MalformedURLException vExcept) {
                // skip checking
            }
        }

        String s = (String) PrefsUtils.getPreference(getActivity(), "TELEHEALTH_URL", "");


        // Must run before loadSettings, which looks the stored URL up in this list to find a
        // display name.
        bridList = siteDao.getAvailableLocales(getActivity());

        // Initialize settings and buttons
        loadSettings();
        // The freshly loaded values become the baseline, so nothing counts as unsaved until the
        // user edits.
        snapshotSettings();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The time is stored as a Long in milliseconds; it is read back through toString and
        // parsed, with 0 as the default.
        long timevalue = Long.valueOf(PrefsUtils.getPreference(getActivity(), "LAST_UPLOAD_TIME",
                Long.valueOf(0)).toString()).longValue();

        Calendar calForUploadTimeDialog = Calendar.getInstance();
        // A value of 0 means no upload attempt is recorded, so the "no upload records" text is
        // shown instead of a date.
        if (timevalue != 0L) {
            calForUploadTimeDialog.setTimeInMillis(timevalue);
            uploadStatusText.setText(getActivity().getResources()
                    .getString(R.string.last_upload_time) + " "
                    + DateUtils.formatDate(
                            getActivity(), getActivity().getResources().getConfiguration().locale,
                            calForUploadTimeDialog.getTime(), true, false));
        } else {
            uploadStatusText.setText(getActivity().getResources().getString(R.string.no_upload_records));
        }

        //initialize the timeout dialog
        if (timeoutDialog == null) {
            timeoutDialog =  new BoundedMemoryCache(getActivity(), timeoutListener, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the wheel's own dialog when the fragment pauses.
        if (teleHealthWheel.dialog != null) {
            teleHealthWheel.dialog.dismiss();
        }

        // The confirm dialog is dismissed on pause only while ImportActivity reports an import in
        // progress.
        if (ImportActivity.importInProgress && alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Runs action (1 back, 2 or 3 tab switch, 4 register) after asking to save when there are
     * unsaved changes. With none, it first closes an open register or new-account screen, then
     * proceeds as if the user answered no.
     */
    public void confirmLeave(final int action, final Object parameter) {
        if (hasUnsavedChanges()) {
            showConfirmDialog(action, getString(R.string.saveandleave), parameter);
        } else {
            // NO unsaved settings changes, do NOT show save changes pop-up.

            // the user has go to sign up or sign in page from setting, and click on "< back" button on the top, need close the
            // register Fragment and go back to setting when there is no unsaved information changes.
            if (registerFragment != null) {
                // If the register screen itself is showing, pop it. If instead its new-account
                // screen is showing, run that screen's back callback first, then pop.
                if (registerFragment.isAdded()) {
                    registerCallback.onBack();
                } else if (registerFragment.newAccountFragment != null && registerFragment.newAccountFragment.isAdded()) {
                    ((RegisterFragmentCallback) registerFragment.fragmentCallback).onBack();
                    registerCallback.onBack();
                }
            }
            // Passing R.string.no as the button means "continue without saving"; only
            // R.string.cancel changes the path in onDialogAction.
            onDialogAction(action, R.string.no, parameter);
        }
    }

    public View.OnClickListener backClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view){
            // Action 1 pops back out of the settings screen, confirming unsaved changes first.
            confirmLeave(1, null);
        }
    };


    public View.OnClickListener uploadClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view){
            // While the custom URL field still has focus, its text is pushed into currentSettings
            // as if the keyboard had been closed, so the typed URL is saved below.
            if (teleHealthWheel.isFocused()) imeBackListener.onImeBack(teleHealthWheel, teleHealthWheel.getText().toString());
           // save any possible changes if there are changes in the url provided by the user

            String savedURLStr = savedSettings.get("TELEHEALTH_URL");
            String currentSiteName = teleHealthWheel.getText().toString();
            long timeStampReSetter = Long.valueOf(PrefsUtils.getPreference(getActivity(), "LAST_UPLOAD_TIME", Long.valueOf(0)).toString()).longValue();
            String nameOfSavedURL = "";
           // Finds the display name of the saved URL in bridList by case-insensitive URL match. It
           // stays empty when the saved URL is custom or unlisted.
           for (LocaleItem s: bridList){
                   if (savedURLStr.equalsIgnoreCase(s.url)){
                       nameOfSavedURL = s.siteName;
                   break;
               }
           }

            // Switching to a different site than the one saved, or having no known name for the
            // saved URL, resets the last upload time to 0, so the status shows no uploads for the
            // new target.
            if ( nameOfSavedURL.length() == 0 || !nameOfSavedURL.equalsIgnoreCase(currentSiteName)){
                if (timeStampReSetter != 0) {
                    // 0 is used to tell that there exists no unsuccessful/successful data upload attempts
                PrefsUtils.savePreference(getActivity(), "LAST_UPLOAD_TIME", Long.valueOf(0));}
            }
                // The auto-upload state must be copied into currentSettings before saveSettings
                // writes it, and this call does that as a side effect.
                hasUnsavedChanges(); // copies the auto-upload switch into currentSettings
                saveSettings();

                UploadStatus recordStatus = UploadStatus.NoError;

                String message = "";
                // Checks run in this order: network, then an empty URL, then pending records, then
                // URL format. The first failure sets the message, and an empty message means
                // upload can start.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    recordStatus = UploadStatus.NoInternet;
                    message = getActivity().getString(R.string.connet_to_internet);
                } else {
                    String url = currentSettings.get("TELEHEALTH_URL");
                    if (TextUtils.isEmpty(url.trim())) {
                        recordStatus = UploadStatus.UnknownURL;
                        message = getActivity().getString(R.string.upload_message_url_is_empty);
                    } else {
                        boolean demoModeOn = ValueMappers.convertBoolean(getActivity(),
                                "DEMO_MODE", Boolean.FALSE);

                        // Phase one records come from queryRecordRows with the argument "1"; phase
                        // two records come from getPhaseTwoDiaries. Both respect demo mode.
                        List phaseOneRecordNeedToBeUploaded = uploadRecordDao.queryRecordRows(String
                                .valueOf(1), demoModeOn);
                        List phaseTwoRecordNeedToBeUploaded = importRecordDao.getPhaseTwoDiaries(
                                demoModeOn);
                        // Both results are cast to ArrayList, so the DAOs must return that type.
                        // The URL format is checked only when there is something to upload.
                        if (((ArrayList) phaseOneRecordNeedToBeUploaded).size() != 0 || ((ArrayList) phaseTwoRecordNeedToBeUploaded)
                                .size() != 0) {
                            if (!isUrlFormatValid(url)) {
                                recordStatus = UploadStatus.InvalidURL;
                                message = getActivity().getString(R.string.upload_message_url_error);
                            }
                        } else {
                            recordStatus = UploadStatus.NoUploadRecord;
                            message = getActivity().getString(R.string.upload_message_no_record_to_upload);
                        }

                    }
                }

                if (TextUtils.isEmpty(message)) {
                    Intent intent = new Intent(getActivity(), UploadActivity.class);
                    // Starts UploadActivity as a new task, or brings an existing instance to the
                    // front.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    getActivity().startActivity(intent);
                } else {
                    // The dialog is shown in the child manager of the fragment tagged
                    // FRAGMENT_SETTING, which must exist or this call throws.
                    androidx.fragment.app.FragmentManager tag = getActivity().getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager();

                    UploadMessageDialog dialogFrag = new UploadMessageDialog();
                    Bundle args = new Bundle();
                    args.putSerializable("MESSAGE", message);
                    dialogFrag.setArguments(args);
                    dialogFrag.show(tag, "FRAGMENT_ALERT_DIALOG");
                }
            }
    };


    public View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a network connection, registration is refused with a message and no settings
            // are touched.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                UiUtils.showMessageDialogRes(getActivity(), R.string.registeration, R.string.connet_to_internet, false, null);
            } else {
                // Action 4 stores the current URL and site name as temporary preferences and opens
                // RegisterFragment, asking to save first when something changed.
                if (hasUnsavedChanges()) {
                    showConfirmDialog(4, getString(R.string.saveandleave),null);
                } else {
                    onDialogAction(4, R.string.no, null);
                }
            }
        }
    };

    /**
     * Timeout callback that keeps a reference to the fragment so its dialog click can reach the
     * register screens.
     */
    public class ConnectionTimeoutListener implements ResultCallback {
        public final TeleHealthSettingsFragment owner;

        public ConnectionTimeoutListener(TeleHealthSettingsFragment teleHealthSettingsFragment){
            owner = teleHealthSettingsFragment;
        }

        public class TimeoutDialogClickListener implements android.content.DialogInterface.OnClickListener {

            private final ConnectionTimeoutListener owner;

            public TimeoutDialogClickListener(ConnectionTimeoutListener connectionTimeoutListener) {
                owner = connectionTimeoutListener;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // registerFragment must be set (it is assigned in action 4) before this button is
                // clicked, since it is dereferenced without a check.
                if (owner.owner.registerFragment.newAccountFragment != null) {
                    // Invokes the new-account screen's back click on its own back button, closing
                    // it after the timeout message.
                    owner.owner.registerFragment.newAccountFragment.onBackClick.onClick(owner.owner.registerFragment.newAccountFragment.backButton);
                }
            }
        }

        @Override
        public void onTimeout() {
            // Shown without cancel handling (the false argument), with TimeoutDialogClickListener
            // attached to the button.
            UiUtils.showMessageDialogRes(owner.getActivity(), R.string.registeration, R.string.upload_message_connection_timeout, false,
                    new TimeoutDialogClickListener(this));
        }
    }


        /**
         * Applies a choice from the wheel: either the "other" entry, which switches to typing a
         * custom URL, or a named site, whose URL is looked up in bridList.
         */
        public TeleHealthWheelButton.ResultListener wheelResultListener = new TeleHealthWheelButton.ResultListener() {
            public void onResult(TeleHealthWheelButton button, String s) {
                if (button != null && s != null) {
                    // Choosing "other" disables the auto-upload switch, makes the wheel editable
                    // and hides registration. The stored settings change only when the keyboard is
                    // later closed through imeBackListener.
                    if (s.equals(getActivity().getResources().getString(R.string.tele_health_service_list_other))) {
                        uploadSwitch.setEnabled(false);
                        button.setFocusable(true);
                        button.setFocusableInTouchMode(true);
                        // Text is cleared only when the current setting is not custom, so a
                        // previously typed custom URL stays in the field for editing.
                        if (currentSettings.get("IS_CUSTOM_TELEHEALTH_URL") == "0") {
                            button.setText("");
                        }
                        registerButton.setVisibility(View.INVISIBLE);
                        // After 200 ms, a synthetic touch down (action 0) and up (action 1) at
                        // (0,0) are sent to the wheel, acting like a tap that starts text entry.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                teleHealthWheel.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(), 0, 0.0f, 0.0f, 0));
                                teleHealthWheel.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(), 1, 0.0f, 0.0f, 0));
                            }
                        }, 200);
                        return;
                    }
                    teleHealthWheel.setText(s);
                    // Lowercases s and replaces it with the URL of the site whose name matches. If
                    // no site matches, s stays the lowercased name; for example "Foo" is stored as
                    // "foo".
                    for (LocaleItem site : bridList) {
                        s = s.toLowerCase(Locale.US);
                        if (s.equals(site.siteName.toLowerCase(Locale.US))) {
                            s = site.url;
                            break;
                        }
                    }
                    currentSettings.put("TELEHEALTH_URL", s);
                    currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", "0");
                    // The site name is first matched from the button text against
                    // AppConfig.siteNames. Failing that, the URL is matched against
                    // AppConfig.gatewayUrls to pick the site name at the same index.
                    String siteNameByBtnText = findSiteName(button.getText().toString());
                    if (TextUtils.isEmpty(siteNameByBtnText))
                        siteNameByBtnText = findSiteNameForAlias(s);
                    currentSettings.put("TELEHEALTH_SITE_NAME", siteNameByBtnText);
                    // Auto-upload can be switched only while a site or URL is shown.
                    uploadSwitch.setEnabled(teleHealthWheel.getText().length() > 0 ? true : false);
                    // The register button is offered only for the sites at indexes 8 and 4 of
                    // AppConfig.siteNames. loadSettings and imeBackListener apply the same rule.
                    if (siteNameByBtnText.equalsIgnoreCase((String) AppConfig.siteNames[8])
                            || siteNameByBtnText.equalsIgnoreCase((String) AppConfig.siteNames[4])) {
                        registerButton.setVisibility(View.VISIBLE);
                    } else {
                        registerButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };


        /**
         * Commits a typed custom URL when the keyboard's back action fires. The field is locked
         * again, the text is stored with the custom flag "1", and a site name is resolved the same
         * way as for wheel choices.
         */
        public AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
            @Override
            public void onImeBack(AEditText aEditText, String s) {
                aEditText.setFocusable(false);
                aEditText.setFocusableInTouchMode(false);
                // Hides or toggles the keyboard for the field; the 4 is passed through to UiUtils
                // unchanged.
                UiUtils.toggleKeyboard(getActivity(), aEditText, 4);
                String s1 = aEditText.getText().toString();
                currentSettings.put("TELEHEALTH_URL", s1);
                currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", "1");
                String siteNameByUrl = findSiteName(s1);
                if (TextUtils.isEmpty(siteNameByUrl))
                    siteNameByUrl = findSiteNameForAlias(s1);
                currentSettings.put("TELEHEALTH_SITE_NAME", siteNameByUrl);
                // With an empty URL, auto-upload is forced off in both currentSettings and the
                // switch, and the switch ends up disabled.
                if (s1.length() > 0) {
                    uploadSwitch.setEnabled(true);
                } else {
                    currentSettings.put("AUTO_UPLOAD_SW", "0");
                    uploadSwitch.setEnabled(true);
                    uploadSwitch.setChecked(false);
                    uploadSwitch.setEnabled(false);
                }
                if (siteNameByUrl.equalsIgnoreCase((String) AppConfig.siteNames[8])
                        || siteNameByUrl.equalsIgnoreCase((String) AppConfig.siteNames[4])) {
                    registerButton.setVisibility(View.VISIBLE);
                } else {
                    registerButton.setVisibility(View.INVISIBLE);
                }
            }
        };

    /**
     * Offers three answers: yes (save, then run the action), cancel, and no (run the action
     * without saving), each handled by its own listener class.
     */
    public final void showConfirmDialog(final int action, String message, final Object parameter) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Leaving the screen (action 1) uses the telehealth title; tab switches and registration
        // use the settings tab title.
        builder
                .setTitle(action == 1 ? R.string.preference_title_telehealth_service : R.string.tab_setting)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new TabSaveYesListener(this, action, parameter));
        builder.setNegativeButton(R.string.cancel, new PendingClearListener(this));
        builder.setNeutralButton(R.string.no, new ConfirmNegativeListener(this, action, parameter));

        // Set before the dialog shows.
        tabSwitching = true;
        alertDialog = builder.show();
    }

    /**
     * Performs the follow-up of confirmLeave or the register button. which is the button resource
     * id chosen, and parameters is the destination tab tag for actions 2 and 3.
     */
    public final void onDialogAction(int action, int which, Object parameters) {
        // action: the action user want to take after setting.
        // parameters: the destination or the page name need to check and see what tab need to be on foucus
        switch (action) {
            case 1:
                // Back: pop the parent's child back stack, leaving this settings screen.
                this.getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case 2:
            case 3:
                TabHost tabHost = ((TDLinkActivity) this.getActivity()).tabHost;

                if (tabHost != null) {
                    // Cancel keeps the user on the settings tab. Any other answer pops this screen
                    // and selects the tab whose tag is parameters, so parameters must be non-null
                    // there.
                    if (which == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        tabSwitching = true;
                        this.getParentFragment().getChildFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(parameters.toString());
                        tabSwitching = false;
                    }
                }
                break;
            case 4:
                // The register screen receives the chosen URL and site name through temporary
                // preferences, not the saved ones, so it uses the on-screen choice even when the
                // user declined to save.
                PrefsUtils.savePreference(getActivity(), "TEMP_TELEHEALTH_URL", currentSettings.get("TELEHEALTH_URL"));
                PrefsUtils.savePreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", currentSettings.get("TELEHEALTH_SITE_NAME"));

                RegisterFragment fragment = new RegisterFragment();
                fragment.navigationCallback = registerCallback;
                fragment.requestHelper = this.timeoutDialog;
                registerFragment = fragment;
                // Replaces the parent's fragment_stack container and adds the change to the back
                // stack, so registerCallback.onBack can pop back here.
                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_stack, registerFragment, ("RegisterFragment"));
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack((String) null);
                fragmentTransaction.commit();
                break;
            default:
        }
    }


    /**
     * Builds currentSettings from preferences and sets up the widgets. bridList must already be
     * loaded and the views bound.
     */
    public final void loadSettings() {
        currentSettings = new HashMap();
        String url = PrefsUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String siteName = PrefsUtils.getPreference(getActivity(), "TELEHEALTH_SITE_NAME", "").toString();
        // The custom flag is read through ValueMappers, while auto-upload is parsed from the
        // preference's string form; both default to false.
        boolean isCustomTeleHealthURL = ValueMappers.convertBoolean(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", Boolean.valueOf(false));
        boolean isAutoUploadOn = Boolean.valueOf(PrefsUtils.getPreference(getActivity(), "AUTO_UPLOAD_SW", Boolean.valueOf(false)).toString()).booleanValue();
        currentSettings.put("TELEHEALTH_URL", url);
        currentSettings.put("TELEHEALTH_SITE_NAME", siteName);
        String switchValue = isCustomTeleHealthURL ? "1" : "0";


        currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", switchValue);
        switchValue = isAutoUploadOn ? "1" : "0";
        currentSettings.put("AUTO_UPLOAD_SW", switchValue);
        uploadSwitch.setChecked(isAutoUploadOn);
        // Display order: a custom URL is shown as typed. Otherwise a stored site name is shown,
        // and failing that, the bridList name whose URL matches case-insensitively. With no match
        // the wheel keeps its existing text.
        if (isCustomTeleHealthURL) {
            if (!TextUtils.isEmpty(url)) {
                teleHealthWheel.setText(url);
            }
        } else if (TextUtils.isEmpty(siteName)) {
            for (LocaleItem sbrid : bridList) {
                if (url.toLowerCase(Locale.US).equals(sbrid.url.toLowerCase(Locale.US))) {
                    teleHealthWheel.setText((String) sbrid.siteName);
                    break;
                }
            }
        } else {
            teleHealthWheel.setText(siteName);
        }
        // The switch is enabled only when the wheel shows some text.
        uploadSwitch.setEnabled(teleHealthWheel.getText().length() > 0 ? true : false);
        if (siteName.equalsIgnoreCase((String) AppConfig.siteNames[8])
                || siteName.equalsIgnoreCase((String) AppConfig.siteNames[4])) {
            registerButton.setVisibility(View.VISIBLE);
        } else {
            registerButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes currentSettings to preferences and refreshes the baseline. A changed URL or site name
     * also resets LAST_UPLOAD_TIME to 0, so onResume shows no upload records.
     */
    public void saveSettings() {
        String currentValue = currentSettings.get("TELEHEALTH_URL").toString();
        String savedValue = savedSettings.get("TELEHEALTH_URL").toString();



        long timestamp = 0;
        if (currentValue != savedValue) {
            PrefsUtils.savePreference(getActivity(), "LAST_UPLOAD_TIME",
                    Long.valueOf(timestamp));
            PrefsUtils.savePreference(getActivity(), "TELEHEALTH_URL",
                    currentSettings.get("TELEHEALTH_URL").toString());
        }

        currentValue = this.currentSettings.get("TELEHEALTH_SITE_NAME").toString();
        savedValue = this.savedSettings.get("TELEHEALTH_SITE_NAME").toString();
        if (currentValue != savedValue) {
            PrefsUtils.savePreference(getActivity(), "LAST_UPLOAD_TIME", timestamp);
            PrefsUtils.savePreference(getActivity(), "TELEHEALTH_SITE_NAME", currentSettings.get("TELEHEALTH_SITE_NAME").toString());
        }
        // Flags are kept as "1" or "0" strings in the map but stored in preferences as Booleans.
        boolean isOn = "1" == this.currentSettings.get("AUTO_UPLOAD_SW");

        PrefsUtils.savePreference(getActivity(), "AUTO_UPLOAD_SW", Boolean.valueOf(isOn));
        isOn = "1" == this.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL").toString();
        PrefsUtils.savePreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", Boolean.valueOf(isOn));
        // Makes the values just written the new baseline, so hasUnsavedChanges reports false until
        // the next edit.
        this.snapshotSettings();
    }

    /**
     * Copies the four setting keys from currentSettings into a new map. When currentSettings is
     * null, savedSettings becomes null too.
     */
    public final void snapshotSettings() {
        if (this.currentSettings != null) {
            this.savedSettings = new HashMap();
            this.savedSettings.put("TELEHEALTH_URL", this.currentSettings.get("TELEHEALTH_URL"));
            this.savedSettings.put("TELEHEALTH_SITE_NAME", this.currentSettings.get("TELEHEALTH_SITE_NAME"));
            this.savedSettings.put("AUTO_UPLOAD_SW", this.currentSettings.get("AUTO_UPLOAD_SW"));
            this.savedSettings.put("IS_CUSTOM_TELEHEALTH_URL", this.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL"));
        } else {
            this.savedSettings = null;
        }

    }

    /**
     * Returns true at the first key that differs from the baseline: URL, then site name, then
     * auto-upload, then custom flag. It also updates currentSettings from the widgets, so callers
     * rely on it to sync before saveSettings.
     */
    public boolean hasUnsavedChanges() {
        // In custom mode the wheel's current text is authoritative, so a URL typed but not yet
        // committed still counts as a change.
        if (this.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL")=="1") {
            if (!this.currentSettings.get("TELEHEALTH_URL").equals(this.teleHealthWheel.getText().toString())) {
                this.currentSettings.put("TELEHEALTH_URL", this.teleHealthWheel.getText().toString());
            }

        }
          boolean autoUploadOn = this.uploadSwitch.isChecked();
          String switchValue = autoUploadOn ?"1" : "0";
          this.currentSettings.put("AUTO_UPLOAD_SW", switchValue);

        if (this.currentSettings != null) {
            // TextUtils.equals compares contents and treats two nulls as equal.
            if (!TextUtils.equals(this.savedSettings.get("TELEHEALTH_URL"), this.currentSettings.get("TELEHEALTH_URL"))) {
                return true;
            }

            if (!TextUtils.equals(this.savedSettings.get("TELEHEALTH_SITE_NAME"), this.currentSettings.get("TELEHEALTH_SITE_NAME"))) {
                return true;
            }

            autoUploadOn = this.uploadSwitch.isChecked();
            switchValue = autoUploadOn ?"1" : "0";
            this.currentSettings.put("AUTO_UPLOAD_SW", switchValue);
        

            if (this.savedSettings.get("AUTO_UPLOAD_SW") != this.currentSettings.get("AUTO_UPLOAD_SW")) {
                return true;
            }

            if (this.savedSettings.get("IS_CUSTOM_TELEHEALTH_URL") != this.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL")) {
                return true;
            }
        }else{
            if (this.savedSettings != null) {

                return true;
            }
        }
        return false;
    }

    /**
     * Despite the parameter name, the input is matched case-insensitively against
     * AppConfig.siteNames, and the canonical spelling is returned; empty input or no match gives
     * "".
     */
    public String findSiteName(String siteUrl) {
        if (!TextUtils.isEmpty(siteUrl)) {

            for (int i = 0; i < AppConfig.siteNames.length; i++) {
                if (siteUrl.equalsIgnoreCase(AppConfig.siteNames[i])) {
                    return AppConfig.siteNames[i];
                }
            }
        }


        return "";
    }

    /**
     * Matches the input case-insensitively against AppConfig.gatewayUrls and returns the siteNames
     * entry at the same index. For example, a match at index 2 returns siteNames[2]. Empty input
     * or no match gives "".
     */
    public String findSiteNameForAlias(String siteUrlAliasName) {
        if (!TextUtils.isEmpty(siteUrlAliasName)) {

            for (int i = 0; i < AppConfig.gatewayUrls.length; i++) {
                if (siteUrlAliasName.equalsIgnoreCase(AppConfig.gatewayUrls[i])) {
                    return AppConfig.siteNames[i];
                }
            }
        }
        return "";
    }

    /**
     * An empty URL is invalid; otherwise it must fully match Android's Patterns.WEB_URL.
     */
    private boolean isUrlFormatValid(String url) {
        return url.length() == 0 || !Patterns.WEB_URL.matcher(url).matches() ? false : true;

    }


    /**
     * Dialog fragment that shows a single upload message under the data upload title.
     */
    public static class UploadMessageDialog extends androidx.fragment.app.DialogFragment {
        public String message;

        public UploadMessageDialog() {
        }

        @Override
        public void onCreate(Bundle savedStata) {
            super.onCreate(savedStata);
            // The message comes from the MESSAGE argument, so the fragment must be created with
            // arguments set, as the upload handler does.
            this.message = this.getArguments().getString("MESSAGE");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    this.getActivity());
            builder.setTitle(R.string.data_upload).setMessage(this.message)
                    .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            return builder.create();
        }
    }
}
