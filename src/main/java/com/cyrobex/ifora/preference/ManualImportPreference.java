/*
 * Lets the user pick a paired Bluetooth meter from a list that is rebuilt by a background search
 * each time the preference opens. showDialog checks that Bluetooth exists and is on, then starts
 * SearchPairedMeterThread. The thread posts a spinner message to MeterHandler, then either the
 * supported devices or an error code. On a device list the handler sets the entries, raises
 * entriesReady and calls showDialog again, which opens the list itself. Because showDialog clears
 * entriesReady on every call, each new opening searches again.
 */
package com.cyrobex.ifora.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import network.NetworkUtils;
import exceptions.BluetoothNotSupportedException;

public class ManualImportPreference extends ListPreference {

    public SearchPairedMeterThread searchThread;
	public ProgressDialog progressDialog;
	/**
	 * Created together with the preference, so it handles messages on that thread's looper even
	 * when they are sent from the search thread.
	 */
	public MeterHandler handler = new MeterHandler(this);
	public boolean entriesReady;

	public static class MeterHandler extends Handler {
		private static final int MSG_SHOW_METERS = 0;
		private static final int MSG_NO_METER = 2;
		private static final int MSG_NO_BLUETOOTH_PAIRING = 4;

        /**
         * Held weakly so that queued messages do not keep the preference alive; messages that
         * arrive after it is collected are dropped.
         */
        public final WeakReference<ManualImportPreference> preferenceRef;

		public MeterHandler(ManualImportPreference mip) {
			preferenceRef = new WeakReference<ManualImportPreference>(mip);
		}

		@Override
		public void handleMessage(Message msg) {
			ManualImportPreference mip = preferenceRef.get();
			if (mip == null) {
				return;
			}
			CharSequence[] entries = null;
			CharSequence[] entryValues = null;
			switch (msg.what) {
				case MSG_SHOW_METERS:
					Bundle data = msg.getData();
					ArrayList<String> paried = data.getStringArrayList("PAIRED_METER");
					if (paried.size() > 0) {
                        Locale locale = mip.getContext().getResources().getConfiguration().locale;

                        ArrayList<String> pairedShown = new ArrayList<String>();
                        ArrayList<String> pairedActualUsed = new ArrayList<String>();

                        String[] items;
                        // Each entry is "name,address"
                        for (String paired1 : paried) {
                            items = paired1.split(",");
                            // For example, "Meter,AA:BB" is shown as "Meter/AA:BB" and stored as
                            // the value "aa:bb".
                            pairedShown.add(items[0] + "/" + items[1]);
                            pairedActualUsed.add(items[1].toLowerCase(locale));
                        }

                        if (pairedShown.size() > 0) {
                            entries = new CharSequence[pairedShown.size()];
                            pairedShown.toArray(entries);
                        }
                        
                        if (pairedActualUsed.size() > 0){
                            entryValues = new CharSequence[pairedActualUsed.size()];
                            pairedActualUsed.toArray(entryValues);
                        }
					}
					dismissProgress(mip);
					if (mip.searchThread != null) {
						mip.searchThread = null;
					}
					// An empty list leaves both arrays null; that happens when devices are paired
					// but none is a supported meter, so this case also asks the user to pair.
					if (entries != null && entryValues != null) {
						mip.entriesReady = true;
						mip.setEntries(entries);
						mip.setEntryValues(entryValues);
						// Re-enters showDialog with entriesReady true, so this call opens the list
						// instead of starting a search.
						mip.showDialog(null);
					} else {
						mip.entriesReady = false;
						showMessage(mip, mip.getContext().getString(R.string.bluetooth_need_to_pair));
					}
					break;
				case MSG_NO_METER:
				// Code 1 comes from the search thread for any other exception and shows the same
				// no-Bluetooth message.
				case 1:
					mip.entriesReady = false;
					dismissProgress(mip);
					showMessage(mip, mip.getContext().getString(R.string.android_device_not_support_bluetooth));
					break;
				case MSG_NO_BLUETOOTH_PAIRING:
					mip.entriesReady = false;
					dismissProgress(mip);
					showMessage(mip, mip.getContext().getString(R.string.bluetooth_need_to_pair));
					if (mip.searchThread != null) {
						mip.searchThread = null;
					}
					break;
				// Code 3 is the thread's first message (MSG_SHOW_METERS + 3); it shows a spinner
				// that cannot be cancelled, reusing one ProgressDialog across searches.
				case 3: {
					if (mip.progressDialog == null) {
						mip.progressDialog = new ProgressDialog(mip.getContext());
					}
					mip.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mip.progressDialog.setMessage(mip.getContext().getString(R.string.search_meter_please_wait));
					mip.progressDialog.setCancelable(false);
					mip.progressDialog.show();
					break;
				}
			}
		}

		public final void dismissProgress(ManualImportPreference mip) {
			if (mip.progressDialog != null) {
				mip.progressDialog.dismiss();
			}
		}

		public final void showMessage(ManualImportPreference mip, String message) {
			DialogFragment dialog = MessageDialog.newInstance(message);
			dialog.show(((FragmentActivity)mip.getContext()).getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		}
	}	

	// Shows a single message with an OK button
	public static class MessageDialog extends DialogFragment {

		public String message;
		public static MessageDialog newInstance(String message) {
			MessageDialog fragment = new MessageDialog();
			Bundle args = new Bundle();
			// The message travels in the arguments so it survives fragment recreation; getString
			// in onCreate reads back this String.
			args.putSerializable("MESSAGE", message);
			
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle args = getArguments();
			message = args.getString("MESSAGE");
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.title_import)
				   .setMessage(message)
				   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					   
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
					   }
				   });
			return builder.create();
		}
    }

	@Override
    public void showDialog(Bundle state) {
        BluetoothAdapter mBluetoothAdapter = NetworkUtils.getBluetoothAdapter();
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			// With Bluetooth off, no search starts and no dialog opens; only the activity flag is
			// set.
			TDLinkActivity.bluetoothPromptPending = true;
			return;
		}
		// Reading and clearing the flag first means only the handler's call after a successful
		// search shows the list.
		boolean temp = entriesReady;
		entriesReady = false;
		if (!temp) {
			// A Thread can be started only once. A fresh thread is created when the handler has
			// cleared searchThread after a result, or when the last one has ended.
			if (searchThread == null || searchThread.getState() == Thread.State.TERMINATED) {
				searchThread = new SearchPairedMeterThread();
			}
			searchThread.start();
		} else {
			super.showDialog(state);			
		}
	}

    public class SearchPairedMeterThread extends Thread {
		@Override
		public void run() {
			try {
				handler.sendEmptyMessage(MeterHandler.MSG_SHOW_METERS + 3);

			    Bundle data = new Bundle();
			    List<BluetoothDevice> pairedDevices = NetworkUtils.getPairedDevices();
			    ArrayList<String> paried = new ArrayList<String>();

                // Devices without a name are skipped, and names are lowercased with the current
                // locale before the supported-meter check.
                Locale locale = getContext().getResources().getConfiguration().locale;
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName() != null) {
                        if (NetworkUtils.isSupportedMeter(device.getName().toLowerCase(locale))) {
                            paried.add(device.getName() + "," + device.getAddress());
                        }
                    }
                }
				// This tests all paired devices, not the filtered list, so paired but unsupported
				// devices still send MSG_SHOW_METERS with an empty list.
				if (pairedDevices.size() > 0) {
					Message msg = handler.obtainMessage(MeterHandler.MSG_SHOW_METERS);
					
					data.clear();
			    	data.putStringArrayList("PAIRED_METER", paried);

			    	msg.setData(data);
			    	handler.sendMessage(msg);
				} else {	
					// Reached only when the phone has no paired devices at all.
					handler.sendEmptyMessage(MeterHandler.MSG_NO_BLUETOOTH_PAIRING);
		    	}
			} catch (BluetoothNotSupportedException e) {
				Log.e(ManualImportPreference.class.getName(), "not support bluetooth", e);
				handler.sendEmptyMessage(MeterHandler.MSG_NO_METER);
			} catch (Exception e) {
				Log.e(ManualImportPreference.class.getName(), "get paried meter error", e);
				handler.sendEmptyMessage(1);
			}
		}
    }

	public ManualImportPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ManualImportPreference(Context context) {
		super(context);
	}

}
