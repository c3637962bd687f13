/*
 * Shows and records today's food, exercise and medication diary. onCreate opens the writable
 * database through the shared helper and wraps it in a DiaryStore. onCreateView binds the toggles
 * and radio groups and hooks them to listeners that call saveDiary on every change. onResume reads
 * today's row, if there is one for the current demo-mode setting, maps its stored codes into a
 * DiaryEntry and draws it with drawDiaryViews. saveDiary inserts a row when none exists for today,
 * otherwise updates the row whose id is held in entryId, and then reloads entryId from the
 * database.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.date.DateUtils;
import app.date.TdLinkDbHelper;
import app.date.UiUtils;
import app.db.BaseTableDao;
import app.util.ValueMappers;
import com.cyrobex.ifora.R;
import app.model.DiaryRow;
import unit.GlucoseUnit;
import model.DiaryEntry;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import app.records.DiaryStore;

public class DiaryFragment extends Fragment {

	/**
	 * Built in onCreate, so it is ready before onCreateView and onResume use it.
	 */
	public DiaryStore diaryStore;
	
	public RadioGroup    exerciseTimeGroup;
	public RadioGroup    medicationGroup;
	public ToggleButton  grainsToggle;
	public ToggleButton  fruitsToggle;
	public ToggleButton  vegetablesToggle;
	public ToggleButton  proteinToggle;
	public ToggleButton  dairyToggle;
	public ImageButton   backButton;
	public ImageButton   helpButton;
	public RadioButton   notNeededButton;
	/**
	 * Database id of today's diary row, set by drawDiaryViews and again after each save. saveDiary
	 * uses it as the update key, and until one of those runs it holds Java's default 0.
	 */
	public int entryId;

	/**
	 * Shared by all five food toggles: a checked toggle gets white text and an unchecked one
	 * half_white. Every state change is saved at once, so there is no separate save step.
	 */
	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			buttonView.setTextColor(isChecked? getResources().getColor(R.color.white): getResources().getColor(R.color.half_white));
			
			saveDiary(DiaryFragment.this);
		}
	};
	
	/**
	 * Listens to both radio groups, and any selection change saves the whole diary again.
	 */
	public RadioGroup.OnCheckedChangeListener radioChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			saveDiary(DiaryFragment.this);
		}
	};
	
	public View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Assumes the parent is a PlanStatusFragment and restores its previous page marker
        	// before popping, so the parent's page state matches the fragment that reappears.
        	PlanStatusFragment mainActivity = (PlanStatusFragment) getParentFragment();
  	    	mainActivity.currentPage = mainActivity.previousPage;
  	    	mainActivity.getChildFragmentManager().popBackStack();		//pop the fragment stack
        }
    };
    
    public View.OnClickListener helpClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The tag must match the one onPause dismisses.
        	HelpDialogFragment.newInstance(R.layout.help_my_diary).show(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // A writable handle is needed because saveDiary inserts and updates through the same
        // store.
        TdLinkDbHelper DbHelper = TdLinkDbHelper.getInstance(getActivity());
        SQLiteDatabase db = DbHelper.getWritableDatabase();
        diaryStore = new DiaryStore(db);
	}

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.diary, container, false);
        
        grainsToggle = (ToggleButton) view.findViewById(R.id.tbtn_grains);
        fruitsToggle = (ToggleButton) view.findViewById(R.id.tbtn_fruits);
        vegetablesToggle = (ToggleButton) view.findViewById(R.id.tbtn_vegetables);
        proteinToggle = (ToggleButton) view.findViewById(R.id.tbtn_protein);
        dairyToggle = (ToggleButton) view.findViewById(R.id.tbtn_dairy);

        exerciseTimeGroup = (RadioGroup) view.findViewById(R.id.rg_excercise_time);
        medicationGroup = (RadioGroup) view.findViewById(R.id.rg_medication);
        notNeededButton = (RadioButton) view.findViewById(R.id.rb_not_need);

        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        helpButton = (ImageButton) view.findViewById(R.id.btn_help);
        
        grainsToggle.setOnCheckedChangeListener(checkedChangeListener);
        fruitsToggle.setOnCheckedChangeListener(checkedChangeListener);
        
        vegetablesToggle.setOnCheckedChangeListener(checkedChangeListener);
        proteinToggle.setOnCheckedChangeListener(checkedChangeListener);
        
        dairyToggle.setOnCheckedChangeListener(checkedChangeListener);
        exerciseTimeGroup.setOnCheckedChangeListener(radioChangeListener);
        medicationGroup.setOnCheckedChangeListener(radioChangeListener);
        
        backButton.setOnClickListener(backClickListener);
		helpButton.setOnClickListener(helpClickListener);

        return view;
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// The string resource holds HTML markup, so it is converted to styled text each time the
		// page resumes.
		notNeededButton.setText(Html.fromHtml(getString(R.string.medication_not_need)));
		// Demo mode selects which rows are counted and read, which keeps demo and real entries
		// apart; saveDiary reads the same preference.
		boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
		DiaryStore store = this.diaryStore;
		Date date = DateUtils.getCurrentDate();
		DiaryEntry diary;
		// A count of zero means there is no entry for today, and the views stay as inflated.
		// Otherwise the row for today's start-of-day key is read; for example, stored exerciseTime
		// 2 and medication 0 become entry values 3 and 2.
		if (store.diaryTable.countDiaries(DateUtils.startOfDayMillisString(date), demoMode) == 0) {
			diary = null;
		} else {
			DiaryRow row = store.diaryTable.getDiaryByDate(DateUtils.startOfDayMillisString(date), demoMode);
			diary = new DiaryEntry();
			diary.id = row.id;
			diary.fruits = row.eatCategoryFruits == 1;
			diary.grains = row.eatCategoryGrains == 1;
			diary.vegetables = row.eatCategoryVegetables == 1;
			diary.protein = row.eatCategoryProtein == 1;
			diary.dairy = row.eatCategoryDairy == 1;
			diary.createdTime = row.createdTime;
			diary.modifiedTime = row.modifiedTime;
			diary.diaryDate = row.diaryDate;

			// Stored exercise time 0..3 maps to the entry values 1..4
			switch (row.exerciseTime) {
				// A stored value outside 0..3 matches no case, so exerciseTime keeps whatever
				// DiaryEntry was constructed with; the medication switch below behaves the same
				// way.
				case 0:
					diary.exerciseTime = 1;
					break;
				case 1:
					diary.exerciseTime = 2;
					break;
				case 2:
					diary.exerciseTime = 3;
					break;
				case 3:
					diary.exerciseTime = 4;
					break;
			}

			// Stored medication -1..1 maps to the entry values 1..3
			switch (row.medication) {
				case -1:
					diary.medication = 1;
					break;
				case 0:
					diary.medication = 2;
					break;
				case 1:
					diary.medication = 3;
					break;
			}
		}
		if (diary != null) {
			drawDiaryViews(diary, this);
		}
	}
  
	/**
	 * Draw all views of diary.
	 */
	public static void drawDiaryViews(DiaryEntry diary, DiaryFragment fragment) {
		// entryId is set before any toggle changes. setChecked and check fire the listeners from
		// onCreateView when a state changes, each such call runs saveDiary, and saveDiary updates
		// the row identified by entryId.
		fragment.entryId = diary.id;
		fragment.grainsToggle.setChecked(diary.grains);
		fragment.fruitsToggle.setChecked(diary.fruits);
		fragment.vegetablesToggle.setChecked(diary.vegetables);
		fragment.proteinToggle.setChecked(diary.protein);
		fragment.dairyToggle.setChecked(diary.dairy);
		
		// Cases 0 to 3 pick the four exercise buttons, and any other result leaves the group's
		// selection unchanged.
		switch (GlucoseUnit.ordinal(diary.exerciseTime)) {
		case 0:
			fragment.exerciseTimeGroup.check(R.id.rb_none);
			break;
		case 1:
			fragment.exerciseTimeGroup.check(R.id.rb_less_five_min);
			break;
		case 2:
			fragment.exerciseTimeGroup.check(R.id.rb_between_five_to_thirty_min);
			break;
		case 3:
			fragment.exerciseTimeGroup.check(R.id.rb_longer);
			break;
		}
		
		switch (GlucoseUnit.ordinal(diary.medication)) {
			case 0:
				fragment.medicationGroup.check(R.id.rb_not_need);
				break;
			case 1:
				fragment.medicationGroup.check(R.id.rb_no);
				break;
			case 2:
				fragment.medicationGroup.check(R.id.rb_yes);
				break;
		}
	}
	
	/**
	 * Save the entries (or changes).
	 */
	public static void saveDiary(DiaryFragment fragment) {
		// Reads the current state of every control, not just the one that changed, so each save
		// writes the full entry.
		boolean demoMode = ValueMappers.convertBoolean(fragment.getActivity(), "DEMO_MODE", Boolean.FALSE);
		int entryId = fragment.entryId;
		int dairy = fragment.dairyToggle.isChecked() ? 1 : 0;
		int protein = fragment.proteinToggle.isChecked() ? 1 : 0;
		int vegetables = fragment.vegetablesToggle.isChecked() ? 1 : 0;
		int fruits = fragment.fruitsToggle.isChecked() ? 1 : 0;
		int grains = fragment.grainsToggle.isChecked() ? 1 : 0;
		
		int exerciseTime;
		// Button ids map to codes 1..4. The none button and an empty selection (id -1) both fall
		// to the default of 1, and rb_less_five_min, for example, gives 2.
		switch (fragment.exerciseTimeGroup.getCheckedRadioButtonId()) {
			case R.id.rb_between_five_to_thirty_min: 
				exerciseTime = 3;
				break;
			
			case R.id.rb_less_five_min: 
				exerciseTime = 2;
				break;
			
			case R.id.rb_longer: 
				exerciseTime = 4;
				break;

			default:
				exerciseTime = 1;
				break;
		}
		
		int medication;
		// rb_not_need and an empty selection both give 1, rb_no gives 2 and rb_yes gives 3. These
		// are the same 1..3 codes that onResume produces from stored values -1..1.
		switch (fragment.medicationGroup.getCheckedRadioButtonId()) {
			case R.id.rb_no:
				medication = 2;
				break;
			case R.id.rb_yes:
				medication = 3;
				break;
			default:
				medication = 1;
				break;
		}

		DiaryStore store = fragment.diaryStore;
		// Same start-of-day key that onResume uses, so the count here sees the row loaded there.
		String date = DateUtils.startOfDayMillisString(DateUtils.getCurrentDate());
		int count = store.diaryTable.countDiaries(date, demoMode);
		Calendar calendar = Calendar.getInstance();
		// The inserted diary_date comes from a Calendar truncated by setStartOfDay, not from the
		// string key used for counting and reading.
		DateUtils.setStartOfDay(calendar);
		long diaryDate = calendar.getTimeInMillis();
		int exerciseValue = GlucoseUnit.ordinal(exerciseTime);
		int medicationValue = ValueMappers.getSignFromIndication(medication);

		// The insert sets the demo flag the count and read pass; the row read back at the end is
		// the one that holds entryId for later updates.
		if (count == 0) {
			// The first save of the day inserts a full row, including its date and demo flag.
			BaseTableDao dao = store.diaryTable;
			HashMap values = new HashMap<>();
			values.put("diary_date", diaryDate);
			values.put("eat_category_dairy", dairy);
			values.put("eat_category_fruits", fruits);
			values.put("eat_category_grains", grains);
			values.put("eat_category_protein", protein);
			values.put("eat_category_vegetables", vegetables);
			values.put("exercise_time", exerciseValue);
			values.put("medication", medicationValue);
			values.put("isdemo", demoMode ? 1 : 0);
			dao.insertRow(values);
		} else {
			// Later saves change only the food, exercise and medication columns; diary_date and
			// isdemo stay as they were inserted.
			BaseTableDao dao = store.diaryTable;
			HashMap values = new HashMap<>();
			values.put("eat_category_dairy", dairy);
			values.put("eat_category_fruits", fruits);
			values.put("eat_category_grains", grains);
			values.put("eat_category_protein", protein);
			values.put("eat_category_vegetables", vegetables);
			values.put("exercise_time", exerciseValue);
			values.put("medication", medicationValue);
			HashMap where = new HashMap<>();
			where.put("_id", String.valueOf(entryId));
			dao.updateRows(values, where);
		}
		// Reading back after either branch gives entryId the new row's id after an insert, so the
		// next change takes the update branch with the right key.
		fragment.entryId = store.diaryTable.getDiaryByDate(date, demoMode).id;
	}
	
    @Override
	public void onPause() {
		super.onPause();

		// Close the help dialog if it is still showing.
		UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
	}
}
