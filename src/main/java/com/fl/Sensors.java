/*
 * Decodes a robot sensor data packet held in a byte array. The sd table lists every sensor with
 * its byte width and signedness, and the sp table lists packet groups as runs of consecutive sd
 * entries. A static block derives each sensor's byte offset and each group's byte length. A
 * Sensors instance pairs a buffer with one group, judges validity from the buffer length and some
 * range checks, and getValue reads a sensor by subtracting the offset of the group's first sensor
 * from the sensor's own offset.
 */
package com.fl;

public class Sensors {
	/**
	 * Masks for single bits within the Bumps_WheelDrops byte, for use with getBinaryValue.
	 */
	public static final short BITMASK_BUMP_RIGHT = 0x01;
	public static final short BITMASK_BUMP_LEFT = 0x02;
	public static final short BITMASK_WHEELDROP_RIGHT = 0x04;
	public static final short BITMASK_WHEELDROP_LEFT = 0x08;
	public static final short BITMASK_WHOLE_BYTE = 0xFF;
	
	/**
	 * Set only by the constructors and read through IsValid.
	 */
	boolean mValid;
	/**
	 * Holds the caller's array itself, not a copy, so later changes to that array show through
	 * getValue.
	 */
	byte []mBytes;
	SensorPacketGroup mSpGroup;

	/**
	 * getValue and the static block treat each group's offsetInSensorDesc as an index into sd, and
	 * numItems as a count of consecutive sd entries from that index.
	 */
	public static SensorPacketGroup[] sp = {
		new SensorPacketGroup(0, "Group0", 0, 20, new int[] {7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26} ),
		new SensorPacketGroup(1,"Group1",0,10,new int[] {7,8,9,10,11,12,13,14,15,16}),
		new SensorPacketGroup(2,"Group2",10,4,new int[] {17, 18, 19, 20}),
		new SensorPacketGroup(3,"Group3",14,6,new int[] {21, 22, 23, 24, 25, 26}),
		new SensorPacketGroup(4,"Group4",20,8,new int[] {27, 28, 29, 30, 31, 32, 33, 34}),
		new SensorPacketGroup(5,"Group5",28,8,new int[] {35, 36, 37, 38, 39, 40, 41, 42}),
		new SensorPacketGroup(6,"Group6",0,36,new int[] {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42}),
		new SensorPacketGroup(100, "Group100", 0, 52, new int[] {7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58}),
		new SensorPacketGroup(101, "Group101", 36,16, new int[] {43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58}),
		new SensorPacketGroup(106, "Group106", 39,6, new int[] {46, 47, 48, 49, 50, 51}),
		new SensorPacketGroup(107, "Group107", 47,5, new int[] {54, 55, 56, 57, 58})
	};

    /**
     * Index i in this array describes packet id i + 7 and matches SensorID ordinal i, so entries
     * must stay in packet order with no gaps.
     */
    public static SensorDescription[] sd = {
    	new SensorDescription(7,  "Bumps WheelDrops", 1, false), 
    	new SensorDescription(8,  "Wall", 1, false), 
    	new SensorDescription(9,  "Cliff Left", 1, false), 
    	new SensorDescription(10, "Cliff Front Left", 1, false), 
    	new SensorDescription(11, "Cliff Front Right", 1, false), 
    	new SensorDescription(12, "Cliff Right", 1, false), 
    	new SensorDescription(13, "Virtual Wall", 1, false), 
    	new SensorDescription(14, "Overcurrents", 1, false), 
    	new SensorDescription(15, "Dirt Detect", 1, false), 
    	new SensorDescription(16, "Unused 1", 1, false), 
    	new SensorDescription(17, "Ir Opcode", 1, false), 
    	new SensorDescription(18, "Buttons", 1, false), 
    	new SensorDescription(19, "Distance", 2, true), 
    	new SensorDescription(20, "Angle", 2, true), 
    	new SensorDescription(21, "Charging State", 1, false), 
    	new SensorDescription(22, "Voltage", 2, false), 
    	new SensorDescription(23, "Current", 2, true), 
    	new SensorDescription(24, "Temperature", 1, false), 
    	new SensorDescription(25, "Battery Charge", 2, false), 
    	new SensorDescription(26, "Battery Capacity", 2, false), 
    	new SensorDescription(27, "Wall Signal", 2, false), 
    	new SensorDescription(28, "Cliff Left Signal", 2, false), 
    	new SensorDescription(29, "Cliff Front Left Signal", 2, false), 
    	new SensorDescription(30, "Cliff Front Right Signal", 2, false), 
    	new SensorDescription(31, "Cliff Right Signal", 2, false), 
    	new SensorDescription(32, "Unused 2", 1, false), 
    	new SensorDescription(33, "Unused 3", 2, false), 
    	new SensorDescription(34, "Charger Available", 1, false), 
    	new SensorDescription(35, "Open Interface Mode", 1, false), 
    	new SensorDescription(36, "Song Number", 1, false), 
    	new SensorDescription(37, "Song Playing?", 1, false), 
    	new SensorDescription(38, "Oi Stream Num Packets", 1, false), 
    	new SensorDescription(39, "Velocity", 2, true), 
    	new SensorDescription(40, "Radius", 2, true), 
    	new SensorDescription(41, "Velocity Right", 2, true), 
    	new SensorDescription(42, "Velocity Left", 2, true), 
    	new SensorDescription(43, "Encoder Counts Left", 2, false), 
    	new SensorDescription(44, "Encoder Counts Right", 2, false), 
    	new SensorDescription(45, "Light Bumper", 1, false), 
    	new SensorDescription(46, "Light Bump Left", 2, false),  
    	new SensorDescription(47, "Light Bump Front Left", 2, false), 
    	new SensorDescription(48, "Light Bump Center Left", 2, false), 
    	new SensorDescription(49, "Light Bump Center Right", 2, false), 
    	new SensorDescription(50, "Light Bump Front Right", 2, false), 
    	new SensorDescription(51, "Light Bump Right", 2, false), 
    	new SensorDescription(52, "Ir Opcode Left", 1, false), 
    	new SensorDescription(53, "Ir OpCode Right", 1, false), 
    	new SensorDescription(54, "Left Motor Current", 2, false), 
    	new SensorDescription(55, "Right Motor Current", 2, false), 
    	new SensorDescription(56, "Main Brush Current", 2, false),
    	new SensorDescription(57, "Side brush Current", 2, false), 
    	new SensorDescription(58, "Stasis", 1, false)
	};
 	
    static {
    	// compute byte offset of each sensor within the full sensor packet
    	int i, offsetInBytes = 0;
    	// Offsets accumulate in array order. Widths add up to 80 over all 52 entries, and Distance
    	// (index 12) lands at offset 12 after twelve one-byte sensors.
    	for (i = 0; i < sd.length; i++) {
    		sd[i].offset = offsetInBytes;
    		offsetInBytes += sd[i].numBytes;
    	}
    	
    	// now compute number of bytes in each packet group
    	for (SensorPacketGroup spg : sp) {
    		spg.numBytes = 0;
    		// For a group starting at index 0 with 20 items, this sums widths through Battery
    		// Capacity and gives 26 bytes.
    		for (i = 0; i < spg.numItems; i++) {
    			spg.numBytes += sd[spg.offsetInSensorDesc + i].numBytes;
    		}
    	}
    	
    }
    
     
	// enum of all serial-connected sensors available.  The enum order is the same as the 
    // order in which values are returned from IRobot for all 00 Packet Group
    // DO NOT CHANGE THE ORDER, so that enum constants' ordinal maps to the protocol spec
    public enum SensorID {
    	/**
    	 * Ordinal n here is the index into sd, so Distance (ordinal 12) reads sd[12], packet 19.
    	 */
    	Bumps_WheelDrops, Wall, Cliff_Left, Cliff_Front_Left, Cliff_Front_Right, Cliff_Right,		
    	Virtual_Wall, Overcurrents, Dirt_Detect, Unused_1, Ir_Opcode, Buttons, 						
    	Distance, Angle, Charging_State, Voltage, Current, Temperature, 							
    	Battery_Charge, Battery_Capacity, Wall_Signal, Cliff_Left_Signal, Cliff_Front_Left_Signal,	
    	Cliff_Front_Right_Signal, Cliff_Right_Signal, Unused_2, Unused_3, Charger_Available,		
    	Open_Interface_Mode, Song_Number, Song_Playing, Oi_Stream_Num_Packets, Velocity,			
    	Radius, Velocity_Right, Velocity_Left, Encoder_Counts_Left, Encoder_Counts_Right,			
    	Light_Bumper, Light_Bump_Left, Light_Bump_Front_Left, Light_Bump_Center_Left,				
    	Light_Bump_Center_Right, Light_Bump_Front_Right, Light_Bump_Right, Ir_Opcode_Left,			
    	Ir_OpCode_Right, Left_Motor_Current, Right_Motor_Current, Main_Brush_Current,				
    	Side_brush_Current, Stasis									
    };

 
	public Sensors(byte buf[]) {
        mBytes = buf;
        // Validity here rests on length alone, and no range checks are run. 80 bytes is the
        // full packet, group 100.
        mValid = (mBytes.length == 80);
        // getValue offsets are taken relative to the first sensor of this group.
        mSpGroup = sp[7];
	}

	// passing null skips the validity check and marks the data invalid
    public Sensors(byte buf[], SensorPacketGroup spg) {
        mBytes = buf;
        if (spg != null) {
        	// doValidityCheck is reached only when the length matched, so its reads stay
        	// inside the buffer.
        	mValid = mBytes.length == spg.numBytes;
        	// mSpGroup must be set before doValidityCheck runs, since getValue reads it.
        	mSpGroup = spg;
        	mValid = mValid && doValidityCheck();
        } else {
        	mValid = false;
        }
 	}

    /**
     * Sensors outside the group read as 0 through getValue, so the range checks pass for them. A
     * zero Battery_Capacity fails only when the group contains that sensor.
     */
    private boolean doValidityCheck () {
    	boolean rc = true;
    	if (getValue(SensorID.Light_Bump_Center_Left) > 4096
    			|| getValue(SensorID.Light_Bump_Center_Right) > 4096
    			|| getValue(SensorID.Light_Bump_Front_Left) > 4096
    			|| getValue(SensorID.Light_Bump_Front_Right) > 4096
    			|| getValue(SensorID.Charging_State) > 5
    			|| (getValue(SensorID.Battery_Capacity) == 0 && mSpGroup.contains(SensorID.Battery_Capacity.ordinal()))) {
    		rc = false;
    	} 
		return rc;
	}
   
	/**
	 * Returns 0 when the group does not contain sid, which cannot be told apart from a real
	 * reading of 0.
	 */
	public int getValue(int sid) {
    	
    	short value16;
    	int value = 0;
    	
    	if (mSpGroup.contains(sid)) {
	    	// determine offsetInBytes
	        int offsetInBytes = sd[sid].offset - sd[mSpGroup.offsetInSensorDesc].offset;
	    	if (sd[sid].numBytes == 1) {
	    		// A signed one-byte read keeps Java's byte sign extension, and the unsigned read
	    		// masks it to 0–255.
	    		if(sd[sid].signed)
	    			value = mBytes[offsetInBytes];
	    		else
	    			value = mBytes[offsetInBytes] & 0xFF;
	       	} else if (sd[sid].numBytes == 2) {
	
	        	// Two-byte values are read high byte first. Bytes 0xFF, 0x38 give 65336, and the
	        	// short cast turns that into -200.
	        	value16 = (short) ((mBytes[offsetInBytes] & 0xff) * 256 + (mBytes[offsetInBytes + 1] & 0xff));
		        // Masking with 0xFFFF undoes the sign extension, so the unsigned result for the
		        // same bytes is 65336.
		        if(sd[sid].signed)
	    			value = value16;
		        else
	    			value = (value16) & 0xFFFF;
	    	}
    	}
        return (value);
    }
    
    public int getValue(SensorID sensorID) {
    	return getValue(sensorID.ordinal());
    }

    /**
     * For example, a bump byte of 0x0A with BITMASK_BUMP_LEFT (0x02) gives 0x02 and so true, while
     * BITMASK_BUMP_RIGHT (0x01) gives false.
     */
    public boolean getBinaryValue(SensorID sensorID, short bitmask) {
        int v = getValue(sensorID);
        return (v & bitmask) != 0;
    }

    @Override
    public String toString() {
    	String s = "";
    	int value = 0;
    	
    	// This checks only the length, not mValid, so a buffer of the right size that failed the
    	// range checks is still listed.
    	if (mBytes.length == mSpGroup.numBytes) {
	    	for (int i = 0; i < mSpGroup.numItems; i++) {
	    		value = getValue(mSpGroup.offsetInSensorDesc + i);
	    		// Each line reads "name: value" in group order, with values decoded as getValue
	    		// returns them.
	    		s += sd[mSpGroup.offsetInSensorDesc + i].name + ": " + value + "\n";
	    	}
	    	return s;
    	} else {
    		// The actual length is reported so that it can be compared with the group's expected
    		// size.
    		s = "Invalid: only " + mBytes.length + " bytes";
    		return s;
    	}
    }
    
    /**
     * Package-private, so only code in com.fl can read the validity flag.
     */
    boolean IsValid () {
    	return mValid;
    }
}
