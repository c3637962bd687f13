/*
 * Edits one daily time, such as getting up, a meal or bed time, as an hour, a colon and a minute,
 * using a TimePicker in a dialog. onSetInitialValue parses the stored or default text into hour
 * and minute, and onBindDialogView loads them into the picker created by onCreateDialogView. On
 * the positive button, onClick checks the picked time against the neighbouring daily times, read
 * from the other preferences, and sets timeValid. onDialogClosed saves only when the dialog closed
 * through the positive button and timeValid is true.
 */
package com.cyrobex.ifora.preference;

import app.util.ValueMappers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cyrobex.ifora.R;

import app.dialog.TimePrefUtils;

import app.date.DateUtils;

public class TimePickerPreference extends DialogPreference
{
  /**
   * hour and minute hold the current value. They are filled by onSetInitialValue and updated after
   * each accepted save.
   */
  public int hour;
  public boolean is24Hour;
  public int minute;
  public TimePicker timePicker;
  /**
   * Set by onClick and read by onDialogClosed to decide whether to persist.
   */
  public boolean timeValid;

  public TimePickerPreference(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    this.timeValid = false;
    // Follows the device's 12- or 24-hour setting for the picker.
    this.is24Hour = DateFormat.is24HourFormat(paramContext);
    setPositiveButtonText(R.string.ok);
    setNegativeButtonText(R.string.cancel);
  }

  public TimePickerPreference(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    this.timeValid = false;
    this.is24Hour = DateFormat.is24HourFormat(paramContext);
    setPositiveButtonText(R.string.ok);
    setNegativeButtonText(R.string.cancel);
  }

  @Override
  public void onBindDialogView(View paramView)
  {
    super.onBindDialogView(paramView);
    this.timePicker.setIs24HourView(this.is24Hour);
    this.timePicker.setCurrentHour(Integer.valueOf(this.hour));
    this.timePicker.setCurrentMinute(Integer.valueOf(this.minute));
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    super.onClick(paramDialogInterface, paramInt);
    if (paramInt == -1)
    {
      // The preference key picks the rule. Any key other than the five handled below returns early
      // with timeValid left true, so any time is accepted for it.
      String str1 = getKey();
      boolean bool1 = true;
      this.timeValid = true;
      // Each daily time must keep its order against the neighbouring times (3 hours apart for meals and bed time)
      if (str1.equals("GET_UP_TIME"))
      {
        // Wake-up must come strictly before bed time and breakfast, with no minimum gap. For
        // example, 08:00 against the default breakfast of 08:00 is rejected because the two are
        // equal.
        long l1 = DateUtils.hoursMinutesToMillis(this.timePicker.getCurrentHour().intValue(), this.timePicker.getCurrentMinute().intValue());
        String[] arrayOfString1 = TimePrefUtils.splitPreference(this, "SLEEP_TIME", "23:00", ":");
        long l2 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString1[0]), Integer.parseInt(arrayOfString1[1]));
        String[] arrayOfString2 = TimePrefUtils.splitPreference(this, "BREAKFAST_TIME", "08:00", ":");
        long l9 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString2[0]), Integer.parseInt(arrayOfString2[1]));
        if ((l1 >= l2) || (l1 >= l9))
        {
          // Duration 0 is Toast.LENGTH_SHORT.
          Toast.makeText(getContext(), getContext().getString(R.string.preference_hint_wake_up_time), 0).show();
          bool1 = false;
        }
      }
      else if (str1.equals("BREAKFAST_TIME"))
      {
        // Breakfast must come after wake-up and at least 10800000 ms before lunch. With lunch at
        // 12:00, 09:30 fails because the gap is only 2.5 hours.
        String[] arrayOfString3 = TimePrefUtils.splitPreference(this, "GET_UP_TIME", "23:00", ":");
        long l10 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString3[0]), Integer.parseInt(arrayOfString3[1]));
        long l11 = DateUtils.hoursMinutesToMillis(this.timePicker.getCurrentHour().intValue(), this.timePicker.getCurrentMinute().intValue());
        String[] arrayOfString4 = TimePrefUtils.splitPreference(this, "LUNCH_TIME", "12:00", ":");
        long l12 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString4[0]), Integer.parseInt(arrayOfString4[1]));
        if ((l11 <= l10) || (l12 - l11 < 10800000L))
        {
          Toast.makeText(getContext(), getContext().getString(R.string.preference_hint_breakfast_time), 0).show();
          bool1 = false;
        }
      }
      else if (str1.equals("LUNCH_TIME"))
      {
        // Lunch needs 3 hours on both sides. With breakfast at 08:00 and dinner at 18:00, only
        // 11:00 through 15:00 passes.
        String[] arrayOfString5 = TimePrefUtils.splitPreference(this, "BREAKFAST_TIME", "08:00", ":");
        long l12 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString5[0]), Integer.parseInt(arrayOfString5[1]));
        long l13 = DateUtils.hoursMinutesToMillis(this.timePicker.getCurrentHour().intValue(), this.timePicker.getCurrentMinute().intValue());
        String[] arrayOfString6 = TimePrefUtils.splitPreference(this, "DINNER_TIME", "18:00", ":");
        long l14 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString6[0]), Integer.parseInt(arrayOfString6[1]));
        if ((l13 - l12 < 10800000L) || (l14 - l13 < 10800000L))
        {
          Toast.makeText(getContext(), getContext().getString(R.string.preference_hint_lunch_time), 0).show();
          bool1 = false;
        }
      }
      else if (str1.equals("DINNER_TIME"))
      {
        // Dinner needs at least 3 hours after lunch and 3 hours before bed time.
        String[] arrayOfString7 = TimePrefUtils.splitPreference(this, "LUNCH_TIME", "12:00", ":");
        long l15 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString7[0]), Integer.parseInt(arrayOfString7[1]));
        long l16 = DateUtils.hoursMinutesToMillis(this.timePicker.getCurrentHour().intValue(), this.timePicker.getCurrentMinute().intValue());
        String[] arrayOfString8 = TimePrefUtils.splitPreference(this, "SLEEP_TIME", "23:00", ":");
        long l17 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString8[0]), Integer.parseInt(arrayOfString8[1]));
        if ((l16 - l15 < 10800000L) || (l17 - l16 < 10800000L))
        {
          Toast.makeText(getContext(), getContext().getString(R.string.preference_hint_dinner_time), 0).show();
          bool1 = false;
        }
      }
      else
      {
        if (!str1.equals("SLEEP_TIME"))
          return;
        // Bed time must be at least 3 hours after dinner and strictly after wake-up. 86340000 ms
        // is 23 h 59 min, so the picked value is also compared against that limit.
        String[] arrayOfString9 = TimePrefUtils.splitPreference(this, "GET_UP_TIME", "07:00", ":");
        long l18 = DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString9[0]), Integer.parseInt(arrayOfString9[1]));
        long l19 = DateUtils.hoursMinutesToMillis(this.timePicker.getCurrentHour().intValue(), this.timePicker.getCurrentMinute().intValue());
        String[] arrayOfString10 = TimePrefUtils.splitPreference(this, "DINNER_TIME", "18:00", ":");
        if ((l19 - DateUtils.hoursMinutesToMillis(Integer.parseInt(arrayOfString10[0]), Integer.parseInt(arrayOfString10[1])) < 10800000L) || (l19 <= l18) || (l19 > 86340000L))
        {
          Toast.makeText(getContext(), getContext().getString(R.string.preference_hint_bed_time), 0).show();
          bool1 = false;
        }
      }
      // Only a time that passed its key's checks leaves timeValid true.
      this.timeValid = bool1;
    }
  }

  @Override
  public View onCreateDialogView()
  {
    // A new picker is built each time the dialog view is created. onBindDialogView must run after
    // this, since it writes into the field set here.
    this.timePicker = new TimePicker(getContext().getApplicationContext());
    return this.timePicker;
  }

  @Override
  public void onDialogClosed(boolean paramBoolean)
  {
    super.onDialogClosed(paramBoolean);
    if ((paramBoolean) && (this.timeValid))
    {
      // Clearing focus makes the picker take any value still being typed into its fields before
      // they are read.
      this.timePicker.clearFocus();
      this.hour = this.timePicker.getCurrentHour().intValue();
      this.minute = this.timePicker.getCurrentMinute().intValue();
      StringBuilder localStringBuilder = new StringBuilder().append(String.valueOf(this.hour)).append(":");
      String str2 = ValueMappers.appendValueString(this.minute, localStringBuilder);
      // The change listener can veto the new value; if it does, nothing is persisted.
      if (callChangeListener(str2))
        persistString(str2);
    }
  }

  @Override
  public Object onGetDefaultValue(TypedArray paramTypedArray, int paramInt)
  {
    // The XML default is read as a string, in the same form onSetInitialValue parses.
    return paramTypedArray.getString(paramInt);
  }

  @Override
  public void onSetInitialValue(boolean paramBoolean, Object paramObject)
  {
    // When restoring, the persisted string is used, falling back to the default and then to
    // "00:00". Otherwise the default, or "00:00", is used and persisted. The text must hold a
    // colon with numbers on both sides; otherwise parsing throws.
    String str1 = "00:00";
    if (paramBoolean)
    {
      str1 = paramObject == null ? getPersistedString("00:00") : getPersistedString(paramObject.toString());
    }
    else
    {
      if (paramObject != null)
        str1 = paramObject.toString();
      if (shouldPersist())
        persistString(str1);
    }
    String[] arrayOfString = str1.split(":");
    this.hour = Integer.parseInt(arrayOfString[0]);
    this.minute = Integer.parseInt(arrayOfString[1]);
  }
}
