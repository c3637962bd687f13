package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.ifora.R;

/**
 * Hosts the FAQ pages in a fragment stack and shows the FAQ home page first.
 */
public class FaqFragment extends BaseWebFragment {

    @Override
    public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        FaqHomeFragment initialFragment = new FaqHomeFragment();
        androidx.fragment.app.FragmentManagerImpl fragmentManager = (androidx.fragment.app.FragmentManagerImpl) l();
        androidx.fragment.app.BackStackRecord fragmentTransaction = new androidx.fragment.app.BackStackRecord(fragmentManager);
        // Adds the home fragment under tag FAQ_HOME into the fragment_stack container from the
        // layout.
        fragmentTransaction.g(R.id.fragment_stack, initialFragment, "FRAGMENT_FAQ_HOME", 1);
        // fade transition
        fragmentTransaction.f = 4099;
        // The commit is queued, so the home page appears after this method returns.
        fragmentTransaction.l();
    }

    @Override
    public View M(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stack, container, false);
    }
}
