/*
 * Lets the user pick the tele-health upload server, turn automatic upload on or off and see when
 * the last upload happened. onBindDialogView builds the server spinner from the repository's site
 * list plus a final "other" entry, and restores the saved URL, custom-URL flag, auto-upload switch
 * and last upload time. On the positive button, onClick works out the URL from the chosen site or
 * from the free-text field, checks it and records the outcome in urlStatus, urlValid and
 * cancelled. DialogPreference calls onClick before onDialogClosed, which reads those fields. With
 * a valid URL it saves the settings and starts UploadActivity; otherwise it shows a message
 * dialog.
 */
package com.cyrobex.ifora.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.UploadActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.config.UploadStatus;

import model.LocaleItem;

import app.plan.AppRepository;

import app.date.TdLinkDbHelper;
import app.date.DateUtils;
import app.date.PrefsUtils;

public class TeleHealthPreference
  extends DialogPreference
{
  public boolean cancelled;
  public EditText customUrlInput;
  public Spinner serverSpinner;
  public TextView lastUploadView;
  public CheckBox autoUploadCheckBox;
  /**
   * Choosing the last entry ("other") hides the spinner and shows the free-text URL field.
   * Choosing any other position does nothing here.
   */
  public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
  {
    @Override
    public void onItemSelected(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
    {
      // The last spinner entry switches to manual URL input
      if (paramAnonymousInt == -1 + serverSpinner.getCount())
      {
        customUrlInput.setVisibility(View.VISIBLE);
        serverSpinner.setVisibility(View.GONE);
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> paramAnonymousAdapterView)
    {
    }
  };
  /**
   * Set by onClick on the positive button and read by onDialogClosed to pick the error message.
   */
  public UploadStatus urlStatus;
  public boolean urlValid;
  /**
   * The URL being edited; it starts as the stored URL and is replaced in onClick by the chosen
   * site's URL or the typed text.
   */
  public String url = "";
  public Boolean autoUpload = Boolean.valueOf(false);
  public Long lastUploadTime = Long.valueOf(0L);
  /**
   * The URL as currently persisted, compared with url to decide whether the last upload time must
   * be reset.
   */
  public String savedUrl = "";
  public Context context;
  public SQLiteDatabase database;
  public AppRepository serverProvider;
  public List<LocaleItem> servers;

  public TeleHealthPreference(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    this.context = paramContext;
    this.urlValid = false;
    // Both constructors load the stored URL so that onBindDialogView can preselect the matching
    // server before the user changes anything.
    this.savedUrl = String.valueOf(PrefsUtils.getPreference(paramContext, "TELEHEALTH_URL", ""));
    this.url = this.savedUrl;
    initServices();
  }

  public TeleHealthPreference(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    this.context = paramContext;
    this.urlValid = false;
    this.savedUrl = String.valueOf(PrefsUtils.getPreference(paramContext, "TELEHEALTH_URL", ""));
    this.url = this.savedUrl;
    initServices();
  }

  /**
   * Opens the shared writable database and gets the repository in demo or normal mode. The
   * DEMO_MODE value goes through toString and Boolean.valueOf, so only text equal to "true", in
   * any case, turns demo mode on.
   */
  public final void initServices()
  {
    this.database = TdLinkDbHelper.getInstance(this.context).getWritableDatabase();
    boolean bool = Boolean.valueOf(PrefsUtils.getPreference(this.context, "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();
    this.serverProvider = AppRepository.getInstance(this.database, bool);
  }

  /**
   * The "other" entry is always last: with 3 servers the count is 4 and "other" sits at index 3.
   */
  public final boolean isCustomUrlSelected()
  {
    return this.serverSpinner.getSelectedItemPosition() == -1 + this.serverSpinner.getCount();
  }

  @Override
  public void onBindDialogView(View paramView)
  {
    super.onBindDialogView(paramView);
    this.serverSpinner = ((Spinner)paramView.findViewById(R.id.tele_health_server_spinner));
    this.customUrlInput = ((EditText)paramView.findViewById(R.id.custom_tele_health_server));
    this.autoUploadCheckBox = ((CheckBox)paramView.findViewById(R.id.auto_upload_cb));
    this.lastUploadView = ((TextView)paramView.findViewById(R.id.last_upload_value_tv));
    // j ends as the index of the server whose URL equals url, ignoring case. If several match, the
    // last wins; if none match, j stays 0 and the first server is preselected.
    this.servers = this.serverProvider.getAvailableLocales(this.context);
    ArrayList localArrayList = new ArrayList();
    int j = 0;
    int k = 0;
    Iterator localIterator = this.servers.iterator();
    while (localIterator.hasNext())
    {
      LocaleItem localLocaleItem = (LocaleItem)localIterator.next();
      localArrayList.add(localLocaleItem.siteName);
      if (localLocaleItem.url.toLowerCase(Locale.US).equals(this.url.toLowerCase(Locale.US)))
        j = k;
      k++;
    }
    // Appended after every server so its position is count-1, which isCustomUrlSelected and
    // spinnerListener rely on.
    localArrayList.add(this.context.getString(R.string.tele_health_service_list_other));
    ArrayAdapter localArrayAdapter = new ArrayAdapter(this.context, android.R.layout.simple_spinner_item, localArrayList);
    localArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.serverSpinner.setAdapter(localArrayAdapter);
    // The custom flag is stored as an Integer, with 1 meaning custom; onDialogClosed writes it
    // back as 1 or 0.
    boolean bool1 = ((Integer)PrefsUtils.getPreference(this.context, "IS_CUSTOM_TELEHEALTH_URL", Integer.valueOf(0))).intValue() == 1;
    this.serverSpinner.setSelection(bool1 ? localArrayList.size() - 1 : j);
    this.customUrlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
    // In custom mode the text field shows the stored URL and the spinner is hidden; otherwise the
    // field is cleared so stale text isn't submitted.
    if (bool1)
    {
      this.customUrlInput.setText(this.url);
      this.customUrlInput.setVisibility(View.VISIBLE);
      this.serverSpinner.setVisibility(View.GONE);
    }
    else
      this.customUrlInput.setText("");
    this.serverSpinner.setOnItemSelectedListener(this.spinnerListener);
    Context localContext = this.context;
    Boolean localBoolean = Boolean.valueOf(false);
    String str2 = PrefsUtils.getPreference(localContext, "AUTO_UPLOAD_SW", localBoolean).toString();
    boolean bool3 = Boolean.valueOf(str2).booleanValue();
    this.autoUpload = Boolean.valueOf(bool3);
    Object localObject = Long.valueOf(0L);
    // Read as text and parsed to a long, so the stored value must print as a plain number.
    long l2 = Long.valueOf(PrefsUtils.getPreference(this.context, "LAST_UPLOAD_TIME", localObject).toString()).longValue();
    this.lastUploadTime = Long.valueOf(l2);
    String str6 = String.valueOf(PrefsUtils.getPreference(this.context, "TELEHEALTH_URL", ""));
    this.savedUrl = str6;
    this.autoUploadCheckBox.setChecked(this.autoUpload.booleanValue());
    Locale localLocale = this.context.getResources().getConfiguration().locale;
    Date localDate = new Date(this.lastUploadTime.longValue());
    String str4 = DateUtils.formatDate(this.context, localLocale, localDate, true, false);
    // Zero means no upload yet, so "n/a" is shown instead of the epoch date.
    String str5 = this.lastUploadTime.longValue() == 0L ? this.context.getString(R.string.na) : str4;
    this.lastUploadView.setText(str5);
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    UploadStatus localUploadStatus1 = UploadStatus.InvalidURL;
    UploadStatus localUploadStatus2 = UploadStatus.NoError;
    super.onClick(paramDialogInterface, paramInt);
    // -1 is DialogInterface.BUTTON_POSITIVE; any other button only marks the dialog cancelled.
    if (paramInt == -1)
    {
      this.urlStatus = localUploadStatus2;
      if (!isCustomUrlSelected())
      {
        // Maps the shown site name back to its URL by comparing names without regard to case. The
        // first match wins; if none matches, url keeps its previous value.
        String str3 = this.serverSpinner.getSelectedItem().toString().toLowerCase(Locale.US);
        Iterator localIterator = this.servers.iterator();
        while (localIterator.hasNext())
        {
          LocaleItem localLocaleItem = (LocaleItem)localIterator.next();
          if (str3.equals(localLocaleItem.siteName.toLowerCase(Locale.US)))
          {
            this.url = localLocaleItem.url;
            break;
          }
        }
      }
      else
      {
        this.url = this.customUrlInput.getText().toString();
      }
      // Choosing a different server resets the last upload time to 0 and persists it at once, even
      // if the new URL then fails the checks below.
      if ((!this.savedUrl.equalsIgnoreCase(this.url)) && (this.lastUploadTime.longValue() != 0L))
      {
        Long localLong = Long.valueOf(0L);
        this.lastUploadTime = localLong;
        PrefsUtils.savePreference(this.context, "LAST_UPLOAD_TIME", localLong);
      }
      if (!TextUtils.isEmpty(this.url))
      {
        if (this.url.length() > 7)
        {
          String str1 = this.url;
          if (!((str1 != null) && (str1.length() != 0) && Patterns.WEB_URL.matcher(this.url).matches()))
            this.urlStatus = localUploadStatus1;
        }
        else
        {
          this.urlStatus = localUploadStatus1;
        }
      }
      else
      {
        this.urlStatus = UploadStatus.UnknownURL;
      }
      // urlValid is true only for NoError; onDialogClosed uses it to choose between saving and
      // showing an error.
      if (!this.urlStatus.equals(localUploadStatus2))
        this.urlValid = false;
      else
        this.urlValid = true;
      this.cancelled = false;
    }
    else
    {
      this.cancelled = true;
    }
  }

  @Override
  public void onDialogClosed(boolean paramBoolean)
  {
    // The base close handling runs only for a valid URL or a cancelled dialog; an invalid
    // submission skips it.
    if ((this.urlValid) || (this.cancelled))
      super.onDialogClosed(paramBoolean);
    // paramBoolean is true when the dialog closed through the positive button.
    if (paramBoolean)
    {
      if (this.urlValid)
      {
        PrefsUtils.savePreference(this.context, "TELEHEALTH_URL", this.url);
        Boolean localBoolean = Boolean.valueOf(this.autoUploadCheckBox.isChecked());
        this.autoUpload = localBoolean;
        PrefsUtils.savePreference(this.context, "AUTO_UPLOAD_SW", localBoolean);
        // Stored as 1 or 0 so the next onBindDialogView can reopen in custom-text mode.
        int i = isCustomUrlSelected() ? 1 : 0;
        PrefsUtils.savePreference(this.context, "IS_CUSTOM_TELEHEALTH_URL", Integer.valueOf(i));
        Intent localIntent = new Intent(getContext(), UploadActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the upload screen start from the preference's context even
        // when that is not an Activity.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        getContext().startActivity(localIntent);
      }
      else
      {
        // Requires the context to be a FragmentActivity holding a fragment tagged
        // "FRAGMENT_SETTING". The alert is shown through that fragment's child manager.
        FragmentManager localFragmentManager = ((FragmentActivity)getContext()).getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager();
        String str;
        // The message depends on the enum's declared position: 0 gives the empty-URL text, 1 the
        // URL-error text, and any other value an empty message. Reordering UploadStatus constants
        // changes which text appears.
        switch (this.urlStatus.ordinal())
        {
        case 0:
          str = getContext().getString(R.string.upload_message_url_is_empty);
          break;
        case 1:
          str = getContext().getString(R.string.upload_message_url_error);
          break;
        default:
          str = "";
        }
        MessageDialogFragment localMessageDialogFragment = new MessageDialogFragment();
        Bundle localBundle = new Bundle();
        // Stored as a Serializable String; MessageDialogFragment reads it back with getString.
        localBundle.putSerializable("MESSAGE", str);
        localMessageDialogFragment.setArguments(localBundle);
        localMessageDialogFragment.show(localFragmentManager, "FRAGMENT_ALERT_DIALOG");
      }
    }
  }

  @Override
  public void onPrepareDialogBuilder(AlertDialog.Builder paramBuilder)
  {
    super.onPrepareDialogBuilder(paramBuilder);
  }

  @Override
  public void showDialog(Bundle paramBundle)
  {
    super.showDialog(paramBundle);
  }

  /**
   * A simple alert titled "upload" that shows the message passed in its arguments. Its OK button
   * only dismisses it.
   */
  public static class MessageDialogFragment extends DialogFragment
  {
    public String message;

    @Override
    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      // Arguments must be set before the fragment is shown; onDialogClosed always does this.
      this.message = this.getArguments().getString("MESSAGE");
    }

    @Override
    public Dialog onCreateDialog(Bundle paramBundle)
    {
      AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
      localBuilder.setTitle(R.string.upload).setMessage(this.message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
        }
      });
      return localBuilder.create();
    }
  }
}
