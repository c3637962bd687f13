/*
 * Turns the date range of blood glucose records into a count of week pages and shows them in a
 * ViewPager. Each week gets one LogBookWeekFragment, and there is an empty page at each end.
 * onResume queries the earliest and latest record dates, sizes a new adapter and jumps to the
 * newest week. The page change listener keeps the user off the two empty pages by moving them one
 * step inward. Each week page receives its position and the number of real pages, from which it
 * works out which seven days it shows.
 */
package app.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrobex.ifora.R;

import app.date.DateUtils;
import app.db.BaseTableDao;
import app.util.ValueMappers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogBookPagerFragment extends DbFragment {
    public ViewPager viewPager;
    public LogBookPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.logbook_view_pager, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.logbook_view_pager);
        viewPager.setOnPageChangeListener(pageChangeListener);

        return view;
    }

    /**
     * The adapter is rebuilt on every resume, so the page count reflects the records present at
     * that moment.
     */
    @Override
    public void onResume() {
        super.onResume();

        int pageCount = 0;
        boolean isDemo = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);

        // Earliest and latest blood glucose record dates
        String recordType = String.valueOf(1);
        BaseTableDao dao = logRepository.recordDao;
        ArrayList<String> args = new ArrayList<>();
        ArrayList<String> columns = new ArrayList<>();
        columns.add(" MIN(m_datetime) AS MIN_DATE ");
        columns.add(" MAX(m_datetime) AS MAX_DATE ");
        String selection = dao.joinList(columns);
        StringBuilder builder = new StringBuilder();
        // The WHERE 1 = 1 clause lets every later filter start with AND, whichever filters are
        // added.
        ValueMappers.appendPairTo(" SELECT ", selection, builder, " FROM medical_record", " WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(recordType)) {
            builder.append(" AND m_type = ? ");
            args.add(recordType);
        }
        // For this record type, rows whose value_4 is 3 are left out of the date range.
        if (!TextUtils.isEmpty(recordType) && recordType.equals(String.valueOf(1))) {
            builder.append(" AND value_4 != 3 ");
        }
        // Only rows whose isdemo flag matches the current demo mode count, so demo and real data
        // give separate ranges.
        builder.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");
        Cursor cursor = dao.rawQuery2(builder.toString(), args);
        cursor.moveToFirst();
        Map<String, Date> dateMap;
        // An aggregate query returns one row even with no matching records; the MIN and MAX
        // columns are then SQL NULL, which is taken as no range at all.
        if (cursor.getCount() > 0 && !cursor.isNull(cursor.getColumnIndexOrThrow("MIN_DATE"))) {
            dateMap = new HashMap<>();
            dateMap.put("MIN_DATE", new Date(cursor.getLong(cursor.getColumnIndexOrThrow("MIN_DATE"))));
            dateMap.put("MAX_DATE", new Date(cursor.getLong(cursor.getColumnIndexOrThrow("MAX_DATE"))));
        } else {
            dateMap = null;
        }
        cursor.close();

        if (dateMap != null) {
            Date startDate = DateUtils.startOfDay(dateMap.get("MIN_DATE"));
            Date endDate = DateUtils.startOfDay(dateMap.get("MAX_DATE"));
            Date today = DateUtils.todayStart();
            // The range is stretched to at least today, so the newest page covers the current week
            // even when the last record is older.
            endDate = endDate.after(today) ? endDate : today;

            // Example: 15 days gives 15 % 7 = 1, so 1 + 15 / 7 = 3 week pages, and exactly 14 days
            // gives 2. Any count up to 7, including 7 itself, gives 1.
            int totalDays = (int) DateUtils.daysBetween(startDate, endDate);
            if (totalDays > 7) {
                pageCount = totalDays % 7 == 0 ? totalDays / 7 :
                        1 + totalDays / 7;
            } else {
                pageCount = 1;
            }
        } // end of if ()
        // Two pages pad both ends. With no records pageCount stays 0 and becomes 2, so only the
        // two empty pages exist.
        pageCount = pageCount + 2;
        pagerAdapter = new LogBookPagerAdapter(getChildFragmentManager(), pageCount);
        viewPager.setAdapter(pagerAdapter);
        // pageCount - 2 is the last real week page, the one whose offset from today is zero. With
        // no records this is 0, an empty page.
        viewPager.setCurrentItem(pagerAdapter.pageCount - 2);
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int pos) {
            int pageCount = viewPager.getAdapter().getCount();
            // With only the two padding pages there is no inner page to move to, so this check
            // stops the pager bouncing between them.
            if (pageCount > 2) {
                if (pos == 0) {
                    viewPager.setCurrentItem(pos + 1);
                } else if (pos == pageCount - 1) {
                    viewPager.setCurrentItem(pos - 1);
                } // end of else if ()
            } // end of if ()
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    public class LogBookPagerAdapter extends FragmentStatePagerAdapter {
        public int pageCount;

        public LogBookPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);

            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Both end positions get an EmptyFragment, and positions 1 to pageCount - 2 become
            // week pages. Because totalPage is pageCount - 2, the last inner position equals
            // totalPage.
            if (position == pageCount - 1 || position == 0) {
                fragment = new EmptyFragment();
            } else {
                int totalPage = pageCount - 2;
                fragment = new LogBookWeekFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("LOGBOOK_POSITION", position);
                bundle.putInt("LOGBOOK_TOTAL_PAGE", totalPage);
                fragment.setArguments(bundle);
            } // end of else ()
            return fragment;
        }
    }
}
