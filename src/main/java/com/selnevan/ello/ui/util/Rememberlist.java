/*
 * A content provider that keeps one SQLite table of Wi-Fi SSIDs, each with a text state, opened
 * through the inner DatabaseHelper. onCreate gets the WifiManager and opens the database. insert
 * with null values fills the table from the configured networks, while non-null values insert one
 * row. delete and update treat the selection text as a column name rather than an SQL clause.
 * query returns every row, and each call reassigns the shared sqlDB field.
 */
package com.selnevan.ello.ui.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.BaseColumns;

import com.selnevan.ello.activation.dto.KinLog;

import java.util.List;

public class Rememberlist extends ContentProvider{


	private static final String TAG = "Kineto::Rememberlist";
	private DatabaseHelper dbHelper; 
	private SQLiteDatabase sqlDB;
	private WifiManager mWifiManager = null;
	
	public static final String AUTHORITY = "com.android.kineto.Rememberlist";
	public final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY + "/Rememberlist");
	
	public static final String TABLE_NAME = "AP_NWKID";
	public static final String ID = BaseColumns._ID;
	public static final String NWKID = "NWKID";
	public static final String COLUMN_NAME_SSID = "ssid";
	public static final String COLUMN_NAME_WFC_STATE = "state";
	
	

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		sqlDB = dbHelper.getWritableDatabase();
		int count = 0;
		
		KinLog.i(TAG, "Enter  delete" +where);
		// The match ignores case, so "SSID" also takes this branch. For example, where "ssid" with
		// whereArgs {"Home", "Office"} runs two deletes and returns the sum of the rows they
		// removed.
		if(where.equalsIgnoreCase(COLUMN_NAME_SSID))
		{
			
			int loopCount = 0;	
			// Arguments are processed up to the end of the array or the first null entry
			while(loopCount < whereArgs.length && whereArgs[loopCount] != null)
			{
				try{
					// A delete that throws is logged and skipped, so count includes only rows
					// removed by calls that succeeded.
					count += sqlDB.delete(TABLE_NAME, "ssid=?", new String[]{whereArgs[loopCount]});					
				}catch(Exception e){
					KinLog.i(TAG, "delete: "+ e.toString());
				}				
				KinLog.i(TAG, "delete  sqlDB =" + whereArgs[loopCount] + "count=" + count);
				loopCount++;
			}
		}
		else{
			
			// Any other where text, such as "state" or "foo", deletes rows by their state value.
			int loopCount = 0;
			while(loopCount < whereArgs.length && whereArgs[loopCount] != null)
			{
				try{
					count += sqlDB.delete(TABLE_NAME, "state=?", new String[]{whereArgs[loopCount]});
				}catch(Exception e){
					KinLog.i(TAG, "delete: "+ e.toString());
				}
				KinLog.i(TAG, "delete  sqlDB = " + whereArgs[loopCount] + "count = " + count);	
				loopCount++;
			}
			
		}
		
		KinLog.i(TAG, "Exit  delete delCount = " + count);	
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override	  
	public Uri insert(Uri uri, ContentValues values) {
		long rowID;
		sqlDB = dbHelper.getWritableDatabase();
		KinLog.i(TAG, "Enter  insert sqlDB = " + sqlDB);

		if(values == null){
			// No values given: fill the table from the configured Wi-Fi networks
			KinLog.i(TAG, "Initial Table creation");
			// One ContentValues object is reused for every network, and each put overwrites the
			// same two keys, so each insert carries only the current network's values.
			ContentValues vals = new ContentValues(); 
			List<WifiConfiguration> listWifiConfig = mWifiManager.getConfiguredNetworks();


			if(vals != null && listWifiConfig != null) {
				for(WifiConfiguration  wifiConfig : listWifiConfig) 
				{
					KinLog.i(TAG, "Table creating" + wifiConfig.SSID);
					vals.put(COLUMN_NAME_SSID, (FeaturesUtil.removeDoubleQuotes(wifiConfig.SSID)));
					// Every seeded row starts with state "true".
					vals.put(COLUMN_NAME_WFC_STATE, "true");
					try{
						// SQLiteDatabase.insert returns -1 on failure, and the loop still goes on
						// to the next network.
						rowID = sqlDB.insert(TABLE_NAME, null, vals);
						KinLog.i(TAG, "rowId: " + rowID);
					}catch(Exception e){
						KinLog.i(TAG, "insert: "+ e.toString());
					}	
					KinLog.i(TAG, "Table created" + wifiConfig.SSID);
				}
			}
		}
		else {
			KinLog.i(TAG, "insert only the given value");
			// Exceptions here reach the caller, unlike in the seeding loop, and the row ID is not
			// used.
			rowID = sqlDB.insert(TABLE_NAME, null, values);
		}
		KinLog.i(TAG, "Exit  insert sqlDB = " + sqlDB);

		// The incoming uri is returned unchanged, not a URI that carries the new row ID.
		return uri;
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();				
		mWifiManager = (WifiManager) context.getSystemService(
				Context.WIFI_SERVICE);
		
		KinLog.i(TAG," database create");

		dbHelper = new DatabaseHelper(context);		
		KinLog.i(TAG," database created");
		sqlDB = dbHelper.getWritableDatabase();
				
		// Reports success only when a writable database was obtained.
		return (sqlDB == null)?false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor dbCursor = null;
		sqlDB = dbHelper.getReadableDatabase();
		
		KinLog.i(TAG,"Table query Enter sqlDB=  " + sqlDB);

		try {
			// Projection, selection, arguments and sort order are all ignored, and the method
			// returns null if the query throws.
			dbCursor = sqlDB.query(TABLE_NAME, null,  null, null, null, null, null);
		} catch (Exception e) {
			KinLog.i(TAG,"query: " + e.toString());
		}

		return dbCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int i = 0;
		sqlDB = dbHelper.getWritableDatabase();
		// An unknown or null selection name makes update return 0 without touching the database.
		String column = columnFor(selection);
		if(column == null){
			KinLog.i(TAG, "update: unknown column " + selection);
			return i;
		}
		// Becomes one placeholder, so selectionArgs should hold one value. For example, selection
		// " SSID " with {"Home"} becomes "ssid=?" and updates every row whose ssid is Home.
		selection = column+"=?";
		KinLog.i(TAG, "Enter  update"  + selection);
		try{		
			i=sqlDB.update(TABLE_NAME, values, selection, 
					selectionArgs); 
		}catch (Exception e){
			KinLog.i(TAG, "update: "+ e.toString());
		}	

		KinLog.i(TAG, "Exit  update i =" + i);

		return i;
	}

	/**
	 * Trims the name and compares it without case to the three column constants, returning the
	 * matching constant or null, so only known column names reach the SQL text.
	 */
	private static String columnFor(String name) {
		if(name == null){
			return null;
		}
		String trimmed = name.trim();
		if(trimmed.equalsIgnoreCase(COLUMN_NAME_SSID)){
			return COLUMN_NAME_SSID;
		}
		if(trimmed.equalsIgnoreCase(COLUMN_NAME_WFC_STATE)){
			return COLUMN_NAME_WFC_STATE;
		}
		if(trimmed.equalsIgnoreCase(ID)){
			return ID;
		}
		return null;
	}



	public class  DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Changing this number makes SQLiteOpenHelper call onUpgrade on databases created with the
		 * older value.
		 */
		private static final int DB_VERSION = 1;
		private static final String DB_NAME="manage_loc_data.db";

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			KinLog.i(TAG,"Kineto: Data base created");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The table holds an auto-increment _id plus text ssid and state columns, and state
			// stores strings such as "true".
			db.execSQL("create table " + TABLE_NAME+ " (" +ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ COLUMN_NAME_SSID+" TEXT,"+COLUMN_NAME_WFC_STATE+" TEXT );");
			KinLog.i(TAG,"Kineto: Table created"+TABLE_NAME);		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

	}
}
