package com.fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fl.Sensors.SensorID;

/**
 * Roomba's public calls, and the decoding of the robot's packets.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotApiTest {
	private static byte[] idlePacket() {
		byte[] packet = new byte[80];
		Robot.put(packet, SensorID.Battery_Capacity, 3000);
		return packet;
	}

	@Test
	public void roombaCommands() throws Exception {
		Robot robot = Phone.bluetoothOnWithRobot();
		BluetoothComService service = new BluetoothComService(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()));
		service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.ROBOT_ADDRESS));
		Phone.until(() -> service.getState() == 3);
		Roomba roomba = new Roomba(service);
		roomba.Leds_Raw(1, 2, 3, 4);
		roomba.RequestSensorData(7);
		roomba.requestSensorStream(Sensors.sp[1]);
		roomba.DriveStop();
		roomba.Drive_Direct(-200, 300);
		assertTrue(robot.hears("\u0083\u00a3\u0001\u0002\u0003\u0004\u008e\u0007\u0094\u0001\u0001"
				+ "\u0091\u0000\u0000\u0000\u0000\u0091\u00ff\u0038\u0001\u002c"));
		roomba.StartBrush();
		assertTrue(roomba.AreBrushesOn());
		roomba.StopBrush();
		assertFalse(roomba.AreBrushesOn());

		assertNull(roomba.lastPacketRequested());
		roomba.init(false);
		roomba.setSensorPacket(Sensors.sp[2]);
		roomba.updateFreqSensorPolling(50);
		roomba.pollSensors(true);
		assertTrue(robot.hears("\u008e\u0002\u008e\u0002\u008e\u0002"));
		roomba.pollSensors(false);
		assertSame(Sensors.sp[2], roomba.lastPacketRequested());
	}

	@Test
	public void sensorDecoding() {
		byte[] packet = idlePacket();
		Robot.put(packet, SensorID.Bumps_WheelDrops, Sensors.BITMASK_BUMP_LEFT | Sensors.BITMASK_WHEELDROP_RIGHT);
		Robot.put(packet, SensorID.Distance, -200);
		Robot.put(packet, SensorID.Current, 0xFFFF);
		Robot.put(packet, SensorID.Voltage, 0xFFFF);
		Robot.put(packet, SensorID.Stasis, 1);
		Robot.put(packet, SensorID.Velocity, -200);
		Robot.put(packet, SensorID.Radius, -1);
		Sensors s = new Sensors(packet, Sensors.sp[7]);
		assertTrue(s.IsValid());
		assertEquals(-200, s.getValue(SensorID.Distance));
		assertEquals(-1, s.getValue(SensorID.Current));
		assertEquals(65535, s.getValue(SensorID.Voltage));
		assertEquals(1, s.getValue(SensorID.Stasis));
		assertEquals(-200, s.getValue(SensorID.Velocity));
		assertEquals(-1, s.getValue(SensorID.Radius));
		assertTrue(s.getBinaryValue(SensorID.Bumps_WheelDrops, Sensors.BITMASK_BUMP_LEFT));
		assertFalse(s.getBinaryValue(SensorID.Bumps_WheelDrops, Sensors.BITMASK_BUMP_RIGHT));
		assertTrue(s.toString().startsWith("Bumps WheelDrops: 6\nWall: 0\n"));
		assertTrue(s.toString().contains("\nDistance: -200\n"));
		assertEquals(52, s.toString().split("\n").length);

		// A smaller group starts at its own first sensor; one outside it reads 0.
		byte[] bumps = { 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		Sensors group1 = new Sensors(bumps, Sensors.sp[1]);
		assertEquals(1, group1.getValue(SensorID.Cliff_Left));
		assertEquals(0, group1.getValue(SensorID.Distance));
		assertEquals("Group1  (10 items)", Sensors.sp[1].ToString());
		assertEquals(SensorID.Distance.ordinal(), Sensors.sp[2].getSensorIdx(2));
		assertEquals(26, Sensors.sp[0].numBytes);
		assertEquals(80, Sensors.sp[7].numBytes);
	}

	@Test
	public void invalidPackets() {
		assertTrue(new Sensors(idlePacket()).IsValid());
		assertEquals(3000, new Sensors(idlePacket()).getValue(SensorID.Battery_Capacity));
		// A group without the battery capacity is not judged by it.
		assertTrue(new Sensors(new byte[Sensors.sp[8].numBytes], Sensors.sp[8]).IsValid());
		assertFalse(new Sensors(new byte[79]).IsValid());
		assertFalse(new Sensors(idlePacket(), null).IsValid());
		assertEquals("Invalid: only 79 bytes", new Sensors(new byte[79], Sensors.sp[7]).toString());
		Object[][] outOfRange = { { SensorID.Battery_Capacity, 0 }, { SensorID.Charging_State, 6 },
				{ SensorID.Light_Bump_Center_Left, 4097 }, { SensorID.Light_Bump_Front_Right, 4097 } };
		for (Object[] bad : outOfRange) {
			byte[] packet = idlePacket();
			Robot.put(packet, (SensorID) bad[0], (Integer) bad[1]);
			assertFalse(bad[0].toString(), new Sensors(packet, Sensors.sp[7]).IsValid());
		}
	}

	@Test
	public void receiveBufferAssemblesPackets() throws Exception {
		byte[] packet = idlePacket();
		Robot.put(packet, SensorID.Wall, 1);
		CommsRcvBuffer buffer = new CommsRcvBuffer();
		// Nothing is expected before a request.
		assertNull(buffer.processIncomingBytes(packet, 80));

		buffer.expectBytes(Sensors.sp[7]);
		assertNull(buffer.processIncomingBytes(packet, 30));
		Sensors s = buffer.processIncomingBytes(Arrays.copyOfRange(packet, 30, 80), 50);
		assertEquals(1, s.getValue(SensorID.Wall));

		// A chunk longer than what is still expected is dropped.
		buffer.expectBytes(Sensors.sp[7]);
		assertNull(buffer.processIncomingBytes(new byte[100], 100));
		assertEquals(1, buffer.processIncomingBytes(packet, 80).getValue(SensorID.Wall));

		// An invalid packet gives nothing.
		buffer.expectBytes(Sensors.sp[7]);
		assertNull(buffer.processIncomingBytes(new byte[80], 80));

		try {
			buffer.processIncomingBytes("!\r\n".getBytes(), 3);
			fail();
		} catch (RoombaIncorrectStateException e) {
		}
	}
}
