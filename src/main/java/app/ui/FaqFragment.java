package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.ifora.R;

import java.net.MalformedURLException;
import java.net.URL;

import app.faq.AppState;

/**
 * Hosts the FAQ pages in a fragment stack and shows the FAQ home page first.
 */
public class FaqFragment extends BaseWebFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The offline FAQ: the knowledge index (mode 0) and the medication index (mode 1) are
        // checked and kept on the phone, so the lists open from there without a network; online
        // the pages are read from the phone once the content archive (zipUrl) is there too.
        AppState appState = new AppState(getActivity().getApplicationContext());
        String[] indexes = {"http://www.content-host.example/app/content/faq_v2/%1$s/knowledge_%1$s.txt",
                "http://www.faq-content.example/app/content/faq_v2/%1$s/medicine_%1$s.txt"};
        try {
            URL[] content = {new URL(appState.zipUrl), new URL(appState.zipUrl)};
            for (int mode = 0; mode < 2; mode++) {
                URL[] urls = {new URL(String.format(indexes[mode], appState.getLanguageCode(appState.locale))),
                        new URL(String.format(indexes[mode], appState.defaultLanguage))};
                appState.checkAndLoad(content, urls, urls, mode);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (savedInstanceState != null) {
            return;
        }
        FaqHomeFragment initialFragment = new FaqHomeFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Adds the home fragment under tag FAQ_HOME into the fragment_stack container from the
        // layout.
        fragmentTransaction.add(R.id.fragment_stack, initialFragment, "FRAGMENT_FAQ_HOME");
        // fade transition
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The commit is queued, so the home page appears after this method returns.
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stack, container, false);
    }
}
