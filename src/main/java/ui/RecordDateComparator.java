package ui;

import java.util.Comparator;
import java.util.Date;

import com.cyrobex.ifora.view.TrendChartView;

/**
 * Orders the trend chart's record dates oldest first (TrendChartView sorts its visible record
 * dates with it before it reads the latest one).
 */
public class RecordDateComparator implements Comparator<Date> {
    public final TrendChartView chartView;

    public RecordDateComparator(TrendChartView chartView) {
        this.chartView = chartView;
    }

    @Override
    public int compare(Date date, Date other) {
        // Natural Date order puts the oldest first; a null date throws NullPointerException.
        return date.compareTo(other);
    }
}
