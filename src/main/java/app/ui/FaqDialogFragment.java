/*
 * A base dialog fragment that shows a borderless, untitled dialog which closes on back or an
 * outside touch, and can close a progress dialog held by tag in its child fragment manager.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.ifora.R;

import app.date.UiUtils;

public class FaqDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreate runs first, so getTheme here yields the no-border theme set there.
        Dialog faqDialog = new Dialog(requireContext(), getTheme());
        faqDialog.setCanceledOnTouchOutside(true);
        faqDialog.setCancelable(true);
        return faqDialog;
    }

    /** Closes a progress dialog shown over this dialog's pages. */
    public void dismissProgress() {
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
    }
}
