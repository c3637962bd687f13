/*
 * Provides a settings screen for choosing the glucose unit and eight target bounds, a low and a
 * high value for each of four periods (AC, PC, night, sleep). onCreateView reads the unit and
 * targets from preferences into currentValues and copies them into savedValues with saveSnapshot.
 * The wheel buttons and the unit radio group then change only currentValues and the labels.
 * Leaving through back or a tab switch goes through confirmLeave, which compares the two maps with
 * hasChanges and, when they differ, shows a three-button dialog before handleLeaveChoice
 * navigates.
 */
package app.dialog;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import app.config.BirthdayDefaults;
import math.MathUtils;
import app.date.PrefsUtils;
import app.plan.AppRepository;
import app.plan.GlucoseTargetRepository;
import app.ui.DbFragment;
import network.NetworkUtils;

import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.widget.actionsheet.GlucoseWheelButton;

import java.util.HashMap;
import java.util.Objects;

public class GlucoseTargetFragment extends DbFragment {

    /**
     * The open leave dialog, kept so onPause can dismiss it while an import runs; it is still set
     * after the dialog closes.
     */
    public AlertDialog leaveDialog;
    /**
     * Set true while the leave dialog is shown and while handleLeaveChoice switches tabs, so that
     * navigation can be told apart from a user leaving with edits.
     */
    public boolean ignoreChanges;

    /**
     * Baseline copy of currentValues taken by saveSnapshot; hasChanges compares against it key by
     * key.
     */
    public HashMap<String, Integer> savedValues;
    /**
     * Live edits keyed by preference name: GLUCOSE_UNIT holds 0 for mg/dL or 1 for mmol, and each
     * target holds an integer that the unit listener treats as mg/dL and converts for display.
     */
    public HashMap<String, Integer> currentValues;

    public ImageButton backButton;

    public RadioGroup unitGroup;
    public RadioButton mgdlButton;
    public RadioButton mmolButton;

    public GlucoseWheelButton acLowButton;
    public GlucoseWheelButton acHighButton;
    public TextView acUnitText;

    public GlucoseWheelButton pcLowButton;
    public GlucoseWheelButton pcHighButton;
    public TextView pcUnitText;

    public GlucoseWheelButton nightLowButton;
    public GlucoseWheelButton nightHighButton;
    public TextView nightUnitText;

    public GlucoseWheelButton sleepLowButton;
    public GlucoseWheelButton sleepHighButton;
    public TextView sleepUnitText;

    /** The setting rows the targets are saved to, and the plans whose targets follow them. */
    public AppRepository settingsStore;
    public GlucoseTargetRepository repository;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setting_glucose_target, container, false);
        // chartRepository and database are inherited from DbFragment, so they must already be set
        // when the view is created.
        settingsStore = chartRepository;
        repository = new GlucoseTargetRepository(database);

        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);

        unitGroup = (RadioGroup) rootView.findViewById(R.id.rg_unit);
        mgdlButton = (RadioButton) rootView.findViewById(R.id.rb_mgdl);
        mmolButton = (RadioButton) rootView.findViewById(R.id.rb_mmol);

        acLowButton = (GlucoseWheelButton) rootView.findViewById(R.id.et_ac_low);
        acHighButton = (GlucoseWheelButton) rootView.findViewById(R.id.et_ac_high);
        acUnitText = (TextView) rootView.findViewById(R.id.tv_ac_unit);

        pcLowButton = (GlucoseWheelButton) rootView.findViewById(R.id.et_pc_low);
        pcHighButton = (GlucoseWheelButton) rootView.findViewById(R.id.et_pc_high);
        pcUnitText = (TextView) rootView.findViewById(R.id.tv_pc_unit);

        nightLowButton = (GlucoseWheelButton) rootView.findViewById(R.id.et_night_low);
        nightHighButton = (GlucoseWheelButton) rootView.findViewById(R.id.et_night_high);
        nightUnitText = (TextView) rootView.findViewById(R.id.tv_night_unit);        

        sleepLowButton = (GlucoseWheelButton) rootView.findViewById(R.id.et_sleep_low);
        sleepHighButton = (GlucoseWheelButton) rootView.findViewById(R.id.et_sleep_high);
        sleepUnitText = (TextView) rootView.findViewById(R.id.tv_sleep_unit);

        // Listeners are attached before the values load, so the unitGroup.check below already
        // triggers unitChangeListener.
        backButton.setOnClickListener(backClickListener);

        unitGroup.setOnCheckedChangeListener(unitChangeListener);

        // One listener serves all eight wheel buttons and tells them apart by view id in onResult.
        acLowButton.setOnResultListener(targetResultListener);
        acHighButton.setOnResultListener(targetResultListener);
        pcLowButton.setOnResultListener(targetResultListener);
        pcHighButton.setOnResultListener(targetResultListener);       
        nightLowButton.setOnResultListener(targetResultListener);
        nightHighButton.setOnResultListener(targetResultListener);
        sleepLowButton.setOnResultListener(targetResultListener);
        sleepHighButton.setOnResultListener(targetResultListener);

        // keep current value
        currentValues = new HashMap<String, Integer>();
    	// The unit preference is read with a string default "0" and parsed through toString, so
    	// the map holds 0 or 1 whatever type the preference returns.
    	currentValues.put("GLUCOSE_UNIT", Integer.valueOf(PrefsUtils.getPreference(getActivity(), "GLUCOSE_UNIT", "0").toString()));
    	// Target preferences are cast straight to Integer, so each stored value and each
    	// BirthdayDefaults fallback must be an Integer.
    	currentValues.put("GLUCOSE_TARGET_VALUE_AC_LOW", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_AC_LOW", BirthdayDefaults.GLUCOSE_TARGET_AC_LOW));
        currentValues.put("GLUCOSE_TARGET_VALUE_AC_LOW", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_AC_LOW", BirthdayDefaults.GLUCOSE_TARGET_AC_LOW));
        currentValues.put("GLUCOSE_TARGET_VALUE_AC_HIGH", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_AC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AC_HIGH));
        currentValues.put("GLUCOSE_TARGET_VALUE_PC_LOW", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_PC_LOW", BirthdayDefaults.GLUCOSE_TARGET_PC_LOW));
        currentValues.put("GLUCOSE_TARGET_VALUE_PC_HIGH", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_PC_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PC_HIGH));
        currentValues.put("GLUCOSE_TARGET_VALUE_AM_LOW", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_AM_LOW", BirthdayDefaults.GLUCOSE_TARGET_AM_LOW));
        currentValues.put("GLUCOSE_TARGET_VALUE_AM_HIGH", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_AM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_AM_HIGH));
        currentValues.put("GLUCOSE_TARGET_VALUE_PM_LOW", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_PM_LOW", BirthdayDefaults.GLUCOSE_TARGET_PM_LOW));
        currentValues.put("GLUCOSE_TARGET_VALUE_PM_HIGH", (Integer) PrefsUtils.getPreference(getActivity(), "GLUCOSE_TARGET_VALUE_PM_HIGH", BirthdayDefaults.GLUCOSE_TARGET_PM_HIGH));

        // Selecting the radio button fills all eight wheel labels and the unit labels through
        // unitChangeListener, since nothing else writes the initial label text.
        unitGroup.check((currentValues.get("GLUCOSE_UNIT") == 0) ? R.id.rb_mgdl : R.id.rb_mmol);
        // The snapshot is taken after the initial check so savedValues matches the loaded state
        // and hasChanges starts out false.
        saveSnapshot();
        return rootView;
    }
    
	@Override
    public void onPause(){
    	super.onPause();
    
    	acLowButton.dismissDialog();
    	acHighButton.dismissDialog();
    	pcLowButton.dismissDialog();
    	pcHighButton.dismissDialog();        
    	nightLowButton.dismissDialog();
    	nightHighButton.dismissDialog();        
    	sleepLowButton.dismissDialog();
    	sleepHighButton.dismissDialog();        

        // The leave dialog is dismissed only while an import is in progress; otherwise it stays
        // open across a pause.
        if (ImportActivity.importInProgress) {
            if (leaveDialog != null) {
                leaveDialog.dismiss();
            }
        }
    }

    /**
     * Back is choice type 1, which needs no tag.
     */
    public View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {            
        	confirmLeave(1, null);
        }
    };

    /**
     * Restyles the two unit buttons, copies the chosen unit text to the four unit labels, then
     * rewrites all eight wheel labels from currentValues in that unit.
     */
    public RadioGroup.OnCheckedChangeListener unitChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	// An id other than the two buttons leaves the styling alone but still reformats the
        	// labels in mg/dL.
        	switch (checkedId) {
                case R.id.rb_mgdl:
                	currentValues.put("GLUCOSE_UNIT", 0);
                	mgdlButton.setBackgroundResource(R.drawable.setting_unit_box_on);
                	mgdlButton.setTextColor(Color.WHITE);
                	mmolButton.setBackgroundResource(R.drawable.setting_unit_box_off);
                	mmolButton.setTextColor(Color.BLACK);
                    acUnitText.setText(mgdlButton.getText());
                    pcUnitText.setText(mgdlButton.getText());
                    nightUnitText.setText(mgdlButton.getText());
                    sleepUnitText.setText(mgdlButton.getText());
                    break;
                case R.id.rb_mmol:
                	currentValues.put("GLUCOSE_UNIT", 1);
                	mmolButton.setBackgroundResource(R.drawable.setting_unit_box_on);
                	mmolButton.setTextColor(Color.WHITE);
                	mgdlButton.setBackgroundResource(R.drawable.setting_unit_box_off);
                	mgdlButton.setTextColor(Color.BLACK);
                    acUnitText.setText(mmolButton.getText());
                    pcUnitText.setText(mmolButton.getText());
                    nightUnitText.setText(mmolButton.getText());
                    sleepUnitText.setText(mmolButton.getText());
                    break;
            }
        	
        	// The stored integers are never converted in place; only these local copies change, so
        	// switching units back and forth cannot drift the saved values.
        	double acLowMgdl = currentValues.get("GLUCOSE_TARGET_VALUE_AC_LOW").intValue();
        	double acHighMgdl = currentValues.get("GLUCOSE_TARGET_VALUE_AC_HIGH").intValue();
        	double pcLowMgdl = currentValues.get("GLUCOSE_TARGET_VALUE_PC_LOW").intValue();
        	double pcHighMgdl = currentValues.get("GLUCOSE_TARGET_VALUE_PC_HIGH").intValue();
            double amLowMgdl = currentValues.get("GLUCOSE_TARGET_VALUE_AM_LOW").intValue();
            double amHighMgdl = currentValues.get("GLUCOSE_TARGET_VALUE_AM_HIGH").intValue();
            double pmLowMgdl = currentValues.get("GLUCOSE_TARGET_VALUE_PM_LOW").intValue();
            double pmHighMgdl = currentValues.get("GLUCOSE_TARGET_VALUE_PM_HIGH").intValue();

            // With mmol selected each value goes through NetworkUtils.toMmol and is shown with one
            // decimal via "#0.0"; in mg/dL, "###" shows whole numbers, so 100 prints as "100".
            if (checkedId == R.id.rb_mmol) {
            	acLowMgdl = NetworkUtils.toMmol(acLowMgdl);
            	acHighMgdl = NetworkUtils.toMmol(acHighMgdl);
            	pcLowMgdl = NetworkUtils.toMmol(pcLowMgdl);
            	pcHighMgdl = NetworkUtils.toMmol(pcHighMgdl);
            	amLowMgdl = NetworkUtils.toMmol(amLowMgdl);
            	amHighMgdl = NetworkUtils.toMmol(amHighMgdl);
            	pmLowMgdl = NetworkUtils.toMmol(pmLowMgdl);
            	pmHighMgdl = NetworkUtils.toMmol(pmHighMgdl);
            }

            acLowButton.setText(MathUtils.formatNumber(acLowMgdl, (checkedId != R.id.rb_mmol) ? "###" : "#0.0"));
            acHighButton.setText(MathUtils.formatNumber(acHighMgdl, (checkedId != R.id.rb_mmol) ? "###" : "#0.0"));
            pcLowButton.setText(MathUtils.formatNumber(pcLowMgdl, (checkedId != R.id.rb_mmol) ? "###" : "#0.0"));
            pcHighButton.setText(MathUtils.formatNumber(pcHighMgdl, (checkedId != R.id.rb_mmol) ? "###" : "#0.0"));
            nightLowButton.setText(MathUtils.formatNumber(amLowMgdl, (checkedId != R.id.rb_mmol) ? "###" : "#0.0"));
            nightHighButton.setText(MathUtils.formatNumber(amHighMgdl, (checkedId != R.id.rb_mmol) ? "###" : "#0.0"));
            sleepLowButton.setText(MathUtils.formatNumber(pmLowMgdl, (checkedId != R.id.rb_mmol) ? "###" : "#0.0"));
            sleepHighButton.setText(MathUtils.formatNumber(pmHighMgdl, (checkedId != R.id.rb_mmol) ? "###" : "#0.0"));            
        }
    };

    /**
     * Receives a picked low and high pair from a wheel button, shows it in the current unit and
     * stores the integers in currentValues.
     */
    public GlucoseWheelButton.OnGlucoseResultListener targetResultListener = new GlucoseWheelButton.OnGlucoseResultListener() {

		@Override
		public void onResult(GlucoseWheelButton object, int value, int flag, double valueA, double flagA) {
			// The result is ignored unless the button is present and all four numbers are
			// positive, so a zero or cancelled pick changes nothing.
			if (object!=null && value>0 && flag>0 && valueA>0 && flagA>0) {
                // value and flag are the integers that get stored; valueA and flagA are used only
                // for the label when mmol is selected.
                String valueStr = MathUtils.formatNumber(value, "###");
                String flagStr =  MathUtils.formatNumber(flag, "###");
                if (unitGroup.getCheckedRadioButtonId() == R.id.rb_mmol) {
                	valueStr = MathUtils.formatNumber(valueA, "#0.0");
                	flagStr =  MathUtils.formatNumber(flagA, "#0.0");
                }
                
                String valueVar = "";
                String flagVar = "";
	        	// Low and high buttons of a period share a case, so a pick from either one sets
	        	// both labels and both keys of that pair.
	        	switch (object.getId())
	        	{
	        		case R.id.et_ac_low:
	        		case R.id.et_ac_high:
	        			valueVar = "GLUCOSE_TARGET_VALUE_AC_LOW";
	        			flagVar = "GLUCOSE_TARGET_VALUE_AC_HIGH";
	        			acLowButton.setText(valueStr);
	        			acHighButton.setText(flagStr);
	        			break;
	        		case R.id.et_pc_low:
	        		case R.id.et_pc_high:
	        			valueVar = "GLUCOSE_TARGET_VALUE_PC_LOW";
	        			flagVar = "GLUCOSE_TARGET_VALUE_PC_HIGH";
	        			pcLowButton.setText(valueStr);
	        			pcHighButton.setText(flagStr);
	        			break;	
	        		case R.id.et_night_low:
	        		case R.id.et_night_high:
	        			valueVar = "GLUCOSE_TARGET_VALUE_AM_LOW";
	        			flagVar = "GLUCOSE_TARGET_VALUE_AM_HIGH";
	        			nightLowButton.setText(valueStr);
	        			nightHighButton.setText(flagStr);
	        			break;	
	        		case R.id.et_sleep_low:
	        		case R.id.et_sleep_high:
	        			valueVar = "GLUCOSE_TARGET_VALUE_PM_LOW";
	        			flagVar = "GLUCOSE_TARGET_VALUE_PM_HIGH";
	        			sleepLowButton.setText(valueStr);
	        			sleepHighButton.setText(flagStr);
	        			break;	
	        	}
	        	
	        	// An id outside the eight cases leaves both keys empty, so the pair is stored
	        	// under "", a key hasChanges never reads.
	        	currentValues.put(valueVar, value);
	        	currentValues.put(flagVar, flag);
            }
		}

		@Override
		public GlucoseWheelButton findGlucoseButton(int resource) {
			// Searches the fragment's own view, which is null before onCreateView returns or after
			// the view is destroyed.
			return (GlucoseWheelButton) getView().findViewById(resource);
		}

		@Override
		public boolean isMmolSelected() {
			// Lets the wheel button decide its unit from the radio group instead of the stored
			// GLUCOSE_UNIT.
			return unitGroup.getCheckedRadioButtonId() == R.id.rb_mmol;
		}
    };

    /**
     * Navigates after the leave choice: type 1 goes back, types 2 and 3 return to or leave the
     * settings tab, and any other type does nothing.
     */
    public final void handleLeaveChoice(int choiceType, int which, Object tag)
    {
    	switch (choiceType) {
                    case 1:
                            ActivityProvider.getInstance().goBack();
                            break;

                    case 2:
                    case 3:
                            // Types 2 and 3 assume the host activity is a TDLinkActivity; with no
                            // tab host nothing happens.
                            TabHost tabHost = ((TDLinkActivity)getActivity()).tabHost;
                            if(tabHost!=null){    
		                            // Cancel returns to the settings tab; any other button id,
		                            // including the R.string.no that confirmLeave passes when
		                            // nothing changed, goes back and opens the tab named by tag.
		                            if (which == R.string.cancel) {                             
		                                    tabHost.setCurrentTabByTag("TAB_SETTING");
		                            } else {
		                                    // ignoreChanges is true only across goBack and the tab
		                                    // switch and then reset.
		                                    ignoreChanges = true;
		                            	
		                                    ActivityProvider.getInstance().goBack();
		                            	
		                                    // tag must be non-null here, since its toString names
		                                    // the target tab.
		                                    tabHost.setCurrentTabByTag(tag.toString());
		                                    ignoreChanges = false;
		                            }
                            }
                            break;

                    default:
                            break;
                    }
    }

    /**
     * choiceType selects both the dialog title and the navigation handleLeaveChoice performs
     * later; tag carries the target tab for types 2 and 3.
     */
    public void confirmLeave(final int choiceType, final Object tag) {

        //if user changed target, ask user
        if (hasChanges()) {
                String message = getString(R.string.saveandleave);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Type 1 is titled with the glucose target preference; the tab-switch types use
                // the settings tab title.
                builder.setTitle(choiceType == 1 ? R.string.preference_title_glucose_target : R.string.tab_setting)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new GlucoseTargetSaveListener(this, choiceType, tag));
                builder.setNegativeButton(R.string.cancel, new DialogDismissListener(this));
                builder.setNeutralButton(R.string.no, new NegativeClickListener(this, choiceType, tag));
                // The flag is set before the dialog appears and is not reset in this method.
                ignoreChanges = true;
                leaveDialog = builder.show();

        } else {
                // With nothing changed the choice runs at once as if No were pressed, without a
                // dialog.
                handleLeaveChoice(choiceType, R.string.no, tag);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces savedValues with a new map holding the same nine keys as currentValues; hasChanges
     * reads exactly these keys.
     */
    public final void saveSnapshot() {

        // With no current values the snapshot becomes null, which hasChanges treats as unchanged
        // only while currentValues is also null.
        if(currentValues!=null){
            savedValues = new HashMap<String, Integer>();

            savedValues.put("GLUCOSE_UNIT", currentValues.get("GLUCOSE_UNIT"));
            savedValues.put("GLUCOSE_TARGET_VALUE_AC_LOW", currentValues.get("GLUCOSE_TARGET_VALUE_AC_LOW"));
            savedValues.put("GLUCOSE_TARGET_VALUE_AC_HIGH", currentValues.get("GLUCOSE_TARGET_VALUE_AC_HIGH"));
            savedValues.put("GLUCOSE_TARGET_VALUE_PC_LOW", currentValues.get("GLUCOSE_TARGET_VALUE_PC_LOW"));
            savedValues.put("GLUCOSE_TARGET_VALUE_PC_HIGH", currentValues.get("GLUCOSE_TARGET_VALUE_PC_HIGH"));
            savedValues.put("GLUCOSE_TARGET_VALUE_AM_LOW", currentValues.get("GLUCOSE_TARGET_VALUE_AM_LOW"));
            savedValues.put("GLUCOSE_TARGET_VALUE_AM_HIGH", currentValues.get("GLUCOSE_TARGET_VALUE_AM_HIGH"));
            savedValues.put("GLUCOSE_TARGET_VALUE_PM_LOW", currentValues.get("GLUCOSE_TARGET_VALUE_PM_LOW"));
            savedValues.put("GLUCOSE_TARGET_VALUE_PM_HIGH", currentValues.get("GLUCOSE_TARGET_VALUE_PM_HIGH"));
        }
        else{
            savedValues = null;
        }
    }

    /**
     * Returns at the first of the nine keys whose saved and current values differ; with the AC low
     * saved as 80 and picked as 90, it returns true on that check.
     */
    public boolean hasChanges() {
        boolean hasChanges = false;

        if(currentValues!=null){
            // Objects.equals compares the Integer values and accepts nulls, so a key missing from
            // both maps counts as equal, while 80 and 80 match even as distinct objects.
            if (!Objects.equals(savedValues.get("GLUCOSE_UNIT"), currentValues.get("GLUCOSE_UNIT"))) {
                hasChanges = true;
                return hasChanges;
            }
            if (!Objects.equals(savedValues.get("GLUCOSE_TARGET_VALUE_AC_LOW"), currentValues.get("GLUCOSE_TARGET_VALUE_AC_LOW"))) {
                hasChanges = true;
                return hasChanges;
            }
            if (!Objects.equals(savedValues.get("GLUCOSE_TARGET_VALUE_AC_HIGH"), currentValues.get("GLUCOSE_TARGET_VALUE_AC_HIGH"))) {
                hasChanges = true;
                return hasChanges;
            }
            if (!Objects.equals(savedValues.get("GLUCOSE_TARGET_VALUE_PC_LOW"), currentValues.get("GLUCOSE_TARGET_VALUE_PC_LOW"))) {
                hasChanges = true;
                return hasChanges;
            }
            if (!Objects.equals(savedValues.get("GLUCOSE_TARGET_VALUE_PC_HIGH"), currentValues.get("GLUCOSE_TARGET_VALUE_PC_HIGH"))) {
                hasChanges = true;
                return hasChanges;
            }
            if (!Objects.equals(savedValues.get("GLUCOSE_TARGET_VALUE_AM_LOW"), currentValues.get("GLUCOSE_TARGET_VALUE_AM_LOW"))) {
                hasChanges = true;
                return hasChanges;
            }
            if (!Objects.equals(savedValues.get("GLUCOSE_TARGET_VALUE_AM_HIGH"), currentValues.get("GLUCOSE_TARGET_VALUE_AM_HIGH"))) {
                hasChanges = true;
                return hasChanges;
            }
            if (!Objects.equals(savedValues.get("GLUCOSE_TARGET_VALUE_PM_LOW"), currentValues.get("GLUCOSE_TARGET_VALUE_PM_LOW"))) {
                hasChanges = true;
                return hasChanges;
            }
            if (!Objects.equals(savedValues.get("GLUCOSE_TARGET_VALUE_PM_HIGH"), currentValues.get("GLUCOSE_TARGET_VALUE_PM_HIGH"))) {
                hasChanges = true;
                return hasChanges;
            }
        }
        else if(savedValues!=null) hasChanges = true;

        return hasChanges;
}
}
