/*
 * FAQ screen that switches between a list-and-search view and a full WebView layer showing one FAQ
 * page inside the host TDLinkActivity. loadFaqPage sets up the WebView and keyboard handling. When
 * a page finishes loading, the web layer appears and the list, search, back and help controls are
 * hidden. The close button and onPause undo this, restoring the tab widget, pan-mode soft input
 * and the focusability of the third tab. The host must be a TDLinkActivity whose tab widget has at
 * least three children.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.view.KeyboardAwareRelativeLayout;

import app.date.UiUtils;

public class FaqFragment2 extends BaseWebFragment {

    public ExpandableListView faqList;
    public EditText searchField;
    public ImageButton backButton;
    public ImageButton helpButton;
    public ImageView titleImage;
    public TextView titleText;
    public RelativeLayout searchBackground;
    public RelativeLayout contentBackground;
    public KeyboardAwareRelativeLayout faqContentLayout;
    public ImageButton closeButton;
    public WebView faqWebView;

    public int faqIndex;

    /**
     * Cached in onCreateView. The listeners and onPause rely on it being set before they run.
     */
    public TDLinkActivity activity;

    /**
     * Keyboard layout change listener.
     */
    public KeyboardAwareRelativeLayout.OnLayoutChangedListener layoutChangeListener = new KeyboardAwareRelativeLayout.OnLayoutChangedListener() {
    };

    public View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Pops this screen from the parent fragment's back stack.
            closeHost();
        }
    };

    public View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reverses the state set by loadFaqPage and onPageFinished, bringing back the list
            // view and the tab bar.
            faqContentLayout.setVisibility(View.INVISIBLE);
            contentBackground.setVisibility(View.VISIBLE);
            searchBackground.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.VISIBLE);
            activity.setTabWidgetVisibility(View.VISIBLE);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            activity.tabHost.getTabWidget().getChildAt(2).setFocusable(true);
            // Hides any keyboard the web page opened, using the WebView's window token.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(faqWebView.getWindowToken(), 0);
        }
    };

    public View.OnClickListener helpListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(R.layout.help_faq2);
            helpDialog.show(getChildFragmentManager(),
                    "FRAGMENT_HELP_DIALOG");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq_content2, container, false);
        faqList = (ExpandableListView) view.findViewById(R.id.elv_content);
        searchField = (EditText) view.findViewById(R.id.edit_search);
        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        helpButton = (ImageButton) view.findViewById(R.id.btn_help);
        titleImage = (ImageView) view.findViewById(R.id.img_title);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        searchBackground = (RelativeLayout) view.findViewById(R.id.search_background);
        contentBackground = (RelativeLayout) view.findViewById(R.id.content_background);
        faqContentLayout = (KeyboardAwareRelativeLayout) view.findViewById(R.id.faq_content_background);
        closeButton = (ImageButton) view.findViewById(R.id.btn_close);
        faqWebView = (WebView) view.findViewById(R.id.wv_faq_content);

        bindListeners();

        activity = ((TDLinkActivity) getActivity());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The window input mode and tab focus belong to the whole activity. Leaving the screen
        // resets them so other tabs do not stay in the web-page mode.
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
        activity.setTabWidgetVisibility(View.VISIBLE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        activity.tabHost.getTabWidget().getChildAt(2).setFocusable(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadFaqPage(String faqUrl) {
        faqWebView.getSettings().setJavaScriptEnabled(true);
        // Resize mode lets the page shrink above the keyboard. Making the third tab unfocusable
        // keeps focus from moving off the page onto the tab bar.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        activity.tabHost.getTabWidget().getChildAt(2).setFocusable(false);
        faqWebView.requestFocus(View.FOCUS_DOWN);
        faqWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Requests focus on press and release so fields inside the page can take keyboard
                // input. Returning false leaves the touch for the WebView to handle as usual.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });
        faqWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens inside this same WebView, and returning true stops the URL from
                // being handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs after each page finishes loading, including links followed inside the page,
                // and scrolls each one to the top.
                faqContentLayout.setVisibility(View.VISIBLE);
                contentBackground.setVisibility(View.INVISIBLE);
                searchBackground.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.INVISIBLE);
                view.scrollTo(0, 0);
            }
        });
        faqWebView.loadUrl(faqUrl);
    }

    public void bindListeners() {
        // Called from onCreateView after the views are found, because the listeners use them.
        faqContentLayout.setOnLayoutChangedListener(layoutChangeListener);
        backButton.setOnClickListener(backListener);
        helpButton.setOnClickListener(helpListener);
        closeButton.setOnClickListener(closeListener);
    }


}
