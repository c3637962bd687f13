package app.callback;

import android.text.Editable;
import android.view.View;

/**
 * A TextWatcher that also names the edited view, so one watcher can serve several fields.
 */
public interface TextWatcherExtended {
    /**
     * Same arguments as TextWatcher, with the edited view first to tell the fields apart.
     */
    void beforeTextChanged(View view, CharSequence text, int start, int count, int after);

    void onTextChanged(View view, CharSequence text, int start, int before, int count);

    void afterTextChanged(View view, Editable editable);
}
