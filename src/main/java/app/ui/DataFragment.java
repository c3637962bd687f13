/*
 * Hosts a vertical pager of five pages and keeps the shared static tab controller's radio buttons
 * in step with the selected page. onCreateView inflates the layout and attaches the page listener.
 * onResume then installs a fresh adapter and returns to page 0 each time, so currentPage restarts
 * at 0 on every resume. Child pages are looked up by the string switcherTag builds, so those
 * lookups find a page only if the adapter tagged it with that same string. Scrolling on page 0
 * updates the latest record of the record sub-pager's current item, and selecting page 3 resets
 * and repositions the trend chart.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.date.UiUtils;
import app.util.ValueMappers;

import com.cyrobex.ifora.view.TrendChartView;
import com.cyrobex.ifora.view.ViewPagerVertical;
import com.cyrobex.ifora.widget.edittext.LinedEditText;

import app.tab.TabController;
import app.tab.TabListener;
import ui.TabFragmentPagerAdapter;

public class DataFragment extends DbFragment {

	/** 頁籤單選按鈕控制器 */
	public static TabController radioTabs;

	/** 資料容器 */
	public LinearLayout dataContainer;

	/** 資料頁容器 */
	public ViewPagerVertical dataPager;

	/** 當前頁 */
	public int currentPage = 0;

	@Override
	public void onResume() {
		super.onResume();

		// A new adapter and a jump to page 0 on every resume means coming back to this fragment
		// always shows the first page, not the page last viewed.
		DataPagerAdapter mAdapter = new DataPagerAdapter(getChildFragmentManager());
		dataPager.setAdapter(mAdapter);
		int n1 = 0;
		dataPager.setCurrentItem(n1);
		currentPage = n1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.cyrobex.ifora.R.layout.data, container, false);

		dataContainer = view.findViewById(com.cyrobex.ifora.R.id.data);
		dataPager = view.findViewById(com.cyrobex.ifora.R.id.data_view_pager);
		// The listener field is initialised when the fragment is constructed, so it is already
		// non-null when onCreateView runs.
		dataPager.setOnPageChangeListener(pageChangeListener);

		return view;
	}

	/**
	 * 頁改變監聽器.
	 */
	public ViewPagerVertical.OnPageChangeListener pageChangeListener = new ViewPagerVertical.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int pos, float offset, int offsetPixels) {
			// Only scroll events reported for page 0 act; scrolling among the other pages does
			// nothing here.
			if (pos == 0) {
				String tag = switcherTag(dataPager.getId(), 0);

				RecordPagerFragment fragment = (RecordPagerFragment) getChildFragmentManager().findFragmentByTag(tag);

				if (fragment != null) {
					View view = ((Fragment)fragment).getView().findViewById(com.cyrobex.ifora.R.id.record_view_pager);
					ViewPager viewPager = null;
					viewPager = (ViewPager)view;

					if(viewPager != null)
					{
						Context context = DataFragment.this.getActivity();
						boolean isMetric = ValueMappers.convertBoolean(context, "DEMO_MODE", false);
						int n = viewPager.getCurrentItem();
						// The sub-pager's current index n picks both the record to update and the
						// notes field, so sub-page 2 looks up tag "Notes2".
						int logId = DataFragment.this.logRepository.getLatestRecord(n, isMetric).id;
						int id = n;
						String notesTag = "Notes" + id;
						LinedEditText edit = (LinedEditText)viewPager.findViewWithTag(notesTag);
						UiUtils.toggleKeyboard(DataFragment.this.getActivity(), edit, 8);
						// The keyboard is toggled for the notes field before the record is updated
						// with the same flag used to read it.
						DataFragment.this.logRepository.updateRecord(logId, isMetric);
					}
				}
			}
		}

		@Override
		public void onPageSelected(int pos) {
			TabListener radios = radioTabs;
			if (radios != null && radios.isShowing()) {
				TabController tabs = radioTabs;
				if (tabs.isShowing()) {
					int checkId = 0;

					// Page index to radio button: 0 record, 1 record list, 2 logbook, 3 trend
					// chart, 4 pie chart; any other index leaves checkId at 0.
					if (pos != 0) {
						if (pos != 1) {
							if (pos != 2) {
								if (pos != 3) {
									if (pos == 4) {
										checkId = com.cyrobex.ifora.R.id.rb_data_pie_chart;
									}
								} else {
									checkId = com.cyrobex.ifora.R.id.rb_data_trend_chart;
								}
							} else {
								checkId = com.cyrobex.ifora.R.id.rb_data_logbook;
							}
						} else {
							checkId = com.cyrobex.ifora.R.id.rb_data_record_list;
						}
					} else {
						checkId = com.cyrobex.ifora.R.id.rb_data_record;
					}

					tabs.radioGroup.check(checkId);
				}

				// The refresh runs whenever the controller is showing.
				radioTabs.refresh();
			}

			// Stored after the tab sync, whether or not a controller exists.
			currentPage = pos;

			// Page 3 is the trend chart, whose line state and cursor are reset each time it is
			// selected.
			if (pos == 3) {
				String tag = switcherTag(dataPager.getId(), 3);
				TrendChartFragment fragment = (TrendChartFragment)getChildFragmentManager().findFragmentByTag(tag);
				View view = fragment.getView();
				HorizontalScrollView scrollView = (HorizontalScrollView)view.findViewById(com.cyrobex.ifora.R.id.trend_chart_horizontal_scorll_view);
				TrendChartView chartView = (TrendChartView) view.findViewById(com.cyrobex.ifora.R.id.chart_view);
				chartView.resetViewLine();
				chartView.setViewLineState(TrendChartView.ViewLineState.Normal);
				chartView.updateCursor(0f, 0f, -1, -1);
				chartView.invalidate();

				// The horizontal scroll is posted to run 200 ms later rather than immediately
				// after invalidate.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Scroll horizontally to the chart's target offset.
						int scrollToX = Math.round(chartView.getScrollToX());
						scrollView.smoothScrollTo(scrollToX, 0);
					}
				}, 200);
			}
		}
	};

	/**
	 * Builds "android:switcher:<id>:<index>"; for example id 42 and index 3 give
	 * "android:switcher:42:3".
	 */
	public String switcherTag(int id, long index)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("android:switcher:");
		sb.append(id);
		sb.append(":");
		sb.append(index);

		return sb.toString();
	}

	/**
	 * 釋放頁籤控制器.
	 */
	public static void releaseTabController() {

		// Releases before clearing, and is null-safe, so calling it twice does nothing the second
		// time.
		if (radioTabs != null) {
			radioTabs.release();
		}

		radioTabs = null;
	}

	public class DataPagerAdapter extends TabFragmentPagerAdapter {

		/** 子頁面計數 */
		public int pageCount = 5;

		public DataPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager1) {
			super(fragmentManager1);
		}

		@Override
		public int getCount() {
			return pageCount;
		}
	}
}
