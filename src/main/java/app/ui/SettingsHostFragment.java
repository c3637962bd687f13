/*
 * Shows the settings screen inside a child fragment stack. onCreate registers this fragment as the
 * shared host and, on first creation only, adds the home settings fragment with a fade transition.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.ifora.R;


public class SettingsHostFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_stack, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs before the restore check, so the shared instance's host field is updated on
        // every creation, including when the system recreates this fragment.
        app.dialog.ActivityProvider.getInstance().host = this;

        // After recreation the child fragment manager restores its own fragments, so adding
        // another SettingsFragment here would stack a duplicate.
        if (savedInstanceState != null)
        {
            return;
        }

        SettingsFragment fragment = new SettingsFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The tag lets the home settings page be looked up later through the child fragment
        // manager.
        fragmentTransaction.add(R.id.fragment_stack, fragment, "FRAGMENT_SETTING_HOME");
        // fragment open transition
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }
}
