/*
 * Hosts one child fragment inside a stack container layout. onCreate asks the helper, cast to
 * PlanStats, for the current plan status and chooses the child fragment from it. It adds that
 * child with a fade transition only on first creation. onCreateView just inflates the container
 * the child is placed into.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.config.PlanStatus;
import app.plan.PlanStats;
import com.cyrobex.ifora.R;

public class PlanStatusFragment extends TypedFragment {
    public Fragment statusFragment;
    public Fragment contentFragment;
    public int currentPage;
    public int previousPage;

    public PlanStatusFragment() {
        super(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stack, container, false);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // helper must be a PlanStats here, or the cast fails while the fragment is being created.
        PlanStatus planStatus = ((PlanStats) helper).getPlanStatus();
        Bundle bundle = new Bundle();
        bundle.putSerializable("PLAN_STATUS", planStatus);

        String contentFragmentTag = "";
        // The statuses at ordinal positions 0, 1 and 2 all show the same current-plan fragment.
        switch (planStatus.ordinal()) {
            case 0:
            case 1:
            case 2:
                contentFragment = new CurrentPlanFragment2();
                contentFragmentTag = "FRAGMENT_CURRENT_PLAN2";
                break;

            default:
                contentFragment = null;
                break;
        }

        // After re-creation the child fragment manager restores the earlier child itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction tran = getChildFragmentManager().beginTransaction();
        tran.add(R.id.fragment_stack, contentFragment, contentFragmentTag);
        tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        tran.commit();

    }
}
