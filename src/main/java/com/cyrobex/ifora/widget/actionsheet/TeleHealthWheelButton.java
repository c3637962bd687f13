/*
 * Presents a read-only text field that, when clicked, opens a bottom wheel listing the site names
 * of the available locale items plus a trailing "other" entry, and reports a newly picked name to
 * the ResultListener. The constructor loads the options once from AppRepository, using the
 * demo-mode preference, and turns off focus so that clicks open the wheel. On each click the
 * handler reuses or builds the dialog and adapter, refreshes value from the shown text, and
 * positions the wheel on the entry matching that text. It attaches wheelListener only once; that
 * listener compares the pick with value, notifies on a change and closes the sheet.
 */
package com.cyrobex.ifora.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.edittext.AEditText;
import com.cyrobex.ifora.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.LocaleItem;

import app.date.PrefsUtils;

import app.date.TdLinkDbHelper;

import app.plan.AppRepository;

import wheelevents.OnWheelChangedListener;

import wheeladapters.AbstractWheelAdapter;

/**
 * The edit text with a wheel selector for the tele-health service
 */
public class TeleHealthWheelButton extends AEditText {
	public SQLiteDatabase db;
	
	public TeleHealthWheelButton self;
	
	public String value;
	
	public Dialog dialog;
	
	public List<LocaleItem> options;

	public WheelView wheelView;

	/**
	 * result listener for the service selection
	 */
	public interface ResultListener {
		void onResult(TeleHealthWheelButton button, String value);
	}
	public ResultListener resultListener;

	public TeleHealthWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		// Both focus flags must stay off, because clickListener opens the wheel only while the
		// view is not focusable.
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		
		
		this.setOnClickListener(this.clickListener);
		
		
		// get the available locales
		this.self = this;

		TdLinkDbHelper dbHelper = TdLinkDbHelper.getInstance(getContext());
		this.db = dbHelper.getWritableDatabase();
		
		// The stored preference is turned into text and parsed, so a Boolean true or the string
		// "true" in any letter case gives demo mode, and anything else gives false.
		Object demo = PrefsUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE);
		Boolean demoMode = Boolean.valueOf(demo.toString());
		
		AppRepository appRepository = AppRepository.getInstance(this.db, demoMode.booleanValue());
		
		// Read once here, so the options on the wheel stay fixed for the life of this view; the
		// adapter built from them is cached as well.
		this.options = appRepository.getAvailableLocales(getContext());
	}
	
	
	
	
	public void setOnResultListener(ResultListener listener) {
		this.resultListener = listener;
	}
	
	
	
	
	/**
	 * set the text value
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	
	
	
	/**
	 * event handler for wheel dismiss (cancel)
	 */
	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				// nothing is reported on dismiss
			}
		}
	};

	
	
	
	/**
	 * default click listener (for handling the selector)
	 */
	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A focusable view skips the whole handler.
			if (!v.isFocusable()) {
	
	
				// handle the wheel
				if (self.dialog == null) {
					self.dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
					self.dialog.setContentView(R.layout.actionsheet_wheel);
	
					self.dialog.setOnDismissListener(self.dismissListener);
					self.dialog.setCanceledOnTouchOutside(true);
				}
				
				// take the current value from the host's button text
				if (resultListener != null || self.value == null) {
					// The wheel starts from the text this button shows now.
					TeleHealthWheelButton button = self;
					// With a listener set, value is reloaded from the button text on every
					// opening, so the wheel follows whatever the host last wrote there. Without a
					// listener, the text is taken only when value was never set.
					button.setValue(button.getText().toString());
				}
				
				
				// get the wheel widget
				self.wheelView = (WheelView)(self.dialog.findViewById(R.id.wv_time_slot));
	
				// setup adapter
				OptionWheelAdapter adapter = (OptionWheelAdapter)self.wheelView.getViewAdapter();
				if (adapter == null) {
					List<String> list = new ArrayList<String>();
					
					
					// Site names are added in options order with the "other" entry last. Wheel
					// index i therefore matches options.get(i), and the final index,
					// options.size(), stands for no known site.
					for (LocaleItem option : self.options) {
						list.add(option.siteName);
					}
					
					list.add(self.getContext().getResources().getString(R.string.tele_health_service_list_other));
					
					adapter = new OptionWheelAdapter(getContext(), list);
					self.wheelView.setViewAdapter(adapter);
					
					self.wheelView.setVisibleItems(3);
				}
				if (adapter.getItemCount() > 0) {
					int pos = 0;
					int max = adapter.getItemCount() - 1;

					// value falls back to the button text when it was never set.
					int c = self.value.length();
					// A non-empty value is matched case-insensitively, lowercased under Locale.US,
					// against each site name. With sites [A, B], the value "b" selects index 1,
					// and the value "C" falls through to max, index 2, the other entry.
					if (c > 0) {
						boolean found = false;
						int i = 0;
						for (i = 0; i < self.options.size(); i++) {
							LocaleItem option = self.options.get(i);
							
							Locale locale = Locale.US;
							if (self.value.toLowerCase(locale).equals(option.siteName.toLowerCase(locale))) {
								found = true;
								break;
							}
						}
						
						if (found) {
							pos = i;
						} else {
							pos = max;
						}
						
					} else {
						// An empty value takes its starting row from the device locale instead:
						// index 0 when the locale is en_ZA or its country is US, otherwise index
						// 1.
						Configuration config = self.getContext().getResources().getConfiguration();
						Locale locale = config.locale;
						
						if (locale.toString().equals("en_ZA") || locale.getCountry().equals("US")) {
							pos = 0;
						} else {
							pos = 1;
						}
					}
					
					
					self.wheelView.setCurrentItem(pos);
				}
				
				
				
	
				// setup listeners
				if (self.wheelView.getClickingListeners().size() <= 0) {
					// Registered only on the first opening, because the dialog and its wheel are
					// reused; this way one pick notifies once.
					self.wheelView.clickingListeners.add(self.wheelListener);
				}
				
				
				
				
				// show the wheel
				Window window = self.dialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();
	
				wlp.windowAnimations = R.style.DialogGrowBottom;
				
				self.dialog.show();
				self.dialog.getWindow().setGravity(Gravity.BOTTOM);
				self.dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}
	};
	
	
	
	
	/**
	 * wheel item click listener
	 */
	public OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int index) {
			if (index < wheel.getViewAdapter().getItemCount()) {
				OptionWheelAdapter adp = (OptionWheelAdapter) wheel.getViewAdapter();
				
				// value itself is left unchanged here; it is refreshed from the button text when
				// the sheet next opens.
				String txt = adp.items.get(index).toString();
				// Re-picking the shown site reports nothing.
				if (!txt.equals(self.value)) {
					if (resultListener != null) {
						resultListener.onResult(self, txt);
					}
				}

				// Closes the sheet after every in-range pick; the dismiss listener then runs but
				// reports nothing.
				dialog.dismiss();
			}
        }
	};

	
	
	
	/**
	 * the wheel adapter for option selection
	 */
	public class OptionWheelAdapter extends AbstractWheelAdapter {
		public List<String> items;
		
		
		public OptionWheelAdapter(Context context, List<String> items) {
			super(context, R.layout.note_wheel_widget_item, 0);
			// Keeps the given list itself. getItemText reads straight from it, and wheelListener
			// reads the picked text from it by the same index.
			this.items = items;
			this.textViewId = R.id.tv_content;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public CharSequence getItemText(int index) {
			return items.get(index);
		}
		
		@Override
		public View getItemView(int index, View cachedView, ViewGroup parent) {
			View view = super.getItemView(index, cachedView, parent);
			
			return view;
		}
		
	}

	
}
