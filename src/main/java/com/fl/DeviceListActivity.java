/*
 * Shows Bluetooth devices as rows of the form "name\naddress": bonded ones are filled in at
 * creation, and devices found after the scan button is pressed are added by a broadcast receiver.
 * Picking a row cancels discovery, takes the text after the last newline, and finishes with
 * RESULT_OK only if that text is a valid address. Otherwise the RESULT_CANCELED set in onCreate
 * stands. The receiver is registered in onCreate, and it is unregistered in onDestroy together
 * with a cancel of discovery.
 */
package com.fl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and, after a scan, the discovered ones. A pick returns the device's
 * address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set as the default, so that backing out returns a cancel with no intent.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button is hidden after one press, so the screen starts only one scan.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		// Both lists share a single click listener.
		registerList(R.id.paired_devices, pairedDevicesArrayAdapter);
		registerList(R.id.new_devices, mNewDevicesArrayAdapter);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// For example, a bonded device named Desk becomes the row "Desk\n00:06:66:0A:0B:0C".
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		// The paired title is shown only when at least one real device is listed; otherwise a
		// placeholder row without an address is added.
		if (pairedDevicesArrayAdapter.isEmpty())
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		else
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
	}

	private void registerList(int id, ArrayAdapter<String> adapter) {
		ListView list = findViewById(id);
		list.setAdapter(adapter);
		list.setOnItemClickListener(mDeviceClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// Cancelling first restarts a scan that is already running.
		mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	// Each row holds a name and, on its last line, an address; the none rows hold no address.
	private final OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The scan is stopped on every click, including clicks on placeholder rows.
			mBtAdapter.cancelDiscovery();
			String info = (String) parent.getItemAtPosition(position);
			// Placeholder rows contain no newline, so lastIndexOf gives -1 and the whole text is
			// taken; it fails the address check and the click is ignored. For
			// "Hall\n00:06:66:0D:0E:0F" the address is "00:06:66:0D:0E:0F".
			String address = info.substring(info.lastIndexOf('\n') + 1);
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;
			setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, address));
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because they already appear in the paired list.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else {
				// Only two actions are registered, so this branch handles the end of discovery; a
				// placeholder is added only if nothing was found.
				setTitle(R.string.select_device);
				if (mNewDevicesArrayAdapter.isEmpty())
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
			}
		}
	};
}
