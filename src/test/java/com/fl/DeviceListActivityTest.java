/*
 * Robolectric tests that drive the picker. One follows MainActivity's connect request through the
 * bonded list, a scan and a pick, and ends with MainActivity connected to the picked device. The
 * other checks that placeholder rows leave the picker open and that backing out returns a cancel.
 */
package com.fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	private static BluetoothDevice device(String name, String address) {
		// The shadow's name is what getName() returns, so it becomes the first line of the
		// device's row.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private static ListView list(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * Presses the scan button, sends a found broadcast for each device and then the finished
	 * broadcast; the title checks confirm the receiver ran.
	 */
	private static void scan(DeviceListActivity picker, BluetoothDevice... found) {
		picker.findViewById(R.id.button_scan).performClick();
		assertEquals(picker.getString(R.string.scanning), picker.getTitle().toString());
		for (BluetoothDevice device : found)
			picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Broadcasts are delivered on the main looper, so it must be idled before the finished
		// title is checked.
		Phone.idle();
		assertEquals(picker.getString(R.string.select_device), picker.getTitle().toString());
	}

	@Test
	public void pickedDeviceIsConnected() throws Exception {
		Phone.bluetoothOnWithRobot();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Two bonded devices are expected to give exactly two paired rows.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
				adapter.getRemoteDevice(Phone.ROBOT_ADDRESS), device("Desk", "00:06:66:0A:0B:0C"))));
		MainActivity main = Phone.start();
		main.findViewById(R.id.ButtonConnect).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		// The picker is built from the intent that MainActivity started, so its result can be
		// routed back.
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		assertEquals(2, list(picker, R.id.paired_devices).getCount());

		scan(picker, device("Hall", "00:06:66:0D:0E:0F"));
		ListView found = list(picker, R.id.new_devices);
		assertEquals("Hall\n00:06:66:0D:0E:0F", found.getItemAtPosition(0));
		// Hall is not bonded, so it is the first row of the found list.
		found.performItemClick(found.getChildAt(0), 0, 0);
		assertTrue(picker.isFinishing());
		assertFalse(adapter.isDiscovering());

		// Passing the picker's result code and intent to MainActivity starts the connect to the
		// picked address.
		shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Phone.until(() -> Phone.status(main).equals("Connected to Hall"));
	}

	@Test
	public void noneRowsReturnNothing() {
		// Bluetooth is on but nothing is bonded or found, so each list holds only its placeholder.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		scan(picker);
		ListView paired = list(picker, R.id.paired_devices), found = list(picker, R.id.new_devices);
		assertEquals(picker.getString(R.string.none_paired), paired.getItemAtPosition(0));
		assertEquals(picker.getString(R.string.none_found), found.getItemAtPosition(0));
		// Neither placeholder contains an address, so neither click finishes the picker.
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		found.performItemClick(found.getChildAt(0), 0, 0);
		assertFalse(picker.isFinishing());
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertNull(shadowOf(picker).getResultIntent());
	}
}
