package com.cyrobex.ifora.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrobex.ifora.R;

import java.util.Calendar;

import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import app.date.UiUtils;
import app.plan.AppRepository;
import bluetooth.scan.DeviceIdStore;
import app.util.ValueMappers;

public class AboutPreference extends DialogPreference{

	public static final int ZERO = 0;
	/**
	 * Built by initDatabase from either constructor, so demoListener can use it without a null
	 * check.
	 */
	public AppRepository repository;
	public SQLiteDatabase database;
	public TextView versionText;
	public TextView uuidText;

	public DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Login and meter values are cleared only once the user confirms the reset.
			DialogFragment dialog2 = new ResetFactoryDialog();
			// The confirmation goes into the child fragment manager of the fragment tagged
			// FRAGMENT_SETTING, so the context must be a FragmentActivity holding that fragment.
			dialog2.show(((FragmentActivity)getContext()).getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager(), "FRAGMENT_RESET_DIALOG");
		}
	};

	public DialogInterface.OnClickListener demoListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DialogFragment dialog2;
			String tag;
			// Existing plan data blocks demo generation: the user gets ResetFirstDialog instead of
			// CreateDemoRecordDialog.
			if (repository.hasPlanData()) {
				dialog2 = new ResetFirstDialog();
				tag = "FRAGMENT_RESET_FIRST_DIALOG";
			} else {
				dialog2 = new CreateDemoRecordDialog();
				tag = "FRAGMENT_CREATE_DEMO_RECORD_DIALOG";
			}

			dialog2.show(((FragmentActivity)getContext()).getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager(), tag);
		}
	};

    public final void initDatabase() {
        database = TdLinkDbHelper.getInstance(getContext()).getWritableDatabase();

		// The stored value is turned into text and parsed, so a Boolean true or the string "true"
		// in any case gives demo mode, and anything else, including the default, gives false.
		boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
		repository = AppRepository.getInstance(database, demoMode);
    }

    public AboutPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDatabase();
    }

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDatabase();
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setIcon(R.drawable.ic_launcher);
        // Both buttons are added here, but showDialog hides them until the version text is tapped.
        builder.setPositiveButton(R.string.btn_reset, resetListener);
        builder.setNeutralButton(R.string.btn_demo, demoListener);
        
    }
    
	@Override
	public void showDialog(Bundle state) {
		// The dialog must be shown first, because AlertDialog creates its buttons only then and
		// setButtonsVisible reads them from getDialog().
		super.showDialog(state);
		setButtonsVisible(false);
	}
	
	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		versionText = (TextView) view.findViewById(R.id.tv_version_declare);
		uuidText = (TextView) view.findViewById(R.id.tv_uuid);
		
		versionText.setOnClickListener(versionClickListener);

		Log.e("0927", "1");
		versionText.setText(Html.fromHtml(String.format(
				getContext().getString(R.string.copyright),
				String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
				UiUtils.getVersionName(getContext()),
				UiUtils.getVersionCode(getContext()))
		).toString());
		Log.e("0927", "2");

		Log.e("0927", "???");
		// Shows the ID that DeviceIdStore returns for the key iFORA_BG_UUID.
		uuidText.setText(String.format("UUID : %s", DeviceIdStore.loadOrCreateId(getContext(), "iFORA_BG_UUID")));
		
	}
	
	// Tapping the version text toggles the reset and demo buttons
	public View.OnClickListener versionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setButtonsVisible(true);
		}
	};
	
	// Hides the positive and neutral buttons, or toggles them when toggle is true
	public final void setButtonsVisible(boolean toggle) {
		// Assumes the dialog is already showing; it is called from showDialog and from the version
		// text's click.
		AlertDialog dlg = (AlertDialog) getDialog();
		Button btnPos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		Button btnNeigh = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
		Button btnNeg = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (!toggle) {
			btnPos.setVisibility(View.GONE);
			btnNeigh.setVisibility(View.GONE);			
		} else {
			// The two buttons flip separately, but both start hidden, so they stay in step: the
			// first tap shows both and the second hides both.
			if (btnPos.getVisibility() == View.VISIBLE) {
				btnPos.setVisibility(View.GONE);
			} else {
				btnPos.setVisibility(View.VISIBLE);
			}
			if (btnNeigh.getVisibility() != View.VISIBLE) {
				btnNeigh.setVisibility(View.VISIBLE);
			} else {
				btnNeigh.setVisibility(View.GONE);
			}
		}
		// With all three buttons showing, each gets equal weight and no side margins, so they
		// share the row.
		if (btnNeigh.getVisibility() == View.VISIBLE && btnPos.getVisibility() == View.VISIBLE) {
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.leftMargin = 0;
			params2.rightMargin = 0;
			params2.weight = 1.0f;
			btnPos.setLayoutParams(params2);
			btnNeigh.setLayoutParams(params2);
			btnNeg.setLayoutParams(params2);
		} else {
			// With only the negative button left, it fills the width, inset on each side by 54
			// converted to pixels by UiUtils.dimensionToPixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = params.rightMargin = Math.round(UiUtils.dimensionToPixels(getContext(), 54.0f, 1));
			params.weight = 1.0f;
			btnNeg.setLayoutParams(params);
		}
	}

	// Asks for confirmation before generating demo records
	public static class CreateDemoRecordDialog extends DialogFragment {

		/**
		 * The framework can recreate a static nested fragment without the outer preference, so
		 * these fields are rebuilt in onCreate.
		 */
		public AppRepository repository;
		public SQLiteDatabase database;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			database = TdLinkDbHelper.getInstance(getActivity()).getWritableDatabase();

			boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
			repository = AppRepository.getInstance(database, demoMode);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.confirm)
				.setMessage(R.string.demo_alert_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs on Yes only; No closes the dialog without changing anything.
						repository.generateDemoPlans(getActivity());
						Toast.makeText(getActivity(), R.string.demo_done_msg, Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			return builder.create();
		}
	}

	// Tells the user to reset before creating demo records
	public static class ResetFirstDialog extends DialogFragment {
		/**
		 * Only informs the user; OK closes the dialog with no other action.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.confirm)
				.setMessage(R.string.reset_first)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			return builder.create();
		}
	}

	// Asks for confirmation before the factory reset
	public static class ResetFactoryDialog extends DialogFragment {

		public AppRepository repository;
		public SQLiteDatabase database;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			database = TdLinkDbHelper.getInstance(getActivity()).getWritableDatabase();

			boolean demoMode = ValueMappers.convertBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
			repository = AppRepository.getInstance(database, demoMode);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.confirm)
					.setMessage(R.string.reset_factory)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Login, meter and ID values are cleared only after the user confirms.
							PrefsUtils.savePreference(getActivity(), "GROUP_ID", "");
							PrefsUtils.savePreference(getActivity(), "PATIENT_ID", "");
							PrefsUtils.savePreference(getActivity(), "USERNAME", "");
							PrefsUtils.savePreference(getActivity(), "PASSWORD", "");
							PrefsUtils.savePreference(getActivity(), "METER", "");

							// Runs after the five preferences above are emptied, using the
							// repository built in onCreate.
							repository.btReset(getActivity());
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			return builder.create();
		}
	}
}
