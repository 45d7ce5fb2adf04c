package com.fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.fl.Sensors.SensorID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String REQUEST = "\u008e\u0064"; // 142 100
	private static final int CLIFF = Color.rgb(255, 0, 255);

	private Robot mRobot;

	private MainActivity startConnected() throws Exception {
		mRobot = Phone.bluetoothOnWithRobot();
		MainActivity activity = Phone.start();
		Phone.connect(activity);
		return activity;
	}

	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static View pad(MainActivity activity) {
		return ((FrameLayout) activity.findViewById(R.id.FrameLayout01)).getChildAt(1);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Once the last command has gone out, the robot hears nothing more.
	 */
	private void assertRobotHearsNoMore() throws InterruptedException {
		Thread.sleep(300);
		String heard = mRobot.heard();
		Thread.sleep(600);
		assertEquals(heard, mRobot.heard());
	}

	private static int count(String heard, String bytes) {
		return heard.split(bytes, -1).length - 1;
	}

	/**
	 * Taps the top-right corner of the drive pad and waits for the first sensor request.
	 */
	private ViewFlipper toSensorScreen(MainActivity activity) throws Exception {
		View pad = pad(activity);
		tap(pad, pad.getWidth() - 5, 5);
		Phone.idle();
		assertTrue(mRobot.hears(REQUEST));
		return activity.findViewById(R.id.ViewFlipper01);
	}

	@Test
	public void startShowsMainScreen() throws Exception {
		Phone.bluetoothOnWithRobot();
		MainActivity activity = Phone.start();
		assertEquals("Disconnected", Phone.status(activity));
		assertEquals(Color.RED, background(activity.findViewById(R.id.TextView02)));
		FrameLayout frame = activity.findViewById(R.id.FrameLayout01);
		assertEquals(activity.findViewById(R.id.ViewFlipper01), frame.getChildAt(0));
		assertTrue(pad(activity) instanceof FingerControlView);
		int[] ids = { R.id.ButtonClean, R.id.ButtonDock, R.id.ButtonSpot, R.id.ButtonBrush, R.id.ButtonConnect };
		String[] words = { "Clean", "Dock", "Spot", "Brush", "Connect" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(words[i], ((Button) activity.findViewById(ids[i])).getText().toString());
	}

	@Test
	public void startWithoutBluetoothFinishes() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnable() {
		MainActivity refused = Phone.start();
		Intent ask = shadowOf(refused).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(refused.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());

		MainActivity granted = Phone.start();
		shadowOf(granted).receiveResult(shadowOf(granted).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertFalse(granted.isFinishing());
		assertEquals("Disconnected", Phone.status(granted));
	}

	@Test
	public void connectInitialisesRobot() throws Exception {
		Robot robot = Phone.bluetoothOnWithRobot();
		MainActivity activity = Phone.start();
		activity.findViewById(R.id.ButtonConnect).performClick();
		Phone.pick(activity, Phone.ROBOT_ADDRESS);
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Connecting to ...", Phone.status(activity));
		assertEquals(Color.YELLOW, background(activity.findViewById(R.id.TextView02)));
		Phone.until(() -> Phone.status(activity).startsWith("Connected"));
		assertEquals("Connected to RoboCleaner", Phone.status(activity));
		assertEquals(Color.GREEN, background(activity.findViewById(R.id.TextView02)));
		assertEquals("Disconnect", ((Button) activity.findViewById(R.id.ButtonConnect)).getText().toString());
		assertTrue(robot.hears("$$$U,115k,N\n\u0080\u0083"));
	}

	@Test
	public void disconnectReleasesRobot() throws Exception {
		MainActivity activity = startConnected();
		toSensorScreen(activity);
		activity.findViewById(R.id.ButtonConnect).performClick();
		Phone.idle();
		assertEquals("Disconnected", Phone.status(activity));
		assertEquals(Color.RED, background(activity.findViewById(R.id.TextView02)));
		assertEquals("Connect", ((Button) activity.findViewById(R.id.ButtonConnect)).getText().toString());
		assertRobotHearsNoMore();
	}

	@Test
	public void leavingClosesLink() throws Exception {
		mRobot = Phone.bluetoothOnWithRobot();
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		Phone.connect(app.get());
		toSensorScreen(app.get());
		app.pause().stop().destroy();
		assertRobotHearsNoMore();
		assertFalse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.ROBOT_ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
	}

	@Test
	public void menuFollowsConnectionAndOpensSettings() throws Exception {
		Phone.bluetoothOnWithRobot();
		MainActivity activity = Phone.start();
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.TextView02)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("Connect", menu.findItem(R.id.connect).getTitle().toString());
		Phone.connect(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("Disconnect", menu.findItem(R.id.connect).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(PreferencesFromXml.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createSettingChoosesBaudOnConnect() throws Exception {
		Robot robot = Phone.bluetoothOnWithRobot();
		MainActivity activity = Phone.start();
		shadowOf(activity).clickMenuItem(R.id.settings);
		PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = settings.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		Phone.connect(activity);
		assertTrue(robot.hears("$$$U,57600,N\n\u0080\u0083"));
	}

	@Test
	public void cleanSpotDockButtons() throws Exception {
		MainActivity activity = startConnected();
		activity.findViewById(R.id.ButtonClean).performClick();
		activity.findViewById(R.id.ButtonSpot).performClick();
		activity.findViewById(R.id.ButtonDock).performClick();
		// Safe mode is set by the connect; each of these clears it.
		assertTrue(mRobot.hears("\u0080\u0083\u0087\u0083\u0086\u0083\u008f"));
	}

	@Test
	public void brushToggles() throws Exception {
		MainActivity activity = startConnected();
		activity.findViewById(R.id.ButtonBrush).performClick();
		activity.findViewById(R.id.ButtonBrush).performClick();
		assertTrue(mRobot.hears("\u0080\u0083\u008a\u0007\u008a\u0000"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drivePad() throws Exception {
		MainActivity activity = startConnected();
		View pad = pad(activity);
		float x = pad.getWidth() / 2, y = pad.getHeight() / 2;
		touch(pad, MotionEvent.ACTION_DOWN, x, y);
		touch(pad, MotionEvent.ACTION_MOVE, x, y + 75);
		assertTrue(mRobot.hears("\u0083\u0091\u00ff\u0006\u00ff\u0006"));
		int colour = Phone.draw(pad).getPixel((int) x, (int) y);
		assertEquals(128, Color.alpha(colour));
		assertEquals(127, Color.red(colour), 1);
		touch(pad, MotionEvent.ACTION_UP, x, y + 75);
		assertTrue(mRobot.hears("\u0091\u00ff\u0006\u00ff\u0006\u0091\u0000\u0000\u0000\u0000"));
		assertEquals(0, Color.alpha(Phone.draw(pad).getPixel((int) x, (int) y)));
	}

	@Test
	public void drivePadClampsAndTurns() throws Exception {
		MainActivity activity = startConnected();
		View pad = pad(activity);
		float x = pad.getWidth() / 2, y = pad.getHeight() / 2;
		touch(pad, MotionEvent.ACTION_DOWN, x, y);
		// Full speed ahead, turned fully right then fully left: the inner wheel stops.
		touch(pad, MotionEvent.ACTION_MOVE, x + 200, y - 300);
		touch(pad, MotionEvent.ACTION_MOVE, x - 200, y - 300);
		// A gesture the system cancels stops the wheels as a release does.
		touch(pad, MotionEvent.ACTION_CANCEL, x - 200, y - 300);
		assertTrue(mRobot.hears("\u0091\u0000\u0000\u0001\u00f4\u0091\u0001\u00f4\u0000\u0000"
				+ "\u0091\u0000\u0000\u0000\u0000"));
	}

	@Test
	public void cornerTapsSwitchScreensAndPolling() throws Exception {
		MainActivity activity = startConnected();
		ViewFlipper flipper = toSensorScreen(activity);
		assertTrue(flipper.getCurrentView() instanceof SensorView);
		assertNotNull(flipper.getInAnimation());
		tap(pad(activity), 5, 5);
		assertEquals(activity.findViewById(R.id.ImageView01), flipper.getCurrentView());
		Thread.sleep(300);
		String heard = mRobot.heard();
		Thread.sleep(600);
		assertEquals(count(heard, REQUEST), count(mRobot.heard(), REQUEST));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sensorScreenShowsPacket() throws Exception {
		MainActivity activity = startConnected();
		mRobot.set(SensorID.Bumps_WheelDrops, Sensors.BITMASK_BUMP_LEFT);
		mRobot.set(SensorID.Cliff_Left, 1);
		View view = toSensorScreen(activity).getCurrentView();
		int size = view.getWidth() / 4, x = view.getWidth() / 2, y = view.getHeight() / 2;
		// Before any packet every icon shows; the first packet hides the right cliff.
		Phone.until(() -> Phone.draw(view).getPixel(x + size / 2, y) != CLIFF);
		assertEquals(CLIFF, Phone.draw(view).getPixel(x - size / 2, y));
		// An invalid packet, with no battery capacity, is ignored.
		mRobot.set(SensorID.Cliff_Right, 1);
		mRobot.set(SensorID.Battery_Capacity, 0);
		int requests = count(mRobot.heard(), REQUEST);
		Phone.until(() -> count(mRobot.heard(), REQUEST) > requests + 2);
		Phone.idle();
		assertTrue(Phone.draw(view).getPixel(x + size / 2, y) != CLIFF);
		// A light bump group carries no battery capacity.
		((SensorView) view).dataReceived(new Sensors(new byte[Sensors.sp[8].numBytes], Sensors.sp[8]));
		Phone.draw(view);
	}

	@Test
	public void wrongStateReplyReinitialises() throws Exception {
		MainActivity activity = startConnected();
		mRobot.send("!\r\n".getBytes());
		Phone.until(() -> count(mRobot.heard(), "U,115k,N\n") == 2);
		assertEquals("Connected to RoboCleaner", Phone.status(activity));
	}

	@Test
	public void connectionEvents() throws Exception {
		MainActivity activity = startConnected();
		assertEquals("Connected to RoboCleaner", ShadowToast.getTextOfLatestToast());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter.getRemoteDevice(Phone.ROBOT_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()))
				.getInputStreamFeeder().close();
		Phone.until(() -> Phone.status(activity).equals("Disconnected"));
		assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
		// The lost link's socket is closed, so the next attempt fails.
		activity.findViewById(R.id.ButtonConnect).performClick();
		Phone.pick(activity, Phone.ROBOT_ADDRESS);
		Phone.until(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Disconnected", Phone.status(activity));
	}

	@Test
	public void sensorListGetsRowPerSensor() throws Exception {
		MainActivity activity = startConnected();
		mRobot.set(SensorID.Cliff_Left, 1);
		toSensorScreen(activity);
		SensorListMgr list = ReflectionHelpers.getField(activity, "mSensorListMgr");
		SimpleCursorAdapter adapter = list.mAdapter;
		Phone.until(() -> adapter.getCount() == 52);
		adapter.getCursor().moveToPosition(SensorID.Cliff_Left.ordinal());
		assertEquals("Cliff Left", adapter.getCursor().getString(1));
		assertEquals(1, adapter.getCursor().getInt(2));
	}
}
