/*
 * Runs the record upload screen: it binds to UploadRecordService, starts the service's upload
 * thread, and shows progress from the service's broadcasts. onResume registers the broadcast
 * receiver and either binds the service or, when the last saved state and message say the upload
 * has ended, shows that message at once. Static fields on UploadRecordService (bound,
 * suppressBroadcast, uploading, lastState, lastMessage) hold state shared with the service across
 * screen instances. Ending actions show an UploadMessageDialog whose OK tells the host activity to
 * finish the upload, and the host has to implement UploadCallback.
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

import app.date.UiUtils;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.UploadActivity;
import com.cyrobex.ifora.UploadRecordService;

import app.callback.ImportHostCallback;
import listener.UploadCallback;

public class UploadFragment extends FullScreenDialogFragment {

    public ProgressBar progressBar;
    public TextView descriptionView;
    public RelativeLayout rootLayout;
    /**
     * Registered in onResume and set to null each time it is unregistered, so onPause and
     * onServiceDisconnected never unregister it twice.
     */
    public BroadcastReceiver uploadReceiver;
    public UploadCallback callback;
    public UploadRecordService uploadService;
    /**
     * Together with setCancelable(false) this keeps back and other keys from closing the screen
     * while the upload runs.
     */
    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode,
                             KeyEvent event) {
            boolean processed;
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_POWER: {
                    // leave these keys to the system
                    processed = false;
                    break;
                }
                default: {
                    // consume every other key
                    processed = true;
                    break;
                }
            }
            return processed;
        }
    };
    /**
     * Binding runs through the application context in bindUploadService, so this connection is the
     * one later given to unbindService.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 取得APP自訂BINDER物件，打包在傳進來的service binder裡面
            UploadRecordService.LocalBinder binder = (UploadRecordService.LocalBinder) service;
            // 取得上傳服務的參考
            uploadService = binder.getService();
            // The service is given this connection so it holds the same object used for binding.
            uploadService.serviceConnection = serviceConnection;
            // 宣告已綁定上傳服務
            UploadRecordService.bound = true;
            // 宣告不抑制廣播
            UploadRecordService.suppressBroadcast = false;
            // 開始上傳
            if (UploadRecordService.bound) {
                // A new UploadThread starts only when the service has none and no upload is in
                // progress, so binding again does not start a second upload.
                if (uploadService.uploadThread == null && !UploadRecordService.uploading) {
                    uploadService.uploadThread = uploadService.new UploadThread();
                    uploadService.uploadThread.start();
                }
                // The host is told the upload has started even when an existing thread is already
                // running.
                callback.onUploadStarted();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 宣告上傳服務已解除綁定
            UploadRecordService.bound = false;
            // Clears the shared flags so the next bind starts fresh, and drops the receiver
            // because no more progress will come.
            UploadActivity.uploadRunning = false;
            UploadRecordService.suppressBroadcast = false;
            if (uploadReceiver != null) {
                getActivity().unregisterReceiver(uploadReceiver);
                uploadReceiver = null;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement UploadCallback; any other host fails at attach time
            // with a message naming the interface.
            callback = (UploadCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + UploadCallback.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.tele_health_upload, container, false);
        progressBar = (ProgressBar) mainView.findViewById(R.id.pb_tele_health_upload);
        descriptionView = (TextView) mainView.findViewById(R.id.tv_process_description);
        rootLayout = (RelativeLayout) mainView.findViewById(R.id.root_layout);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        progressBar.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        // Starts with the service's last message, so a screen opened again during an upload shows
        // the current step at once.
        descriptionView.setText(UploadRecordService.lastMessage);
        rootLayout.setOnKeyListener(keyListener);
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(getResources().getDrawable(R.anim.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
        progressBar.setMinimumHeight(20);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 進入上傳步驟，初始化廣播接收物件
        uploadReceiver = new UploadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyrobex.ifora.UPLOADING");
        intentFilter.addAction("com.cyrobex.ifora.ONE_RECORD_UPLOAD_DONE");
        intentFilter.addAction("com.cyrobex.ifora.UPLOAD_DONE");
        intentFilter.addAction("com.cyrobex.ifora.UPLOAD_FAIL");
        intentFilter.addAction("com.cyrobex.ifora.NO_RECORD_TO_UPLOAD");
        intentFilter.addAction("com.cyrobex.ifora.NO_INTERNET");
        intentFilter.addAction("com.cyrobex.ifora.UPLOAD_PARAMS_ERROR");
        intentFilter.addAction("com.cyrobex.ifora.UPLOAD_EXCEPTION");
        intentFilter.addAction("com.cyrobex.ifora.KEEP_SCREEN_ON");
        intentFilter.addAction("com.cyrobex.ifora.FINISH_UPLOAD");
        intentFilter.addAction("com.cyrobex.ifora.CONNECT_FAIL");
        // API 33 and newer need an explicit export flag; the receiver is registered as not
        // exported there.
        if (Build.VERSION.SDK_INT >= 33) {
            requireActivity().registerReceiver(uploadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(uploadReceiver, intentFilter);
        }
        // Binds unless the success message is already the last message. Example: lastState 10 with
        // the success message fails both clauses and shows the message; lastState 0 with the
        // success message passes the second clause and binds again.
        if ((UploadRecordService.lastState != 10
                && !getString(R.string.upload_message_upload_successful).equals(UploadRecordService.lastMessage))
                || (UploadRecordService.lastState == 0
                && getString(R.string.upload_message_upload_successful).equals(UploadRecordService.lastMessage))) {
            // UI中並未顯示上傳成功訊息的情況下，進行上傳動作
            bindUploadService();
        } else {
            // Upload has ended, so the service is released and only the final message is shown.
            unbindUploadService();
            showMessage(UploadRecordService.lastMessage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 取消處理訊息對話方塊以及取消註冊廣播接收物件
        UiUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        if (uploadReceiver != null) {
            getActivity().unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
    }

    /**
     * Clears keep-screen-on through the host, hides progress, and shows the message under a tag
     * that onPause dismisses.
     */
    public final void showMessage(String message) {
        callback.clearKeepScreenOn();
        progressBar.setVisibility(View.INVISIBLE);
        descriptionView.setVisibility(View.INVISIBLE);

        UploadMessageDialog dialog = new UploadMessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        dialog.setArguments(bundle);
        dialog.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so outside taps and back do not close the upload screen.
        setCancelable(false);
    }

    public final void bindUploadService() {
        // Skipped while bound; the static flag is set in onServiceConnected, so binding only
        // counts once the connection arrives.
        if (!UploadRecordService.bound) {
            // 使用intent綁定上傳服務物件
            Intent intent = new Intent(getActivity(), UploadRecordService.class);
            getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public final void unbindUploadService() {
        // Needs both the flag and a service reference; the reference is set only in
        // onServiceConnected.
        if (UploadRecordService.bound && uploadService != null) {
            // 解除綁定上傳服務物件，且宣告未綁定上傳服務
            getActivity().getApplicationContext().unbindService(serviceConnection);
            UploadRecordService.bound = false;
            UploadRecordService.suppressBroadcast = false;
        }
    }

    public class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast must carry extras, because getExtras() is read before any check.
            String message = intent.getExtras().getString("UPLOAD_MESSAGE");
            // Broadcasts that arrive after the fragment is detached are dropped.
            if (!isAdded()) {
                // 此頁不在前景，不處理上傳狀態訊息
                return;
            }
            // The branches below choose progress bar, description and message dialog for each
            // action; unknown actions hide both views and show no dialog.
            boolean showProgressBar = true, showDialog = false, showDescription = true;
            if (action.equals("com.cyrobex.ifora.UPLOADING")
                    || action.equals("com.cyrobex.ifora.ONE_RECORD_UPLOAD_DONE")) {
                showProgressBar = true;
                showDialog = false;
            } else if (action.equals("com.cyrobex.ifora.UPLOAD_DONE")
                    || action.equals("com.cyrobex.ifora.UPLOAD_FAIL")) {
                showProgressBar = false;
                showDialog = true;
            } else if (action.equals("com.cyrobex.ifora.NO_RECORD_TO_UPLOAD")
                    || action.equals("com.cyrobex.ifora.UPLOAD_PARAMS_ERROR")
                    || action.equals("com.cyrobex.ifora.UPLOAD_EXCEPTION")
                    || action.equals("com.cyrobex.ifora.NO_INTERNET")) {
                showProgressBar = false;
                showDialog = true;
                showDescription = false;
            } else if (action.equals("com.cyrobex.ifora.KEEP_SCREEN_ON")) {
                showProgressBar = false;
                showDialog = false;
                showDescription = false;
            } else if (action.equals("com.cyrobex.ifora.FINISH_UPLOAD")) {
                showProgressBar = false;
                showDialog = false;
                showDescription = false;
                // FINISH_UPLOAD also releases the service binding.
                unbindUploadService();
            } else if (action.equals("com.cyrobex.ifora.CONNECT_FAIL")) {
                showProgressBar = false;
                showDialog = true;
                showDescription = false;
            } else {
                showProgressBar = false;
                showDescription = false;
            }
            if (showProgressBar) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            if (showDescription) {
                if (descriptionView.getVisibility() != View.VISIBLE) {
                    descriptionView.setVisibility(View.VISIBLE);
                }
            } else {
                if (descriptionView.getVisibility() != View.INVISIBLE) {
                    descriptionView.setVisibility(View.INVISIBLE);
                }
            }
            // The description text is always updated, even when the view was just hidden.
            descriptionView.setText(message);
            if (showDialog) {
                showMessage(message);
            }
        }
    }

    /**
     * Modal message box for an ended upload; its only button hands control back to the host's
     * finishUpload.
     */
    public static class UploadMessageDialog extends DialogFragment {
        public UploadCallback callback;
        public String message;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                callback = (UploadCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement " + ImportHostCallback.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The text comes from the "MESSAGE" argument that showMessage sets.
            message = getArguments().getString("MESSAGE");
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog cannot be cancelled, so pressing OK is the only way out and always calls
            // finishUpload.
            builder.setTitle(R.string.data_upload).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.finishUpload();
                }
            }).setCancelable(false);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
