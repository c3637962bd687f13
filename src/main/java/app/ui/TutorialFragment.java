/*
 * Shows a tutorial manual PDF in a WebView, chosen from the locale, the flag passed to newInstance
 * and, for US locales, a meter picked in a spinner. onCreateView reads the flag from the arguments
 * and wires the back button, spinner and overlay view. onResume triggers loading unless the
 * inherited offline flag is set; for US locales loading happens from the spinner's selection
 * callback instead. loadFaqContent builds the address and either loads it straight through the
 * online document viewer or hands it to loadPdf, which checks the server's response in the
 * background and falls back to an English manual. selectedChoice is shared state written by the
 * spinner listener and read by loadFaqContent.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import app.util.ValueMappers;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

public class TutorialFragment extends BaseWebFragment {

    public WebView webView;
    public ImageButton backButton;
    public Spinner meterSpinner;
    public View filterView;
    public Boolean isIdiamond;

    public TDLinkActivity activity;

    //back button
    public View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Goes back by popping the back stack of the parent's child fragment manager, not this
            // fragment's own.
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    };

    public View.OnClickListener filterClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Dispatches on the id of the clicked view, so one listener can show or hide the
            // overlay depending on which view was clicked.
            switch (v.getId())
            {
                case R.id.spinnerFAQChoiceMeter:
                    filterView.setVisibility(View.VISIBLE);
                    break;
                case R.id.viewFiltherFAQ:
                    filterView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    /**
     * A value of -1 means nothing has been picked yet; loadFaqContent maps -1 to a general US
     * manual, 1 and 2 to specific meter manuals, and 0 or any other value to the default manual.
     */
    public int selectedChoice = -1;

    public class ItemSelectionListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
        {
            selectedChoice = position;
            // The choice is stored before reloading because loadFaqContent reads selectedChoice to
            // pick the US manual.
            loadFaqContent();

            filterView.setVisibility(View.INVISIBLE);

            //Hack: we simply want to set the mOldSelectedPosition to -1, but no interface is presented to do so.
            try
            {
                // A spinner only reports a selection that differs from its previous position, so
                // invalidating that position lets picking the same item again reload the content;
                // if reflection fails, the error is printed and the new selection still stands.
                Field f = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                f.setAccessible(true);
                f.setInt(meterSpinner, AdapterView.INVALID_POSITION);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0)
        {
            filterView.setVisibility(View.INVISIBLE);
        }
    }

    public class ItemLongClickIgnorer implements AdapterView.OnItemLongClickListener
    {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
        {
            // Returning false leaves the long click unconsumed, so normal handling continues.
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offline shows an alert and loads nothing. US locales skip loading here and rely on the
        // spinner selection instead.
        if (offline) {
            showAlertDialog();
        } else {
            if (!locale.getCountry().equals("US")) {
                loadFaqContent();
            }
        }

        // The activity reference is kept so onPause can restore the orientation and then clear it.
        activity = (TDLinkActivity) getActivity();

        // Rotation follows the sensor only while this screen is shown; onPause restores portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Dismisses any progress shown while content was loading, so it does not outlive the
        // visible screen.
        dismissProgress();

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity = null;
    }

    class ShowViewOnTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1)
        {
            filterView.setVisibility(View.VISIBLE);
            // Returning false lets the touch continue to the view's normal click handling after
            // the overlay is shown.
            return false;
        }
    }

    class ShowViewOnTouchListener2 implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1)
        {
            filterView.setVisibility(View.VISIBLE);
            // Same as the overlay listener above, attached to the spinner so that touching it also
            // reveals the overlay.
            return false;
        }
    }

    public static TutorialFragment newInstance(boolean isIdia) {
        TutorialFragment fragment = new TutorialFragment();
        // Kept in the arguments, which a fragment rebuilt by the system gets back; loadFaqContent
        // and loadPdf unbox isIdiamond, so onCreateView sets it before either runs.
        Bundle args = new Bundle();
        args.putBoolean("IS_IDIAMOND", isIdia);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq_tutorial_pdf, container, false);
        // Requires the fragment to be created through newInstance; otherwise getArguments returns
        // null.
        isIdiamond = getArguments().getBoolean("IS_IDIAMOND");

        webView = (WebView)view.findViewById(R.id.wv_faq_content);
        backButton = (ImageButton)view.findViewById(R.id.btn_back);
        filterView = (View)view.findViewById(R.id.viewFiltherFAQ);

        meterSpinner = (Spinner)view.findViewById(R.id.spinnerFAQChoiceMeter);
        // Each view is null-checked, so a layout missing one of them still inflates without wiring
        // that part.
        if (meterSpinner != null)
        {
            // The choices come from a string array resource, and the same row layout is used for
            // both the closed spinner and its drop-down.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(meterSpinner.getContext(), R.array.faq_choice_meter, R.layout.myspinner);
            adapter.setDropDownViewResource(R.layout.myspinner);
            meterSpinner.setAdapter(adapter);
        }

        //back button
        if (backButton != null)
        {
            backButton.setOnClickListener(backClickListener);
        }

        if (filterView != null)
        {
            filterView.setOnClickListener(filterClickListener);
            filterView.setOnTouchListener(new ShowViewOnTouchListener());
        }

        if (meterSpinner != null)
        {
            meterSpinner.setOnItemSelectedListener(new ItemSelectionListener());
            meterSpinner.setOnItemLongClickListener(new ItemLongClickIgnorer());
            meterSpinner.setOnTouchListener(new ShowViewOnTouchListener2());
        }

        return view;
    }

    // Checks whether the PDF is reachable and shows it through the online viewer, falling back to the English manual
    public final void loadPdf(final WebView wv, final String webPage)
    {
        // A null or empty address loads nothing and starts no background task.
        if ((webPage == null) || webPage.equals(""))
        {
            return;
        }

        AsyncTask<String, Integer, Integer> getPdfUrlTask = new AsyncTask<String, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(String... params)
            {
                int result = -1;
                try
                {
                    // Only the status code is read; any exception, such as no network or a
                    // malformed address, leaves the result at -1.
                    URL url = new URL(params[0]);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    result = connection.getResponseCode();
                }
                catch (Exception e)
                {
                    Log.e("Tutorial", "Loading webView error:", e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                String url;
                // Any code other than 200, including redirects and the -1 error value, falls back
                // to the English manual. For example, a German address that returns 404 loads the
                // English manual in the variant chosen by isIdiamond.
                if (result != 200)
                {
                    if (isIdiamond) {
                        url = String.format("%s%s%s%s%s%s%s",
                                "https://docs.google.com/viewer?embedded=true&url=",
                                "https://www.vendor.example/app/content/faq_v2/",
                                "en",
                                "/tutorial/android/",
                                "app_usermanual_idiamond_",
                                "en",
                                ".pdf");
                    } else {
                        url = String.format("%s%s%s%s%s%s%s",
                                "https://docs.google.com/viewer?embedded=true&url=",
                                "https://www.vendor.example/app/content/faq_v2/",
                                "en",
                                "/tutorial/android/",
                                "app_usermanual_",
                                "en",
                                ".pdf");
                    }
                }
                else
                {
                    // On success the probed address is appended unencoded after the viewer prefix.
                    url = ValueMappers.newStringBuilder("https://docs.google.com/viewer?embedded=true&url=")
                            .append(webPage)
                            .toString();
                }

                // onPostExecute runs on the UI thread, where the WebView has to be called.
                wv.loadUrl(url);
            }
        };

        getPdfUrlTask.execute(webPage);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void loadFaqContent()
    {
        // By default only the language code is used, such as "de" for a German locale.
        String language = locale.getLanguage();
        // Taiwanese locales keep the country part. A locale whose string is "zh_TW_#Hant" becomes
        // "zh_TW", so the manual path uses zh_TW in both the folder and the file name.
        if (locale.toString().contains("zh_TW"))
        {
            meterSpinner.setVisibility(View.GONE);
            filterView.setVisibility(View.INVISIBLE);

            language = locale.toString();
            if (language.equals("zh_TW_#Hant"))
            {
                language = language.replace("_#Hant", "");
            }
        }
        else if (locale.getCountry().equals("US"))
        {
            meterSpinner.setVisibility(View.VISIBLE);
            filterView.setVisibility(View.VISIBLE);
        }
        else
        {
            meterSpinner.setVisibility(View.GONE);
            filterView.setVisibility(View.INVISIBLE);
        }

        // JavaScript is enabled for the embedded document viewer page.
        webView.getSettings().setJavaScriptEnabled(true);

        String uri;
        // The language appears twice, once as the folder and once in the file name; "de" gives a
        // path ending in /de/tutorial/android/app_usermanual_de.pdf, with "idiamond_" added to the
        // name when the flag is set.
        if (isIdiamond) {
            uri = String.format("%s%s%s%s%s%s",
                    "https://www.vendor.example/app/content/faq_v2/",
                    language,
                    "/tutorial/android/",
                    "app_usermanual_idiamond_",
                    language,
                    ".pdf");
        } else {
            uri = String.format("%s%s%s%s%s%s",
                    "https://www.vendor.example/app/content/faq_v2/",
                    language,
                    "/tutorial/android/",
                    "app_usermanual_",
                    language,
                    ".pdf");
        }

        String usFaqUrl = "https://www.vendor.example/app/content/faq_v2/en/tutorial_us/ios/Premium_V10_BLE_User_Manual.pdf";
        // Choice 0 and any other unlisted value except -1 keep the default manual assigned above.
        switch (selectedChoice)
        {
            case 1:
                usFaqUrl = "https://www.vendor.example/app/content/faq_v2/en/tutorial_us/ios/TN'G_User_Manual_(Bluetooth_V3).pdf";
                break;
            case 2:
                usFaqUrl = "https://www.vendor.example/app/content/faq_v2/en/tutorial_us/ios/TN'G_Voice_User_Manual.pdf";
                break;
            default:
                if (selectedChoice == -1)
                {
                    usFaqUrl = String.format("%s%s%s%s",
                            "https://www.vendor.example/app/content/faq_v2/",
                            "en",
                            "/tutorial/android/",
                            "app_testngo_us.pdf");
                }

                break;
        }

        // US locales always load the spinner-chosen manual, whatever the language, and still go
        // through the availability check.
        if (locale.getCountry().equals("US"))  //load product specific tutorial
        {
            loadPdf(webView, usFaqUrl);
        }
        else
        {
            // Only non-English manuals go through the availability check; English loads directly
            // because the fallback would be English anyway.
            if (!language.equals("en")) {
                loadPdf(webView, uri);
            } else {
                StringBuilder url = new StringBuilder(uri);
                // The viewer prefix is inserted at the front, giving the same wrapped form that
                // loadPdf builds on success.
                url.insert(0, "https://docs.google.com/viewer?embedded=true&url=");
                webView.loadUrl(url.toString());
            }
        }
    }
}
