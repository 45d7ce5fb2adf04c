/*
 * Assembles the chunks of one sensor reply, sized by the group passed to expectBytes, and turns
 * the completed bytes into a Sensors object. expectBytes must be called before each reply.
 */
package com.fl;

public class CommsRcvBuffer {

	private final String TAG = "Roomba rcv buf";
	private final int KEEP_MAX_BYTES = 1024;
	private int mExpectedBytes;
	private byte[] mKeepBytes;
	private SensorPacketGroup mCurrentSpg;
	private int mFirstFreeCursor;

	public CommsRcvBuffer() {
		mExpectedBytes = 0;
		mKeepBytes = new byte[KEEP_MAX_BYTES];
		mFirstFreeCursor = 0;
	}

	/**
	 * A group resets the cursor to start a new reply, while null stops accepting bytes but keeps
	 * the cursor where it was.
	 */
	public synchronized void expectBytes(SensorPacketGroup spg) {

		if (spg == null)
		{
			mExpectedBytes = 0;
			mCurrentSpg = null;
		}
		else
		{
			mExpectedBytes = spg.numBytes;
			mCurrentSpg = spg;
			mFirstFreeCursor = 0;
		}
	}
	
	public synchronized void waitUntilProcessingDone() {
	}
	
	public synchronized Sensors processIncomingBytes(byte[] b, int nbbytes) throws RoombaIncorrectStateException {

	    if (exceptionalCase(b, nbbytes))
	    	throw new RoombaIncorrectStateException();
	    
		Sensors s = null;
		
		// A chunk bigger than what is still expected is dropped with a null result, and an exact
		// fit completes the reply.
		if (mExpectedBytes >= nbbytes)
		{
			if (nbbytes >= mExpectedBytes)
			{
				if (mKeepBytes.length > 0)
					accumulateBytes(b, nbbytes);
				
				s = getSensors();
			}
			else
				accumulateBytes(b, nbbytes);
		}
		
		return s;
	}

	private boolean exceptionalCase(byte[] b, int nbbytes) {
		return nbbytes == 3 && b[0] == '!' && b[1] == 0xD && b[2] == 0xA;
	}

	private Sensors getSensors() {
		byte[] sensorBytes = new byte[mCurrentSpg.numBytes];
		System.arraycopy(mKeepBytes, 0, sensorBytes, 0, mCurrentSpg.numBytes);
		Sensors s = new Sensors(sensorBytes, mCurrentSpg);

		if (!s.IsValid())
			s = null;

		// Moves any bytes beyond one reply to the front; with the cursor at 26 and numBytes 26, nb
		// is 0 and nothing moves.
		int nb = (mFirstFreeCursor-mCurrentSpg.numBytes)%mCurrentSpg.numBytes;
		for (int i=0; i<nb; i++)
		{
			mKeepBytes[i] = mKeepBytes[mCurrentSpg.numBytes+i];
		}
		
		mFirstFreeCursor = nb;
		mExpectedBytes = 0;
		
		return s;
	}

	private void accumulateBytes(byte[] bytes, int nbbytes) {

		// Reaching the 1024-byte limit discards everything collected and stops expecting bytes.
		if (KEEP_MAX_BYTES > mFirstFreeCursor + nbbytes)
		{
			for (int i=0; i<nbbytes; i++)
				mKeepBytes[mFirstFreeCursor++] = bytes[i];
		
			mExpectedBytes -= nbbytes;
		}
		else
		{
			mFirstFreeCursor = 0;
			mExpectedBytes = 0;
		}
		
	}
}
