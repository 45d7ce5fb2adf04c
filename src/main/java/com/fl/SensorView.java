/*
 * Draws a top view of the robot with its sensor readings. onSizeChanged lays out the body, ten
 * binary sensor icons and the battery text area relative to the view size, and onDraw paints them
 * from the latest Sensors. dataReceived stores that object under the view's lock and requests a
 * redraw; the light bump pass copies it under the same lock, and the binary and battery passes
 * read only that copy. Light bump readings appear as six dots on rays around the body, nearer the
 * body as a reading rises. Before any data arrives, every binary icon is drawn and no battery text
 * appears.
 */
package com.fl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ProgressBar;

import com.fl.Sensors.SensorID;

public class SensorView extends View {
	private static final String TAG = "Roomba";

	private Paint mPaint;
	private Bitmap mBitmapRoomba;
	private Bitmap mBitmapCliff;
	private Bitmap mBitmapForward;
	private Bitmap mBitmapWheel;
	private Bitmap mBitmapWheelRed;
	private Bitmap mBitmapWall;
	private Bitmap mBitmapBumper;
	private MainActivity mainActivity;
	private RectF mRoombaRect;
	BinarySensor [] mBinarySensors;
	private Sensors mSensors;
	private int mRoombasize;
	private ProgressBar mProgressBattery;
	private Point mPointBatteryInfoStart;
	private Point mPointBatteryInfoCol1;
	/**
	 * Raw light bump readings, index 0 on the left to 5 on the right, zero until data arrives;
	 * mLRValues holds them scaled to 0-1000.
	 */
	int []mLRValuesOrig  = new int[6];
	int []mLRValues = new int[6];
	Point []mLRPoints = new Point[6];
	/**
	 * Angles run counterclockwise from the right and onDraw subtracts the sine, so 90 degrees
	 * points up; 140 is upper left, 40 upper right.
	 */
	double []mLRAngles = new double[6];
    public SensorView(MainActivity context, Roomba roomba) {
		super(context);
		mainActivity = context;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.RED);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(1);
		mPaint.setTextSize(10);
		
		// Points are created once; each frame overwrites their coordinates in place.
		for( int i = 0 ;i<mLRPoints.length ;i++)
			mLRPoints[i] = new Point();
		
		// angles for the 6 light bump sensors
		mLRAngles[0] = Math.toRadians(140);
		mLRAngles[1] = Math.toRadians(120);
		mLRAngles[2] = Math.toRadians(100);
		mLRAngles[3] = Math.toRadians(80);
		mLRAngles[4] = Math.toRadians(60);
		mLRAngles[5] = Math.toRadians(40);
		
		// Each bitmap is decoded once here; onDraw scales it into a rectangle with drawBitmap.
		mBitmapRoomba = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.roomba);
		mBitmapCliff = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.cliff);
		mBitmapForward = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.forward);
		mBitmapWheel = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.wheel);
		mBitmapWheelRed = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.wheelred);
		mBitmapWall = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.wall);
		mBitmapBumper = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bumper); 
    }
    
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	int canvasWidth = getWidth();
    	int canvasHeight = getHeight();
    	
    	// The body is a centred square a quarter of the view width: width 480 and height 800 give
    	// size 120 and the rectangle 180,340 to 300,460.
    	mRoombasize = canvasWidth/4;
    	mRoombaRect = new RectF(
    			canvasWidth/2 - mRoombasize/2, 
    			canvasHeight/2 - mRoombasize/2,
    			canvasWidth/2 + mRoombasize/2, 
    			canvasHeight/2 + mRoombasize/2);
    	
    	// the sensor locations need to be related to the size of the Roomba bitmap.
    	// So it needs to be defined relative to the size of the canvas.
    	{
    		// Built here rather than in the constructor, so drawing relies on a size change having
    		// happened first.
    		mBinarySensors = new BinarySensor[10];
    		// left wheel
    		Rect rwl = new Rect( 
    				(int)mRoombaRect.left-mRoombasize/4,(int)mRoombaRect.bottom-mRoombasize/4, 
    				(int)mRoombaRect.left+mRoombasize/4,(int)mRoombaRect.bottom+mRoombasize/4); 
    		// Each wheel box is centred on a bottom corner of the body, reaching size/4 (30 for
    		// size 120) each way.
    		Rect rwr = new Rect((int)mRoombaRect.right-mRoombasize/4,(int)mRoombaRect.bottom-mRoombasize/4, 
    				(int)mRoombaRect.right+mRoombasize/4,(int)mRoombaRect.bottom+mRoombasize/4); 
    		
    		// Bumper icons sit on the body's circle of radius size/2 at 45 degrees either side of
    		// up; size 120 gives an offset of (int)42.4 = 42, so x is 198 or 282 and y is 358.
    		int r45x = (int)(mRoombasize/2 * Math.cos( Math.toRadians(45) )) + canvasWidth/2;
    		int l45x = canvasWidth/2 - (int)(mRoombasize/2 * Math.cos( Math.toRadians(45) ) );
    		int r45y = canvasHeight/2 - (int)(mRoombasize/2 * Math.sin( Math.toRadians(45) ) );
    		// left bump
    		Rect rbl = new Rect(
    				l45x-mRoombasize/8,
    				r45y-mRoombasize/8,
    				l45x+mRoombasize/8,
    				r45y+mRoombasize/8);
    		// right bump
    		Rect rbr = new Rect(
    				r45x-mRoombasize/8,
    				r45y-mRoombasize/8,
    				r45x+mRoombasize/8,
    				r45y+mRoombasize/8);
    		
    		//right cliff
    		int r60x = (int)(mRoombasize/2.0 * Math.cos( Math.PI/3.0 )) + canvasWidth/2;
    		// Front cliff icons use 60 degrees on the same circle: the x offset 30 gives 210 and
    		// 270, and y is 400 - (int)51.96 = 349.
    		int l60x = canvasWidth/2 - (int)(mRoombasize/2.0 * Math.cos( Math.PI/3.0 ) );
    		int r60y = canvasHeight/2 - (int)(mRoombasize/2.0 * Math.sin( Math.PI/3.0 ) );
    		
    		Rect rcfr = new Rect(
    				r60x-mRoombasize/8,
    				r60y-mRoombasize/8,
    				r60x+mRoombasize/8,
    				r60y+mRoombasize/8);
    		Rect rcfl = new Rect(
    				l60x-mRoombasize/8,
    				r60y-mRoombasize/8,
    				l60x+mRoombasize/8,
    				r60y+mRoombasize/8);
    		
    		// rright is on the right edge and lleft on the left, while rdown stays at mid-height.
    		// With width 480 and size 120: rright 300, lleft 180.
    		int rright = (int)(mRoombasize/2.0 * Math.cos( 0 )) + canvasWidth/2;
    		int lleft = canvasWidth/2 - (int)(mRoombasize/2.0 * Math.cos( 0 ) );
    		// sin(PI) is a tiny nonzero double that truncates to 0 after scaling.
    		int rdown = canvasHeight/2 - (int)(mRoombasize/2.0 * Math.sin( Math.PI ) );
    		// right horz cliff
    		Rect rcr = new Rect(
    				rright-mRoombasize/8,
    				rdown-mRoombasize/8,
    				rright+mRoombasize/8,
    				rdown+mRoombasize/8);
    		// left horz cliff
    		Rect rcl = new Rect(
    				lleft-mRoombasize/8,
    				rdown-mRoombasize/8,
    				lleft+mRoombasize/8,
    				rdown+mRoombasize/8);

    		// Inset by size/4 on each side, the stasis icon fills the body's central half: 210,370
    		// to 270,430 in the example.
    		Rect rfwd = new Rect((int)mRoombaRect.left + mRoombasize/4,
    									(int)mRoombaRect.top + mRoombasize/4,
    									(int)mRoombaRect.right - mRoombasize/4,
    									(int)mRoombaRect.bottom - mRoombasize/4 );
    		// Wall icon centred on the body's top edge, at 240,340 in the example.
    		int rwallx = canvasWidth/2;
    		int rwally = canvasHeight/2 - mRoombasize/2;
    		Rect rw = new Rect(rwallx -mRoombasize/8,
    							rwally-mRoombasize/8, 
    							rwallx+mRoombasize/8,
    							rwally+mRoombasize/8);

    		// The four masks pick separate bits of the same Bumps_WheelDrops value.
    		mBinarySensors[0] = new BinarySensor(mBitmapWheel, rwl, SensorID.Bumps_WheelDrops, Sensors.BITMASK_WHEELDROP_LEFT ) ;    		
    		mBinarySensors[1] = new BinarySensor(mBitmapWheel, rwr, SensorID.Bumps_WheelDrops, Sensors.BITMASK_WHEELDROP_RIGHT ) ;
    		mBinarySensors[2] = new BinarySensor(mBitmapBumper, rbl, SensorID.Bumps_WheelDrops, Sensors.BITMASK_BUMP_LEFT) ;
    		mBinarySensors[3] = new BinarySensor(mBitmapBumper, rbr, SensorID.Bumps_WheelDrops, Sensors.BITMASK_BUMP_RIGHT) ;
    		// The other six pass BITMASK_WHOLE_BYTE and each reads its own sensor.
    		mBinarySensors[4] = new BinarySensor(mBitmapCliff, rcfl, SensorID.Cliff_Front_Left, Sensors.BITMASK_WHOLE_BYTE) ;
    		mBinarySensors[5] = new BinarySensor(mBitmapCliff, rcfr, SensorID.Cliff_Front_Right, Sensors.BITMASK_WHOLE_BYTE) ;
    		mBinarySensors[6] = new BinarySensor(mBitmapCliff, rcl, SensorID.Cliff_Left, Sensors.BITMASK_WHOLE_BYTE) ;
    		mBinarySensors[7] = new BinarySensor(mBitmapCliff, rcr, SensorID.Cliff_Right, Sensors.BITMASK_WHOLE_BYTE) ;
    		mBinarySensors[8] = new BinarySensor(mBitmapForward, rfwd, SensorID.Stasis, Sensors.BITMASK_WHOLE_BYTE) ;
    		mBinarySensors[9] = new BinarySensor(mBitmapWall, rw, SensorID.Wall, Sensors.BITMASK_WHOLE_BYTE) ;
    	}

    	// Battery text starts half a body below the body's bottom edge: 400 + 120 = 520 in the
    	// example, leaving 280 pixels.
    	int batterySectionStart = canvasHeight/2 + mRoombasize; 
    	int batteryHeight = canvasHeight - batterySectionStart;
    	
    	initBatterySection(batterySectionStart, canvasWidth, batteryHeight);    	
    }


	private void initBatterySection(int yOffset,
    										int canvasWidth,
    										int canvasHeight) {
    	// Text begins 20 pixels into the section, at 30,540 in the example; drawBatterySection
    	// draws its separator 20 pixels above this y, on the section's top edge.
    	mPointBatteryInfoStart = new Point(mRoombasize / 4, yOffset + 20);
    	mPointBatteryInfoCol1 = new Point(canvasWidth/2 - mRoombasize/2,  yOffset + 20);
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		// Clears to opaque black before anything else is drawn each frame.
		canvas.drawColor(Color.argb(255, 0, 0, 0));	
		
		Sensors s = null;
		
		canvas.drawBitmap(mBitmapRoomba, null, mRoombaRect, mPaint);

		// This pass runs first because it makes the snapshot the later passes read; s stays null
		// until dataReceived has stored data.
		s = drawLightBumpSensors(canvas, s);

		drawBinarySensors(canvas, s);
			
		drawBatterySection(canvas,s);
	}

	private Sensors drawLightBumpSensors(Canvas canvas, Sensors s) {
		if( mSensors != null )
		{  
			// Get a quick/copy instance of Sensor
			synchronized (this)
			{
				// Copied under the same lock as dataReceived, with the byte array cloned, so the
				// frame uses fixed values if new data arrives mid-draw.
				s =  new Sensors(mSensors.mBytes.clone(), mSensors.mSpGroup);
			}
			// get values; they are normalized to a range of 0-1000 below
			mLRValuesOrig[2] = s.getValue(SensorID.Light_Bump_Center_Left);
			mLRValuesOrig[1] = s.getValue(SensorID.Light_Bump_Front_Left);
			mLRValuesOrig[0] = s.getValue(SensorID.Light_Bump_Left);
			
			mLRValuesOrig[3] = s.getValue(SensorID.Light_Bump_Center_Right);
			mLRValuesOrig[4] = s.getValue(SensorID.Light_Bump_Front_Right);
			mLRValuesOrig[5] = s.getValue(SensorID.Light_Bump_Right);
					
			
		}
		mPaint.setTextSize(10);

    		// Runs even without data; zeros normalize to 0, putting each dot on the outer ring.
    		for( int i= 0 ;i <mLRValues.length;i++ )
    			mLRValues[i] = normalize(mLRValuesOrig[i]);
    		
			// r spans from the body edge to 4 pixels inside the view edge: 240 - 4 - 60 = 176 in
			// the example.
			double r = (getWidth()/2) - 4 - mRoombasize/2;
			for( int i= 0 ;i <mLRPoints.length;i++ )
    		{
    			// A value of 1000 puts the dot at radius 60, on the body edge; 0 puts it at 236,
    			// by the label; 500 gives 60 + 88 = 148.
    			double r1 = (1000-mLRValues[i])*r/1000 + mRoombasize/2;
    			// The label and the line's outer end stay at the outer radius; only the dot moves.
    			int tx = (getWidth()/2) + (int) ((r+mRoombasize/2)*Math.cos( mLRAngles[i] ));
    			int ty = (getHeight()/2) - (int) ((r+mRoombasize/2)*Math.sin( mLRAngles[i] ));
    			mLRPoints[i].x = (getWidth()/2) + (int) (r1*Math.cos( mLRAngles[i] ));
    			mLRPoints[i].y = (getHeight()/2) - (int) (r1*Math.sin( mLRAngles[i] ));
    			mPaint.setColor(Color.RED);
    			canvas.drawCircle(mLRPoints[i].x, mLRPoints[i].y, 5, mPaint);
    			mPaint.setColor(Color.WHITE);
    			canvas.drawText(Integer.toString(mLRValuesOrig[i]), tx, ty, mPaint);
    			canvas.drawLine(tx, ty, mLRPoints[i].x,  mLRPoints[i].y, mPaint);
    		}
		
		return s;
	}

	private void drawBatterySection(Canvas canvas, Sensors s) {
		mPaint.setTextSize(18);

    	// draw a line separating the battery area.
		canvas.drawLine(0, mPointBatteryInfoStart.y - 20, 
				getWidth(), mPointBatteryInfoStart.y-20, 
				mPaint);
		
    	if( s != null )
		{
    		// Millivolts times milliamps is microwatts, so /1,000,000 gives whole watts and
    		// /100,000 mod 10 the tenths: 14400 mV and -500 mA give -7,200,000, shown as -7.2 W.
    		int current = s.getValue(SensorID.Current);
    		int voltage = s.getValue(SensorID.Voltage);
    		canvas.drawText( "Pwr: "+((voltage*current)/1000000)+"."+Math.abs(((voltage*current)/100000)%10) + " W ("+current+" mA, "+voltage+" mV)", 
    				mPointBatteryInfoStart.x, mPointBatteryInfoStart.y, mPaint );
    		int batCapacity = s.getValue(SensorID.Battery_Capacity);
    		int batCharge = s.getValue(SensorID.Battery_Charge);			
    		// 1500 of 3000 shows 50%. A capacity of 0, as in a group without it, shows 0%.
    		canvas.drawText( "Charge: " + (batCapacity == 0 ? 0 : (batCharge*100)/batCapacity) + "% ( "+batCharge+" / "
    				+batCapacity+" mAh )", mPointBatteryInfoStart.x, mPointBatteryInfoStart.y+20, mPaint);
    		canvas.drawText( "Temperature: "+s.getValue(SensorID.Temperature)+" \u00B0C", mPointBatteryInfoStart.x, mPointBatteryInfoStart.y+40, mPaint);
		}
	}
	
	private void drawBinarySensors(Canvas canvas, Sensors s) {
		for( BinarySensor bs:mBinarySensors)
    	{
    		// Without data every icon is drawn; with data an icon shows only while its masked
    		// value reads true.
    		if( (s==null) || s.getBinaryValue(bs.sensorID,bs.bitmask ) )
    		{
    			canvas.drawBitmap(
    						bs.bitmap,
    						null,
    						bs.rect, 
    						mPaint);	    			
    		}
    	}
	}
	private int normalize(int x)
	{
		// Readings are capped at 300 and scaled to 0-1000: 150 gives 500, and 300 or more gives
		// 1000.
		int max = 300;
		if( x> max )
			x = max;
		return (x*1000)/max;
	}
	
	public synchronized void dataReceived( Sensors s)
	{		
		// Only the reference is stored; onDraw copies its bytes under this same lock, and
		// invalidate schedules that redraw.
		mSensors = s;
		invalidate();
	}

}
