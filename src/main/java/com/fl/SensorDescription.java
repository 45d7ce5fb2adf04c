/*
 * Describes one sensor value: packet number, display name, byte width and signedness; offset is
 * set outside the constructor.
 */
package com.fl;

public class SensorDescription
{
	public int packet;
	public int numBytes;
	public boolean signed;
	public String name;
	public SensorDescription( int packet, String name, int numBytes, boolean signed )
	{
		this.packet = packet;
		this.name = name;
		this.numBytes = numBytes;
		this.signed = signed;
	}
	public int offset;
}
