/*
 * Shared test helpers that enable the shadow Bluetooth adapter, start MainActivity, and play the
 * user's part in the device picker. Because link events arrive as handler messages from a
 * background thread, tests wait with until(), which idles the main looper and sleeps in turn until
 * a condition holds. pick() and connect() depend on MainActivity having started the picker just
 * before.
 */
package com.fl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

/**
 * The host's part in tests: Bluetooth on, the robot paired, MainActivity started, and the
 * user's way through the device picker.
 */
class Phone {
	static final String ROBOT_ADDRESS = "00:06:66:01:02:03";

	static Robot bluetoothOnWithRobot() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The Robot is returned so tests can inspect what it heard and change what it reports.
		return new Robot("RoboCleaner", ROBOT_ADDRESS);
	}

	static MainActivity start() {
		// setup() runs the activity through create, start and resume; idle() then runs the tasks
		// it posted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap draw(View view) {
		// The bitmap takes the view's size, so the view must already be laid out. ARGB_8888 keeps
		// alpha, which tests read back.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.TextView02)).getText().toString();
	}

	/**
	 * Hands MainActivity the device picker's answer to the request that it started.
	 */
	static void pick(MainActivity activity, String address) {
		// Takes the intent most recently started by the activity, so a press of the connect button
		// must come first.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
	}

	/**
	 * Connect button, then the robot picked; returns once the status reads connected.
	 */
	static void connect(MainActivity activity) {
		activity.findViewById(R.id.ButtonConnect).performClick();
		pick(activity, ROBOT_ADDRESS);
		until(() -> status(activity).startsWith("Connected"));
	}

	/**
	 * Runs the main looper until the condition holds, for ten seconds at most.
	 */
	static void until(BooleanSupplier condition) {
		// Wall-clock limit: the link thread runs on its own thread, so the looper is idled and the
		// loop sleeps 20 ms between checks to let it progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// until() declares no checked exceptions, so an interrupt is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		// Rechecked after the loop, so a timeout fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
