/*
 * Lets the user set up a new glucose plan: a start-to-end date range chosen by radio buttons, plus
 * eight low/high target values picked on one shared wheel. onStart fills the targets from the plan
 * the dao returns for the current time, or else from preferences with defaults. It keeps each
 * value in three places: the display text, an integer tag on the field, and a field of
 * targetValues. Tapping a target field opens the wheel at the position given by that tag. Turning
 * the wheel writes all three places back only if low stays below high; otherwise an alert shows
 * the wheel's range. Save inserts one row built from targetValues, and cancel navigates according
 * to the plan status argument.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import app.ui.axis.GlucoseWheelAdapter;
import app.callback.DiaryActionListener;
import app.config.BirthdayDefaults;
import app.config.PlanStatus;
import app.date.DateUtils;
import app.date.PrefsUtils;
import app.date.UiUtils;
import app.db.HealthDao;
import app.dialog.TimePrefUtils;
import model.DailyPlan;
import math.MathUtils;
import display.DeviceProfile;
import app.plan.PlanStats;
import app.plan.BaseDao;
import unit.GlucoseUnit;
import network.NetworkUtils;
import wheelevents.OnWheelChangedListener;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.widget.wheel.WheelView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

/**
 * Inherits helper and locale, which are used below; selectedTargetId links the click listener to
 * the wheel listener, since a tap decides which bound the next wheel change edits.
 */
public class NewPlanFragment extends TypedFragment {
	/**
	 * Set in onAttach from the host activity and used for the fragment switches on save and
	 * cancel.
	 */
	public DiaryActionListener listener;

	public ScrollView scrollView;
	public RelativeLayout rootLayout;
	public RadioGroup durationGroup;
	public TextView durationText;
	public TextView lowAcText;
	public TextView highAcText;
	public TextView lowPcText;
	public TextView highPcText;
	public TextView lowAmText;
	public TextView highAmText;
	public TextView lowPmText;
	public TextView highPmText;
	public TextView acUnitText;
	public TextView pcUnitText;
	public TextView amUnitText;
	public TextView pmUnitText;
	public WheelView targetWheel;
	public Button saveButton;
	public Button cancelButton;

	/**
	 * Unit code read in onStart: code 1 shows whole numbers, code 2 converts through toMmol and
	 * shows one decimal, and any other code gives empty target text.
	 */
	public int glucoseUnit;
	/**
	 * Working copy of the plan being edited, created in onCreate. The dates come from
	 * updateDurationDates and the targets from onStart and the wheel, and save reads the whole
	 * object. Values are kept unconverted, and conversion happens only when formatting.
	 */
	public DeviceProfile targetValues;

	/**
	 * Rebuilt in each onStart; its minValue and step map wheel indexes to values.
	 */
	public GlucoseWheelAdapter wheelAdapter;

	/**
	 * Any change of duration recomputes the start and end dates right away.
	 */
	public RadioGroup.OnCheckedChangeListener durationChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			updateDurationDates(checkedId);
		}
	};

	public OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int newValue) {
			
			// Index to value is minValue + step * index, so with minValue 70 and step 10, index 3
			// gives 100. This is the picked value for whichever bound is selected.
			double minValue = wheelAdapter.step * newValue + wheelAdapter.minValue;
			
			double highValue = 0;
			double lowValue = 0;
			
			// Pairs the picked value with the other bound of the same period so the pair can be
			// checked. If selectedTargetId matches no field, both stay 0 and the check below
			// fails.
			switch (selectedTargetId) {
			case R.id.target_low_ac:
				lowValue = minValue;
				highValue = targetValues.acHigh;
				break;
			case R.id.target_high_ac:
				lowValue = targetValues.acLow;
				highValue = minValue;
				break;
			case R.id.target_low_pc:
				lowValue = minValue;
				highValue = targetValues.pcHigh;
				break;
			case R.id.target_high_pc:
				lowValue = targetValues.pcLow;
				highValue = minValue;
				break;
			case R.id.target_low_am:
				lowValue = minValue;
				highValue = targetValues.amHigh;
				break;
			case R.id.target_high_am:
				lowValue = targetValues.amLow;
				highValue = minValue;
				break;
			case R.id.target_low_pm:
				lowValue = minValue;
				highValue = targetValues.pmHigh;
				break;
			case R.id.target_high_pm:
				lowValue = targetValues.pmLow;
				highValue = minValue;
				break;
			}
			
			// The check is strictly greater, so a low equal to the current high, or a high equal
			// to the low, is refused; with an AC high of 130, picking 130 for AC low gives 130 >
			// 130, which is false.
			if (highValue > lowValue) {
				String newValueStr = wheelAdapter.formatValue(newValue).toString();
				switch (selectedTargetId) {
				case R.id.target_low_ac:
					lowAcText.setText(newValueStr);
					// The tag keeps the value truncated to int, and targetClickListener reads it
					// to place the wheel the next time this field is tapped.
					lowAcText.setTag(Integer.valueOf((int) minValue));
					targetValues.acLow = minValue;
					break;
				case R.id.target_high_ac:
					highAcText.setText(newValueStr);
					highAcText.setTag(Integer.valueOf((int) minValue));
					targetValues.acHigh = minValue;
					break;
				case R.id.target_low_pc:
					lowPcText.setText(newValueStr);
					lowPcText.setTag(Integer.valueOf((int) minValue));
					targetValues.pcLow = minValue;
					break;
				case R.id.target_high_pc:
					highPcText.setText(newValueStr);
					highPcText.setTag(Integer.valueOf((int) minValue));
					targetValues.pcHigh = minValue;
					break;
				case R.id.target_low_am:
					lowAmText.setText(newValueStr);
					lowAmText.setTag(Integer.valueOf((int) minValue));
					targetValues.amLow = minValue;
					break;
				case R.id.target_high_am:
					highAmText.setText(newValueStr);
					highAmText.setTag(Integer.valueOf((int) minValue));
					targetValues.amHigh = minValue;
					break;
				case R.id.target_low_pm:
					lowPmText.setText(newValueStr);
					lowPmText.setTag(Integer.valueOf((int) minValue));
					targetValues.pmLow = minValue;
					break;
				case R.id.target_high_pm:
					highPmText.setText(newValueStr);
					highPmText.setTag(Integer.valueOf((int) minValue));
					targetValues.pmHigh = minValue;
					break;
				}
				// A valid pick closes the wheel and brings back the buttons; selectedTargetId is
				// left as is and becomes previousTargetId on the next tap.
				setWheelVisibility(View.GONE);
				resetTargetTextColors();
				return;
			}
			
			// The alert gives the wheel's full range from its first and last item, not the limit
			// set by the other bound.
			CharSequence lowMessage = wheelAdapter.formatValue(0);
			CharSequence highMessage = wheelAdapter.formatValue(wheelAdapter.getItemsCount() - 1);
			
			String message = String.format(getString(R.string.plan_target_value_alert_message), lowMessage, highMessage);
			
			// No value changes and the wheel stays open; the text is passed as the MESSAGE
			// argument so the dialog can rebuild it.
			NewPlanFragment.MessageDialogFragment dialogFragment = new NewPlanFragment.MessageDialogFragment();
			
			Bundle args = new Bundle();
			args.putString("MESSAGE", message);
			dialogFragment.setArguments(args);
			
			// Shown under a fixed tag so onResume can find and dismiss it.
			dialogFragment.show(getFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		}
	};

	/**
	 * Tapping the background while the wheel is open cancels the edit: nothing is written,
	 * highlights clear and both ids return to 0, meaning no field.
	 */
	public View.OnClickListener outsideClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (targetWheel.getVisibility() == View.VISIBLE) {
				setWheelVisibility(View.GONE);
				resetTargetTextColors();
				selectedTargetId = 0;
				previousTargetId = 0;
			}
		}
	};

	/**
	 * Id of the field the wheel currently edits, 0 when none; previousTargetId lets the next tap
	 * remove the old field's highlight.
	 */
	public int selectedTargetId = 0;
	public int previousTargetId = 0;

	public View.OnClickListener targetClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Shifted before being overwritten so the old field can lose its highlight below.
			previousTargetId = selectedTargetId;
			selectedTargetId = v.getId();

			if (targetWheel.getVisibility() != View.VISIBLE) setWheelVisibility(View.VISIBLE);

			// Reverses the wheel mapping for a wheel starting at 70 in steps of 10: a tag of 120
			// gives diff 50 and index 5, and a field with no tag opens at index 0. Values between
			// steps round down through integer division, so 125 also gives 5.
			int centerValue = 70;

			int currentValue = v.getTag() == null ? centerValue : Integer.parseInt(v.getTag().toString());
			int diff = Math.abs(currentValue - centerValue);
			final int index = diff == 0 ? 0 : diff / 10;

			// Deferred to the wheel's message queue so the positioning runs after the visibility
			// change above.
			targetWheel.post(new Runnable() {
				public void run() {
					// Placing the wheel on the field's value is not a pick: the listener is off meanwhile.
					targetWheel.changingListeners.remove(wheelChangeListener);
					targetWheel.setCurrentItem(index, false);
					targetWheel.changingListeners.add(wheelChangeListener);
				}
			});

			// Only the previous field is reset here, unlike resetTargetTextColors, which clears
			// all eight; tapping the same field twice resets it and then highlights it again.
			switch (previousTargetId) {
			case R.id.target_low_ac:
				lowAcText.setTextColor(Color.WHITE);
				break;
			case R.id.target_high_ac:
				highAcText.setTextColor(Color.WHITE);
				break;
			case R.id.target_low_pc:
				lowPcText.setTextColor(Color.WHITE);
				break;
			case R.id.target_high_pc:
				highPcText.setTextColor(Color.WHITE);
				break;
			case R.id.target_low_am:
				lowAmText.setTextColor(Color.WHITE);
				break;
			case R.id.target_high_am:
				highAmText.setTextColor(Color.WHITE);
				break;
			case R.id.target_low_pm:
				lowPmText.setTextColor(Color.WHITE);
				break;
			case R.id.target_high_pm:
				highPmText.setTextColor(Color.WHITE);
				break;
			}
			
			// The selected field keeps the highlight color until the wheel closes.
			switch (selectedTargetId) {
			case R.id.target_low_ac:
				lowAcText.setTextColor(-256);
				break;
			case R.id.target_high_ac:
				highAcText.setTextColor(-256);
				break;
			case R.id.target_low_pc:
				lowPcText.setTextColor(-256);
				break;
			case R.id.target_high_pc:
				highPcText.setTextColor(-256);
				break;
			case R.id.target_low_am:
				lowAmText.setTextColor(-256);
				break;
			case R.id.target_high_am:
				highAmText.setTextColor(-256);
				break;
			case R.id.target_low_pm:
				lowPmText.setTextColor(-256);
				break;
			case R.id.target_high_pm:
				highPmText.setTextColor(-256);
				break;
			}

			// Deferred so the scroll measures the layout after the wheel and buttons have swapped
			// visibility.
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	};

	public View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// helper is cast to PlanStats, and the cast throws if it holds any other type.
			BaseDao planStats = (PlanStats) helper;
			DeviceProfile values = targetValues;

			// Both dates go through the DateUtils day helpers, start of day for the start and end
			// of day for the end, before conversion to millis.
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(values.startDate);
			DateUtils.setStartOfDay(startCalendar);
			long startMillis = startCalendar.getTimeInMillis();

			Calendar endCalendar = Calendar.getInstance();
			endCalendar.setTime(values.endDate);
			DateUtils.setEndOfDay(endCalendar);
			long endMillis = endCalendar.getTimeInMillis();

			HealthDao dao = planStats.dao;
			// Keys passed to insertRow: all eight glucose bounds come from targetValues as
			// doubles, and the two systolic targets are always written as 0.0.
			HashMap<String, Object> map = new HashMap<>();
			map.put("start_date", startMillis);
			map.put("end_date", endMillis);
			map.put("glucose_ac_target_low", values.acLow);
			map.put("glucose_ac_target_high", values.acHigh);
			map.put("glucose_pc_target_low", values.pcLow);
			map.put("glucose_pc_target_high", values.pcHigh);
			map.put("glucose_am_target_low", values.amLow);
			map.put("glucose_am_target_high", values.amHigh);
			map.put("glucose_pm_target_low", values.pmLow);
			map.put("glucose_pm_target_high", values.pmHigh);
			Double zero = 0.0;
			map.put("systolic_target_low", zero);
			map.put("systolic_target_high", zero);
			dao.insertRow(map);

			// Navigation happens only after insertRow has returned.
			listener.switchFragment("FRAGMENT_NEW_PLAN", "FRAGMENT_CURRENT_PLAN", null, false);
			// The parent fragment must be the plan container
			Objects.requireNonNull((PlanStatusFragment) getParentFragment());
		}
	};

	public View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Bundle arguments = getArguments();
			// Missing arguments count as NoPlan; when arguments are present, PLAN_STATUS is cast
			// to PlanStatus.
			int ordinal = (arguments == null ? PlanStatus.NoPlan : (PlanStatus) arguments.getSerializable("PLAN_STATUS")).ordinal();
			switch (ordinal) {
			// Ordinal 0 moves to the data tab and releases the tab controller; the tab changes
			// only when the activity, which must be a TDLinkActivity, has a tab host.
			case 0:
				TabHost tabHost = ((TDLinkActivity) getActivity()).tabHost;
				if (tabHost != null)
					tabHost.setCurrentTabByTag("TAB_DATA");
				DataFragment.releaseTabController();
				break;
			// Ordinal 2 returns to the plan list and passes the same arguments on; any other
			// status makes cancel do nothing.
			case 2:
				listener.switchFragment("FRAGMENT_NEW_PLAN", "FRAGMENT_PLAN_LIST", getArguments(), true);
				break;
			}
		}
	};

	public NewPlanFragment() {
		super(1);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created fresh for each fragment instance; the listeners and onStart write into it, so it
		// must exist before the view is used.
		this.targetValues = new DeviceProfile();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement DiaryActionListener; the rethrown exception names
			// the activity so the failure is clear.
			listener = ((DiaryActionListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + DiaryActionListener.class.getName());
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must be a ScrollView; it is kept so the view can scroll after the wheel
		// is shown.
		ScrollView view = (ScrollView) inflater.inflate(R.layout.new_plan, container, false);

		this.scrollView = view;
		this.rootLayout = ((RelativeLayout) view.findViewById(R.id.new_plan));

		this.durationGroup = ((RadioGroup) view.findViewById(R.id.rg_time_duration));
		this.durationText = ((TextView) view.findViewById(R.id.tv_duration));

		this.lowAcText = ((TextView) view.findViewById(R.id.target_low_ac));
		this.highAcText = ((TextView) view.findViewById(R.id.target_high_ac));
		this.lowPcText = ((TextView) view.findViewById(R.id.target_low_pc));
		this.highPcText = ((TextView) view.findViewById(R.id.target_high_pc));
		this.lowAmText = ((TextView) view.findViewById(R.id.target_low_am));
		this.highAmText = ((TextView) view.findViewById(R.id.target_high_am));
		this.lowPmText = ((TextView) view.findViewById(R.id.target_low_pm));
		this.highPmText = ((TextView) view.findViewById(R.id.target_high_pm));

		this.acUnitText = ((TextView) view.findViewById(R.id.unit_ac));
		this.pcUnitText = ((TextView) view.findViewById(R.id.unit_pc));
		this.amUnitText = ((TextView) view.findViewById(R.id.unit_am));
		this.pmUnitText = ((TextView) view.findViewById(R.id.unit_pm));

		this.targetWheel = ((WheelView) view.findViewById(R.id.wv_target_value));

		this.saveButton = ((Button) view.findViewById(R.id.btn_save));
		this.cancelButton = ((Button) view.findViewById(R.id.btn_cancel));

		this.durationGroup.setOnCheckedChangeListener(this.durationChangeListener);
		// The wheel listener is added once here; elsewhere it is only removed and added again
		// around moves made by code.
		this.targetWheel.changingListeners.add(this.wheelChangeListener);

		// All eight target fields share one listener and are told apart by view id.
		this.lowAcText.setOnClickListener(this.targetClickListener);
		this.highAcText.setOnClickListener(this.targetClickListener);
		this.lowPcText.setOnClickListener(this.targetClickListener);
		this.highPcText.setOnClickListener(this.targetClickListener);
		this.lowAmText.setOnClickListener(this.targetClickListener);
		this.highAmText.setOnClickListener(this.targetClickListener);
		this.lowPmText.setOnClickListener(this.targetClickListener);
		this.highPmText.setOnClickListener(this.targetClickListener);

		// Background taps go to outsideClickListener, which closes an open wheel.
		this.rootLayout.setOnClickListener(this.outsideClickListener);

		this.saveButton.setOnClickListener(this.saveClickListener);
		this.cancelButton.setOnClickListener(this.cancelClickListener);
		return view;
	}

	public void onStart() {
		super.onStart();

		// Read on every start so a unit change made elsewhere shows on return.
		this.glucoseUnit = NetworkUtils.getGlucoseUnit(getActivity());
		// Dates are recomputed from today on each start; with no button checked the id is -1,
		// which leaves a one-day range.
		updateDurationDates(this.durationGroup.getCheckedRadioButtonId());

		// The adapter is rebuilt and the wheel reset to index 0 with the listener detached, so the
		// reset writes no value.
		this.wheelAdapter = new GlucoseWheelAdapter(getActivity(), 70, 200, 10);

		this.targetWheel.setViewAdapter(this.wheelAdapter);
		this.targetWheel.setVisibleItems(5);
		this.targetWheel.changingListeners.remove(this.wheelChangeListener);
		this.targetWheel.setCurrentItem(0);
		this.targetWheel.changingListeners.add(this.wheelChangeListener);

		int gUnit = this.glucoseUnit;

		BaseDao planStats = (PlanStats) helper;
		// Targets come from the plan the dao returns for the current time; if there is none,
		// preferences are used with BirthdayDefaults as the fallback.
		DailyPlan planRecord = planStats.dao.getPlanAt(DateUtils.currentTimeMillisString());
		DeviceProfile deviceProfile;
		if (planRecord != null) {
			deviceProfile = new DeviceProfile();
			deviceProfile.acLow = planRecord.glucoseAcTargetLow;
			deviceProfile.acHigh = planRecord.glucoseAcTargetHigh;
			deviceProfile.pcLow = planRecord.glucosePcTargetLow;
			deviceProfile.pcHigh = planRecord.glucosePcTargetHigh;
			deviceProfile.amLow = planRecord.glucoseAmTargetLow;
			deviceProfile.amHigh = planRecord.glucoseAmTargetHigh;
			deviceProfile.pmLow = planRecord.glucosePmTargetLow;
			deviceProfile.pmHigh = planRecord.glucosePmTargetHigh;
		} else {
			deviceProfile = null;
		}

		if (deviceProfile != null) {
			this.lowAcText.setText(formatTargetValue(deviceProfile.acLow, gUnit));
			this.highAcText.setText(formatTargetValue(deviceProfile.acHigh, gUnit));
			this.lowPcText.setText(formatTargetValue(deviceProfile.pcLow, gUnit));
			this.highPcText.setText(formatTargetValue(deviceProfile.pcHigh, gUnit));
			this.lowAmText.setText(formatTargetValue(deviceProfile.amLow, gUnit));
			this.highAmText.setText(formatTargetValue(deviceProfile.amHigh, gUnit));
			this.lowPmText.setText(formatTargetValue(deviceProfile.pmLow, gUnit));
			this.highPmText.setText(formatTargetValue(deviceProfile.pmHigh, gUnit));

			// Tags hold the values truncated to int, so a stored 99.9 gets the tag 99.
			this.lowAcText.setTag(Integer.valueOf((int) deviceProfile.acLow));
			this.highAcText.setTag(Integer.valueOf((int) deviceProfile.acHigh));
			this.lowPcText.setTag(Integer.valueOf((int) deviceProfile.pcLow));
			this.highPcText.setTag(Integer.valueOf((int) deviceProfile.pcHigh));
			this.lowAmText.setTag(Integer.valueOf((int) deviceProfile.amLow));
			this.highAmText.setTag(Integer.valueOf((int) deviceProfile.amHigh));
			this.lowPmText.setTag(Integer.valueOf((int) deviceProfile.pmLow));
			this.highPmText.setTag(Integer.valueOf((int) deviceProfile.pmHigh));

			// Copied field by field into the existing targetValues, which keeps the dates that
			// updateDurationDates just set.
			this.targetValues.acLow = deviceProfile.acLow;
			this.targetValues.acHigh = deviceProfile.acHigh;
			this.targetValues.pcLow = deviceProfile.pcLow;
			this.targetValues.pcHigh = deviceProfile.pcHigh;
			this.targetValues.amLow = deviceProfile.amLow;
			this.targetValues.amHigh = deviceProfile.amHigh;
			this.targetValues.pmLow = deviceProfile.pmLow;
			this.targetValues.pmHigh = deviceProfile.pmHigh;
		} else {
			// Each target is read from preferences three times, for text, tag and value; all three
			// must agree so that the wheel position and the saved value match what is displayed.
			this.lowAcText.setText(formatDefaultTarget("GLUCOSE_TARGET_VALUE_AC_LOW", BirthdayDefaults.GLUCOSE_TARGET_AC_LOW, gUnit));
			this.highAcText.setText(formatDefaultTarget("GLUCOSE_TARGET_VALUE_AC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AC_HIGH, gUnit));
			this.lowPcText.setText(formatDefaultTarget("GLUCOSE_TARGET_VALUE_PC_LOW", BirthdayDefaults.GLUCOSE_TARGET_PC_LOW, gUnit));
			this.highPcText.setText(formatDefaultTarget("GLUCOSE_TARGET_VALUE_PC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PC_HIGH, gUnit));
			this.lowAmText.setText(formatDefaultTarget("GLUCOSE_TARGET_VALUE_AM_LOW", BirthdayDefaults.GLUCOSE_TARGET_AM_LOW, gUnit));
			this.highAmText.setText(formatDefaultTarget("GLUCOSE_TARGET_VALUE_AM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AM_HIGH, gUnit));
			this.lowPmText.setText(formatDefaultTarget("GLUCOSE_TARGET_VALUE_PM_LOW", BirthdayDefaults.GLUCOSE_TARGET_PM_LOW, gUnit));
			this.highPmText.setText(formatDefaultTarget("GLUCOSE_TARGET_VALUE_PM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PM_HIGH, gUnit));

			this.lowAcText.setTag(Integer.valueOf(getDefaultTargetValue("GLUCOSE_TARGET_VALUE_AC_LOW", BirthdayDefaults.GLUCOSE_TARGET_AC_LOW)));
			this.highAcText.setTag(Integer.valueOf(getDefaultTargetValue("GLUCOSE_TARGET_VALUE_AC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AC_HIGH)));
			this.lowPcText.setTag(Integer.valueOf(getDefaultTargetValue("GLUCOSE_TARGET_VALUE_PC_LOW", BirthdayDefaults.GLUCOSE_TARGET_PC_LOW)));
			this.highPcText.setTag(Integer.valueOf(getDefaultTargetValue("GLUCOSE_TARGET_VALUE_PC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PC_HIGH)));
			this.lowAmText.setTag(Integer.valueOf(getDefaultTargetValue("GLUCOSE_TARGET_VALUE_AM_LOW", BirthdayDefaults.GLUCOSE_TARGET_AM_LOW)));
			this.highAmText.setTag(Integer.valueOf(getDefaultTargetValue("GLUCOSE_TARGET_VALUE_AM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AM_HIGH)));
			this.lowPmText.setTag(Integer.valueOf(getDefaultTargetValue("GLUCOSE_TARGET_VALUE_PM_LOW", BirthdayDefaults.GLUCOSE_TARGET_PM_LOW)));
			this.highPmText.setTag(Integer.valueOf(getDefaultTargetValue("GLUCOSE_TARGET_VALUE_PM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PM_HIGH)));

			this.targetValues.acLow = getDefaultTargetValue("GLUCOSE_TARGET_VALUE_AC_LOW", BirthdayDefaults.GLUCOSE_TARGET_AC_LOW);
			this.targetValues.acHigh = getDefaultTargetValue("GLUCOSE_TARGET_VALUE_AC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AC_HIGH);
			this.targetValues.pcLow = getDefaultTargetValue("GLUCOSE_TARGET_VALUE_PC_LOW", BirthdayDefaults.GLUCOSE_TARGET_PC_LOW);
			this.targetValues.pcHigh = getDefaultTargetValue("GLUCOSE_TARGET_VALUE_PC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PC_HIGH);
			this.targetValues.amLow = getDefaultTargetValue("GLUCOSE_TARGET_VALUE_AM_LOW", BirthdayDefaults.GLUCOSE_TARGET_AM_LOW);
			this.targetValues.amHigh = getDefaultTargetValue("GLUCOSE_TARGET_VALUE_AM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AM_HIGH);
			this.targetValues.pmLow = getDefaultTargetValue("GLUCOSE_TARGET_VALUE_PM_LOW", BirthdayDefaults.GLUCOSE_TARGET_PM_LOW);
			this.targetValues.pmHigh = getDefaultTargetValue("GLUCOSE_TARGET_VALUE_PM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PM_HIGH);
		}

		// Any unit not the same as 1 gets the mmol/L label, although formatting handles only code
		// 2.
		@StringRes
		int unitResId;
		
		// 1 = mg/dL
		if (GlucoseUnit.isSame(this.glucoseUnit, 1)) {
			unitResId = R.string.mg_dl;
		} else {
			unitResId = R.string.mmol_l;
		}
		
		this.acUnitText.setText(unitResId);
		this.pcUnitText.setText(unitResId);
		this.amUnitText.setText(unitResId);
		this.pmUnitText.setText(unitResId);
	}

	public void onResume() {
		super.onResume();
		// Closes an alert left from an earlier session, such as one restored after the activity
		// was recreated.
		UiUtils.dismissFragmentByTag(getFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * The wheel and the save/cancel buttons are shown in turn, never together. INVISIBLE is
	 * treated like GONE, and any other value changes nothing.
	 */
	public void setWheelVisibility(int visibility) {
		switch (visibility) {
		case View.VISIBLE:
			this.saveButton.setVisibility(View.GONE);
			this.cancelButton.setVisibility(View.GONE);
			this.targetWheel.setVisibility(View.VISIBLE);
			break;
		case View.INVISIBLE:
		case View.GONE:
			this.saveButton.setVisibility(View.VISIBLE);
			this.cancelButton.setVisibility(View.VISIBLE);
			this.targetWheel.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Clears every highlight; called when the wheel closes after a valid pick or an outside tap.
	 */
	public void resetTargetTextColors() {
		this.lowAcText.setTextColor(Color.WHITE);
		this.highAcText.setTextColor(Color.WHITE);
		this.lowPcText.setTextColor(Color.WHITE);
		this.highPcText.setTextColor(Color.WHITE);
		this.lowAmText.setTextColor(Color.WHITE);
		this.highAmText.setTextColor(Color.WHITE);
		this.lowPmText.setTextColor(Color.WHITE);
		this.highPmText.setTextColor(Color.WHITE);
	}

	/**
	 * The start is always today, and the end adds the day count minus one so the range includes
	 * the start day: seven days gives today plus 6, day 1 through day 7. An unknown id leaves diff
	 * at 0, which gives a one-day range.
	 */
	public final void updateDurationDates(int radioButtonId) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(DateUtils.todayStart());
		this.targetValues.startDate = calendar.getTime();
		String startDate = DateUtils.formatDate(getActivity(), this.locale, calendar.getTime(), false, false);
		int diff = 0;
		
		switch (radioButtonId) {
		case R.id.rbtn_duration_seven_days:
			diff = 6;
			break;
		case R.id.rbtn_duration_fourteen_days:
			diff = 13;
			break;
		case R.id.rbtn_duration_thirty_days:
			diff = 29;
			break;
		}
		
		calendar.add(Calendar.DATE, diff);
		this.targetValues.endDate = calendar.getTime();
		
		String endDate = DateUtils.formatDate(getActivity(), this.locale, calendar.getTime(), false, false);
		this.durationText.setText(TimePrefUtils.concat3(startDate, " ~ ", endDate));
	}

	/**
	 * The stored preference must be an Integer or the cast throws; defVal is passed to PrefsUtils
	 * as the default.
	 */
	public final int getDefaultTargetValue(String name, Object defVal) {
		return ((Integer) PrefsUtils.getPreference(getActivity(), name, defVal)).intValue();
	}

	/**
	 * Reads the value through getDefaultTargetValue, so it is a whole number before any
	 * conversion, then formats it the same way as formatTargetValue.
	 */
	public final String formatDefaultTarget(String name, Object defVal, int gUnit) {
		double value = getDefaultTargetValue(name, defVal);
		
		String pattern;
		
		switch (gUnit) {
		case 1: // mg/dL
			pattern = "###";
			break;
		case 2: // mmol/L
			pattern = "#0.0";
			value = NetworkUtils.toMmol(value);
			break;
		default:
			return "";
		}
		
		return MathUtils.formatNumber(value, pattern);
	}

	/**
	 * Code 1 prints a whole number with pattern ###, and code 2 converts with toMmol and prints
	 * one decimal. Any other code returns an empty string, which leaves the field blank.
	 */
	public final String formatTargetValue(double value, int gUnit) {
		String pattern;

		switch (gUnit) {
		case 1: // mg/dL
			pattern = "###";
			break;
		case 2: // mmol/L
			pattern = "#0.0";
			value = NetworkUtils.toMmol(value);
			break;
		default:
			return "";
		}

		return MathUtils.formatNumber(value, pattern);
	}

	/**
	 * Shows a one-button alert with the text from the MESSAGE argument; the arguments must be set
	 * before show, because onCreate reads them without a null check.
	 */
	public static class MessageDialogFragment extends DialogFragment {
		public String message;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			// Read from the arguments, which the fragment manager keeps, so the text survives
			// recreation.
			this.message = args.getString("MESSAGE");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.confirm)
				   .setMessage(this.message)
				   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			return builder.create();
		}
	}
}
