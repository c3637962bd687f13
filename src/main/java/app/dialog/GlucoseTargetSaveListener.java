/*
 * Saves edited glucose settings on the yes choice, reading the unit and eight AC, PC, AM and PM
 * low and high targets from the fragment's currentValues. The values go to preferences, then to
 * settingsStore in two saves, and, when the repository returns a profile with a positive id, into
 * that profile and its DailyPlan row through planDao. Afterward the fragment snapshots its state,
 * receives R.string.yes with the request code and extra, and clears ignoreChanges.
 */
package app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.cyrobex.ifora.R;

import java.util.HashMap;
import java.util.Objects;

import app.date.PrefsUtils;
import app.db.BaseTableDao;
import model.DailyPlan;
import app.plan.GlucoseTargetRepository;
import display.DeviceProfile;

public class GlucoseTargetSaveListener implements DialogInterface.OnClickListener {

    /**
     * extra and requestCode are not interpreted here; both are only forwarded to
     * handleLeaveChoice.
     */
    public final Object extra;
    public final GlucoseTargetFragment owner;
    public final int requestCode;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // toString throws a NullPointerException if currentValues has no GLUCOSE_UNIT entry; the
        // unit is stored as its string form both here and in settingsStore.
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_UNIT", this.owner.currentValues.get("GLUCOSE_UNIT").toString());
        // Targets reach savePreference as whatever object currentValues holds, whereas the
        // settingsStore batch below casts each to Integer.
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_TARGET_VALUE_AC_LOW", this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_AC_LOW"));
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_TARGET_VALUE_AC_HIGH", this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_AC_HIGH"));
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_TARGET_VALUE_PC_LOW", this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_PC_LOW"));
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_TARGET_VALUE_PC_HIGH", this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_PC_HIGH"));
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_TARGET_VALUE_AM_LOW", this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_AM_LOW"));
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_TARGET_VALUE_AM_HIGH", this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_AM_HIGH"));
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_TARGET_VALUE_PM_LOW", this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_PM_LOW"));
        PrefsUtils.savePreference(this.owner.getActivity(), "GLUCOSE_TARGET_VALUE_PM_HIGH", this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_PM_HIGH"));
        // Unit and targets go to settingsStore in two separate saves, the unit first.
        HashMap<String, Object> hashMap2 = new HashMap<>();
        hashMap2.put("GLUCOSE_UNIT", this.owner.currentValues.get("GLUCOSE_UNIT").toString());
        this.owner.settingsStore.save(hashMap2);
        HashMap<String, Object> hashMap3 = new HashMap<>();
        // Each cast throws ClassCastException if currentValues holds another type for that key. A
        // missing key puts null here, which the unboxing in the profile copy below turns into a
        // NullPointerException.
        hashMap3.put("GLUCOSE_TARGET_VALUE_AC_LOW", (Integer) this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_AC_LOW"));
        hashMap3.put("GLUCOSE_TARGET_VALUE_AC_HIGH", (Integer) this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_AC_HIGH"));
        hashMap3.put("GLUCOSE_TARGET_VALUE_PC_LOW", (Integer) this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_PC_LOW"));
        hashMap3.put("GLUCOSE_TARGET_VALUE_PC_HIGH", (Integer) this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_PC_HIGH"));
        hashMap3.put("GLUCOSE_TARGET_VALUE_AM_LOW", (Integer) this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_AM_LOW"));
        hashMap3.put("GLUCOSE_TARGET_VALUE_AM_HIGH", (Integer) this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_AM_HIGH"));
        hashMap3.put("GLUCOSE_TARGET_VALUE_PM_LOW", (Integer) this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_PM_LOW"));
        hashMap3.put("GLUCOSE_TARGET_VALUE_PM_HIGH", (Integer) this.owner.currentValues.get("GLUCOSE_TARGET_VALUE_PM_HIGH"));
        this.owner.settingsStore.save(hashMap3);
        GlucoseTargetFragment glucoseTargetFragment = this.owner;
        // The returned profile's id decides whether any database write happens; an id of zero or
        // less leaves only preferences and settingsStore updated.
        DeviceProfile activeProfile = glucoseTargetFragment.repository.getTargets(glucoseTargetFragment.getActivity());
        // Copy the new targets into the active profile and write them back to its stored plan row
        if (activeProfile.id > 0) {
            // Each Integer is unboxed and boxed again as a Double, so a stored 70 becomes 70.0 in
            // the profile.
            activeProfile.acLow = Double.valueOf(((Integer) hashMap3.get("GLUCOSE_TARGET_VALUE_AC_LOW")).intValue());
            activeProfile.acHigh = Double.valueOf(((Integer) hashMap3.get("GLUCOSE_TARGET_VALUE_AC_HIGH")).intValue());
            activeProfile.pcLow = Double.valueOf(((Integer) hashMap3.get("GLUCOSE_TARGET_VALUE_PC_LOW")).intValue());
            activeProfile.pcHigh = Double.valueOf(((Integer) hashMap3.get("GLUCOSE_TARGET_VALUE_PC_HIGH")).intValue());
            activeProfile.amLow = Double.valueOf(((Integer) hashMap3.get("GLUCOSE_TARGET_VALUE_AM_LOW")).intValue());
            activeProfile.amHigh = Double.valueOf(((Integer) hashMap3.get("GLUCOSE_TARGET_VALUE_AM_HIGH")).intValue());
            activeProfile.pmLow = Double.valueOf(((Integer) hashMap3.get("GLUCOSE_TARGET_VALUE_PM_LOW")).intValue());
            activeProfile.pmHigh = Double.valueOf(((Integer) hashMap3.get("GLUCOSE_TARGET_VALUE_PM_HIGH")).intValue());
            GlucoseTargetRepository glucoseTargetRepository = this.owner.repository;
            Objects.requireNonNull(glucoseTargetRepository);
            if (activeProfile.id > 0) {
                // The plan is looked up by the profile id in String form; its fields are changed
                // in memory first, then written back below.
                DailyPlan findById = glucoseTargetRepository.planDao.getPlanById(String.valueOf(activeProfile.id));
                findById.glucoseAcTargetLow = activeProfile.acLow;
                findById.glucoseAcTargetHigh = activeProfile.acHigh;
                findById.glucosePcTargetLow = activeProfile.pcLow;
                findById.glucosePcTargetHigh = activeProfile.pcHigh;
                findById.glucoseAmTargetLow = activeProfile.amLow;
                findById.glucoseAmTargetHigh = activeProfile.amHigh;
                findById.glucosePmTargetLow = activeProfile.pmLow;
                findById.glucosePmTargetHigh = activeProfile.pmHigh;
                BaseTableDao baseTableDao = glucoseTargetRepository.planDao;
                Objects.requireNonNull(baseTableDao);
                if (!TextUtils.isEmpty(String.valueOf(findById.id))) {
                    // The second map given to updateRows holds only _id; the first holds the
                    // column values.
                    HashMap<String, String> hashMap4 = new HashMap<>();
                    hashMap4.put("_id", String.valueOf(findById.id));
                    HashMap<String, Object> hashMap5 = new HashMap<>();
                    // Dates and systolic targets are written back with the values just read from
                    // this row, so only the eight glucose columns change in content.
                    hashMap5.put("start_date", findById.startDate);
                    hashMap5.put("end_date", findById.endDate);
                    hashMap5.put("glucose_ac_target_low", findById.glucoseAcTargetLow);
                    hashMap5.put("glucose_ac_target_high", findById.glucoseAcTargetHigh);
                    hashMap5.put("glucose_pc_target_low", findById.glucosePcTargetLow);
                    hashMap5.put("glucose_pc_target_high", findById.glucosePcTargetHigh);
                    hashMap5.put("glucose_am_target_low", findById.glucoseAmTargetLow);
                    hashMap5.put("glucose_am_target_high", findById.glucoseAmTargetHigh);
                    hashMap5.put("glucose_pm_target_low", findById.glucosePmTargetLow);
                    hashMap5.put("glucose_pm_target_high", findById.glucosePmTargetHigh);
                    hashMap5.put("systolic_target_low", findById.systolicTargetLow);
                    hashMap5.put("systolic_target_high", findById.systolicTargetHigh);
                    baseTableDao.updateRows(hashMap5, hashMap4);
                }
            }
        }
        // These steps run whether or not a plan row was written, in the same order as in
        // NegativeClickListener.
        this.owner.saveSnapshot();
        this.owner.handleLeaveChoice(this.requestCode, R.string.yes, this.extra);
        // ignoreChanges is cleared last, as in NegativeClickListener.
        this.owner.ignoreChanges = false;
    }

    public GlucoseTargetSaveListener(GlucoseTargetFragment glucoseTargetFragment, int i, Object obj) {
        this.owner = glucoseTargetFragment;
        this.requestCode = i;
        this.extra = obj;
    }
}
