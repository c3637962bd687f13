/*
 * Shows a finished plan by reusing the detail rendering. onCreateView inflates the layout, binds
 * the inherited widgets and slot listeners, then wires the back button to commitPending. onResume
 * reloads the plan named by the "PLAN_ID" argument on every resume, builds its summary with the
 * demo-mode flag, and displays it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.plan.PlanStats;
import app.util.ValueMappers;
import com.cyrobex.ifora.R;

public class PreviousPlanFragment extends PlanDetailFragment {
    public ImageButton backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.previous_plan, container, false);
        // Widgets are bound before the listeners because bindListeners attaches them to the radio
        // fields set here.
        super.bindViews(v);

        backButton = (ImageButton) v.findViewById(R.id.btn_back);

        super.bindListeners();

        backButton.setOnClickListener(backClickListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle arguments = this.getArguments();
        // Without arguments nothing is loaded, so plan stays unset and the screen shows only the
        // layout's contents.
        if (arguments != null) {
            boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
            // Bundle.getInt yields 0 when the key is absent; the id is then passed to the
            // repository as a string.
            int planId = arguments.getInt("PLAN_ID");
            PlanStats stats = (PlanStats) helper;

            plan = stats.computeSummary(stats.repository.getPlanById(String.valueOf(planId)), demoMode);

            // 显示计划
            showPlan();
        }

    }

    /**
     * 监听tap事件
     */
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            commitPending();
        }
    };

}
