package app.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the dialogs that cover the whole screen (start, EULA, upload, import): no title, full
 * screen theme.
 */
public class FullScreenDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }
}
