/*
 * Shows today's plan summary and routes the user to the diary, the plan list or help. The hosting
 * activity must implement DiaryActionListener. onAttach stores it as navigator, and every
 * navigation goes through its switchFragment with this screen's tag as the source: the three
 * buttons and both answers in NewPlanDialogFragment. On each resume, the plan status from the
 * PlanStats helper picks which stored plan to load. The summary goes into the inherited plan field
 * and showPlan draws it, and a historical status also raises the new-plan prompt. onPause
 * dismisses any dialogs opened under the two child tags.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import app.date.DateUtils;
import app.date.UiUtils;
import model.DailyPlan;
import app.config.PlanStatus;
import app.callback.DiaryActionListener;
import app.plan.PlanStats;
import app.util.ValueMappers;
import com.cyrobex.ifora.R;
import java.util.Calendar;

public class CurrentPlanFragment extends PlanDetailFragment {

    /**
     * Host activity, cast in onAttach; it is null until then, so the click listeners depend on the
     * fragment being attached.
     */
    public DiaryActionListener navigator;

    public ImageButton diaryButton;
    public ImageButton planListButton;
    public ImageButton helpButton;
    /**
     * Read in onResume and forwarded as PLAN_STATUS to the plan list and the new-plan dialog; it
     * is null before the first resume.
     */
    public PlanStatus planStatus;

    // Add activity to assist interaction with other fragments
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            navigator = (DiaryActionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so that a host lacking the interface fails at
            // attach time instead of at the first click.
            throw new ClassCastException(activity.toString() + " must implement " + DiaryActionListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle bundle) {
        View view = inflater.inflate(R.layout.current_plan, container, false);

        // Inherited views are bound before the local buttons, and bindListeners runs before these
        // listeners are set; the inflated layout must contain the ids both steps look up.
        super.bindViews(view);

        diaryButton = (ImageButton) view.findViewById(R.id.btn_diary);
        planListButton = (ImageButton) view.findViewById(R.id.btn_plan_list);
        helpButton = (ImageButton) view.findViewById(R.id.btn_help);

        super.bindListeners();

        diaryButton.setOnClickListener(diaryClickListener);
        planListButton.setOnClickListener(planListClickListener);
        helpButton.setOnClickListener(helpClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean demoMode = ValueMappers.convertBoolean(getActivity(),
                                                     "DEMO_MODE",
                                                     false);
        // helper must be a PlanStats here; any other type makes this cast throw
        // ClassCastException.
        planStatus = ((PlanStats) helper).getPlanStatus();
        PlanStats planStats = (PlanStats) helper;
        Calendar today = Calendar.getInstance();
        DateUtils.setStartOfDay(today);
        // The lookup key is midnight today in epoch milliseconds as a decimal string, so every
        // resume on the same day queries the same instant.
        String time = String.valueOf(today.getTimeInMillis());
        // the plan lookup depends on the position of the status in its enum
        int ordinal = planStatus.ordinal();
        DailyPlan dailyPlan;
        // Ordinal 1 loads the plan covering that instant and ordinal 2 the plan ending before it;
        // any other status leaves dailyPlan null.
        if (ordinal == 1) {
            dailyPlan = planStats.repository.getPlanAt(time);
        } else if (ordinal == 2) {
            dailyPlan = planStats.repository.getPlanEndingBefore(time);
        } else {
            dailyPlan = null;
        }
        // The summary is computed only when a plan was found, so showPlan may receive a null plan.
        plan = dailyPlan != null ?
                planStats.computeSummary(dailyPlan, demoMode) :
                null;
        showPlan();
        // A new dialog is created on every resume with this status; it gets the status as
        // arguments so both of its answers can forward it.
        if (planStatus.equals(PlanStatus.HistoricalPlan)) {
            NewPlanDialogFragment newPlanDialogFragment = new NewPlanDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("PLAN_STATUS", planStatus);
            newPlanDialogFragment.setArguments(bundle);
            newPlanDialogFragment.show(getChildFragmentManager(),
                                                 "FRAGMENT_ALERT_DIALOG");
            Log.i("CurrentPlanFragment", "show alert dialog");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing both tagged dialogs here keeps onResume from stacking a second alert on top
        // of one left over from an earlier resume.
        UiUtils.dismissFragmentByTag(getChildFragmentManager(),
                                                 "FRAGMENT_ALERT_DIALOG");
        UiUtils.dismissFragmentByTag(getChildFragmentManager(),
                                                 "FRAGMENT_HELP_DIALOG");
    }

    public View.OnClickListener diaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            navigator.switchFragment("FRAGMENT_CURRENT_PLAN",
                        "FRAGMENT_DIARY",
                                    null,
                                    true);
        }
    };

    public View.OnClickListener planListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            // The list screen receives the status loaded in the latest onResume.
            bundle.putSerializable("PLAN_STATUS", planStatus);
            navigator.switchFragment("FRAGMENT_CURRENT_PLAN",
                        "FRAGMENT_PLAN_LIST",
                                    bundle,
                                    true);
        }
    };

    public View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HelpDialogFragment
                    .newInstance(R.layout.help_plan)
                    .show(getChildFragmentManager(),
                                                 "FRAGMENT_HELP_DIALOG");
        }
    };

    /**
     * Confirmation shown while the plan is historical: yes goes to the new-plan screen, no goes to
     * the plan list, and each forwards the arguments set in onResume.
     */
    public static class NewPlanDialogFragment extends DialogFragment {

        public DiaryActionListener navigator;

        // Add activity to assist interaction with other fragments
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // Same check as the outer fragment; this dialog is shown through the child
                // fragment manager and attaches to the same activity.
                navigator = (DiaryActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + DiaryActionListener.class.getName());
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm)
                    .setMessage(R.string.create_new_plan_dialog_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            navigator.switchFragment(
                                    "FRAGMENT_CURRENT_PLAN",
                                    "FRAGMENT_NEW_PLAN",
                                    getArguments(),
                                    false);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            navigator.switchFragment(
                                    "FRAGMENT_CURRENT_PLAN",
                                    "FRAGMENT_PLAN_LIST",
                                    getArguments(),
                                    true);
                        }
                    });

            return builder.create();
        }
    }
}
