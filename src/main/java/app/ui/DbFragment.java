/*
 * Base fragment that, in onCreate, opens the writable database and builds the record and chart
 * repositories from it, both taking the DEMO_MODE preference as their flag, and also initialises
 * PlanStats with the same database. Subclasses such as DataFragment read these fields, so they are
 * set only once onCreate has run. onResume refreshes locale from the current configuration, and
 * showMedicalRecordDialog opens a detail dialog for a record id.
 */
package app.ui;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.date.TdLinkDbHelper;
import app.plan.AppRepository;
import app.plan.PlanStats;
import app.plan.RecordRepository;
import app.util.ValueMappers;

import java.util.Locale;

public class DbFragment extends Fragment {

	/** 本地資料庫 */
	public SQLiteDatabase database;

	/** 資料儲存 */
	public AppRepository chartRepository;

	/** 記錄儲存 */
	public RecordRepository logRepository;

	/** 當前語系 */
	public Locale locale;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.database = TdLinkDbHelper.getInstance(this.getActivity()).getWritableDatabase();
		boolean ismetric = ValueMappers.convertBoolean(this.getActivity(), "DEMO_MODE", false);
		this.logRepository = RecordRepository.getInstance(this.database, ismetric);
		this.chartRepository = AppRepository.getInstance(this.database, ismetric);
		PlanStats.getInstance(this.database);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Configuration config = this.getResources().getConfiguration();
		this.locale = config.locale;
	}

	/**
	 * 顯示指定的醫療記錄詳細資料視窗.
	 */
	public void showMedicalRecordDialog(int medicalRecordId) {
		MedicalRecordDetailFragment dialog = new MedicalRecordDetailFragment();
		Bundle bundle = new Bundle();
		// The id travels in the arguments bundle under MEDICAL_RECORD_ID.
		bundle.putInt("MEDICAL_RECORD_ID", medicalRecordId);
		dialog.setArguments(bundle);
		// Shown through the child fragment manager under a fixed tag, so it belongs to this
		// fragment.
		dialog.show(this.getChildFragmentManager(), "FRAGMENT_MEDICAL_RECORD_DIALOG");
	}
}
