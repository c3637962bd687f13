/*
 * Lets the user edit five daily routine times (the GET_UP_TIME, BREAKFAST_TIME, LUNCH_TIME,
 * DINNER_TIME and SLEEP_TIME entries) and a meal-type hour setting, and shows the time window each
 * choice gives on a pie of eight tappable segments. onCreateView reads the values from preferences
 * into the live times map and mealType and wires every listener. It then checks the wake-up radio
 * to drive the first segment selection, and snapshots the values so hasChanges can compare against
 * them later. Radio buttons and segments are kept in step through two guard flags, and both paths
 * end in updateTimeRange, which fills the from/to labels. Tapping a radio opens a time picker
 * bounded by the neighbouring times, and the hour wheel changes mealType and refreshes the range.
 * Leaving by back or by a tab goes through confirmLeave and then handleDialogResult.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.widget.actionsheet.HourWheelButton;
import com.cyrobex.ifora.widget.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import app.date.DateUtils;
import app.date.PrefsUtils;
import app.ui.DbFragment;
import app.ui.HelpDialogFragment;
import app.util.ValueMappers;
import app.config.BirthdayDefaults;
import unit.GlucoseUnit;
import network.NetworkUtils;
import math.MathUtils;
import ui.CenteredTimePickerDialog;

/**
 * The listeners are field initializers, so they exist before onCreateView binds the views; they
 * read the view fields only when called, which can happen only after those views are bound.
 */
public class DailyRoutinePreferenceFragment extends DbFragment {

    public RelativeLayout root;
    public ImageButton backButton;
    public ImageButton helpButton;

    public RelativeLayout bodyBackground;

    public ImageView pieImage;
    public ImageView pieBackgroundImage;

    /**
     * The eight segment layouts use the IDs img_circle_N. Each has an icon (img_circle_icon_N)
     * that goes to the same listener and is treated as the same segment.
     */
    public RelativeLayout circleOne;
    public RelativeLayout circleTwo;
    public RelativeLayout circleFour;
    public RelativeLayout circleFive;
    public RelativeLayout circleSeven;
    public RelativeLayout circleEight;
    public RelativeLayout circleTen;
    public RelativeLayout circleEleven;

    public ImageView circleOneIcon;
    public ImageView circleTwoIcon;
    public ImageView circleFourIcon;
    public ImageView circleFiveIcon;
    public ImageView circleSevenIcon;
    public ImageView circleEightIcon;
    public ImageView circleTenIcon;
    public ImageView circleElevenIcon;

    /**
     * Shows the current meal-type choice as a formatted hour prefix plus one after_meal_hours
     * entry. Wheel results arrive through hourResultListener.
     */
    public HourWheelButton hourButton;

    public TextView fromTimeText;
    public TextView toTimeText;
    public TextView timeDescText;

    public RadioGroup timeGroup;
    public RadioButton radioWakeup;
    public RadioButton radioBreakfast;
    public RadioButton radioLunch;
    public RadioButton radioDinner;
    public RadioButton radioBedtime;

    public TextView wakeupText;
    public TextView breakfastText;
    public TextView lunchText;
    public TextView dinnerText;
    public TextView bedtimeText;

    /**
     * The highlighted segment. It is always one of the eight circle layouts and never an icon,
     * because circleClickListener stores the layout even when an icon was tapped. Its getId() is
     * therefore always an ID that updateTimeRange accepts. The initial wake-up check in
     * onCreateView sets it.
     */
    public View selectedCircle;

    /**
     * After a wheel result this is 1, 2 or 3 (the wheel row plus one). At start it comes from the
     * stored preference through NetworkUtils.toMealType. Every range calculation except wake-up
     * and bedtime takes it as input.
     */
    public int mealType;

    /**
     * Live values keyed by the preference names, each a 24-hour HH:mm string. The range
     * calculations and the picker bounds read from this map.
     */
    public HashMap<String, String> times;

    /**
     * True while groupCheckListener runs. The segment click it triggers then skips checking a
     * radio again, so a check made from a radio does not bounce back into the group.
     */
    public boolean checkingRadio;

    /**
     * True while circleClickListener runs. The radio check it triggers then skips calling back
     * into the segment listener. Together with checkingRadio, this keeps the two listeners from
     * recursing into each other.
     */
    public boolean suppressCircleClick;
    /**
     * Set true when the save prompt is shown, and held true around the pop and tab switch in
     * handleDialogResult.
     */
    public boolean suppressTabChange;

    /**
     * The radio that currently has the selected style. Its look is reset on the next check change.
     * It is null until the first check.
     */
    public RadioButton selectedRadio;

    /**
     * The last leave prompt shown. onPause keeps this reference so it can dismiss the prompt while
     * an import is running.
     */
    public AlertDialog saveDialog;

    /**
     * Copy taken by saveTimesSnapshot and compared entry by entry in hasChanges.
     */
    public HashMap<String, String> savedTimes;
    public int savedMealType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // attachToRoot is false because the returned view is attached by the fragment framework,
        // not here.
        View layout = inflater.inflate(R.layout.daily_routine_preference, container,
                false);

        root = (RelativeLayout) layout.findViewById(R.id.root);
        backButton = (ImageButton) layout.findViewById(R.id.btn_back);
        helpButton = (ImageButton) layout.findViewById(R.id.btn_help);
        hourButton = (HourWheelButton) layout.findViewById(R.id.btn_hour);

        bodyBackground = (RelativeLayout) layout.findViewById(R.id.body_background);

        pieImage = (ImageView) layout.findViewById(R.id.img_pie);
        pieBackgroundImage = (ImageView) layout.findViewById(R.id.img_pie_background);

        circleOne = (RelativeLayout) layout.findViewById(R.id.img_circle_1);
        circleTwo = (RelativeLayout) layout.findViewById(R.id.img_circle_2);
        circleFour = (RelativeLayout) layout.findViewById(R.id.img_circle_4);
        circleFive = (RelativeLayout) layout.findViewById(R.id.img_circle_5);
        circleSeven = (RelativeLayout) layout.findViewById(R.id.img_circle_7);
        circleEight = (RelativeLayout) layout.findViewById(R.id.img_circle_8);
        circleTen = (RelativeLayout) layout.findViewById(R.id.img_circle_10);
        circleEleven = (RelativeLayout) layout.findViewById(R.id.img_circle_11);

        circleOneIcon = (ImageView) layout.findViewById(R.id.img_circle_icon_1);
        circleTwoIcon = (ImageView) layout.findViewById(R.id.img_circle_icon_2);
        circleFourIcon = (ImageView) layout.findViewById(R.id.img_circle_icon_4);
        circleFiveIcon = (ImageView) layout.findViewById(R.id.img_circle_icon_5);
        circleSevenIcon = (ImageView) layout.findViewById(R.id.img_circle_icon_7);
        circleEightIcon = (ImageView) layout.findViewById(R.id.img_circle_icon_8);
        circleTenIcon = (ImageView) layout.findViewById(R.id.img_circle_icon_10);
        circleElevenIcon = (ImageView) layout.findViewById(R.id.img_circle_icon_11);

        fromTimeText = (TextView) layout.findViewById(R.id.tv_time_from);
        toTimeText = (TextView) layout.findViewById(R.id.tv_time_to);
        timeDescText = (TextView) layout.findViewById(R.id.tv_time_desc);

        timeGroup = (RadioGroup) layout.findViewById(R.id.rg_time);
        radioWakeup = (RadioButton) layout.findViewById(R.id.rb_wakeup);
        radioBreakfast = (RadioButton) layout.findViewById(R.id.rb_breakfast);
        radioLunch = (RadioButton) layout.findViewById(R.id.rb_lunch);
        radioDinner = (RadioButton) layout.findViewById(R.id.rb_dinner);
        radioBedtime = (RadioButton) layout.findViewById(R.id.rb_bedtime);

        wakeupText = (TextView) layout.findViewById(R.id.tv_wakeup);
        breakfastText = (TextView) layout.findViewById(R.id.tv_breakfast);
        lunchText = (TextView) layout.findViewById(R.id.tv_lunch);
        dinnerText = (TextView) layout.findViewById(R.id.tv_dinner);
        bedtimeText = (TextView) layout.findViewById(R.id.tv_bedtime);

        hourButton.setTextColor(Color.BLACK);

        backButton.setOnClickListener(backClickListener);
        helpButton.setOnClickListener(helpClickListener);

        hourButton.setOnResultListener(hourResultListener);

        // Each segment and its icon share one listener, which tells them apart only by view ID.
        circleOne.setOnClickListener(circleClickListener);
        circleTwo.setOnClickListener(circleClickListener);
        circleFour.setOnClickListener(circleClickListener);
        circleFive.setOnClickListener(circleClickListener);
        circleSeven.setOnClickListener(circleClickListener);
        circleEight.setOnClickListener(circleClickListener);
        circleTen.setOnClickListener(circleClickListener);
        circleEleven.setOnClickListener(circleClickListener);

        circleOneIcon.setOnClickListener(circleClickListener);
        circleTwoIcon.setOnClickListener(circleClickListener);
        circleFourIcon.setOnClickListener(circleClickListener);
        circleFiveIcon.setOnClickListener(circleClickListener);
        circleSevenIcon.setOnClickListener(circleClickListener);
        circleEightIcon.setOnClickListener(circleClickListener);
        circleTenIcon.setOnClickListener(circleClickListener);
        circleElevenIcon.setOnClickListener(circleClickListener);

        // The group listener handles checked styling and segment sync, and the per-radio click
        // listeners open the picker. A setChecked call from code fires only the group listener, so
        // checking a radio in code never opens a picker.
        timeGroup.setOnCheckedChangeListener(groupCheckListener);

        radioWakeup.setOnClickListener(radioClickListener);
        radioBreakfast.setOnClickListener(radioClickListener);
        radioLunch.setOnClickListener(radioClickListener);
        radioDinner.setOnClickListener(radioClickListener);
        radioBedtime.setOnClickListener(radioClickListener);

        //times as SharedPreferences are saved in 24 hour format
        times = new HashMap<>();
        // Each preference is read as an Object and turned into a string. The defaults are 24-hour
        // strings, for example 07:00 for wake-up and 23:00 for bedtime.
        Object value = PrefsUtils
                .getPreference(getActivity(), "GET_UP_TIME", "07:00");
        times.put("GET_UP_TIME", value.toString());
        value = PrefsUtils
                .getPreference(getActivity(), "BREAKFAST_TIME", "08:00");
        times.put("BREAKFAST_TIME", value.toString());
        value = PrefsUtils
                .getPreference(getActivity(), "LUNCH_TIME", "12:00");
        times.put("LUNCH_TIME", value.toString());
        value = PrefsUtils
                .getPreference(getActivity(), "DINNER_TIME", "18:00");
        times.put("DINNER_TIME", value.toString());
        value = PrefsUtils
                .getPreference(getActivity(), "SLEEP_TIME", "23:00");
        times.put("SLEEP_TIME", value.toString());

        // Pulled back out of the map so each radio label is built from the same value that the
        // ranges will use.
        String wakeupTime = times.get("GET_UP_TIME");
        String breakfastTime = times.get("BREAKFAST_TIME");
        String lunchTime = times.get("LUNCH_TIME");
        String dinnerTime = times.get("DINNER_TIME");
        String sleepTime = times.get("SLEEP_TIME");

        // The stored 24 hour strings are shown in the device's own clock style.
        radioWakeup.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(wakeupTime, "HH:mm")));

        radioBreakfast.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(breakfastTime, "HH:mm")));

        radioLunch.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(lunchTime, "HH:mm")));

        radioDinner.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(dinnerTime, "HH:mm")));

        radioBedtime.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(sleepTime, "HH:mm")));

        // The stored value is cast to Float, so EAT_TIME must be stored as a Float (or be absent
        // so the default is used); any other type throws ClassCastException.
        value = PrefsUtils.getPreference(getActivity(),
                "EAT_TIME", BirthdayDefaults.SCALE);

        mealType = NetworkUtils.toMealType((Float) value);

        // The code reads indexes 0 to 2 of this array, so after_meal_hours needs at least three
        // entries.
        String[] hours = getResources().getStringArray(R.array.after_meal_hours);

        // The button label is this prefix, built from scaleFactor(mealType), followed by one
        // after_meal_hours entry. This is the same shape of text that getHourItems and onResult
        // produce.
        String prefix = MathUtils.formatHours(getActivity(),
                ValueMappers.scaleFactor(mealType));

        // Picks the hours entry from GlucoseUnit.ordinal(mealType). Any result outside 0 to 2
        // falls to the middle entry hours[1], which matches the wheel's fallback to mealType 2.
        switch (GlucoseUnit.ordinal(mealType)) {
            case 0:
                hourButton.setText(ValueMappers.newStringBuilder(prefix)
                        .append(hours[0]).toString());
                break;
            case 1:
                hourButton.setText(ValueMappers.newStringBuilder(prefix)
                        .append(hours[1]).toString());
                break;
            case 2:
                hourButton.setText(ValueMappers.newStringBuilder(prefix)
                        .append(hours[2]).toString());
                break;
            default:
                hourButton.setText(ValueMappers.newStringBuilder(prefix)
                        .append(hours[1]).toString());
                break;
        }

        // This call must come after the listeners are registered and times and mealType are
        // loaded. The check fires groupCheckListener, which selects circleOne and calls
        // updateTimeRange with these values, so the first range is filled before the screen shows.
        radioWakeup.setChecked(true);

        // The snapshot is taken after the initial check, so the loaded values count as unchanged.
        // Any later edit to times or mealType makes hasChanges return true.
        saveTimesSnapshot();
        // Sizing waits for a layout pass, because the views report zero width and height while
        // onCreateView runs.
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return layout;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // An open hour wheel dialog is closed on every pause.
        if (hourButton.dialog != null) {
            hourButton.dialog.dismiss();
        }

        // The save prompt is dismissed only while ImportActivity.importInProgress is set. In every
        // other case it stays up across a pause.
        if (ImportActivity.importInProgress && saveDialog != null) {
            saveDialog.dismiss();
        }
    }

    /**
     * Sizes the pie and its eight segments to fit the body area once real sizes are known. If the
     * pie already fits, it leaves the layout as declared.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The views are bound in onCreateView, so a layout pass that comes before that just
            // returns and waits for a later pass.
            if (bodyBackground == null || pieImage == null) {
                return;
            }

            // Both heights must be non-zero. Until then the listener stays registered and runs
            // again on the next layout pass.
            if (bodyBackground.getHeight() > 0 && pieImage.getHeight() > 0) {
                // If the pie is already smaller than the body in both width and height, nothing is
                // resized and the listener is removed.
                if (bodyBackground.getHeight() > pieImage.getHeight() &&
                        bodyBackground.getWidth() > pieImage.getWidth()) {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    return;
                }

                int bodyHeight = bodyBackground.getHeight();
                int bodyWidth = bodyBackground.getWidth();

                // The pie is square, so it takes the body's smaller side. For example, a body 600
                // tall and 500 wide gives size 500.
                int size = bodyHeight;
                if (bodyHeight > bodyWidth) {
                    size = bodyWidth;
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pieImage.getLayoutParams();

                // A 10 pixel margin is taken off the side. In that example the pie and its
                // background both become 490 by 490.
                params.width = size - 10;
                params.height = size - 10;

                pieImage.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) pieBackgroundImage.getLayoutParams();

                params.width = size - 10;
                params.height = size - 10;

                pieBackgroundImage.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) circleOne.getLayoutParams();

                // Segment sizes are fractions of the pie side. With 490, vertical is 141 (490 ×
                // 0.289 = 141.61, truncated) and horizontal is 157 (157.29). Segments 1, 5, 7 and
                // 11 get horizontal width by vertical height, and 2, 4, 8 and 10 get the two
                // swapped.
                int verticalSize = (int) ((size - 10) * 0.289F);
                int horizontalSize = (int) ((size - 10) * 0.321F);

                params.width = horizontalSize;
                params.height = verticalSize;

                circleOne.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) circleTwo.getLayoutParams();

                params.width = verticalSize;
                params.height = horizontalSize;

                circleTwo.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) circleFour.getLayoutParams();

                params.width = verticalSize;
                params.height = horizontalSize;

                circleFour.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) circleFive.getLayoutParams();

                params.width = horizontalSize;
                params.height = verticalSize;

                circleFive.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) circleSeven.getLayoutParams();

                params.width = horizontalSize;
                params.height = verticalSize;

                circleSeven.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) circleEight.getLayoutParams();

                params.width = verticalSize;
                params.height = horizontalSize;

                circleEight.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) circleTen.getLayoutParams();

                params.width = verticalSize;
                params.height = horizontalSize;

                circleTen.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) circleEleven.getLayoutParams();

                params.width = horizontalSize;
                params.height = verticalSize;

                circleEleven.setLayoutParams(params);

                // The listener is removed after one resize. Otherwise the layout passes caused by
                // these setLayoutParams calls would run this code again.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }

    };

    // button 1 is the back button; any other value leaves through a tab change
    public void confirmLeave(final int button, final Object data) {
        // With no changes there is no prompt: the result is handled as if "no" had been chosen, so
        // the user leaves at once.
        if (hasChanges()) {
            String message = getString(R.string.saveandleave);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The back path titles the prompt with the daily routine title, and a tab change
            // titles it with the settings tab name.
            builder.setTitle(button == 1 ?
                    R.string.preference_title_daily_routine : R.string.tab_setting)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes,
                            new SettingsSaveYesListener(this, button, data));
            // Each of the three buttons gets a listener holding this fragment, plus, for yes and
            // no, the button code and data, so the leave can be finished once the user answers.
            builder.setNegativeButton(R.string.cancel, new ClearFlagListener(this));
            builder.setNeutralButton(R.string.no,
                    new SettingsNoListener(this, button, data));

            // Raised before the prompt appears, and cleared at the end of the tab switch in
            // handleDialogResult.
            suppressTabChange = true;
            // The shown dialog is kept so onPause can dismiss it during an import.
            saveDialog = builder.show();
        } else {
            handleDialogResult(button, R.string.no, data);
        }
    }

    /**
     * which is a string resource ID used as a result code. confirmLeave passes R.string.no, and
     * R.string.cancel keeps the user on the settings tab. Button 1 pops the parent's child back
     * stack. Buttons 2 and 3 switch tabs. Any other button code does nothing.
     */
    public final void handleDialogResult(int button, int which, Object data) {
        switch (button) {
            case 1:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case 2:
            case 3:
                // The host activity must be a TDLinkActivity or the cast throws. A null tabHost
                // makes the whole branch do nothing.
                TabHost tabHost = ((TDLinkActivity) getActivity()).tabHost;

                if (tabHost != null) {
                    if (which == R.string.cancel) {
                        // Puts the tab bar back on TAB_SETTING instead of the tab that was asked
                        // for.
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // The flag is held across the pop and the tab switch, then cleared. data
                        // must be non-null here, since its toString() is the tag of the target
                        // tab.
                        suppressTabChange = true;
                        getParentFragment().getChildFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(data.toString());
                        suppressTabChange = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies the five entries into a new map, so later puts into times leave the snapshot as it
     * was. mealType is copied along with them. A null times gives a null snapshot.
     */
    public final void saveTimesSnapshot() {
        if (times != null) {
            savedTimes = new HashMap<String, String>();

            savedTimes.put("GET_UP_TIME", times
                    .get("GET_UP_TIME"));
            savedTimes.put("BREAKFAST_TIME", times
                    .get("BREAKFAST_TIME"));
            savedTimes.put("LUNCH_TIME",
                    times.get("LUNCH_TIME"));
            savedTimes.put("DINNER_TIME",
                    times.get("DINNER_TIME"));
            savedTimes.put("SLEEP_TIME",
                    times.get("SLEEP_TIME"));

            savedMealType = mealType;
        } else {
            savedTimes = null;
        }
    }

    /**
     * The times are compared by value, so picking the time already set is no change. A null times
     * with a non-null snapshot counts as a change.
     */
    public boolean hasChanges() {
        // Stops at the first entry that differs and checks mealType last. For example, moving
        // lunch from 12:00 to 12:30 returns true whatever mealType is.
        boolean changesFound = false;

        if (times != null) {
            if (!savedTimes.get("GET_UP_TIME").equals(times
                    .get("GET_UP_TIME"))) {
                changesFound = true;
            } else if (!savedTimes.get("BREAKFAST_TIME").equals(times
                    .get("BREAKFAST_TIME"))) {
                changesFound = true;
            } else if (!savedTimes.get("LUNCH_TIME").equals(times
                    .get("LUNCH_TIME"))) {
                changesFound = true;
            } else if (!savedTimes.get("DINNER_TIME").equals(times
                    .get("DINNER_TIME"))) {
                changesFound = true;
            } else if (!savedTimes.get("SLEEP_TIME").equals(times
                    .get("SLEEP_TIME"))) {
                changesFound = true;
            } else if (savedMealType != mealType) {
                changesFound = true;
            }
        } else if (savedTimes != null) {
            changesFound = true;
        }

        return changesFound;
    }

    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Button code 1 means back. data is null because the back path never reads it.
            confirmLeave(1, null);
        }
    };

    public View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Help opens as a child dialog under a fixed tag.
            HelpDialogFragment
                    .newInstance(R.layout.help_daily_routine)
                    .show(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };

    /**
     * A tap on a segment or its icon grays out the previous segment, colors the new one and swaps
     * the pie picture. Unless called from the radio group, it also checks the matching routine
     * radio: 1 wake-up, 2 and 4 breakfast, 5 and 7 lunch, 8 and 10 dinner, 11 bedtime. Last, it
     * refills the range labels.
     */
    public View.OnClickListener circleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Raised first so that the radio check below does not call this listener again through
            // groupCheckListener.
            suppressCircleClick = true;

            int viewId = v.getId();

            // Each segment goes back to its own gray drawable. The drawable numbers do not follow
            // the segment numbers (segment 5 uses gray_08, segment 11 uses gray_01), so this
            // switch must match the color switch below.
            if (selectedCircle != null) {
                switch (selectedCircle.getId()) {
                    case R.id.img_circle_1:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_02);
                        break;
                    case R.id.img_circle_2:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_03);
                        break;
                    case R.id.img_circle_4:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_04);
                        break;
                    case R.id.img_circle_5:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_08);
                        break;
                    case R.id.img_circle_7:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_07);
                        break;
                    case R.id.img_circle_8:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_06);
                        break;
                    case R.id.img_circle_10:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_05);
                        break;
                    case R.id.img_circle_11:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_01);
                        break;
                    default:
                        break;
                }
            }

            // viewId may be a segment ID or an icon ID. Both share a case, and selectedCircle
            // always stores the layout.
            switch (viewId) {
                case R.id.img_circle_1:
                case R.id.img_circle_icon_1:
                    circleOne.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_02);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_02);
                    selectedCircle = circleOne;
                    // Trace for tapping segment 4: radioBreakfast is checked here, and
                    // groupCheckListener restyles it and skips its own segment call because
                    // suppressCircleClick is true. Control then returns here, and updateTimeRange
                    // shows the after-breakfast window.
                    if (!checkingRadio) {
                        radioWakeup.setChecked(true);
                    }
                    break;
                case R.id.img_circle_2:
                case R.id.img_circle_icon_2:
                    circleTwo.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_03);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_03);
                    selectedCircle = circleTwo;
                    if (!checkingRadio) {
                        radioBreakfast.setChecked(true);
                    }
                    break;
                case R.id.img_circle_4:
                case R.id.img_circle_icon_4:
                    circleFour.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_04);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_04);
                    selectedCircle = circleFour;
                    if (!checkingRadio) {
                        radioBreakfast.setChecked(true);
                    }
                    break;
                case R.id.img_circle_5:
                case R.id.img_circle_icon_5:
                    circleFive.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_08);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_03_1);
                    selectedCircle = circleFive;
                    if (!checkingRadio) {
                        radioLunch.setChecked(true);
                    }
                    break;
                case R.id.img_circle_7:
                case R.id.img_circle_icon_7:
                    circleSeven.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_07);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_04_1);
                    selectedCircle = circleSeven;
                    if (!checkingRadio) {
                        radioLunch.setChecked(true);
                    }
                    break;
                case R.id.img_circle_8:
                case R.id.img_circle_icon_8:
                    circleEight.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_06);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_03_2);
                    selectedCircle = circleEight;
                    if (!checkingRadio) {
                        radioDinner.setChecked(true);
                    }
                    break;
                case R.id.img_circle_10:
                case R.id.img_circle_icon_10:
                    circleTen.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_05);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_04_2);
                    selectedCircle = circleTen;
                    if (!checkingRadio) {
                        radioDinner.setChecked(true);
                    }
                    break;
                case R.id.img_circle_11:
                case R.id.img_circle_icon_11:
                    circleEleven.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_01);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_01);
                    selectedCircle = circleEleven;
                    if (!checkingRadio) {
                        radioBedtime.setChecked(true);
                    }
                    break;
                default:
                    break;
            }

            // The raw viewId is passed, which may be an icon ID; updateTimeRange accepts both
            // forms.
            updateTimeRange(DailyRoutinePreferenceFragment.this, viewId);

            suppressCircleClick = false;
        }
    };

    /**
     * Static, so the fragment is passed in. Maps a segment or icon ID to a NetworkUtils range and
     * to a label index in time_segment: segments 2, 4, 5, 7, 8 and 10 use indexes 0 to 5 in that
     * order, 11 uses 6 and 1 uses 7. Only the wake-up and bedtime ranges ignore mealType. Each
     * range is used as [from, to] in milliseconds.
     */
    public static void updateTimeRange(DailyRoutinePreferenceFragment fragment, int view) {
        long[] times = null;
        String[] timeDesc = fragment.getResources()
                .getStringArray(R.array.time_segment);

        switch (view) {
            case R.id.img_circle_1:
            case R.id.img_circle_icon_1:
                times = NetworkUtils
                        .wakeupRange(fragment.times);
                fragment.timeDescText.setText(timeDesc[7]);
                break;
            case R.id.img_circle_2:
            case R.id.img_circle_icon_2:
                times = NetworkUtils.beforeBreakfastRange(fragment.times,
                        fragment.mealType);
                fragment.timeDescText.setText(timeDesc[0]);
                break;
            case R.id.img_circle_4:
            case R.id.img_circle_icon_4:
                times = NetworkUtils
                        .afterBreakfastRange(fragment.times, fragment.mealType);
                fragment.timeDescText.setText(timeDesc[1]);
                break;
            case R.id.img_circle_5:
            case R.id.img_circle_icon_5:
                times = NetworkUtils.beforeLunchRange(fragment.times,
                        fragment.mealType);
                fragment.timeDescText.setText(timeDesc[2]);
                break;
            case R.id.img_circle_7:
            case R.id.img_circle_icon_7:
                times = NetworkUtils
                        .afterLunchRange(fragment.times, fragment.mealType);
                fragment.timeDescText.setText(timeDesc[3]);
                break;
            case R.id.img_circle_8:
            case R.id.img_circle_icon_8:
                times = NetworkUtils
                        .beforeDinnerRange(fragment.times, fragment.mealType);
                fragment.timeDescText.setText(timeDesc[4]);
                break;
            case R.id.img_circle_10:
            case R.id.img_circle_icon_10:
                times = NetworkUtils
                        .afterDinnerRange(fragment.times, fragment.mealType);
                fragment.timeDescText.setText(timeDesc[5]);
                break;
            case R.id.img_circle_11:
            case R.id.img_circle_icon_11:
                times = NetworkUtils
                        .bedtimeRange(fragment.times);
                fragment.timeDescText.setText(timeDesc[6]);
                break;
            default:
                break;
        }

        // times stays null only for an ID that is not recognized. In that case both labels keep
        // their old text.
        if (times != null) {
            fragment.fromTimeText.setText(fragment.formatTime(times[0]));
            fragment.toTimeText.setText(fragment.formatTime(times[1]));
        }
    }

    /**
     * Formats the milliseconds as HH:mm in the default time zone, then parses that and formats it
     * the same way as the radio labels, so range labels and radio labels look alike. The date and
     * the seconds are dropped. For example, 1:30 pm becomes "13:30" before the final formatting.
     */
    public final String formatTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String value = sdf.format(c.getTime());

        return DateUtils.formatTime(getActivity(), DateUtils.parseDate(value, "HH:mm"));
    }

    /**
     * Runs on every check change, whether from a tap or from setChecked in code. It resets the old
     * radio's style, styles the new one and records it. Unless the segment listener started it, it
     * selects the routine's first segment: wake-up 1, breakfast 2, lunch 5, dinner 8, bedtime 11.
     */
    public RadioGroup.OnCheckedChangeListener groupCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            checkingRadio = true;

            // On the first call selectedRadio is null, so -1 matches no case and no reset happens.
            switch (selectedRadio == null ? -1 : selectedRadio.getId()) {
                case R.id.rb_wakeup:
                    radioWakeup.setBackgroundResource(R.drawable.daily_routine_setting_time_01);
                    radioWakeup.setTextColor(Color.WHITE);
                    break;
                case R.id.rb_breakfast:
                    radioBreakfast.setBackgroundResource(R.drawable.daily_routine_setting_time_01);
                    radioBreakfast.setTextColor(Color.WHITE);
                    break;
                case R.id.rb_lunch:
                    radioLunch.setBackgroundResource(R.drawable.daily_routine_setting_time_01);
                    radioLunch.setTextColor(Color.WHITE);
                    break;
                case R.id.rb_dinner:
                    radioDinner.setBackgroundResource(R.drawable.daily_routine_setting_time_01);
                    radioDinner.setTextColor(Color.WHITE);
                    break;
                case R.id.rb_bedtime:
                    radioBedtime.setBackgroundResource(R.drawable.daily_routine_setting_time_01);
                    radioBedtime.setTextColor(Color.WHITE);
                    break;
                default:
                    break;
            }

            switch (checkedId) {
                case R.id.rb_wakeup:
                    radioWakeup.setBackgroundResource(R.drawable.daily_routine_setting_time_02);
                    radioWakeup.setTextColor(Color.BLACK);
                    selectedRadio = radioWakeup;
                    // When suppressCircleClick is set, the segment listener started this check. It
                    // has already chosen its own segment, which may be segment 4 rather than 2.
                    if (!suppressCircleClick) {
                        circleClickListener.onClick(circleOne);
                    }
                    break;
                case R.id.rb_breakfast:
                    radioBreakfast.setBackgroundResource(R.drawable.daily_routine_setting_time_02);
                    radioBreakfast.setTextColor(Color.BLACK);
                    selectedRadio = radioBreakfast;
                    if (!suppressCircleClick) {
                        circleClickListener.onClick(circleTwo);
                    }
                    break;
                case R.id.rb_lunch:
                    radioLunch.setBackgroundResource(R.drawable.daily_routine_setting_time_02);
                    radioLunch.setTextColor(Color.BLACK);
                    selectedRadio = radioLunch;
                    if (!suppressCircleClick) {
                        circleClickListener.onClick(circleFive);
                    }
                    break;
                case R.id.rb_dinner:
                    radioDinner.setBackgroundResource(R.drawable.daily_routine_setting_time_02);
                    radioDinner.setTextColor(Color.BLACK);
                    selectedRadio = radioDinner;
                    if (!suppressCircleClick) {
                        circleClickListener.onClick(circleEight);
                    }
                    break;
                case R.id.rb_bedtime:
                    radioBedtime.setBackgroundResource(R.drawable.daily_routine_setting_time_02);
                    radioBedtime.setTextColor(Color.BLACK);
                    selectedRadio = radioBedtime;
                    if (!suppressCircleClick) {
                        circleClickListener.onClick(circleEleven);
                    }
                    break;
                default:
                    break;
            }

            // Cleared only after both switches, so that any segment click made above sees the flag
            // set.
            checkingRadio = false;
        }
    };

    /**
     * Opens a time picker for the tapped routine time, bounded by its neighbours. The bounds keep
     * three hours between meals and between dinner and bedtime, and one minute between wake-up and
     * breakfast. With the defaults 07:00, 08:00, 12:00, 18:00 and 23:00 the ranges are: wake-up
     * 00:00 to 07:59, breakfast 07:01 to 09:00, lunch 11:00 to 15:00, dinner 15:00 to 20:00,
     * bedtime 21:00 to midnight.
     */
    public View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String key = null;
            long[] minMaxSet = null;
            String title = null;

            switch (v.getId()) {
                case R.id.rb_bedtime:
                    minMaxSet = new long[3];

                    long dinnerTime = NetworkUtils
                            .parseTime(times
                                    .get("DINNER_TIME"));

                    minMaxSet[0] = NetworkUtils
                            .parseTime(times
                                    .get("SLEEP_TIME"));

                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(dinnerTime);
                    // The bedtime lower bound is dinner plus three hours, for example 18:00 gives
                    // 21:00.
                    temp.add(Calendar.HOUR_OF_DAY, 3);

                    minMaxSet[1] = temp.getTimeInMillis();

                    temp = Calendar.getInstance();
                    // Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next
                    // day, which becomes the bedtime upper bound.
                    temp.set(Calendar.HOUR_OF_DAY, 24);
                    temp.set(Calendar.MINUTE, 0);

                    minMaxSet[2] = temp.getTimeInMillis();

                    key = "SLEEP_TIME";
                    title = bedtimeText.getText().toString();
                    break;
                case R.id.rb_breakfast:
                    minMaxSet = new long[3];

                    long wakeupTime = NetworkUtils
                            .parseTime(times
                                    .get("GET_UP_TIME"));

                    long lunchTime = NetworkUtils
                            .parseTime(times
                                    .get("LUNCH_TIME"));

                    minMaxSet[0] = NetworkUtils
                            .parseTime(times
                                    .get("BREAKFAST_TIME"));

                    temp = Calendar.getInstance();
                    temp.setTimeInMillis(wakeupTime);
                    // The breakfast lower bound is wake-up plus one minute, and the upper bound is
                    // lunch minus three hours.
                    temp.add(Calendar.MINUTE, 1);

                    minMaxSet[1] = temp.getTimeInMillis();

                    temp = Calendar.getInstance();
                    temp.setTimeInMillis(lunchTime);
                    temp.add(Calendar.HOUR_OF_DAY, -3);

                    minMaxSet[2] = temp.getTimeInMillis();
                    key = "BREAKFAST_TIME";
                    title = breakfastText.getText().toString();
                    break;
                case R.id.rb_lunch:
                    minMaxSet = new long[3];

                    long breakfastTime = NetworkUtils
                            .parseTime(times
                                    .get("BREAKFAST_TIME"));

                    dinnerTime = NetworkUtils
                            .parseTime(times
                                    .get("DINNER_TIME"));

                    minMaxSet[0] = NetworkUtils
                            .parseTime(times
                                    .get("LUNCH_TIME"));

                    temp = Calendar.getInstance();
                    temp.setTimeInMillis(breakfastTime);
                    // The lunch lower bound is breakfast plus three hours.
                    temp.add(Calendar.HOUR_OF_DAY, 3);

                    minMaxSet[1] = temp.getTimeInMillis();

                    // The same Calendar is reused. setTimeInMillis replaces all of its fields, so
                    // the upper bound is simply dinner minus three hours.
                    temp.setTimeInMillis(dinnerTime);
                    temp.add(Calendar.HOUR_OF_DAY, -3);

                    minMaxSet[2] = temp.getTimeInMillis();
                    key = "LUNCH_TIME";
                    title = lunchText.getText().toString();
                    break;
                case R.id.rb_dinner:
                    minMaxSet = new long[3];

                    lunchTime = NetworkUtils
                            .parseTime(times
                                    .get("LUNCH_TIME"));

                    long sleepTime = NetworkUtils
                            .parseTime(times
                                    .get("SLEEP_TIME"));

                    minMaxSet[0] = NetworkUtils
                            .parseTime(times
                                    .get("DINNER_TIME"));

                    temp = Calendar.getInstance();
                    temp.setTimeInMillis(lunchTime);
                    // The dinner lower bound is lunch plus three hours, and the upper bound is
                    // bedtime minus three hours.
                    temp.add(Calendar.HOUR_OF_DAY, 3);

                    minMaxSet[1] = temp.getTimeInMillis();

                    temp.setTimeInMillis(sleepTime);
                    temp.add(Calendar.HOUR_OF_DAY, -3);

                    minMaxSet[2] = temp.getTimeInMillis();
                    key = "DINNER_TIME";
                    title = dinnerText.getText().toString();
                    break;
                case R.id.rb_wakeup:
                    minMaxSet = new long[3];

                    minMaxSet[0] = NetworkUtils
                            .parseTime(times
                                    .get("GET_UP_TIME"));

                    breakfastTime = NetworkUtils
                            .parseTime(times
                                    .get("BREAKFAST_TIME"));

                    temp = Calendar.getInstance();
                    // The wake-up lower bound is today with hour and minute set to zero. Seconds
                    // and milliseconds keep the current time's values.
                    temp.set(Calendar.HOUR_OF_DAY, 0);
                    temp.set(Calendar.MINUTE, 0);

                    minMaxSet[1] = temp.getTimeInMillis();

                    // The wake-up upper bound is breakfast minus one minute, for example 08:00
                    // gives 07:59.
                    temp.setTimeInMillis(breakfastTime);
                    temp.add(Calendar.MINUTE, -1);

                    minMaxSet[2] = temp.getTimeInMillis();

                    key = "GET_UP_TIME";
                    title = wakeupText.getText().toString();
                    break;
            }

            // minMaxSet stays null for an ID that is not one of the five radios, and then no
            // picker opens.
            if (minMaxSet != null) {
                // The local names differ from their roles. minTime holds the current value and
                // sets the picker's starting hour and minute. maxTime holds the lower bound and
                // becomes dialogFragment.minTime. currentTime holds the upper bound and becomes
                // dialogFragment.maxTime.
                Calendar minTime = Calendar.getInstance();
                Calendar maxTime = Calendar.getInstance();
                Calendar currentTime = Calendar.getInstance();

                minTime.setTimeInMillis(minMaxSet[0]);
                maxTime.setTimeInMillis(minMaxSet[1]);
                currentTime.setTimeInMillis(minMaxSet[2]);

                // The radio's ID and the times key chosen above are handed to TimeSetListener
                // along with this fragment.
                int viewId = v.getId();

                // minMaxSet holds the current value, then the lower and upper bound
                CenteredTimePickerDialog dialogFragment = new CenteredTimePickerDialog(getActivity(),
                        new TimeSetListener(DailyRoutinePreferenceFragment.this, viewId, key),
                        minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE), true);
                // The title is the routine label beside the tapped radio.
                dialogFragment.setTitle(title);
                dialogFragment.minTime = maxTime;
                dialogFragment.maxTime = currentTime;
                dialogFragment.setCancelable(true);
                dialogFragment.setCanceledOnTouchOutside(true);
                dialogFragment.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.cancel), new NoopClickListener(DailyRoutinePreferenceFragment.this));
                dialogFragment.show();
            }
        }
    };

    /**
     * Connects HourWheelButton to this fragment. The wheel's rows, the button text and mealType
     * all follow one rule: row i stands for mealType i + 1 and shows hours[i].
     */
    public HourWheelButton.OnHourResultListener hourResultListener = new HourWheelButton.OnHourResultListener() {
        /** The wheel's three rows, as the hour button shows them. */
        @Override
        public String[] getHourItems() {
            String[] hours = getResources().getStringArray(R.array.after_meal_hours);
            String[] items = new String[3];
            for (int i = 0; i < 3; i++) {
                // Row i uses scaleFactor(i + 1) with hours[i]. This is the same text onResult
                // writes for row i, so the selected row and the button label agree.
                items[i] = MathUtils.formatHours(getActivity(), ValueMappers.scaleFactor(i + 1)) + hours[i];
            }
            return items;
        }

        @Override
        public String getCurrentText() {
            return hourButton.getText().toString();
        }

        @Override
        public void selectHour(int position) {
            hourButton.setSelHour(position);
        }

        @Override
        public void onResult(WheelView wheelView, int newValue) {
            // A null wheel or -1 means nothing was picked, so mealType and the label stay as they
            // were.
            if (wheelView == null || newValue == -1) {
                return;
            }

            // wheel rows 0..2 give meal types 1..3, anything else falls back to 2
            switch (newValue) {
                case 0:
                    mealType = 1;
                    break;
                case 2:
                    mealType = 3;
                    break;
                case 1:
                default:
                    mealType = 2;
                    break;
            }

            // For example, row 0 sets mealType 1, and the label becomes
            // formatHours(scaleFactor(1)) followed by hours[0], the same as wheel row 0.
            String prefix = MathUtils.formatHours(getActivity(),
                    ValueMappers.scaleFactor(mealType));

            String[] hours = getResources().getStringArray(R.array.after_meal_hours);

            hourButton.setText(ValueMappers.newStringBuilder(prefix)
                    .append(hours[newValue]).toString());

            // selectedCircle was set by the initial check in onCreateView. The current segment's
            // range is recomputed with the new mealType. The wake-up and bedtime segments show the
            // same range as before, since their ranges ignore mealType.
            updateTimeRange(DailyRoutinePreferenceFragment.this, selectedCircle.getId());
        }
    };

}
