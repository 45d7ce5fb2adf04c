/*
 * Starts MainActivity through the Phone helpers with the robot paired. Native graphics mode is
 * used so that drawing the decor view produces real pixels for the PNG.
 */
package com.fl;

import java.io.FileOutputStream;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone does, with the robot stand-in paired: prints the status line and
 * writes a picture of the window to target/launch.png. Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Phone.bluetoothOnWithRobot();
		MainActivity activity = Phone.start();
		System.out.println("Status: " + Phone.status(activity));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			Phone.draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
