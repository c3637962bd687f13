/*
 * Fills a table with one week of blood glucose values. A header row holds the year and seven
 * dates, then four rows hold meal or time-of-day slots, where each cell shows up to a fixed number
 * of readings for one day. onResume reads the page position and total page count from the
 * arguments and sizes the cells from screen and text metrics. It then queries each day and slot,
 * and colours each reading by its alert level against the device targets. Tapping a reading opens
 * the record dialog for the id kept in the view's tag, and choosing email on the share button
 * saves the whole layout as an image.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.actionsheet.ShareButton2;

import network.NetworkUtils;
import app.date.DateUtils;
import app.date.UiUtils;
import display.DeviceProfile;
import model.ExportRow;
import unit.GlucoseUnit;
import app.config.MealSlot;
import app.config.ShareTarget;
import model.MedicalRecord;
import app.util.ValueMappers;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogBookWeekFragment extends DbFragment {
    /**
     * position and totalPage come from the pager arguments. cellWidth and cellHeight are pixel
     * sizes computed in onResume and applied to every reading view.
     */
    public int unitType, position, totalPage, cellWidth, cellHeight;
    public TableLayout logbookTable;
    public RelativeLayout rootLayout;
    public ShareButton2 shareButton;

    public ShareButton2.ResultListener shareListener = new ShareButton2.ResultListener() {
        @Override
        public void onResult(ShareButton2 item, ShareTarget shareTarget) {
            // Only the email target saves a screenshot of rootLayout; other targets do nothing
            // here.
            if (shareTarget == ShareTarget.Email) {
                UiUtils.saveViewAsImage(getActivity(), rootLayout, "LogBookScreenShot.png");
            }
        }
    };

    public View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the record id set in onResume. Only slots that held a reading are given
            // this listener and a tag.
            int recordId = (int) view.getTag();
            showMedicalRecordDialog(recordId);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.logbook, container, false);

        logbookTable = (TableLayout) view.findViewById(R.id.logbook);
        rootLayout = (RelativeLayout) view.findViewById(R.id.logbook_root_layout);
        shareButton = (ShareButton2) view.findViewById(R.id.btn_share);
        shareButton.setOnResultListener(shareListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without arguments both values default to 0, which makes the week offset zero and shows
        // the week ending today.
        position = getArguments() != null ? getArguments().getInt("LOGBOOK_POSITION") : 0;
        totalPage = getArguments() != null ? getArguments().getInt("LOGBOOK_TOTAL_PAGE") : 0;
        unitType = NetworkUtils.getGlucoseUnit(getActivity());

        String sampleText = getString(R.string.date_format_sample_text);
        Paint p = new Paint();
        p.setTextSize(UiUtils.dimensionToPixels(getActivity(), 12, TypedValue.COMPLEX_UNIT_SP));

        androidx.fragment.app.FragmentActivity myActivity = getActivity();
        // Cell width is the measured width of the sample date text at 12sp, plus 1dp on each side.
        cellWidth = Math.round(p.measureText(sampleText) + UiUtils.dimensionToPixels(myActivity, 1, TypedValue.COMPLEX_UNIT_DIP) * 2);

        Map<String, Integer> screenInfos = UiUtils.getScreenSize(getActivity());
        int screenHeight = screenInfos.get("SCREEN_HEIGHT");
        int titleBarHeight = UiUtils.dp25ToPx(getActivity());
        int paddingHeight = rootLayout.getPaddingTop() + rootLayout.getPaddingBottom();
        RelativeLayout.LayoutParams marginLp = (RelativeLayout.LayoutParams) logbookTable.getLayoutParams();
        int cellBorderHeight = Math.round(UiUtils.dimensionToPixels(getActivity(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
        int bottomBarHeight = UiUtils.dp48ToPx(getActivity());
        int monthDatesTextHeight = Math.round(UiUtils.dimensionToPixels(getActivity(), 20, TypedValue.COMPLEX_UNIT_DIP));
        // The screen height left after the title bar, padding, table margins, 16 half-dp borders,
        // the 20dp month text and the 48dp bottom bar is split into 14 equal cell heights.
        // Example: 1000 px left over gives round(1000 / 14) = 71 px.
        cellHeight = Math.round((screenHeight - titleBarHeight - paddingHeight - marginLp.topMargin
                - marginLp.bottomMargin - cellBorderHeight * 16 - monthDatesTextHeight - bottomBarHeight)
                / 14.0f);

        // The calendar starts on the last day of this page's week, and the date loop below walks
        // it back one day per column.
        Calendar headerCal = createWeekCalendar(totalPage, position);
        TextView monthDatesText = (TextView) ((TableRow) logbookTable.getChildAt(0)).getChildAt(0);
        SimpleDateFormat format = DateUtils.createLocalDateFormat(getActivity(), locale, headerCal.getTime(), false, false);
        StringBuffer sb = new StringBuffer();
        FieldPosition fieldPos = new FieldPosition(DateFormat.YEAR_FIELD);
        // Formatting with a YEAR_FIELD FieldPosition records where the year lands in the localised
        // string, so only that substring is shown above the dates.
        format.format(headerCal.getTime(), sb, fieldPos);
        monthDatesText.setText(sb.substring(fieldPos.getBeginIndex(), fieldPos.getEndIndex()));

        // Columns run from 7, the calendar's own day, down to 1, six days earlier, so the
        // rightmost column is the latest day.
        for (int i = 7; i >= 1; i--) {
            TextView dateText = (TextView) ((TableRow) logbookTable.getChildAt(0)).getChildAt(i);
            dateText.setText(DateUtils.formatShortDate(getActivity(), headerCal.getTime()));
            headerCal.add(Calendar.DATE, -1);
        } // end of for loop

        Map<String, Drawable> resourceMap = new HashMap<>();
        Bitmap bitmapBeforeCrop = BitmapFactory.decodeResource(getResources(), R.drawable.week_log_book_red_box);
        // Both alert backgrounds are scaled once to the cell size and reused for every cell:
        // HIGH_BG from the red box, LOW_BG from the yellow box.
        Drawable alertBg = UiUtils.scaleBitmap(getResources(), bitmapBeforeCrop, cellWidth, cellHeight);
        resourceMap.put("HIGH_BG", alertBg);
        bitmapBeforeCrop = BitmapFactory.decodeResource(getResources(), R.drawable.week_log_book_yellow_box);
        alertBg = UiUtils.scaleBitmap(getResources(), bitmapBeforeCrop, cellWidth, cellHeight);
        resourceMap.put("LOW_BG", alertBg);

        // Rows 1 to 4 each pair a meal slot with how many readings one cell of that row shows: 4
        // for AC and PC, 2 for AM and PM.
        for (int i = 1; i <= 4; i++) {
            MealSlot mealSlot;
            int numOfRecords = 0;
            switch (i) {
                case 1:
                    mealSlot = MealSlot.AC;
                    numOfRecords = 4;
                    break;
                case 2:
                    mealSlot = MealSlot.PC;
                    numOfRecords = 4;
                    break;
                case 3:
                    mealSlot = MealSlot.AM;
                    numOfRecords = 2;
                    break;
                case 4:
                    mealSlot = MealSlot.PM;
                    numOfRecords = 2;
                    break;
                default:
                    mealSlot = null;
                    break;
            }

            // A fresh calendar for each row restarts at the week's last day, because the day loop
            // below moves it back seven days.
            Calendar tempCal = createWeekCalendar(totalPage, position);
            for (int k = 7; k >= 1; k--) {
                Date sD = DateUtils.startOfDay(tempCal.getTime());
                Date eD = DateUtils.endOfDay(tempCal.getTime());
                boolean isDemo = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
                // Each query spans one whole day, from its start to its end. The query passes
                // record type 1, the row's reading count, the slot code and the demo flag.
                List<MedicalRecord> records = logRepository.recordDao.searchRecords(String.valueOf(1), DateUtils.startOfDayMillisString(sD), DateUtils.endOfDayMillisString(eD),
                        String.valueOf(numOfRecords), String.valueOf(mealSlot.code), "", isDemo);
                List<ExportRow> reportRecords = new ArrayList<>();
                // The result list is walked from its end, so readings are placed in reverse of the
                // order returned.
                for (int m = records.size() - 1; m >= 0; m--) {
                    MedicalRecord logbook = records.get(m);
                    ExportRow item = new ExportRow();
                    item.id = logbook.id;
                    item.date = new Date(logbook.dateTime);
                    item.value = logbook.value1;
                    item.period = NetworkUtils.toMealSlot((int) logbook.value5);
                    reportRecords.add(item);
                }
                // Padding with nulls lets the loop below size every text view in the cell even on
                // days with fewer readings, leaving those views blank. Example: one AC reading
                // gives one value followed by three nulls.
                if (numOfRecords > reportRecords.size()) {
                    int missing = numOfRecords - reportRecords.size();
                    for (int m = 0; m < missing; m++) {
                        reportRecords.add(null);
                    } // end of for loop
                }

                LinearLayout cellView = (LinearLayout) ((TableRow) logbookTable.getChildAt(i)).getChildAt(k);

                // Targets are read again for each day. A profile with id 0 is passed through
                // normalizeTargets before any alert level is computed from it.
                DeviceProfile deviceProfile = logRepository.getTargets(getActivity());

                if (deviceProfile.id == 0) {
                    chartRepository.normalizeTargets(deviceProfile);
                }
                for (int m = 0; m < reportRecords.size(); m++) {
                    ExportRow item = reportRecords.get(m);
                    TextView glucoseText = (TextView) cellView.getChildAt(m);
                    glucoseText.setHeight(cellHeight);
                    glucoseText.setWidth(cellWidth);
                    if (item != null) {
                        int alert = NetworkUtils.getAlertLevel(item.period, item.value, deviceProfile);
                        String bgResKey = null;
                        // The alert's ordinal picks the look. Ordinal 2 gets the red HIGH_BG box
                        // with white text, 1 keeps the current background with gray text, and 0
                        // gets the yellow LOW_BG box with black text.
                        switch (GlucoseUnit.ordinal(alert)) {
                            case 2:
                                bgResKey = "HIGH_BG";
                                glucoseText.setTextColor(Color.WHITE);
                                break;
                            case 1:
                                bgResKey = null;
                                glucoseText.setTextColor(Color.GRAY);
                                break;
                            case 0:
                                bgResKey = "LOW_BG";
                                glucoseText.setTextColor(Color.BLACK);
                                break;
                            default:
                                bgResKey = "";
                                break;
                        } // end of switch ()
                        // Level 2 is the normal range, whose key is null anyway; the high level (3,
                        // ordinal 2) gets "HIGH_BG". The default case's empty key looks up no
                        // drawable.
                        if (bgResKey != null && !GlucoseUnit.isSame(alert, 2)) {
                            glucoseText.setBackground(resourceMap.get(bgResKey));
                        }
                        glucoseText.setText(NetworkUtils.formatValue(item.value, unitType, getResources()));
                        // The record id is kept as the tag so cellClickListener can open that
                        // record.
                        glucoseText.setTag(item.id);
                        glucoseText.setOnClickListener(cellClickListener);
                    } // end of if ()
                } // end of for loop
                tempCal.add(Calendar.DATE, -1);
            } // end of for loop
            createWeekCalendar(totalPage, position);
        } // end of for loop
    }

    /**
     * Moves today back by whole weeks, (totalPage - position) * 7 days. Example: totalPage 3 and
     * position 1 give 14 days back, while the last page, where position equals totalPage, stays on
     * today. Calendar is lenient by default, so a day of month below 1 rolls back into earlier
     * months.
     */
    public final Calendar createWeekCalendar(int totalPage, int position) {
        Calendar weekCal = Calendar.getInstance();
        weekCal.set(Calendar.DATE, weekCal.get(Calendar.DATE) - (totalPage - position) * 7);
        return weekCal;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The share button is dismissed each time the fragment pauses.
        shareButton.dismiss();
    }
}
