package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import network.NetworkUtils;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 取得常見問題內容的工作
 */
public class FaqContentTask extends AsyncTask {
    public URL lastUrl;
    public Context context;
    public boolean failed;

    public FaqContentTask(Context context) {
        this.context = context;
        this.failed = false;
        Locale locale = context.getResources().getConfiguration().locale;
        String lang = Locale.US.getLanguage();
        NetworkUtils.isNetworkAvailable(context);
    }


    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p/>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    public Object doInBackground(Object[] params) {
        ByteArrayBuffer baf = null;
        try {
            failed = false;
            if (!isCancelled()) {
                InputStream is = null;
                BufferedInputStream bis = null;
                // The URLs are tried in order. A 404 moves on to the next one, and the first other
                // response is read. If none answers, null is returned.
                for (URL u : (URL[]) params) {
                    HttpURLConnection uc = (HttpURLConnection) u.openConnection();
                    uc.setConnectTimeout(15000);
                    uc.setReadTimeout(15000);
                    // a missing page falls through to the next URL
                    if (uc.getResponseCode() == 404) {
                        Locale.US.getLanguage();
                        continue;
                    }
                    is = uc.getInputStream();
                    lastUrl = u;
                    // This opens a second connection that is only given timeouts. The stream being
                    // read comes from the first connection, whose timeouts are set when it is opened.
                    URLConnection ucforwait = u.openConnection();
                    ucforwait.setConnectTimeout(15000);
                    ucforwait.setReadTimeout(15000);
                    bis = new BufferedInputStream(is);
                    break;
                }
                if (bis == null) {
                    return baf;
                }
                if (isCancelled()) {
                    return baf;
                }
                // 5000 is only the starting capacity. The buffer grows as bytes are appended.
                baf = new ByteArrayBuffer(5000);
                int b = 0;
                // One blocking read waits for data, then everything already available is drained
                // in chunks. End of stream or a cancel stops the loop.
                while (true) {
                    b = bis.read();
                    if (b == -1) {
                        break;
                    }
                    baf.append((byte) b);
                    if (isCancelled()) {
                        break;
                    }
                    int size;
                    while ((size = bis.available()) > 0) {
                        byte[] data = new byte[size];
                        size = bis.read(data, 0, size);
                        baf.append(data, 0, size);
                        // A cancel breaks only the inner drain. The outer loop then reads one more
                        // byte and checks again.
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any IO error sets failed and returns whatever was buffered, which may be null or
            // partial content.
            failed = true;
            Log.e(FaqContentTask.class.getName(), "get faq content error", e);
        }
        return baf;
    }

    /**
     * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
     * {@link #doInBackground(Object[])} has finished.</p>
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
