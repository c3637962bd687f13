/*
 * Registration form that gathers username, password, email, gender and birthday and submits them
 * as an XML AddNewData request. Every edit is mirrored into the tempData map: text fields go
 * through textWatcher, gender through onGenderChanged, and the birthday through
 * BirthdayPickerDialog, which writes into the same map and posts MSG_UPDATE_BIRTHDAY to
 * BirthdayHandler to redraw the field. onCreateView seeds tempData from preferences and snapshots
 * it into savedData. On submit, changed values are written back to preferences and re-read. If a
 * telehealth URL is stored, the XML is built, wrapped by DataRequestBuilder and sent through
 * DataInterchangeTask.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.callback.FragmentCallback;
import app.callback.TextWatcherExtended;
import app.config.AppConfig;
import app.config.BirthdayDefaults;
import app.date.DateUtils;
import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.date.UiUtils;
import network.NetworkUtils;
import app.plan.AppRepository;
import app.soap.BoundedMemoryCache;
import app.soap.DataInterchangeTask;
import app.soap.DataRequestBuilder;
import app.ui.RegisterFragment.RegisterFragmentCallback;
import app.util.ValueMappers;
import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.edittext.AEditText;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class NewAccountFragment extends Fragment {

  /**
   * Sent by BirthdayPickerDialog.onDateSet and handled by BirthdayHandler to redraw the birthday
   * field from tempData.
   */
  private static final int MSG_UPDATE_BIRTHDAY = 0x01;

  /**
   * Working copy of the form keyed by the TEMP_* preference names; all values are strings, gender
   * is "0" for male and "1" for female, and the month is zero-based as in Calendar ("0" is
   * January).
   */
  public HashMap<String, String> tempData = null;
  /**
   * Snapshot taken by snapshotTempData; onSubmitClick compares tempData to it to decide whether
   * preferences must be rewritten.
   */
  public HashMap<String, String> savedData = null;

  public Locale locale;
  public ImageButton backButton;
  public RadioGroup genderGroup;
  public AEditText usernameField;
  public AEditText passwordField;
  public AEditText birthdayField;
  public AEditText emailField;
  public Button createButton;

  /**
   * Cast to RegisterFragmentCallback for back navigation, so the object assigned here must
   * implement that type or a ClassCastException follows.
   */
  public FragmentCallback navigationCallback;

  public AppRepository accountRepository;
  public DataRequestBuilder serviceRequest;
  /**
   * Supplies the Context for DataInterchangeTask and is passed to the task as an argument as well.
   */
  public BoundedMemoryCache requestHelper;
  /**
   * Created in onCreate, so its Handler binds to the thread that runs fragment lifecycle
   * callbacks.
   */
  public BirthdayHandler birthdayHandler = null;

  /**
   * Holds the fragment only weakly, so a queued message does not keep a discarded fragment alive;
   * if it has been collected, the message is dropped.
   */
  public static class BirthdayHandler extends Handler {

    public final WeakReference<NewAccountFragment> fragmentRef;

    public BirthdayHandler(NewAccountFragment owner) {
      fragmentRef = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      NewAccountFragment owner = fragmentRef.get();
      if (owner != null) {
        switch (msg.what) {
          case MSG_UPDATE_BIRTHDAY: {
            // Integer.valueOf throws if a key is absent; onCreateView fills all three keys before
            // any picker can be opened.
            int year = Integer.valueOf(owner.tempData.get("TEMP_BIRTHDAY_YEAR"));
            int month = Integer.valueOf(owner.tempData.get("TEMP_BIRTHDAY_MONTH"));
            int day = Integer.valueOf(owner.tempData.get("TEMP_BIRTHDAY_DAY"));
            // Starts from the current time and replaces only the date fields; the month stays
            // zero-based, so "11" means December.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            owner.birthdayField.setText(DateUtils.formatDate(
                owner.getActivity(),
                owner.locale,
                calendar.getTime(),
                false, false)
            );
            break;
          }
        }
      }
    }
  }

  /**
   * Both fields are set by onBirthdayClick before show; tempData is the fragment's own map
   * instance, so the date chosen here is visible to BirthdayHandler without copying.
   */
  public static class BirthdayPickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public Handler dialogHandler;
    public HashMap<String, String> tempData;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      int year = Integer.valueOf(tempData.get("TEMP_BIRTHDAY_YEAR"));
      int month = Integer.valueOf(tempData.get("TEMP_BIRTHDAY_MONTH"));
      int day = Integer.valueOf(tempData.get("TEMP_BIRTHDAY_DAY"));
      // DatePickerDialog also uses a zero-based month, so the stored value passes through
      // unchanged.
      return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
      // Writes the picked date into the shared map first, so the handler reads the new values when
      // it processes the message.
      tempData.put("TEMP_BIRTHDAY_YEAR", String.valueOf(year));
      tempData.put("TEMP_BIRTHDAY_MONTH", String.valueOf(month));
      tempData.put("TEMP_BIRTHDAY_DAY", String.valueOf(day));
      dialogHandler.sendEmptyMessage(MSG_UPDATE_BIRTHDAY);
    }
  }

  public View.OnClickListener onBackClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ((RegisterFragmentCallback) navigationCallback).onBack();
    }
  };

  /**
   * Drops focus from any text field, then records the gender code; any id other than R.id.male,
   * including -1 when the group is cleared, is stored as "1" because isMale defaults to false.
   */
  public RadioGroup.OnCheckedChangeListener onGenderChanged = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      if (usernameField.isFocused()) {
        usernameField.clearFocus();
      }
      if (passwordField.isFocused()) {
        passwordField.clearFocus();
      }
      if (birthdayField.isFocused()) {
        birthdayField.clearFocus();
      }
      if (emailField.isFocused()) {
        emailField.clearFocus();
      }
      boolean isMale = false;
      switch (checkedId) {
        case R.id.female:
          isMale = false;
          break;
        case R.id.male:
          isMale = true;
          break;
      }
      tempData.put("TEMP_GENDER_TYPE", (isMale ? "0" : "1"));
    }
  };

  public View.OnClickListener onBirthdayClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (usernameField.isFocused()) {
        usernameField.clearFocus();
      }
      if (passwordField.isFocused()) {
        passwordField.clearFocus();
      }
      if (birthdayField.isFocused()) {
        birthdayField.clearFocus();
      }
      if (emailField.isFocused()) {
        emailField.clearFocus();
      }
      // Opens the picker with the current tempData date; the tag is the one onPause uses to
      // dismiss it.
      BirthdayPickerDialog dialog = new BirthdayPickerDialog();
      dialog.dialogHandler = birthdayHandler;
      dialog.tempData = tempData;
      dialog.show(getParentFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
    }
  };

  /**
   * Drops focus from the field when the back key closes the soft keyboard.
   */
  public AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
    @Override
    public void onImeBack(AEditText target, String text) {
      target.clearFocus();
    }
  };

  /**
   * Shared by the three text fields and dispatched by view id; the birthday field is not watched
   * because the picker writes its value.
   */
  public TextWatcherExtended textWatcher = new TextWatcherExtended() {
    @Override
    public void afterTextChanged(View parent, Editable str) {
      switch (parent.getId()) {
        case R.id.et_email:
          tempData.put("TEMP_EMAIL", str.toString());
          break;
        case R.id.et_password:
          tempData.put("TEMP_PASSWORD", str.toString());
          break;
        case R.id.et_username:
          tempData.put("TEMP_USERNAME", str.toString());
          break;
        default:
          break;
      }
    }
    @Override
    public void beforeTextChanged(View parent, CharSequence str, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(View parent, CharSequence str, int start, int before, int count) {
    }
  };

  /**
   * Steps: require a network, validate the fields, persist any changed values, then build and send
   * the registration request.
   */
  public View.OnClickListener onSubmitClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // make sure the network is ready to use...
      if (!NetworkUtils.isNetworkAvailable(getActivity())) {
        // The dialog's button navigates back; the create button is still enabled because it is
        // disabled only after this check.
        UiUtils.showMessageDialogRes(
            getActivity(), R.string.registeration, R.string.connet_to_internet, false,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                ((RegisterFragmentCallback) navigationCallback).onBack();
              }
            });
        return;
      }

      String curr_username;
      String curr_password;
      String curr_email;
      boolean isMale;
      int year;
      int month;
      int day;
      Calendar calendar;
      String curr_gettime;
      String curr_breaktime;
      String curr_lunchtime;
      String curr_dinnertime;
      String curr_sleeptime;
      String dataValue;
      String saiValue;
      String regionText = "";

      // Blocks repeated taps; it is re-enabled on a validation error or when no telehealth URL is
      // stored, but it stays disabled once a request is sent.
      createButton.setEnabled(false);

      if (usernameField.isFocused()) {
        usernameField.clearFocus();
      }

      if (passwordField.isFocused()) {
        passwordField.clearFocus();
      }

      if (birthdayField.isFocused()) {
        birthdayField.clearFocus();
      }

      if (emailField.isFocused()) {
        emailField.clearFocus();
      }

      // Validation reads the widgets, not tempData: username and password must be non-empty and
      // checkEmail must return 0.
      if (usernameField.getText().length() == 0 ||
          passwordField.getText().length() == 0 ||
          checkEmail(NewAccountFragment.this, emailField.getText()) != 0) {

        String message;

        // The email error takes precedence: an empty username combined with "a@b" shows the mail
        // error.
        if (checkEmail(NewAccountFragment.this, emailField.getText()) != 0) {
          message = getString(R.string.callwebservice_mail_error);
        } else {
          message = getString(R.string.callwebservice_fill_field_error);
        }

        UiUtils.showMessageDialog(
            getActivity(), R.string.registeration, message, false,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                createButton.setEnabled(true);
              }
            });

      } else {

        // Starts true whenever a snapshot exists; when tempData is present it is recomputed as
        // whether any of the seven keys differ (for example, only TEMP_EMAIL changed gives true).
        boolean modified = savedData != null;

        if (tempData != null) {
          modified = !savedData.get("TEMP_GENDER_TYPE").equals(tempData.get("TEMP_GENDER_TYPE")) ||
              !savedData.get("TEMP_BIRTHDAY_YEAR").equals(tempData.get("TEMP_BIRTHDAY_YEAR")) ||
              !savedData.get("TEMP_BIRTHDAY_MONTH").equals(tempData.get("TEMP_BIRTHDAY_MONTH")) ||
              !savedData.get("TEMP_BIRTHDAY_DAY").equals(tempData.get("TEMP_BIRTHDAY_DAY")) ||
              !savedData.get("TEMP_USERNAME").equals(tempData.get("TEMP_USERNAME")) ||
              !savedData.get("TEMP_PASSWORD").equals(tempData.get("TEMP_PASSWORD")) ||
              !savedData.get("TEMP_EMAIL").equals(tempData.get("TEMP_EMAIL"));
        }

        if (modified) {

          FragmentActivity activity = getActivity();
          PrefsUtils.savePreference(activity, "TEMP_GENDER_TYPE", tempData.get("TEMP_GENDER_TYPE"));
          // Birthday parts are stored as Integer because they are read back below with an (int)
          // cast; the other values stay strings.
          PrefsUtils.savePreference(activity, "TEMP_BIRTHDAY_YEAR", Integer.valueOf(tempData.get("TEMP_BIRTHDAY_YEAR")));
          PrefsUtils.savePreference(activity, "TEMP_BIRTHDAY_MONTH", Integer.valueOf(tempData.get("TEMP_BIRTHDAY_MONTH")));
          PrefsUtils.savePreference(activity, "TEMP_BIRTHDAY_DAY", Integer.valueOf(tempData.get("TEMP_BIRTHDAY_DAY")));
          PrefsUtils.savePreference(activity, "TEMP_USERNAME", tempData.get("TEMP_USERNAME"));
          PrefsUtils.savePreference(activity, "TEMP_PASSWORD", tempData.get("TEMP_PASSWORD"));
          PrefsUtils.savePreference(activity, "TEMP_EMAIL", tempData.get("TEMP_EMAIL"));

          // Refreshes the baseline so that a later submit with unchanged values skips this block.
          snapshotTempData();

          HashMap<String, String> updatedValues = new HashMap<>();
          updatedValues.put("TEMP_GENDER_TYPE", tempData.get("TEMP_GENDER_TYPE"));

          // Only the gender code is written to the repository settings.
          accountRepository.writeSettings(updatedValues);

          snapshotTempData();
        }

        // The request uses the values read back from preferences, not from tempData, so an
        // unchanged form still sends what was stored.
        curr_username = PrefsUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
        curr_password = PrefsUtils.getPreference(getActivity(), "TEMP_PASSWORD", "").toString();
        curr_email = PrefsUtils.getPreference(getActivity(), "TEMP_EMAIL", "").toString();
        // Male only when the stored code is "0", which is also the default.
        isMale = PrefsUtils.getPreference(getActivity(), "TEMP_GENDER_TYPE", "0").toString().equals("0");

        year = (int) PrefsUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", BirthdayDefaults.DEFAULT_YEAR);
        month = (int) PrefsUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", BirthdayDefaults.ZERO);
        day = (int) PrefsUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_DAY", BirthdayDefaults.ONE);
        calendar = Calendar.getInstance();
        // A year of zero or less leaves the calendar at today's date.
        if (year > 0) {
          calendar.set(Calendar.YEAR, year);
          calendar.set(Calendar.MONTH, month);
          calendar.set(Calendar.DAY_OF_MONTH, day);
        }

        // Daily routine times are sent verbatim as strings, with HH:mm defaults when unset.
        curr_gettime = String.valueOf(PrefsUtils.getPreference(getActivity(), "GET_UP_TIME", "07:00"));
        curr_breaktime = String.valueOf(PrefsUtils.getPreference(getActivity(), "BREAKFAST_TIME", "08:00"));
        curr_lunchtime = String.valueOf(PrefsUtils.getPreference(getActivity(), "LUNCH_TIME", "12:00"));
        curr_dinnertime = String.valueOf(PrefsUtils.getPreference(getActivity(), "DINNER_TIME", "18:00"));
        curr_sleeptime = String.valueOf(PrefsUtils.getPreference(getActivity(), "SLEEP_TIME", "23:00"));

        // An empty telehealth URL sends nothing and goes to the else branch, which re-enables the
        // button.
        String telehealthValue = PrefsUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();

        if (!TextUtils.isEmpty(telehealthValue)) {

          boolean isA01 = telehealthValue.equalsIgnoreCase(AppConfig.gatewayUrls[3]);
          // Checked only when the first URL did not match, so at most one flag is true; if neither
          // matches, the third account set and PSAID are used.
          boolean isA26 = !isA01 && telehealthValue.equalsIgnoreCase(AppConfig.gatewayUrls[4]);

          String serviceAccount;
          String servicePassword;

          if (isA01) {
            serviceAccount = "YOUR_E01_ACCOUNT";
            servicePassword = "YOUR_E01_PASSWORD";
          } else if (isA26) {
            serviceAccount = "YOUR_E26_ACCOUNT";
            servicePassword = "YOUR_E26_PASSWORD";
          } else {
            serviceAccount = "YOUR_E23_ACCOUNT";
            servicePassword = "YOUR_E23_PASSWORD";
          }

          String genderType = isMale ? "0" : "1";
          // MM is one-based, so YEAR 1980, MONTH 0 and DAY 5 format as "1980/01/05".
          String birthdayText = new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());

          // user input is escaped before it goes into the XML document
          String xmlUsername = TextUtils.htmlEncode(curr_username);
          String xmlPassword = TextUtils.htmlEncode(curr_password);
          String xmlEmail = TextUtils.htmlEncode(curr_email);

          // Slots in order: service account, service password, username twice (PID and PAcct),
          // password, the PSAID element as raw markup, birthday, sex, email and the five times;
          // the document stays open here and is closed below.
          dataValue = String.format(
              "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
              "<AddNewData>" +
              "<Account>%s</Account>" +
              "<Password>%s</Password>" +
              "<ACase>" +
              "<Case>" +
              "<PID>%s</PID>" +
              "<PAcct>%s</PAcct>" +
              "<PPwd>%s</PPwd>" +
              "%s" +
              "<PTZ></PTZ>" +
              "<PName></PName>" +
              "<PBirthday>%s</PBirthday>" +
              "<PSex>%s</PSex>" +
              "<PHeight></PHeight>" +
              "<PWeight></PWeight>" +
              "<PTel1></PTel1>" +
              "<PTel2></PTel2>" +
              "<PEMail>%s</PEMail>" +
              "<PTGetUp>%s</PTGetUp>" +
              "<PTBreakfast>%s</PTBreakfast>" +
              "<PTLunch>%s</PTLunch>" +
              "<PTDinner>%s</PTDinner>" +
              "<PTSleep>%s</PTSleep>" +
              "<PAddr></PAddr>",
              serviceAccount, servicePassword,
              xmlUsername, xmlUsername, xmlPassword,
              (isA01 ? "<PSAID>E01</PSAID>" : (isA26 ? "<PSAID>E26</PSAID>" : "<PSAID>E23</PSAID>")),
              birthdayText,
              genderType,
              xmlEmail,
              curr_gettime, curr_breaktime, curr_lunchtime, curr_dinnertime, curr_sleeptime
          );

          // PRaceNo is left empty for the two named gateways and set to "0" otherwise.
          regionText = (isA01 || isA26) ? "<PRaceNo RaceNote=\"\"></PRaceNo>" : "<PRaceNo RaceNote=\"\">0</PRaceNo>";

          dataValue += regionText;

          dataValue += "</Case></ACase></AddNewData>";

          // The XML becomes the payload of the built request string, and the gateway flags travel
          // with it.
          serviceRequest = new DataRequestBuilder("ifora", "ifora", "A0001", dataValue, isA01, isA26);

          saiValue = serviceRequest.build();

          BoundedMemoryCache boundedmemorycache = requestHelper;
          // Runs the request asynchronously with an empty argument array; the helper object is
          // handed to the task together with its context.
          new DataInterchangeTask(
              (Context) boundedmemorycache.context,
              "ID_DATA_INTER_CHANGE", "DataInterchange", "A0001",
              saiValue, boundedmemorycache, isA01, isA26
          ).execute(new String[0]);
        } else {
          // No telehealth URL means no request, so the form becomes usable again.
          createButton.setEnabled(true);
        }
      }
    }
  };

  /**
   * Returns -1 for null or empty input, -2 when Patterns.EMAIL_ADDRESS rejects it (for example
   * "a@b", which has no dotted domain), and 0 otherwise; callers only test for non-zero.
   */
  public static int checkEmail(NewAccountFragment fragment, CharSequence sequence) {

    if (TextUtils.isEmpty(sequence)) {
      return -1;
    }

    if (!Patterns.EMAIL_ADDRESS.matcher(sequence).matches()) {
      return -2;
    }

    return 0;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The DEMO_MODE flag and the writable database from the shared helper together configure the
    // repository that receives the gender setting.
    boolean nullAppData = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
    SQLiteDatabase database = TdLinkDbHelper.getInstance(getActivity()).getWritableDatabase();
    accountRepository = new AppRepository(database, nullAppData);

    locale = getResources().getConfiguration().locale;
    // Created here so the handler exists before onCreateView attaches the listeners that use it.
    birthdayHandler = new BirthdayHandler(NewAccountFragment.this);
  }

  /**
   * Binds the widgets and listeners, then loads stored values into tempData and the gender and
   * birthday widgets; tempData must exist before genderGroup.check, because that call fires
   * onGenderChanged, which writes into the map.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View contentView = inflater.inflate(R.layout.new_account, container, false);

    backButton = contentView.findViewById(R.id.btn_back);
    genderGroup = contentView.findViewById(R.id.gender_type);
    usernameField = contentView.findViewById(R.id.et_username);
    passwordField = contentView.findViewById(R.id.et_password);
    birthdayField = contentView.findViewById(R.id.et_birthday);
    emailField = contentView.findViewById(R.id.et_email);
    createButton = contentView.findViewById(R.id.btn_create);

    backButton.setOnClickListener(onBackClick);
    genderGroup.setOnCheckedChangeListener(onGenderChanged);
    birthdayField.setOnClickListener(onBirthdayClick);

    usernameField.setOnEditTextImeBackListener(imeBackListener);
    passwordField.setOnEditTextImeBackListener(imeBackListener);
    emailField.setOnEditTextImeBackListener(imeBackListener);

    usernameField.setTextWatcherExtendedListener(textWatcher);
    passwordField.setTextWatcherExtendedListener(textWatcher);
    emailField.setTextWatcherExtendedListener(textWatcher);

    createButton.setOnClickListener(onSubmitClick);

    tempData = new HashMap<String, String>();

    String curr_username = PrefsUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
    String curr_password = PrefsUtils.getPreference(getActivity(), "TEMP_PASSWORD", "").toString();
    String curr_email = PrefsUtils.getPreference(getActivity(), "TEMP_EMAIL", "").toString();
    tempData.put("TEMP_USERNAME", curr_username);
    tempData.put("TEMP_PASSWORD", curr_password);
    tempData.put("TEMP_EMAIL", curr_email);

    boolean isMale = PrefsUtils.getPreference(getActivity(), "TEMP_GENDER_TYPE", "0").toString().equals("0");
    // Triggers onGenderChanged, which stores the same code that the next line puts again.
    genderGroup.check(isMale ? R.id.male : R.id.female);
    tempData.put("TEMP_GENDER_TYPE", (isMale ? "0" : "1"));

    int year = (int) PrefsUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", BirthdayDefaults.DEFAULT_YEAR);
    int month = (int) PrefsUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", BirthdayDefaults.ZERO);
    int day = (int) PrefsUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_DAY", BirthdayDefaults.ONE);

    Calendar calendar = Calendar.getInstance();
    if (year > 0) {
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DAY_OF_MONTH, day);
    }
    // Fills the field only when the stored date differs from the default triple, so an untouched
    // default leaves it blank while tempData still holds a date.
    if (year != BirthdayDefaults.DEFAULT_YEAR ||
        month != BirthdayDefaults.ZERO ||
        day != BirthdayDefaults.ONE) {
      birthdayField.setText(DateUtils.formatDate(getActivity(), locale, calendar.getTime(), false, false));
    }

    // Taken from the calendar, so when the stored year is zero or less tempData holds today's
    // date.
    tempData.put("TEMP_BIRTHDAY_YEAR", String.valueOf(calendar.get(Calendar.YEAR)));
    tempData.put("TEMP_BIRTHDAY_MONTH", String.valueOf(calendar.get(Calendar.MONTH)));
    tempData.put("TEMP_BIRTHDAY_DAY", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

    // Baseline for the first submit, which then rewrites preferences only if the user changed
    // something.
    snapshotTempData();

    return contentView;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Closes an open birthday picker by its tag; requires a parent fragment, because
    // getParentFragment() returns null otherwise.
    UiUtils.dismissFragmentByTag(getParentFragment().getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");

    if (ImportActivity.importInProgress) {
    }
  }

  /**
   * Copies the seven keys into a new map; the values are immutable strings, so later edits to
   * tempData leave the snapshot intact, and a null tempData clears it.
   */
  public final void snapshotTempData() {
    if (tempData != null) {
      savedData = new HashMap<String, String>();
      savedData.put("TEMP_GENDER_TYPE", tempData.get("TEMP_GENDER_TYPE"));
      savedData.put("TEMP_BIRTHDAY_YEAR", tempData.get("TEMP_BIRTHDAY_YEAR"));
      savedData.put("TEMP_BIRTHDAY_MONTH", tempData.get("TEMP_BIRTHDAY_MONTH"));
      savedData.put("TEMP_BIRTHDAY_DAY", tempData.get("TEMP_BIRTHDAY_DAY"));
      savedData.put("TEMP_USERNAME", tempData.get("TEMP_USERNAME"));
      savedData.put("TEMP_PASSWORD", tempData.get("TEMP_PASSWORD"));
      savedData.put("TEMP_EMAIL", tempData.get("TEMP_EMAIL"));
    } else {
      savedData = null;
    }
  }
}
