package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import android.graphics.PointF;

import app.config.PlanScale;
import app.model.TrendPoint;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.view.TrendChartView;
import com.cyrobex.ifora.view.TrendChartYAixsView;

import java.util.List;
import java.util.Map;

/**
 * Page 4 of the data pager: the standard day. The readings of the last 7, 14 or 30 days are laid
 * over one 24-hour axis by their time of day (TrendChartView in its standard-day mode). The scale
 * button cycles 7 → 30 → 14 → 7 days; a tap on a reading draws the line of its day and opens the
 * reading.
 */
public class StandardDayFragment extends DbFragment {
    public TextView titleView;
    public ImageButton scaleButton;
    public TrendChartYAixsView yAxisView;
    public TrendChartView chartView;

    public View.OnClickListener scaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (chartView.getScaleDay()) {
                case Seven:
                    chartView.setScaleDay(PlanScale.Thirdty);
                    titleView.setText(R.string.chart_scale_thirty);
                    break;
                case Thirdty:
                    chartView.setScaleDay(PlanScale.Foruteen);
                    titleView.setText(R.string.chart_scale_fourteen);
                    break;
                default:
                    chartView.setScaleDay(PlanScale.Seven);
                    titleView.setText(R.string.chart_scale_seven);
                    break;
            }
            // The day line of the earlier scale may no longer be among the loaded days.
            chartView.setSelectedLabel(null, "");
        }
    };

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                TrendPoint point = pointAt(event.getX(), event.getY());
                if (point == null) {
                    chartView.setSelectedLabel(null, "");
                } else {
                    chartView.setSelectedLabel(new PointF(point.x, point.y), dayKeyOf(point));
                    showMedicalRecordDialog(point.row.id);
                }
            }
            return true;
        }
    };

    /** The reading drawn within three point radii of (x, y) in the chart, or null. */
    public TrendPoint pointAt(float x, float y) {
        float radius = chartView.getTrendPointRadius() * 3;
        TrendPoint nearest = null;
        float best = Float.MAX_VALUE;
        for (TrendPoint point : chartView.getRecords()) {
            float dx = point.x - chartView.getLeft() - x, dy = point.y - chartView.getTop() - y;
            float distance = (float) Math.hypot(dx, dy);
            if ((point.x != 0 || point.y != 0) && distance <= radius && distance < best) {
                nearest = point;
                best = distance;
            }
        }
        return nearest;
    }

    /** The key of the chart's day group that holds the point, "" when none does. */
    public String dayKeyOf(TrendPoint point) {
        for (Map.Entry<Long, List<TrendPoint>> day : chartView.getFilterRecords().entrySet()) {
            if (day.getValue().contains(point)) {
                return String.valueOf(day.getKey());
            }
        }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.standard_day, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        scaleButton = (ImageButton) view.findViewById(R.id.btn_scale);
        yAxisView = (TrendChartYAixsView) view.findViewById(R.id.trend_chart_y_axix_view);
        chartView = (TrendChartView) view.findViewById(R.id.chart_view);
        titleView.setText(R.string.chart_scale_seven);
        scaleButton.setOnClickListener(scaleClickListener);
        chartView.setOnTouchListener(touchListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        yAxisView.setYLabels(chartView.getYLabels());
    }
}
