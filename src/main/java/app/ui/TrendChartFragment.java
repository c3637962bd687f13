/*
 * Hosts a horizontally scrollable trend chart with a long-press view line that can be dragged
 * across points to pick a record. Touches on the scroll view and on the view-line overlay share
 * one listener. A press starts the chart's delay thread, whose completion shows the line, and
 * later moves drag it while the state is Moving. Releasing leaves the line in MouseUp, and the
 * click that follows opens the record under lastTouchX. The scale button cycles the day span and
 * recentres on the date nearest the visible middle, and four toggles show or hide the trend lines.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.config.PlanScale;
import app.config.ShareTarget;
import app.date.UiUtils;
import app.model.TrendPoint;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.view.TrendChartView;
import com.cyrobex.ifora.view.TrendChartYAixsView;
import com.cyrobex.ifora.widget.actionsheet.ShareButton2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TrendChartFragment extends DbFragment {
    public TextView titleView;
    public ShareButton2 shareButton;
    public ImageButton scaleButton;
    public ImageButton helpButton;
    public HorizontalScrollView scrollView;
    public TrendChartYAixsView yAxisView;
    public TrendChartView chartView;
    public View viewLineView;
    /**
     * Snapshot of chartView's points, refreshed in onResume. indexAtX and the view-line click read
     * it, so it is null until the first resume.
     */
    public List<TrendPoint> records;
    /**
     * Last x seen by the touch listener, in the touched view's coordinates. The delay listener
     * places the line here, and moves measure drag distance from it.
     */
    public float lastTouchX;
    public ToggleButton acToggle;
    public ToggleButton pcToggle;
    public ToggleButton amToggle;
    public ToggleButton pmToggle;

    public View.OnClickListener scaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cycles Foruteen to Seven to Thirdty and back to Foruteen, setting the matching title
            // each time.
            switch (chartView.getScaleDay()){
                case Foruteen:
                    chartView.setScaleDay(PlanScale.Seven);
                    titleView.setText(R.string.chart_scale_seven);
                    break;
                case Seven:
                    chartView.setScaleDay(PlanScale.Thirdty);
                    titleView.setText(R.string.chart_scale_thirty);
                    break;
                case Thirdty:
                    chartView.setScaleDay(PlanScale.Foruteen);
                    titleView.setText(R.string.chart_scale_fourteen);
                    break;
            }

            int scrollX=scrollView.getScrollX();

            // Chart x at the middle of the visible page: with a page width of 600 and scrollX 900,
            // centerX is 1200.
            float centerX=(float)Math.round(chartView.getWidthInOnePage()/2.0F)+(float)scrollX;

            List<Map.Entry<Date,Float>> keys=new ArrayList<Map.Entry<Date,Float>>(chartView.getChartDateXAxisMap().entrySet());

            // Entries are ordered by date so that neighbours in the list are neighbouring dates.
            Collections.sort(keys, new Comparator<Map.Entry<Date,Float>>() {
                public int compare(Map.Entry<Date,Float> o1, Map.Entry<Date,Float> o2) {
                    return (o1.getKey()).compareTo(o2.getKey());
                }
            });


            // Stays at the current time if there are fewer than two entries or no adjacent pair
            // brackets centerX.
            Date centerDate=new Date();

            for(int i=0;i<keys.size()-1;i++)
            {
                float x=keys.get(i).getValue();
                float x2=keys.get(i+1).getValue();
                if(centerX>=x&&centerX<=x2)
                {
                    float gap=Math.abs(centerX-x);
                    float gap2=Math.abs(centerX-x2);
                    // Ties go to the later date: x 100, x2 200 and centerX 150 give equal gaps and
                    // pick entry i+1.
                    if(gap<gap2)
                    {
                        centerDate=keys.get(i).getKey();
                    }else
                    {
                        centerDate=keys.get(i+1).getKey();
                    }
                    break;
                }
            }

            chartView.setCenterDate(centerDate);

            // Resizes the chart to its suggested width for the new scale plus padding, keeping its
            // current height.
            chartView.setLayoutParams(new FrameLayout.LayoutParams(chartView.getPaddingLeft()+chartView.getPaddingRight()+chartView.getSuggestedMinimumWidth(), chartView.getHeight()));
            scrollView.post(new Runnable() {     // update scrollView as per delayed.
                @Override
                public void run() {
                    // Reads the target scroll position only when the posted task runs on a later
                    // turn of the UI thread, not inside this click.
                    int scrollToX = Math.round(chartView.getScrollToX());
                    scrollView.smoothScrollTo(scrollToX, 0);
                }
            });

        }
    };

    public TrendChartView.OnDelayThreadListener viewLineListener = new TrendChartView.OnDelayThreadListener() {
        @Override
        public void onDelayFinished() {
            // Runs once the press delay ends, and acts only from Normal, so a line that is already
            // shown is left alone.
            if (chartView.getViewLineState() == TrendChartView.ViewLineState.Normal) {// Normal mode
                chartView.setViewLineState(TrendChartView.ViewLineState.Visible);// show ViewLine
                // Index arguments of -1 mean no point is selected yet.
                chartView.updateCursor(lastTouchX, lastTouchX, -1, -1);
                chartView.playFadeAnimation();
                // Only a press that landed near the new cursor becomes a drag. The parent is told
                // not to intercept, so the scroll view stops taking the following moves.
                if (chartView.getViewLineState() != TrendChartView.ViewLineState.Normal && chartView.isNearCursor(lastTouchX)) {
                    viewLineView.getParent().requestDisallowInterceptTouchEvent(true);
                    chartView.setViewLineState(TrendChartView.ViewLineState.Moving);// update ViewLine state
                }
            }
        }
    };

    public View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same tag that onStop passes when it dismisses the help dialog.
            HelpDialogFragment dialog = HelpDialogFragment.newInstance(R.layout.help_trend_chart2);
            dialog.show(getFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false for every event, so the touched view still does its own scrolling and
            // click handling; the view-line click listener depends on that.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starts the long-press timer only if one is not already running.
                    lastTouchX = event.getX();
                    if (!chartView.isDelayThreadAlive()) {
                        chartView.startDelayThread(); // wait for mousePress time interval
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger cancels a pending long press.
                    if (chartView.isDelayThreadAlive()) {
                        chartView.stopDelayThread();
                    }
                    if (chartView.getViewLineState() == TrendChartView.ViewLineState.Normal) {
                        break;
                        // Normal mode
                    }
                    // Hands interception back to the parent and parks the line in MouseUp, which
                    // the view-line click listener then turns into a record dialog.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    chartView.setViewLineState(TrendChartView.ViewLineState.MouseUp);// update ViewLine state
                    chartView.updateCursor(0, 0, -1, -1);
                    chartView.invalidate();// redraw only View Line
                    lastTouchX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float touchX = event.getX();
                    // A drift of more than 10 px while the timer runs cancels the long press and
                    // ends handling of this event; for example, a press at 300 moved to 312
                    // cancels. Once the timer has stopped, moves fall through.
                    if (Math.abs(lastTouchX - touchX) > 10) {
                        if (chartView.isDelayThreadAlive()) {
                            chartView.stopDelayThread();
                            break;
                        }
                    }
                    // Scrolling the chart itself returns any shown line and cursor to Normal.
                    if (v.getId() == scrollView.getId()) {
                        if (chartView.getViewLineState() != TrendChartView.ViewLineState.Normal) {
                            chartView.setViewLineState(TrendChartView.ViewLineState.Normal);// view line view and cursor disappear
                            chartView.updateCursor(0, 0, -1, -1);
                            chartView.invalidate();
                        }
                    }
                    // Only the Moving state drags the cursor.
                    if (chartView.getViewLineState() != TrendChartView.ViewLineState.Moving) {
                        break;
                    }
                    int index = indexAtX(event.getX());
                    chartView.updateCursor(event.getX(), lastTouchX, index, -1);
                    // The edge band width comes from resources. A rightward drag inside the band
                    // before scrollView.getRight(), or a leftward drag within that distance of the
                    // left edge, scrolls by the distance moved since the last event; for example,
                    // 312 after 300 scrolls 12 px.
                    int scrollViewWidth = getContext().getResources().getInteger(R.integer.trend_chart_auto_scroll_width);
                    if (event.getX() > lastTouchX) {
                        if (event.getRawX() > scrollView.getRight() - scrollViewWidth) scrollView.smoothScrollBy((int) Math.abs(event.getX() - lastTouchX), 0);
                    } else if (event.getRawX() < scrollViewWidth) {
                        scrollView.smoothScrollBy((int) -Math.abs(event.getX() - lastTouchX), 0);
                    }
                    lastTouchX = event.getX();
                    break;
            }
            return false;
        }
    };

    public View.OnClickListener viewLineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only after a drag has released the line. The state is reset to Normal first, so
            // it is cleared even when no point is hit.
            if (chartView.getViewLineState() == TrendChartView.ViewLineState.MouseUp) {// pop up record window
                chartView.setViewLineState(TrendChartView.ViewLineState.Normal);// disappear
                int index = indexAtX(lastTouchX);
                if (index == -1) return;
                TrendPoint point = records.get(index);
                showMedicalRecordDialog(point.row.id);
            }
        }
    };

    /**
     * Returns the index of the first record whose x, shifted into viewLineView's coordinates, lies
     * within the point radius of tx, or -1 if none does. Example: x 250, left 50 and radius 8
     * match any tx from 192 to 208.
     */
    private int indexAtX(float tx) {
        float pointRadius = chartView.getTrendPointRadius();
        for(TrendPoint point : records) {
            float px = point.x - viewLineView.getLeft();
            if(tx >= px - pointRadius && tx <= px + pointRadius) {
                return records.indexOf(point);
            }
        }
        return -1;
    }

    public ShareButton2.ShareResultListener shareResultListener = new ShareButton2.ShareResultListener() {
        @Override
        public void onResult(final ShareButton2 shareButton, final ShareTarget select) {
            if (select == ShareTarget.Facebook) {
            }
            else if (select == ShareTarget.Email) {
                // Only the Email choice acts here, passing the chart view to
                // UiUtils.saveViewAsImage with the file name TrendChartScreenShot.png.
                UiUtils.saveViewAsImage(getContext(), chartView, "TrendChartScreenShot.png");
            }
        };
    };

    public CompoundButton.OnCheckedChangeListener toggleCheckListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
            // One listener serves all four toggles and dispatches on the view id. Each case sets
            // its trend line to VISIBLE or INVISIBLE and swaps the toggle between its on and off
            // background.
            switch(v.getId()) {
                case R.id.slot_ac:
                    if(isChecked) {
                        chartView.setACTrendLineViewVisibility(View.VISIBLE);
                        acToggle.setBackgroundResource(R.drawable.data_trend_button_ac_on);
                    }
                    else
                    {
                        chartView.setACTrendLineViewVisibility(View.INVISIBLE);
                        acToggle.setBackgroundResource(R.drawable.data_trend_button_ac_off);
                    }
                    break;
                case R.id.slot_pc:
                    if(isChecked) {
                        chartView.setPCTrendLineViewVisibility(View.VISIBLE);
                        pcToggle.setBackgroundResource(R.drawable.data_trend_button_pc_on);
                    }
                    else
                    {
                        chartView.setPCTrendLineViewVisibility(View.INVISIBLE);
                        pcToggle.setBackgroundResource(R.drawable.data_trend_button_pc_off);
                    }
                    break;
                case R.id.slot_am:
                    if(isChecked) {
                        chartView.setAMTrendLineViewVisibility(View.VISIBLE);
                        amToggle.setBackgroundResource(R.drawable.data_trend_button_night_on);
                    }
                    else
                    {
                        chartView.setAMTrendLineViewVisibility(View.INVISIBLE);
                        amToggle.setBackgroundResource(R.drawable.data_trend_button_night_off);
                    }
                    break;
                case R.id.slot_pm:
                    if(isChecked) {
                        chartView.setPMTrendLineViewVisibility(View.VISIBLE);
                        pmToggle.setBackgroundResource(R.drawable.data_trend_button_sleep_on);
                    }
                    else
                    {
                        chartView.setPMTrendLineViewVisibility(View.INVISIBLE);
                        pmToggle.setBackgroundResource(R.drawable.data_trend_button_sleep_off);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View view = inflater.inflate(R.layout.trend_chart, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        shareButton = (ShareButton2) view.findViewById(R.id.btn_share);
        scaleButton = (ImageButton) view.findViewById(R.id.btn_scale);
        helpButton = (ImageButton) view.findViewById(R.id.btn_help);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.trend_chart_horizontal_scorll_view);
        yAxisView = (TrendChartYAixsView) view.findViewById(R.id.trend_chart_y_axix_view);
        chartView = (TrendChartView) view.findViewById(R.id.chart_view);
        view.findViewById(R.id.trend_point_view);
        viewLineView    = view.findViewById(R.id.view_line_view);
        acToggle    = (ToggleButton) view.findViewById(R.id.slot_ac);
        pcToggle    = (ToggleButton) view.findViewById(R.id.slot_pc);
        amToggle    = (ToggleButton) view.findViewById(R.id.slot_am);
        pmToggle    = (ToggleButton) view.findViewById(R.id.slot_pm);

        shareButton.setOnResultListener(shareResultListener);
        scaleButton.setOnClickListener(scaleClickListener);
        helpButton.setOnClickListener(helpClickListener);
        // The scroll view and the view-line overlay share touchListener, and the id check in
        // ACTION_MOVE tells them apart.
        scrollView.setOnTouchListener(touchListener);
        viewLineView.setOnTouchListener(touchListener);
        viewLineView.setOnClickListener(viewLineClickListener);
        // Completion of the delay thread is what turns a long press into a visible view line.
        chartView.setOnDelayThreadListener(viewLineListener);

        acToggle.setOnCheckedChangeListener(toggleCheckListener);
        pcToggle.setOnCheckedChangeListener(toggleCheckListener);
        amToggle.setOnCheckedChangeListener(toggleCheckListener);
        pmToggle.setOnCheckedChangeListener(toggleCheckListener);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the share sheet and the help dialog and stops the delay thread, so no long press
        // fires after the fragment stops.
        shareButton.dismiss();
        UiUtils.dismissFragmentByTag(getFragmentManager(), "FRAGMENT_HELP_DIALOG");
        if (chartView.isDelayThreadAlive()) {
            chartView.stopDelayThread();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so that hit tests use the chart's current points; the Y labels
        // are then copied to the separate axis view.
        records = chartView.getRecords();
        yAxisView.setYLabels(chartView.getYLabels());
    }
}
