/*
 * Shows a centered dialog that creates or edits one plan diary entry. The entry has a date, a
 * time, one of four categories and that category's fields, and is saved through DiaryStore's diary
 * table. onCreateView finds the widgets and attaches the listeners held in the public fields. It
 * then loads the entry named by the "NewPlanFragment2DiaryId" argument, or builds a new one from
 * stored preferences, and calls copyPlanForDisplay to fill the form and keep an untouched snapshot
 * in originalPlan. The pickedYear to pickedMinute fields are the shared working date: the pickers
 * edit it and readFormAndCheckChanged turns it back into diaryDate, which the category switch and
 * the save button both rely on.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.actionsheet.ListWheelButton;
import com.cyrobex.ifora.widget.edittext.AEditText;
import com.cyrobex.ifora.widget.edittext.LinedEditText;

import androidx.fragment.app.DialogFragment;
import app.records.DiaryStore;

import app.config.BirthdayDefaults;
import app.date.DateUtils;
import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.date.UiUtils;
import app.db.BaseTableDao;
import app.listener.DialogResultListener;
import model.DiaryEntry;
import app.util.ValueMappers;
import math.MathUtils;
import ui.CenteredDatePickerDialog;
import ui.CenteredTimePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Every listener below reads widget fields that onCreateView assigns, so none of them may fire
 * before onCreateView has run.
 */
public class NewPlanFragment2 extends DialogFragment {
    /**
     * Shared by the carbs and duration fields: it removes every comma from the reported text, then
     * clears focus so the focus-loss branch of focusFilterListener reformats the value.
     */
    public AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {

        @Override
        public void onImeBack(AEditText ctrl, String text) {
            AEditText aet = ctrl;
            aet.setText(text.replace(",", ""));
            aet.clearFocus();
        }

    };
    public View.OnFocusChangeListener focusFilterListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // On focus gain, typing is capped at 4 characters for carbs and 3 for duration; any
            // other view keeps its filters because maxLen stays 0.
            int maxLen = 0;
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.tv_carbs:
                        maxLen = 4;
                        break;
                    case R.id.tv_duration:
                        maxLen = 3;
                        break;
                }
                if (maxLen > 0) {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(maxLen);
                    ((AEditText)v).setFilters(FilterArray);
                }
            } else {
                // On focus loss, a non-empty value is parsed as a double and rewritten with
                // MathUtils.formatNumber; text that does not parse stays as typed.
                AEditText aet;
                String s = null;
                switch (v.getId()) {
                    case R.id.tv_carbs:
                    case R.id.tv_duration:
                        aet = (AEditText) v;
                        if (aet.getText().length() > 0) {
                            s = aet.getText().toString();
                            try {
                                Double d = Double.valueOf(((AEditText)v).getText().toString());
                                s = MathUtils.formatNumber(getActivity(), d);
                            } catch (NumberFormatException ex) {
                            }
                            // The filter is reset to the new text's exact length first, because
                            // the typing limit set on focus gain would otherwise cut the formatted
                            // string when setText applies it.
                            InputFilter[] filter = new InputFilter[1];
                            filter[0] = new InputFilter.LengthFilter(s.length());
                            aet.setFilters(filter);
                            aet.setText(s);
                        }
                        break;
                }
            }
        }

    };
    public View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clearing focus first runs the focus-loss formatting on whichever number field is
            // being edited before the picker covers it.
            carbsEditText.clearFocus();
            durationEditText.clearFocus();
            notesEditText.clearFocus();

            // The picker opens at the working date; the chosen day is combined with the current
            // pickedHour and pickedMinute into one instant at second 0.
            datePickerDialog = new CenteredDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    pickedYear = year;
                    pickedMonth = month;
                    pickedDay = day;

                    Calendar c = Calendar.getInstance();
                    c.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute, 0);

                    Date date = c.getTime();
                    String strDate = DateUtils.formatDate(getActivity(),
                            getActivity().getResources().getConfiguration().locale, date, false, false);

                    dateButton.setText(strDate);

                    Calendar currentTime = Calendar.getInstance();
                    Date now = currentTime.getTime();
                    long SelectedMsed = date.getTime();
                    long Nowmsed = now.getTime();

                    // A choice that lands after the present moment pulls the time back to now. For
                    // example, picking tomorrow with a stored 09:30 sets the time button,
                    // pickedHour and pickedMinute to the current clock time, while the date stays
                    // as picked.
                    if (SelectedMsed > Nowmsed) {
                        String time = DateUtils.formatTime(getActivity(), now);
                        timeButton.setText(time);
                        pickedHour = currentTime.get(Calendar.HOUR_OF_DAY);
                        pickedMinute = currentTime.get(Calendar.MINUTE);
                    }
                }
            },pickedYear, pickedMonth, pickedDay);

            // Tapping outside or pressing back closes the picker without calling onDateSet, so the
            // working date is unchanged.
            datePickerDialog.setCancelable(true);
            datePickerDialog.setCanceledOnTouchOutside(true);
            datePickerDialog.show();
        }

    };
    public View.OnClickListener timeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            carbsEditText.clearFocus();
            durationEditText.clearFocus();
            notesEditText.clearFocus();

            // Confirming changes only the hour and minute; the button label is rebuilt from the
            // full working date.
            timePickerDialog = new CenteredTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hours, int minutes) {
                    pickedHour = hours;
                    pickedMinute = minutes;

                    Calendar c = Calendar.getInstance();
                    c.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute, 0);

                    Date time = c.getTime();
                    String strTime = DateUtils.formatTime(getActivity(), time);

                    timeButton.setText(strTime);
                }
            }, pickedHour, pickedMinute, true);

            // minTd is midnight of the picked day, the lower bound handed to the picker.
            Calendar minTd = Calendar.getInstance();
            minTd.set(pickedYear, pickedMonth, pickedDay, 0, 0, 0);

            Calendar maxTd = Calendar.getInstance();
            Date current = minTd.getTime();
            maxTd.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute, 0);

            // nextDayTd is set to midnight of the current day: today's year, month and day with
            // hour, minute, second and millisecond zeroed.
            Calendar nextDayTd = Calendar.getInstance();
            current = nextDayTd.getTime();
            nextDayTd.set(current.getYear() + 1900, current.getMonth(), current.getDate(), 0, 0, 0);
            nextDayTd.set(Calendar.MILLISECOND, 0);
            long dayInSec = 24 * 60 * 60;

            // Compares whole seconds between today's midnight and the picked day's midnight. A
            // picked day at least 86400 seconds earlier, such as yesterday, may use any time up to
            // 23:59:59; today or a later day is capped at the current hour and minute.
            if ( (nextDayTd.getTime().getTime()/1000) - (minTd.getTime().getTime()/1000 ) >= dayInSec) {
                maxTd.set(pickedYear, pickedMonth, pickedDay, 23, 59, 59);
            } else {
                Calendar current1 = Calendar.getInstance();
                current = current1.getTime();
                maxTd.set(pickedYear, pickedMonth, pickedDay, current.getHours(), current.getMinutes(), 0);
            }

            // Both bounds are assigned to the picker before show() is called.
            timePickerDialog.minTime = minTd;
            timePickerDialog.maxTime = maxTd;

            timePickerDialog.setCancelable(true);
            timePickerDialog.setCanceledOnTouchOutside(true);
            timePickerDialog.show();
        }

    };
    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a callback the cancel goes straight to dismiss. With a callback, the dialog is handed
            // over with no change and no plan.
            if (actionCallback != null) {
                actionCallback.onResult(getDialog(), false, null);
            } else {
                dismiss();
            }
        }
    };
    /**
     * onOpen seeds the wheel with the dosage text currently shown; a null control or selection
     * leaves the button text untouched.
     */
    public ListWheelButton.OnListResultListener dosageResultListener = new ListWheelButton.OnListResultListener() {

        @Override
        public void onOpen(ListWheelButton ctrl) {
            dosageButton.setValue(dosageButton.getText().toString());
        }

        @Override
        public void onResult(ListWheelButton ctrl, Object sel) {
            if (ctrl != null && sel != null) {
                dosageButton.setText(String.valueOf(sel));
            }
        }

    };
    /**
     * Same pattern for insulin type: the wheel starts at the shown text and only a non-null
     * selection replaces it.
     */
    public ListWheelButton.OnListResultListener typeResultListener = new ListWheelButton.OnListResultListener() {

        @Override
        public void onOpen(ListWheelButton ctrl) {
            typeButton.setValue(typeButton.getText().toString());
        }

        @Override
        public void onResult(ListWheelButton ctrl, Object sel) {
            if (ctrl != null && sel != null) {
                typeButton.setText(String.valueOf(sel));
            }
        }

    };
    public RadioGroup.OnCheckedChangeListener categoryChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            carbsEditText.clearFocus();
            durationEditText.clearFocus();
            notesEditText.clearFocus();

            // A repeated event for the category already recorded is ignored.
            if (selectedCategoryId != checkedId) {
                // Icons swap before the form is read, so they follow the new choice in both
                // branches below.
                setCategoryIcons(selectedCategoryId, checkedId);

                // Passing true makes the comparison with originalPlan run for new plans as well as
                // stored ones. planCategory is not among the compared fields, so only edits to
                // date, time, carbs, intensity, duration, dosage, insulin type or note count here.
                boolean dataChanged = readFormAndCheckChanged(true);
                if (!dataChanged) {
                    showSettingLayout(checkedId);
                    selectedCategoryId = checkedId;
                } else {
                    // When the form differs from originalPlan the user is asked whether to save.
                    // This branch leaves the visible layout and selectedCategoryId as they were
                    // and hands the answer to SavePlanListener or DiscardPlanListener.
                    NewPlanFragment2 that = NewPlanFragment2.this;
                    String msg = that.getString(R.string.plan_save_question);
                    new AlertDialog.Builder(that.getActivity())
                            .setTitle(R.string.confirm)
                            .setMessage(msg)
                            .setPositiveButton(R.string.yes, new SavePlanListener(that))
                            .setNegativeButton(R.string.no, new DiscardPlanListener(that))
                            .show();
                }
            }
        }

    };
    /**
     * Sets the old category's radio to its off drawable and the new one's to its on drawable; an
     * id outside the four categories, such as the initial 0, changes nothing in its switch.
     */
    public void setCategoryIcons(int oldId, int newId) {
        switch (oldId) {
            case R.id.plan_category_diet:
                dietRadio.setBackgroundResource(R.drawable.plan_add_carbs_off);
                break;
            case R.id.plan_category_exercise:
                exerciseRadio.setBackgroundResource(R.drawable.plan_add_exercise_off);
                break;
            case R.id.plan_category_medication:
                medicationRadio.setBackgroundResource(R.drawable.plan_add_durg_off);
                break;
            case R.id.plan_category_insulin_and_pill:
                insulinRadio.setBackgroundResource(R.drawable.plan_add_insulin_off);
                break;
        }
        switch (newId) {
            case R.id.plan_category_diet:
                dietRadio.setBackgroundResource(R.drawable.plan_add_carbs_on);
                break;
            case R.id.plan_category_exercise:
                exerciseRadio.setBackgroundResource(R.drawable.plan_add_exercise_on);
                break;
            case R.id.plan_category_medication:
                medicationRadio.setBackgroundResource(R.drawable.plan_add_durg_on);
                break;
            case R.id.plan_category_insulin_and_pill:
                insulinRadio.setBackgroundResource(R.drawable.plan_add_insulin_on);
                break;
        }
    }
    /**
     * Hides the shown layout and shows the one for newId. An unknown id leaves
     * currentSettingLayout unchanged, so the same layout is made visible again.
     * currentSettingLayout must be non-null after the switch, which onCreateView ensures by
     * starting on the diet layout.
     */
    public void showSettingLayout(int newId) {
        if (currentSettingLayout != null)
            currentSettingLayout.setVisibility(View.INVISIBLE);
        switch (newId) {
            case R.id.plan_category_diet:
                currentSettingLayout = dietSettingLayout;
                break;
            case R.id.plan_category_exercise:
                currentSettingLayout = exerciseSettingLayout;
                break;
            case R.id.plan_category_medication:
                currentSettingLayout = medicationSettingLayout;
                break;
            case R.id.plan_category_insulin_and_pill:
                currentSettingLayout = insulinSettingLayout;
                break;
        }
        currentSettingLayout.setVisibility(View.VISIBLE);
    }
    public RadioGroup.OnCheckedChangeListener intensityChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup arg0, int checkedId) {
            carbsEditText.clearFocus();
            durationEditText.clearFocus();
            notesEditText.clearFocus();
            // The same off/on swap as setCategoryIcons, for the three intensity buttons.
            // selectedIntensityId is updated only after both switches, so the old id is still
            // known when choosing the off drawable.
            if (selectedIntensityId != checkedId) {
                switch (selectedIntensityId) {
                    case R.id.intensity_heavy:
                        heavyIntensityButton.setBackgroundResource(R.drawable.plan_add_exercise_intensity_off_03);
                        break;
                    case R.id.intensity_medium:
                        mediumIntensityButton.setBackgroundResource(R.drawable.plan_add_exercise_intensity_off_02);
                        break;
                    case R.id.intensity_light:
                        lightIntensityButton.setBackgroundResource(R.drawable.plan_add_exercise_intensity_off_01);
                        break;
                }
                switch (checkedId) {
                    case R.id.intensity_heavy:
                        heavyIntensityButton.setBackgroundResource(R.drawable.plan_add_exercise_intensity_on_03);
                        break;
                    case R.id.intensity_medium:
                        mediumIntensityButton.setBackgroundResource(R.drawable.plan_add_exercise_intensity_on_02);
                        break;
                    case R.id.intensity_light:
                        lightIntensityButton.setBackgroundResource(R.drawable.plan_add_exercise_intensity_on_01);
                        break;
                }
                selectedIntensityId = checkedId;
            }
        }

    };
    public View.OnFocusChangeListener notesFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only losing focus calls UiUtils.toggleKeyboard, passing the notes field and the flag
            // 4.
            if (!hasFocus)
                UiUtils.toggleKeyboard(getActivity(), notesEditText, 4);
            notesSnapshot.equals(notesEditText.getText().toString());
        }

    };
    public LinedEditText.ImeBackListener notesImeBackListener = new LinedEditText.ImeBackListener() {

        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            // Back with the keyboard open clears focus, which runs notesFocusListener's focus-loss
            // path.
            notesEditText.clearFocus();
        }

    };
    public View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With false, a plan whose id is 0 always counts as changed, so a new plan is always
            // written; a stored plan is written only when a compared field differs.
            boolean dataChanged = readFormAndCheckChanged(false);
            if (dataChanged) {
                // The saved dosage becomes the default that onCreateView reads for the next new
                // plan.
                PrefsUtils.savePreference(getActivity(), "DOSAGE", plan.dosage);

                // A rec_status of 1 becomes 2 on every save that writes; any other value is
                // written unchanged.
                if (plan.recStatus == 1)
                    plan.recStatus = 2;

                // Existing entries are updated by id, new ones are inserted.
                BaseTableDao table = planStore.diaryTable;
                // Keys are the diary table's column names. Every plan field is written, including
                // data_sys_id and isdemo, which the form does not edit.
                HashMap<String, Object> values = new HashMap<>();
                values.put("diary_date", plan.diaryDate);
                values.put("phaseii", plan.phaseII);
                values.put("plan_category", plan.planCategory);
                values.put("Carbs", plan.carbs);
                values.put("intensity", plan.intensity);
                values.put("duration", plan.duration);
                values.put("dosage", plan.dosage);
                values.put("insulin_type", plan.insulinType);
                values.put("rec_status", plan.recStatus);
                values.put("data_sys_id", plan.dataSysId);
                values.put("note", plan.note);
                values.put("isdemo", plan.isDemo);
                if (plan.id != 0) {
                    HashMap<String, String> where = new HashMap<>();
                    where.put("_id", String.valueOf(plan.id));
                    table.updateRows(values, where);
                } else {
                    table.insertRow(values);
                }
            }
            // The callback receives whether anything was written and the plan as it now stands;
            // without a callback the dialog simply closes.
            if (actionCallback != null) {
                actionCallback.onResult(getDialog(), dataChanged, plan);
            } else {
                dismiss();
            }
        }
    };
    /**
     * Kept so onPause can close an open picker; each tap on the date or time button replaces the
     * instance, and onPause sets it to null.
     */
    public CenteredDatePickerDialog datePickerDialog;
    public CenteredTimePickerDialog timePickerDialog;
    /**
     * Wraps the helper's writable database in onCreate; onCreateView loads entries through it and
     * save writes through its diaryTable.
     */
    public DiaryStore planStore;
    public RelativeLayout dietSettingLayout;
    public RelativeLayout medicationSettingLayout;
    public RelativeLayout exerciseSettingLayout;
    public RelativeLayout insulinSettingLayout;
    /**
     * Whichever of the four settings layouts is visible; showSettingLayout hides it before
     * switching.
     */
    public RelativeLayout currentSettingLayout;
    public Button dateButton;
    public Button timeButton;
    public AEditText carbsEditText;
    public AEditText durationEditText;
    public ListWheelButton dosageButton;
    public ListWheelButton typeButton;
    public LinedEditText notesEditText;
    public Button saveButton;
    public Button cancelButton;
    public RadioGroup categoryGroup;
    public RadioButton dietRadio;
    public RadioButton exerciseRadio;
    public RadioButton medicationRadio;
    public RadioButton insulinRadio;
    public RadioGroup intensityGroup;
    public RadioButton lightIntensityButton;
    public RadioButton mediumIntensityButton;
    public RadioButton heavyIntensityButton;
    /**
     * The working entry. readFormAndCheckChanged overwrites it from the widgets, and it is what
     * gets saved and passed to actionCallback.
     */
    public DiaryEntry plan;
    /**
     * The snapshot taken by copyPlanForDisplay when the form opens. Comparisons are made against
     * it, and in this class it is assigned only in onCreateView.
     */
    public DiaryEntry originalPlan;
    public String notesSnapshot;

    /**
     * Radio id of the highlighted intensity; it stays 0 until a check fires
     * intensityChangeListener, so the first change finds no button to switch off.
     */
    public int selectedIntensityId;
    /**
     * Radio id of the shown category; onCreateView sets it to diet, and categoryChangeListener
     * updates it only when the form is unchanged.
     */
    public int selectedCategoryId;
    /**
     * The working date in Calendar terms: month is zero-based and hour runs 0 to 23.
     */
    public int pickedYear;
    public int pickedMonth;
    public int pickedDay;
    public int pickedHour;
    public int pickedMinute;
    /**
     * Optional receiver for save and cancel; when it is null, those buttons dismiss the dialog.
     */
    public DialogResultListener actionCallback;

    /**
     * Compares the new values to the old-& ever existing-values.
     * Provides new values for all fields of plan{}.
     *
     * @returns If plan data changed, returns true; false otherwise.
     */
    public boolean readFormAndCheckChanged(final boolean aToDb) {
        // hasChanged stays false when both plan and originalPlan are null.
        boolean hasChanged = false;

        // With no plan there is nothing to read, and the result is true only if a snapshot exists.
        if (plan != null) {
            Calendar cal = Calendar.getInstance();
            // Calendar.set leaves the milliseconds of the current clock in place, so diaryDate
            // carries them.
            cal.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute, 0);
            // Clearing focus first lets focusFilterListener finish formatting carbs and duration,
            // so the text read below is the final value.
            if (carbsEditText.isFocused())
                carbsEditText.clearFocus();
            if (durationEditText.isFocused())
                durationEditText.clearFocus();
            if (dosageButton.isFocused())
                dosageButton.clearFocus();

            //----------------------------------
            // Build basic plan data snapshot.
            //----------------------------------

            plan.diaryDate = cal.getTimeInMillis();
            // phaseII is always 1 here, matching the value copyPlanForDisplay puts in the
            // snapshot.
            plan.phaseII = 1;
            // Radio ids map to the stored codes diet 0, exercise 1, insulin 2 and medication 3.
            // The default label sits on the diet case, so no selection counts as diet.
            switch (categoryGroup.getCheckedRadioButtonId()) {
                default:
                case R.id.plan_category_diet:
                    plan.planCategory = 0;
                    break;
                case R.id.plan_category_exercise:
                    plan.planCategory = 1;
                    break;
                case R.id.plan_category_medication:
                    plan.planCategory = 3;
                    break;
                case R.id.plan_category_insulin_and_pill:
                    plan.planCategory = 2;
                    break;
            }
            plan.carbs = carbsEditText.getText().toString();
            // Intensity codes are light 0, medium 1 and heavy 2; no selection counts as light.
            switch (intensityGroup.getCheckedRadioButtonId()) {
                default:
                case R.id.intensity_light:
                    plan.intensity = 0;
                    break;
                case R.id.intensity_medium:
                    plan.intensity = 1;
                    break;
                case R.id.intensity_heavy:
                    plan.intensity = 2;
                    break;
            }
            plan.duration = durationEditText.getText().toString();
            // Empty dosage text becomes 0. Other text is parsed with Integer.valueOf, which throws
            // NumberFormatException if it is not a whole number.
            plan.dosage = (dosageButton.getText().length() > 0)?
                    Integer.valueOf(dosageButton.getText().toString()): 0;
            // Stored as the position of the shown text in the type list, or 0 when the text is not
            // found.
            plan.insulinType = getListIndex(typeButton);
            plan.note = notesEditText.getText().toString();

            //----------------------------------
            // Compare to the original plan.
            //----------------------------------

            boolean planChanged = false;
            // The comparison runs only when a snapshot exists and either aToDb is set or the plan
            // is stored. Otherwise the plan counts as changed, as for a new plan saved with aToDb
            // false.
            if (originalPlan != null && (aToDb || (plan.id != 0))) {
                Calendar calP = Calendar.getInstance();
                Calendar calO = Calendar.getInstance();
                calP.setTimeInMillis(plan.diaryDate);
                calO.setTimeInMillis(originalPlan.diaryDate);
                // Date and time count as changed whenever DateUtils.minutesBetween reports a
                // non-zero gap; taking the absolute value makes the order of the two times
                // irrelevant.
                long min = DateUtils.minutesBetween(calP.getTimeInMillis(), calO.getTimeInMillis());
                int minD = Math.abs((int)min);
                if (minD > 0)
                    planChanged = true;
                // plan's strings come from widget text and are never null; a null in originalPlan
                // simply fails equals and counts as a change.
                if (! plan.carbs.equals(originalPlan.carbs))
                    planChanged = true;
                if (plan.intensity != originalPlan.intensity)
                    planChanged = true;
                if (! plan.duration.equals(originalPlan.duration))
                    planChanged = true;
                if (plan.dosage != originalPlan.dosage)
                    planChanged = true;
                if (plan.insulinType != originalPlan.insulinType)
                    planChanged = true;
                if (! plan.note.equals(originalPlan.note))
                    planChanged = true;
            } else {
                planChanged = true;
            }

            if (aToDb)
                hasChanged = planChanged;
            else
                hasChanged = planChanged;
        }
        else if (originalPlan != null) {
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Looks up the shown text in the control's list. A missing list and an unmatched text both
     * give 0, so the first entry is assumed.
     */
    private int getListIndex(ListWheelButton ctrl) {
        String s = ctrl.getText().toString();
        int i = (ctrl.list != null) ? ctrl.list.indexOf(s) : -1;
        if (i < 0)
            i = 0;
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so planStore is ready when the entry is loaded.
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog is created, so it takes effect.
        setStyle(1, R.style.Theme_NoBorderDialog);
        SQLiteOpenHelper osh = TdLinkDbHelper.getInstance(getActivity());
        // Opens the shared helper's writable database once per fragment instance.
        planStore = new DiaryStore( osh.getWritableDatabase() );
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_plan2, container, false);
        notesSnapshot = "";

        RelativeLayout root = (RelativeLayout) rootView.findViewById(R.id.root);
        dietSettingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_diet_setting);
        exerciseSettingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_exercise_setting);
        insulinSettingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_insulin_setting);
        medicationSettingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_medication_setting);
        dateButton = (Button) rootView.findViewById(R.id.btn_date);
        timeButton = (Button) rootView.findViewById(R.id.btn_time);
        carbsEditText = (AEditText) rootView.findViewById(R.id.tv_carbs);
        durationEditText = (AEditText) rootView.findViewById(R.id.tv_duration);
        dosageButton = (ListWheelButton) rootView.findViewById(R.id.tv_dosage);
        typeButton = (ListWheelButton) rootView.findViewById(R.id.sp_type);
        notesEditText = (LinedEditText) rootView.findViewById(R.id.lv_notes);
        saveButton = (Button) rootView.findViewById(R.id.btn_save);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);

        categoryGroup = (RadioGroup) rootView.findViewById(R.id.rg_plan_category);
        dietRadio = (RadioButton) rootView.findViewById(R.id.plan_category_diet);
        exerciseRadio = (RadioButton) rootView.findViewById(R.id.plan_category_exercise);
        medicationRadio = (RadioButton) rootView.findViewById(R.id.plan_category_medication);
        insulinRadio = (RadioButton) rootView.findViewById(R.id.plan_category_insulin_and_pill);

        intensityGroup = (RadioGroup) rootView.findViewById(R.id.rg_intensity);
        lightIntensityButton = (RadioButton) rootView.findViewById(R.id.intensity_light);
        mediumIntensityButton = (RadioButton) rootView.findViewById(R.id.intensity_medium);
        heavyIntensityButton = (RadioButton) rootView.findViewById(R.id.intensity_heavy);

        // Listeners are attached before copyPlanForDisplay fills the form. As a result, its
        // intensityGroup.check fires intensityChangeListener, which highlights the stored
        // intensity and records selectedIntensityId.
        carbsEditText.setOnEditTextImeBackListener(imeBackListener);
        carbsEditText.setOnFocusChangeListener(focusFilterListener);
        durationEditText.setOnEditTextImeBackListener(imeBackListener);
        durationEditText.setOnFocusChangeListener(focusFilterListener);
        dosageButton.setOnResultListener(dosageResultListener);
        dateButton.setOnClickListener(dateClickListener);
        timeButton.setOnClickListener(timeClickListener);

        categoryGroup.setOnCheckedChangeListener(categoryChangeListener);
        intensityGroup.setOnCheckedChangeListener(intensityChangeListener);
        typeButton.setOnResultListener(typeResultListener);

        notesEditText.setOnFocusChangeListener(notesFocusListener);
        notesEditText.setOnEditTextImeBackListener(notesImeBackListener);
        saveButton.setOnClickListener(saveClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // Gives the dialog window a transparent background, centers it and sets it to 95% of the
        // screen width, for example 1026 of 1080 pixels.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        params.gravity = Gravity.CENTER;
        params.width = (int) (metrics.widthPixels * 0.95);
        dialogWindow.setAttributes(params);

        carbsEditText.setIsNewPlanPage(true);
        durationEditText.setIsNewPlanPage(true);

        // The dosage choices are the strings 1 through 45.
        ArrayList<String> dosageList = new ArrayList<String>();
        for (int i = 1; i <= 45; i++) {
            dosageList.add(String.valueOf(i));
        }
        dosageButton.setList(dosageList);

        // The type list must be set before copyPlanForDisplay runs, because that method shows the
        // type by indexing this list.
        List<String> typeList = Arrays.asList(getResources().getStringArray(R.array.isulin_type));
        typeButton.setList(typeList);

        // Diet is the starting category. selectedCategoryId matches it, so categoryChangeListener
        // ignores a later check of diet.
        currentSettingLayout = dietSettingLayout;
        selectedCategoryId = R.id.plan_category_diet;
        currentSettingLayout.setVisibility(View.VISIBLE);

        // The entry is fetched by the argument id, which is 0 if the key is missing, using the
        // DEMO_MODE setting; a null result leads to the new-plan branch below.
        Bundle args = getArguments();
        if (args != null) {
            int diaryId = args.getInt("NewPlanFragment2DiaryId");
            boolean inDemoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
            plan = planStore.getEntry(diaryId, inDemoMode);
        }

        Calendar cal = Calendar.getInstance();
        // Seconds are zeroed so a new plan starts on a whole minute.
        cal.set(Calendar.SECOND, 0);
        Date date = cal.getTime();
        // A new plan takes every default from preferences. The dosage preference is parsed from
        // its text form, so a non-numeric stored value throws NumberFormatException.
        if (plan == null) {
            plan = new DiaryEntry();
            int isDemo = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE)? 1: 0;
            int dosage = Integer.valueOf(PrefsUtils.getPreference(getActivity(), "DOSAGE", BirthdayDefaults.DEFAULT_VALUE).toString());

            plan.isDemo = isDemo;
            plan.diaryDate = cal.getTimeInMillis();
            plan.phaseII = (Integer)PrefsUtils.getPreference(getActivity(), "PHASEII", BirthdayDefaults.ONE);
            plan.planCategory = (Integer)PrefsUtils.getPreference(getActivity(), "PLAN_CATEGORY", BirthdayDefaults.ZERO);
            plan.carbs = PrefsUtils.getPreference(getActivity(), "CARBS", "").toString();
            plan.intensity = (Integer)PrefsUtils.getPreference(getActivity(), "INTENSITY", BirthdayDefaults.ZERO);
            plan.duration = PrefsUtils.getPreference(getActivity(), "DURATION", "").toString();
            plan.dosage = dosage;
            plan.insulinType = (Integer)PrefsUtils.getPreference(getActivity(), "INSULIN_TYPE", BirthdayDefaults.ZERO);
            plan.note = PrefsUtils.getPreference(getActivity(), "NOTE", "").toString();
        } else {
            // A stored plan keeps its own date, which then drives the buttons and the working
            // date.
            cal.setTimeInMillis(plan.diaryDate);
            date = cal.getTime();
        }
        pickedYear = cal.get(Calendar.YEAR);
        pickedMonth = cal.get(Calendar.MONTH);
        pickedDay = cal.get(Calendar.DAY_OF_MONTH);
        pickedHour = cal.get(Calendar.HOUR_OF_DAY);
        pickedMinute = cal.get(Calendar.MINUTE);

        Resources res = getActivity().getResources();
        Configuration conf = res.getConfiguration();

        String strDate = DateUtils.formatDate(getActivity(), conf.locale, date, false, false);
        String time = DateUtils.formatTime(getActivity(), date);
        dateButton.setText(strDate);
        timeButton.setText(time);
        // copyPlanForDisplay fills the widgets from plan and also returns the snapshot used by
        // every later comparison.
        originalPlan = copyPlanForDisplay(plan);

        // Only a stored plan, with an id other than 0, selects its category. For any category but
        // diet, the check fires categoryChangeListener, which shows that category's layout when
        // the just-filled form still matches originalPlan.
        if (plan.id != 0) {
            int selected = 0;
            switch (plan.planCategory) {
                case 0:
                    selected = R.id.plan_category_diet;
                    categoryGroup.check(selected);
                    break;
                case 1:
                    selected = R.id.plan_category_exercise;
                    categoryGroup.check(selected);
                    break;
                case 3:
                    selected = R.id.plan_category_medication;
                    categoryGroup.check(selected);
                    break;
                case 2:
                    selected = R.id.plan_category_insulin_and_pill;
                    categoryGroup.check(selected);
                    break;
            }
            // The category radios are then disabled, so a stored plan's category cannot be
            // changed; the cast requires every child of the group to be a RadioButton.
            for (int i = 0; i < categoryGroup.getChildCount(); i++) {
                ((RadioButton) categoryGroup.getChildAt(i)).setEnabled(false);
            }
        }
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes every dialog this fragment may have open: the tagged child alert, both pickers
        // and the two wheel dialogs. The pickers are rebuilt on the next tap.
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
        if (dosageButton.dialog != null)
            dosageButton.dialog.dismiss();
        if (typeButton.dialog != null)
            typeButton.dialog.dismiss();
    }

    /**
     * Returns null for a null input, and in that case touches no widget or working field.
     */
    public final DiaryEntry copyPlanForDisplay (final DiaryEntry fromPlan) {
        DiaryEntry onScreen = null;
        if (fromPlan != null) {
            // The snapshot holds the compared fields plus isDemo, diaryDate and planCategory, with
            // phaseII forced to 1 as in readFormAndCheckChanged; the id is not copied.
            onScreen = new DiaryEntry();
            onScreen.isDemo = fromPlan.isDemo;
            onScreen.diaryDate = fromPlan.diaryDate;
            onScreen.phaseII = 1;
            onScreen.planCategory = fromPlan.planCategory;
            onScreen.carbs = fromPlan.carbs;
            onScreen.intensity = fromPlan.intensity;
            onScreen.duration = fromPlan.duration;
            onScreen.dosage = fromPlan.dosage;
            onScreen.insulinType = fromPlan.insulinType;
            onScreen.note = fromPlan.note;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(fromPlan.diaryDate);
            // Also resets the working date from fromPlan, so any date or time picked earlier is
            // discarded.
            pickedYear = cal.get(Calendar.YEAR);
            pickedMonth = cal.get(Calendar.MONTH);
            pickedDay = cal.get(Calendar.DAY_OF_MONTH);
            pickedHour = cal.get(Calendar.HOUR_OF_DAY);
            pickedMinute = cal.get(Calendar.MINUTE);

            Resources res = getActivity().getResources();
            Configuration conf = res.getConfiguration();

            String strDate = DateUtils.formatDate(getActivity(), conf.locale, cal.getTime(), false, false);
            String time = DateUtils.formatTime(getActivity(), cal.getTime());
            dateButton.setText(strDate);
            timeButton.setText(time);

            // A stored carbs value longer than the 4-character typing limit gets a matching
            // filter, for example 5 for "12345", so setText does not truncate it.
            int len = fromPlan.carbs.length();
            if (len > 4) {
                InputFilter[] filter = new InputFilter[1];
                filter[0] = new InputFilter.LengthFilter(len);
                carbsEditText.setFilters(filter);
            }
            carbsEditText.setText(fromPlan.carbs);

            int selected = 0;
            // Any unknown intensity code falls through the default label to light.
            switch (fromPlan.intensity) {
                default:
                case 0:
                    selected = R.id.intensity_light;
                    break;
                case 1:
                    selected = R.id.intensity_medium;
                    break;
                case 2:
                    selected = R.id.intensity_heavy;
                    break;
            }
            intensityGroup.check(selected);

            // The same widening applies to duration when its stored text is longer than the
            // 3-character limit.
            len = fromPlan.duration.length();
            if (len > 3) {
                InputFilter[] filter = new InputFilter[1];
                filter[0] = new InputFilter.LengthFilter(len);
                durationEditText.setFilters(filter);
            }
            durationEditText.setText(fromPlan.duration);
            dosageButton.setText(Integer.toString(fromPlan.dosage));
            List<String> types = typeButton.list;
            // The insulin type code is used as a list index. A negative code or a missing list
            // shows empty text, while a code past the end of the list throws
            // IndexOutOfBoundsException.
            typeButton.setText((fromPlan.insulinType >= 0 && types != null) ? types.get(fromPlan.insulinType) : "");
            notesEditText.setText(fromPlan.note);
        }
                return onScreen;
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
