/*
 * Turns finger drags into wheel speeds for mRoomba and tints the view by drag direction. A touch
 * in the left or right quarter of the top quarter flips MainActivity's screen. Any other touch
 * sends SafeMode and records the start point; moves then map the offset to xControl and yControl
 * in -100..100 and call Drive_Direct, and lifting or cancelling stops both wheels. onDraw reads
 * the same control values and mTouchDown to pick the colour.
 */
package com.fl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class FingerControlView extends View {
	private Bitmap mBitmap;
	private Bitmap mBitmapButtonLeft;
	private Bitmap mBitmapButtonRight;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	private Paint mPaint;
	private MaskFilter mEmboss;
	private Roomba mRoomba;

	/**
	 * Moves under 4 pixels on both axes since the last accepted point leave the control values
	 * unchanged.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * A drag of 100 pixels sideways or 150 pixels vertically from the start point reaches full
	 * control of ±100.
	 */
	private static final float mMaxDx = 100;
	private static final float mMaxDy = 150;

	private float mX, mY;
	private float mStartX, mStartY;
	private float dxFromStart, dyFromStart;
	private int xControl, yControl;

	private boolean mTouchDown;
	private MainActivity mMain;
	private MaskFilter mBlur;
	private RectF mRightButtonRect;
	private RectF mLeftButtonRect;

	public FingerControlView(MainActivity c, Roomba roomba) {
		super(c);

		mTouchDown = false;
		mRoomba = roomba;
		mBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mMain = c;

		// Stroke paint - currently unused
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(1);
		mPaint.setTextSize(30);

		// Create an emboss mask - currently unused
		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);

		// Create a blur mask - currently unused
		mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);

		// Bitmaps for the screen-shift buttons
		mBitmapButtonLeft = BitmapFactory.decodeResource(c.getResources(), R.drawable.buttonleft);
		
		mBitmapButtonRight = BitmapFactory.decodeResource(c.getResources(), R.drawable.buttonright);

	}

	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) { 
		super.onSizeChanged(w, h, oldw, oldh); 
		// Drawn button boxes are width/15 by height/10, inset 10 pixels, so 480x800 gives 32x80;
		// the touch zones in touch_start are larger.
		int width = getWidth() / 15;
		int height = getHeight() / 10;
		mRightButtonRect = new RectF(getWidth() - width - 10, 10, getWidth() - 10, height + 10);
		mLeftButtonRect = new RectF(10, 10, width + 10, height + 10);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int green = 0;
		int red = 0;
		int blue = 0;
		int yellow = 0;

		// Down drags feed red, up drags green, right drags blue and left drags a yellow amount;
		// e.g. yControl 50 gives red 127.
		if (yControl > 0)
			red = yControl * 255 / 100;
		if (yControl < 0)
			green = yControl * -1 * 255 / 100;
		if (xControl > 0)
			blue = xControl * 255 / 100;
		if (xControl < 0)
			yellow = xControl * -1 * 255 / 100;

		// Yellow is made by adding the left amount to both red and green, so a pure left drag of
		// -100 gives red 255, green 255 and blue 0.
		if (red != 0) {
			green = yellow - red / 2;
			if (green < 0)
				green = 0;
			red += yellow;
			if (red > 255)
				red = 255;
		} else {
			red = yellow - green / 2;
			if (red < 0)
				red = 0;
			green += yellow;
			if (green > 255)
				green = 255;
		}
		// Alpha is 128 while a drag is active and 0 otherwise, so the tint only shows during
		// driving.
		canvas.drawColor(Color.argb(mTouchDown ? 128 : 0, red, green, blue));

		canvas.drawBitmap(mBitmapButtonLeft, null, mLeftButtonRect, mBitmapPaint);
		canvas.drawBitmap(mBitmapButtonRight, null, mRightButtonRect, mBitmapPaint);
	}

	private void touch_start(float x, float y) {

		boolean bButton = false;
		// A top touch in the middle half is not a button and drives like any other touch.
		if (y < getHeight() / 4)
		{
			bButton = true;
			if (x < getWidth() / 4)
			{
				mMain.ShiftScreenLeft();
			}
			else if (x > getWidth() * 3 / 4)
			{
				mMain.ShiftScreenRight();
			}
			else
				bButton = false;
		}

		if (!bButton)
		{
			mTouchDown = true;
			mX = x;
			mStartX = x;
			mY = y;
			mStartY = y;
			mRoomba.SafeMode();
		}
	}

	private void touch_move(float x, float y) {

		if (mTouchDown) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mX = x;
				mY = y;

				dxFromStart = x - mStartX;
				dyFromStart = y - mStartY;

				xControl = (int) (dxFromStart * 100 / mMaxDx);
				yControl = (int) (dyFromStart * 100 / mMaxDy);

				xControl = xControl > 100 ? 100 : xControl;
				yControl = yControl > 100 ? 100 : yControl;
				xControl = xControl < -100 ? -100 : xControl;
				yControl = yControl < -100 ? -100 : yControl;
			}

			// This runs on every move, even below tolerance, and resends the last values; e.g.
			// yControl -100 and xControl 40 give right 500-200=300 and left 500.
			int rightWheel = yControl * -5;
			int leftWheel = yControl * -5;

			if (xControl > 0)
				rightWheel -= xControl * 5;
			else
				leftWheel += xControl * 5;

			mRoomba.Drive_Direct(rightWheel, leftWheel);
		}
	}

	private void touch_up() {
		yControl = 0;
		xControl = 0;
		// The stop is sent on every lift, including after a button touch that never started a
		// drag.
		mRoomba.Drive_Direct(0, 0);
		mTouchDown = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touch_up();

			invalidate();
			break;
		}
		// Returning true for every event keeps the move and up events of the gesture coming to
		// this view.
		return true;
	}
}
