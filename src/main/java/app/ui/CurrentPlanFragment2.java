/*
 * Shows a pie chart of how many glucose readings fell in the normal range for one chosen meal slot
 * over the last 7, 14 or 30 days, along with that slot's target range. onCreateView finds the
 * views, attaches the listeners and registers a global layout listener that fires once. That
 * listener sizes the chart from the measured background circles and sets pieSize, and updateChart
 * draws nothing until pieSize is set. The scale and slot listeners change planScale or
 * selectedSlot and call updateChart again. updateChart re-reads the records in the date window,
 * splits them into four slot totals plus an ALL total, and renders only the selected one into a
 * bitmap that the fragment owns and recycles.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.actionsheet.ShareButton2;

import app.date.ChartBitmapFactory;
import app.date.DateUtils;
import app.date.UiUtils;
import app.dialog.TimePrefUtils;
import app.util.ValueMappers;
import math.MathUtils;
import app.callback.DiaryActionListener;
import model.MedicalRecord;
import display.DeviceProfile;
import display.SlotStats;
import unit.GlucoseUnit;
import network.NetworkUtils;
import app.config.MealSlot;
import app.config.PlanScale;
import app.config.ShareTarget;
import ui.Slice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Relies on logRepository and chartRepository from DbFragment for the target profile, the record
 * query and the per-reading accumulation used in updateChart.
 */
public class CurrentPlanFragment2 extends DbFragment {
    /**
     * Set in onAttach from the host activity, so it is non-null once the fragment is attached; the
     * diary click uses it to change screens.
     */
    public DiaryActionListener listener;
    public ShareButton2 shareButton;
    public ImageButton scaleButton, helpButton;
    public TextView scaleTitle, durationText;
    public RadioGroup slotGroup;
    public RadioButton selectedSlotButton, acButton, pcButton, amButton, pmButton, allButton;
    public ImageView pieChartView, pieDownBackground, pieDownBackground2, pieMiddleBackground, pieSlotView;
    public TextView lowPercentText, normalPercentText, avgSlotText;
    public RelativeLayout rootLayout;
    public Button diaryBackground;

    // piechart size depends on view element width
    public int pieSize;
    /**
     * The chart bitmap currently shown in pieChartView. It is recycled before each redraw and in
     * onDestroyView, so nothing else may keep drawing it after either point.
     */
    public Bitmap pieBitmap;
    /**
     * Cycles Seven, Foruteen, Thirdty and back to Seven on each scale tap. onResume resets it to
     * Seven, and updateChart maps it to a window of 7, 14 or 30 days.
     */
    public PlanScale planScale;
    /**
     * Holds 1 to 5 for the ac, pc, am, pm and all buttons. updateChart only draws the SlotStats
     * whose slot code equals this value, so a value with no matching code leaves the chart
     * unchanged.
     */
    public int selectedSlot;
    /**
     * Both dates are recomputed on every updateChart call. endDate is the start of today, and
     * startDate lies 6, 13 or 29 days before it, so the window includes today.
     */
    public Date startDate;
    public Date endDate;

    /**
     * Advances the scale one step and redraws at once. For example, a tap while on Thirdty goes
     * back to Seven and shows the seven-day window.
     */
    public View.OnClickListener scaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (planScale) {
                case Seven:
                    planScale = PlanScale.Foruteen;
                    break;
                case Foruteen:
                    planScale = PlanScale.Thirdty;
                    break;
                case Thirdty:
                    planScale = PlanScale.Seven;
                    break;
            }
            updateChart(CurrentPlanFragment2.this);
        }
    };

    /**
     * Shows the help dialog under the same tag that onPause uses to dismiss it, so the two strings
     * must stay equal.
     */
    public View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HelpDialogFragment.newInstance(R.layout.help_plan2).show(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };

    /**
     * Passes its own tag and the diary pager tag to the host listener to swap screens.
     */
    public View.OnClickListener diaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.switchFragment("FRAGMENT_CURRENT_PLAN2", "FRAGMENT_DIARY_PAGER", null, true);
        }
    };

    /**
     * Shared by all five slot buttons. It does not read the checked flag: it takes the slot from
     * the id of the button that changed. It clears the group so that no button stays checked,
     * which means a tap on any button, including the current one, checks it again and reaches this
     * listener. The on/off look is carried by background drawables, not by the checked state.
     */
    public CompoundButton.OnCheckedChangeListener slotCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // The id is read before clearCheck so that it names the button the user touched.
            int checkedId = compoundButton.getId();

            slotGroup.clearCheck();
            // selectedSlotButton is null only before the first selection, so the first pass has no
            // old highlight to turn off.
            if (selectedSlotButton != null) {
                switch (selectedSlotButton.getId()) {
                    case R.id.rb_ac:
                        acButton.setBackgroundResource(R.drawable.current_plan_button_ac_off);
                        break;
                    case R.id.rb_pc:
                        pcButton.setBackgroundResource(R.drawable.current_plan_button_pc_off);
                        break;
                    case R.id.rb_am:
                        amButton.setBackgroundResource(R.drawable.current_plan_button_night_off);
                        break;
                    case R.id.rb_pm:
                        pmButton.setBackgroundResource(R.drawable.current_plan_button_sleep_off);
                        break;
                    case R.id.rb_all:
                        allButton.setBackgroundResource(R.drawable.current_plan_button_all_off);
                        break;
                }
            }
            // Maps each button to a slot code and puts its on drawable in place; for example,
            // tapping rb_pm sets selectedSlot to 4 and remembers pmButton for the next switch. An
            // id outside these five leaves the selection as it was.
            switch (checkedId) {
                case R.id.rb_ac:
                    selectedSlot = 1;
                    acButton.setBackgroundResource(R.drawable.current_plan_button_ac_on);
                    selectedSlotButton = acButton;
                    break;
                case R.id.rb_pc:
                    selectedSlot = 2;
                    pcButton.setBackgroundResource(R.drawable.current_plan_button_pc_on);
                    selectedSlotButton = pcButton;
                    break;
                case R.id.rb_am:
                    selectedSlot = 3;
                    amButton.setBackgroundResource(R.drawable.current_plan_button_night_on);
                    selectedSlotButton = amButton;
                    break;
                case R.id.rb_pm:
                    selectedSlot = 4;
                    pmButton.setBackgroundResource(R.drawable.current_plan_button_sleep_on);
                    selectedSlotButton = pmButton;
                    break;
                case R.id.rb_all:
                    selectedSlot = 5;
                    allButton.setBackgroundResource(R.drawable.current_plan_button_all_on);
                    selectedSlotButton = allButton;
                    break;
            }
            // Redraws with the new slot; before the first layout pass this returns early because
            // pieSize is still 0.
            updateChart(CurrentPlanFragment2.this);
        }
    };

    /**
     * Runs on every layout pass until the background circle has a height, then sizes the chart and
     * removes itself. Example: circle heights of 200, 180 and 160 give a middle top margin of 20,
     * a second circle top margin of 10, extend_radius 10, chart margins of 4 and a chart of 172 by
     * 172.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // adjust the position of the pie chart and its backgrounds once the layout is known
            // and calculate the size of the pie chart
            if (pieDownBackground != null && pieDownBackground.getHeight() > 0) {

                // get element heights
                int pieDownHeight, pieDownHeight2;
                int pieMiddleHeight;
                pieDownHeight = pieDownBackground.getHeight();
                pieDownHeight2 = pieDownBackground2.getHeight();
                pieMiddleHeight = pieMiddleBackground.getHeight();

                // center the pie middle circle in the pie down circle
                int pieMiddle_top_margin = (pieDownHeight - pieMiddleHeight) / 2;
                // The margin is applied through the existing RelativeLayout params, so these
                // circles must stay direct children of a RelativeLayout.
                RelativeLayout.LayoutParams pieMiddle_layoutParams = (RelativeLayout.LayoutParams) pieMiddleBackground.getLayoutParams();
                pieMiddle_layoutParams.topMargin = pieMiddle_top_margin;
                pieMiddleBackground.setLayoutParams(pieMiddle_layoutParams);

                // center the pie down background 2 circle in the pie down circle
                int pieDown_top_margin = (pieDownHeight - pieDownHeight2) / 2;
                RelativeLayout.LayoutParams pieDown2_layoutParams = (RelativeLayout.LayoutParams) pieDownBackground2.getLayoutParams();
                pieDown2_layoutParams.topMargin = pieDown_top_margin;
                pieDownBackground2.setLayoutParams(pieDown2_layoutParams);

                // adjust the position, height and width of the pie chart in the pie down 2 circle
                // difference between the radius of the pie down 2 circle and the pie middle circle
                int extend_radius = (pieDownHeight2 - pieMiddleHeight) / 2;

                // the margin between pie chart and pie down 2 circle is at most 4
                int pieChart_top_margin, pieChart_left_margin;
                // The gap is capped at 4: with extend_radius 10 the margin is 4, and with
                // extend_radius 3 the margin is 3, so the chart then shrinks to exactly the middle
                // circle's height.
                if (extend_radius > 4) {
                    pieChart_top_margin = 4;
                } else {
                    pieChart_top_margin = extend_radius;
                }
                if (extend_radius > 4) {
                    pieChart_left_margin = 4;
                } else {
                    pieChart_left_margin = extend_radius;
                }

                // adjust pie chart size keeping the width / height ratio 1 : 1
                int pieChart_height = pieMiddleHeight + 2 * (extend_radius - pieChart_top_margin);
                // The left and top margins come from the same rule, so width equals height and the
                // chart stays square.
                int pieChart_width = pieMiddleHeight + 2 * (extend_radius - pieChart_left_margin);

                RelativeLayout.LayoutParams pieChart_layoutParams = (RelativeLayout.LayoutParams) pieChartView.getLayoutParams();
                pieChart_layoutParams.topMargin = pieChart_top_margin;
                pieChart_layoutParams.leftMargin = pieChart_left_margin;
                pieChart_layoutParams.width = pieChart_width;
                pieChart_layoutParams.height = pieChart_height;
                pieChartView.setLayoutParams(pieChart_layoutParams);

                // the pie chart view size is known now, draw it immediately
                pieSize = pieChart_width;
                updateChart(CurrentPlanFragment2.this);

                // the sizes are already used, so remove the listener
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    };

    /**
     * Only the Email target saves a PNG screenshot of the whole root layout; other targets do
     * nothing here.
     */
    public ShareButton2.ResultListener shareResultListener = new ShareButton2.ResultListener() {
        @Override
        public void onResult(ShareButton2 sender, ShareTarget target) {
            if (target == ShareTarget.Email) {
                UiUtils.saveViewAsImage(getActivity(), rootLayout, "PieChartScreenShot.png");
            }
        }
    };

    /**
     * The host activity must implement DiaryActionListener. Otherwise the cast failure is thrown
     * again with a message naming the activity and the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = ((DiaryActionListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + DiaryActionListener.class.getName());
        }
    }

    /**
     * Wires every view and listener. The layout listener is registered here, and any slot
     * selection made before it fires, such as the one in onResume, draws nothing until that
     * listener sets pieSize and calls updateChart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.current_plan2, container, false);

        shareButton = (ShareButton2) root.findViewById(R.id.btn_share);
        scaleButton = (ImageButton) root.findViewById(R.id.btn_scale);
        helpButton = (ImageButton) root.findViewById(R.id.btn_help);
        scaleTitle = (TextView) root.findViewById(R.id.tv_title);
        durationText = (TextView) root.findViewById(R.id.tv_duration);
        diaryBackground = (Button) root.findViewById(R.id.diary_background);
        slotGroup = (RadioGroup) root.findViewById(R.id.rg_slot);
        acButton = (RadioButton) root.findViewById(R.id.rb_ac);
        pcButton = (RadioButton) root.findViewById(R.id.rb_pc);
        amButton = (RadioButton) root.findViewById(R.id.rb_am);
        pmButton = (RadioButton) root.findViewById(R.id.rb_pm);
        allButton = (RadioButton) root.findViewById(R.id.rb_all);

        pieChartView = (ImageView) root.findViewById(R.id.img_pie_chart);
        lowPercentText = (TextView) root.findViewById(R.id.tv_low_percent);
        normalPercentText = (TextView) root.findViewById(R.id.tv_normal_percent);
        pieDownBackground = (ImageView) root.findViewById(R.id.img_pie_chart_down_backgournd);
        pieDownBackground2 = (ImageView) root.findViewById(R.id.img_pie_chart_down_backgournd2);
        pieMiddleBackground = (ImageView) root.findViewById(R.id.img_pie_chart_middle_backgournd);
        rootLayout = (RelativeLayout) root.findViewById(R.id.root);
        pieSlotView = (ImageView) root.findViewById(R.id.img_pie_chart_slot);
        TextView normalsec_textview = (TextView) root.findViewById(R.id.tv_title_low);
        TextView lowsec_textview = (TextView) root.findViewById(R.id.tv_title_normal);
        avgSlotText = (TextView) root.findViewById(R.id.tv_plan_slot_avg);

        shareButton.setOnResultListener(shareResultListener);
        scaleButton.setOnClickListener(scaleClickListener);
        helpButton.setOnClickListener(helpClickListener);
        diaryBackground.setOnClickListener(diaryClickListener);
        // All five buttons share one listener, and it tells them apart by view id.
        acButton.setOnCheckedChangeListener(slotCheckListener);
        pcButton.setOnCheckedChangeListener(slotCheckListener);
        amButton.setOnCheckedChangeListener(slotCheckListener);
        pmButton.setOnCheckedChangeListener(slotCheckListener);
        allButton.setOnCheckedChangeListener(slotCheckListener);
        // need check the height & width of the pie chart element
        ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);

        return root;
    }

    /**
     * Setting the field to null after recycling keeps updateChart's null check from recycling the
     * same bitmap a second time.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pieBitmap != null) {
            pieBitmap.recycle();
            pieBitmap = null;
        }
    }


    /**
     * Each resume restarts at seven days and the AC slot. Checking acButton runs slotCheckListener
     * when this changes the button's state, and that listener applies the highlight and calls
     * updateChart.
     */
    @Override
    public void onResume() {
        super.onResume();
        // select scale
        planScale = PlanScale.Seven;
        selectedSlot = 1;
        acButton.setChecked(true);
    }

    /**
     * Dismisses the help dialog by its tag, and also the share sheet, so that neither stays open
     * over a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        shareButton.dismiss();
    }

    /**
     * Static, and it works entirely through the given fragment's fields. It sets the date window
     * and title, reads and buckets the records, builds the ALL totals, and then renders the chart,
     * percentage, average and target range for the selected slot only. Every call starts from
     * zeroed totals, so redraws never add to earlier counts.
     */
    public static void updateChart(CurrentPlanFragment2 fragment) {

        // need to know the size of pie chart before draw the piechart
        if (fragment.pieSize == 0)
            return;

        androidx.fragment.app.FragmentActivity activity = fragment.getActivity();
        Resources resources = fragment.getResources();
        Locale locale = fragment.getResources().getConfiguration().locale;

        // Using the start of today makes the query below run from midnight of the first day to the
        // end of today.
        fragment.endDate = DateUtils.todayStart();

        // save the endDay display before change date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fragment.endDate);
        // The end label is formatted first because calendar is moved back by the switch below.
        String displayEndDay = DateUtils.formatDate(activity, locale, calendar.getTime(), false, false);

        // The offsets are one less than the day count because today is included; for example,
        // Seven on day 20 of a month starts on day 14, which is seven calendar days.
        switch (fragment.planScale) {
            case Seven:
                fragment.scaleTitle.setText(R.string.chart_scale_seven);
                calendar.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case Thirdty:
                fragment.scaleTitle.setText(R.string.chart_scale_thirty);
                calendar.add(Calendar.DAY_OF_MONTH, -29);
                break;
            case Foruteen:
                fragment.scaleTitle.setText(R.string.chart_scale_fourteen);
                calendar.add(Calendar.DAY_OF_MONTH, -13);
                break;
        }
        fragment.startDate = calendar.getTime();

        String displayStartDay = DateUtils.formatDate(activity, locale, calendar.getTime(), false, false);
        String duration = TimePrefUtils.concat3(displayStartDay, " ~ ", displayEndDay);
        fragment.durationText.setText(duration);

        // calculate the percentage of the values
        boolean debug = ValueMappers.convertBoolean(activity, "DEMO_MODE", false);
        // The profile supplies the low and high targets that accumulate uses to classify each
        // reading, and that are shown as the range text below.
        DeviceProfile profile = fragment.logRepository.getTargets(activity);

        // check this profile exist or not
        // if it's not exist then it's mean it's a special case, there is no target value in the setting
        // so we need to normalize it
        if (profile.id == 0) {
            fragment.chartRepository.normalizeTargets(profile);
        }

        // The list is filled in the order ac, pc, am, pm, and then the ALL totals are appended
        // last.
        ArrayList<SlotStats> slotStatsList = new ArrayList<>();
        SlotStats acStats = new SlotStats(MealSlot.AC, 0.0, 0.0, 0.0, 0.0);
        SlotStats pcStats = new SlotStats(MealSlot.PC, 0.0, 0.0, 0.0, 0.0);
        SlotStats amStats = new SlotStats(MealSlot.AM, 0.0, 0.0, 0.0, 0.0);
        SlotStats pmStats = new SlotStats(MealSlot.PM, 0.0, 0.0, 0.0, 0.0);
        // The query covers the start of startDate to the end of endDate, and the demo-mode flag is
        // passed through to it. The result is cast to an ArrayList of MedicalRecord.
        for (MedicalRecord record : (ArrayList<MedicalRecord>) fragment.logRepository.recordDao.listRecordsInRange(
                String.valueOf(1), DateUtils.startOfDayMillisString(fragment.startDate), DateUtils.endOfDayMillisString(fragment.endDate), debug)) {
            int mealType = record.measureSlot;
            // A stored slot of 0 means none was recorded, so the slot is resolved from the record
            // itself and normalized.
            if (mealType == 0) {
                // no meal type stored, derive it from the record
                mealType = ValueMappers.normalizeLevel(NetworkUtils.resolveSlot(record, activity));
            }
            // Shifting by 2 turns slot values 2 to 9 into cases 0 to 7; for example, a stored 4
            // becomes 2 and counts as AC, and a stored 9 becomes 7 and counts as PM. Any other
            // value matches no case and is dropped.
            mealType -= 2;
            double value = record.value1;
            // only values between 20 and 600 are counted
            if (value >= 20.0 && value <= 600.0) {
                // Offsets 0, 2 and 4 all go to AC, offsets 1, 3 and 5 go to PC, 6 goes to AM and 7
                // goes to PM.
                switch (mealType) {
                    case 0:
                    case 2:
                    case 4:
                        fragment.logRepository.accumulate(value, acStats, profile);
                        break;
                    case 1:
                    case 3:
                    case 5:
                        fragment.logRepository.accumulate(value, pcStats, profile);
                        break;
                    case 6:
                        fragment.logRepository.accumulate(value, amStats, profile);
                        break;
                    case 7:
                        fragment.logRepository.accumulate(value, pmStats, profile);
                        break;
                }
            }
        }
        slotStatsList.add(acStats);
        slotStatsList.add(pcStats);
        slotStatsList.add(amStats);
        slotStatsList.add(pmStats);

        // the all slot is the sum of the other slots
        SlotStats allStats = new SlotStats(MealSlot.ALL, 0.0, 0.0, 0.0, 0.0);
        for (SlotStats stats : slotStatsList) {
            allStats.lowCount += stats.lowCount;
            allStats.normalCount += stats.normalCount;
            allStats.highCount += stats.highCount;
            allStats.totalCount += stats.totalCount;
            allStats.lowSum += stats.lowSum;
            allStats.normalSum += stats.normalSum;
            allStats.highSum += stats.highSum;
        }
        slotStatsList.add(allStats);

        // Every entry is visited, but only the one whose slot code equals selectedSlot gets drawn;
        // the others are skipped before any work is done.
        for (SlotStats stats : slotStatsList) {
            double totalCount = stats.totalCount;
            double normalCount = stats.normalCount;
            double normalTotalValues = stats.normalSum;
            if (stats.slot.code != fragment.selectedSlot)
                continue;
            // draw pie chart
            ArrayList<Slice> slices = new ArrayList<Slice>(0);
            // Three slices are built in a fixed order (normal, low, high), each with its own
            // colour resource.
            for (int index = 0; index < 3; ++index) {
                Slice slice = new Slice();
                switch (index) {
                    case 0:
                        slice.value = normalCount;
                        slice.color = resources.getColor(R.color.pie_chart_normal);
                        break;
                    case 1:
                        slice.value = 0.0;
                        slice.color = resources.getColor(R.color.pie_chart_low);
                        break;
                    case 2:
                        slice.value = 0.0;
                        slice.color = resources.getColor(R.color.pie_chart_high);
                        break;
                }
                slices.add(slice);
            }

            // The old bitmap is released before the new one is made, so the fragment holds only
            // one chart bitmap at a time. totalCount is passed as the whole that the slices are
            // drawn against.
            int size = fragment.pieSize;
            if (fragment.pieBitmap != null) {
                fragment.pieBitmap.recycle();
                fragment.pieBitmap = null;
            }
            fragment.pieBitmap = ChartBitmapFactory.renderChartBitmap(activity, size, slices, totalCount);

            // The percentage is the result of MathUtils.ratio on the normal and total counts,
            // rounded to a whole number.
            int normalPercent = MathUtils.roundToInt(MathUtils.ratio(normalCount, totalCount), 0);
            // This average covers only the normal-range readings, and it is 0 when there are none,
            // which avoids dividing by zero; for example, a normalSum of 1200 over 10 readings
            // gives 120.
            double normalAverage = normalCount == 0D ? 0 : normalTotalValues / normalCount;

            // set PercentageView
            String percentString = fragment.getString(R.string.percent_symbol);
            // Clearing the background leaves only the drawn bitmap visible.
            fragment.pieChartView.setBackgroundResource(android.R.color.transparent);
            fragment.pieChartView.setImageBitmap(fragment.pieBitmap);
            // The user's glucose unit decides how the average is formatted here and how the range
            // is formatted below.
            int glucoseUnit = NetworkUtils.getGlucoseUnit(fragment.getActivity());
            fragment.lowPercentText.setText((normalPercent) + percentString);
            String normalValue = RecordFragment.formatValue(fragment.getActivity(), glucoseUnit, normalAverage, false, true);
            fragment.normalPercentText.setText(
                    normalValue);

            // Each slot shows its gray icon and its target range. The bounds are cut to whole
            // numbers before formatting, so an acLow of 79.6 is shown as 79 mg/dL, or converted
            // from 79 when shown in mmol/L.
            switch (stats.slot) {
                case AC:
                    fragment.pieSlotView.setBackgroundResource(R.drawable.current_plan_ac_gray);
                    int minValue, maxValue;

                    minValue = (int) profile.acLow;
                    maxValue = (int) profile.acHigh;

                    double minValue_for, maxValue_for;
                    minValue_for = minValue;
                    maxValue_for = maxValue;

                    // Unit ordinal 0 prints whole mg/dL numbers, and ordinal 1 converts with
                    // toMmol and prints one decimal place. Any other ordinal leaves the previous
                    // range text in place.
                    switch (GlucoseUnit.ordinal(NetworkUtils.getGlucoseUnit(fragment.getActivity()))) {
                        //mg/dl
                        case 0:
                            fragment.avgSlotText.setText(String.format("%.0f~%.0f %s",
                                    minValue_for,
                                    maxValue_for,
                                    fragment.getResources().getString(R.string.mg_dl)));
                            break;
                        case 1:
                            fragment.avgSlotText.setText(String.format("%.1f~%.1f %s",
                                    NetworkUtils.toMmol(minValue_for),
                                    NetworkUtils.toMmol(maxValue_for),

                                    fragment.getResources().getString(R.string.mmol_l)));
                            break;
                    }
                    break;
                case PC:
                    fragment.pieSlotView.setBackgroundResource(R.drawable.current_plan_pc_gray);

                    minValue = (int) profile.pcLow;
                    maxValue = (int) profile.pcHigh;

                    minValue_for = minValue;
                    maxValue_for = maxValue;
                    switch (GlucoseUnit.ordinal(NetworkUtils.getGlucoseUnit(fragment.getActivity()))) {
                        //mg/dl
                        case 0:
                            fragment.avgSlotText.setText(String.format("%.0f~%.0f %s",
                                    minValue_for,
                                    maxValue_for,
                                    fragment.getResources().getString(R.string.mg_dl)));
                            break;
                        case 1:
                            fragment.avgSlotText.setText(String.format("%.1f~%.1f %s",
                                    NetworkUtils.toMmol(minValue_for),
                                    NetworkUtils.toMmol(maxValue_for),

                                    fragment.getResources().getString(R.string.mmol_l)));
                            break;
                    }
                    break;
                case AM:
                    fragment.pieSlotView.setBackgroundResource(R.drawable.current_plan_night_gray);

                    minValue = (int) profile.amLow;
                    maxValue = (int) profile.amHigh;

                    minValue_for = minValue;
                    maxValue_for = maxValue;

                    switch (GlucoseUnit.ordinal(NetworkUtils.getGlucoseUnit(fragment.getActivity()))) {
                        //mg/dl
                        case 0:
                            fragment.avgSlotText.setText(String.format("%.0f~%.0f %s",
                                    minValue_for,
                                    maxValue_for,
                                    fragment.getResources().getString(R.string.mg_dl)));
                            break;
                        case 1:
                            fragment.avgSlotText.setText(String.format("%.1f~%.1f %s",
                                    NetworkUtils.toMmol(minValue_for),
                                    NetworkUtils.toMmol(maxValue_for),

                                    fragment.getResources().getString(R.string.mmol_l)));
                            break;
                    }
                    break;
                case PM:
                    fragment.pieSlotView.setBackgroundResource(R.drawable.current_plan_sleep_gray);

                    minValue = (int) profile.pmLow;
                    maxValue = (int) profile.pmHigh;

                    minValue_for = minValue;
                    maxValue_for = maxValue;
                    switch (GlucoseUnit.ordinal(NetworkUtils.getGlucoseUnit(fragment.getActivity()))) {
                        //mg/dl
                        case 0:
                            fragment.avgSlotText.setText(String.format("%.0f~%.0f %s",
                                    minValue_for,
                                    maxValue_for,
                                    fragment.getResources().getString(R.string.mg_dl)));
                            break;
                        case 1:
                            fragment.avgSlotText.setText(String.format("%.1f~%.1f %s",
                                    NetworkUtils.toMmol(minValue_for),
                                    NetworkUtils.toMmol(maxValue_for),

                                    fragment.getResources().getString(R.string.mmol_l)));
                            break;
                    }
                    break;
                case ALL:
                    // use the widest range over all slots
                    fragment.pieSlotView.setBackgroundResource(R.drawable.current_plan_all_time_gray_01);
                    // The range is the lowest low and highest high across the four slots.
                    minValue = (int) Math.min((int) Math.min((int) Math.min(profile.acLow, profile.pcLow), profile.amLow), profile.pmLow);
                    // The highs are combined the same way, so targets of 140, 180, 160 and 150
                    // show an upper bound of 180.
                    maxValue = (int) Math.max((int) Math.max((int) Math.max(profile.acHigh, profile.pcHigh), profile.amHigh), profile.pmHigh);
                    switch (GlucoseUnit.ordinal(NetworkUtils.getGlucoseUnit(fragment.getActivity()))) {
                        //mg/dl
                        case 0:
                            fragment.avgSlotText.setText(String.format("%.0f~%.0f %s", (double) minValue, (double) maxValue, fragment.getResources().getString(R.string.mg_dl)));
                            break;
                        case 1:
                            fragment.avgSlotText.setText(String.format("%.1f~%.1f %s",
                                    NetworkUtils.toMmol((double) minValue),
                                    NetworkUtils.toMmol((double) maxValue),
                                    fragment.getResources().getString(R.string.mmol_l)));
                            break;
                    }
                    break;
            }
        }
    }
}
