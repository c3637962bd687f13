/*
 * Shows one page of measurement records as a ten-row table: a title row followed by up to nine
 * record rows whose height is fitted to the screen. onCreateView computes rowHeight, and onResume
 * loads the targets profile, reads the page bounds from the arguments and builds a RecordAdapter.
 * RecordAdapter fetches its records once in its constructor. Its getView styles each row by alert
 * level and meal slot and opens a record dialog on tap. RefreshTask reloads the page and, through
 * UpdateHandler, rebinds only the visible rows whose period changed, so the rebinding runs on the
 * handler's thread.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.view.NoScrollListView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.date.DateUtils;
import app.date.PrefsUtils;
import app.date.UiUtils;
import app.util.ValueMappers;
import network.NetworkUtils;
import app.config.MealSlot;
import display.DeviceProfile;
import model.ExportRow;
import model.MedicalRecord;
import unit.GlucoseUnit;

public class RecordListFragment2 extends DbFragment {
	/**
	 * Filled from logRepository.countRecords in onResume and passed as the first argument of every
	 * getRecordsPage call.
	 */
	public int glucoseUnit;
	public DeviceProfile profile;
	public UpdateHandler handler;
	
	public RecordAdapter adapter;
	public NoScrollListView recordList;
	/**
	 * Pixel height of one body row, set in onCreateView and handed to the adapter.
	 */
	public int rowHeight;
	
	/**
	 * Page bounds from the arguments; the page size is lastPosition - firstPosition + 1, so 3 and
	 * 11 give 9, and 0 and 0 give 1.
	 */
	public int firstPosition;
	public int lastPosition;
	/**
	 * Set from NetworkUtils.getGlucoseUnit and used to format values and to choose the unit label.
	 */
	public int weekStart;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.record_list, container, false);
		recordList = (NoScrollListView) view.findViewById(R.id.lv_record_list);
		
		// screen size
		Map<String, ?> map = UiUtils.getScreenSize(getActivity());
		int screenHeight = (Integer) map.get("SCREEN_HEIGHT");
		
		// paddings & height
		int dayTotalHeight = UiUtils.dp25ToPx(getActivity());
		int borderSize = Math.round(UiUtils.dimensionToPixels(getActivity(), (float) 0.5, TypedValue.COMPLEX_UNIT_DIP));
		int tableTitleHeigtht = UiUtils.dp48ToPx(getActivity());
		int chartTitleHeight = Math.round(UiUtils.dimensionToPixels(getActivity(), (float) 32, TypedValue.COMPLEX_UNIT_DIP));
		LinearLayout fragmentLayout = (LinearLayout) view.findViewById(R.id.record_list_root);
		int paddingTop = fragmentLayout.getPaddingTop();
		int paddingBottom = fragmentLayout.getPaddingBottom();
		NoScrollListView listview = (NoScrollListView) view.findViewById(R.id.lv_record_list);
		int listviewPaddingTop = listview.getPaddingTop();
		int listviewPaddingBottom = listview.getPaddingBottom();
		// Splits the space left after the fixed parts into nine equal rows. The fixed parts are
		// the day total, chart title, table title, both pairs of paddings and 11 half-dp borders.
		// A border of 1.5 px rounds to 2 px, so the borders cost 22 px. A 1920 px screen with 337
		// px of fixed parts gives floor(1583 / 9) = 175 px.
		rowHeight = (int) Math.floor((screenHeight - (dayTotalHeight
				+ paddingTop + paddingBottom + listviewPaddingTop + listviewPaddingBottom + chartTitleHeight + (borderSize * 11) + tableTitleHeigtht)) / 9.0);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// get record data
		boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", false);
		glucoseUnit = logRepository.countRecords(1, demoMode);
		profile = logRepository.getTargets(getActivity());
		// A profile with id 0 is passed to chartRepository.normalizeTargets first; getAlertLevel
		// reads this profile for every bound row.
		if (profile.id == 0) {
			chartRepository.normalizeTargets(profile);
		}
		
		// get total page
		if(getArguments() != null) {
			firstPosition = getArguments().getInt("RECORD_LIST_POSITION");
			lastPosition = getArguments().getInt("RECORD_LIST_TOTAL_PAGE");
		} else {
			// Without arguments both bounds are 0, so one record is requested.
			lastPosition = 0;
			firstPosition = 0;
		}

		weekStart = NetworkUtils.getGlucoseUnit(getActivity());

		// set table list
		int total = lastPosition - firstPosition + 1;
		recordList.setItemsCanFocus(false);
		// A new adapter on every resume fetches the records again, so returning to this screen
		// shows current data.
		adapter = new RecordAdapter(getActivity(), total, glucoseUnit, rowHeight);
		recordList.setAdapter(adapter);
	}
	
	/**
	 * Cached child views of one row, stored as the row's tag so that recycled rows skip
	 * findViewById; recordId and level describe the record last bound to the row.
	 */
	public class RowHolder {
		public TableRow rowTitle, rowContent;
		public View borderTop, borderMiddle, borderBottom, contentBorderLeft;
		public int recordId;
		public ImageView measureSlot;
		public TextView dateTimeText;
		public TextView valueText;
		public TextView unitText;
		public MealSlot level;
	}
	
	/**
	 * Carries a row position, its current view and the list from RefreshTask to UpdateHandler
	 * inside a Message.
	 */
	public class RowUpdate {
		public int position;
		public View view;
		public NoScrollListView listView;
		public RowUpdate(int position, View view, NoScrollListView listView) {
			this.position = position;
			this.view = view;
			this.listView = listView;
		}
	}
	
	public class RefreshTask implements Runnable {
		@Override
		public void run() {
			try {
				boolean demoMode = (boolean) Boolean.valueOf(PrefsUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
				int totalCount = lastPosition - firstPosition + 1;
				List<ExportRow> newRecords = logRepository.getRecordsPage(glucoseUnit, totalCount, demoMode);
				ListView list = recordList;
				if(list != null) {
					int firstVisible = list.getFirstVisiblePosition();
					int last = list.getLastVisiblePosition();
					// Starts one past the first visible position, so with the list at the top the
					// title row at position 0 is skipped. List position i maps to records index i
					// - 1 and to child index i - firstVisible.
					for(int i = firstVisible + 1; i <= last; i++) {
						int offset = i - firstVisible;
						View v = list.getChildAt(offset);
						RowHolder holder = (RowHolder) v.getTag();
						ExportRow currentRecord = newRecords.get(i-1);
						// Only rows whose period changed are replaced in the adapter and queued
						// for rebinding; the others are left as they are.
						if(holder.level != currentRecord.period ) {
							holder.level = newRecords.get(i-1).period;
							RecordListFragment2.this.adapter.records.set(i-1, currentRecord);
							// what 1 is the only message UpdateHandler acts on.
							Message msg = handler.obtainMessage(1);
							RowUpdate obj = new RowUpdate(i, v, recordList);
							msg.obj = obj;
							handler.sendMessage(msg);
						}
					}
				}
			} catch (Exception e) {
				// Any exception is printed and the rest of the refresh is dropped.
				e.printStackTrace();
			}
			
		}
	}
	
	public static class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.what == 1) {
				RowUpdate obj = (RowUpdate) msg.obj;
				// Calling getView with the row's current view rebinds that view in place. The
				// returned view can be ignored because getView returns convertView when it is
				// given one.
				obj.listView.getAdapter().getView(obj.position, obj.view , obj.listView);
			}
		}
	}
	
	public class RecordAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public List<ExportRow> records;
		public Locale locale;
		public int rowHeight;
		
		public RecordAdapter(Context context, int total, int unit, int rowHeight) {
			// Records are fetched once here, with total as the page size and unit as the value
			// passed in from glucoseUnit; the locale is kept for date formatting.
			inflater = LayoutInflater.from(context);
			this.rowHeight = rowHeight;
			boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", false);
			records = logRepository.getRecordsPage(unit, total, demoMode);
			Resources resource = context.getResources();
			locale = resource.getConfiguration().locale;
		}

		@Override
		public int getCount() {
			// Always ten positions whatever records holds: position 0 is the title row and 1 to 9
			// are record rows.
			return 10; // 1 title
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag is the RowHolder, whose recordId was set by the last getView on this
				// row.
				RowHolder tag = (RowHolder) view.getTag();
				 showMedicalRecordDialog(tag.recordId);
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;
			View rowView;
			
			// A new row caches its children in a RowHolder; a recycled row reuses the holder from
			// its tag.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.record_list_content, null);
				holder = new RowHolder();
				holder.borderTop = rowView.findViewById(R.id.border_top);
				holder.rowTitle = (TableRow) rowView.findViewById(R.id.row_title);
				holder.borderMiddle = rowView.findViewById(R.id.border_middle);
				holder.rowContent = (TableRow) rowView.findViewById(R.id.row_content);
				holder.contentBorderLeft = rowView.findViewById(R.id.content_border_left);
				holder.measureSlot = (ImageView) rowView.findViewById(R.id.iv_measure_slot);
				holder.dateTimeText = (TextView) rowView.findViewById(R.id.tv_measure_date_time);
				holder.valueText = (TextView) rowView.findViewById(R.id.tv_measure_value);
				holder.unitText = (TextView) rowView.findViewById(R.id.tv_measure_value_unit);
				holder.borderBottom = rowView.findViewById(R.id.border_bottom);
				// child views must not take focus away from the row
				disableFocus((ViewGroup) rowView);
				rowView.setFocusable(false);
				rowView.setFocusableInTouchMode(false);				
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (RowHolder) rowView.getTag();
			}
			// set layoutparam for left border
			TableRow.LayoutParams borderparams = (TableRow.LayoutParams) holder.contentBorderLeft.getLayoutParams();
			if(borderparams == null) {
				borderparams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// Every bind resets the left border to rowHeight, which sets the visible height of the
			// content row.
			borderparams.height = rowHeight;
			holder.contentBorderLeft.setLayoutParams(borderparams);
			// the top item
			if (position == 0) {
				// The title row shows only its title and borders and takes no clicks; a recycled
				// body row is switched back to this look here.
				holder.borderTop.setVisibility(View.VISIBLE);
				holder.rowTitle.setVisibility(View.VISIBLE);
				holder.borderMiddle.setVisibility(View.VISIBLE);
				holder.rowContent.setVisibility(View.GONE);
				holder.borderBottom.setVisibility(View.GONE);
				rowView.setOnClickListener(null);
			} else { // the body
				holder.borderTop.setVisibility(View.GONE);
				holder.rowTitle.setVisibility(View.GONE);
				holder.borderMiddle.setVisibility(View.GONE);
				holder.rowContent.setVisibility(View.VISIBLE);
				holder.borderBottom.setVisibility(View.VISIBLE);
				
				int total = records.size();
				// Body rows are blank and unclickable when the page holds more than nine records
				// or the position has no record. With 5 records, positions 1 to 5 are filled and 6
				// to 9 are blank; with 10 records all nine are blank.
				if (total > 9 || position > total) {
					holder.measureSlot.setImageDrawable(null);
					holder.dateTimeText.setText("");
					holder.valueText.setText("");
					holder.unitText.setText("");
					holder.rowContent.setBackgroundColor(Color.TRANSPARENT);
					rowView.setOnClickListener(null);
				} else {
					// Position p shows records[p - 1].
					ExportRow record = records.get(position - 1);
					holder.recordId = record.id;
					String datetime = DateUtils.formatDate(getActivity(), locale, record.date, true, false);
					holder.dateTimeText.setText(datetime);
					double value = record.value;
					int level = NetworkUtils.getAlertLevel(record.period, value, profile);
					boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", false);
					MedicalRecord dbRecord = logRepository.getRecord(record.id, demoMode);
					// The slot stored on the database record comes first; when it is 0, the slot
					// is derived from the record through resolveSlot and normalizeLevel.
					int markingId = dbRecord.measureSlot;
					if (markingId == 0) {
						markingId = ValueMappers.normalizeLevel(NetworkUtils.resolveSlot(dbRecord, getActivity()));
					}
					// Slots 2, 4 and 6 use the ac icon, 3, 5 and 7 the pc icon, 8 night and 9
					// sleep, and any other slot keeps ac_white. Each takes its white variant when
					// the alert level is 3, black otherwise.
					int measureSlot = R.drawable.ac_white;
					switch (markingId) {
					case 2:
					case 4:
					case 6:
						measureSlot = level == 3 ? R.drawable.ac_white
								: R.drawable.ac_black;
						break;
					case 3:
					case 5:
					case 7:
						measureSlot = level == 3 ? R.drawable.pc_white
								: R.drawable.pc_black;
						break;
					case 8:
						measureSlot = level == 3 ? R.drawable.night_white
								: R.drawable.night_black;
						break;
					case 9:
						measureSlot = level == 3 ? R.drawable.sleep_white_01
								: R.drawable.sleep_black_01;
						break;
					}
					holder.measureSlot.setImageResource(measureSlot);
					holder.level = record.period;
					// Ordinal 1 is plain, 0 yellow and 2 red with white text. Any other ordinal
					// sets nothing, so a recycled row keeps the colours of its previous record.
					switch (GlucoseUnit.ordinal(level)) {
					case 1:
						holder.rowContent.setBackgroundColor(Color.TRANSPARENT);
						holder.dateTimeText.setTextColor(Color.GRAY);
						holder.valueText.setTextColor(Color.DKGRAY);
						holder.unitText.setTextColor(Color.GRAY);
						break;
					case 0:
						holder.rowContent.setBackgroundResource(R.drawable.bg_record_list_yellow);
						holder.dateTimeText.setTextColor(Color.GRAY);
						holder.valueText.setTextColor(Color.DKGRAY);
						holder.unitText.setTextColor(Color.GRAY);
						break;
					case 2:
						holder.rowContent.setBackgroundResource(R.drawable.bg_record_list_red);
						holder.dateTimeText.setTextColor(Color.WHITE);
						holder.valueText.setTextColor(Color.WHITE);
						holder.unitText.setTextColor(Color.WHITE);
						break;
					}
					String measureValue = NetworkUtils.formatValue(value, weekStart, getResources());
					holder.valueText.setText(measureValue);
					String unitString;
					// Ordinal 1 gives the mmol/L label, 0 the mg/dL label, and anything else an
					// empty label.
					switch (GlucoseUnit.ordinal(weekStart)) {
					case 1:
						unitString = getString(R.string.mmol_l);
						break;
					case 0:
						unitString = getString(R.string.mg_dl);
						break;
					default:
						unitString = "";
						break;
					}
					holder.unitText.setText(unitString);
					// Only rows bound to a record get the dialog listener.
					rowView.setOnClickListener(clickListener);
				}
			}
			return rowView;
		}
		
		// child views must not take focus away from the row
		public final void disableFocus (final ViewGroup layout) {
		    // Recurses through nested groups and changes only leaf views. The groups themselves
		    // keep their focus settings, so getView clears the row root separately.
		    final int childCount = layout.getChildCount();
		    for (int i = 0; i < childCount; ++i) {
		        final View child = layout.getChildAt(i);
		        if (child instanceof ViewGroup) {
		            disableFocus((ViewGroup) child);
		        } else {
		            child.setFocusable(false);
		            child.setFocusableInTouchMode(false);
		        }
		    }
		}
	}
}
