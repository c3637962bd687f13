/*
 * Hosts the meter import fragment and connects it to the meter connection service. onCreate
 * cancels notification 1387, leaves at once through backToTdLink when the import service started
 * it with state 16, and otherwise adds the fragment with arguments copied from the intent or
 * reattaches an existing one. onStart copies the same extras into fields and binds
 * MonitorMeterConnectionService; once that binding connects, the fields and the service's meter
 * device go to the fragment, which is then bound to ImportMeterRecordService or shown its finished
 * state.
 */
package com.cyrobex.ifora;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.bluetooth.BluetoothConnection;
import app.callback.ImportHostCallback;
import app.ui.ImportRecordFragment;

public class ImportActivity extends FragmentActivity implements ImportHostCallback {

    /**
     * Set true in onResume and false in onCreate and onStop.
     */
    public static boolean isForeground;
    public static boolean importInProgress = false;
    public String meterMacAddress;
    public boolean listenModeImport;
    public boolean bleMode;
    /**
     * Set true in onStart as soon as bindService is called, before onServiceConnected supplies
     * meterService, which is why the unbinding code checks meterService as well.
     */
    public boolean serviceBound = false;
    public MonitorMeterConnectionService meterService;


    @Override
    public void onImportStarted() {
        importInProgress = true;
    }

    @Override
    public void backToTdLink() {
        // Resetting the import service's static lastState and message keeps a later
        // onServiceConnected from showing the finished state again for an old import.
        importInProgress = false;
        ImportMeterRecordService.lastState = 0;
        ImportMeterRecordService.lastStateMessage = "";
        // The binding is released only once meterService is set; a binding that has not connected
        // yet is left as it is.
        if (serviceBound && meterService != null) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1387);
        Intent tdLinkIntent = new Intent(this, TDLinkActivity.class);
        // The started activity gets the BACK_FROM_IMPORT_ACTIVITY extra, and finish closes this
        // one so it does not stay behind it.
        tdLinkIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        tdLinkIntent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        Log.e("1011", "send BACK_FROM_IMPORT_ACTIVITY");
        startActivity(tdLinkIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isForeground = false;
        // clear notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1387);
        // check state
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean fromService = bundle.getBoolean("START_BY_IMPORT_SERVICE", false);
            int state = bundle.getInt("STATE", 0);
            // A start by the import service with STATE 16 skips all layout and fragment setup:
            // backToTdLink finishes the activity and the early return stops onCreate there.
            if (fromService && state == 16) {
                backToTdLink();
                return;
            }
        }
        setContentView(R.layout.fragment_stack);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Looking the fragment up by tag first means a recreated activity reattaches the fragment
        // it already has instead of stacking a second one.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (frag == null) {
            // A missing extra reads as false, so an intent with no extras does not fail here.
            boolean bluetoothStackFail = getIntent().getBooleanExtra("BLUETOOTH_STACK_FAIL", false);
            frag = new ImportRecordFragment();
            Bundle args = new Bundle();
            // onCreate runs before onStart fills these fields, so the arguments are read from the
            // intent itself.
            args.putString("METER_MAC_ADDRESS", getIntent().getStringExtra("METER_MAC_ADDRESS"));
            args.putBoolean("START_IMPORT_BY_LISTEN_MODE", getIntent().getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
            args.putBoolean("BLE_MODE", getIntent().getBooleanExtra("BLE_MODE", false));
            args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
            frag.setArguments(args);
            transaction.add(R.id.fragment_stack, frag, "FRAGMENT_IMPORT_DIALOG");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            transaction.attach(frag);
        }
        transaction.commit();
    }


    @Override
    public void onStart() {
        super.onStart();
        // With no extras at all the meter service is not bound here and the fields keep their
        // defaults.
        if (getIntent().getExtras() != null) {
            meterMacAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            listenModeImport = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
            Intent intent = new Intent(this, MonitorMeterConnectionService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground = false;
        this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The binding is released only after it connected, and onStart binds again when extras are
        // present and the activity starts again.
        if (serviceBound && meterService != null) {
            unbindService(serviceConnection);
            serviceBound = false;

        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process is lost, so both fields are reset
            // and getImportData returns null until a new connection.
            meterService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MonitorMeterConnectionService.LocalBinder localBinder = (MonitorMeterConnectionService.LocalBinder) service;
            meterService = localBinder.getService();
            serviceBound = true;
            // Without a meter device there is nothing to hand over, so the fragment is left
            // untouched.
            if (meterService.meterDevice == null) {
                return;
            }
            Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
            if (frag != null) {
                // hand the current connection parameters to the import fragment
                ImportRecordFragment importFragment = (ImportRecordFragment) frag;
                // The fragment's session comes from its host callback, and the fields that onStart
                // copied from the intent are passed along.
                BluetoothConnection connection = importFragment.importSession = importFragment.hostCallback.getImportData();
                importFragment.meterMacAddress = meterMacAddress;
                importFragment.listenMode = listenModeImport;
                importFragment.bleMode = bleMode;
                if (ImportMeterRecordService.lastState != 16) {
                    // ImportMeterRecordService is bound through the application context, only when
                    // a connection exists, a meter address is known and that service is not
                    // already running.
                    if (connection != null && !TextUtils.isEmpty(meterMacAddress) && !ImportMeterRecordService.running) {
                        Intent intent = new Intent(importFragment.getActivity(), ImportMeterRecordService.class);
                        importFragment.getActivity().getApplicationContext().bindService(intent, importFragment.serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                } else {
                    // A last state of 16 shows the finished state and the stored message instead
                    // of starting another import.
                    importFragment.showFinishedState();
                    importFragment.showStateMessage(ImportMeterRecordService.lastStateMessage);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
    }



    @Override
    public void allowScreenOff() {
        this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public BluetoothConnection getImportData() {
        // Returns the bound service's meter device, or null when no binding is recorded.
        if (serviceBound) {
            return meterService.meterDevice;
        } else{
            return null;
        }
    }


}
