/*
 * Help dialog with no title bar that inflates the layout resource passed to newInstance and
 * dismisses itself when its root view is tapped. The layout must contain a RelativeLayout with id
 * help_root, or onCreateView fails.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.ifora.R;

public class HelpDialogFragment extends DialogFragment {
    public RelativeLayout helpRoot;

    public View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getArguments().getInt("HELP_DRAWABLE_ID"), container, false);
        helpRoot = (RelativeLayout) view.findViewById(R.id.help_root);
        helpRoot.setOnClickListener(closeListener);
        return view;
    }

	/**
	 * Stores the layout id under "HELP_DRAWABLE_ID", the key onCreateView reads. Building the
	 * fragment any other way leaves getArguments() null.
	 */
	public static HelpDialogFragment newInstance(int res) {
		HelpDialogFragment fragment = new HelpDialogFragment();
        Bundle args = new Bundle();
        args.putInt("HELP_DRAWABLE_ID", res);
        fragment.setArguments(args);
		return fragment;
	}
	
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
