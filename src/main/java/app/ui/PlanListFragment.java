/*
 * Shows the saved plans as a list beside a summary panel for the selected plan, made of a pie
 * chart of its average rate and, for each meal slot, a goal percentage and a target range in the
 * user's glucose unit. onResume loads the list from the presenter and shows the first plan. Row
 * clicks and deletions go through showPlan, which stores the computed PlanData in currentSummary
 * and the plan id in currentPlanId. The summary click listener reads both to pick between today's
 * plan page and a previous-plan page. All page changes go through host, which onAttach sets, so it
 * must run before any click arrives.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;

import app.date.ChartBitmapFactory;
import app.date.DateUtils;
import app.date.UiUtils;
import app.db.BaseTableDao;
import app.plan.PlanStats;
import app.util.ValueMappers;
import math.MathUtils;
import network.NetworkUtils;
import unit.GlucoseUnit;
import app.config.MealSlot;
import app.config.PlanStatus;
import model.DailyPlan;
import ui.Slice;
import app.report.PeriodStats;
import app.report.PlanData;
import app.report.PlanSummary;
import app.callback.DiaryActionListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The presenter inherited from TypedFragment is a PlanStats; it serves the plan list, plan status,
 * summaries and the dao used for counting and deleting.
 */
public class PlanListFragment extends TypedFragment
        <PlanStats> {
    /**
     * Replaced on every onResume, and its plans list is swapped after a delete, so list positions
     * always index adapter.plans.
     */
    public PlanAdapter adapter;

    /**
     * The PlanData last drawn by showPlan; when no plan exists it is the zeroed instance whose
     * dates are null.
     */
    public PlanData currentSummary;
    /**
     * Left unchanged when showPlan receives null, so after deleting the last plan it still holds
     * the old id.
     */
    public int currentPlanId;

    /**
     * The attaching activity, cast in onAttach; used for every page switch.
     */
    public DiaryActionListener host;

    public ListView planListView;
    /**
     * Goal, unit and target texts come one per slot; showGoalRow fills them and toggles their
     * visibility.
     */
    public TextView goalAcText;
    public TextView goalPcText;
    public TextView goalAmText;
    public TextView goalPmText;
    public TextView unitAcText;
    public TextView unitPcText;
    public TextView unitAmText;
    public TextView unitPmText;
    public TextView targetAcText;
    public TextView targetPcText;
    public TextView targetAmText;
    public TextView targetPmText;
    public TextView totalPercentText;
    public ImageButton backButton;
    public ImageButton deleteButton;
    public ImageButton helpButton;
    public ImageView summaryBackground;
    public ImageView summaryChart;
    public View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onPrimaryButtonClick();
        }

    };
    public View.OnClickListener helpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog tag matches the one onPause dismisses, so an open help dialog does not
            // outlive the page.
            HelpDialogFragment.newInstance(R.layout.help_plan_list).show(PlanListFragment.this.getFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }

    };

    /**
     * Flips the delete button on each row currently attached to the ListView: VISIBLE becomes
     * GONE, and GONE or INVISIBLE becomes VISIBLE. deleteModeOn ends with the state of the last
     * row processed.
     */
    public View.OnClickListener deleteToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int childCount = planListView.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View rowView = planListView.getChildAt(i);
                Button button = (Button) rowView.findViewById(R.id.btn_delete_plan);
                Object buttonTag = button.getTag();
                // getView tags rows for null items this way; their buttons are never shown.
                if ("EMPTY_ITEM".equals(buttonTag)) continue;

                switch (button.getVisibility()) {
                    case View.VISIBLE:
                        button.setVisibility(View.GONE);
                        deleteModeOn = false;
                        break;
                    case View.GONE:
                    case View.INVISIBLE:
                        button.setVisibility(View.VISIBLE);
                        deleteModeOn = true;
                        break;
                }
            }
        }
    };

    /**
     * Opens the page for the plan in the summary panel: the current-plan page when its range
     * covers today, otherwise the previous-plan page given PLAN_ID.
     */
    public View.OnClickListener summaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // With no plans, currentSummary is the zeroed PlanData whose dates are null, so the
            // count guard keeps compareTo from running on them.
            int count = presenter.dao.countPlans();

            if(currentSummary!=null && count > 0) {
                Date startDate = currentSummary.startDate;
                Date endDate = currentSummary.endDate;

                // Both bounds are inclusive and compared with the start of today, so a plan ending
                // today still opens as the current plan.
                if(startDate.compareTo(DateUtils.todayStart()) <= 0
                        && endDate.compareTo(DateUtils.todayStart()) >= 0) {
                    openDiaryTab();
                }
                else {
                    Bundle args = new Bundle();
                    args.putInt("PLAN_ID", currentPlanId);
                    host.switchFragment(
                            "FRAGMENT_PLAN_LIST", "FRAGMENT_PREVIOUS_PLAN", args, true);
                }
            }
        }
    };

    /**
     * Shows the tapped plan's summary and marks the row checked; a null entry is still checked but
     * leaves the summary as it was.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(
                AdapterView<?> parent, View view, int position, long id) {
            PlanSummary item = adapter.plans.get(position);
            if(item != null) {
                showPlan(item);
            }

            planListView.setItemChecked(position, true);
        }
    };
    public boolean deleteModeOn = false;

    public PlanListFragment() {
        super(1);
    }

    /**
     * A host that does not implement DiaryActionListener fails right away, with a message naming
     * the activity and the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            host = (DiaryActionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement " + DiaryActionListener.class.getName());
        }
    }

    /**
     * Only finds views and wires listeners; the adapter and the first summary are set in onResume,
     * after the presenter can serve data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(R.layout.plan_list, container, false);

        backButton = (ImageButton) v.findViewById(R.id.btn_back);
        deleteButton = (ImageButton) v.findViewById(R.id.btn_delete);
        helpButton = (ImageButton) v.findViewById(R.id.btn_help);
        summaryChart = (ImageView) v.findViewById(R.id.img_total_goal_pie_chart);
        goalAcText = (TextView) v.findViewById(R.id.goal_ac);
        goalPcText = (TextView) v.findViewById(R.id.goal_pc);
        goalAmText = (TextView) v.findViewById(R.id.goal_am);
        goalPmText = (TextView) v.findViewById(R.id.goal_pm);
        targetAcText = (TextView) v.findViewById(R.id.target_ac);
        targetPcText = (TextView) v.findViewById(R.id.target_pc);
        targetAmText = (TextView) v.findViewById(R.id.target_am);
        targetPmText = (TextView) v.findViewById(R.id.target_pm);
        unitAcText = (TextView) v.findViewById(R.id.unit_ac);
        unitPcText = (TextView) v.findViewById(R.id.unit_pc);
        unitAmText = (TextView) v.findViewById(R.id.unit_am);
        unitPmText = (TextView) v.findViewById(R.id.unit_pm);
        planListView = (ListView) v.findViewById(R.id.lv_plan_list);
        totalPercentText = (TextView) v.findViewById(R.id.tv_total_goal_percent);
        summaryBackground = (ImageView) v.findViewById(R.id.plan_summary_backgroud);

        backButton.setOnClickListener(backClickListener);
        deleteButton.setOnClickListener(deleteToggleListener);
        helpButton.setOnClickListener(helpClickListener);
        summaryBackground.setOnClickListener(summaryClickListener);

        planListView.setOnItemClickListener(itemClickListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so plans added or removed on other pages appear when the user
        // returns.
        List<PlanSummary> plans = presenter.getPlanList();

        adapter = new PlanAdapter(getActivity(), plans);
        planListView.setAdapter(adapter);
        // An empty list shows null. A null item is allowed, and showPlan renders it as zeroed
        // totals.
        PlanSummary item = plans.isEmpty() ? null : plans.get(0);
        showPlan(item);

        // Checks row 0 to match the plan that showPlan has just drawn.
        planListView.setItemChecked(0, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        UiUtils.dismissFragmentByTag(getFragmentManager(), "FRAGMENT_HELP_DIALOG");
    }

    /**
     * Chooses the target page from the PLAN_STATUS argument and the presenter's status, using
     * ordinals; with no arguments the status is NoPlan. Argument ordinal 1 with status ordinal 1
     * opens the diary tab, and with 0 or 2 goes to the data tab. Argument ordinal 2 with status 0
     * goes to the data tab, and with 1 or 2 opens the diary tab. Any other combination does
     * nothing.
     */
    public void onPrimaryButtonClick() {
        PlanStatus planStatus = presenter.getPlanStatus();
        Bundle extras = getArguments();
        PlanStatus fragmentStatus = extras == null ? PlanStatus.NoPlan : (PlanStatus) extras.getSerializable("PLAN_STATUS");

        switch (fragmentStatus.ordinal()) {
            case 1:
                switch (planStatus.ordinal()) {
                    case 0:
                    case 2:
                        break;
                    case 1:
                        openDiaryTab();
                        return;
                    default:
                        return;
                }
                break;
            case 2:
                switch (planStatus.ordinal()) {
                    case 0:
                        break;
                    case 1:
                    case 2:
                        openDiaryTab();
                        return;
                    default:
                        return;
                }
                break;
            default:
                return;
        }

        // The cast requires the host to be TDLinkActivity. The tab is switched only when its
        // tabHost exists, but the DataFragment tab controller is released in either case.
        TabHost tabHost = ((TDLinkActivity) getActivity()).tabHost;
        if (tabHost != null) {
            tabHost.setCurrentTabByTag("TAB_DATA");
        }

        DataFragment.releaseTabController();
    }

    /** Back to today's plan, the plan tab's own page. */
    public void openDiaryTab() {
        host.switchFragment("FRAGMENT_PLAN_LIST", "FRAGMENT_CURRENT_PLAN", null, false);
    }

    /**
     * Builds one row per PlanSummary, numbered from 1 and showing the formatted start and end
     * dates, with a delete button tagged with that plan's id.
     */
    public class PlanAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public List<PlanSummary> plans;
        public Locale locale;

        public PlanAdapter(Context context, List<PlanSummary> plans) {
            super();
            this.inflater = LayoutInflater.from(context);

            this.plans = plans;

            Configuration config = context.getResources().getConfiguration();
            // The locale is read once here from the configuration and passed to every formatDate
            // call in getView.
            locale = config.locale;
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the summary; callers read plans directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public TextView titleText;
            public Button rowDeleteButton;
        }

        /**
         * Deletes the plan whose id is in the button's tag. First the records in its date range go
         * through planCallbacks, then the plan row goes by _id. If the plan is not found, the
         * range delete is skipped but the row delete is still tried.
         */
        public View.OnClickListener deleteClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer planId = (Integer) v.getTag();

                PlanStats stats = presenter;
                DailyPlan plan = stats.dao.getPlanById(String.valueOf(planId));
                if (plan != null) {
                    String start = String.valueOf(plan.startDate);
                    String end = String.valueOf(plan.endDate);
                    stats.planCallbacks.deleteByDateRange(start, end);
                }

                BaseTableDao dao = stats.dao;
                String id = String.valueOf(planId);
                int deleted;
                if (!TextUtils.isEmpty(id)) {
                    HashMap<String, String> where = new HashMap<>();
                    where.put("_id", id);
                    deleted = dao.deleteWhere(where);
                }
                else {
                    deleted = 0;
                }

                // The list and summary are refreshed only when at least one row was deleted;
                // otherwise the screen stays as it was.
                if (deleted > 0) {
                    List<PlanSummary> list = presenter.getPlanList();
                    adapter.plans = list;
                    adapter.notifyDataSetChanged();

                    // Rows are rebuilt only after notifyDataSetChanged lays them out, so this runs
                    // after that pass and shows the delete buttons again on the new rows to keep
                    // delete mode.
                    if (deleteModeOn && list.size() > 0) {
                        planListView.post(new Runnable() {

                            @Override
                            public void run() {
                                // Runs only when every plan has an attached row, which is the same
                                // set deleteToggleListener would walk.
                                if (adapter.plans.size() == planListView.getChildCount()) {
                                    int childCount = planListView.getChildCount();

                                    for (int i = 0; i < childCount; i++) {
                                        View rowView = planListView.getChildAt(i);
                                        Button button = (Button) rowView.findViewById(R.id.btn_delete_plan);
                                        Object buttonTag = button.getTag();
                                        if ("EMPTY_ITEM".equals(buttonTag)) {
                                            button.setVisibility(View.GONE);
                                        }
                                        else {
                                            button.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    // After a delete the panel shows the first remaining plan, or the zeroed
                    // summary if none is left.
                    PlanSummary item = null;
                    if(list.size() > 0) item = list.get(0);
                    showPlan(item);
                }
            }
        };

        /**
         * Reuses convertView through the ViewHolder stored in its tag. For position 0 the title
         * reads "1. " plus the start date, the "to" string and the end date, joined by spaces.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.plan_list_item, null);
                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_plan_content);
                holder.rowDeleteButton = (Button) convertView.findViewById(R.id.btn_delete_plan);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            PlanSummary item = plans.get(position);

            if(item != null) {
                // The tag holds the Integer plan id that deleteClickListener casts back.
                holder.rowDeleteButton.setTag(item.id);
                holder.rowDeleteButton.setOnClickListener(this.deleteClickListener);

                String startDate = DateUtils.formatDate(getActivity(), locale, item.startDate, false, false);
                String endDate = DateUtils.formatDate(getActivity(), locale, item.endDate, false, false);
                String to = getString(R.string.to);

                String planTile = String.valueOf((position + 1)) + ". " +
                        startDate + " " + to + " " + endDate;
                holder.titleText.setText(planTile);
            }
            else {
                // Null items get a blank title and the EMPTY_ITEM tag, which both delete-mode
                // passes check.
                holder.rowDeleteButton.setTag("EMPTY_ITEM");
                holder.titleText.setText("");
                holder.titleText.setTag("EMPTY_ITEM");
            }


            return convertView;
        }
    }

    /**
     * For a non-null summary, reads the DEMO_MODE setting (default false) and passes it to
     * computeSummary as the inclusive-sum flag, along with the plan loaded by id. For null, builds
     * a zeroed PlanData whose null slotStats makes each goal row show 0 and hide its target.
     * Either way it then fills the percent text, the pie chart and the four slot rows.
     */
    public final void showPlan(PlanSummary summary) {

        PlanData data;

        if(summary != null) {
            boolean doInclusiveSum = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
            currentPlanId = summary.id;
            data = presenter.computeSummary(presenter.dao.getPlanById(String.valueOf(summary.id)), doInclusiveSum);
        }
        else {
            data = currentSummary = new PlanData();
            data.startDate = null;
            data.endDate = null;
            data.averageRate = 0.0f;
            data.achievedSlotCount = 0.0;
            data.totalRate = 0.0;
            data.slotStats = null;
            data.recordRate = 0.0f;
            data.dietRate = 0.0f;
            data.medicalRate = 0.0f;
            data.exerciseRate = 0.0;
        }

        currentSummary = data;

        totalPercentText.setText(MathUtils.formatPercent(
                data.averageRate,
                0,
                true));

        List<Slice> data2 = new ArrayList<>(0);

        Slice slice = new Slice();
        // The pie is drawn from a single slice holding totalRate against achievedSlotCount as the
        // whole, so the arc is the average rate shown beside it.
        slice.value = data.totalRate;
        slice.color = getResources().getColor(R.color.pie_chart_title_normal);

        data2.add(slice);

        // achievedSlotCount is passed as the chart's whole, which the single slice's totalRate is
        // measured against.
        Bitmap bitmap = ChartBitmapFactory.renderChartBitmap(
                getActivity(), 171, data2, data.achievedSlotCount);
        summaryChart.setBackgroundResource(android.R.color.transparent);
        summaryChart.setImageBitmap(bitmap);

        showGoalRow(MealSlot.AC, data);
        showGoalRow(MealSlot.PC, data);
        showGoalRow(MealSlot.AM, data);
        showGoalRow(MealSlot.PM, data);
    }

    /**
     * Fills one slot's goal and target texts from summary.slotStats. When the map is null, it
     * hides all four unit labels and this slot's target and shows 0 percent. Otherwise it makes
     * all four unit labels visible and formats the slot's rate and range in the preferred unit, so
     * the four calls from showPlan each reset every label.
     */
    public final void showGoalRow(MealSlot slot, PlanData summary) {
        Map<MealSlot, PeriodStats> slots = summary.slotStats;
        if(slots == null) {
            unitAcText.setVisibility(View.INVISIBLE);
            unitPcText.setVisibility(View.INVISIBLE);
            unitAmText.setVisibility(View.INVISIBLE);
            unitPmText.setVisibility(View.INVISIBLE);

            String avg = MathUtils.formatPercent(0.0, 0, true);
            switch (slot) {
                case AC: goalAcText.setText(avg);
                    targetAcText.setVisibility(View.INVISIBLE);
                    break;
                case PC: goalPcText.setText(avg);
                    targetPcText.setVisibility(View.INVISIBLE);
                    break;
                case AM: goalAmText.setText(avg);
                    targetAmText.setVisibility(View.INVISIBLE);
                    break;
                case PM: goalPmText.setText(avg);
                    targetPmText.setVisibility(View.INVISIBLE);
                    break;
            }

            return;
        }

        unitAcText.setVisibility(View.VISIBLE);
        unitPcText.setVisibility(View.VISIBLE);
        unitAmText.setVisibility(View.VISIBLE);
        unitPmText.setVisibility(View.VISIBLE);

        // A non-null map is expected to hold an entry for every slot; a missing one would fail on
        // row.targetLow below.
        PeriodStats row = slots.get(slot);

        int unitPreference = NetworkUtils.getGlucoseUnit(getActivity());

        String avg = "";
        String target = "";

        // The limits are shown as they are under mg/dL and pass through toMmol only under mmol/L.
        double min = row.targetLow;
        double max = row.targetHigh;

        // 0: mg/dL, 1: mmol/L
        switch (GlucoseUnit.ordinal(unitPreference)) {
            case 0:
                unitAcText.setText(R.string.mg_dl);
                unitPcText.setText(R.string.mg_dl);
                unitAmText.setText(R.string.mg_dl);
                unitPmText.setText(R.string.mg_dl);
                avg = MathUtils.formatPercent(row.targetRate, 0, true);
                // Pattern "###" shows whole numbers for mg/dL, while "#0.0" keeps one decimal for
                // mmol/L.
                String minStr = MathUtils.formatNumber(min, "###");
                String maxStr = MathUtils.formatNumber(max, "###");
                // Unlike the list titles, the "to" string is joined with no spaces around it; an
                // unknown unit ordinal leaves avg and target empty but still shows them.
                target = minStr + getString(R.string.to) + maxStr;
                break;
            case 1:
                unitAcText.setText(R.string.mmol_l);
                unitPcText.setText(R.string.mmol_l);
                unitAmText.setText(R.string.mmol_l);
                unitPmText.setText(R.string.mmol_l);
                avg = MathUtils.formatPercent(row.targetRate, 0, true);
                minStr = MathUtils.formatNumber(NetworkUtils.toMmol(min), "#0.0");
                maxStr = MathUtils.formatNumber(NetworkUtils.toMmol(max), "#0.0");
                target = minStr + getString(R.string.to) + maxStr;
                break;
        }

        switch (slot) {
            case AC:
                goalAcText.setText(avg);
                targetAcText.setText(target);
                targetAcText.setVisibility(View.VISIBLE);
                break;
            case PC:
                goalPcText.setText(avg);
                targetPcText.setText(target);
                targetPcText.setVisibility(View.VISIBLE);
                break;
            case AM:
                goalAmText.setText(avg);
                targetAmText.setText(target);
                targetAmText.setVisibility(View.VISIBLE);
                break;
            case PM:
                goalPmText.setText(avg);
                targetPmText.setText(target);
                targetPmText.setVisibility(View.VISIBLE);
                break;
        }
    }
}
