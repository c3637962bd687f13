/*
 * Shows one glucose record in a dialog: its date, time, value in the user's unit, a measuring-slot
 * icon, a bubble coloured by alert level and a preview of its notes. onCreate opens the database
 * and builds the repositories with the current demo flag. onCreateView binds the views, and
 * onResume loads the record named by the MEDICAL_RECORD_ID argument and fills them in. Tapping the
 * dialog root or the notes field closes the dialog.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.edittext.LinedEditText;

import network.NetworkUtils;
import app.date.TdLinkDbHelper;
import app.date.DateUtils;
import display.DeviceProfile;
import unit.GlucoseUnit;
import app.config.MealSlot;
import app.plan.AppRepository;
import app.plan.RecordRepository;
import model.MedicalRecord;
import app.util.ValueMappers;

import java.util.Date;
import java.util.Locale;

public class MedicalRecordDetailFragment extends FaqDialogFragment implements View.OnClickListener {
    public RelativeLayout dialogRoot;
    public LinedEditText notesEdit;
    public TextView dateText, timeText, valueText, unitText;
    public ImageView backgroundView, slotImage;
    public int unitCode, recordId;
    public RecordRepository recordRepository;
    public AppRepository statusRepository;
    public SQLiteDatabase database;
    public Locale locale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The repositories are built here, before onResume reads through them, using the demo flag
        // as it stands when the fragment is created.
        database = TdLinkDbHelper.getInstance(getActivity()).getWritableDatabase();
        boolean demo = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
        recordRepository = RecordRepository.getInstance(database, demo);
        statusRepository = AppRepository.getInstance(database, demo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detail_record_dialog, container, false);
        dialogRoot = (RelativeLayout) rootView.findViewById(R.id.record_detail_dialog);
        backgroundView = (ImageView) rootView.findViewById(R.id.view_background);
        notesEdit = (LinedEditText) rootView.findViewById(R.id.lv_notes);
        dateText = (TextView) rootView.findViewById(R.id.tv_record_date);
        timeText = (TextView) rootView.findViewById(R.id.tv_record_time);
        valueText = (TextView) rootView.findViewById(R.id.tv_record_value);
        unitText = (TextView) rootView.findViewById(R.id.tv_record_unit);
        slotImage = (ImageView) rootView.findViewById(R.id.img_record_slot);

        // Both views route to onClick, which only dismisses, so a tap on the notes field also
        // closes the dialog.
        dialogRoot.setOnClickListener(this);
        notesEdit.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        locale = getResources().getConfiguration().locale;
        unitCode = NetworkUtils.getGlucoseUnit(getActivity());
        // The MEDICAL_RECORD_ID argument is required, because getArguments() is used with no null
        // check. The id is then passed to the lookup as a string.
        recordId = getArguments().getInt("MEDICAL_RECORD_ID");
        boolean isDemo = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
        MedicalRecord record = recordRepository.recordDao.getMedicalRecord(String.valueOf(recordId), isDemo);
        int id = record.id;
        Date date = new Date(record.dateTime);
        double value = record.value1;
        MealSlot mealSlot = NetworkUtils.toMealSlot((int) record.value5);
        dateText.setText(DateUtils.formatDate(getActivity(), locale, date, false, false));
        timeText.setText(DateUtils.formatTime(getActivity(), date));
        valueText.setText(NetworkUtils.formatValue(value, unitCode, getResources()));
        // Unit ordinal 0 shows mg/dL and 1 shows mmol/L. Any other ordinal leaves the label text
        // as it is.
        switch (GlucoseUnit.ordinal(unitCode)) {
            case 0:
                unitText.setText(R.string.mg_dl);
                break;
            case 1:
                unitText.setText(R.string.mmol_l);
                break;
            default:
                break;
        } // end of switch ()
        DeviceProfile deviceProfile = recordRepository.getTargets(getActivity());
        // As on the week page, a profile with id 0 is passed through normalizeTargets before the
        // alert level is computed from it.
        if (deviceProfile.id == 0) {
            statusRepository.normalizeTargets(deviceProfile);
        }
        int alert = NetworkUtils.getAlertLevel(mealSlot, value, deviceProfile);

        // The record is fetched again through getRecord to read its measureSlot. A slot of 0 is
        // resolved from the record and then passed through normalizeLevel.
        MedicalRecord slotRecord = recordRepository.getRecord(id, isDemo);
        int slot = slotRecord.measureSlot;

        if (slot == 0) {
            slot = ValueMappers.normalizeLevel(NetworkUtils.resolveSlot(slotRecord, getActivity()));
        }

        // Slots 2, 4 and 6 use the AC icon, 3, 5 and 7 the PC icon, 8 the night icon and 9 the
        // sleep icon, while any other slot keeps ac_white. The white variant is chosen only when
        // the raw alert value is 3.
        int slotImgRes = R.drawable.ac_white;
        switch (slot) {
            case 2:
            case 4:
            case 6:
                slotImgRes = alert == 3 ? R.drawable.ac_white : R.drawable.ac_black;
                break;
            case 3:
            case 5:
            case 7:
                slotImgRes = alert == 3 ? R.drawable.pc_white : R.drawable.pc_black;
                break;
            case 8:
                slotImgRes = alert == 3 ? R.drawable.night_white : R.drawable.night_black;
                break;
            case 9:
                slotImgRes = alert == 3 ? R.drawable.sleep_white_01 : R.drawable.sleep_black_01;
                break;
            default:
                break;
        }

        // The slot icon is applied only for alert ordinals 0 to 2. Ordinal 0, the yellow bubble,
        // gets black text; ordinals 1 and 2, the green and red bubbles, get white text.
        switch (GlucoseUnit.ordinal(alert)) {
            case 0:
                valueText.setTextColor(Color.BLACK);
                unitText.setTextColor(Color.BLACK);
                slotImage.setImageResource(slotImgRes);
                break;
            case 1:
            case 2:
                valueText.setTextColor(Color.WHITE);
                unitText.setTextColor(Color.WHITE);
                slotImage.setImageResource(slotImgRes);
                break;
            default:
                break;
        } // end of switch ()

        switch (GlucoseUnit.ordinal(alert)) {
            case 2:
                backgroundView.setBackgroundResource(R.drawable.single_data_bubble_red01);
                break;
            case 1:
                backgroundView.setBackgroundResource(R.drawable.single_data_bubble_green01);
                break;
            case 0:
                backgroundView.setBackgroundResource(R.drawable.single_data_bubble_yellow01);
                break;
            default:
                break;
        } // end of switch ()
        // The note preview is looked up by the record id taken from the arguments.
        String notes = recordRepository.buildNotePreview(recordId, isDemo);
        notesEdit.setText(notes);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
