/*
 * Shows the sensors of one packet group as a two-column list. loadList creates a
 * SimpleCursorAdapter over an empty cursor, and each dataReceived call replaces that cursor with
 * one row per item of the received group. loadList must run before dataReceived, which hands its
 * cursor to mAdapter.
 */
package com.fl;

import android.database.MatrixCursor;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;

public class SensorListMgr  {
	MainActivity mainActivity;
	SimpleCursorAdapter mAdapter;
	ArrayAdapter<String> mArrayAdapter;
	
	MatrixCursor mCursor;
	 private MatrixCursor.RowBuilder mRb;
	Object[] mObjArr;
	final String AuthorName ="Author: ";
	final String CopyrightName ="CopyRight: ";
	final String PriceName ="Price: ";
	/**
	 * _id is required by the cursor adapter; columns and viewIds map Sensor and Value onto the two
	 * views of grid_item.
	 */
	final String[] cursorColumns = {"_id", "Sensor", "Value"};
	final String[] columns = new String[] {"Sensor", "Value"};
	final int[] viewIds = new int[] {R.id.item1, R.id.item2};

    public SensorListMgr(MainActivity ma, Roomba rm) {  	
    	mainActivity = ma;  	            		
   }

   // Create the simple Cursor Adapter 
   public void loadList() {
	   int key = 0;
	   mCursor = buildCursor(key);  
	   mAdapter = new SimpleCursorAdapter(mainActivity, R.layout.grid_item, mCursor, columns, viewIds);
   }    
   
   public MatrixCursor buildCursor(int key) {								
		return new MatrixCursor(cursorColumns);
   }

  public void dataReceived( Sensors s)
   {
	  mCursor = new MatrixCursor(cursorColumns);
	   for( int i = 0 ;i<s.mSpGroup.numItems;i++)
	   {
		  // The group holds sensor IDs; getSensorIdx subtracts 7 to index Sensors.sd, so ID 7 maps
		  // to entry 0.
		  int sensorIdx = s.mSpGroup.getSensorIdx(i);
		  mRb=mCursor.newRow();
		  mRb.add(i);
		  mRb.add(Sensors.sd[sensorIdx].name);
		  mRb.add(s.getValue(sensorIdx));           
	   }
	   // changeCursor swaps in the new rows and closes the previous cursor.
	   mAdapter.changeCursor(mCursor);
   }
}
