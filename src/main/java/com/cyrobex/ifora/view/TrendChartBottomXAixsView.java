/*
 * Draws the bottom strip of a trend chart: five tick marks joined by a horizontal line, and below
 * them one icon per diary entry placed at that entry's pointX. onSizeChanged derives startX and
 * tickSpacing from the width, the padding and iconSpacing, and onDraw reads them, so a size pass
 * must run before drawing. The diary list comes from setDiarys, while callers set selectedIndex
 * and selectedOffset directly to choose one entry whose highlighted icon is drawn last, on top of
 * the rest.
 */
package com.cyrobex.ifora.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.date.UiUtils;

import com.cyrobex.ifora.R;

import network.NetworkUtils;

import math.MathUtils;

import model.DiaryEntry;

import java.util.List;

public class TrendChartBottomXAixsView extends View {

	public List<DiaryEntry> diaryList;
	public float startX, tickSpacing, paddingLeft, paddingRight, labelOffset, tickLength;
	public float iconSpacing;

	public String[] xLabels;

	public int axisColor;
	public Paint axisPaint;
	public float textSize;
	public float selectedOffset;
	public int selectedIndex;

	public TrendChartBottomXAixsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs, MathUtils.TREND_CHART_BOTTOM_X_AXIS_ATTRS, 0, 0);
		try {
			axisColor = a.getColor(2, Color.BLACK);
			textSize = a.getDimension(4, 10);
			paddingLeft = a.getDimension(0, 2);
			paddingRight = a.getDimension(1, 2);
			labelOffset = a.getDimension(5, 0);
			tickLength = a.getDimension(3, 5);
		} finally {
			// Recycling in finally returns the TypedArray even if a read throws; every attribute
			// absent from the layout keeps the default given beside it.
			a.recycle();
		}

		xLabels = new String[] { "00:00", "06:00", "12:00", "18:00", "24:00" };

		if (!isInEditMode()) {
			NetworkUtils.getGlucoseUnit(getContext());
		}

		Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(textSize > 0 ? textSize : UiUtils.dimensionToPixels(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));

		axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axisPaint.setColor(axisColor);
		selectedOffset = 0.0f;
		selectedIndex = -1;
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < xLabels.length; i++) {
			// Ticks fall on even slots (i * 2) of a step that is tickSpacing reduced by a quarter
			// of labelOffset; with startX 40, labelOffset 0 and tickSpacing 25 the five ticks land
			// at 40, 90, 140, 190 and 240.
			float x = startX + labelOffset + (tickSpacing - labelOffset / 4) * (i * 2);
			axisPaint.setTextAlign(Align.LEFT);
			canvas.drawLine(x, 0, x, tickLength, axisPaint);
		}
		// The base line runs along the bottom of the ticks, from the first tick (slot 0) to the
		// last (slot (length - 1) * 2).
		canvas.drawLine(startX + labelOffset, tickLength, startX + labelOffset + (tickSpacing - labelOffset / 4) * ((xLabels.length - 1) * 2),
				tickLength, axisPaint);

		// This is only a reference origin; drawDiaryIcon adds each entry's pointX to it.
		float left = startX + labelOffset - iconSpacing * 4;
		float top = tickLength;
		if (diaryList != null) {
			for (int i = 0; i < diaryList.size(); i++) {
				// The selected entry is skipped here so that it can be drawn after the loop, above
				// any icons that overlap it.
				if (i == selectedIndex) {
					continue;
				}
				DiaryEntry entry = diaryList.get(i);
				// type 2 has no icon
				if (entry.planCategory == 2) {
					continue;
				}
				drawDiaryIcon(canvas, left, top, entry, false);
			}
		}
		// The selected icon appears only when selectedOffset is positive; with a zero offset it is
		// drawn nowhere, since the loop above has skipped it too.
		if (selectedOffset > 0 && selectedIndex != -1) {
			DiaryEntry entry = diaryList.get(selectedIndex);
			if (entry.planCategory != 2) {
				drawDiaryIcon(canvas, startX + labelOffset - iconSpacing * 4, tickLength, diaryList.get(selectedIndex), true);
			}
		}
	}

	/**
	 * Categories 0, 1 and 3 each map to a normal and a highlighted drawable, and any other
	 * category draws nothing; the icon is centred on left + pointX with its top edge at top, and
	 * both bitmaps are decoded and recycled on every call.
	 */
	public final void drawDiaryIcon(Canvas canvas, float left, float top, DiaryEntry entry, boolean isSelected) {
		int resource = -1;
		int resource_light = -1;

		if (entry.planCategory == 0) {
			resource = R.drawable.plan_trend_ac_01;
			resource_light = R.drawable.plan_trend_ac_02;
		} else if (entry.planCategory == 1) {
			resource = R.drawable.plan_trend_sport_01;
			resource_light = R.drawable.plan_trend_sport_02;
		} else if (entry.planCategory == 3) {
			resource = R.drawable.plan_trend_medication_01;
			resource_light = R.drawable.plan_trend_medication_02;
		}

		if (resource != -1) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource);
			Bitmap bitmap_light = BitmapFactory.decodeResource(getResources(), resource_light);
			if (!isSelected) {
				left += entry.pointX;
				float x = left - bitmap.getWidth() / 2;
				canvas.drawBitmap(bitmap, x, top, null);
			} else {
				left += entry.pointX;
				float x = left - bitmap_light.getWidth() / 2;
				canvas.drawBitmap(bitmap_light, x, top, null);
			}
			bitmap.recycle();
			bitmap_light.recycle();
		}
	}

	/**
	 * Decodes one icon only to read its width, then frees the bitmap straight away.
	 */
	public float getDiaryImageWidth() {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plan_trend_ac_01);
		int width = bitmap.getWidth();
		bitmap.recycle();
		return (float) width;
	}

	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh) {
		// The slot width splits the room between the side paddings into (5 - 1) * 2 = 8 slots; for
		// a width of 400, paddings of 2 and iconSpacing 0, startX is 2 and tickSpacing is (400 - 2
		// - 2) / 8 = 49.5.
		startX = paddingLeft + iconSpacing * 4;
		tickSpacing = (width - paddingRight - iconSpacing * 4 - startX) / (((xLabels.length - 1) * 2) * 1f);
	}

	public void setDiarys(List<DiaryEntry> list) {
		// A null or empty list clears the selection, so onDraw never calls get on it; a non-empty
		// replacement keeps the old selectedIndex.
		if (list == null || list.size() == 0) {
			if (selectedIndex != -1) {
				selectedIndex = -1;
			}
		}
		this.diaryList = list;
	}

	public void setViewLineState(TrendChartView.ViewLineState viewLineState) {
	}
}
