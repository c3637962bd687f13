/*
 * Shows a web page in a dialog and lets the page call back into the app. The page address comes
 * from the "URL" argument and is reloaded on each resume. The close button sends a cancel result
 * to the target fragment and dismisses the dialog. A "finish" call from the page closes the
 * progress dialog.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.cyrobex.ifora.R;

public class FaqWebFragment extends FaqDialogFragment {
    public WebView webView;
    public ImageButton closeButton;

    public View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A target fragment must be set before this dialog is shown; the activity's intent
            // goes along as the result data.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        v = inflater.inflate(R.layout.faq_get_start_anim, container, false);
        webView = (WebView) v.findViewById(R.id.wv_faq_content);
        closeButton = (ImageButton) v.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(closeListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        // The fragment must be given arguments holding a "URL" string.
        String path = args.getString("URL");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(path);
        // Page script can reach js() as android.js(...).
        webView.addJavascriptInterface(this, "android");
    }

    @JavascriptInterface
    public void js(String param) {
        // Only the exact string "finish" has an effect; any other value is ignored.
        if (param.equals("finish")) {
            // The page calls in on the WebView's bridge thread; fragments are touched on the main one.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }
    }
}
