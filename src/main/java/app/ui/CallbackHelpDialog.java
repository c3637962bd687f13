/*
 * Shows a help dialog with no title bar. Its layout resource id comes from the "HELP_DRAWABLE_ID"
 * argument, and any tap on the root view closes it. When it stops with a callback set, it resets
 * the meter fragment reached through that callback.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.ifora.R;

public class CallbackHelpDialog extends DialogFragment {

    public RelativeLayout helpRoot;

    public View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is null unless arguments were set, so the caller must supply a Bundle
        // holding "HELP_DRAWABLE_ID" before the dialog is shown.
        View view = inflater.inflate(getArguments().getInt("HELP_DRAWABLE_ID"), container, false);
        helpRoot = (RelativeLayout) view.findViewById(R.id.help_root);
        helpRoot.setOnClickListener(closeListener);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The callback must be a MainScreenCallback at runtime, or this cast throws
        // ClassCastException.
        if(callback != null) {
            ((MainScreenCallback)callback).settings.meterFragment.reset();
        }
    }

    public interface DismissCallback {
    }

    public DismissCallback callback;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_HelpDialog);
    }
	
	@Override
    public void onResume() {
		super.onResume();
    }
}
