/*
 * Registration form for a username, password and meter serial number. onCreateView fills the
 * fields from saved preferences, taking the serial from the latest stored meter record unless a
 * METER preference overrides it, and seeds authParams, which snapshotValues copies into
 * cacheAuthParams. The text watcher keeps authParams in step with edits. On register, after
 * network and field checks, changed values are saved, read back from preferences and built into an
 * XML request that is sent through DataInterchangeTask, but only when a temporary telehealth URL
 * is stored. navigationCallback is cast to RegisterActions wherever it is used, and requestHelper
 * is read but never assigned in this class.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.soap.BoundedMemoryCache;
import app.soap.DataInterchangeTask;
import app.soap.DataRequestBuilder;
import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.date.UiUtils;
import app.db.MeterDataSource;
import app.dialog.RegisterActions;
import app.plan.RecordStore;
import app.util.ValueMappers;

import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.widget.edittext.AEditText;

import java.util.HashMap;

import network.NetworkUtils;
import app.config.AppConfig;
import model.MeterRecord;
import app.callback.FragmentCallback;
import app.callback.NavigationCallback;
import app.callback.TextWatcherExtended;

public class RegisterFragment extends Fragment {

    /** 註冊參數 - 使用者名稱編輯框 */
    public AEditText usernameField;

    /** 註冊參數 - 密碼編輯框 */
    public AEditText passwordField;

    /** 註冊參數 - 儀器序號編輯框 */
    public AEditText meterField;

    /** 新創建帳號連結 */
    public TextView newAccountLink;

    /** 註冊按鈕 */
    public Button registerButton;

    /** 返回按鈕 */
    public ImageButton backButton;

    /** 註冊回呼 */
    public NavigationCallback navigationCallback;

    /** 請求伺服器幫助類*/
    public BoundedMemoryCache requestHelper;

    /** 註冊參數 */
    public HashMap<String, String> authParams;

    /** 註冊參數 - 暫存 */
    public HashMap<String, String> cacheAuthParams;

    /** 新創建帳號頁面 */
    public NewAccountFragment newAccountFragment;

    /** 回呼 */
    public FragmentCallback fragmentCallback = new RegisterFragmentCallback() {
        @Override
        public void onComplete() {
            // Pops the parent's child back stack, removing the new-account page that
            // newAccountClickListener pushed; with no network it then also leaves through onBack.
            getParentFragment().getChildFragmentManager().popBackStack();

            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ((RegisterActions)navigationCallback).onBack();
            }
        }
    };

    /** 資料儲存服務 */
    public RecordStore dao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same DEMO_MODE flag DbFragment passes to its repositories.
        boolean ismetric = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", false);
        SQLiteDatabase writableDb = TdLinkDbHelper.getInstance(getActivity()).getWritableDatabase();
        this.dao = new RecordStore(writableDb, ismetric, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(com.cyrobex.ifora.R.layout.register, container, false);

        newAccountLink = view.findViewById(com.cyrobex.ifora.R.id.tv_new);
        backButton = view.findViewById(com.cyrobex.ifora.R.id.btn_back);
        usernameField = view.findViewById(com.cyrobex.ifora.R.id.et_username);
        passwordField = view.findViewById(com.cyrobex.ifora.R.id.et_password);
        meterField = view.findViewById(com.cyrobex.ifora.R.id.et_meter);
        registerButton = view.findViewById(com.cyrobex.ifora.R.id.btn_register);

        backButton.setOnClickListener(backClickListener);
        usernameField.setOnEditTextImeBackListener(imeBackListener);
        passwordField.setOnEditTextImeBackListener(imeBackListener);
        meterField.setOnEditTextImeBackListener(imeBackListener);
        usernameField.setTextWatcherExtendedListener(textWatcherListener);
        passwordField.setTextWatcherExtendedListener(textWatcherListener);
        meterField.setTextWatcherExtendedListener(textWatcherListener);
        registerButton.setOnClickListener(registerClickListener);
        newAccountLink.setOnClickListener(newAccountClickListener);

        authParams = new HashMap<>();
        String meter = "";
        // A null result means no meter is stored, and meter stays empty.
        MeterRecord latestMeter = ((MeterDataSource) dao.cacheA).getLatestMeter("");

        if (latestMeter != null) {
            meter = latestMeter.serialNumber;
        }

        // A non-empty METER preference takes priority over the serial of the stored meter record.
        String customMeter = PrefsUtils.getPreference(getActivity(), "METER", "").toString(); // 使用自訂Meter值
        if (!TextUtils.isEmpty(customMeter)) {
            meter = customMeter;
        }

        // 取得儲存的使用者帳號密碼資料
        String username = PrefsUtils.getPreference(getActivity(), "USERNAME", "").toString();
        String password = PrefsUtils.getPreference(getActivity(), "PASSWORD", "").toString();

        // Empty saved values leave the fields as inflated.
        if (!TextUtils.isEmpty(username)) {
            usernameField.setText(username);
        }

        if (!TextUtils.isEmpty(password)) {
            passwordField.setText(password);
        }

        if (!TextUtils.isEmpty(meter)) {
            meterField.setText(meter);
        }

        // Empty strings rather than nulls are stored, so authParams always holds all three keys.
        authParams.put("USERNAME", username);
        authParams.put("PASSWORD", password);
        authParams.put("METER", meter);

        // Takes the baseline that the register click compares against to decide whether anything
        // was edited.
        snapshotValues();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The date picker lives in the parent's child manager, so it is dismissed there.
        UiUtils.dismissFragmentByTag(getParentFragment().getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
        boolean b2 = ImportActivity.importInProgress;
    }

    /**
     * 密碼輸入框軟鍵盤後退按鈕監聽.
     */
    public AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText editText, String text) {
            // Leaving the keyboard with back only drops focus; the text stays as typed.
            editText.clearFocus();
        }
    };

    /**
     * 註冊按鈕點擊監聽.
     */
    public View.OnClickListener registerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // With no network a dialog is shown, and confirming it navigates back instead of
            // registering.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) { // 未連上網路
                UiUtils.showMessageDialogRes(getActivity(), com.cyrobex.ifora.R.string.registeration,
                        com.cyrobex.ifora.R.string.connet_to_internet, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((RegisterActions)navigationCallback).onBack();
                            }
                        });
            }
            else {
                // Focus is cleared from each field before the values are read.
                if (usernameField.isFocused()) {
                    usernameField.clearFocus();
                }

                if (passwordField.isFocused()) {
                    passwordField.clearFocus();
                }

                if (meterField.isFocused()) {
                    meterField.clearFocus();
                }

                // 0 means a valid serial, -1 empty or not 16 characters, -2 sixteen zeros.
                int status = validateSerialNo(meterField.getText());

                // Username and password must be non-empty and the serial valid; otherwise the else
                // branch shows an error.
                if (usernameField.getText().length() != 0 && passwordField.getText().length() != 0 && status >= 0) {

                    // Compares each of the three values with the last snapshot; a single
                    // difference is enough to count as a change.
                    boolean isAuthChange = authParams != null ? !cacheAuthParams.get("USERNAME").equals(authParams.get("USERNAME")) || !cacheAuthParams.get("PASSWORD").equals(authParams.get("PASSWORD")) || !cacheAuthParams.get("METER").equals(authParams.get("METER")) : cacheAuthParams != null;

                    // 註冊資料有變更時重新儲存
                    if (isAuthChange) {
                        // All three values are saved together, then the snapshot is retaken so a
                        // repeat click with no edits sees no change.
                        PrefsUtils.savePreference(getActivity(), "USERNAME", authParams.get("USERNAME"));
                        PrefsUtils.savePreference(getActivity(), "PASSWORD", authParams.get("PASSWORD"));
                        PrefsUtils.savePreference(getActivity(), "METER", authParams.get("METER"));

                        snapshotValues();
                        snapshotValues();
                    }

                    // The request uses the values read back from preferences, not the field text.
                    String username = PrefsUtils.getPreference(getActivity(), "USERNAME", "").toString();
                    String password = PrefsUtils.getPreference(getActivity(), "PASSWORD", "").toString();
                    String meter = PrefsUtils.getPreference(getActivity(), "METER", "").toString();
                    // The first four characters of the serial become the meter type, so
                    // "4279123456789012" gives "4279" and MeterType TD4279.
                    String subMeter = meter.substring(0, 4);

                    RegisterActions registerActions = (RegisterActions)navigationCallback;
                    String tempUrl = PrefsUtils.getPreference(registerActions.owner.getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
                    String tempSiteName = PrefsUtils.getPreference(registerActions.owner.getActivity(), "TEMP_TELEHEALTH_SITE_NAME", "").toString();

                    boolean matchesSite3 = false;
                    boolean matchesSite4 = false;
                    // With no temporary URL stored the click ends here and nothing is sent.
                    if (!TextUtils.isEmpty(tempUrl)) {
                        String account = "site_account_default";
                        String pwd = "PASSWORD_PLACEHOLDER_DEFAULT";

                        // The stored site name is compared case-insensitively with entries 3 and 4
                        // of AppConfig.siteNames; a match picks that site's account and sets its
                        // flag, otherwise the default account is used with both flags false.
                        if (tempSiteName.equalsIgnoreCase(AppConfig.siteNames[3])) {
                            matchesSite3 = true;
                            account = "site_account_a";
                            pwd = "PASSWORD_PLACEHOLDER_A";
                        } else if (tempSiteName.equalsIgnoreCase(AppConfig.siteNames[4])) {
                            matchesSite4 = true;
                            account = "site_account_b";
                            pwd = "PASSWORD_PLACEHOLDER_B";
                        }

                        String pid = "<CaseMeterData PID=\"%s\">";
                        // User-supplied text is HTML-encoded before being placed in the XML, both
                        // here and for the meter values.
                        pid = String.format(pid, TextUtils.htmlEncode(username));
                        String meterInfo = "<Meter><MeterType>TD%s</MeterType><MeterExID>1</MeterExID><MeterID>%s</MeterID><GatewayID>1122334455667788</GatewayID></Meter>";
                        meterInfo = String.format(meterInfo, TextUtils.htmlEncode(subMeter), TextUtils.htmlEncode(meter));
                        String aCase = "<ACase>%s</ACase>";
                        // Nesting ends up as AddNewData holding Account, Password and ACase, which
                        // wraps CaseMeterData with its PID and the Meter element.
                        aCase = String.format(aCase, pid + meterInfo + "</CaseMeterData>");
                        String addNewData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><AddNewData><Account>%s</Account><Password>%s</Password>%s</AddNewData>";
                        addNewData = String.format(addNewData, account, pwd, aCase);
                        // The same "A0002" name and the two site flags are passed again to the
                        // task below.
                        String param = new DataRequestBuilder("APP_ID_PLACEHOLDER", "APP_SECRET_PLACEHOLDER", "A0002", addNewData, matchesSite3, matchesSite4).build();

                        BoundedMemoryCache ownerHelper = requestHelper;
                        // The task's context comes from the request helper rather than from this
                        // fragment.
                        Context context = (Context) ownerHelper.context;
                        String text1 = "ID_DATA_INTER_CHANGE";
                        String text2 = "DataInterchange";
                        String targetName = "A0002";

                        new DataInterchangeTask(context, text1, text2, targetName, param, ownerHelper, matchesSite3, matchesSite4).execute(new String[0]);
                    }
                } else {
                    // Status -2 gets the serial error; every other failure, an empty field or -1,
                    // gets the fill-field error.
                    int messageRes = (status == -2) ? com.cyrobex.ifora.R.string.callwebservice_serial_error : com.cyrobex.ifora.R.string.callwebservice_fill_field_error;
                    UiUtils.showMessageDialogRes(getActivity(), com.cyrobex.ifora.R.string.registeration, messageRes, false, null);
                }
            }
        }

        // Examples: "" and "123" give -1, sixteen zeros give -2, "4279123456789012" gives 0.
        private int validateSerialNo(CharSequence charSequence) {
            // 序號為空或長度不是16碼
            if (TextUtils.isEmpty(charSequence)) {
                return -1;
            } else if (charSequence.length() != 16) {
                return -1;
            }

            // Reached only for strings of exactly 16 characters.
            if (charSequence.toString().equals("0000000000000000")) {
                return -2;
            }

            return 0;
        }
    };

    /**
     * 返回按鈕點擊監聽器.
     */
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((RegisterActions)navigationCallback).onBack();
        }
    };

    /**
     * 建立新帳號按鈕點擊監聽.
     */
    public View.OnClickListener newAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) { // 未連上網路
                UiUtils.showMessageDialogRes(getActivity(), com.cyrobex.ifora.R.string.registeration,
                        com.cyrobex.ifora.R.string.connet_to_internet, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((RegisterActions)navigationCallback).onBack();
                            }
                        });
            }
            else {
                // The new page gets fragmentCallback, so when it finishes, onComplete pops it off
                // the back stack again.
                FragmentCallback callback = fragmentCallback;
                BoundedMemoryCache requestHelper = RegisterFragment.this.requestHelper;
                Fragment newFragment = newAccountFragment = new NewAccountFragment();

                NewAccountFragment newAccountFragment = (NewAccountFragment)newFragment;
                newAccountFragment.navigationCallback = callback;
                newAccountFragment.requestHelper = requestHelper;

                FragmentTransaction m = getParentFragment().getChildFragmentManager().beginTransaction();
                // Replaces whatever occupies fragment_stack in the parent; adding to the back
                // stack lets that pop bring this page back.
                m.replace(com.cyrobex.ifora.R.id.fragment_stack, newFragment, "NewAccountFragment");
                m.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                m.addToBackStack(null);
                m.commit();
            }
        }
    };

    /**
     * 註冊文字變更監聽器.
     */
    public TextWatcherExtended textWatcherListener = new TextWatcherExtended() {
        @Override
        public void beforeTextChanged(View view, CharSequence text, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(View view, CharSequence text, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(View view, Editable editable) {
            int viewId = view.getId();

            // Routes by view id to the matching authParams key; a view with any other id changes
            // nothing.
            if(viewId != com.cyrobex.ifora.R.id.et_meter) {
                if(viewId != com.cyrobex.ifora.R.id.et_password) {
                    if(viewId != com.cyrobex.ifora.R.id.et_username) {

                    } else {
                        authParams.put("USERNAME", editable.toString());
                    }
                } else {
                    authParams.put("PASSWORD", editable.toString());
                }
            } else {
                authParams.put("METER", editable.toString());
            }
        }
    };

    /**
     * 建立註冊參數的暫存副本.
     */
    public final void snapshotValues() {
        // Copies the three values into a new map, so later edits to authParams do not alter the
        // snapshot; a null authParams gives a null snapshot.
        if (authParams != null) {
            cacheAuthParams = new HashMap<>();
            cacheAuthParams.put("USERNAME", authParams.get("USERNAME"));
            cacheAuthParams.put("PASSWORD", authParams.get("PASSWORD"));
            cacheAuthParams.put("METER", authParams.get("METER"));
        }
        else {
            cacheAuthParams = null;
        }
    }

    /** The new-account page's way back: its back button and the settings page call onBack. */
    public interface RegisterFragmentCallback extends FragmentCallback {
        /**
         * The default forwards to onComplete, so an implementer such as fragmentCallback only has
         * to supply onComplete.
         */
        default void onBack() {
            onComplete();
        }
    }
}
