/*
 * Pages through records with a ViewPager that has an empty placeholder page at each end, so the
 * page count is the record count plus two. Selecting either end page moves the pager back one
 * step, so only record pages stay in view. While scrolling over an inner page, that page's notes
 * field, slot image and time picker are reset; they are found by tags that end in the page
 * position.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.ValueMappers;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.widget.edittext.LinedEditText;
import com.cyrobex.ifora.widget.wheel.WheelView;

/**
 * Fragment class for paging the record page
 * 
 */
public class RecordPagerFragment extends DbFragment {
	public ViewPager pager;
	public RecordPagerAdapter pagerAdapter;
	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Resets happen only when record pages exist and the position is not a placeholder;
			// with 5 pages, only positions 1 to 3.
			int pageCount = pager.getAdapter().getCount(); 
			if (pageCount > 2 && position != 0 && position != (pageCount - 1)) {
				// A page not yet resumed has no tagged views to reset.
				if (pager.findViewWithTag("Notes" + position) == null) return;
				((LinedEditText) pager.findViewWithTag("Notes" + position)).clearFocus();
				((ImageView) pager.findViewWithTag("RECORD_SLOT" + position)).setBackgroundColor(0x00000000);

				WheelView wv = (WheelView) pager.findViewWithTag("TIME_SEG_PICKER" + position);
				if (wv != null && wv.isShown()) {
					// Hiding the time picker also makes the activity's tab widget visible again.
					wv.setVisibility(View.INVISIBLE);
					((TDLinkActivity) RecordPagerFragment.this.getActivity())
							.setTabWidgetVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			// With 5 pages, selecting 0 moves to 1 and selecting 4 moves to 3. With only 2 pages,
			// which means no records, nothing moves.
			int pageCount = pager.getAdapter().getCount(); 
			if (pageCount > 2) {
				if (position == 0) {
					pager.setCurrentItem(position + 1);
				} else if (position == pageCount - 1) {
					pager.setCurrentItem(position - 1);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.record_view_pager, container, false);
		pager = (ViewPager) v.findViewById(R.id.record_view_pager);
		pager.setOnPageChangeListener(this.pageChangeListener);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		boolean isDemoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", false);
		// The +2 adds the placeholder pages at both ends.
		int pageCount = this.logRepository.countRecords(1, isDemoMode) + 2;
		this.pagerAdapter = new RecordPagerAdapter(this.getChildFragmentManager(), pageCount);
		this.pager.setAdapter(this.pagerAdapter);
		// Starts on the last record page; with no records this is position 0, a placeholder.
		this.pager.setCurrentItem(this.pagerAdapter.pageCount - 2);
	}

    // Adapter class that sets up a Record Fragment for each page according to the position
	public class RecordPagerAdapter extends FragmentStatePagerAdapter {
		public int pageCount;

		public RecordPagerAdapter(FragmentManager fm, int pageCount) {
			super(fm);
			this.pageCount = pageCount;
		}

		@Override
		public int getCount() {
			return this.pageCount;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			// Record pages receive their pager position as RECORD_POSITION, so the first record
			// sits at position 1.
			if (position == this.pageCount - 1 || position == 0) {
                // The first and last pages are empty
				f = new EmptyFragment();
			} else {
				f = new RecordFragment();
				Bundle b = new Bundle();
				b.putInt("RECORD_POSITION", position);
				f.setArguments(b);
			}
			return f;
		}
	}
}
