package com.fl;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Stand-in for the robot, a device that is not rebuilt here. It sits at the other end of the
 * Bluetooth link that Robolectric gives: on a thread of its own it keeps every byte the app sends
 * and answers each sensor request, 142 followed by 100, with its current 80-byte packet (packet
 * ids 7 to 58 in order). By default that packet is an idle robot on a charged battery.
 */
public class Robot extends Thread {
	private final InputStream mFromApp;
	private final OutputStream mToApp;
	private final ByteArrayOutputStream mHeard = new ByteArrayOutputStream();
	private final byte[] mPacket = new byte[80];

	/**
	 * Pairs the robot with the phone under the given name and address; Bluetooth must be on.
	 */
	public Robot(String name, String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Robolectric hands every device the same socket.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		mFromApp = shadowOf(socket).getOutputStreamSink();
		mToApp = shadowOf(socket).getInputStreamFeeder();
		set(Sensors.SensorID.Voltage, 14400);
		set(Sensors.SensorID.Current, -180);
		set(Sensors.SensorID.Temperature, 24);
		set(Sensors.SensorID.Battery_Charge, 2400);
		set(Sensors.SensorID.Battery_Capacity, 3000);
		setDaemon(true);
		start();
	}

	public synchronized void set(Sensors.SensorID id, int value) {
		put(mPacket, id, value);
	}

	/**
	 * Writes one sensor into a packet of ids 7 to 58, big-endian over its bytes.
	 */
	public static void put(byte[] packet, Sensors.SensorID id, int value) {
		SensorDescription sd = Sensors.sd[id.ordinal()];
		for (int i = sd.numBytes - 1; i >= 0; i--, value >>= 8)
			packet[sd.offset + i] = (byte) value;
	}

	public void send(byte[] bytes) throws IOException {
		mToApp.write(bytes);
		mToApp.flush();
	}

	/**
	 * All bytes received so far, one char a byte.
	 */
	public synchronized String heard() {
		return new String(mHeard.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Waits up to five seconds until what was heard holds the given bytes.
	 */
	public boolean hears(String bytes) throws InterruptedException {
		for (int i = 0; i < 250 && !heard().contains(bytes); i++)
			Thread.sleep(20);
		return heard().contains(bytes);
	}

	public void run() {
		int last = -1;
		while (true) {
			int b;
			try {
				b = mFromApp.read();
			} catch (IOException e) {
				// The app's thread that wrote last has ended: wait for the next writer.
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			if (b < 0)
				return;
			byte[] reply = null;
			synchronized (this) {
				mHeard.write(b);
				if (last == 142 && b == 100)
					reply = mPacket.clone();
			}
			last = b;
			try {
				if (reply != null)
					send(reply);
			} catch (IOException e) {
			}
		}
	}
}
