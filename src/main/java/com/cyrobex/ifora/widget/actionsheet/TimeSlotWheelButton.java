/*
 * Opens a bottom wheel of time-slot labels with icons when the button is clicked, starting on the
 * slot of the current MedicalRecord, and reports picks, scroll stops and dismissals to a listener
 * that must be a RecordFragment.SlotSelection. Before showing the wheel, the click handler reloads
 * the fragment's latest record for its position and stores it on the fragment's slot button. It
 * builds the dialog and adapter once and attaches the click and scroll listeners once. Wheel index
 * i stands for measureSlot i + 2 in both directions, and the fragment's slot image starts the
 * twinkle animation after the sheet appears.
 */
package com.cyrobex.ifora.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.wheel.WheelView;

import app.util.ValueMappers;

import app.ui.RecordFragment;

import network.NetworkUtils;

import model.MedicalRecord;

import model.ExportRow;

import wheelevents.OnWheelChangedListener;

import wheelevents.OnWheelScrollListener;

import wheeladapters.AbstractWheelAdapter;

/**
 * The button with event listeners of the time slot wheel (band)
 */
public class TimeSlotWheelButton extends ImageButton {
	public MedicalRecord medicalRecord;
	
	public Dialog dialog;
	
	public WheelView wheelView;

	/**
	 * note wheel time slot click listener
	 */
	public interface SelectionListener {
	}
	/**
	 * Must be a RecordFragment.SlotSelection, because every handler casts it to that type before
	 * use.
	 */
	public SelectionListener resultListener;

	public TimeSlotWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// handle the wheel
				if (dialog == null) {
					// Created on the first click and kept; the dismiss listener set here runs on
					// every close.
					dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
					dialog.setContentView(R.layout.actionsheet_wheel);

					dialog.setOnDismissListener(dismissListener);
					dialog.setCanceledOnTouchOutside(true);
				}
				
				// refresh the slot button's medical record
				if (resultListener != null) {
					// get the medical record
					RecordFragment recordFragment = ((RecordFragment.SlotSelection)resultListener).outer;
					boolean demoMode = ValueMappers.convertBoolean(recordFragment.getActivity(), "DEMO_MODE", Boolean.FALSE);
					
					// Reads the newest export row for the fragment's position and loads the full
					// record by that row's id, using demo mode according to the preference. The
					// result is handed to the fragment's slotButton through setMedicalRecord.
					ExportRow row = recordFragment.logRepository.getLatestRecord(recordFragment.position, demoMode);
					MedicalRecord data = recordFragment.logRepository.getRecord(row.id, demoMode);
					
					((RecordFragment.SlotSelection)resultListener).outer.slotButton.setMedicalRecord(data);
				}
				
				
				// get the wheel widget
				wheelView = (WheelView)(dialog.findViewById(R.id.wv_time_slot));

				// setup adapter
				LabelIconAdapter adapter = (LabelIconAdapter)wheelView.getViewAdapter();
				if (adapter == null) {
					String[] labels = getResources().getStringArray(R.array.time_segment);
					// Icons pair with labels by index in getItemView.
					int[] flags = new int[] {
							R.drawable.ac_black, R.drawable.pc_black, 
							R.drawable.ac_black, R.drawable.pc_black, 
							R.drawable.ac_black, R.drawable.pc_black,
							R.drawable.night_black, R.drawable.sleep_black_01,
						};
					adapter = new LabelIconAdapter(getContext(), labels, flags);
					wheelView.setViewAdapter(adapter);
					
					wheelView.setVisibleItems(3);
				}
				if (adapter.labels.length > 0) {
					if (medicalRecord != null) {
						// A measureSlot of 0 is replaced by a level resolved from the record
						// through NetworkUtils and normalized by ValueMappers.
						int level = medicalRecord.measureSlot;
						if (level == 0) {
							level = ValueMappers.normalizeLevel(NetworkUtils.resolveSlot(medicalRecord, getContext()));
						}
						// Slot numbers start at 2 on the wheel's first row, so a level of 4
						// selects index 2; wheelListener adds the 2 back when it compares.
						int pos = level - 2;
						wheelView.setCurrentItem(pos);
					}
				}
				
				
				// setup listeners
				if (wheelView.getClickingListeners().size() <= 0) {
					// Both listeners are attached together under one guard, only while the wheel
					// has no clicking listeners, so reopening the kept dialog adds neither of them
					// twice.
					wheelView.clickingListeners.add(wheelListener);
					wheelView.scrollingListeners.add(scrollListener);
				}
				
				
				
				
				// show the wheel
				Window window = dialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();

				wlp.windowAnimations = R.style.DialogGrowBottom;
				
				dialog.show();
				dialog.getWindow().setGravity(Gravity.BOTTOM);
				dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			
				
				// Starts the twinkle animation on the fragment's slot image once the sheet is
				// showing.
				if (resultListener != null) {
					ImageView imageView = ((RecordFragment.SlotSelection)resultListener).outer.slotImage;
					Context context = imageView.getContext();
		            Animation animation = AnimationUtils.loadAnimation(context, R.anim.twinkle);
		            imageView.startAnimation(animation);
				}
			}
			
		});
	}
	
	
	
	
	/**
	 * set the current Medical Record
	 * @param medical
	 */
	public void setMedicalRecord(MedicalRecord medical) {
		// Sets the record that the next opening uses to choose its starting row.
		this.medicalRecord = medical;
	}
	
	
	
	
	/**
	 * setup the listener for the selection/dismiss
	 * @param listener
	 */
	public void setOnResultListener(SelectionListener listener) {
		this.resultListener = listener;
	}
	
	
	
	
	/**
	 * event handler for wheel dismiss (cancel)
	 */
	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Runs for every dismissal, including the dialog.dismiss() after a pick, so after
			// onSlotSelected(wheel, index) the listener also receives onSlotSelected(null, -1).
			if (resultListener != null) {
				((RecordFragment.SlotSelection)resultListener).onSlotSelected(null, -1);
			}
		}
	};
	
	
	
	
	/**
	 * wheel item click listener
	 */
	public OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int index) {
			// A pick is reported only when no record is set or the pick differs from the stored
			// slot; with measureSlot 5, index 3 is the same slot and only closes the sheet. The
			// comparison uses measureSlot as stored, even when it was 0 and the wheel was
			// positioned from a resolved level.
			if (index < wheel.getViewAdapter().getItemCount()) {
				// check if the time slot is changed
				if (medicalRecord == null || (index + 2) != medicalRecord.measureSlot) {
					if (resultListener != null) {
						((RecordFragment.SlotSelection)resultListener).onSlotSelected(wheel, index);
					}
				}
				
				
				dialog.dismiss();
			}
        }
	};
	/**
	 * wheel scroll listener, reports the item the wheel stopped on
	 */
	public OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {

		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			if (resultListener != null) {
				// Reports the row the wheel rests on after scrolling ends, without closing the
				// sheet or checking it against the record.
				int index = wheel.getCurrentItem();
				((RecordFragment.SlotSelection)resultListener).onSlotScrolled(index);
			}
		}
	};

	
	
	
	/**
	 * the wheel adapter for the slot labels and icons
	 */
	public class LabelIconAdapter extends AbstractWheelAdapter {
		public String[] labels;
		public int[] icons;
		
		
		public LabelIconAdapter(Context context, String[] labels, int[] icons) {
			super(context, R.layout.note_wheel_widget_item, 0);

			this.labels = labels;
			this.icons = icons;
			
			this.textViewId = R.id.tv_content;
		}

		@Override
		public int getItemCount() {
			return labels.length;
		}

		@Override
		public CharSequence getItemText(int index) {
			return labels[index];
		}
		
		@Override
		public View getItemView(int index, View cachedView, ViewGroup parent) {
			View view = super.getItemView(index, cachedView, parent);
			
			ImageView iconView = (ImageView) view.findViewById(R.id.iv_flag);
			// Sets each row's icon from the same index as its label, on the view handed back by
			// the base adapter.
			iconView.setImageResource(icons[index]);
			
			return view;
		}
		
	}
}
