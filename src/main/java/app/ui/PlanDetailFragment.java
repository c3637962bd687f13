/*
 * Renders one plan's summary for subclasses that supply the layout and set `plan`. bindViews
 * caches the widgets, bindListeners attaches one shared checked-change listener to the four slot
 * radio buttons, and showPlan fills the duration, total percent, pie chart and diary progress
 * bars, then the slot section for AC. Picking a slot button later re-renders only the slot section
 * through showSlot. bindViews must run before bindListeners, showPlan or showSlot, because they
 * all dereference the cached fields.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.report.PeriodStats;
import app.report.PlanData;
import app.date.ChartBitmapFactory;
import app.date.DateUtils;
import math.MathUtils;
import app.config.MealSlot;
import network.NetworkUtils;
import unit.GlucoseUnit;
import com.cyrobex.ifora.R;
import java.util.ArrayList;
import java.util.List;
import ui.Slice;

public class PlanDetailFragment extends TypedFragment {
    // Duration section
    public TextView durationText;

    // Slot selector
    public RadioGroup topSlotGroup;
    public RadioGroup bottomSlotGroup;
    public RadioButton acRadio;
    public RadioButton pcRadio;
    public RadioButton amRadio;
    public RadioButton pmRadio;

    // Goal section
    public TextView totalPercentText;
    public TextView slotPercentText;
    public TextView slotTargetText;
    public TextView slotAvgText;
    public TextView slotTargetUnitText;
    public TextView slotAvgUnitText;
    public ImageView totalPieChart;
    public ImageView slotImage;

    // Diary control
    public TableLayout diaryTable;

    /**
     * Summary being shown; while it is null showPlan does nothing and the slot listener skips
     * rendering, but showSlot reads it without a check.
     */
    public PlanData plan;

    /*
     * 计划概览显示
     */
    public void showPlan() {
        if (plan != null) {
            // The duration line reads as the prefix, then start date, the "to" string and end
            // date, each separated by a space.
            String durationTextPrefix = getString(R.string.duration) + ": ";
            String startDate = DateUtils.formatDate(getActivity(), locale, plan.startDate, false, false);
            String endDate = DateUtils.formatDate(getActivity(), locale, plan.endDate, false, false);
            String postfix = startDate + " " + getString(R.string.to) + " " + endDate;
            durationText.setText(durationTextPrefix + postfix);

            // TOTAL
            String percentString = MathUtils.formatPercent(plan.averageRate, 0, true);
            totalPercentText.setText(percentString);

            // The pie gets a single slice holding plan.totalRate, drawn against
            // plan.achievedSlotCount as the whole, so the colored arc is the average rate.
            List<Slice> slices = new ArrayList<>(0);
            Slice slice = new Slice();
            slice.value = plan.totalRate;
            slice.color = getResources().getColor(R.color.pie_chart_title_normal);
            slices.add(slice);
            Bitmap totalPiePath = ChartBitmapFactory.renderChartBitmap(getActivity(), 171, slices,
                    plan.achievedSlotCount);
            // The transparent background makes only the rendered bitmap show in the chart slot.
            totalPieChart.setBackgroundResource(android.R.color.transparent);
            totalPieChart.setImageBitmap(totalPiePath);

            // AC
            showSlot(MealSlot.AC);

            // Diary control
            for (int i = 0; i < 4; i++) {
                // Each of the two table rows holds two cells, so i selects row i / 2 and cell i %
                // 2. For example, i = 3 gives row 1, cell 1, the medication entry; each cell must
                // contain plan_title and plan_progress.
                TableRow planDiaryRow = (TableRow) (i < 2 ? diaryTable
                        .getChildAt(0) : diaryTable.getChildAt(1));
                TextView planTitle = (TextView) planDiaryRow.getChildAt(i % 2).findViewById(R.id.plan_title);
                ProgressBar planProgress = (ProgressBar) planDiaryRow.getChildAt(i % 2)
                        .findViewById(R.id.plan_progress);

                planTitle.setTextSize(10);
                // Stays 0 only if i falls outside 0..3, which the loop bounds never allow.
                double percent = 0;
                switch (i) {
                    case 0:
                        planTitle.setText(R.string.plan_self_monitoring);
                        percent = plan.recordRate;
                        break;
                    case 1:
                        planTitle.setText(R.string.plan_exercise);
                        percent = plan.exerciseRate;
                        break;
                    case 2:
                        planTitle.setText(R.string.plan_diet_control);
                        percent = plan.dietRate;
                        break;
                    case 3:
                        planTitle.setText(R.string.plan_medication);
                        percent = plan.medicalRate;
                        break;
                }
                // The 0..1 rate is scaled to a percent and rounded to a whole number before it
                // reaches the progress bar, so 0.666 shows as 67.
                int finalPercent = MathUtils.roundToInt(percent * 100, 0);
                planProgress.setProgress(finalPercent);
            }
        }
    }

    /**
     * Fills the slot section from that slot's stats; the slot must have an entry in
     * plan.slotStats, since the result is dereferenced without a check.
     */
    public void showSlot(MealSlot slot) {
        PeriodStats stats = plan.slotStats.get(slot);

        // The icon is chosen by the slot's declaration position, so positions 0 to 3 must stay in
        // the AC, PC, AM, PM order matching these drawables.
        switch (slot.ordinal()) {
            case 0:
                slotImage.setImageResource(R.drawable.ic_ac_white);
                break;
            case 1:
                slotImage.setImageResource(R.drawable.ic_pc_white);
                break;
            case 2:
                slotImage.setImageResource(R.drawable.ic_am_white);
                break;
            case 3:
                slotImage.setImageResource(R.drawable.ic_pm_white);
                break;
        }
        String percentString = MathUtils.formatPercent(stats.targetRate, 0, false);
        slotPercentText.setText(percentString);

        // Target & Avg
        int unitValue = NetworkUtils.getGlucoseUnit(getActivity());
        // The stored unit setting picks the format. Case 0 shows the values unchanged as whole
        // numbers with the mg/dL label; case 1 converts them with toMmol and shows one decimal
        // with the mmol/L label. Any other value leaves the target and average texts as they were.
        switch (GlucoseUnit.ordinal(unitValue)) {
            case 0: {
                String lowTarget = MathUtils.formatNumber(stats.targetLow, "###");
                String highTarget = MathUtils.formatNumber(stats.targetHigh, "###");
                // Low and high targets are joined by the "to" string with no spaces added around
                // it.
                slotTargetText.setText(lowTarget + getString(R.string.to) + highTarget);
                slotTargetUnitText.setText(R.string.mg_dl);
                String avgValue = MathUtils.formatNumber(stats.averageGlucose, "###");
                slotAvgText.setText(avgValue);
                slotAvgUnitText.setText(R.string.mg_dl);
                break;
            }

            case 1: {
                // Both range ends and the average are converted separately before formatting, so
                // each is rounded on its own.
                double lowTarget = NetworkUtils.toMmol(stats.targetLow);
                double highTarget = NetworkUtils.toMmol(stats.targetHigh);
                String lowTargetText = MathUtils.formatNumber(lowTarget, "#0.0");
                String highTargetText = MathUtils.formatNumber(highTarget, "#0.0");
                slotTargetText.setText(lowTargetText + getString(R.string.to) + highTargetText);
                slotTargetUnitText.setText(R.string.mmol_l);

                double avgValue = NetworkUtils.toMmol(stats.averageGlucose);
                String avgValueText = MathUtils.formatNumber(avgValue, "#0.0");
                slotAvgText.setText(avgValueText);
                slotAvgUnitText.setText(R.string.mmol_l);
                break;
            }

        }
    }

    /**
     * 监听餐次变化的事件
     */
    public CompoundButton.OnCheckedChangeListener slotChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // Shared by all four slot buttons and called for both checking and unchecking.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // AC and PC sit in the top group and AM and PM in the bottom group, so checking a
            // button in one group clears the other. That keeps at most one slot checked across
            // both groups.
            switch (buttonView.getId()) {
                case R.id.rbtn_slot_ac:
                case R.id.rbtn_slot_pc:
                    bottomSlotGroup.clearCheck();
                    break;
                case R.id.rbtn_slot_am:
                case R.id.rbtn_slot_pm:
                    topSlotGroup.clearCheck();
                    break;
            }
            // Unchecks are ignored here so a slot is rendered only once per selection, for the
            // newly checked button.
            if (plan != null && isChecked) {
                MealSlot slot = null;
                switch (buttonView.getId()) {
                    case R.id.rbtn_slot_ac:
                        slot = MealSlot.AC;
                        break;
                    case R.id.rbtn_slot_pc:
                        slot = MealSlot.PC;
                        break;
                    case R.id.rbtn_slot_am:
                        slot = MealSlot.AM;
                        break;
                    case R.id.rbtn_slot_pm:
                        slot = MealSlot.PM;
                        break;
                    default:
                        break;
                }
                // slot would stay null only for an id outside the four cases; bindListeners
                // registers only those four buttons.
                showSlot(slot);
            }
        }

    };

    public PlanDetailFragment() {
        super(1);
    }

    /**
     * Must be given a view inflated from a layout containing every id looked up here, or the
     * fields stay null.
     */
    public void bindViews(View v) {
        // Duration section
        durationText = (TextView) v.findViewById(R.id.tv_plan_duration);

        // Slot selector
        topSlotGroup = (RadioGroup) v.findViewById(R.id.rg_top_slot);
        bottomSlotGroup = (RadioGroup) v.findViewById(R.id.rg_bottom_slot);
        acRadio = (RadioButton) v.findViewById(R.id.rbtn_slot_ac);
        pcRadio = (RadioButton) v.findViewById(R.id.rbtn_slot_pc);
        amRadio = (RadioButton) v.findViewById(R.id.rbtn_slot_am);
        pmRadio = (RadioButton) v.findViewById(R.id.rbtn_slot_pm);

        // Goal section
        totalPercentText = (TextView) v.findViewById(R.id.tv_total_goal_percent);
        totalPieChart = (ImageView) v.findViewById(R.id.img_total_goal_pie_chart);
        slotPercentText = (TextView) v.findViewById(R.id.tv_plan_slot_percent);
        slotTargetText = (TextView) v.findViewById(R.id.tv_plan_slot_target);
        slotTargetUnitText = (TextView) v.findViewById(R.id.tv_plan_slot_target_unit);
        slotAvgText = (TextView) v.findViewById(R.id.tv_plan_slot_avg);
        slotAvgUnitText = (TextView) v.findViewById(R.id.tv_plan_slot_avg_unit);
        slotImage = (ImageView) v.findViewById(R.id.img_slot);
        ImageView acPieChartMask = (ImageView) v.findViewById(R.id.img_ac_pie_chart_mask);

        // Diary table
        diaryTable = (TableLayout) v.findViewById(R.id.plan_diary_control);
    }

    /**
     * Depends on bindViews having set the four radio fields first.
     */
    public void bindListeners() {
        acRadio.setOnCheckedChangeListener(slotChangeListener);
        pcRadio.setOnCheckedChangeListener(slotChangeListener);
        amRadio.setOnCheckedChangeListener(slotChangeListener);
        pmRadio.setOnCheckedChangeListener(slotChangeListener);
    }

}
