/*
 * Shows one stored measurement record, chosen by a position argument, as a page with date, time,
 * value, unit label, colour-coded background, slot icon and editable notes. onCreateView loads the
 * target settings, binds the views and attaches the listener fields; onResume then reads the
 * position and unit, and refreshViews fills every view from logRepository while setting recordId.
 * The notes field saves itself through focusListener when focus changes with edited text, and
 * onPause, the help button, the IME back key and keyboard state -2 all clear focus to set off that
 * save. Picking a slot on the wheel button writes the new slot to the record, redraws the page and
 * tells the enclosing list pager to reload.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.view.KeyboardAwareRelativeLayout;
import com.cyrobex.ifora.widget.actionsheet.ShareButton2;
import com.cyrobex.ifora.widget.actionsheet.TimeSlotWheelButton;
import com.cyrobex.ifora.widget.edittext.LinedEditText;
import com.cyrobex.ifora.widget.wheel.WheelView;

import app.date.DateUtils;
import app.date.UiUtils;
import app.db.BaseTableDao;
import network.NetworkUtils;
import math.MathUtils;
import display.DeviceProfile;
import model.ExportRow;
import model.MedicalRecord;
import app.config.ShareTarget;
import unit.GlucoseUnit;
import app.util.ValueMappers;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The logRepository, chartRepository and locale used throughout are not declared here and come
 * from DbFragment; the public fields below are state shared between the lifecycle methods and the
 * anonymous listeners.
 */
public class RecordFragment extends DbFragment {

    public TextView dateText;
    public TextView timeText;
    public TextView valueText;
    public TextView unitText;
    public ImageView slotImage;
    public ImageView backgroundView;
    public ImageView leftArrow;
    public ImageView rightArrow;
    public KeyboardAwareRelativeLayout rootLayout;
    public LinedEditText notesEdit;
    public ShareButton2 shareButton;
    public ImageButton helpButton;
    public TimeSlotWheelButton slotButton;
    /**
     * Index of the shown record; each lookup passes it with the demo flag to getLatestRecord, so
     * every listener re-reads the same record rather than holding one.
     */
    public int position;
    /**
     * Id of the shown record, set only in refreshViews; focusListener keys note rows by it, so it
     * must be set before the notes field can take focus.
     */
    public int recordId;
    /**
     * Unit code read in onResume; formatValue turns 1 into whole-number mg/dL text and 2 into
     * one-decimal mmol/L text.
     */
    public int glucoseUnit;
    /**
     * Notes text as last loaded or saved; focusListener compares the field against it to decide
     * whether to write, so it must never be null.
     */
    public String notes;
    /**
     * Target values that getAlertLevel uses to choose the colour scheme in refreshViews and
     * showSlotIcon.
     */
    public DeviceProfile settings;

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        // Loaded before any view is bound because refreshViews and showSlotIcon both read
        // settings.
        settings = logRepository.getTargets(getActivity());
        // Settings with an id of 0 are handed to normalizeTargets before use.
        if (settings.id == 0) {
            getActivity();
            chartRepository.normalizeTargets(settings);
        }
        View view = layoutinflater.inflate(R.layout.record, viewgroup, false);
        rootLayout = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        backgroundView = (ImageView) view.findViewById(R.id.record_background);
        leftArrow = (ImageView) view.findViewById(R.id.img_left_arrow);
        rightArrow = (ImageView) view.findViewById(R.id.img_right_arrow);
        dateText = (TextView) view.findViewById(R.id.tv_record_date);
        timeText = (TextView) view.findViewById(R.id.tv_record_time);
        valueText = (TextView) view.findViewById(R.id.tv_record_value);
        unitText = (TextView) view.findViewById(R.id.tv_record_unit);
        slotImage = (ImageView) view.findViewById(R.id.img_record_slot);
        shareButton = (ShareButton2) view.findViewById(R.id.btn_share);
        helpButton = (ImageButton) view.findViewById(R.id.btn_help);
        notesEdit = (LinedEditText) view.findViewById(R.id.lv_notes);
        slotButton = (TimeSlotWheelButton) view.findViewById(R.id.btn_time_segment);
        // Each listener is a field initialised with the instance, so it exists by the time
        // onCreateView wires it.
        rootLayout.setOnKeyboardStateChangedListener(keyboardListener);
        shareButton.setOnResultListener(shareListener);
        helpButton.setOnClickListener(helpClickListener);
        notesEdit.setOnFocusChangeListener(focusListener);
        notesEdit.setOnEditTextImeBackListener(imeListener);
        slotButton.setOnResultListener(slotListener);
        // This layout listener removes itself once the tab host has a height, so its sizing and
        // permission step run once per view.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Gives focusListener a non-null baseline until refreshViews loads the stored notes.
        notes = "";
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            Bundle args = getArguments();
            int defaultPosition = 1;
            if (args != null) {
                // With arguments present but no RECORD_POSITION key, Bundle.getInt returns 0; only
                // missing arguments fall back to 1.
                defaultPosition = args.getInt("RECORD_POSITION");
            }
            position = defaultPosition;
            glucoseUnit = NetworkUtils.getGlucoseUnit(getActivity());
            // refreshViews must run first, since it sets recordId and the notes baseline that
            // later listeners depend on.
            refreshViews();
            // Hands the record at this position to slotButton so the wheel has a record to work
            // on.
            bindSlot();
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        } catch (final Exception ex) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The wheel dialog exists only after the slot button has opened it.
        if (slotButton.dialog != null) {
            slotButton.dialog.dismiss();
        }
        // If the notes field had focus, clearing it runs focusListener, so pending edits are
        // stored before the page pauses.
        notesEdit.clearFocus();
        shareButton.dismiss();
        // Closes dialogs shown under these tags, such as the help dialog opened by
        // helpClickListener.
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
    }

    /**
     * Resolves position to an ExportRow, then to the full MedicalRecord by its id, honouring the
     * DEMO_MODE preference.
     */
    public final void bindSlot() {
        boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
        ExportRow record = logRepository.getLatestRecord(position, demoMode);
        final MedicalRecord medicalRecord = logRepository.getRecord(record.id, demoMode);
        slotButton.setMedicalRecord(medicalRecord);
    }

    /**
     * Only the Email target acts: it saves an image of rootLayout as SingleRecord.png through
     * UiUtils.
     */
    public ShareButton2.ShareResultListener shareListener = new ShareButton2.ShareResultListener() {
        @Override
        public void onResult(ShareButton2 view, ShareTarget target) {
            if (target == ShareTarget.Facebook) {

            } else if (target == ShareTarget.Email) {
                UiUtils.saveViewAsImage(getActivity(), RecordFragment.this.rootLayout,
                        "SingleRecord.png");
            }
        }
    };
    public View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The help dialog is shown under the tag that onPause dismisses; clearing notes focus
            // afterwards saves any edit in progress.
            int contentId = R.layout.help_data2;
            HelpDialogFragment.newInstance(contentId).show(getChildFragmentManager(),
                    "FRAGMENT_HELP_DIALOG");
            notesEdit.clearFocus();
        }
    };
    /**
     * Runs on both focus gain and loss; the keyboard is hidden only on loss, but the save check
     * runs either way.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean flag) {
            if (!flag) {
                UiUtils.toggleKeyboard(getActivity(), notesEdit, 4);
            }
            boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
            // Saves only when the text differs from notes; e.g. notes "a" edited to "ab" deletes
            // the stored rows for recordId, inserts one row with content "ab", and sets notes to
            // "ab".
            if (!notes.equals(notesEdit.getText().toString())) {
                // Existing rows are deleted first, so each record keeps at most the one note row
                // written here.
                if (logRepository.countNotes(recordId, demoMode) > 0) {
                    // remove the notes already stored for this record
                    BaseTableDao noteDao = logRepository.noteDao;
                    String id = String.valueOf(recordId);
                    HashMap where = new HashMap<>();
                    // String.valueOf of an int is never empty, so this check always passes.
                    if (!TextUtils.isEmpty(id)) {
                        where.put("medical_record_id", id);
                        noteDao.deleteWhere(where);
                    }
                }
                notes = notesEdit.getText().toString();
                HashMap values = new HashMap<>();
                values.put("medical_record_id", recordId);
                // Note rows written here always carry category 5 and the demo flag as 1 or 0.
                values.put("category", 5);
                values.put("content", notes);
                values.put("isdemo", demoMode ? 1 : 0);
                logRepository.noteDao.insertRow(values);
                final MedicalRecord medicalRecord = logRepository.getRecord(recordId, demoMode);

                // A record in status 1 moves to status 2 after its note changes; records in other
                // statuses keep theirs.
                if (medicalRecord.recStatus == 1) {
                    medicalRecord.recStatus = 2;
                    HashMap statusValues = new HashMap<>();
                    statusValues.put("rec_status", medicalRecord.recStatus);
                    HashMap statusWhere = new HashMap<>();
                    statusWhere.put("_id", String.valueOf(medicalRecord.id));
                    logRepository.recordDao.updateRows(statusValues, statusWhere);
                }
            }

        }
    };

    public LinedEditText.ImeBackListener imeListener = new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText editText, String s) {
            // Clearing focus here runs focusListener, which saves the notes.
            notesEdit.clearFocus();
        }
    };
    /** The slot listener as TimeSlotWheelButton reads it: this page (outer) and the pick under both names. */
    public abstract class SlotSelection implements TimeSlotWheelButton.SelectionListener {
        /**
         * Points at the enclosing fragment for code that holds only the listener.
         */
        public RecordFragment outer = RecordFragment.this;

        public abstract void onSelected(WheelView wheel, int slot);

        /**
         * The wheel calls this; it forwards to onSelected, which each subclass supplies.
         */
        public void onSlotSelected(WheelView wheel, int slot) {
            onSelected(wheel, slot);
        }

        /**
         * Scrolling alone changes nothing; only a finished pick reaches onSelected.
         */
        public void onSlotScrolled(int slot) {
        }
    }

    public TimeSlotWheelButton.SelectionListener slotListener = new SlotSelection() {
        public void onSelected(WheelView wheel, int slot) {
            slotImage.clearAnimation();
            boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
            ExportRow record = logRepository.getLatestRecord(position, demoMode);
            MedicalRecord medicalRecord = logRepository.getRecord(record.id, demoMode);
            // A null wheel or slot -1 means no pick: the icon is redrawn from the stored slot, or
            // from resolveSlot when the stored slot is 0, without writing anything.
            if (wheel == null || slot == -1) {
                int viewSlot = medicalRecord.measureSlot;
                if (viewSlot == 0) {
                    viewSlot = ValueMappers.normalizeLevel(
                            NetworkUtils.resolveSlot(medicalRecord, getActivity()));
                }
                showSlotIcon(viewSlot - 2);
                return;
            }
            // Stored slots are offset by 2 from wheel indices, so stored 5 matches wheel index 3.
            int currentSlot = medicalRecord.measureSlot - 2;
            if (slot != currentSlot) {
                // Wheel indices 0 to 5 alternate value5 between 1 for even and 2 for odd; from 6
                // on value5 is 3 plus the excess. E.g. index 3 gives value5 2 and measureSlot 5;
                // index 7 gives value5 4 and measureSlot 9.
                medicalRecord.value5 = (slot < 6 ? 1 + slot % 2 : 3 + (slot - 6));
                medicalRecord.measureSlot = slot + 2;
                HashMap timeValues = new HashMap<>();
                timeValues.put("value_5", medicalRecord.value5);
                timeValues.put("rec_status", medicalRecord.recStatus);
                HashMap timeWhere = new HashMap<>();
                timeWhere.put("_id", String.valueOf(medicalRecord.id));
                // value_5 and measure_slot are written in two updates on the same _id, each
                // rewriting rec_status unchanged.
                logRepository.recordDao.updateRows(timeValues, timeWhere);
                HashMap slotValues = new HashMap<>();
                slotValues.put("measure_slot", medicalRecord.measureSlot);
                slotValues.put("rec_status", medicalRecord.recStatus);
                HashMap slotWhere = new HashMap<>();
                slotWhere.put("_id", String.valueOf(medicalRecord.id));
                logRepository.recordDao.updateRows(slotValues, slotWhere);
                logRepository.getRecord(record.id, demoMode);
                // Redraws value, colours, icon and notes from the updated row.
                refreshViews();
                // The enclosing DataFragment is taken from two levels up; if present, its record
                // list fragment is found under the tag switcherTag builds for the data pager with
                // 1.
                DataFragment dataFragment = (DataFragment) getParentFragment().getParentFragment();
                if (null != dataFragment) {
                    String switchTag = dataFragment.switcherTag(dataFragment.dataPager.getId(),
                            1L);
                    RecordListFragment fragment = ((RecordListFragment) dataFragment.getChildFragmentManager().findFragmentByTag(switchTag));
                    if (null != fragment) {
                        androidx.viewpager.widget.PagerAdapter adapter = fragment.adapter;
                        if (null != adapter) {
                            // tell the list pager that its data changed
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        // Maps a wheel index to an icon: 0, 2 and 4 to ac, 1, 3 and 5 to pc, 6 to night and 7 to
        // sleep. Alert ordinal 0 picks the black set, 1 and 2 the white set; any other index or
        // ordinal leaves the image as it was.
        public void showSlotIcon(int slot) {
            boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
            ExportRow record = logRepository.getLatestRecord(position, demoMode);
            logRepository.getRecord(record.id, demoMode);
            int color = NetworkUtils.getAlertLevel(record.period, record.value, settings);
            switch (GlucoseUnit.ordinal(color)) {
                case 0:
                    switch (slot) {
                        case 0:
                        case 2:
                        case 4:
                            slotImage.setImageResource(R.drawable.ac_black);
                            break;
                        case 1:
                        case 3:
                        case 5:
                            slotImage.setImageResource(R.drawable.pc_black);
                            break;
                        case 6:
                            slotImage.setImageResource(R.drawable.night_black);
                            break;
                        case 7:
                            slotImage.setImageResource(R.drawable.sleep_black_01);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                case 2:
                    switch (slot) {
                        case 0:
                        case 2:
                        case 4:
                            slotImage.setImageResource(R.drawable.ac_white);
                            break;
                        case 1:
                        case 3:
                        case 5:
                            slotImage.setImageResource(R.drawable.pc_white);
                            break;
                        case 6:
                            slotImage.setImageResource(R.drawable.night_white);
                            break;
                        case 7:
                            slotImage.setImageResource(R.drawable.sleep_white_01);
                            break;
                        default:
                            break;
                    }
                    break;

            }
        }
    };
    public KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        public void onKeyboardStateChanged(int i) {
            // Only state -2 clears focus, which runs focusListener and saves the notes.
            if (i == -2) {
                notesEdit.clearFocus();
            }
        }
    };

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            TDLinkActivity activity = (TDLinkActivity) getActivity();
            if (activity != null) {
                TabHost tabHost = activity.tabHost;
                if (tabHost != null && backgroundView != null && tabHost.getHeight() > 0) {
                    RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
                    // Sizes the background to a quarter of the tab host, e.g. 800 px tall gives
                    // 200 px.
                    layoutparams.height = tabHost.getHeight() / 4;
                    backgroundView.setLayoutParams(layoutparams);
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                    // Runs the permission check only while exitCode is 0; storing 1 or 2 stops it
                    // from running again.
                    if (activity.exitCode == 0) {
                        byte byte0;
                        if (!activity.hasLocationAndStoragePermissions()) {
                            byte0 = 1;
                        } else {
                            byte0 = 2;
                        }
                        activity.exitCode = byte0;
                        if (byte0 == 1) {
                            activity.requestLocationPermission();
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * With flag set, values above 600 give the high text and values below 20 the low text,
     * returned with no unit; 600 and 20 themselves are formatted. Otherwise i selects the format,
     * and flag1 appends the unit label after a space.
     */
    public static String formatValue(Context context, int i, double d, boolean flag, boolean flag1) {
        StringBuilder buffer;
        String s;
        if (!flag) {
            s = "";
        } else if (d > 600D) {
            s = context.getString(R.string.record_high);
        } else if (d < 20D) {
            s = context.getString(R.string.record_low);
        } else {
            s = "";
        }
        if (!TextUtils.isEmpty(s)) {
            return s;
        }
        // A unit of 0 ends in a NullPointerException from throw null.
        if (i == 0) {
            throw null;
        }
        // Cases are offset by one: i of 1 reaches case 0 and i of 2 reaches case 1; any other i
        // returns the empty string.
        switch (i - 1) {
            default:
                return s;

            case 1:
                // The value is converted with toMmol before one-decimal formatting; mg/dL keeps
                // the raw value with no decimals.
                s = MathUtils.formatNumber(NetworkUtils.toMmol(d), "#0.0");
                if (flag1) {
                    buffer = new StringBuilder();
                    buffer.append(s);
                    buffer.append(" ");
                    buffer.append(context.getResources().getString(R.string.mmol_l));
                    s = buffer.toString();
                }
                break;

            case 0:
                s = MathUtils.formatNumber(d, "###");
                if (flag1) {
                    buffer = new StringBuilder();
                    buffer.append(s);
                    buffer.append(" ");
                    buffer.append(context.getResources().getString(R.string.mg_dl));
                    s = buffer.toString();
                }
                break;
        }
        return s;
    }

    public final void refreshViews() {
        boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
        ExportRow record = logRepository.getLatestRecord(position, demoMode);
        // Sets recordId before anything else reads it; focusListener and the note calls below
        // depend on it.
        recordId = record.id;
        TextView s = dateText;
        FragmentActivity obj = getActivity();
        Locale locale1 = locale;
        Date date = record.date;
        int iconId = 0;
        s.setText(DateUtils.formatDate(obj, locale1, date, false, false));
        timeText.setText(DateUtils.formatTime(getActivity(), record.date));
        // flag1 is false, so the value shows without a unit; unitText carries the unit label set
        // just after.
        valueText.setText(formatValue(getActivity(), glucoseUnit, record.value, true, false));
        // GlucoseUnit.ordinal 0 shows the mg/dL label and 1 the mmol/L label; other results leave
        // unitText unchanged.
        switch (GlucoseUnit.ordinal(glucoseUnit)) {
            default:
                break;

            case 1:
                unitText.setText(R.string.mmol_l);
                break;

            case 0:
                unitText.setText(R.string.mg_dl);
                break;
        }
        int i = NetworkUtils.getAlertLevel(record.period, record.value, settings);
        // Alert ordinal 0 gives a yellow background with black arrows, 1 green and 2 red, both
        // with white arrows.
        switch (GlucoseUnit.ordinal(i)) {
            default:
                break;

            case 0:
                backgroundView.setBackgroundResource(R.drawable.data_slot_yellow);
                leftArrow.setImageResource(R.drawable.data_left_arrow_black);
                rightArrow.setImageResource(R.drawable.data_right_arrow_black);
                break;

            case 1:
                backgroundView.setBackgroundResource(R.drawable.data_slot_green);
                leftArrow.setImageResource(R.drawable.data_left_arrow_white);
                rightArrow.setImageResource(R.drawable.data_right_arrow_white);
                break;

            case 2:
                backgroundView.setBackgroundResource(R.drawable.data_slot_red);
                leftArrow.setImageResource(R.drawable.data_left_arrow_white);
                rightArrow.setImageResource(R.drawable.data_right_arrow_white);
                break;
        }
        MedicalRecord medicalrecord = logRepository.getRecord(record.id, demoMode);
        int suggestedSlot = medicalrecord.measureSlot;
        // A stored slot of 0 is replaced by one derived from the record through resolveSlot and
        // normalizeLevel.
        if (suggestedSlot == 0) {
            suggestedSlot = ValueMappers.normalizeLevel(NetworkUtils.resolveSlot(medicalrecord, getActivity()));
        }
        // Shifts stored slots 2 to 9 onto icon indices 0 to 7, matching showSlotIcon.
        suggestedSlot -= 2;
        // The text colour and icon set follow the background: white on green or red, black on
        // yellow.
        switch (GlucoseUnit.ordinal(i)) {
            default:
                break;

            case 1:
            case 2:
                valueText.setTextColor(Color.WHITE);
                switch (suggestedSlot) {
                    case 0:
                    case 2:
                    case 4:
                        iconId = R.drawable.ac_white;
                        break;
                    case 1:
                    case 3:
                    case 5:
                        iconId = R.drawable.pc_white;
                        break;
                    case 6:
                        iconId = R.drawable.night_white;
                        break;
                    case 7:
                        iconId = R.drawable.sleep_white_01;
                        break;
                    default:
                        break;
                }
                slotImage.setImageResource(iconId);
                break;

            case 0:
                valueText.setTextColor(Color.BLACK);
                switch (suggestedSlot) {
                    case 0:
                    case 2:
                    case 4:
                        iconId = R.drawable.ac_black;
                        break;
                    case 1:
                    case 3:
                    case 5:
                        iconId = R.drawable.pc_black;
                        break;
                    case 6:
                        iconId = R.drawable.night_black;
                        break;
                    case 7:
                        iconId = R.drawable.sleep_black_01;
                        break;
                    default:
                        break;
                }
                slotImage.setImageResource(iconId);
                break;
        }

        // The loaded preview becomes the baseline, so focusListener sees no change until the user
        // edits.
        notes = logRepository.buildNotePreview(recordId, demoMode);
        notesEdit.setText(notes);
        // Tags embed the position, e.g. position 3 gives "Notes3" and "RECORD_SLOT3".
        notesEdit.setTag(ValueMappers.newStringBuilder("Notes").append(position).toString());
        slotImage.setTag(ValueMappers
                .newStringBuilder("RECORD_SLOT").append(position).toString());

        logRepository.countNotes(recordId, demoMode);
    }
}
