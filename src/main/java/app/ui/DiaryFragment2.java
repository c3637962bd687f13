/*
 * Builds one day's page of the diary pager. onCreateView works out the day from the pager's start
 * date and this page's position. It then wires the chart to the pager's shared y-axis and loads
 * that day's phase-II entries through the pager's DiaryStore. An entry is selected either by a
 * tap, which also opens the edit dialog, or from outside through highlightDate; both paths move
 * the chart cursor through selectEntry. pagerFragment must be set before the view is created,
 * because onCreateView and every listener read it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.records.DiaryStore;

import app.config.PlanStatus;
import app.config.ShareTarget;
import app.date.DateUtils;
import app.date.TdLinkDbHelper;
import app.date.UiUtils;
import app.plan.PlanStats;
import app.util.ValueMappers;
import model.DiaryEntry;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.view.TrendChartBottomXAixsView;
import com.cyrobex.ifora.view.TrendChartView;
import com.cyrobex.ifora.widget.actionsheet.ShareButton2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One page of the diary pager: the readings and diary entries of one day on the chart (diary
 * mode). Page 1 shows the pager's start date, each later page the next day. Tapping an entry shows
 * it (PlanEditDialog); add opens a new entry (NewPlanFragment2).
 */
public class DiaryFragment2 extends Fragment {
    public DiaryPagerFragment pagerFragment;
    public int diaryPosition;
    public long dayMillis;
    public TextView dateText;
    public TrendChartView chartView;
    public TrendChartBottomXAixsView bottomView;
    public List<DiaryEntry> diaries = new ArrayList<>();

    public ShareButton2.ResultListener shareListener = new ShareButton2.ResultListener() {
        public void onResult(ShareButton2 shareButton, ShareTarget share) {
            // Only email sharing saves a screenshot, and it captures the whole pager view under a
            // fixed file name.
            if (share == ShareTarget.Email) {
                UiUtils.saveViewAsImage(getActivity(), pagerFragment.getView(), "DiaryScreenShot.png");
            }
        }
    };

    /** Today's plan, or the new-plan form when there is no plan yet. */
    public View.OnClickListener currentPlanClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The plan status is read fresh on each tap, so a plan created since the page was
            // built picks the right target.
            PlanStatus status = PlanStats.getInstance(TdLinkDbHelper.getInstance(getActivity()).getWritableDatabase()).getPlanStatus();
            Bundle args = new Bundle();
            args.putSerializable("PLAN_STATUS", status);
            pagerFragment.hostCallback.switchFragment("FRAGMENT_DIARY_PAGER",
                    status == PlanStatus.NoPlan ? "FRAGMENT_NEW_PLAN" : "FRAGMENT_CURRENT_PLAN", args, true);
        }
    };

    public View.OnClickListener helpClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            HelpDialogFragment.newInstance(R.layout.help_my_diary).show(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };

    public View.OnClickListener addPlanClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            NewPlanFragment2 dialog = new NewPlanFragment2();
            dialog.show(getChildFragmentManager(), "FRAGMENT_NEW_PLAN2");
            dialog.actionCallback = new DayPickerCallback(DiaryFragment2.this, dayMillis);
        }
    };

    /** A tap on the chart selects the nearest entry and shows it. */
    public View.OnTouchListener chartTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for every event keeps the chart's own touch handling from seeing it;
            // only a finger lift selects anything.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            int index = -1;
            for (int i = 0; i < diaries.size(); i++) {
                float d = Math.abs(diaries.get(i).pointX - event.getX());
                // Keeps the entry whose pointX lies nearest the tap and within 40 units of it; on
                // a tie the earlier entry stays. Example: entries at x 100 and 130 with a tap at
                // 118 give distances 18 and 12, so the second entry is chosen. A tap at 200 is
                // more than 40 from both and selects nothing.
                if (d <= 40f && (index == -1 || d < Math.abs(diaries.get(index).pointX - event.getX()))) index = i;
            }
            if (index != -1) {
                selectEntry(index);
                PlanEditDialog dialog = new PlanEditDialog();
                Bundle args = new Bundle();
                args.putInt("EditPlanFragmentLayoutResId", R.layout.edit_plan);
                args.putInt("EditPlanFragmentDiaryId", diaries.get(index).id);
                dialog.setArguments(args);
                dialog.planChangeListener = new DayPickerCallback(DiaryFragment2.this, dayMillis);
                dialog.show(getChildFragmentManager(), "FRAGMENT_EDIT_PLAN");
            }
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.diary_page, container, false);
        diaryPosition = getArguments().getInt("DIARY_POSITION");
        dateText = (TextView) view.findViewById(R.id.tv_date);
        chartView = (TrendChartView) view.findViewById(R.id.chart_view);
        bottomView = (TrendChartBottomXAixsView) view.findViewById(R.id.diary_x_axis_view);
        chartView.setTrendChartBottomView(bottomView);
        chartView.setTrendChartYAxisView(pagerFragment.yAxisView);
        chartView.setOnTouchListener(chartTouchListener);

        Calendar day = pagerFragment.getStartDate();
        // Position 1 is the start day itself, and position 3 is two days later.
        day.add(Calendar.DATE, diaryPosition - 1);
        // Midnight of that day is the lower bound for reloadDiaries, and it is also the day passed
        // to the dialogs' callbacks.
        dayMillis = DateUtils.startOfDay(day.getTime()).getTime();
        dateText.setText(DateUtils.formatDate(getActivity(), getResources().getConfiguration().locale, day.getTime(), false, false));
        chartView.setScaleDay(day.getTime());
        reloadDiaries();
        return view;
    }

    /** Reads this day's entries again and puts them on the chart (an insulin entry's height is its dosage). */
    public void reloadDiaries() {
        // Returns early when called before onCreateView has found the chart.
        if (chartView == null) return;
        boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", false);
        // The pager's helper is cast to DiaryStore, so any other helper type throws
        // ClassCastException.
        DiaryStore store = (DiaryStore) pagerFragment.helper;
        diaries = new ArrayList<>();
        for (DiaryEntry entry : store.getEntries(null, demoMode)) {
            // Every phase-II entry for the demo state is read, and only those in the half-open
            // span from midnight to midnight plus 24 h are kept. An entry at exactly the next
            // midnight belongs to the next page.
            if (entry.diaryDate >= dayMillis && entry.diaryDate < dayMillis + 86400000L) {
                // Any other category plots at 0; for category 2, a dosage of 6 gives a value of 6.
                entry.value = entry.planCategory == 2 ? entry.dosage : 0;
                diaries.add(entry);
            }
        }
        chartView.setDiarys(diaries);
    }

    /** Marks the entry at this time, if this day holds one. */
    public void highlightDate(long millis) {
        for (int i = 0; i < diaries.size(); i++) {
            // Matches the exact millisecond, so a time even slightly off the stored diaryDate
            // selects nothing.
            if (diaries.get(i).diaryDate == millis) {
                selectEntry(i);
                return;
            }
        }
    }

    /**
     * Makes the cursor line visible and moves it to the entry's pointX; index must lie within
     * diaries.
     */
    public void selectEntry(int index) {
        chartView.setViewLineState(TrendChartView.ViewLineState.Visible);
        chartView.updateCursor(diaries.get(index).pointX, chartView.cursorX, -1, index);
    }
}
