package com.fl;

public class SensorPacketGroup {
	public int numBytes;
	public int sensorIDs[];
	public final int sensorIDOffset = 7; // subtracted from a sensor ID to get its sensor description index
	public int offsetInSensorDesc;
	public int packetID;
	public String name;
	public int numItems;
	public SensorPacketGroup(int packetID, String name, 
			int offsetInSensorDesc, 
			int numItems,
			int [] sensorIDs)
	{
		this.name = name;
		this.packetID = packetID;
		this.offsetInSensorDesc = offsetInSensorDesc;
		this.numItems = numItems;
		this.sensorIDs = sensorIDs;
	}
	
	/**
	 * Label such as "Bumps  (4 items)".
	 */
	public String ToString()
	{
		return name+ "  ("+numItems+" items)";
	}
	/**
	 * True when the sensor description index falls within this group.
	 */
	public boolean contains(int sid) {
		return sid >= offsetInSensorDesc && sid < offsetInSensorDesc + numItems;
	}
	/**
	 * Sensor ID 7 maps to description index 0 and ID 13 to index 6.
	 */
	public int getSensorIdx(int i) {
		return sensorIDs[i]-sensorIDOffset;
	}
}
