/*
 * Shows diary records in a ViewPager with one page per day, running from a computed start date
 * through today, with a blank page at each end. loadRecords queries the diary table for records up
 * to the end of today and keeps them newest first in diaryList. It then fixes the first day
 * through getStartDate, sizes the adapter and moves to a page; the adapter is only ever replaced
 * by a larger one. Scrolling onto the leading blank page moves the start date back and reloads,
 * and the trailing blank page bounces back to today. Header buttons forward their clicks to the
 * DiaryFragment2 on the current page, and a stored SYSTEM_END_TIME lets onResume rebuild the pager
 * after the day changes.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.records.DiaryStore;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.date.DateUtils;
import app.date.PrefsUtils;
import app.records.RecordDao;
import model.DiaryEntry;
import app.model.DiaryRow;
import app.callback.DiaryActionListener;
import app.config.ShareTarget;
import app.util.ValueMappers;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.view.DiaryYAixsView;
import com.cyrobex.ifora.view.TrendChartView;
import com.cyrobex.ifora.widget.actionsheet.ShareButton2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Diary pager, one day per page.
 */
public class DiaryPagerFragment extends TypedFragment {
    /**
     * Built by loadRecords or getDayPosition, and replaced only when it holds fewer pages than the
     * current day range needs; onResume sets it to null to force a rebuild.
     */
    public DiaryPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TextView recordUnitView;
    public ShareButton2 shareButton;
    public ImageButton backButton;
    public ImageButton addButton;
    public ImageButton helpButton;
    public DiaryYAixsView yAxisView;
    /**
     * Cache of day fragments created by the adapter; getItem searches it by position so a position
     * reuses its fragment.
     */
    public List<DiaryFragment2> diaryFragments;
    /**
     * Records from the last query, newest first, so the final element is the earliest record;
     * getStartDate reads it and needs it assigned.
     */
    public List<DiaryEntry> diaryList;
    /**
     * First day of the pager, filled lazily by getStartDate; null means it is recomputed from
     * diaryList on the next call.
     */
    public Calendar startDate;
    public DiaryActionListener hostCallback;

    /**
     * The host activity must implement DiaryActionListener, otherwise attaching fails with a
     * ClassCastException naming that interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            hostCallback = (DiaryActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + DiaryActionListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.diary_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.diary_pager);
        recordUnitView = (TextView) view.findViewById(R.id.tv_record_unit);
        shareButton = (ShareButton2) view.findViewById(R.id.btn_share);
        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        addButton = (ImageButton) view.findViewById(R.id.btn_add);
        helpButton = (ImageButton) view.findViewById(R.id.btn_help);
        yAxisView = (DiaryYAixsView) view.findViewById(R.id.trend_chart_y_axix_view);

        viewPager.setOnPageChangeListener(pageChangeListener);
        shareButton.setOnResultListener(shareListener);
        backButton.setOnClickListener(backClickListener);
        addButton.setOnClickListener(addClickListener);
        helpButton.setOnClickListener(helpClickListener);

        // The cache must exist before loadRecords sets an adapter, because the pager then asks
        // getItem for pages.
        diaryFragments = new ArrayList<>();
        loadRecords(null);

        // Stores the moment the pager was built so onResume can tell whether a new day has begun
        // since then.
        PrefsUtils.savePreference(getActivity(), "SYSTEM_END_TIME", Calendar.getInstance().getTimeInMillis());

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only checks once a start date exists, which loadRecords has set by the time onCreateView
        // returns.
        if (startDate != null && PrefsUtils.hasPreference(getActivity(), "SYSTEM_END_TIME")) {
            Object o = PrefsUtils.getPreference(getActivity(), "SYSTEM_END_TIME", Long.valueOf(0));
            long l = Long.valueOf(o.toString());
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTimeInMillis(l);

            Calendar cal = Calendar.getInstance();
            // Differing start-of-day strings mean the day has rolled over, so the start date and
            // adapter are dropped, records reloaded so today gets its own page, and the stored
            // time moved to now.
            if (!DateUtils.startOfDayMillisString(cal.getTime()).equals(DateUtils.startOfDayMillisString(tmpCal.getTime()))) {
                startDate = null;
                pagerAdapter = null;
                loadRecords(null);
                PrefsUtils.savePreference(getActivity(), "SYSTEM_END_TIME", cal.getTimeInMillis());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        shareButton.dismiss();
    }

    /**
     * Returns the day offset of calendar from the start date, first making sure the adapter covers
     * every day through today; calendar is truncated to midnight in place, so the caller's object
     * changes.
     */
    public int getDayPosition(Calendar calendar) {
        int daysBetween = (int) DateUtils.daysBetween(getStartDate().getTime(), Calendar.getInstance().getTime());
        // The pager holds one page per day from the start date through today plus a blank edge
        // page at each end, so two extra pages are added; for example a start 32 days back gives
        // 35 pages.
        int realPageCount = daysBetween + 2;

        if (pagerAdapter == null || pagerAdapter.pageCount < realPageCount) {
            pagerAdapter = new DiaryPagerAdapter(getChildFragmentManager(), realPageCount);
            viewPager.setAdapter(pagerAdapter);
        }
        daysBetween = pagerAdapter.pageCount;

        // getStartDate returns a new Calendar, so truncating it here leaves the startDate field
        // untouched.
        Calendar startCal = getStartDate();
        startCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE), 0, 0, 0);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = startCal.getTime();
        Date cd = calendar.getTime();
        // Dividing by 86400000 milliseconds per day gives the day offset from the start date (its
        // page is the next index, after the blank page); the quotient is rounded so a day of
        // daylight-saving change still counts as a whole day.
        int realDay = (int) Math.round((cd.getTime() - start.getTime()) / 86400000.0);
        return realDay;
    }

    /**
     * Get the start date of this pager
     *
     * @return start date
     */
    public Calendar getStartDate() {
        // The fallback start is 32 days before now; each call returns a fresh Calendar, so callers
        // may change the result freely.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -32);
        Calendar newStartDate = Calendar.getInstance();
        if (startDate == null) {
            // diaryList is sorted newest first, so its last element is the earliest record.
            if (diaryList.size() > 0) {
                newStartDate.setTimeInMillis(diaryList.get(diaryList.size() - 1).diaryDate);
                // Unless the earliest record lies at least 30 days before that date,
                // the pager starts 32 days ago.
                if (DateUtils.daysBetween(newStartDate.getTime(), calendar.getTime()) < 30L) {
                    newStartDate.setTimeInMillis(calendar.getTimeInMillis());
                }
            } else {
                newStartDate.setTimeInMillis(calendar.getTimeInMillis());
            }
            // Caches the computed start; later calls copy this value until something sets
            // startDate back to null.
            startDate = Calendar.getInstance();
            startDate.setTime(newStartDate.getTime());
        } else {
            newStartDate.setTime(startDate.getTime());
        }
        return newStartDate;
    }

    /**
     * @param calendar date to show
     * @return false if the date lies in the future.
     */
    public boolean selectDate(Calendar calendar) {
        //The associated date is future.
        int daysBetween = (int) DateUtils.daysBetween(Calendar.getInstance().getTime(), calendar.getTime());
        // Dates after today are refused.
        if (daysBetween > 1) {
            return false;
        }
        //The associated date is earlier than start date.
        daysBetween = (int) DateUtils.daysBetween(getStartDate().getTime(), calendar.getTime());
        // When the date falls before the start day, the start date is moved so that the date lands
        // inside the pager.
        if (daysBetween < 1) {
            startDate = Calendar.getInstance();
            startDate.setTime(calendar.getTime());
            // Setting the day of month to -30 makes the lenient Calendar resolve to 31 days before
            // the first of the date's month, so the new start lies at least 32 days before the
            // date.
            startDate.set(Calendar.DATE, -30);
        }
        // Reloads the records and moves the pager to the date's page.
        loadRecords(calendar);
        return true;
    }

    /**
     * Queries the records, sizes the adapter, then shows the page for calendar, or today's page
     * when calendar is null.
     */
    public void loadRecords(Calendar calendar) {
        boolean isDemoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);

        // The inherited helper is used as a DiaryStore, and its diary table runs the query.
        DiaryStore planDao = (DiaryStore) helper;
        Date endDate = Calendar.getInstance().getTime();
        String endDateText;
        if (endDate == null) {
            endDateText = "";
        } else {
            endDateText = DateUtils.endOfDayMillisString(endDate);
        }
        ArrayList<DiaryEntry> entries = new ArrayList<>();
        RecordDao diaryTable = planDao.diaryTable;
        ArrayList args = new ArrayList<>();
        String columns = diaryTable.joinList(diaryTable.getDiaryColumns());
        StringBuilder builder = new StringBuilder();
        // WHERE 1 = 1 lets every following condition begin with AND.
        ValueMappers.appendPairTo(" SELECT ", columns, builder, " FROM diary", " WHERE 1 = 1 ");
        builder.append(" AND phaseii = 1 ");
        if (!TextUtils.isEmpty("")) {
            builder.append(" AND diary_date >= ? ");
            args.add("");
        }
        // The upper bound is the end of today, so records dated after today are left out.
        if (!TextUtils.isEmpty(endDateText)) {
            builder.append(" AND diary_date <= ? ");
            args.add(endDateText);
        }
        // Arguments bind in order, so each args.add must follow the append of its own placeholder;
        // DEMO_MODE keeps demo and real records apart.
        builder.append(" AND isdemo = ? ");
        args.add(isDemoMode ? "1" : "0");
        // Newest first, which getStartDate relies on when it takes the last element as the
        // earliest record.
        builder.append(" ORDER BY diary_date DESC ");
        for (DiaryRow row : (ArrayList<DiaryRow>) diaryTable.readDiaries(diaryTable.rawQuery2(builder.toString(), args))) {
            entries.add(DiaryStore.toEntry(row));
        }
        diaryList = entries;

        // getStartDate must run after diaryList is assigned, since it reads the list when
        // startDate is null.
        int daysBetween = (int) DateUtils.daysBetween(getStartDate().getTime(), Calendar.getInstance().getTime());
        int realPageCount = daysBetween + 2;

        if (pagerAdapter == null || pagerAdapter.pageCount < realPageCount) {
            pagerAdapter = new DiaryPagerAdapter(getChildFragmentManager(), realPageCount);
            viewPager.setAdapter(pagerAdapter);
        }

        // The second-to-last index is today's page, just before the trailing blank page; for
        // example 35 pages put today at index 33.
        int firstPageIndex = pagerAdapter.pageCount - 2;
        int lastPageIndex = firstPageIndex;
        if (calendar != null) {
            // With the blank page at index 0, the days from the start date through the date, both
            // counted, are its page index.
            lastPageIndex = (int) DateUtils.daysBetween(getStartDate().getTime(), calendar.getTime());
        }
        viewPager.setCurrentItem(lastPageIndex);
    }

    public DiaryPagerFragment() {
        super(0);
    }

	/* Fragment State Management */

    @Override
    public void commitPending() {
        // Asks the host to replace this pager with the current plan fragment.
        hostCallback.switchFragment("FRAGMENT_DIARY_PAGER", "FRAGMENT_CURRENT_PLAN2", null, false);
    }

	/* UI Events */

    public ShareButton2.ResultListener shareListener = new ShareButton2.ResultListener() {

        @Override
        public void onResult(ShareButton2 view, ShareTarget target) {
            // getItem returns the cached DiaryFragment2 for the page, so the share result goes to
            // the day being shown.
            int index = viewPager.getCurrentItem();
            Fragment progressFragment = pagerAdapter.getItem(index);
            DiaryFragment2 f = (DiaryFragment2) progressFragment;
            f.shareListener.onResult(view, target);
        }
    };

    public OnClickListener backClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Forwards the click to the current day's fragment, the same way the share, help and
            // add listeners do.
            int index = viewPager.getCurrentItem();
            Fragment progressFragment = pagerAdapter.getItem(index);
            DiaryFragment2 f = (DiaryFragment2) progressFragment;
            f.currentPlanClickListener.onClick(v);
        }
    };

    public OnClickListener helpClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = viewPager.getCurrentItem();
            Fragment progressFragment = pagerAdapter.getItem(index);
            DiaryFragment2 f = (DiaryFragment2) progressFragment;
            f.helpClickListener.onClick(v);
        }
    };

    public OnClickListener addClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = viewPager.getCurrentItem();
            Fragment progressFragment = pagerAdapter.getItem(index);
            DiaryFragment2 f = (DiaryFragment2) progressFragment;
            f.addPlanClickListener.onClick(v);
        }
    };

    /**
     * Index of today's page, the last one before the trailing blank page.
     */
    public int getLastPosition() {
        return pagerAdapter.pageCount - 2;
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only acts once there are real pages between the two blank edges.
            int pageCount = viewPager.getAdapter().getCount();
            if (pageCount > 2) {
                if (position == 0) {
                    // On the leading blank page the target is the day before the current start;
                    // the start is moved back as in selectDate, so loadRecords builds a larger
                    // adapter and lands on that day.
                    Calendar calendar = getStartDate();
                    calendar.add(Calendar.DATE, -1);
                    startDate.set(Calendar.DATE, -30);
                    loadRecords(calendar);
                } else if (position == pageCount - 1) {
                    // The trailing blank page is never kept; the pager steps back to today's page.
                    viewPager.setCurrentItem(position - 1);
                } else if (viewPager.getChildCount() > 0) {
                    for (int i = 0; i < viewPager.getChildCount(); i++) {
                        //clear point when page change
                        if (i != position) {
                            TrendChartView trendChartView = (TrendChartView) viewPager.getChildAt(i).findViewById(R.id.chart_view);
                            trendChartView.setViewLineState(TrendChartView.ViewLineState.Visible);
                            trendChartView.updateCursor(0.0f, 0.0f, -1, -1);
                            trendChartView.setViewLineState(TrendChartView.ViewLineState.Normal);
                        }
                    }
                }
            }
        }
    };

    /**
     * Supplies pages by position: the first and last are blank, and every other one is a
     * DiaryFragment2 for that position; a state pager adapter may ask for the same position again
     * after destroying its page.
     */
    public class DiaryPagerAdapter extends FragmentStatePagerAdapter {

        public int pageCount;

        public DiaryPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Blank edge pages are created fresh on each request and are never cached.
            if (position == pageCount - 1 || position == 0) {
                return new EmptyFragment();
            }
            int newIndex = -1;
            for (int i = 0; i < diaryFragments.size(); i++) {
                if (diaryFragments.get(i).diaryPosition == position) {
                    newIndex = i;
                    break;
                }
            }
            if (newIndex == -1) {
                // A new day fragment gets its position as DIARY_POSITION and a back reference to
                // this pager, and is cached for later lookups.
                DiaryFragment2 f = new DiaryFragment2();
                Bundle bundle = new Bundle();
                bundle.putInt("DIARY_POSITION", position);
                f.setArguments(bundle);
                f.pagerFragment = DiaryPagerFragment.this;
                diaryFragments.add(f);
                return f;
            } else {
                return diaryFragments.get(newIndex);
            }
        }

    }

}
