/*
 * Draws the value labels of a trend chart on both sides of the plot and, when enabled, the time
 * labels underneath it. Style attributes choose the extras: useAltLabels puts a fixed column of
 * numbers on the right in place of repeating the values, and either showTimeLabels or useAltLabels
 * adds the row of times. onSizeChanged turns the view size, the text metrics and the padding into
 * topY, bottomY, labelEndX, rightLabelX and the row and column spacing that onDraw reads. Y labels
 * arrive as numeric strings; when the unit mode is 2 they are converted with NetworkUtils.toMmol
 * and written with one decimal, both in the constructor and in setYLabels.
 */
package com.cyrobex.ifora.view;

import app.date.UiUtils;

import app.util.ValueMappers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import network.NetworkUtils;

import java.util.Arrays;
import java.util.List;

import math.MathUtils;

import unit.GlucoseUnit;

import chart.ChartData;

public class TrendChartYAixsView extends View {
	public float bottomY, topY, labelEndX, rightLabelX, rowSpacing, columnSpacing;
	public float leftPadding, rightPadding;
	public float topMargin, bottomPadding;
	public float textSize;
	public float iconSpacing;
	public int axisColor;
	public int gridColor;
	public String[] altYLabels;
	public boolean showTimeLabels = false;
	public String[] timeLabels;
	public String[] yLabels;
	public Paint labelPaint, altLabelPaint;
	public int decimalMode;
	public boolean useAltLabels;
	public float timeLabelOffset;

	public TrendChartYAixsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs, MathUtils.TREND_CHART_Y_AXIS_ATTRS, 0, 0);

		try {
			axisColor = a.getColor(3, Color.BLACK);
			gridColor = a.getColor(6, Color.WHITE);
			textSize = a.getDimension(8, 10);
			leftPadding = a.getDimension(4, 2);
			rightPadding = a.getDimension(5, 2);
			topMargin = a.getDimension(9, 5);
			bottomPadding = a.getDimension(0, 5);
			showTimeLabels = a.getBoolean(7, false);
			useAltLabels = a.getBoolean(2, false);
			timeLabelOffset = a.getDimension(1, 0);
		} finally {
			a.recycle();
		}

		if (isInEditMode()) {
			// Sample labels for the layout editor preview, where the chart data and stored
			// settings are not read.
			yLabels = new String[] { "600", "533", "466", "400", "333", "266", "200", "133", "66", "0" };
		} else {
			List glucoseUnitLabels = ChartData.yLabelGroups;
			// Arrays.copyOf gives the view its own array, so the in-place unit conversion below
			// leaves the shared group in ChartData unchanged.
			yLabels = Arrays.copyOf((String[]) ValueMappers.getFromEnd(glucoseUnitLabels, 1),
					((String[]) ValueMappers.getFromEnd(glucoseUnitLabels, 1)).length);
		}

		if (useAltLabels) {
			// Ten entries, indexed by row in onDraw, so with useAltLabels yLabels must not hold
			// more than ten labels.
			altYLabels = new String[] { "0", "5", "10", "15", "20", "25", "30", "35", "40", "45" };
		}

		if (showTimeLabels || useAltLabels) {
			timeLabels = new String[] { "00:00", "06:00", "12:00", "18:00", "24:00" };
		}

		if (isInEditMode()) {
			decimalMode = 1;
		} else {
			decimalMode = NetworkUtils.getGlucoseUnit(getContext());
		}
		// Each label must parse as a double, or parseDouble throws a NumberFormatException.
		if (GlucoseUnit.isSame(decimalMode, 2)) {
			for (int i = 0; i < yLabels.length; i++) {
				double value = Double.parseDouble(yLabels[i]);
				yLabels[i] = MathUtils.formatNumber(NetworkUtils.toMmol(value), "#0.0");
			}
		}

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (textSize > 0) {
			labelPaint.setTextSize(textSize);
		} else {
			labelPaint.setTextSize(UiUtils.dimensionToPixels(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
		}
		
		labelPaint.setColor(axisColor);

		// The copy keeps labelPaint's size and anti-aliasing, so the two columns differ only in
		// colour.
		altLabelPaint = new Paint(labelPaint);
		altLabelPaint.setColor(gridColor);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Guide lines for the editor preview only: topY, bottomY and both vertical edges of the
		// view.
		if (isInEditMode()) {
			canvas.drawLine(0, topY, getWidth(), topY, labelPaint);
			canvas.drawLine(0, bottomY, getWidth(), bottomY, labelPaint);
			canvas.drawLine(0, 0, 0, getHeight(), labelPaint);
			canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), labelPaint);
		}

		int rowNum = 0;
		for (String label : yLabels) {
			// Without alt labels the last row is left out and the loop stops; with ten labels,
			// rows 0 to 8 are drawn. With alt labels every row is drawn.
			if (useAltLabels || rowNum != yLabels.length - 1) {
				float y = topY + rowNum * rowSpacing;
				labelPaint.setTextAlign(Align.RIGHT);
				canvas.drawText(label, labelEndX, y, labelPaint);
				if (useAltLabels) {
					altLabelPaint.setTextAlign(Align.LEFT);
					canvas.drawText(altYLabels[rowNum], rightLabelX, y, altLabelPaint);
				} else {
					labelPaint.setTextAlign(Align.LEFT);
					canvas.drawText(label, rightLabelX, y, labelPaint);
				}
				rowNum++;
			} else {
				break;
			}
		}

		if (showTimeLabels || useAltLabels) {
			// Time labels sit below bottomY by 2.5 text heights when alt labels are on and by 1.5
			// otherwise.
			float factor = useAltLabels?2.5f:1.5f;
			int columnNum = 0;
			Rect bounds = new Rect();
			labelPaint.getTextBounds("00:00", 0, 5, bounds);
			for (String label : timeLabels) {
				// columnNum advances by 2 to match the (length - 1) * 2 slots in columnSpacing;
				// each label is centred on its slot, but the first (slot 0) is moved right to
				// start at it and the last (slot 8 with five labels) is moved left to end at it,
				// so neither runs past the plot.
				float x = labelEndX + timeLabelOffset + (columnSpacing - timeLabelOffset / 4) * columnNum - bounds.width() / 2;
				labelPaint.setTextAlign(Align.LEFT);
				if (columnNum == 0) {
					x += bounds.width() / 2;
				} else if (columnNum == (timeLabels.length - 1) * 2) {
					x -= bounds.width() / 2;
				}
				canvas.drawText(label, x, bottomY + bounds.height() * factor, labelPaint);
				columnNum += 2;
			}
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh) {
		// Room for the widest label is sized with "999" in unit mode 1 and with "99.9" otherwise;
		// it is reserved on each side only when no alt column is drawn.
		float textHeight = UiUtils.getTextHeight(labelPaint);
		float textWidth;
		if (GlucoseUnit.isSame(decimalMode, 1)) {
			textWidth = labelPaint.measureText("999");
		} else {
			textWidth = labelPaint.measureText("99.9");
		}
		if (useAltLabels) {
			labelEndX = leftPadding + iconSpacing * 4;
			rightLabelX = width - rightPadding - iconSpacing * 4;
		} else {
			labelEndX = leftPadding + textWidth + iconSpacing * 4;
			rightLabelX = width - (textWidth + rightPadding) - iconSpacing * 4;
		}
		topY = textHeight + topMargin;
		bottomY = height - textHeight - bottomPadding;
		// With a height of 300, a text height of 12 and both margins at 5, topY is 17, bottomY is
		// 283, and ten labels give a row spacing of 266 / 9, about 29.56.
		rowSpacing = (bottomY - topY) / (yLabels.length - 1f);
		if (showTimeLabels || useAltLabels) {
			// Computed only when time labels exist, since timeLabels is null otherwise.
			columnSpacing = (rightLabelX - labelEndX) / ((timeLabels.length - 1f) * 2);
		}
	}

	public void setYLabels(String[] labels) {
		// This copy fills only as much of the old array as fits, before the new array
		// replaces it.
		System.arraycopy(labels, 0, yLabels, 0, Math.min(labels.length, yLabels.length));
		// Neither rowSpacing nor the display is refreshed here; rowSpacing still reflects the
		// label count seen at the last onSizeChanged.
		yLabels = Arrays.copyOf(labels, labels.length);
		// The conversion works on the copy, so the caller's array keeps its raw values, and the
		// labels passed in must be unconverted numbers.
		if (GlucoseUnit.isSame(decimalMode, 2)) {
			for (int i = 0; i < yLabels.length; i++) {
				double value = Double.parseDouble(yLabels[i]);
				yLabels[i] = MathUtils.formatNumber(NetworkUtils.toMmol(value), "#0.0");
			}
		}
	}
}
