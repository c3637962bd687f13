/*
 * Pages through stored records in a ViewPager, with one RecordListFragment2 per page and an
 * EmptyFragment at each end. onResume counts the records, builds a RecordPagerAdapter sized from
 * that count and jumps to the last record page. The page-change listener pushes the selection off
 * either empty end. The adapter's getItemPosition refreshes the fragment showing the last record
 * page and keeps every page in place.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.util.ValueMappers;
import com.cyrobex.ifora.R;

public class RecordListFragment extends DbFragment {
    public ViewPager pager;
    public RecordPagerAdapter adapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.record_list_view_pager,
                         container, false);

        pager = (ViewPager) view.findViewById(R.id.record_list_view_pager);
        // Set once per created view; this call replaces any listener set before it.
        pager.setOnPageChangeListener(pageChangeListener);

        return view;
    }

    public ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                // keeps the empty first and last pages from staying selected
                @Override
                public void onPageSelected(int position) {
                    // Bounces only when record pages exist, because with 2 pages both are empty
                    // and moving would loop between them. Example with 5 pages: selecting 0 moves
                    // to 1, and selecting 4 moves to 3.
                    int temPos = pager.getAdapter().getCount();
                    if (temPos > 2) {
                        if (position == 0) {
                            pager.setCurrentItem(position + 1);
                        } else if (position == temPos - 1) {
                            pager.setCurrentItem(position - 1);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

    @Override
    public void onResume() {
        super.onResume();
        boolean demoMode = ValueMappers.convertBoolean(getActivity(),
                                                     "DEMO_MODE",
                                                     false);
        // nine records per page, plus the empty page at each end
        int totalPageCount = (int) Math
                .ceil(
                        logRepository.countRecords(1,
                                                          demoMode) /
                        9.0) + 2;
        // A new adapter is built on every resume, so the page count follows any change in stored
        // records. Example: 20 records gives ceil(20 / 9.0) = 3 record pages plus 2, so 5 pages,
        // and the pager opens at 3, the last record page. Zero records gives 2 empty pages and
        // opens at 0.
        adapter = new RecordPagerAdapter(getChildFragmentManager(),
                                         totalPageCount);
        pager.setAdapter(adapter);
        pager.setCurrentItem(adapter.pageCount - 2);
    }

    public class RecordPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public int pageCount;

        public RecordPagerAdapter(androidx.fragment.app.FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and pageCount - 1 are the empty edges. Record pages receive their pager
            // position, so the first record page is 1, and they also receive the record-page count
            // pageCount - 2.
            if (position == pageCount - 1 || position == 0) {
                return new EmptyFragment();
            } else {
                Fragment fragment = new RecordListFragment2();
                Bundle bundle = new Bundle();
                bundle.putInt(
                        "RECORD_LIST_POSITION",
                        position);
                bundle.putInt(
                        "RECORD_LIST_TOTAL_PAGE",
                        pageCount - 2);
                fragment.setArguments(bundle);
                return fragment;
            }
        }

        @Override
        public int getCount() {

            return pageCount;
        }

        @Override
        public int getItemPosition(Object item) {
            // Exact class match, so subclasses are skipped. Only the fragment whose firstPosition
            // is the last record page, and whose adapter is set, gets a fresh UpdateHandler and
            // runs RefreshTask right away on the calling thread.
            if (item.getClass().equals(RecordListFragment2.class)) {
                RecordListFragment2 fragment = (RecordListFragment2) item;
                // Reads the outer adapter field, which onResume sets to this same instance.
                if (fragment.firstPosition == adapter.pageCount - 2) {
                    if (fragment.adapter != null) {
                        fragment.handler = new RecordListFragment2.UpdateHandler();
                        fragment.new RefreshTask().run();
                    }
                }
            }
            // -1 equals PagerAdapter.POSITION_UNCHANGED, so on notifyDataSetChanged existing pages
            // are kept instead of recreated.
            return -1;
        }
    }

}
