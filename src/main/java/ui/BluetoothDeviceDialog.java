/*
 * Lets the user pick a paired Bluetooth meter and passes its address to the hosting activity.
 * show() checks the adapter and starts a DeviceSearchThread, which filters the paired devices down
 * to meters and reports to DialogHandler through message codes 0 to 4. The handler shows a
 * spinner, an alert or the device list, and for a found list calls show() again with scanning set,
 * so the dialog itself appears only then. The devices list is written by the search thread and
 * read by the handler and the click listener, each index matching a list row.
 */
package ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.preference.ManualImportPreference.MessageDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.StringResultListener;
import network.NetworkUtils;

public class BluetoothDeviceDialog extends Dialog {

	/**
	 * Must be the context passed in, and must also implement StringResultListener, since both
	 * selection paths cast it.
	 */
	public androidx.fragment.app.FragmentActivity activity;
	public List<BluetoothDevice> devices;
	public ListView listView = null;
	public Button cancelButton;
	/**
	 * A new search thread starts only when none exists or the last one has terminated.
	 */
	public DeviceSearchThread t;
	/**
	 * Handshake flag: the handler sets it before calling show(), which clears it and displays the
	 * dialog instead of searching again.
	 */
	public boolean scanning;
	public ProgressDialog progressDialog;
	public DialogHandler handler;

	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View mView, int position,
				long arg3) {
			CheckedTextView ctv = ((CheckedTextView) mView.findViewById(R.id.ctv_item));
			String address = devices.get(position).getAddress();
			// Addresses equal to "N/A" or empty are not passed on, but the dialog is dismissed
			// either way.
			if(!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                StringResultListener listener = (StringResultListener) activity;
				listener.onResult(address);
			}
			dismiss();
		}
	};

	public View.OnClickListener onCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * The context must be a FragmentActivity, or the cast throws ClassCastException.
	 */
	public BluetoothDeviceDialog(Context c) {
		super(c);
        // Created on the calling thread, so its messages are handled on that thread's looper.
        this.handler = new DialogHandler(this);
		this.activity = (androidx.fragment.app.FragmentActivity) c;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void show() {
		// The layout and listeners are set on every call, before any early return, so the views
		// exist when the handler fills the list.
		setContentView(R.layout.listview_dialog);

		listView = (ListView) findViewById(R.id.lv_content);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		listView.setOnItemClickListener(onItemClickListener);
		cancelButton.setOnClickListener(onCancelClickListener);

		BluetoothAdapter btadapter = NetworkUtils.getBluetoothAdapter();
		// Without an adapter nothing is searched or shown.
		if (btadapter == null)
			return;

		if (!btadapter.isEnabled()) {
			// With Bluetooth off, only a static prompt flag is raised and the dialog stays hidden.
			TDLinkActivity.bluetoothPromptPending = true;
			return;
		} else {
			// Reading then clearing the flag means a later external show() starts a fresh search
			// rather than reusing the last list.
			boolean isScanning = scanning;
			scanning = false;
			if (!isScanning) {
				//  create a thread to load all paired devices
				if (t == null || t.getState() == Thread.State.TERMINATED) {
					t = new DeviceSearchThread();
					t.start();
				}
			} else
				super.show();
		}
	}

	public class DeviceSearchThread extends Thread {
		@Override
		public void run() {
			try {
				// Code 3 asks the handler to show the progress spinner before the search begins.
				handler.sendEmptyMessage(3);
				Bundle bundle = new Bundle();
				devices = NetworkUtils.getPairedDevices();
				
				//remove taidoc device
				for (int i = devices.size() - 1; i >= 0; --i) {
					// Walking from the end lets remove(i) run without skipping the element after a
					// removed one.
					BluetoothDevice dev = devices.get(i);
					// Names containing a fixed substring, compared lowercased under Locale.US, are
					// dropped; unnamed devices stay for now.
					if(dev.getName()!=null && dev.getName().toLowerCase(Locale.US).contains("taidoc")) {
						devices.remove(i);
					}
				}
				
				// Entries take the form name/address, e.g. a device named Meter1 at AA:BB gives
				// "Meter1/AA:BB".
				ArrayList<String> pairedMeters = new ArrayList<String>();
				Locale locale = getContext().getResources()
						.getConfiguration().locale;
				for (BluetoothDevice d : devices) {
					// Unnamed devices are skipped here and therefore removed by the alignment pass
					// below.
					if(d.getName()==null)
						continue;

					String meterInfo = null;
					// A device counts as a meter if NetworkUtils accepts its lowercased name or
					// its name contains one of several fixed substrings.
					if (NetworkUtils.isSupportedMeter(d.getName().toLowerCase(Locale.US))) {
						meterInfo = d.getName() + "/" + d.getAddress();
					} else if (d.getName().toLowerCase(Locale.US).contains("diamond")
							|| d.getName().toLowerCase(Locale.US).contains("fora")
							|| d.getName().toLowerCase(Locale.US).contains("test-")
							|| d.getName().toLowerCase(Locale.US).contains("tng")
							|| d.getName().toUpperCase(Locale.US).contains("GLUCEOFINE")) {
						meterInfo = d.getName() + "/" + d.getAddress();
					}

					if (meterInfo != null)
						pairedMeters.add(meterInfo);
				}
				// Only the meters are listed and picked from.
				for (int i = devices.size() - 1; i >= 0; --i)
					if (!pairedMeters.contains(devices.get(i).getName() + "/" + devices.get(i).getAddress()))
						devices.remove(i);

				// The device list now holds only the matched meters, so with no meter the handler
				// gets 4, as for no paired devices.
				if (devices.size() > 0) {
					// Code 0 carries the name/address strings under PAIRED_METER; the handler
					// reads the devices list itself for the rows.
					Message m = handler.obtainMessage(0);
					bundle.clear();
					bundle.putStringArrayList("PAIRED_METER", pairedMeters);
					m.setData(bundle);
					handler.sendMessage(m);
				} else {
					handler.sendEmptyMessage(4);
				}
			} catch(exceptions.BluetoothNotSupportedException iae) {
				Log.e(BluetoothDeviceDialog.class.getName(), "not support bluetooth", iae);
				handler.sendEmptyMessage(2);
			}catch (Exception e) {
				Log.e(BluetoothDeviceDialog.class.getName(), "get paried meter error", e);
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * Reads the dialog through a weak reference and drops any message once that reference is
	 * cleared.
	 */
	public class DialogHandler extends Handler {

        public final WeakReference<BluetoothDeviceDialog> dialogRef;

        public DialogHandler(BluetoothDeviceDialog _this) {
            dialogRef = new WeakReference(_this);
        }

        /**
         * Does nothing if no spinner was ever created.
         */
        public final void dismissProgress(BluetoothDeviceDialog _this) {
			if (_this.progressDialog != null)
                _this.progressDialog.dismiss();
		}

        /**
         * Shows the alert in the child fragment manager of the fragment tagged FRAGMENT_SETTING;
         * that fragment must be present, or the null lookup result makes the call throw.
         */
        public final void showAlert(String message) {
            MessageDialog dialog = MessageDialog.newInstance(message);
            dialog.show(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING")
                    .getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }

		@Override
		public void handleMessage(Message msg) {
            BluetoothDeviceDialog _this = dialogRef.get();
			if (_this!=null) {
                String alertMsg;
                switch (msg.what) {
                    case 0: {
                        ArrayList<String> mPred = msg.getData().getStringArrayList("PAIRED_METER");
                        CharSequence[] modelNames = null;
                        CharSequence[] modelAddresses = null;
                        // Each entry is split on "/" into name and address; both arrays stay null
                        // for an empty list, which routes to the pairing alert.
                        if (mPred.size() > 0) {
                            Locale locale = activity.getResources()
                                    .getConfiguration().locale;
                            List<String> modelNamesAry = new ArrayList<String>();
                            List<String> modelAddrAry = new ArrayList<String>();

                            for (String model : mPred) {
                                String[] info = model.split("/");
                                modelNamesAry.add(info[0] + "/" + info[1]);
                                modelAddrAry.add(info[1].toLowerCase(locale));
                            }

                            if (modelNamesAry.size() > 0) {
                                modelNames = new CharSequence[modelNamesAry.size()];
                                modelNamesAry.toArray(modelNames);
                            }

                            if (modelAddrAry.size() > 0) {
                                modelAddresses = new CharSequence[modelAddrAry.size()];
                                modelAddrAry.toArray(modelAddresses);
                            }
                        }

                        dismissProgress(_this);

                        // Clearing the finished thread lets the next search create a new one.
                        if (_this.t != null) {
                            _this.t = null;
                        }

                        if (modelNames == null || modelAddresses == null) {
                            _this.scanning = false;
                            alertMsg = _this.activity.getString(R.string.bluetooth_need_to_pair);
                            break;
                        } else {
                            // Set before show() so that call displays the dialog instead of
                            // starting another search.
                            _this.scanning = true;
                            _this.show();
                            // Any adapter left from an earlier search is removed before the new
                            // one is set.
                            if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                                listView.setAdapter(null);
                            }

                            ArrayList<String> meters = new ArrayList<String>();
                            // Rows use names from devices, in the same order as pairedMeters, so a
                            // clicked position indexes devices directly.
                            for (int i = 0; i < devices.size(); ++i) {
                                meters.add(devices.get(i).getName());
                            }

                            // With exactly one meter, its address is delivered and the dialog
                            // closes without waiting for a tap.
                            if (meters.size() == 1) {
                                String address = devices.get(0).getAddress();
                                if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                                    ((StringResultListener) activity).onResult(address);
                                }
                                dismiss();
                                return;
                            } else {
                                // Two or more meters are listed with the first row selected;
                                // returning skips the alert below.
                                DeviceListAdapter adapter = new DeviceListAdapter(getContext(), meters);
                                listView.setAdapter(adapter);
                                listView.setSelection(0);
                                return;
                            }
                        }
                    }
                    // Codes 1 and 2 share the same unsupported-device alert.
                    case 1:
                    case 2: {
                        _this.scanning = false;
                        dismissProgress(_this);
                        alertMsg = _this.activity.getString(R.string.android_device_not_support_bluetooth);
                        break;
                    }
                    case 3: {
                        // Created once and reused on later searches; not cancelable, so it stays
                        // until a result code dismisses it.
                        if (_this.progressDialog == null)
                            _this.progressDialog = new ProgressDialog(_this.activity);
                        _this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        _this.progressDialog.setMessage(_this.activity.getString(R.string.search_meter_please_wait));
                        _this.progressDialog.setCancelable(false);
                        _this.progressDialog.show();
                        return;
                    }
                    case 4: {
                        _this.scanning = false;
                        dismissProgress(_this);
                        alertMsg = _this.activity.getString(R.string.bluetooth_need_to_pair);
                        if (_this.t != null) {
                            _this.t = null;
                        }
                        break;
                    }
                    // Unknown codes are ignored without an alert.
                    default:
                        return;
                }
                // Each case that breaks has set alertMsg, so exactly one alert is shown.
                this.showAlert(alertMsg);
            }
		}
	}

	public class DeviceListAdapter extends BaseAdapter {
		public LayoutInflater inflater = null;
		public List<String> items;

		public DeviceListAdapter(Context c, List<String> dataItems) {
			items = dataItems;
			inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the device name.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if (arg1 == null)
				arg1 = inflater.inflate(R.layout.listview_dialog_content, null);
			((CheckedTextView) arg1.findViewById(R.id.ctv_item)).setText(items
					.get(position).toString());
			return arg1;
		}
	}
}
