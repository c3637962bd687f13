package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyrobex.ifora.R;

import java.util.Objects;

public class SettingsHostFragment extends Fragment
{
    @Override
    public View M(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_stack, container, false);
    }

    @Override
    public void L(Bundle savedInstanceState)
    {
        super.L(savedInstanceState);
        app.dialog.ActivityProvider.getInstance().host = this;

        if (savedInstanceState != null)
        {
            return;
        }

        SettingsFragment fragment = new SettingsFragment();
        androidx.fragment.app.FragmentManagerImpl fragmentManager = (androidx.fragment.app.FragmentManagerImpl)getChildFragmentManager();
        androidx.fragment.app.BackStackRecord fragmentTransaction = new androidx.fragment.app.BackStackRecord(Objects.requireNonNull(fragmentManager));
        // The settings screen is added into this fragment's own container under a fixed tag so it
        // can be found later.
        fragmentTransaction.g(R.id.fragment_stack, fragment, "FRAGMENT_SETTING_HOME", 1);
        // fragment open transition
        fragmentTransaction.f = 4099;
        fragmentTransaction.commit();
    }
}
