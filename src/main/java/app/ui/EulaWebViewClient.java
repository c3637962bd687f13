package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of the EULA page inside the dialog's WebView.
 */
public class EulaWebViewClient extends WebViewClient {

    public final EulaFragment fragment;

    public EulaWebViewClient(EulaFragment eulaFragment) {
        fragment = eulaFragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
