/*
 * Draws a horizontally scrollable chart of timed measurement records, each tagged with one of four
 * meal slots, over a grid and a shaded target band, with vertical diary bars in diary mode. The
 * constructor reads styled attributes and picks a date window for one of three modes: the default
 * multi-day trend, standard-day or diary. It then loads targets and records through the
 * repositories, picks a y-axis scale and adds the child views. onMeasure fixes the page width;
 * onSizeChanged derives every pixel scale from it, turns records and diaries into points and lays
 * out the children. The nested views hold no data of their own and draw from the shared fields:
 * the point lists, paints, cursor position, selection indices and view-line state. Callers drive
 * the cursor through updateCursor, setViewLineState and the 200 ms delay thread, whose message
 * reaches the registered listener through DelayHandler.
 */
package com.cyrobex.ifora.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.cyrobex.ifora.R;

import app.date.DateUtils;
import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.date.UiUtils;
import math.MathUtils;
import chart.ChartData;
import app.config.MealSlot;
import app.config.PlanScale;
import app.plan.AppRepository;
import app.plan.RecordRepository;
import display.DeviceProfile;
import model.DiaryEntry;
import model.ExportRow;
import app.model.TrendPoint;
import ui.RecordDateComparator;
import app.util.ValueMappers;

public class TrendChartView extends ViewGroup
{
    /**
     * Width in pixels of one day in the default trend mode, columnWidth divided by daysPerColumn;
     * it is only assigned in that mode.
     */
    public float dayWidth;
    /**
     * Width of one hour in standard-day and diary modes, columnWidth divided by hoursPerColumn.
     */
    public float hourWidth;
    /**
     * Pixels per value unit: plot height divided by maxValue, so a value equal to maxValue lands
     * on chartTop.
     */
    public float valueScale;
    /**
     * Pixels per diary value unit against diaryMaxValue; a diary's pointY is its value times this,
     * measured down from chartTop.
     */
    public float diaryValueScale;
    /**
     * Pixels per minute. Every record and diary x is chartRight shifted by the minutes between its
     * time and a reference time, multiplied by this factor.
     */
    public float minuteWidth;
    public float innerGridWidth;
    public float hourInnerGridWidth;
    /**
     * Date whose day the chart should be scrolled to; onSizeChanged uses it only if it is exactly
     * a key of chartDateXAxisMap.
     */
    public Date centerDate;
    /**
     * Horizontal scroll target computed in onSizeChanged in trend mode only, read back through
     * getScrollToX.
     */
    public float scrollToX;
    public float chartTop;
    /**
     * Maps each date from endCalendar back one day at a time to its x position; filled only in
     * trend mode, and lookups need a Date equal to one of those keys, which onSizeChanged gets
     * through DateUtils.startOfDay.
     */
    public Map<Date, Float> chartDateXAxisMap;
    /**
     * Width of one screen page in pixels, written as a side effect of getSuggestedMinimumWidth;
     * trend mode splits it into seven columns.
     */
    public int widthInOnePage;
    public float chartBottom;
    public float columnWidth;
    public float chartRight;
    /**
     * Days covered by one grid column in trend mode, set from scaleDay by updateDaysPerColumn.
     */
    public int daysPerColumn;
    public float chartLeft;
    /**
     * X of the vertical view line in this view's coordinates; 0 means no line is drawn.
     */
    public float cursorX;
    public float dateLabelY;
    public float rowHeight;
    /**
     * Selected standard-day key as text; StandardDayClickView parses it with Long.valueOf and
     * looks it up in filterRecords, so it must be the decimal form of one of that map's keys.
     */
    public String selectedDay;
    /**
     * Index into diaries of the selected diary, or -1 for none.
     */
    public int selectedDiaryIndex;
    public TrendChartBottomXAixsView bottomView;
    public DelayThread delayThread;
    public OnDelayThreadListener onDelayThreadListener;
    public DelayHandler delayHandler;
    /**
     * Current cursor-line state; anything but Normal lets the drawing views show the line while
     * cursorX is above 0.
     */
    public ViewLineState viewLineState;
    public int dateTextColor;
    public float dateTextSize;
    public int gridLineColor;
    public float gridLineWidth;
    public float innerGridLineWidth;
    public int innerGridLineAlpha;
    public int acLineColor;
    public float acLineWidth;
    public int pcLineColor;
    public float pcLineWidth;
    public int amLineColor;
    public float amLineWidth;
    public int pmLineColor;
    public float pmLineWidth;
    public float trendPointRadius;
    public int selectedPointColor;
    public int targetRangeColor;
    public float chartTopPadding;
    public float chartBottomPadding;
    public float dateLabelBottomPadding;
    public boolean standardDayMode;
    public boolean diaryMode;
    public int pageMargin;
    public SQLiteDatabase database;
    public RecordRepository recordRepository;
    public AppRepository appRepository;
    /**
     * Index into recordPoints of the highlighted record, or -1; it only refers to the list built
     * by the latest updateRecordPoints.
     */
    public int selectedPointIndex;
    public List<DiaryEntry> diaries;
    /**
     * Per-slot points rebuilt by updateRecordPoints in this view's pixel coordinates; each visible
     * record goes into the list matching its period ordinal and also into recordPoints.
     */
    public List<PointF> acPoints;
    public List<PointF> amPoints;
    public List<PointF> pcPoints;
    public List<PointF> pmPoints;
    public List<PointF> recordPoints;
    /**
     * Times of the records placed in recordPoints, used by onSizeChanged to choose where to scroll
     * when no centre date applies.
     */
    public List<Date> recordDates;
    public List<PointF> diaryPoints;
    public PlanScale scaleDay;
    /**
     * Scratch calendar reused by GridView when stepping the date labels back column by column.
     */
    public Calendar labelCalendar;
    /**
     * With startCalendar this bounds the records loaded; endCalendar is also the reference time
     * sitting at chartRight from which trend and diary x positions are measured.
     */
    public Calendar endCalendar;
    public Calendar startCalendar;
    /**
     * Hours per grid column in standard-day and diary modes; every assignment in this class sets
     * it to 3.
     */
    public int hoursPerColumn;
    /**
     * Bounds of the shaded target band in value units, taken from the four slot targets in the
     * constructor.
     */
    public int targetLow;
    public int targetHigh;
    public List<TrendPoint> records;
    /**
     * Records grouped by calendar day, keyed by the millisecond values that groupRecordsByDay
     * produces.
     */
    public Map<Long, List<TrendPoint>> filterRecords;
    /**
     * Y-axis labels from top to bottom; yLabels[0] must parse as a number because it becomes
     * maxValue, and the label count sets the number of grid rows.
     */
    public String[] yLabels;
    /**
     * Top of the diary value axis, assigned only in diary mode.
     */
    public float diaryMaxValue;
    /**
     * Top of the value axis; record values at or above it are drawn on chartTop.
     */
    public float maxValue;
    public Paint dateTextPaint;
    public Paint gridPaint;
    public Paint innerGridPaint;
    public Paint acPaint;
    public Paint pcPaint;
    public Paint amPaint;
    public Paint pmPaint;
    public Paint selectedPointPaint;
    public Paint viewLinePaint;
    public Paint diaryPaint;
    public GridView gridView;
    public BackgroundView backgroundView;
    public TrendLineView acLineView;
    public TrendLineView pcLineView;
    public TrendLineView amLineView;
    public TrendLineView pmLineView;
    public TrendPointView trendPointView;
    public ViewLineView viewLineView;
    public StandardDayClickView standardDayClickView;
    public DiaryView diaryView;
    
    /**
     * Reads the styled attributes first because the mode flags they carry decide the date window,
     * which loadRecords needs, and which children exist. Children are added in drawing order:
     * grid, target band, the four slot lines, points, then the view line or the standard-day click
     * view, then the diary bars, so later ones paint over earlier ones. Child fields not created
     * for the current mode stay null.
     */
    public TrendChartView(final Context context, final AttributeSet set) {
        super(context, set);
        // Each index below is a position in MathUtils.TREND_CHART_ATTRS; the second argument of
        // each getter is the value used when the attribute is not set.
        final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(set, MathUtils.TREND_CHART_ATTRS, 0, 0);
        try {
            this.dateTextColor = obtainStyledAttributes.getColor(10, -16777216);
            this.dateTextSize = obtainStyledAttributes.getDimension(12, 10.0f);
            this.gridLineColor = obtainStyledAttributes.getColor(8, -16777216);
            this.gridLineWidth = obtainStyledAttributes.getDimension(9, 2.0f);
            this.innerGridLineWidth = obtainStyledAttributes.getDimension(7, 2.0f);
            this.innerGridLineAlpha = obtainStyledAttributes.getInt(6, 100);
            this.acLineColor = obtainStyledAttributes.getColor(0, -16777216);
            this.acLineWidth = obtainStyledAttributes.getDimension(1, 2.0f);
            this.pcLineColor = obtainStyledAttributes.getColor(13, -16777216);
            this.pcLineWidth = obtainStyledAttributes.getDimension(14, 2.0f);
            this.amLineColor = obtainStyledAttributes.getColor(2, -16777216);
            this.amLineWidth = obtainStyledAttributes.getDimension(3, 2.0f);
            this.pmLineColor = obtainStyledAttributes.getColor(15, -16777216);
            this.pmLineWidth = obtainStyledAttributes.getDimension(16, 2.0f);
            this.trendPointRadius = obtainStyledAttributes.getDimension(22, 2.0f);
            this.selectedPointColor = obtainStyledAttributes.getColor(21, -16777216);
            this.targetRangeColor = obtainStyledAttributes.getColor(18, -16777216);
            this.chartTopPadding = obtainStyledAttributes.getDimension(19, 10.0f);
            this.chartBottomPadding = obtainStyledAttributes.getDimension(4, 10.0f);
            this.dateLabelBottomPadding = obtainStyledAttributes.getDimension(23, 4.0f);
            this.standardDayMode = obtainStyledAttributes.getBoolean(17, false);
            this.diaryMode = obtainStyledAttributes.getBoolean(5, false);
            this.pageMargin = obtainStyledAttributes.getInteger(20, 25);
        }
        finally {
            // Released in finally so the TypedArray is recycled even when one of the reads throws.
            obtainStyledAttributes.recycle();
        }
        this.database = TdLinkDbHelper.getInstance(this.getContext()).getWritableDatabase();
        // The preference is converted through its string form, so only a value whose text is
        // "true", in any letter case, turns demo mode on; the flag is passed to both repositories.
        final boolean b = Boolean.valueOf(PrefsUtils.getPreference(this.getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        this.recordRepository = RecordRepository.getInstance(this.database, b);
        this.appRepository = AppRepository.getInstance(this.database, b);
        this.selectedPointIndex = -1;
        this.diaries = new ArrayList<DiaryEntry>();
        this.acPoints = new ArrayList<PointF>();
        this.amPoints = new ArrayList<PointF>();
        this.pcPoints = new ArrayList<PointF>();
        this.pmPoints = new ArrayList<PointF>();
        this.recordPoints = new ArrayList<PointF>();
        this.recordDates = new ArrayList<Date>();
        this.diaryPoints = new ArrayList<PointF>();
        this.scaleDay = PlanScale.Seven;
        this.labelCalendar = Calendar.getInstance();
        // The window depends on the mode, and standardDayMode wins when both flags are set. Trend
        // mode ends at the start of today plus one day and starts 100 days before that end. Diary
        // mode covers today from its start to its end. Standard-day mode runs from the end of
        // today back seven days.
        if (!this.standardDayMode) {
            if (!this.diaryMode) {
                (this.endCalendar = Calendar.getInstance()).setTime(DateUtils.todayStart());
                this.endCalendar.add(Calendar.DATE, 1);
                (this.startCalendar = Calendar.getInstance()).setTime(this.endCalendar.getTime());
                this.startCalendar.add(Calendar.DATE, -100);
                this.updateDaysPerColumn();
            }
            else {
                // In the parenthesised assignments here and below, the new calendar is stored
                // before the argument is evaluated, so getTime() already reads that calendar's
                // current time.
                this.endCalendar = Calendar.getInstance();
                this.endCalendar.setTime(DateUtils.endOfDay(this.endCalendar.getTime()));
                (this.startCalendar = Calendar.getInstance()).setTime(DateUtils.startOfDay(this.startCalendar.getTime()));
                this.hoursPerColumn = 3;
            }
        }
        else {
            (this.endCalendar = Calendar.getInstance()).setTime(DateUtils.endOfDay(this.endCalendar.getTime()));
            this.startCalendar = Calendar.getInstance();
            this.startCalendar.setTime(this.endCalendar.getTime());
            this.startCalendar.add(Calendar.DATE, -7);
            this.hoursPerColumn = 3;
        }
        // In the layout editor no database is read: targets are fixed and sample records come from
        // the ChartData arrays, indexed in step, so times, values and altValues must be at least
        // as long as offsets.
        if (this.isInEditMode()) {
            this.targetLow = 70;
            this.targetHigh = 140;
            this.records = new ArrayList<TrendPoint>();
            this.filterRecords = new HashMap<Long, List<TrendPoint>>();
            for (int length = ChartData.offsets.length, i = 0; i < length; ++i) {
                final ExportRow row = new ExportRow();
                final Calendar instance = Calendar.getInstance();
                // Each sample lands 30 - offsets[i] days before now; an offset of 28, for example,
                // puts it two days back.
                instance.add(Calendar.DATE, -(30 - ChartData.offsets[i]));
                final String s = ChartData.times[i];
                // Times are read by fixed positions as hour, minute and second at characters 0-1,
                // 3-4 and 6-7, so each entry must follow that layout.
                instance.set(Calendar.HOUR_OF_DAY, Integer.valueOf(s.substring(0, 2)));
                instance.set(Calendar.MINUTE, Integer.valueOf(s.substring(3, 5)));
                instance.set(Calendar.SECOND, Integer.valueOf(s.substring(6, 8)));
                instance.set(Calendar.MILLISECOND, 0);
                row.date = instance.getTime();
                row.value = ChartData.values[i];
                row.period = ChartData.altValues[i];
                final TrendPoint trendPoint = new TrendPoint();
                trendPoint.row = row;
                this.records.add(trendPoint);
            }
            this.filterRecords = this.groupRecordsByDay(this.records);
        }
        else {
            // A profile whose id is 0 is passed to appRepository.normalizeTargets before its
            // targets are read below.
            final DeviceProfile loadDeviceProfile = this.recordRepository.getTargets(this.getContext());
            if (loadDeviceProfile.id == 0) {
                this.appRepository.normalizeTargets(loadDeviceProfile);
            }
            // The lows and highs of the four slots go into two arrays indexed ac, pc, am, pm;
            // after MathUtils.sortRange the band uses the first sorted low and the last sorted
            // high. The int casts truncate the targets, so 139.9 becomes 139.
            final int[] array = new int[4];
            final int[] array2 = new int[4];
            for (int j = 0; j < 4; ++j) {
                int n;
                int n3;
                switch (j) {
                    case 0: {
                        n = (int)loadDeviceProfile.acLow;
                        n3 = (int)loadDeviceProfile.acHigh;
                        break;
                    }
                    case 1: {
                        n = (int)loadDeviceProfile.pcLow;
                        n3 = (int)loadDeviceProfile.pcHigh;
                        break;
                    }
                    case 2: {
                        n = (int)loadDeviceProfile.amLow;
                        n3 = (int)loadDeviceProfile.amHigh;
                        break;
                    }
                    case 3: {
                        n = (int)loadDeviceProfile.pmLow;
                        n3 = (int)loadDeviceProfile.pmHigh;
                        break;
                    }
                    default: {
                        n = 0;
                        n3 = 0;
                        break;
                    }
                }
                array[j] = n;
                array2[j] = n3;
            }
            MathUtils.sortRange(array, 0, 3);
            MathUtils.sortRange(array2, 0, 3);
            this.targetLow = array[0];
            this.targetHigh = array2[3];
            // Must follow the window setup above, since loadRecords reads startCalendar and
            // endCalendar; the grouped map is derived from the same list.
            this.records = this.loadRecords(Boolean.valueOf(PrefsUtils.getPreference(this.getContext(), "DEMO_MODE", Boolean.FALSE).toString()));
            this.filterRecords = this.groupRecordsByDay(this.records);
        }
        if (this.isInEditMode()) {
            this.yLabels = new String[] { "600", "533", "466", "400", "333", "266", "200", "133", "66", "0" };
        }
        else {
            // getYAxisList runs its own query with null bounds instead of this window's dates.
            this.yLabels = this.getYAxisList();
        }
        if (this.diaryMode) {
            // The diary axis top is the last entry of this fixed list.
            final String[] array3 = { "0", "5", "10", "15", "20", "25", "30", "35", "40", "45" };
            this.diaryMaxValue = Float.parseFloat(array3[array3.length - 1]);
        }
        // Starts with no cursor line, Normal state and no selected diary.
        this.resetViewLine();
        this.maxValue = Float.parseFloat(this.yLabels[0]);
        this.dateTextPaint = new Paint(1);
        this.dateTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.dateTextPaint.setColor(this.dateTextColor);
        this.dateTextPaint.setTextAlign(Paint.Align.CENTER);
        // A configured size of zero or less falls back to a size computed by UiUtils; the stroke
        // widths below follow the same rule.
        if (this.dateTextSize > 0.0f) {
            this.dateTextPaint.setTextSize(this.dateTextSize);
        }
        else {
            this.dateTextPaint.setTextSize(UiUtils.dimensionToPixels(this.getContext(), 10.0f, 2));
        }
        this.gridPaint = new Paint(1);
        this.gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.gridPaint.setColor(this.gridLineColor);
        if (this.gridLineWidth > 0.0f) {
            this.gridPaint.setStrokeWidth(this.gridLineWidth);
        }
        else {
            this.gridPaint.setStrokeWidth(UiUtils.dimensionToPixels(this.getContext(), 0.5f, 1));
        }
        this.innerGridPaint = new Paint(1);
        this.innerGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.innerGridPaint.setColor(this.gridLineColor);
        // Inner grid lines share the grid colour and differ only in the configured alpha and
        // width.
        this.innerGridPaint.setAlpha(this.innerGridLineAlpha);
        if (this.innerGridLineWidth > 0.0f) {
            this.innerGridPaint.setStrokeWidth(this.innerGridLineWidth);
        }
        else {
            this.innerGridPaint.setStrokeWidth(UiUtils.dimensionToPixels(this.getContext(), 0.2f, 1));
        }
        this.acPaint = new Paint(1);
        this.acPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.acPaint.setColor(this.acLineColor);
        if (this.acLineWidth > 0.0f) {
            this.acPaint.setStrokeWidth(this.acLineWidth);
        }
        else {
            this.acPaint.setStrokeWidth(UiUtils.dimensionToPixels(this.getContext(), 2.5f, 1));
        }
        this.pcPaint = new Paint(1);
        this.pcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.pcPaint.setColor(this.pcLineColor);
        if (this.pcLineWidth > 0.0f) {
            this.pcPaint.setStrokeWidth(this.pcLineWidth);
        }
        else {
            this.pcPaint.setStrokeWidth(UiUtils.dimensionToPixels(this.getContext(), 2.5f, 1));
        }
        this.amPaint = new Paint(1);
        this.amPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.amPaint.setColor(this.amLineColor);
        if (this.amLineWidth > 0.0f) {
            this.amPaint.setStrokeWidth(this.amLineWidth);
        }
        else {
            this.amPaint.setStrokeWidth(UiUtils.dimensionToPixels(this.getContext(), 2.5f, 1));
        }
        this.pmPaint = new Paint(1);
        this.pmPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.pmPaint.setColor(this.pmLineColor);
        if (this.pmLineWidth > 0.0f) {
            this.pmPaint.setStrokeWidth(this.pmLineWidth);
        }
        else {
            this.pmPaint.setStrokeWidth(UiUtils.dimensionToPixels(this.getContext(), 2.5f, 1));
        }
        this.selectedPointPaint = new Paint(1);
        this.selectedPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.selectedPointPaint.setColor(this.selectedPointColor);
        (this.viewLinePaint = new Paint(1)).setStyle(Paint.Style.FILL_AND_STROKE);
        this.viewLinePaint.setColor(this.getResources().getColor(R.color.trend_chart_vertical_line));
        this.viewLinePaint.setStrokeWidth(this.gridLineWidth);
        (this.diaryPaint = new Paint(1)).setStyle(Paint.Style.FILL_AND_STROKE);
        this.diaryPaint.setColor(this.getResources().getColor(R.color.diary_rect));
        // Diary bars are filled rectangles whose width comes from this stroke width, four times
        // the grid line width.
        this.diaryPaint.setStrokeWidth(this.gridLineWidth * 4.0f);
        this.addView(this.gridView = new GridView(this.getContext()));
        this.addView(this.backgroundView = new BackgroundView(this.getContext()));
        // The four slot line views exist only outside standard-day mode; there acLineView and the
        // others are null, so the visibility setters must not be called in that mode.
        if (!this.standardDayMode) {
            this.acLineView = new TrendLineView(this.getContext(), MealSlot.AC);
            this.acLineView.setId(R.id.trend_line_view_ac);
            this.addView(this.acLineView);
            this.pcLineView = new TrendLineView(this.getContext(), MealSlot.PC);
            this.pcLineView.setId(R.id.trend_line_view_pc);
            this.addView(this.pcLineView);
            this.amLineView = new TrendLineView(this.getContext(), MealSlot.AM);
            this.amLineView.setId(R.id.trend_line_view_am);
            this.addView(this.amLineView);
            this.pmLineView = new TrendLineView(this.getContext(), MealSlot.PM);
            this.pmLineView.setId(R.id.trend_line_view_pm);
            this.addView(this.pmLineView);
        }
        (this.trendPointView = new TrendPointView(this.getContext())).setId(R.id.trend_point_view);
        this.addView(this.trendPointView);
        View view;
        // Exactly one of viewLineView and standardDayClickView is created, chosen by the mode;
        // updateCursor and playFadeAnimation use viewLineView, setSelectedLabel uses
        // standardDayClickView.
        if (!this.standardDayMode) {
            (this.viewLineView = new ViewLineView(this.getContext())).setId(R.id.view_line_view);
            view = this.viewLineView;
        }
        else {
            (this.standardDayClickView = new StandardDayClickView(this.getContext())).setId(R.id.standardday_click_view);
            view = this.standardDayClickView;
        }
        this.addView(view);
        // diaryView exists only in diary mode, and the callers that touch it check diaryMode
        // first.
        if (this.diaryMode) {
            (this.diaryView = new DiaryView(this.getContext())).setId(R.id.diary_view);
            this.addView(this.diaryView);
        }
    }
    
    /**
     * Joins consecutive points in list order with straight segments; points are in this chart's
     * coordinates, so the drawing child's left and top are subtracted. The last pair drawn is
     * size-2 to size-1, so lists under two points draw nothing and three points give segments 0-1
     * and 1-2. Outside diary mode the paint follows the slot ordinal and any other ordinal skips
     * the segment; in diary mode acPaint is used and mealSlot, which is null there, is never read.
     */
    public static void drawTrendLines(final TrendChartView trendChartView, final Canvas canvas, final int left, final int top, final List<PointF> list, final MealSlot mealSlot) {
        final int n = list.size() - 2;
        for (int size = list.size(), i = 0; i < size; ++i) {
            final PointF pointF = list.get(i);
            if (size >= 2 && i <= n) {
                final float x = pointF.x - left;
                final float y = pointF.y - top;
                final PointF next = list.get(i + 1);
                final float x2 = next.x - left;
                final float y2 = next.y - top;
                Paint paint;
                if (!trendChartView.diaryMode) {
                    switch (mealSlot.ordinal()) {
                        case 0: {
                            paint = trendChartView.acPaint;
                            break;
                        }
                        case 1: {
                            paint = trendChartView.pcPaint;
                            break;
                        }
                        case 2: {
                            paint = trendChartView.amPaint;
                            break;
                        }
                        case 3: {
                            paint = trendChartView.pmPaint;
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                else {
                    paint = trendChartView.acPaint;
                }
                canvas.drawLine(x, y, x2, y2, paint);
            }
        }
    }
    
    /**
     * Chooses the y-axis labels from the highest stored value: a copy of the first ChartData scale
     * that leaves headroom, or of the first scale when no record exists or none fits. With a
     * highest value of 150, a scale topped by "200" fits since 150 <= 180, while one topped by
     * "160" does not since 150 > 140. Copies are returned so later changes to yLabels leave
     * ChartData's arrays untouched.
     */
    private String[] getYAxisList() {
        final boolean booleanValue = Boolean.valueOf(PrefsUtils.getPreference(this.getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        ExportRow maxRow = null;
        final List<ExportRow> queryRecords = this.recordRepository.getRecordsInRange(null, null, booleanValue);
        final String[] yaxisList = Arrays.copyOf(ChartData.yAxisLists.get(0), ChartData.yAxisLists.get(0).length);
        if (queryRecords.size() > 0) {
            maxRow = queryRecords.get(0);
            for (int i = 1; i < queryRecords.size(); ++i) {
                final ExportRow row = queryRecords.get(i);
                // A strict comparison keeps the earliest row among equal highest values; only its
                // value is used.
                if (maxRow.value < row.value) {
                    maxRow = row;
                }
            }
        }
        if (maxRow != null) {
            // first scale whose top leaves at least 20 units above the highest record
            for (final String[] array : ChartData.yAxisLists) {
                if (maxRow.value <= Integer.valueOf(array[0]) - 20) {
                    return Arrays.copyOf(array, array.length);
                }
            }
        }
        return yaxisList;
    }
    
    /**
     * Expects the list in time order. A run of points on the same calendar day as the run's first
     * point is grouped and stored under the midnight of that day, the trailing run included; the
     * returned map is empty for null or empty input.
     */
    public final Map<Long, List<TrendPoint>> groupRecordsByDay(final List<TrendPoint> list) {
        final HashMap<Long, List<TrendPoint>> hashMap = new HashMap<Long, List<TrendPoint>>();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                final List<TrendPoint> group = new ArrayList<TrendPoint>();
                final Date date = list.get(i).row.date;
                group.add(list.get(i));
                int n = i + 1;
                while (n < list.size()) {
                    final Date time = list.get(n).row.date;
                    final TrendPoint trendPoint = list.get(n);
                    // Each following record is compared with the run's first record by start of
                    // day, so a run ends at the first record of another day.
                    if (DateUtils.startOfDay(date).equals(DateUtils.startOfDay(time))) {
                        group.add(trendPoint);
                        ++n;
                        continue;
                    }
                    break;
                }
                final Calendar instance = Calendar.getInstance();
                instance.setTime(date);
                instance.set(Calendar.HOUR_OF_DAY, 0);
                instance.set(Calendar.MINUTE, 0);
                instance.set(Calendar.SECOND, 0);
                hashMap.put(instance.getTimeInMillis(), group);
                // Skips past the run: the loop's ++i then lands on the first record of the next
                // day. With two records on day one and one on day two, n is 2, i is set to 1 and
                // the next pass starts at index 2. Input out of time order can split a day into
                // several runs, and each later run replaces the earlier one under the same key.
                i = n - 1;
            }
        }
        return hashMap;
    }
    
    /**
     * Loads the window's records through recordRepository in the order it returns them, wrapping
     * each row in a TrendPoint whose x and y are filled later by updateRecordPoints. In trend mode
     * the upper bound is one day before endCalendar, for example the start of today when
     * endCalendar is the start of tomorrow; the other modes pass endCalendar unchanged.
     */
    public final List<TrendPoint> loadRecords(final boolean b) {
        final Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(this.endCalendar.getTimeInMillis());
        if (!this.standardDayMode && !this.diaryMode) {
            instance.add(Calendar.DATE, -1);
        }
        final List<ExportRow> queryRecords = this.recordRepository.getRecordsInRange(this.startCalendar.getTime(), instance.getTime(), b);
        final ArrayList<TrendPoint> list = new ArrayList<TrendPoint>();
        for (final ExportRow row : queryRecords) {
            final TrendPoint trendPoint = new TrendPoint();
            trendPoint.row = row;
            list.add(trendPoint);
        }
        return list;
    }
    
    /**
     * Rebuilds diaryPoints and stores each diary's position on the entry itself, which is what
     * DiaryView draws from. Only plan category 2 carries a height; other categories get 0. Unlike
     * record y values, pointY is a height below chartTop, not a position above chartBottom: a
     * value of 20 with diaryValueScale 10 gives pointY 200, and drawDiaryRect adds chartTop to it.
     */
    public final void updateDiaryPoints() {
        this.diaryPoints.clear();
        for (final DiaryEntry diaryEntry : this.diaries) {
            final Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(diaryEntry.diaryDate);
            final Date time = instance.getTime();
            // The comparison below picks the side of chartRight and the minute count is used as a
            // distance: a diary 120 minutes before endCalendar with minuteWidth 0.5 lands at
            // chartRight - 60.
            final long minutesBetween = DateUtils.minutesBetween(time.getTime(), this.endCalendar.getTimeInMillis());
            final float n3 = diaryEntry.planCategory == 2 ? diaryEntry.value : 0.0F;
            final int compareTo = time.compareTo(this.endCalendar.getTime());
            float n2;
            if (compareTo == 0) {
                n2 = this.chartRight;
            }
            else if (compareTo > 0) {
                n2 = this.chartRight + this.minuteWidth * minutesBetween;
            }
            else {
                n2 = this.chartRight - this.minuteWidth * minutesBetween;
            }
            final float n4 = n3 * this.diaryValueScale;
            // Diaries whose x falls outside this view's left and right get no point.
            if (this.isInsideView(n2)) {
                // Visible diaries are pushed right past nearby record points and diaries placed
                // before them, so record points must exist first; onSizeChanged calls
                // updateRecordPoints before this for that reason.
                final float n5 = n2 + this.getDiaryOffset(n2, false);
                this.diaryPoints.add(new PointF(n5, n4));
                diaryEntry.pointX = n5;
                diaryEntry.pointY = n4;
            }
        }
    }
    
    /**
     * Converts every loaded record to a pixel point and stores it in its slot list, recordPoints,
     * recordDates and the TrendPoint itself; the drawing children read these, so it must rerun
     * whenever records or geometry change.
     */
    public final void updateRecordPoints() {
        this.acPoints.clear();
        this.pcPoints.clear();
        this.amPoints.clear();
        this.pmPoints.clear();
        this.recordPoints.clear();
        this.recordDates.clear();
        for (final TrendPoint trendPoint : this.records) {
            final ExportRow row = trendPoint.row;
            final Date time = row.date;
            long minutesBetween = DateUtils.minutesBetween(time.getTime(), this.endCalendar.getTimeInMillis());
            // In standard-day mode x is measured from the end of each record's own day, so records
            // from different days overlay on one 24-hour axis; a record at 21:00 sits about 180
            // minutes left of chartRight. The comparison with endCalendar below still chooses the
            // branch, and earlier records take the subtracting one.
            if (this.standardDayMode) {
                final Calendar instance = Calendar.getInstance();
                instance.setTime(row.date);
                instance.setTime(DateUtils.endOfDay(instance.getTime()));
                minutesBetween = DateUtils.minutesBetween(row.date.getTime(), instance.getTimeInMillis());
            }
            // values above the top of the scale are drawn on the top line
            float value = this.maxValue;
            if (!(row.value >= value)) {
                value = (float)row.value;
            }
            final int compareTo = time.compareTo(this.endCalendar.getTime());
            float n2;
            if (compareTo == 0) {
                n2 = this.chartRight;
            }
            else if (compareTo > 0) {
                n2 = this.minuteWidth * minutesBetween + this.chartRight;
            }
            else {
                n2 = this.chartRight - this.minuteWidth * minutesBetween;
                // In standard-day and diary modes positions are clamped to chartLeft..chartRight,
                // so a record older than the axis covers is drawn on the left edge instead of
                // being dropped.
                if (this.standardDayMode || this.diaryMode) {
                    if (n2 <= this.chartLeft) {
                        n2 = this.chartLeft;
                    }
                    else if (n2 >= this.chartRight) {
                        n2 = this.chartRight;
                    }
                }
            }
            // With valueScale 0.75, a value of 140 is drawn 105 px above chartBottom.
            final float n3 = this.chartBottom - value * this.valueScale;
            if (this.isInsideView(n2)) {
                // Record points are pushed left past records already placed within one step, so a
                // cluster fans out leftwards; diaries are not considered here.
                final float n4 = n2 - this.getDiaryOffset(n2, true);
                // Period ordinals 0 to 3 fill the ac, pc, am and pm lists; any other ordinal
                // appears only in recordPoints.
                switch (row.period.ordinal()) {
                    case 0: {
                        this.acPoints.add(new PointF(n4, n3));
                        break;
                    }
                    case 1: {
                        this.pcPoints.add(new PointF(n4, n3));
                        break;
                    }
                    case 2: {
                        this.amPoints.add(new PointF(n4, n3));
                        break;
                    }
                    case 3: {
                        this.pmPoints.add(new PointF(n4, n3));
                        break;
                    }
                }
                this.recordPoints.add(new PointF(n4, n3));
                // The TrendPoint keeps the same coordinates for StandardDayClickView, which draws
                // day lines from filterRecords rather than from the point lists.
                trendPoint.x = n4;
                trendPoint.y = n3;
                this.recordDates.add(time);
            }
        }
    }
    
    /**
     * Moves the view line to q and updates selections: r is a recordPoints index and t a diaries
     * index, each -1 when nothing new is chosen. When both are -1 while the line is Visible or
     * Moving, existing selections are cleared first. A diary selection in diary mode is passed to
     * bottomView with q and clears the record selection, so bottomView must be set in diary mode;
     * viewLineView must exist, which rules out standard-day mode.
     */
    public void updateCursor(final float q, final float n, final int r, final int t) {
        if (r == -1 && t == -1 && (this.viewLineState == ViewLineState.Visible || this.viewLineState == ViewLineState.Moving)) {
            if (this.selectedPointIndex != -1) {
                this.selectedPointIndex = -1;
                this.viewLineView.invalidate();
                if (this.diaryMode) {
                    this.diaryView.invalidate();
                }
            }
            if (this.selectedDiaryIndex != -1) {
                this.selectedDiaryIndex = -1;
                if (this.diaryMode) {
                    this.diaryView.invalidate();
                    this.bottomView.selectedOffset = q;
                    this.bottomView.selectedIndex = this.selectedDiaryIndex;
                    this.bottomView.invalidate();
                }
            }
        }
        this.cursorX = q;
        if (r != -1) {
            this.selectedPointIndex = r;
        }
        if (t != -1) {
            this.selectedDiaryIndex = t;
        }
        // A q of 0 means no cursor, matching the cursorX > 0 test in the drawing views; both
        // branches redraw the view line and, in diary mode, the diary bars.
        if (q == 0.0f) {
            this.viewLineView.invalidate();
            if (this.diaryMode) {
                this.diaryView.invalidate();
            }
        }
        else {
            final float n2 = Math.abs(q - n) + 20.0f;
            if (this.diaryMode && this.bottomView != null) {
                new Rect((int)(q - n2), (int)this.chartTop - (int)(this.trendPointRadius * 4.0f), (int)(q + n2), this.bottomView.getTop());
            }
            else {
                new Rect((int)(q - n2), (int)this.chartTop - (int)(this.trendPointRadius * 4.0f), (int)(q + n2), this.getBottom());
            }
            this.viewLineView.invalidate();
            if (this.diaryMode) {
                this.diaryView.invalidate();
            }
        }
        if (this.diaryMode && t != -1) {
            this.bottomView.selectedOffset = q;
            this.bottomView.selectedIndex = t;
            this.bottomView.invalidate();
            if (this.selectedPointIndex != -1) {
                this.selectedPointIndex = -1;
            }
        }
    }
    
    /**
     * Width is the larger of the suggested minimum plus horizontal padding and the offered size,
     * so in trend mode the chart spans several pages; height is the offered size.
     * getSuggestedMinimumWidth also sets widthInOnePage, so a measure pass must come before
     * onSizeChanged for trend columns to have a width.
     */
    @Override
    public void onMeasure(final int n, final int n2) {
        final int n3 = this.getPaddingLeft() + this.getPaddingRight();
        this.setMeasuredDimension(Math.max(this.getSuggestedMinimumWidth() + n3, View.MeasureSpec.getSize(n)), View.MeasureSpec.getSize(n2));
    }
    
    /**
     * Children are positioned in onSizeChanged instead, so they move only when this view's size
     * changes.
     */
    @Override
    public void onLayout(final boolean b, final int n, final int n2, final int n3, final int n4) {
    }
    
    /**
     * Derives all geometry from the new size, rebuilds points, sets the scroll target and lays out
     * every child, in that order: scales before points, record points before diary points, points
     * before child bounds. chartTop, chartBottom, chartLeft and chartRight come from getTop,
     * getBottom, getLeft and getRight, which are positions in the parent.
     */
    @Override
    public void onSizeChanged(final int n, final int n2, final int n3, final int n4) {
        super.onSizeChanged(n, n2, n3, n4);
        final float n5 = this.getPaddingLeft() + this.getPaddingRight();
        final float n6 = this.getPaddingTop() + this.getPaddingBottom();
        final float n7 = n - n5;
        final float n8 = n2 - n6;
        final float textHeight = UiUtils.getTextHeight(this.dateTextPaint);
        // Leaves room above the top grid line for half a text line and four point radii, enough
        // for the three-radius ring drawn around a selected point.
        this.chartTop = this.trendPointRadius * 4.0f + (this.getTop() + this.chartTopPadding + textHeight * 0.5f);
        // Leaves one and a half text heights at the bottom for the date labels drawn at
        // dateLabelY.
        this.chartBottom = this.getBottom() - this.chartBottomPadding - textHeight - textHeight * 0.5f;
        // One row per gap between labels: ten labels give nine rows.
        this.rowHeight = (this.chartBottom - this.chartTop) / (this.yLabels.length - 1.0f);
        // A plot 450 px high with maxValue 600 gives 0.75 px per unit.
        this.valueScale = Math.abs(this.chartTop - this.chartBottom) / this.maxValue;
        this.diaryValueScale = Math.abs(this.chartTop - this.chartBottom) / this.diaryMaxValue;
        // Trend mode shows seven columns per page with half a column of margin at each end; the
        // other modes use eight columns between edges inset by four point radii, which at three
        // hours per column makes the plot 24 hours wide.
        if (!this.standardDayMode && !this.diaryMode) {
            this.columnWidth = this.widthInOnePage / 7.0f;
            this.chartLeft = this.getLeft() + this.columnWidth * 0.5f;
            this.chartRight = this.getRight() - this.columnWidth * 0.5f;
        }
        else {
            this.chartLeft = this.getLeft() + this.trendPointRadius * 4.0f;
            this.chartRight = this.getRight() - this.trendPointRadius * 4.0f;
            this.columnWidth = (this.chartRight - this.chartLeft) / 8.0f;
        }
        this.dateLabelY = this.getBottom() - this.dateLabelBottomPadding;
        if (!this.standardDayMode && !this.diaryMode) {
            // A 1050 px page gives 150 px columns; with two days per column dayWidth is 75 and
            // minuteWidth 75/1440 px. For scale ordinals 0 to 2, getInnerInterval grows with
            // daysPerColumn, so each inner line marks a quarter day.
            this.innerGridWidth = this.columnWidth / this.getInnerInterval();
            this.dayWidth = this.columnWidth / this.daysPerColumn;
            this.minuteWidth = this.dayWidth / 1440.0f;
        }
        else {
            this.hourInnerGridWidth = this.columnWidth / this.getInnerInterval();
            // With hoursPerColumn 3 and an inner interval of 3, each inner line marks one hour.
            this.hourWidth = this.columnWidth / this.hoursPerColumn;
            this.minuteWidth = this.hourWidth / 60.0f;
        }
        if (!this.standardDayMode && !this.diaryMode) {
            if (this.chartDateXAxisMap == null) {
                this.chartDateXAxisMap = new HashMap<Date, Float>();
            }
            else {
                this.chartDateXAxisMap.clear();
            }
            // x position of each day, walking back from the end date
            final Calendar instance = Calendar.getInstance();
            instance.setTime(this.endCalendar.getTime());
            float n11 = this.chartRight;
            float n9 = 0.0f;
            // The test runs before the next x is computed, so the last entry stored is the first
            // one left of chartLeft. With chartRight 1000, chartLeft 100 and dayWidth 300 the
            // entries are 1000, 700, 400, 100 and -200.
            while (n11 >= this.chartLeft) {
                n11 = this.chartRight - this.dayWidth * n9;
                this.chartDateXAxisMap.put(instance.getTime(), n11);
                instance.add(Calendar.DATE, -1);
                n9 += 1.0f;
            }
        }
        this.updateRecordPoints();
        if (this.diaryMode) {
            this.updateDiaryPoints();
            if (this.diaryMode && this.bottomView != null) {
                this.bottomView.setDiarys(this.diaries);
            }
        }
        // If centerDate has an entry, its x is moved 3.5 columns left, the middle of a
        // seven-column page: x 2000 with 150 px columns gives 1475. Otherwise the target is the
        // start of the day after the date ValueMappers.getFromEnd picks from recordDates sorted by
        // RecordDateComparator, moved 6.5 columns left. With no records, or no entry for that day,
        // the target is the view's width.
        if (!this.standardDayMode && !this.diaryMode) {
            boolean centerNotFound = true;
            final Float value;
            if (this.centerDate != null && (value = this.chartDateXAxisMap.get(this.centerDate)) != null) {
                this.scrollToX = value - Math.round(this.columnWidth * 3.5f);
                centerNotFound = false;
            }
            if (centerNotFound) {
                Collections.sort(this.recordDates, new RecordDateComparator(this));
                float scrollX;
                if (this.recordDates.size() > 0) {
                    final Calendar instance2 = Calendar.getInstance();
                    instance2.setTime((Date)ValueMappers.getFromEnd(this.recordDates, 1));
                    instance2.add(Calendar.DATE, 1);
                    final Date startOfDay = DateUtils.startOfDay(instance2.getTime());
                    final Float value2 = this.chartDateXAxisMap.get(startOfDay);
                    if (value2 != null) {
                        scrollX = value2 - Math.round(this.columnWidth * 6.5);
                    }
                    else {
                        scrollX = (float)this.getWidth();
                    }
                }
                else {
                    scrollX = (float)this.getWidth();
                }
                this.scrollToX = scrollX;
            }
        }
        // rectF is the content size minus padding and bounds the grid and cursor views; rectF2
        // runs from the targetHigh line down to the targetLow line, so with valueScale 0.75 and
        // targets 70 and 140 it spans 105 to 52.5 px above chartBottom.
        final RectF rectF = new RectF(0.0f, 0.0f, n7, n8);
        final RectF rectF2 = new RectF(0.0f, this.chartBottom - this.targetHigh * this.valueScale, n7, this.chartBottom - this.targetLow * this.valueScale);
        this.gridView.layout((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
        // The band is inset by four point radii on each side.
        final int inset = (int)(this.trendPointRadius * 4.0f);
        this.backgroundView.layout((int)rectF2.left + inset, (int)rectF2.top, (int)rectF2.right - inset, (int)rectF2.bottom);
        if (!this.standardDayMode) {
            RectF computeBounds = this.computeBounds(this.acPoints, n7, n8);
            final RectF computeBounds2 = this.computeBounds(this.pcPoints, n7, n8);
            final RectF computeBounds3 = this.computeBounds(this.amPoints, n7, n8);
            final RectF computeBounds4 = this.computeBounds(this.pmPoints, n7, n8);
            // In diary mode acLineView draws recordPoints, so it gets their bounds instead of the
            // ac list's.
            if (this.diaryMode) {
                computeBounds = this.computeBounds(this.recordPoints, n7, n8);
            }
            this.acLineView.layout((int)computeBounds.left, (int)computeBounds.top, (int)computeBounds.right, (int)computeBounds.bottom);
            this.pcLineView.layout((int)computeBounds2.left, (int)computeBounds2.top, (int)computeBounds2.right, (int)computeBounds2.bottom);
            this.amLineView.layout((int)computeBounds3.left, (int)computeBounds3.top, (int)computeBounds3.right, (int)computeBounds3.bottom);
            this.pmLineView.layout((int)computeBounds4.left, (int)computeBounds4.top, (int)computeBounds4.right, (int)computeBounds4.bottom);
        }
        final RectF computeBounds5 = this.computeBounds(this.recordPoints, n7, n8);
        this.trendPointView.layout((int)computeBounds5.left, (int)computeBounds5.top, (int)computeBounds5.right, (int)computeBounds5.bottom);
        if (!this.standardDayMode && !this.diaryMode) {
            this.viewLineView.layout((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
        }
        else if (this.standardDayMode) {
            this.standardDayClickView.layout((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
        }
        // In diary mode the view line is laid out only here, stopping at the top of bottomView
        // when one is attached.
        if (this.diaryMode) {
            if (this.bottomView != null) {
                this.viewLineView.layout((int)rectF.left, (int)rectF.top, (int)rectF.right, this.bottomView.getTop());
            }
            else {
                this.viewLineView.layout((int)rectF.left, (int)rectF.top, (int)rectF.right, this.getBottom());
            }
            this.diaryView.layout((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
        }
    }
    
    /**
     * Bounds for a child that draws the given points: each axis takes the whole view when the
     * points span less than it, otherwise the points' extent padded by 10 px on each side; an
     * empty list gives the whole view. In a view 1000 px wide, points from x 50 to 900 take 0 to
     * 1000, while points from -200 to 1300 take -210 to 1310.
     */
    public final RectF computeBounds(final List<PointF> list, final float n, final float n2) {
        // Sorting happens on a copy, so the caller's list keeps the order drawTrendLines joins the
        // points in.
        final ArrayList<PointF> list2 = new ArrayList<PointF>(list);
        RectF rectF;
        if (list2.size() > 0) {
            Collections.sort(list2, new Comparator<PointF>() {
                @Override
                public int compare(final PointF pointF, final PointF pointF2) {
                    return Float.compare(pointF.x, pointF2.x);
                }
            });
            final float x = list2.get(0).x;
            final float x2 = list2.get(list2.size() - 1).x;
            Collections.sort(list2, new Comparator<PointF>() {
                @Override
                public int compare(final PointF pointF, final PointF pointF2) {
                    return Float.compare(pointF.y, pointF2.y);
                }
            });
            final float y = list2.get(0).y;
            final float y2 = list2.get(list2.size() - 1).y;
            final float n3 = y2 - y;
            // spans narrower than the view take the whole view, wider ones their own extent
            float n4;
            float n10;
            if (x2 - x < n) {
                n4 = 0.0f;
                n10 = n;
            }
            else {
                n4 = x - 10.0f;
                n10 = x2 + 10.0f;
            }
            float n6;
            float n11;
            if (n3 < n2) {
                n6 = 0.0f;
                n11 = n2;
            }
            else {
                n6 = y - 10.0f;
                n11 = y2 + 10.0f;
            }
            rectF = new RectF(n4, n6, n10, n11);
        }
        else {
            rectF = new RectF(0.0f, 0.0f, n, n2);
        }
        return rectF;
    }
    
    /**
     * Returns to Normal with cursorX 0 and drops the diary selection; selectedPointIndex is left
     * as it is.
     */
    public void resetViewLine() {
        this.cursorX = 0.0f;
        this.viewLineState = ViewLineState.Normal;
        this.selectedDiaryIndex = -1;
    }
    
    public Map<Date, Float> getChartDateXAxisMap() {
        return this.chartDateXAxisMap;
    }
    
    public Paint getDiaryPaint() {
        return this.diaryPaint;
    }
    
    public Map<Long, List<TrendPoint>> getFilterRecords() {
        return this.filterRecords;
    }
    
    public List<TrendPoint> getRecords() {
        return this.records;
    }
    
    public PlanScale getScaleDay() {
        return this.scaleDay;
    }
    
    public float getScrollToX() {
        return this.scrollToX;
    }
    
    /**
     * Also stores widthInOnePage: the screen width less twice the pixel size of two page margins,
     * or in the layout editor 480 less six margins, 330 with the default margin of 25. In trend
     * mode the result is 13, 6 or 3 pages for scale ordinals 0, 1 and 2 (4, 2 and 1 in the editor)
     * and 0 for any other ordinal; the other modes ask for one page.
     */
    @Override
    public int getSuggestedMinimumWidth() {
        int intValue;
        if (this.isInEditMode()) {
            intValue = (int)(480.0 - (this.pageMargin + this.pageMargin) * 1.5 * 2.0);
        }
        else {
            final Map<String, Integer> screenSize = UiUtils.getScreenSize(this.getContext());
            final int round = Math.round(UiUtils.dimensionToPixels(this.getContext(), this.pageMargin + this.pageMargin, 1));
            intValue = screenSize.get("SCREEN_WIDTH").intValue() - round * 2;
        }
        this.widthInOnePage = intValue;
        if (!this.standardDayMode && !this.diaryMode) {
            final int ordinal = this.scaleDay.ordinal();
            if (ordinal == 0) {
                return this.isInEditMode() ? (this.widthInOnePage * 4) : (this.widthInOnePage * 13);
            }
            if (ordinal == 1) {
                return this.isInEditMode() ? (this.widthInOnePage * 2) : (this.widthInOnePage * 6);
            }
            if (ordinal != 2) {
                return 0;
            }
            if (!this.isInEditMode()) {
                return this.widthInOnePage * 3;
            }
        }
        return this.widthInOnePage;
    }
    
    public float getTrendPointRadius() {
        return this.trendPointRadius;
    }
    
    public ViewLineState getViewLineState() {
        return this.viewLineState;
    }
    
    public int getWidthInOnePage() {
        return this.widthInOnePage;
    }
    
    public String[] getYLabels() {
        return this.yLabels;
    }
    
    public boolean isDelayThreadAlive() {
        final Thread thread = this.delayThread;
        return thread != null && thread.isAlive();
    }
    
    /**
     * An x within 20 px either side of the cursor counts as near.
     */
    public boolean isNearCursor(final float n) {
        return Math.abs(n - this.cursorX) <= 20.0;
    }
    
    /**
     * Compares against this view's left and right in its parent, the same frame that chartLeft and
     * chartRight are derived from.
     */
    public final boolean isInsideView(final float n) {
        return n >= this.getLeft() && n <= this.getRight();
    }
    
    /**
     * Works only in standard-day mode, since it redraws standardDayClickView. An empty label
     * clears an existing selection, a non-empty one replaces it, and a non-null point forces a
     * redraw; the label must be the decimal form of a filterRecords key.
     */
    public void setSelectedLabel(final PointF pointF, final String s) {
        if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(this.selectedDay)) {
            this.selectedDay = null;
            this.standardDayClickView.invalidate();
        }
        if (!TextUtils.isEmpty(s)) {
            this.selectedDay = s;
        }
        if (pointF != null) {
            this.standardDayClickView.invalidate();
        }
    }
    
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }
    
    /**
     * Scale ordinal 1 puts two days in a column, ordinal 2 four, and every other ordinal one.
     */
    public final void updateDaysPerColumn() {
        final int ordinal = this.scaleDay.ordinal();
        if (ordinal == 1) {
            this.daysPerColumn = 2;
            return;
        }
        if (ordinal == 2) {
            this.daysPerColumn = 4;
            return;
        }
        this.daysPerColumn = 1;
    }
    
    /**
     * Static route by which the nested views reach the private getInnerInterval.
     */
    public static int innerIntervalOf(final TrendChartView trendChartView) {
        return trendChartView.getInnerInterval();
    }
    
    /**
     * Finds which slot list holds a point equal to the given one; PointF equality compares
     * coordinates, so a point from recordPoints matches its separate copy in a slot list. Lists
     * are checked ac, pc, am, pm, so two records at the same spot resolve to the first; -1 means
     * no list holds it.
     */
    private int slotOrdinalOf(final PointF pointF) {
        if (this.acPoints.contains(pointF)) {
            return 0;
        }
        if (this.pcPoints.contains(pointF)) {
            return 1;
        }
        if (this.amPoints.contains(pointF)) {
            return 2;
        }
        return this.pmPoints.contains(pointF) ? 3 : -1;
    }
    
    /**
     * Inner grid steps per column: 4, 8 and 16 for trend scale ordinals 0, 1 and 2, 0 for any
     * other ordinal, and 3 in standard-day and diary modes.
     */
    private int getInnerInterval() {
        if (!this.standardDayMode && !this.diaryMode) {
            int n = 0;
            final int ordinal = this.scaleDay.ordinal();
            if (ordinal == 0) {
                n = 4;
            }
            else if (ordinal == 1) {
                n = 8;
            }
            else if (ordinal == 2) {
                n = 16;
            }
            return n;
        }
        return 3;
    }
    
    /**
     * How far to shift a new point at x so it clears points already placed. The step is an eighth
     * of a day in trend mode, otherwise a third of an hour; each placed point within one step of
     * the moving x adds a step and moves x on. With step 10, records at 100 and 105 and x 98, x
     * becomes 108, then 118, giving 20. With b true only records are checked; with b false records
     * and diaries, in diary mode only. Each addition is truncated to int.
     */
    public final int getDiaryOffset(float n, final boolean b) {
        int n2 = 0;
        float n3;
        if (!this.standardDayMode && !this.diaryMode) {
            n3 = this.dayWidth / 8.0f;
        }
        else {
            n3 = this.hourWidth / 3.0f;
        }
        // A zero step, as when the widths have not been computed yet, means no offset.
        if (n3 == 0.0f) {
            return 0;
        }
        // each nearby point pushes the new one one step further along
        if (!b) {
            if (this.diaryMode) {
                for (int i = 0; i < this.recordPoints.size(); ++i) {
                    if (Math.abs(this.recordPoints.get(i).x - n) <= n3) {
                        n2 = (int)(n2 + n3);
                        n += n3;
                    }
                }
                for (int j = 0; j < this.diaryPoints.size(); ++j) {
                    if (Math.abs(this.diaryPoints.get(j).x - n) <= n3) {
                        n2 = (int)(n2 + n3);
                        n += n3;
                    }
                }
            }
        }
        else {
            for (int k = 0; k < this.recordPoints.size(); ++k) {
                if (Math.abs(this.recordPoints.get(k).x - n) <= n3) {
                    n2 = (int)(n2 + n3);
                    n += n3;
                }
            }
        }
        return n2;
    }
    
    /**
     * Starts a thread that waits 200 ms and then, unless cancelled, sends message 1 to
     * delayHandler, which calls onDelayFinished on the handler's thread. The handler captures the
     * listener set at this moment, so a later setOnDelayThreadListener does not reach it.
     */
    public void startDelayThread() {
        final DelayThread thread = new DelayThread();
        this.delayThread = thread;
        thread.cancelled = false;
        thread.start();
        this.delayHandler = new DelayHandler(this.onDelayThreadListener);
    }
    
    /**
     * Holds the view line fully opaque for 3 s, then, if the state is still Visible, fades it out
     * over 2 s and calls resetViewLine at the end; any other state when the hold ends, such as
     * Moving, leaves the line shown.
     */
    public void playFadeAnimation() {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
        alphaAnimation.setDuration(3000L);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                if (TrendChartView.this.viewLineState == ViewLineState.Visible) {
                    final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(2000L);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            TrendChartView.this.resetViewLine();
                        }
                        
                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }
                    });
                    TrendChartView.this.viewLineView.setAnimation(alphaAnimation);
                }
            }
            
            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
            
            @Override
            public void onAnimationStart(final Animation animation) {
            }
        });
        this.viewLineView.setAnimation(alphaAnimation);
    }
    
    /**
     * Setting the flag and interrupting ends the 200 ms sleep early through InterruptedException,
     * so no message is sent; the references are cleared only when the thread was still running.
     */
    public synchronized void stopDelayThread() {
        if (this.delayThread != null && this.delayThread.isAlive()) {
            this.delayThread.cancelled = true;
            this.delayThread.interrupt();
            this.delayThread = null;
            this.delayHandler = null;
        }
    }
    
    public void setACTrendLineViewVisibility(final int visibility) {
        this.acLineView.setVisibility(visibility);
    }
    
    public void setAMTrendLineViewVisibility(final int visibility) {
        this.amLineView.setVisibility(visibility);
    }
    
    public void setCenterDate(final Date date) {
        this.centerDate = date;
    }
    
    /**
     * Requires diary mode with a bottom view attached; a list too short to hold the selected
     * diary clears the selection.
     */
    public void setDiarys(final List<DiaryEntry> list) {
        if ((list == null || list.size() <= this.selectedDiaryIndex) && this.selectedDiaryIndex != -1) {
            this.selectedDiaryIndex = -1;
        }
        // The field is replaced before updateDiaryPoints, which reads it.
        this.diaries = list;
        this.updateDiaryPoints();
        this.bottomView.setDiarys(this.diaries);
        this.diaryView.invalidate();
        this.bottomView.invalidate();
    }
    
    public void setOnDelayThreadListener(final OnDelayThreadListener listener) {
        this.onDelayThreadListener = listener;
    }
    
    public void setPCTrendLineViewVisibility(final int visibility) {
        this.pcLineView.setVisibility(visibility);
    }
    
    public void setPMTrendLineViewVisibility(final int visibility) {
        this.pmLineView.setVisibility(visibility);
    }
    
    /**
     * Outside standard-day mode only daysPerColumn changes here; columns, widths and points are
     * recomputed in onSizeChanged, and the new scale also changes the width
     * getSuggestedMinimumWidth asks for. In standard-day mode the window is rebuilt back
     * scaleDay.days days from endCalendar, records are reloaded and regrouped, and points are
     * recomputed with the current geometry.
     */
    public void setScaleDay(final PlanScale scaleDay) {
        this.scaleDay = scaleDay;
        if (!this.standardDayMode) {
            this.updateDaysPerColumn();
        }
        else {
            this.hoursPerColumn = 3;
            final boolean booleanValue = Boolean.valueOf(PrefsUtils.getPreference(this.getContext(), "DEMO_MODE", Boolean.FALSE).toString());
            (this.startCalendar = Calendar.getInstance()).setTime(this.endCalendar.getTime());
            this.startCalendar.add(Calendar.DATE, -scaleDay.days);
            this.filterRecords = this.groupRecordsByDay(this.records = this.loadRecords(booleanValue));
            this.updateRecordPoints();
            this.trendPointView.invalidate();
        }
    }
    
    /**
     * Only diary mode keeps the bottom view, giving it the point radius as icon spacing; other
     * modes ignore the call and bottomView stays null.
     */
    public void setTrendChartBottomView(final TrendChartBottomXAixsView view) {
        if (this.diaryMode) {
            this.bottomView = view;
            view.iconSpacing = this.trendPointRadius;
        }
    }
    
    /**
     * Each overload of this setter hands the point radius to the axis view as label padding or
     * icon spacing, in diary mode only.
     */
    public void setTrendChartYAxisView(final DiaryXAixsView diaryXAixsView) {
        if (this.diaryMode) {
            diaryXAixsView.labelPadding = this.trendPointRadius;
        }
    }
    
    public void setTrendChartYAxisView(final DiaryYAixsView diaryYAixsView) {
        if (this.diaryMode) {
            diaryYAixsView.labelPadding = this.trendPointRadius;
        }
    }
    
    public void setTrendChartYAxisView(final TrendChartYAixsView trendChartYAixsView) {
        if (this.diaryMode) {
            trendChartYAixsView.iconSpacing = this.trendPointRadius;
        }
    }
    
    /**
     * In diary mode the state is mirrored to bottomView, which must be set first.
     */
    public void setViewLineState(final ViewLineState state) {
        this.viewLineState = state;
        if (this.diaryMode) {
            this.bottomView.setViewLineState(state);
        }
    }
    
    /**
     * Moves the window to the single day of time, from its start to its end, reloads and regroups
     * records and recomputes record points with the current geometry; only the point view is
     * redrawn, and diary points are not recomputed here.
     */
    public void setScaleDay(final Date time) {
        this.hoursPerColumn = 3;
        final boolean booleanValue = Boolean.valueOf(PrefsUtils.getPreference(this.getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        (this.endCalendar = Calendar.getInstance()).setTime(DateUtils.endOfDay(time));
        (this.startCalendar = Calendar.getInstance()).setTime(DateUtils.startOfDay(time));
        this.filterRecords = this.groupRecordsByDay(this.records = this.loadRecords(booleanValue));
        this.updateRecordPoints();
        this.trendPointView.invalidate();
    }
    
    /**
     * Fills its whole bounds, which onSizeChanged sets to the target band, with targetRangeColor.
     */
    public class BackgroundView extends View
    {
        public BackgroundView(final Context context) {
            super(context);
        }
        
        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(TrendChartView.this.targetRangeColor);
        }
    }
    
    /**
     * Draws a bar for each category-2 diary from its stored pointX and pointY, then, while the
     * view line is shown, draws the selected diary again at double width on top.
     */
    public class DiaryView extends View
    {
        public DiaryView(final Context context) {
            super(context);
        }
        
        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            final float n = this.getLeft();
            final float n2 = TrendChartView.this.chartTop;
            for (final DiaryEntry diaryEntry : TrendChartView.this.diaries) {
                if (diaryEntry.planCategory == 2) {
                    this.drawDiaryRect(canvas, n, n2, new PointF(diaryEntry.pointX, diaryEntry.pointY), false, diaryEntry.colorIndex);
                }
            }
            if (TrendChartView.this.viewLineState != ViewLineState.Normal && TrendChartView.this.cursorX > 0.0f) {
                final int index = TrendChartView.this.selectedDiaryIndex;
                // selectedDiaryIndex must index diaries; setDiarys resets it when the new list
                // is too short to hold it.
                if (index != -1 && TrendChartView.this.diaries.get(index).planCategory == 2) {
                    final DiaryEntry selected = TrendChartView.this.diaries.get(TrendChartView.this.selectedDiaryIndex);
                    this.drawDiaryRect(canvas, n, TrendChartView.this.chartTop, new PointF(selected.pointX, selected.pointY), true, selected.colorIndex);
                }
            }
        }
        
        /**
         * Bar from two grid stroke widths below chartTop down to pointY below chartTop minus the
         * same gap; its width is the diary stroke width, doubled when selected. With stroke 8, not
         * selected, pointX 200 and left 0, the bar spans x 196 to 204. A bar past the right edge
         * is pulled in to end at the view's width.
         */
        public final void drawDiaryRect(final Canvas canvas, final float n, final float n2, final PointF pointF, final boolean b, final int n3) {
            final int n4 = !b ? 1 : 2;
            final float halfStroke = TrendChartView.this.diaryPaint.getStrokeWidth() / 2.0f * n4;
            final float n5 = pointF.x + n - halfStroke;
            final float n6 = TrendChartView.this.gridPaint.getStrokeWidth() * 2.0f + n2;
            float n7 = halfStroke + (pointF.x + n);
            final float n8 = pointF.y + n2 - TrendChartView.this.gridPaint.getStrokeWidth() * 2.0f;
            float n9;
            if (n7 > this.getWidth()) {
                n9 = this.getWidth() - TrendChartView.this.diaryPaint.getStrokeWidth();
                n7 = this.getWidth();
            }
            else if (n5 < n) {
                n9 = n;
                n7 = TrendChartView.this.diaryPaint.getStrokeWidth();
            }
            else {
                n9 = n5;
            }
            // The colour is set on the shared diaryPaint, so a colorIndex outside 0 to 4 keeps the
            // colour the previous bar left.
            switch (n3) {
                case 0: {
                    TrendChartView.this.diaryPaint.setColor(this.getResources().getColor(R.color.diary_rect));
                    break;
                }
                case 1: {
                    TrendChartView.this.diaryPaint.setColor(this.getResources().getColor(R.color.diary_rect2));
                    break;
                }
                case 2: {
                    TrendChartView.this.diaryPaint.setColor(this.getResources().getColor(R.color.diary_rect3));
                    break;
                }
                case 3: {
                    TrendChartView.this.diaryPaint.setColor(this.getResources().getColor(R.color.diary_rect4));
                    break;
                }
                case 4: {
                    TrendChartView.this.diaryPaint.setColor(this.getResources().getColor(R.color.diary_rect5));
                    break;
                }
            }
            canvas.drawRect(n9, n6, n7, n8, TrendChartView.this.diaryPaint);
        }
    }
    
    /**
     * Runs the listener for message 1 only; other messages and a null listener do nothing.
     */
    public static class DelayHandler extends Handler
    {
        public OnDelayThreadListener listener;
        
        public DelayHandler(final OnDelayThreadListener listener) {
            this.listener = listener;
        }
        
        @Override
        public void handleMessage(final Message message) {
            if (message != null && message.what == 1) {
                final OnDelayThreadListener current = this.listener;
                if (current != null) {
                    current.onDelayFinished();
                }
            }
        }
    }
    
    /**
     * One-shot 200 ms timer; cancelled is set by stopDelayThread or on interruption and is checked
     * once, after the sleep.
     */
    public class DelayThread extends Thread
    {
        public boolean cancelled;
        
        DelayThread() {
        }
        
        @Override
        public void run() {
            try {
                Thread.sleep(200L);
                if (!this.cancelled) {
                    TrendChartView.this.delayHandler.sendEmptyMessage(1);
                }
            }
            catch (InterruptedException ex) {
                this.cancelled = true;
            }
        }
    }
    
    /**
     * Callback fired through DelayHandler when the 200 ms delay ends without being cancelled.
     */
    public interface OnDelayThreadListener
    {
        void onDelayFinished();
    }
    
    /**
     * Draws the polyline for one meal slot from the matching point list; in diary mode every line
     * view draws recordPoints instead, and drawTrendLines paints it with acPaint.
     */
    public class TrendLineView extends View
    {
        public MealSlot lineType;
        
        public TrendLineView(final Context context, final MealSlot lineType) {
            super(context);
            this.lineType = lineType;
        }
        
        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            final int left = this.getLeft();
            final int top = this.getTop();
            List<PointF> list;
            MealSlot mealSlot;
            if (!TrendChartView.this.diaryMode) {
                switch (this.lineType.ordinal()) {
                    case 0: {
                        list = TrendChartView.this.acPoints;
                        break;
                    }
                    case 1: {
                        list = TrendChartView.this.pcPoints;
                        break;
                    }
                    case 2: {
                        list = TrendChartView.this.amPoints;
                        break;
                    }
                    case 3: {
                        list = TrendChartView.this.pmPoints;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                mealSlot = this.lineType;
            }
            else {
                list = TrendChartView.this.recordPoints;
                mealSlot = null;
            }
            drawTrendLines(TrendChartView.this, canvas, left, top, list, mealSlot);
        }
    }
    
    /**
     * Draws a line for each y label with four fainter lines between labelled rows, then column
     * lines from chartLeft every columnWidth with inner lines between them, and in trend mode the
     * date labels.
     */
    public class GridView extends View
    {
        public GridView(final Context context) {
            super(context);
        }
        
        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            final TrendChartView chart = TrendChartView.this;
            final boolean fullWidth = !chart.standardDayMode && !chart.diaryMode;
            // Horizontal lines span the full view in trend mode, so they run across the whole
            // scrolled width; in the other modes they stop at chartLeft and chartRight.
            final int length = chart.yLabels.length;
            for (int i = 0; i < length; ++i) {
                final float y = i * chart.rowHeight + chart.chartTop;
                float n2;
                float n3;
                if (fullWidth) {
                    n2 = this.getLeft();
                    n3 = this.getRight();
                }
                else {
                    n2 = chart.chartLeft;
                    n3 = chart.chartRight;
                }
                canvas.drawLine(n2, y, n3, y, chart.gridPaint);
                if (i < chart.yLabels.length - 1) {
                    // four fainter lines between two labelled rows
                    final float n4 = ((i + 1) * chart.rowHeight + chart.chartTop - y) / 5.0f;
                    for (int j = 1; j <= 4; ++j) {
                        final float innerY = j * n4 + y;
                        float n5;
                        float n6;
                        if (fullWidth) {
                            n5 = this.getLeft();
                            n6 = this.getRight();
                        }
                        else {
                            n5 = chart.chartLeft;
                            n6 = chart.chartRight;
                        }
                        canvas.drawLine(n5, innerY, n6, innerY, chart.innerGridPaint);
                    }
                }
            }
            final int innerInterval = innerIntervalOf(chart);
            float watchIntervalX = 0.0f;
            int column = 0;
            // The test runs before the next x is computed, so one column line past chartRight is
            // also drawn, with its inner lines to the right.
            while (watchIntervalX <= chart.chartRight) {
                watchIntervalX = chart.chartLeft + column * chart.columnWidth;
                canvas.drawLine(watchIntervalX, chart.chartTop, watchIntervalX, chart.chartBottom, chart.gridPaint);
                final int n7 = innerInterval - 1;
                final float n8 = fullWidth ? chart.innerGridWidth : chart.hourInnerGridWidth;
                for (int k = 1; k <= n7; ++k) {
                    final float innerX = k * n8 + watchIntervalX;
                    canvas.drawLine(innerX, chart.chartTop, innerX, chart.chartBottom, chart.innerGridPaint);
                }
                // In trend mode inner lines continue left of the first column until one falls left
                // of chartLeft; in the other modes the left edge gets a full grid line.
                if (watchIntervalX == chart.chartLeft) {
                    if (fullWidth) {
                        int l = 0;
                        float n12 = watchIntervalX;
                        while (n12 >= chart.chartLeft) {
                            ++l;
                            n12 = watchIntervalX - l * n8;
                            canvas.drawLine(n12, chart.chartTop, n12, chart.chartBottom, chart.innerGridPaint);
                        }
                    }
                    if (!fullWidth) {
                        canvas.drawLine(chart.chartLeft, chart.chartTop, chart.chartLeft, chart.chartBottom, chart.gridPaint);
                    }
                }
                else if (watchIntervalX == chart.chartRight) {
                    // This right-hand counterpart runs only when a column line lands exactly on
                    // chartRight; in the other modes the edge line is drawn one stroke width
                    // inside chartRight.
                    if (fullWidth) {
                        int l = 0;
                        float n13 = watchIntervalX;
                        while (n13 <= chart.chartRight) {
                            ++l;
                            n13 = l * n8 + watchIntervalX;
                            canvas.drawLine(n13, chart.chartTop, n13, chart.chartBottom, chart.innerGridPaint);
                        }
                    }
                    if (!fullWidth) {
                        final float rightX = chart.chartRight - chart.gridPaint.getStrokeWidth();
                        canvas.drawLine(rightX, chart.chartTop, rightX, chart.chartBottom, chart.gridPaint);
                    }
                }
                ++column;
            }
            if (!fullWidth) {
                return;
            }
            // Labels start at endCalendar on chartRight and step back one column and daysPerColumn
            // days at a time, so with two days per column they read end, end minus two days, minus
            // four and so on. labelCalendar is reset here so every redraw starts from endCalendar.
            chart.labelCalendar.setTime(chart.endCalendar.getTime());
            int dateIndex = 0;
            float n15 = chart.chartRight;
            while (n15 >= chart.chartLeft) {
                n15 = chart.chartRight - dateIndex * chart.columnWidth;
                String shortDate;
                if (!this.isInEditMode()) {
                    shortDate = DateUtils.formatShortDate(this.getContext(), chart.labelCalendar.getTime());
                }
                else {
                    shortDate = "01/01";
                }
                canvas.drawText(shortDate, n15, chart.dateLabelY, chart.dateTextPaint);
                chart.labelCalendar.add(Calendar.DATE, -chart.daysPerColumn);
                ++dateIndex;
            }
        }
    }
    
    /**
     * In standard-day mode, draws the line through the records of the day named by selectedDay
     * using the x and y stored on each TrendPoint and acPaint; nothing is drawn while selectedDay
     * is empty.
     */
    public class StandardDayClickView extends View
    {
        public StandardDayClickView(final Context context) {
            super(context);
        }
        
        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            if (!TextUtils.isEmpty(TrendChartView.this.selectedDay)) {
                final int left = this.getLeft();
                final int top = this.getTop();
                final List<TrendPoint> list = TrendChartView.this.filterRecords.get(Long.valueOf(TrendChartView.this.selectedDay));
                // Lists under two records draw nothing; otherwise each record joins the next.
                final int n = list.size() - 2;
                for (int size = list.size(), i = 0; i < size; ++i) {
                    if (size >= 2 && i <= n) {
                        canvas.drawLine(list.get(i).x - left, list.get(i).y - top, list.get(i + 1).x - left, list.get(i + 1).y - top, TrendChartView.this.acPaint);
                    }
                }
            }
        }
    }
    
    /**
     * Draws a dot of trendPointRadius for every point in recordPoints. Each dot gets its own copy
     * of acPaint, so the shared paint is not recoloured; only in trend mode is the colour switched
     * to the record's slot paint.
     */
    public class TrendPointView extends View
    {
        public TrendPointView(final Context context) {
            super(context);
        }
        
        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            final int left = this.getLeft();
            final int top = this.getTop();
            for (final PointF pointF : TrendChartView.this.recordPoints) {
                final Paint paint = new Paint(TrendChartView.this.acPaint);
                if (!TrendChartView.this.diaryMode && !TrendChartView.this.standardDayMode) {
                    // The meal period is taken from the slot list that holds the same visible
                    // point.
                    switch (TrendChartView.this.slotOrdinalOf(pointF)) {
                        case 0: {
                            paint.setColor(TrendChartView.this.acPaint.getColor());
                            break;
                        }
                        case 1: {
                            paint.setColor(TrendChartView.this.pcPaint.getColor());
                            break;
                        }
                        case 2: {
                            paint.setColor(TrendChartView.this.amPaint.getColor());
                            break;
                        }
                        case 3: {
                            paint.setColor(TrendChartView.this.pmPaint.getColor());
                            break;
                        }
                    }
                }
                canvas.drawCircle(pointF.x - left, pointF.y - top, TrendChartView.this.trendPointRadius, paint);
            }
        }
    }
    
    /**
     * Normal hides the view line; any other state shows it while cursorX is above 0. updateCursor
     * treats Visible and Moving as shown, and playFadeAnimation fades only from Visible.
     */
    public enum ViewLineState
    {
        Normal, 
        Visible, 
        Moving, 
        MouseUp;
    }
    
    /**
     * Draws the cursor line from chartTop down to bottomView's top in diary mode with a bottom
     * view, otherwise to this view's bottom. The selected record is marked with a filled circle of
     * twice the point radius and a one-pixel ring at three times.
     */
    public class ViewLineView extends View
    {
        public ViewLineView(final Context context) {
            super(context);
        }
        
        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            if (TrendChartView.this.viewLineState != ViewLineState.Normal && TrendChartView.this.cursorX > 0.0f) {
                final float x = TrendChartView.this.cursorX;
                final float n2 = TrendChartView.this.chartTop;
                int bottom;
                if (TrendChartView.this.diaryMode && TrendChartView.this.bottomView != null) {
                    bottom = TrendChartView.this.bottomView.getTop();
                }
                else {
                    bottom = this.getBottom();
                }
                canvas.drawLine(x, n2, x, bottom, TrendChartView.this.viewLinePaint);
                if (TrendChartView.this.diaryMode && TrendChartView.this.diaries != null && TrendChartView.this.diaries.size() > 0) {
                    Log.i("TrendChartView", "X:" + TrendChartView.this.cursorX + "\nDiaryX:" + TrendChartView.this.diaries.get(0).pointX);
                }
            }
            if (TrendChartView.this.selectedPointIndex != -1) {
                final int left = this.getLeft();
                final int top = this.getTop();
                final Paint paint = new Paint(TrendChartView.this.selectedPointPaint);
                final PointF pointF = TrendChartView.this.recordPoints.get(TrendChartView.this.selectedPointIndex);
                canvas.drawCircle(pointF.x - left, pointF.y - top, TrendChartView.this.trendPointRadius * 2.0f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.0f);
                canvas.drawCircle(pointF.x - left, pointF.y - top, TrendChartView.this.trendPointRadius * 3.0f, paint);
            }
        }
    }
}
