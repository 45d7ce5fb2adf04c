/*
 * Drives a robot over a byte link: each command method builds a short byte array, opcode first,
 * and passes it to mBTService.write through Send. The bSafeMode flag records whether safe mode was
 * last sent, so control commands call EnsureSafeMode first, and Dock, Clean and SpotClean clear
 * the flag. Sensor reads go through mInBuf: requestSensorPacket waits on the buffer, sends the
 * request and names the group to expect, and dataReceived feeds the replies back to it. The
 * polling thread only sends while mConnected is true, which init sets and deInit clears.
 */
package com.fl;

public class Roomba {
	public static final boolean D = false;
	BluetoothComService mBTService;
	private CommsRcvBuffer mInBuf;
	boolean mCreate;
	private boolean mConnected;
	private long mSensorUpdateDelay;
	/**
	 * Written by pollSensors on the caller's thread and read by the polling thread, so volatile
	 * lets a false stop the loop.
	 */
	private volatile boolean mPollSensors;
	private SensorPacketGroup mCurrentSpg;
	private boolean bSafeMode;
	boolean recording=false;
	boolean replaying=false;
	boolean brushOn=false;
	SensorPacketGroup lastRequestedPacket;
	public Roomba(BluetoothComService btService) {
		mBTService = btService;
		// default to the full packet, group 100
		mCurrentSpg = Sensors.sp[7];
		mPollSensors = false;
		mSensorUpdateDelay = 200;
		mInBuf = new CommsRcvBuffer();
	}
	
	public void init(boolean create)
	{		
		mConnected = false;
		mCreate = create;
		mInBuf.expectBytes(null);		
		// send init to roomba
		try {
			Thread.sleep(1000);
			Send("$$$".getBytes());
			Thread.sleep(1500);
			Send((mCreate ? "U,57600,N\n" : "U,115k,N\n").getBytes());
			Thread.sleep(1000);
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
		// Set even when a sleep is interrupted, so polling may begin after a shortened setup.
		mConnected = true;
	}

	private boolean Send(byte[] bytes)
	{
		return mBTService.write(bytes);
	}
	public void InitROI()
	{
		byte[] buf = new byte[2];
		buf[0] = (byte) 128; // start
		buf[1] = (byte) 131; // safemode
		Send(buf);
		bSafeMode = true;
	}

	public void SafeMode()
	{
		byte[] buf = new byte[1];
		buf[0] = (byte) 131; // safemode
		Send(buf);
	}
	
	public void EnsureSafeMode()
	{
		if( !bSafeMode )
		{
			SafeMode();
			bSafeMode = true;
		}
	}
	/**
	 * Drive_Direct
	 * 
	 * @param rw
	 *            right wheel speed
	 * @param lw
	 *            left wheel speed
	 */
	public void Drive_Direct(int rw, int lw)
	{
		EnsureSafeMode();
		byte[] buf = new byte[5];
		buf[0] = (byte) 145;
		buf[1] = getHighByte(rw);
		// rw % 256 still yields the right low byte for negative speeds: for -300 the high byte is
		// -300 >> 8 = -2 (0xFE) and -300 % 256 = -44, which casts to 0xD4, giving 0xFED4.
		buf[2] = (byte) (rw % 256);
		buf[3] = getHighByte(lw);
		buf[4] = (byte) (lw % 256);
		Send(buf);
	}
	private byte getHighByte(int i)
	{
		// arithmetic shift keeps the two's complement high byte for negative values
		return (byte) (i >> 8);
	}
	/**
	 * Dock - roomba will automatically try to dock
	 */
	public void Dock() {
		EnsureSafeMode();
		byte[] buf = new byte[1];
		buf[0] = (byte) 143;
		Send(buf);
		// Cleared after sending, so the next control command sends safe mode again first.
		bSafeMode = false;
	}

	/**
	 * Clean - equivalent to clean button
	 */
	public void Clean() {
		EnsureSafeMode();
		byte[] buf = new byte[1];
		buf[0] = (byte) 135;
		Send(buf);
		bSafeMode = false;
	}	

	public void Leds_Raw(int leds, int leds1, int leds2, int leds3)
	{
		EnsureSafeMode();
		byte[] buf = new byte[5];
		buf[0] = (byte) 163;
		buf[1] = (byte) leds;
		buf[2] = (byte) leds1;
		buf[3] = (byte) leds2;
		buf[4] = (byte) leds3;
		Send(buf);
	}

	/**
	 * Sensors
	 * 
	 * @param id
	 */
	public void RequestSensorData(int id) {
		byte[] buf = new byte[2];
		buf[0] = (byte) 142;
		buf[1] = (byte) id;

		Send(buf);
	}
	
	public void SpotClean()
	{
		EnsureSafeMode();
		byte[] buf = new byte[1];
		buf[0] = (byte) 134;
		Send(buf);
		bSafeMode = false;
	}

	public boolean IsRecording() {
		return recording;
	}

	public boolean IsReplaying() {
		return replaying;
	}


	public void DriveStop()
	{
		EnsureSafeMode();
		byte[] buf = new byte[5];
		buf[0] = (byte) 145;
		// The four speed bytes keep the array's zero defaults, so both wheels are driven at speed
		// 0.
		Send(buf);
	}

	public void StartBrush()
	{
		EnsureSafeMode();
		byte[] buf = new byte[2];
		buf[0] = (byte) 138;
		buf[1] = (byte) (0x07);
		Send(buf);
		brushOn = true;
	}	

	public void StopBrush()
	{
		EnsureSafeMode();
		byte[] buf = new byte[2];
		buf[0] = (byte) 138;
		buf[1] = (byte) (0x00);
		Send(buf);
		brushOn = false;
	}

	public boolean AreBrushesOn()
	{
		return brushOn;
	}

	public void setSensorPacket(SensorPacketGroup spg)
	{
		mCurrentSpg = spg;		
	}

	public void requestSensorPacket(SensorPacketGroup spg)
	{
		byte[] buf = new byte[2];
		buf[0] = (byte) 142;
		buf[1] = (byte) spg.packetID;
		
		// wait until done processing previous data. 
		mInBuf.waitUntilProcessingDone();
		// The group is recorded and announced to the buffer only when the write reports success; a
		// failed write leaves the previous expectation in place.
		if (Send(buf)) {
			lastRequestedPacket = spg;
			mInBuf.expectBytes(spg);
		}
	}
	public void requestSensorStream(SensorPacketGroup spg)
	{
		byte[] buf = new byte[3];
		buf[0] = (byte)0x94;
		buf[1] = 1;
		buf[2] = (byte) spg.packetID;
		
		Send(buf);
	}
	
	public SensorPacketGroup lastPacketRequested()
	{
		return lastRequestedPacket;
	}

	
	public void pollSensors(boolean poll)
	{
		if(poll) {
			mPollSensors = true;
			// Each call with true starts a new low-priority thread that requests mCurrentSpg every
			// mSensorUpdateDelay ms until a false clears the flag.
			Thread thread= new Thread() {
				public void run() {
					while (mPollSensors ){
						if(mConnected && ( mCurrentSpg != null) ) 
						{							
							requestSensorPacket(mCurrentSpg);
						}
						try {
							Thread.sleep( mSensorUpdateDelay );
						} catch( InterruptedException e )
						{
						}
					}
				}};
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();			
		} else {
			mPollSensors = false;
		}
	}
	public void updateFreqSensorPolling(long frequency)
	{
		// Frequency is in requests per second and must be nonzero: 5 gives 200 ms, and anything
		// above 1000 gives 0 by integer division.
		mSensorUpdateDelay = 1000/frequency;
	}

	public Sensors dataReceived(byte[] begin,int bytes) throws RoombaIncorrectStateException {
		return mInBuf.processIncomingBytes(begin, bytes);

	}

	public void deInit() {
		// Only stops the polling thread from sending; the thread keeps looping until
		// pollSensors(false).
		mConnected = false;		
	}
}
