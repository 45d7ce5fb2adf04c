/*
 * Holds a bitmap, its screen rectangle, a sensor ID and a short bitmask as public mutable fields.
 */
package com.fl;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class BinarySensor {
	public Bitmap bitmap;
	public Rect rect;
	public Sensors.SensorID sensorID;
	public short bitmask;

	public BinarySensor(Bitmap bm, Rect r, Sensors.SensorID sid, short bmsk) {
		bitmap = bm;
		rect = r;
		sensorID = sid;
		bitmask = bmsk;
	}
}
