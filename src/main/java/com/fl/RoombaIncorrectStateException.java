/*
 * Checked exception with no message or cause, declared by Roomba.dataReceived.
 */
package com.fl;

public class RoombaIncorrectStateException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public RoombaIncorrectStateException()
	{
		super();
	}
}
