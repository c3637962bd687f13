/*
 * Shows one saved plan entry in a centered dialog, then lets the user edit or delete it. onCreate
 * opens the database store, onCreateView inflates the layout named in the arguments and binds the
 * views, and onResume reloads the entry by its id on each resume, filling only the fields that
 * match its category. Edit opens NewPlanFragment2 for the same id and passes its result on to
 * planChangeListener before closing this dialog. Delete asks for confirmation first and hands both
 * answers to listener objects that receive this dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import app.records.DiaryStore;

import app.date.DateUtils;
import app.date.TdLinkDbHelper;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.edittext.LinedEditText;

import java.util.Calendar;
import java.util.Locale;

import app.util.ValueMappers;

import model.DiaryEntry;
import app.listener.DialogResultListener;

public class PlanEditDialog extends DialogFragment implements View.OnClickListener {
    public RelativeLayout rootLayout;
    public TextView dateLabel;
    public TextView timeLabel;
    public TextView carbsView;
    public TextView durationView;
    public TextView dosageView;
    public TextView intensityView;
    public TextView typeView;
    public LinedEditText notesEdit;
    public Button editButton;
    public Button deleteButton;
    /**
     * Created in onCreate from the shared writable database, so it is ready before onResume reads
     * the entry.
     */
    public DiaryStore dao;
    /**
     * Null until onResume loads an entry, and stays null when no entry matches the id.
     */
    public DiaryEntry plan;
    public DialogResultListener planChangeListener;
    public View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no loaded entry the id is -1 and no bundle is attached, so the editor gets no
            // diary id.
            int diaryId = plan != null ? plan.id : -1;
            NewPlanFragment2 dialog = new NewPlanFragment2();
            if (diaryId != -1) {
                Bundle bundle = new Bundle();
                bundle.putInt("NewPlanFragment2DiaryId", diaryId);
                dialog.setArguments(bundle);
            }
            dialog.setCancelable(false);
            dialog.show(getChildFragmentManager(), "FRAGMENT_NEW_PLAN2");
            // The callback is set after show(); it forwards the editor's result to
            // planChangeListener (if one is set) and then closes this dialog as well.
            dialog.actionCallback = new DialogResultListener() {
                @Override
                public void onResult(Dialog dialog, boolean reflesh, DiaryEntry plan) {
                    if (planChangeListener != null) {
                        planChangeListener.onResult(dialog, reflesh, plan);
                    }
                    dismiss();
                }
            };
        }
    };
    public View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 此處提示使用者確認,
            String question = PlanEditDialog.this.getString(R.string.plan_delete_question);
            // Both buttons get a listener built from this dialog, so the work done on yes or no
            // lives in those listener classes.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle(R.string.confirm).setMessage(question).setPositiveButton(R.string.yes,
                    new SaveDialogClickListener(PlanEditDialog.this));
            builder.setNegativeButton(R.string.no,
                    new DismissClickListener(PlanEditDialog.this)).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取消dialog的標題
        this.setStyle(1, R.style.Theme_NoBorderDialog);
        SQLiteDatabase db = TdLinkDbHelper.getInstance(getActivity()).getWritableDatabase();
        dao = new DiaryStore(db);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The caller must put the layout resource id under "EditPlanFragmentLayoutResId"; a
        // missing arguments bundle fails here.
        View view = inflater.inflate(getArguments().getInt("EditPlanFragmentLayoutResId"), container, false);
        // 調整dialog framgent外觀
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        layoutParams.gravity = Gravity.CENTER;
        // Width is 95% of the screen, e.g. 1080 px wide gives (int)(1080 × 0.95) = 1026 px.
        layoutParams.width = (int) (dm.widthPixels * 0.95);
        window.setAttributes(layoutParams);
        // 用以綁定的控制項物件
        rootLayout = (RelativeLayout) view.findViewById(R.id.root);
        dateLabel = (TextView) view.findViewById(R.id.tv_date_label);
        timeLabel = (TextView) view.findViewById(R.id.tv_time_label);
        carbsView = (TextView) view.findViewById(R.id.tv_carbs);
        durationView = (TextView) view.findViewById(R.id.tv_duration);
        dosageView = (TextView) view.findViewById(R.id.tv_dosage);
        intensityView = (TextView) view.findViewById(R.id.tv_intensity);
        typeView = (TextView) view.findViewById(R.id.tv_type);
        notesEdit = (LinedEditText) view.findViewById(R.id.lv_notes);
        editButton = (Button) view.findViewById(R.id.btn_edit);
        deleteButton = (Button) view.findViewById(R.id.btn_delete);
        // 綁定事件handler
        rootLayout.setOnClickListener(this);
        notesEdit.setOnClickListener(this);
        editButton.setOnClickListener(editClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments() != null) {
            // Reloaded on every resume, so changes made in the editor show when this dialog comes
            // back; a missing key reads as 0.
            int diaryId = getArguments().getInt("EditPlanFragmentDiaryId");
            boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", false);
            plan = dao.getEntry(diaryId, demoMode);
            if (plan != null) {
                String[] insulinTypes = getResources().getStringArray(R.array.isulin_type);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(plan.diaryDate);
                Locale locale = getResources().getConfiguration().locale;
                dateLabel.setText(DateUtils.formatDate(getActivity(), locale, calendar.getTime(), false, false));
                timeLabel.setText(DateUtils.formatTime(getActivity(), calendar.getTime()));
                // Category 0 fills only carbs, 1 fills duration and intensity, 2 fills dosage and
                // insulin type; other values set no category fields.
                switch (plan.planCategory) {
                    case 0:
                        carbsView.setText(plan.carbs);
                        break;
                    case 1:
                        durationView.setText(plan.duration);
                        String intensityText = "";
                        // Intensity 0, 1 and 2 map to light, medium and heavy; any other value
                        // leaves the text empty.
                        switch (plan.intensity) {
                            case 0:
                                intensityText = getResources().getString(R.string.plan_light);
                                break;
                            case 1:
                                intensityText = getResources().getString(R.string.plan_medium);
                                break;
                            case 2:
                                intensityText = getResources().getString(R.string.plan_heavy);
                                break;
                        }
                        intensityView.setText(intensityText);
                        break;
                    case 2:
                        dosageView.setText(String.valueOf(plan.dosage));
                        // insulinType is an index into the isulin_type array and must be within
                        // its length.
                        typeView.setText(String.valueOf(insulinTypes[plan.insulinType]));
                        break;
                }
                notesEdit.setText(plan.note);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shared by the root layout and the notes field.
     */
    @Override
    public void onClick(View v) {
        this.dismiss();
    }
}
