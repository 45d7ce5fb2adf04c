/*
 * Keeps at most one RFCOMM link open and reports every event to the handler it was built with:
 * state changes as arg1, received chunks, written bytes, the device name and toasts. connect()
 * closes any earlier link, enters state 2 and starts a thread that opens the socket and then reads
 * until the stream ends or fails. mLinkThread marks which thread owns the link. close() clears it,
 * so a thread that was dropped on purpose sees it is no longer the owner and exits without
 * reporting. Public methods are synchronized on the instance, but the blocking connect and read
 * run outside the lock.
 */
package com.fl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * The serial link to the robot: an RFCOMM socket to the Serial Port Profile. Every event goes to
 * MainActivity's handler. States: 0 nothing, 1 ready, 2 connecting, 3 connected.
 */
public class BluetoothComService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private int mState;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	// Connects, then reads; a link thread that is no longer this one was dropped on purpose.
	private Thread mLinkThread;

	public BluetoothComService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private void sendText(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	public synchronized void start() {
		// Closing first detaches any earlier link thread, so its later call to lose() is ignored.
		close();
		setState(1);
	}

	public synchronized void stop() {
		close();
		setState(0);
	}

	public synchronized void connect(final BluetoothDevice device) {
		close();
		setState(2);
		mLinkThread = new Thread() {
			public void run() {
				link(device);
			}
		};
		mLinkThread.start();
	}

	private void link(BluetoothDevice device) {
		InputStream in;
		try {
			// Discovery is stopped before connecting because a running scan slows the connection.
			mAdapter.cancelDiscovery();
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				// close() may have run while the socket was being created; the socket is stored
				// only while this thread still owns the link, so that close() can close it.
				if (mLinkThread != Thread.currentThread())
					return;
				mSocket = socket;
			}
			// Blocks outside the lock so close(), write() and getState() are not stalled. Closing
			// mSocket makes this throw, and lose() then ignores it.
			socket.connect();
			in = socket.getInputStream();
			synchronized (this) {
				// Checked again because a disconnect or a new connect may have happened during the
				// blocking connect.
				if (mLinkThread != Thread.currentThread())
					return;
				// The stream is assigned before state 3, so write(), which requires state 3, never
				// sees it null.
				mOutStream = socket.getOutputStream();
				sendText(MainActivity.MESSAGE_DEVICE_NAME, MainActivity.DEVICE_NAME, device.getName());
				setState(3);
			}
		} catch (IOException e) {
			lose("Unable to connect device");
			return;
		}

		// Each chunk is copied because the next read reuses the buffer. For example, an 80-byte
		// reply can arrive as reads of 30 and then 50 bytes, giving two MESSAGE_READ messages.
		byte[] buffer = new byte[1024];
		try {
			int bytes;
			while ((bytes = in.read(buffer)) >= 0)
				mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1,
						Arrays.copyOf(buffer, bytes)).sendToTarget();
		} catch (IOException e) {
		}
		// Both the end of the stream (-1) and a read error end up here; lose() decides whether to
		// report.
		lose("Device connection was lost");
	}

	/**
	 * Reports a failed or broken link, unless it was closed on purpose.
	 */
	private synchronized void lose(String toast) {
		if (mLinkThread != Thread.currentThread())
			return;
		// The link returns to state 1, so a new connect can follow.
		close();
		sendText(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, toast);
		setState(1);
	}

	private synchronized void close() {
		if (mSocket != null) {
			try {
				// Closing the socket unblocks a connect or read that is in progress. Any exception
				// from the close is ignored.
				mSocket.close();
			} catch (IOException e) {
			}
		}
		if (mLinkThread != null)
			mLinkThread.interrupt();
		mSocket = null;
		mOutStream = null;
		// Clearing the owner makes every check in link() and lose() fail for the old thread.
		mLinkThread = null;
	}

	/**
	 * Returns false when not connected or when the write fails.
	 */
	public synchronized boolean write(byte[] bytes) {
		if (mState != 3)
			return false;
		try {
			mOutStream.write(bytes);
			mOutStream.flush();
		} catch (IOException e) {
			return false;
		}
		// The caller's array is posted without copying.
		mHandler.obtainMessage(MainActivity.MESSAGE_WRITE, bytes.length, -1, bytes).sendToTarget();
		return true;
	}

	public synchronized void disconnect(String name) {
		close();
		sendText(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, "Disconnected from " + name);
		setState(1);
	}
}
