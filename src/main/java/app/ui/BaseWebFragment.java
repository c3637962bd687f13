/*
 * Base fragment for screens that download web content. It keeps the current locale's language
 * code, an offline flag and a load-failure flag for subclasses to read. onResume recomputes the
 * language and offline state each time the fragment returns. FetchContentTask shows a
 * non-cancellable progress dialog, tries its URLs in order, and downloads the first one that does
 * not answer 404. On an I/O or URI error it sets loadFailed, so isOffline then reports true. The
 * alert and progress dialogs are child fragments found again by tag, so show and dismiss calls
 * must use the same tag strings.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.ifora.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

import app.date.UiUtils;
import network.NetworkUtils;

public class BaseWebFragment extends Fragment {

    public Locale locale;
    /**
     * Language code from languageFor. FetchContentTask overwrites it with "en" whenever a URL
     * answers 404, so URLs built from it later fall back to English.
     */
    public String language;
    public boolean offline;

    /**
     * Set by FetchContentTask when a download throws. It is cleared at the start of each download
     * and on every resume.
     */
    public boolean loadFailed;


    @Override
    public void onResume() {
        super.onResume();

        // loadFailed is cleared before isOffline runs, so offline here reflects only network
        // availability and not an earlier failed download.
        loadFailed = false;
        locale = getResources().getConfiguration().locale;
        language = languageFor(locale);
        offline = isOffline();
    }

    public void showAlertDialog() {
        AlertDialogFragment fragment = new AlertDialogFragment();
        // Pressing OK closes this whole screen through closeHost. The AlertDialog button dismisses
        // the dialog itself as usual.
        fragment.listener = new AlertDialogFragment.DismissListener() {
            @Override
            public void onConfirmed() {
                closeHost();
            }
        };
        fragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    public void closeHost() {
        // Requires this fragment to be nested inside a parent fragment, because
        // getParentFragment() returns null otherwise. It pops one entry from the parent's child
        // back stack.
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    /** Closes the progress dialog a FetchContentTask shows while it loads. */
    public void dismissProgress() {
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
    }

    public void dismissAlertDialog() {
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * Alert dialog fragment
     */
    public static class AlertDialogFragment extends DialogFragment {

        public DismissListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // With no listener, OK only closes the dialog.
                            if (listener != null) {
                                listener.onConfirmed();
                            }
                        }
                    });

            return builder.create();
        }

        public interface DismissListener {

            void onConfirmed();
        }
    }

    /**
     * Process dialog fragment
     */
    public static class ProgressDialogFragment extends FaqDialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Non-cancellable, so back presses and outside touches cannot remove it. Only a
            // dismiss by its tag closes it.
            setCancelable(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.process_dialog, container, false);

            ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress_bar);
            // The same drawable is used for both modes, so the bar looks the same whichever mode
            // is active.
            progress.setIndeterminate(false);
            progress.setProgressDrawable(getResources().getDrawable(R.anim.progress));
            progress.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
            progress.setMinimumHeight(20);

            return view;
        }
    }

    public class FetchContentTask extends AsyncTask<URL, Void, Object> {

        /**
         * The URL the loop accepted. It stays null when every URL returned 404 or an error
         * occurred first.
         */
        public URL resolvedUrl;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Shown under the same tag that dismissProgress looks up.
            new ProgressDialogFragment()
                    .show(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
        }

        @Override
        public void onCancelled() {
            super.onCancelled();

            // Resolves to this task's own dismissProgress, which removes the same tagged dialog.
            dismissProgress();
        }

        @Override
        public ByteArrayBuffer doInBackground(URL... params) {
            loadFailed = false;

            URL[] urls = params;
            ByteArrayBuffer bytes = null;
            try {
                if (!isCancelled()) {
                    BufferedInputStream input = null;
                    // Each URL gets an HTTP GET, and the first whose status is anything other than
                    // 404 is accepted. Its body is then read through a new URLConnection with
                    // 15-second connect and read timeouts. For example, with a zh_TW page followed
                    // by an English page, a 404 on the first sets language to "en" and the second
                    // is tried.
                    for (URL url : urls) {
                        HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url.toURI()));
                        if (response.getStatusLine().getStatusCode() != 404) {
                            resolvedUrl = url;

                            URLConnection connection = url.openConnection();
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(15000);

                            input = new BufferedInputStream(connection.getInputStream());
                            break;
                        } else {
                            language = Locale.US.getLanguage();
                        }
                    }

                    // input stays null when all URLs returned 404. In that case null is returned
                    // without setting loadFailed.
                    if (input != null) {
                        if (!isCancelled()) {
                            int current;
                            ByteArrayBuffer content = new ByteArrayBuffer(5000);

                            // Reads one byte with a blocking read, then drains in bulk whatever
                            // available() reports, repeating until end of stream. A cancel check
                            // after each chunk stops early.
                            while ((current = input.read()) != -1) {
                                content.append((byte)current);
                                if (isCancelled()) {
                                    break;
                                }
                                int length;
                                byte[] buf;
                                while (((length = input.available()) > 0) && ((buf = new byte[length]) != null)) {
                                    int read = input.read(buf, 0, length);
                                    content.append(buf, 0, read);
                                    if (isCancelled()) {
                                        break;
                                    }
                                }
                            }
                            // The content is returned even if reading stopped on cancellation, so
                            // it may be partial.
                            return content;
                        }
                    }
                }
            } catch (IOException | URISyntaxException ie) {
                // Marks the failure so isOffline reports true until the next resume or download.
                loadFailed = true;
                Log.e(FetchContentTask.class.getName(), "get faq content error", ie);
            }

            return bytes;
        }

        public void dismissProgress() {
            UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
        }
    }

    /**
     * Null gives "en", and any non-Chinese locale gives its language code (fr_FR becomes "fr"). A
     * Chinese locale keeps "zh_TW" only for Taiwan. zh_TW with the Hant script has toString
     * "zh_TW_#Hant" and is trimmed to "zh_TW", while zh_CN falls back to "en".
     */
    public String languageFor(Locale locale) {
        String language = Locale.US.getLanguage();
        if (locale != null) {
            if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                language = locale.toString();
                if (language.equals("zh_TW_#Hant")) {
                    language = language.replace("_#Hant", "");
                }
                if (!language.equals("zh_TW")) {
                    language = Locale.US.getLanguage();
                }
            } else {
                language = locale.getLanguage();
            }
        }
        return language;
    }

    public boolean isOffline() {
        // True when there is no network or the last download failed.
        return !NetworkUtils.isNetworkAvailable(getActivity()) || loadFailed;
    }
}
