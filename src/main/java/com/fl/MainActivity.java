/*
 * Main screen that owns the Bluetooth link service, the mRoomba command object, a touch drive pad
 * and a flipper holding the sensor view. Button clicks and menu items become mRoomba commands or
 * connection toggles. Device picking and Bluetooth enabling go through startActivityForResult and
 * come back in onActivityResult. mHandler receives the service's messages: state changes recolour
 * the status bar and init or deinit mRoomba, and read bytes are decoded by mRoomba into Sensors
 * for the sensor view and list. Sensor polling follows which flipper page is current.
 */
package com.fl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class MainActivity extends Activity {
	// Debugging
	private static final String TAG = "Roomba";

	// Message types sent from the BluetoothComService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothComService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * No onActivityResult case matches this code; the preference it concerns is read by isCreate
	 * each time the link connects or an incorrect-state error arrives.
	 */
	private static final int REQUEST_PREFERENCES = 3;

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothComService mBTService = null;

	private Roomba mRoomba;

	private FingerControlView mFingerPad;
	private FrameLayout mLayout;
	private ViewFlipper mFlipperView;
	private SensorView mSensorView;
	private SensorListMgr mSensorListMgr;
	TextView mTerminal;
	TextView mStatus;
	Button mConnectButton;
	View mView;
	/**
	 * Shown in status texts until MESSAGE_DEVICE_NAME overwrites it, and passed to disconnect when
	 * the link is dropped.
	 */
	String mConnectedDeviceName = "...";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			// finish does not end onCreate by itself, so returning here keeps the rest of setup
			// from running without an adapter.
			return;
		}
		mBTService = new BluetoothComService(this, mHandler);
		// mRoomba is built on the same service whose events come back through mHandler.
		mRoomba = new Roomba(mBTService);

		setContentView(R.layout.main);
		mStatus = findViewById(R.id.TextView02);
		mLayout = findViewById(R.id.FrameLayout01);
		mConnectButton = findViewById(R.id.ButtonConnect);
		mStatus.setBackgroundColor(Color.RED);
		mStatus.setTextColor(Color.WHITE);

		mFlipperView = findViewById(R.id.ViewFlipper01);

		// The sensor view, the list manager and the finger pad all share this one mRoomba, so
		// every screen drives and reads the same link.
		mSensorView = new SensorView(this, mRoomba);

		mSensorListMgr = new SensorListMgr(this, mRoomba);
		mSensorListMgr.loadList();

		mFingerPad = new FingerControlView(this, mRoomba);

		// The pad fills the frame layout, while the sensor view becomes a flipper page whose
		// visibility decides sensor polling.
		mLayout.addView(mFingerPad);
		mFlipperView.addView(mSensorView);

		registerButtonListener(R.id.ButtonClean, new OnClickListener() {
			public void onClick(View v) {
				performClean();
			}
		});

		registerButtonListener(R.id.ButtonDock, new OnClickListener() {
			public void onClick(View v) {
				performDock();
			}
		});

		registerButtonListener(R.id.ButtonSpot, new OnClickListener() {
			public void onClick(View v) {
				performSpot();
			}
		});

		registerButtonListener(R.id.ButtonBrush, new OnClickListener() {
			public void onClick(View v) {
				performBrush();
			}
		});

		registerButtonListener(R.id.ButtonConnect, new OnClickListener() {
			public void onClick(View v) {
				ToggleConnection();
			}
		});

	}

	private boolean isCreate() {
		// Read fresh on each call, so a settings change takes effect at the next connect or
		// reinit; it defaults to false.
		return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(
				"checkbox_iCreate", false);
	}

	protected void performSideBrush() {

	}

	protected void performBrush() {

		// Toggles on mRoomba.brushOn, so the one button starts or stops the brush depending on
		// that flag.
		if (mRoomba.brushOn)
			mRoomba.StopBrush();
		else
			mRoomba.StartBrush();
	}

	protected void performSpot() {
		mRoomba.SpotClean();
	}

	protected void performDock() {
		mRoomba.Dock();
	}

	protected void performClean() {
		mRoomba.Clean();
	}

	private void registerButtonListener(int id, OnClickListener l) {
		Button button = findViewById(id);
		button.setOnClickListener(l);
	}

	public void ShiftScreenLeft() {

		mFlipperView.setInAnimation(this, R.anim.push_right_in);
		mFlipperView.setOutAnimation(this, R.anim.push_right_out);
		mFlipperView.showPrevious();
		// After the flip, polling is switched on only when the sensor view is the visible page and
		// off for any other page.
		if (mFlipperView.getCurrentView() == mSensorView)
			mRoomba.pollSensors(true);
		else
			mRoomba.pollSensors(false);
	}

	/**
	 * Mirrors ShiftScreenLeft with the opposite animations and the next page instead of the
	 * previous one.
	 */
	public void ShiftScreenRight() {
		mFlipperView.setInAnimation(this, R.anim.push_left_in);
		mFlipperView.setOutAnimation(this, R.anim.push_left_out);
		mFlipperView.showNext();
		if (mFlipperView.getCurrentView() == mSensorView)
			mRoomba.pollSensors(true);
		else
			mRoomba.pollSensors(false);
	}

    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        // setupBTService() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the session
        } else {
            if (mBTService == null) setupBTService();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs before the menu is shown, so the connect item's title follows the live link
        // state.
        MenuItem connectItem = menu.findItem(R.id.connect);
        // State 3: connected
        if (mBTService.getState() == 3) {
            connectItem.setTitle(R.string.disconnect);
            connectItem.setTitleCondensed(getResources().getText(R.string.disconnect));
        } else {
            connectItem.setTitle(R.string.connect);
            connectItem.setTitleCondensed(getResources().getText(R.string.connect));
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both results of ToggleConnection leave retVal true; only unhandled items return false so
		// the framework can process them.
		boolean retVal = true;

		switch (item.getItemId()) {
		case R.id.connect:
			if (!ToggleConnection())
				retVal = true;
			break;
		case R.id.settings:
			Intent launchPreferencesIntent = new Intent().setClass(this, PreferencesFromXml.class);

			// Make it a subactivity so we know when it returns
			startActivityForResult(launchPreferencesIntent, REQUEST_PREFERENCES);
			break;
		default:
			retVal = false;
		}

		return retVal;
	}

    /**
     * Returns true when it opened the device picker and false when it disconnected; the actual
     * connect happens later in onActivityResult.
     */
    private boolean ToggleConnection() {
        boolean connecting;

		// Disconnect if connected, otherwise launch the DeviceListActivity to see devices and do scan
        if (mBTService.getState() == 3) {
			mBTService.disconnect(mConnectedDeviceName);
			connecting = false;
		} else {
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			connecting = true;
		}
			
		return connecting;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				mBTService.connect(device);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				setupBTService();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

    private void setupBTService() {
    	// An existing service is left in place, so mRoomba, built on the onCreate instance, keeps
    	// using the same link.
    	if (mBTService == null) mBTService = new BluetoothComService(this, mHandler);

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mBTService != null) {
	            // State 0: no connection activity
	            if (mBTService.getState() == 0)
	                mBTService.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving closes the link and ends the sensor polling thread.
        if (mBTService != null) {
            mBTService.stop();
            mRoomba.pollSensors(false);
        }
    }

    /**
     * Built during activity construction with no looper argument, so it is bound to that thread
     * and the service's messages are handled where views may be touched.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case 3:
                	// On connect the status bar turns green first, then mRoomba.init gets the
                	// current preference, and only after that is InitROI sent.
                	mStatus.setText("Connected to " + mConnectedDeviceName );
        			mStatus.setBackgroundColor(Color.GREEN);
        			mStatus.setTextColor(Color.BLACK);
        			mConnectButton.setText("Disconnect");
					mRoomba.init(isCreate());
					mRoomba.InitROI();
                    break;
                case 2:
                	mStatus.setText("Connecting to " + mConnectedDeviceName);
        			mStatus.setBackgroundColor(Color.YELLOW);
        			mStatus.setTextColor(Color.BLACK);
                    break;
                case 0:
                case 1:
                	// States 0 and 1 are both shown as disconnected, and each arrival
                	// deinitialises mRoomba.
                	mStatus.setText("Disconnected");
        			mStatus.setBackgroundColor(Color.RED);
        			mStatus.setTextColor(Color.WHITE);
        			mConnectButton.setText("Connect");
        			mRoomba.deInit();
                    break;
                }
                break;
            case MESSAGE_WRITE:
                break;
            case MESSAGE_READ:
                try {
        	        // msg.obj holds the received bytes and arg1 their count; a null result is
        	        // ignored, and readings reach the sensor view and list only while the sensor
        	        // page is current, so readings arriving off-page are dropped.
        	        Sensors s = mRoomba.dataReceived((byte[])msg.obj, msg.arg1);
    	            if (s != null && mFlipperView.getCurrentView() == mSensorView){
            	        mSensorView.dataReceived(s);
            	        mSensorListMgr.dataReceived(s);
    	            }
                } catch (RoombaIncorrectStateException e) {
    				// The incorrect-state case reinitialises mRoomba with the current preference
    				// instead of reporting an error.
    				mRoomba.init(isCreate());
                }
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
            		// The saved name feeds later status texts and the disconnect call.
            		Toast.makeText(getApplicationContext(), "Connected to "
                           + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
            		Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                           Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
	
}
