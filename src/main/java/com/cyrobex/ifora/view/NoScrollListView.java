/*
 * A ListView that consumes every move touch event before dispatch, so dragging never scrolls the
 * list while taps still reach its rows.
 */
package com.cyrobex.ifora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class NoScrollListView extends ListView{
	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction()==MotionEvent.ACTION_MOVE) {
			return true;//禁止listView移动
		}
		return super.dispatchTouchEvent(ev);
	}
}
