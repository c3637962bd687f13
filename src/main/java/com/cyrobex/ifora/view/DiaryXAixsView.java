/*
 * Draws the hour labels 00:00 to 24:00 under a diary chart, spread evenly across the view's width.
 * The constructor reads colours and sizes from styled attributes, then prepares the glucose labels
 * and the text paint. onSizeChanged turns the view size into label positions, and onDraw places
 * the five labels from them. In the layout editor it also outlines the drawing area.
 */
package com.cyrobex.ifora.view;

import app.util.ValueMappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import math.MathUtils;

import unit.GlucoseUnit;

import chart.ChartData;

import network.NetworkUtils;

import app.date.UiUtils;

/**
 * 日誌 - X軸
 */
public class DiaryXAixsView extends View
{
    /**
	 * 起始Y位置
	 */
    public float topY;
    /**
     * 結束Y位置
     */
    public float bottomY;
	/**
	 * X軸的間隔
	 */
    public float stepX;
	/**
	 * 文字間距
	 */
    public float textSpacing;
    /**
     * 起始X位置
     */
    public float labelStartX;
    /**
     * 文字偏移
     */
    public float labelPadding;

    /**
     * 上方的間距
     */
    public float offsetTop;
    /**
     * 下方的間距
     */
    public float offsetBottom;

    /**
     * 單位文字顏色
     */
    public int textColor;
    /**
     * 單位文字字體大小
     */
    public float textSize;
    /**
     * 線的顏色
     */
    public int lineColor;
    
    /**
     * 左側間距
     */
    public float lineWidth;
    /**
     * 右側間距
     */
    public float lineSpacing;
    /**
     * 小時
     */
    public String[] xLabels;
    /**
     * 數值資訊
     */
    public String[] yLabels;
    /**
     * 血糖單位
     */
    public int displayMode;

    /**
     * 繪圖畫筆
     */
    public Paint paint;


    /**
     * 建構子
     * @param context 介面實體
     * @param attrs 自訂資料集合
     */
    public DiaryXAixsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Attributes are read by index into MathUtils.AXIS_VIEW_ATTRS, so each index must follow
        // that array's order. The TypedArray is recycled even if a read fails.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                MathUtils.AXIS_VIEW_ATTRS, 0, 0);
        try {
            //解析屬性
            textColor = ta.getColor(3, Color.BLACK);
            lineColor = ta.getColor(6, Color.WHITE);
            textSize = ta.getDimension(8, 10.0F);
            lineWidth = ta.getDimension(4, 2.0F);
            lineSpacing = ta.getDimension(5, 2.0F);
            offsetTop = ta.getDimension(9, 5.0F);
            offsetBottom = ta.getDimension(0, 5.0F);
            labelPadding = ta.getDimension(1, 0.0F);
        } finally {
            ta.recycle();
        }
        
        if (this.isInEditMode()) {
            // 非運行模式，給予預設值
            this.yLabels = new String[]{"600", "533", "466", "400", "333", "266", "200", "133", "66", "0"};
        } else {
            // The label set is copied so the mmol/L conversion below does not alter the shared
            // ChartData array.
            List labelSets = ChartData.yAxisLabelSets;
        	this.yLabels = Arrays.copyOf((String[]) ValueMappers.getFromEnd(labelSets, 1), ((String[]) ValueMappers.getFromEnd(labelSets, 1)).length);
        }
    	this.xLabels = new String[] { "00:00", "06:00", "12:00", "18:00", "24:00"};   

        if (!isInEditMode()) {
            this.displayMode = NetworkUtils.getGlucoseUnit(this.getContext());
        } else {
            this.displayMode = 1;
        }

        // In mode 2 each mg/dL label is converted to mmol/L and formatted with one decimal by
        // "#0.0".
        if (GlucoseUnit.isSame(this.displayMode, 2)) {
            for (int i = 0, length = this.yLabels.length;i < length;i++) {
                double mgdl = Double.parseDouble(this.yLabels[i]);
                this.yLabels[i] = MathUtils
                        .formatNumber(NetworkUtils.toMmol(mgdl), "#0.0");
            }
        }

        Paint localPaint = (paint = new Paint(Paint.ANTI_ALIAS_FLAG));
        // A non-positive attribute size falls back to 10 units converted to pixels by UiUtils.
        if (textSize > 0) {
            localPaint.setTextSize(textSize);
        } else {
            localPaint.setTextSize(UiUtils.dimensionToPixels(getContext(), 10.0F, 2));
        }
        localPaint.setColor(textColor);
        new Paint(paint).setColor(lineColor);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        final float lienStartX;
        final float lineEndX;
        final float textWidth;
        //get text height
        final float textHeight = UiUtils.getTextHeight(paint);

        String slashSixText;
        if (GlucoseUnit.isSame(this.displayMode, 1))
        {
            // 三位數
            slashSixText = "999";
        }
        else
        {
            // 三位數帶小數點
            slashSixText = "99.9";
        }
        //measure the widest label
        textWidth = paint.measureText(slashSixText);
        lienStartX = lineWidth + textSpacing * 4;
        lineEndX = w - lineSpacing - textSpacing * 4;

        labelStartX = lienStartX;
        // topY and bottomY leave one text height plus the top or bottom offset at each end.
        topY = offsetTop + textHeight;
        bottomY = h - textHeight - offsetBottom;

        // Measured in half-steps: five labels split the span into (5 - 1) * 2 = 8 parts, and
        // onDraw advances two parts per label. Example: a span from 10 to 330 gives stepX 40,
        // putting labels 80 apart.
        stepX = (lineEndX - lienStartX) / ((xLabels.length - 1) * 2);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (isInEditMode()) {
            //top line
            canvas.drawLine(0, topY, getWidth(), topY, paint);
            //bottom line
            canvas.drawLine(0, bottomY, getWidth(), bottomY, paint);
            //left line
            canvas.drawLine(0, 0, 0, getHeight(), paint);
            //right line
            canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), paint);
        }

        float dx = 0;
        Rect textPartRect = new Rect();
        int index = 0;

        paint.getTextBounds("00:00", 0, 5, textPartRect);
        for (String xLabel : xLabels) {
            // Centres each label on its tick. Example with labelPadding 0, label width 30 and
            // stepX 40 from 10: the middle label (index 4) starts at 10 + 160 - 15 = 155, centred
            // on 170.
            dx = labelStartX + labelPadding + (stepX - labelPadding / 4) * index - (textPartRect.width() / 2);
            // 算字串的起始位置
            paint.setTextAlign(Paint.Align.LEFT);
            // 水平起始位置
            if (index == 0) {
            	// The first label moves right by half its width, so it starts at labelStartX
            	// instead of overhanging the left end.
            	dx = dx + (textPartRect.width()/2);
            }else if (index == (xLabels.length - 1) * 2) {
            	// The last label (index 8) moves left by half its width. In the same example it
            	// starts at 300 and ends at 330, the right end of the span.
            	dx = dx - (textPartRect.width()/2);
            }
            // The baseline sits 2.5 heights of "00:00" below bottomY.
            canvas.drawText(xLabel, dx, bottomY + textPartRect.height() * 2.5f, paint);
            index += 2;
        }
    }

    /**
     * 設定Y軸RANGE
     * @param labels 範圍
     */
    public void setYLabels(String[] labels)
    {
        // labels must be no longer than the current yLabels array, or arraycopy throws. The array
        // is then replaced by a fresh copy, so the conversion below leaves the caller's array
        // unchanged.
        System.arraycopy(labels, 0, this.yLabels, 0, labels.length);
        this.yLabels = Arrays.copyOf(labels, labels.length);
        if (GlucoseUnit.isSame(displayMode, 2)) {
            for (int i = 0, length = yLabels.length; i < length; i++) {
                double mgdl = Double.parseDouble(yLabels[i]);
                yLabels[i] = MathUtils
                        .formatNumber(NetworkUtils.toMmol(mgdl), "#0.0");
            }
        }
        
    }
}
