/*
 * Draws the vertical labels of a diary chart: glucose values right-aligned on the left and a fixed
 * 0 to 45 scale left-aligned on the right, one pair per evenly spaced row. The constructor reads
 * attributes, prepares the labels and builds two paints that differ only in colour. onSizeChanged
 * computes the column edges and row spacing, and onDraw paints each row from them.
 */
package com.cyrobex.ifora.view;

import app.util.ValueMappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
 * 日誌 - Y軸
 */
public class DiaryYAixsView extends View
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
     * Y軸的間隔
     */
    public float stepY;
    /**
     * 左側文字X位置
     */
    public float labelStartX;
    /**
     * 右側文字X位置
     */
    public float labelEndX;
    /**
     * 文字填充
     */
    public float labelPadding;

    /**
     * View左邊的間距
     */
    public float offsetLeft;
    /**
     * View右邊的間距
     */
    public float offsetRight;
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
     * 右側文字顏色
     */
    public int lineColor;
    
    

    /**
     * 小時
     */
    public String[] hourLabels;
    /**
     * 數值資訊
     */
    public String[] yLabels;
    /**
     * 右側數值
     */
    public String[] xLabels;
    /**
     * 血糖單位
     */
    public int displayMode;

    /**
     * 繪圖畫筆
     */
    public Paint textPaint;
    /**
     * Copy of textPaint in lineColor, used for the right-hand column.
     */
    public Paint labelPaint;


    /**
     * 建構子
     * @param context 介面實體
     * @param attrs 自訂資料集合
     */
    public DiaryYAixsView(Context context, AttributeSet attrs)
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
            offsetLeft = ta.getDimension(4, 2.0F);
            offsetRight = ta.getDimension(5, 2.0F);
            offsetTop = ta.getDimension(9, 5.0F);
            offsetBottom = ta.getDimension(0, 5.0F);
            ta.getDimension(1, 0.0F);
        } finally {
            ta.recycle();
        }
        
        if (this.isInEditMode()) {
            // 非運行模式，給予預設值
            this.yLabels = new String[]{"600", "533", "466", "400", "333", "266", "200", "133", "66", "0"};
        } else {
            // Copied so the mmol/L conversion below does not alter the shared ChartData array.
            List labelSets = ChartData.yAxisLabelSets;
        	this.yLabels = Arrays.copyOf((String[]) ValueMappers.getFromEnd(labelSets, 1), ((String[]) ValueMappers.getFromEnd(labelSets, 1)).length);
        }
    	// Row i of the right column shows xLabels[i], so this array needs at least as many entries
    	// as yLabels.
    	this.xLabels = new String[] { "0", "5", "10", "15", "20", "25", "30", "35", "40", "45"}; 
        this.hourLabels = new String[] { "00:00", "06:00", "12:00", "18:00", "24:00"};

        if (!isInEditMode()) {
            this.displayMode = NetworkUtils.getGlucoseUnit(this.getContext());
        } else {
            this.displayMode = 1;
        }

        // In mode 2 each mg/dL label is converted to mmol/L and formatted with one decimal.
        if (GlucoseUnit.isSame(this.displayMode, 2)) {
            for (int i = 0, length = this.yLabels.length;i < length;i++) {
                double mgdl = Double.parseDouble(this.yLabels[i]);
                this.yLabels[i] = MathUtils
                        .formatNumber(NetworkUtils.toMmol(mgdl), "#0.0");
            }
        }

        Paint localPaint = (textPaint = new Paint(Paint.ANTI_ALIAS_FLAG));
        if (textSize > 0) {
            localPaint.setTextSize(textSize);
        } else {
            localPaint.setTextSize(UiUtils.dimensionToPixels(getContext(), 10.0F, 2));
        }
        localPaint.setColor(textColor);
        
        // Copied after textPaint's size is set, so both columns share the text size and differ
        // only in colour.
        Paint paint = new Paint(textPaint);
        paint.setColor(lineColor);
        labelPaint = paint;
        
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        final float lienStartX;
        final float lineEndX;
        final float textWidth;
        //get text height
        final float textHeight = UiUtils.getTextHeight(textPaint);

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
        textWidth = textPaint.measureText(slashSixText);
        // labelStartX is the right edge of the left column and labelEndX the left edge of the
        // right column. Each is inset from its view edge by its offset plus four times
        // labelPadding.
        lienStartX = offsetLeft + labelPadding * 4;
        lineEndX = w - offsetRight - labelPadding * 4;

        labelStartX = lienStartX;
        labelEndX = lineEndX;
        topY = offsetTop + textHeight;
        bottomY = h - textHeight - offsetBottom;

        // Example: ten labels between topY 20 and bottomY 200 give stepY 180 / 9 = 20. The first
        // baseline is then at 20 and the last at 200.
        stepY = (bottomY - topY) / (yLabels.length - 1);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (isInEditMode()) {
            //top line
            canvas.drawLine(0, topY, getWidth(), topY, textPaint);
            //bottom line
            canvas.drawLine(0, bottomY, getWidth(), bottomY, textPaint);
            //left line
            canvas.drawLine(0, 0, 0, getHeight(), textPaint);
            //right line
            canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), textPaint);
        }

        float dy = 0;
        int index = 0;

        for (String yLabel : yLabels) {
            // Each label's baseline is at its row, so the first row's text sits fully above topY.
            dy = topY + index * stepY;
            // 算字串的起始位置
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // 水平起始位置
            canvas.drawText(yLabel, labelStartX, dy, textPaint);
            // The right-hand label for the same row is drawn in lineColor.
            labelPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(xLabels[index], labelEndX, dy, labelPaint);
            
            index++;
        }
    }

    /**
     * 設定Y軸RANGE
     * @param labels 範圍
     */
    public void setYLabels(String[] labels)
    {
        // labels must be no longer than the current yLabels array, or arraycopy throws. The array
        // is then replaced by a fresh copy, so the conversion leaves the caller's array unchanged.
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
