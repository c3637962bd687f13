/*
 * Shows the license agreement in a full-screen dialog whose WebView loads a bundled HTML page for
 * the device language. When the localized file is absent from the assets, it loads the English
 * page instead. The OK button reports acceptance to the listener only while the agree box is
 * checked.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * User license agreement dialog.
 */
public class EulaFragment extends FullScreenDialogFragment {

    /**
     * Must also implement TDLinkActivity.AcceptCallback, because the OK handler casts it to that
     * type.
     */
    public AcceptListener listener;

    public CheckBox agreeCheckBox;
    public Button okButton;
    public WebView contentView;

    public String contentUrl;

    /**
     * Receives the result of the agreement dialog.
     */
    public interface AcceptListener {
    }

    public View.OnClickListener okClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Clicks are ignored unless the box is checked, so the callback always receives true.
            if (v.getId() == R.id.btn_ok && agreeCheckBox.isChecked()) {
                ((TDLinkActivity.AcceptCallback)listener).acceptEula(agreeCheckBox.isChecked());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eula_dialog, container, false);
        agreeCheckBox = (CheckBox) view.findViewById(R.id.cb_agree);
        okButton = (Button)view.findViewById(R.id.btn_ok);
        contentView = (WebView) view.findViewById(R.id.wv_eula);

        okButton.setOnClickListener(okClickListener);

        // Unlike BaseWebFragment.languageFor, this version keeps the full string for any Chinese
        // locale. A Traditional Chinese Taiwan locale therefore yields "zh_TW_#Hant", which is
        // trimmed here to "zh_TW".
        String language = languageFor(getResources().getConfiguration().locale);

        if (language.equals("zh_TW_#Hant")) {
            language = language.replace("_#Hant", "");
        }

        try {
            URL[] url = new URL[]{
                    new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", language)),
                    new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", languageFor(Locale.ENGLISH)))
            };

            // If checking the assets throws, contentUrl becomes an empty string, and that is what
            // the WebView loads.
            contentUrl = pickAvailableUrl(url);

            WebSettings settings = contentView.getSettings();
            settings.setJavaScriptEnabled(true);
            contentView.setWebViewClient(new EulaWebViewClient(this));
            contentView.loadUrl(contentUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return view;
    }

    public final String pickAvailableUrl(URL[] possibleUrls) {
        try {
            String fullPath = possibleUrls[0].toString();
            // Example: for .../android_asset/EULA/zh_TW/eula.html, filePath is
            // EULA/zh_TW/eula.html, lastPart is eula.html and folder is EULA/zh_TW. The first URL
            // is kept only if that asset folder lists eula.html.
            String filePath = fullPath.substring(fullPath.indexOf("android_asset/") + "android_asset/".length());
            String lastPart = filePath.substring(filePath.lastIndexOf("/") + 1);
            String folder = filePath.substring(0, filePath.length() - lastPart.length() - 1);

            List<String> filesList = Arrays.asList(getResources().getAssets().list(folder));

            return filesList.contains(lastPart) ? possibleUrls[0].toString() : possibleUrls[1].toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Null gives "en", Chinese locales give their full toString, and all others give only their
     * language code.
     */
    public final String languageFor(Locale locale) {
        String language = Locale.US.getLanguage();
        if (locale != null) {
            if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                language = locale.toString();
            } else {
                language = locale.getLanguage();
            }
        }
        return language;
    }

}
