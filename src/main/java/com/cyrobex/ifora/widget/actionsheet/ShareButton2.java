/*
 * Shows a bottom action sheet with a two-entry wheel, email and cancel, when the button is
 * clicked, and turns the picked entry into a ShareTarget for the registered ResultListener. The
 * click handler builds the Dialog and the wheel's adapter on the first click only and reuses both
 * on later clicks, moving the wheel back to the first entry each time. The wheel's click listener
 * maps the chosen index to a target, calls the listener if one is set, and then dismisses the
 * dialog.
 */
package com.cyrobex.ifora.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import app.config.ShareTarget;

import wheelevents.OnWheelChangedListener;

import wheeladapters.AbstractWheelAdapter;

/**
 * The button to share the content via email
 */
public class ShareButton2 extends ImageButton {
	/**
	 * Points back at this button so the anonymous listeners can reach it; it is set at the end of
	 * the constructor, which comes before any click can run the handler that reads it.
	 */
	public ShareButton2 self;
	
	
	public Dialog dialog;
	
	
	public WheelView wheelView;

	
	public interface ResultListener {
		void onResult(ShareButton2 shareButton, ShareTarget share);
	}
	/** The same listener under the name the record, trend chart and pie pages use. */
	public interface ShareResultListener extends ResultListener {
	}
	/**
	 * May stay null; in that case picks only close the sheet.
	 */
	public ResultListener resultListener;

	
	
	public ShareButton2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is created once and kept, so its wheel, adapter and listener carry
				// over between clicks.
				if (self.dialog == null) {
					self.dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
					self.dialog.setContentView(R.layout.actionsheet_wheel);
					self.dialog.setCanceledOnTouchOutside(true);
				}
				
				
				
				// Index 0 is the email entry and index 1 is cancel, and wheelListener relies on
				// this order. The list is rebuilt on every click but is only used while the
				// adapter is still missing.
				List<String> list = new ArrayList<String>();
				list.add(self.getContext().getResources().getString(R.string.actionsheet_email));
				list.add(self.getContext().getResources().getString(R.string.cancel));
				
				
				
				
				// get the wheel widget
				self.wheelView = (WheelView)(self.dialog.findViewById(R.id.wv_time_slot));
				
				// setup adapter
				StringWheelAdapter adapter = (StringWheelAdapter)self.wheelView.getViewAdapter();
				if (adapter == null) {
					adapter = new StringWheelAdapter(getContext(), list);
					self.wheelView.setViewAdapter(adapter);
					
					self.wheelView.setVisibleItems(3);
				}
				// Each opening starts on index 0, the email entry, whatever was picked before.
				if (adapter.getItemCount() > 0) {
					int pos = 0;
					self.wheelView.setCurrentItem(pos);
				}
				
				
				// setup listeners
				if (self.wheelView.getClickingListeners().size() <= 0) {
					// Added only while the wheel has no clicking listeners, so reopening the
					// reused dialog does not register wheelListener twice and report one pick
					// twice.
					self.wheelView.clickingListeners.add(self.wheelListener);
				}
				
				
				// show the wheel
				Window window = self.dialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();

				// The grow-from-bottom animation style is written into the window attributes
				// before show. Gravity and a full-width, content-high layout are applied right
				// after show, which places the sheet along the bottom edge.
				wlp.windowAnimations = R.style.DialogGrowBottom;
				
				self.dialog.show();
				self.dialog.getWindow().setGravity(Gravity.BOTTOM);
				self.dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
			
		});
		
		this.self = this;
	}

	
	
	/**
	 * the wheel adapter for the share options
	 */
	public class StringWheelAdapter extends AbstractWheelAdapter {
		public List<String> items;
		
		
		public StringWheelAdapter(Context context, List<String> items) {
			super(context, R.layout.note_wheel_widget_item, 0);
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
	
	
	
	
	/**
	 * setup the listener for the action sheet selection/dismiss/cancel
	 * @param listener
	 */
	public void setOnResultListener(ResultListener listener) {
		this.resultListener = listener;
	}
	
	
	
	
	/**
	 * Does nothing before the first click, when no dialog exists yet.
	 */
	public void dismiss() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}
	
	
	
	
	/**
	 * wheel item click listener
	 */
	public OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int index) {
			// Rejects an index past the adapter's end. Index 0 reports Email and 1 reports Cancel;
			// any other in-range index matches no case and only dismisses.
			if (index < wheel.getViewAdapter().getItemCount()) {
				
				if (resultListener != null) {
					switch (index) {
						case 0:
							resultListener.onResult(self, ShareTarget.Email);
							break;
						case 1:
							resultListener.onResult(self, ShareTarget.Cancel);
							break;
					}
				}
				
				
				// The sheet closes after every in-range pick, whether or not a listener was
				// notified.
				dialog.dismiss();
			}
        }
	};

	
}
