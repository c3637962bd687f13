/*
 * Handles the "yes" button of the routine settings prompt. It writes five times from the
 * fragment's times map to preferences under the same keys and stores EAT_TIME. It then calls
 * saveTimesSnapshot and handleDialogResult with R.string.yes, and finally clears
 * suppressTabChange.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;

import app.date.PrefsUtils;
import app.util.ValueMappers;

public class SettingsSaveYesListener implements DialogInterface.OnClickListener {

    public final DailyRoutinePreferenceFragment owner;

    public final int tabIndex;

    public final Object tabArg;

    public SettingsSaveYesListener(DailyRoutinePreferenceFragment fragment, int pendingTab, Object tabTag) {
        this.owner = fragment;
        this.tabIndex = pendingTab;
        this.tabArg = tabTag;
    }

    public void onClick(DialogInterface dialog, int which) {
        PrefsUtils.savePreference(this.owner.getActivity(), "GET_UP_TIME", this.owner.times.get("GET_UP_TIME"));
        PrefsUtils.savePreference(this.owner.getActivity(), "BREAKFAST_TIME", this.owner.times.get("BREAKFAST_TIME"));
        PrefsUtils.savePreference(this.owner.getActivity(), "LUNCH_TIME", this.owner.times.get("LUNCH_TIME"));
        PrefsUtils.savePreference(this.owner.getActivity(), "DINNER_TIME", this.owner.times.get("DINNER_TIME"));
        PrefsUtils.savePreference(this.owner.getActivity(), "SLEEP_TIME", this.owner.times.get("SLEEP_TIME"));
        // Unlike the five times, EAT_TIME does not come from the times map; it is derived from
        // mealType through ValueMappers.scaleFactor.
        PrefsUtils.savePreference(this.owner.getActivity(), "EAT_TIME", ValueMappers.scaleFactor(this.owner.mealType));
        DailyRoutinePreferenceFragment dailyRoutinePreferenceFragment = this.owner;
        // The snapshot is taken only after every preference above has been written.
        this.owner.saveTimesSnapshot();
        this.owner.handleDialogResult(this.tabIndex, R.string.yes, this.tabArg);
        this.owner.suppressTabChange = false;
    }
}
