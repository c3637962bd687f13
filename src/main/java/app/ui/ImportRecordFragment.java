/*
 * Shows the progress of a meter record import in a full-screen dialog the user cannot cancel.
 * While resumed it listens for status broadcasts and, for each action, sets the description text
 * and shows or hides the progress bar. Failures open an error dialog; onPause stops listening and
 * dismisses that dialog, and onResume shows it again. serviceConnection receives the import
 * service, hands it the meter settings from the arguments and starts its import thread unless one
 * is already running. Finishing, success and some failures unbind the service, and finishing or
 * confirming an error returns control to the host through backToTdLink.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.bluetooth.BluetoothConnection;
import app.callback.ImportHostCallback;
import app.date.UiUtils;

import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.ImportMeterRecordService;
import com.cyrobex.ifora.R;

/**
 * 匯入資料的訊息
 */
public class ImportRecordFragment extends FullScreenDialogFragment {

    public RelativeLayout rootLayout;
    public TextView descriptionView;
    public ProgressBar progressBar;
    //Connection Variables
    public BluetoothConnection importSession;
    /**
     * Read from the arguments in onResume and handed to the import service when it connects.
     */
    public String meterMacAddress;
    public boolean listenMode = false;
    public boolean bleMode = false;
    //Background Import Variables
    public ImportMeterRecordService importService;
    public BroadcastReceiver statusReceiver;
    public app.callback.ImportHostCallback hostCallback;
    /**
     * Last error shown, kept so onResume can reopen the dialog that onPause dismissed.
     */
    private String errorDialogMessage;

	/* Fragment State Management */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ImportHostCallback, or attaching fails with a
            // ClassCastException naming it.
            hostCallback = (app.callback.ImportHostCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + app.callback.ImportHostCallback.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.import_record, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_import);
        descriptionView = (TextView) view.findViewById(R.id.tv_process_description);
        rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
        // The root takes focus so that keyListener receives key events.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        progressBar.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        // Starts with the last message the service published, so a recreated screen shows the
        // current state.
        descriptionView.setText(ImportMeterRecordService.lastStateMessage);
        rootLayout.setOnKeyListener(keyListener);

//进度条样式
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(getResources().getDrawable(R.anim.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
        progressBar.setMinimumHeight(20);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The arguments are read again on every resume; BLUETOOTH_STACK_FAIL set to true skips
        // registering the receiver.
        meterMacAddress = getArguments().getString("METER_MAC_ADDRESS");
        listenMode = getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        bleMode = getArguments().getBoolean("BLE_MODE");
		/*
         *	如果onResume的时候藍牙协定堆叠有Fail的状况;则自动秀出Import Failed画面;
		 */
        boolean status = getArguments().getBoolean("BLUETOOTH_STACK_FAIL");

        if (status == false) {
            statusReceiver = new ImportStatusReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cyrobex.ifora.READY_START_IMPORT");
            intentFilter.addAction("com.cyrobex.ifora.NEED_TO_PAIR_DEVICE");
            intentFilter.addAction("com.cyrobex.ifora.UNKNOWN_EXCEPTION");
            intentFilter.addAction("com.cyrobex.ifora.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
            intentFilter.addAction("com.cyrobex.ifora.CONNECTED_METER_NOT_CORRECT");
            intentFilter.addAction("com.cyrobex.ifora.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
            intentFilter.addAction("com.cyrobex.ifora.EXCEED_RETRY_TIMES");
            intentFilter.addAction("com.cyrobex.ifora.NOT_SUPPORT_METER");
            intentFilter.addAction("com.cyrobex.ifora.CONNECTING_METER");
            intentFilter.addAction("com.cyrobex.ifora.CONNECT_METER_SUCCESS");
            intentFilter.addAction("com.cyrobex.ifora.IMPORTING");
            intentFilter.addAction("com.cyrobex.ifora.IMPORT_SUCCESSFUL");
            intentFilter.addAction("com.cyrobex.ifora.NO_RECORD_TO_IMPORT");
            intentFilter.addAction("com.cyrobex.ifora.COMMUICATION_TIMEOUT");
            intentFilter.addAction("com.cyrobex.ifora.NOT_SUPPORT_BLUETOOTH");
            intentFilter.addAction("com.cyrobex.ifora.FINISH_IMPORT");
            intentFilter.addAction("com.cyrobex.ifora.BT_NOT_ENABLED_EXCEPTION");
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
            // from other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= 33) {
                requireActivity().registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireActivity().registerReceiver(statusReceiver, intentFilter);
            }
            // Reopens the error dialog that onPause dismissed; errorDialogMessage is never
            // cleared, so this happens on every later resume.
            if (errorDialogMessage != null) {
                showErrorDialog(errorDialogMessage);
            }
        } else {
            showErrorDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        // Pairs with the registration in onResume; nulling the field keeps onServiceDisconnected
        // from unregistering it a second time, which would throw.
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not dismiss this screen.
        setCancelable(false);
    }

	/* UI Events */

    public class ImportStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps each status action to what is shown: progress bar, description, error dialog,
            // unbinding or return to the host. An action not listed hides both the bar and the
            // text.
            String action = intent.getAction();
            String message = intent.getExtras().getString("IMPORT_MESSAGE");
            // Views and the child fragment manager are only usable while the fragment is added, so
            // broadcasts arriving after removal are ignored.
            if (!isAdded()) {
                return;
            }
            boolean isProgressVisible = false;
            boolean isDescriptionVisible = false;
            boolean finishImport = false;
            boolean showErrorDialog = false;
            if (action.equals("com.cyrobex.ifora.EXCEED_RETRY_TIMES")
                    || action.equals("com.cyrobex.ifora.COMMUICATION_TIMEOUT")
                    || action.equals("com.cyrobex.ifora.UNKNOWN_EXCEPTION")
                    || action.equals("com.cyrobex.ifora.BT_NOT_ENABLED_EXCEPTION")) {
                isDescriptionVisible = true;
                showErrorDialog = true;
                // Failures that end the import also unbind the service; the pairing and
                // meter-selection problems below show the dialog but leave the service bound.
                unbindImportService();
            } else if (action.equals("com.cyrobex.ifora.NEED_TO_PAIR_DEVICE")
                    || action.equals("com.cyrobex.ifora.NEED_TO_SELECT_ONE_METER_TO_IMPORT")
                    || action.equals("com.cyrobex.ifora.CONNECTED_METER_NOT_CORRECT")
                    || action.equals("com.cyrobex.ifora.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE")) {
                isDescriptionVisible = true;
                showErrorDialog = true;
            } else if (action.equals("com.cyrobex.ifora.NOT_SUPPORT_METER")
                    || action.equals("com.cyrobex.ifora.NO_RECORD_TO_IMPORT")) {
                isDescriptionVisible = true;
            } else if (action.equals("com.cyrobex.ifora.IMPORT_SUCCESSFUL")) {
                unbindImportService();
                isDescriptionVisible = true;
            } else if (action.equals("com.cyrobex.ifora.NOT_SUPPORT_BLUETOOTH")) {
                isDescriptionVisible = true;
                showErrorDialog = true;
            } else if (action.equals("com.cyrobex.ifora.READY_START_IMPORT")
                    || action.equals("com.cyrobex.ifora.CONNECTING_METER")
                    || action.equals("com.cyrobex.ifora.CONNECT_METER_SUCCESS")
                    || action.equals("com.cyrobex.ifora.IMPORTING")) {
                isProgressVisible = true;
                isDescriptionVisible = true;
            } else if (action.equals("com.cyrobex.ifora.FINISH_IMPORT")) {
                finishImport = true;
                unbindImportService();
            }
            // Visibility only changes when it differs, and INVISIBLE keeps the layout space of the
            // hidden view.
            if (isProgressVisible) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            descriptionView.setText(message);
            if (isDescriptionVisible) {
                if (descriptionView.getVisibility() != View.VISIBLE) {
                    descriptionView.setVisibility(View.VISIBLE);
                }
            } else {
                if (descriptionView.getVisibility() != View.INVISIBLE) {
                    descriptionView.setVisibility(View.INVISIBLE);
                }
            }
            // Finishing returns to the host and takes precedence over the error dialog.
            if (finishImport) {
                hostCallback.backToTdLink();
            } else if (showErrorDialog) {
                showErrorDialog(message);
            }
        }
    }

    public View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Every key except home and power is consumed, so back and other keys do nothing on
            // this screen.
            if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
                return false;
            } else {
                return true;
            }
        }
    };

    public final void showErrorDialog(String message) {
        // Saved before the dialog is shown so it can be reopened after a pause.
        errorDialogMessage = message;
        hostCallback.allowScreenOff();
        progressBar.setVisibility(View.INVISIBLE);
        descriptionView.setVisibility(View.INVISIBLE);
        ImportErrorDialog errorDialog = new ImportErrorDialog();
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        errorDialog.setArguments(bundle);
        // The tag lets onPause dismiss this dialog through the child fragment manager.
        errorDialog.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * The import has ended before this screen came back: no progress, only the last message.
     */
    public void showFinishedState() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void showStateMessage(String message) {
        descriptionView.setText(message);
        descriptionView.setVisibility(View.VISIBLE);
    }

	/* Background Import */

    public final void unbindImportService() {
        // The static bound flag is shared with the service, and importService is only set after
        // this fragment's connection has connected, so a fragment that never connected does not
        // unbind.
        if (ImportMeterRecordService.bound && importService != null) {
            getActivity().getApplicationContext().unbindService(serviceConnection);
            // onServiceDisconnected is not called for an ordinary unbind, so the flag is cleared
            // here, and a second call then does nothing.
            ImportMeterRecordService.bound = false;
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Casting to LocalBinder works only for a service in this process and gives direct
            // access to the service object.
            importService = ((ImportMeterRecordService.LocalBinder) binder).getService();
            ImportMeterRecordService.bound = true;
            importService.bindConnection = this;
            importService.meterController = importSession;
            importService.deviceAddress = meterMacAddress;
            importService.meterReady = listenMode;
            importService.bleMode = bleMode;
            // Starts the import thread only when none exists and the service reports no run in
            // progress, so rebinding does not start a second import.
            if (importService.importThread == null && ImportMeterRecordService.running == false) {
                importService.importThread = importService.new ImportThread();
                importService.importThread.start();
            }
            hostCallback.onImportStarted();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection is lost, not on unbindService; clears the bound and
            // in-progress flags and stops listening for status.
            ImportMeterRecordService.bound = false;
            ImportActivity.importInProgress = false;
            if (statusReceiver != null) {
                getActivity().unregisterReceiver(statusReceiver);
                statusReceiver = null;
            }
        }
    };

	/* UI Event */

    public static class ImportErrorDialog extends DialogFragment {

        /**
         * Read from the MESSAGE argument in onCreate, so a dialog the system recreates keeps its
         * text.
         */
        public String message;
        public app.callback.ImportHostCallback hostCallback;

        /**
         * Takes its own host reference from the activity it is attached to, with the same
         * interface check as the outer fragment.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                hostCallback = (app.callback.ImportHostCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + app.callback.ImportHostCallback.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            message = getArguments().getString("MESSAGE");
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_import).setMessage(message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming the error returns to the host the same way
                                    // FINISH_IMPORT does.
                                    hostCallback.backToTdLink();
                                }
                            })
                    .setCancelable(false);
            return builder.create();
        }
    }

}
