/*
 * Stores one camera configuration per device name in a local SQLite table and maps it to and from
 * CamInfo records. MyDBHelper creates or upgrades the table, and open() puts the writable database
 * in the static camdb field that every instance shares. insertCamSetting, updatecamState and
 * deleteCamFromDB use camdb as they find it, so open() must run before them. getcamParam opens and
 * closes the database itself through SecuRemote.camdbAdapter, so camdb is closed after it returns.
 * Lookups, updates and deletes are all keyed on the deviceName column rather than on _id.
 */
package com.pelmeren.securemote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class CameraDBAdapter{

	private MyDBHelper db1Helper;
	private final Context context;
	
	/**
	 * Static, so open() on any instance replaces the handle that all instances use, and close() on
	 * any one of them closes it for all.
	 */
	private static SQLiteDatabase camdb;

	private static final String DATABASE_NAME = "camerasetting.db";
	/**
	 * Raising this number makes MyDBHelper.onUpgrade run on existing databases. Version 1 tables
	 * lack camModelName and camTypeName.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_TABLE = "camsettingTable";

	public static final String KEY_ID = "_id";
	public static final String KEY_CAM_TYPE = "camType";
	public static final String KEY_CAM_ADDRESS = "camAddress";
	public static final String KEY_CAM_PORT = "camPort";
	public static final String KEY_CAM_PATH = "camPath";
	public static final String KEY_CAM_USER = "camUser";
	public static final String KEY_CAM_PASS = "camPass";
	public static final String KEY_CAM_DOOR = "camDoor";
	public static final String KEY_CAM_FORCEFETCH = "camForceFetch";
	public static final String KEY_CAM_STATUS = "camStatus";
	public static final String KEY_CAM_MODEL = "camModel";
	public static final String KEY_DEVICE_MAC = "deviceMac";
	public static final String KEY_DEVICE_NAME = "deviceName";
	public static final String KEY_CAM_MODELNAME = "camModelName";
	public static final String KEY_CAM_TYPENAME = "camTypeName";
	
	
	/**
	 * CAM_TYPE_COLUMN --> Camera type
	 * CAM_ADDRESS_COLUMN --> Camera address
	 * CAM_PORT_COLUMN --> Camera port number
	 * CAM_PATH_COLUMN --> Camera(CamPath)
	 * CAM_USER_COLUMN --> Camera(Username)
	 * CAM_PASS_COLUMN --> Camera(Password)
	 * CAM_DOOR_COLUMN --> Camera door
	 * CAM_FORCEFETCH_COLUMN --> Camera forcefetch setting (true or false)
	 * CAM_STATUS --> Camera status
	 * DEVICE_NAME_ACTION --> Device name
	 * DEVICE_MAC_ADDRESS --> Device mac address  
	 * */

	public static final int CAM_TYPE_COLUMN = 1;//camType
	/**
	 * These indices, counting from CAM_TYPE_COLUMN = 1, are positions in the projection that
	 * getcamParam requests, where index 0 is _id; they are not positions in the table. For
	 * example, index 11 is deviceName there even though the table declares deviceMac first, so
	 * reordering that projection breaks the reads.
	 */
	public static final int CAM_ADDRESS_COLUMN = 2;//camAddress 
	public static final int CAM_PORT_COLUMN = 3;//camPort
	public static final int CAM_PATH_COLUMN = 4;//camPath 
	public static final int CAM_USER_COLUMN = 5;//camUser
	public static final int CAM_PASS_COLUMN = 6;//camPass
	public static final int CAM_DOOR_COLUMN = 7;//camDoor
	public static final int CAM_FORCEFETCH_COLUMN = 8;//camForceFetch
	public static final int CAM_STATUS = 9;//camStatus
	public static final int CAM_MODEL_COLUMN = 10;//camModel
	public static final int DEVICE_NAME_ACTION = 11;//deviceName
	public static final int DEVICE_MAC_ADDRESS = 12;//deviceMac
	public static final int CAM_MODEL_NAME=13;
	public static final int CAM_TYPE_NAME=14;

	public static String TAG = SecuRemote.TAG;

	private static final String DATABASE_CREATE = "create table "
			+ DATABASE_TABLE + " (" + KEY_ID
			+ " integer primary key autoincrement, " + KEY_CAM_TYPE
			+ " string, " + KEY_CAM_ADDRESS + " string, " + KEY_CAM_PORT+" string, "+KEY_CAM_PATH+" string, "+KEY_CAM_USER+" string, "+KEY_CAM_PASS+" string, "+KEY_CAM_DOOR+" string, "+KEY_CAM_FORCEFETCH+" string, "+KEY_CAM_STATUS+" string, "+KEY_CAM_MODEL+" string, "+KEY_DEVICE_MAC+" string, "+KEY_DEVICE_NAME+" string, "+KEY_CAM_MODELNAME+" string, "+KEY_CAM_TYPENAME+" string)";

	public CameraDBAdapter(Context ctx) {

		this.context = ctx;
		db1Helper = new MyDBHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Returns this, so a caller can construct and open in one expression. A null database only
	 * raises a short toast, and the adapter is still returned.
	 */
	public CameraDBAdapter open() throws SQLException {
		camdb = db1Helper.getWritableDatabase();
		if (camdb == null) {
			Toast.makeText(context, "CameraDBAdapter.open(): null", Toast.LENGTH_SHORT).show();
		}

		return this;
	}

	public void close() {

		camdb.close();
	}

	/**
	 * Works as an upsert: when a row already exists for SecuRemote.home_screen_device_name it is
	 * overwritten, and otherwise a new row is inserted. Returns the number of updated rows or the
	 * new row id, or -1 when the insert fails or an exception is caught. The name and MAC it
	 * writes come from SecuRemote's home-screen fields, not from rec.
	 */
	public long insertCamSetting(CamInfo rec, String deviceName) {
		long result = -1;
		
		// Only the row count of this query is used, so its column list does not have to match the
		// index constants.
		Cursor camSetting = camdb.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_CAM_ADDRESS, KEY_CAM_PORT, KEY_CAM_PATH, KEY_CAM_USER, KEY_CAM_PASS, KEY_CAM_DOOR, KEY_CAM_FORCEFETCH, KEY_CAM_STATUS, KEY_CAM_MODEL,KEY_DEVICE_NAME, KEY_DEVICE_MAC,KEY_CAM_MODELNAME,KEY_CAM_TYPENAME},
				KEY_DEVICE_NAME + "= ?", new String[] { String.valueOf(SecuRemote.home_screen_device_name) }, null, null, null, null);
				
		if (camSetting.getCount() != 0 && camSetting.moveToFirst()) {

			String where = KEY_DEVICE_NAME + " = ?";
			
			ContentValues updatevalues = new ContentValues();
			updatevalues.put(KEY_CAM_TYPE, rec.getCamType());
			updatevalues.put(KEY_CAM_ADDRESS, rec.getCameraAddress());
			updatevalues.put(KEY_CAM_PORT, rec.getCameraPort());
			updatevalues.put(KEY_CAM_PATH, rec.getCameraPath());
			updatevalues.put(KEY_CAM_USER, rec.getCameraUserName());
			updatevalues.put(KEY_CAM_PASS, rec.getCameraPassword());
			updatevalues.put(KEY_CAM_DOOR, rec.getCameraDoor());
			updatevalues.put(KEY_CAM_FORCEFETCH, String.valueOf(rec.isForceFetch()));					
			updatevalues.put(KEY_CAM_STATUS, rec.getCamstatus());
			updatevalues.put(KEY_CAM_MODEL, rec.getCamModel());	
			updatevalues.put(KEY_DEVICE_NAME, SecuRemote.home_screen_device_name);
			updatevalues.put(KEY_DEVICE_MAC, SecuRemote.home_screen_device_mac);	
			updatevalues.put(KEY_CAM_MODELNAME, rec.getCamModelName());	
			updatevalues.put(KEY_CAM_TYPENAME, rec.getCamTypeName());	
			// Each branch closes the cursor before writing, so it is released even when the write
			// throws.
			camSetting.close();
			try {
				result = camdb.update(DATABASE_TABLE, updatevalues, where, new String[] { String.valueOf(deviceName) });
			} catch (Exception ex) {
				SecuRemote.LOG("getException(): " + ex.getMessage());
			}
		} else { 
			camSetting.close();
			ContentValues insertvalues = new ContentValues();
			insertvalues.put(KEY_CAM_TYPE, rec.getCamType());
			insertvalues.put(KEY_CAM_ADDRESS, rec.getCameraAddress());
			insertvalues.put(KEY_CAM_PORT, rec.getCameraPort());
			insertvalues.put(KEY_CAM_PATH, rec.getCameraPath());
			insertvalues.put(KEY_CAM_USER, rec.getCameraUserName());
			insertvalues.put(KEY_CAM_PASS, rec.getCameraPassword());
			insertvalues.put(KEY_CAM_DOOR, rec.getCameraDoor());
			insertvalues.put(KEY_CAM_FORCEFETCH, String.valueOf(rec.isForceFetch()));
			insertvalues.put(KEY_CAM_STATUS, rec.getCamstatus());
			insertvalues.put(KEY_CAM_MODEL, rec.getCamModel());	
			insertvalues.put(KEY_DEVICE_NAME, SecuRemote.home_screen_device_name);
			insertvalues.put(KEY_DEVICE_MAC, SecuRemote.home_screen_device_mac);
			insertvalues.put(KEY_CAM_MODELNAME, rec.getCamModelName());	
			insertvalues.put(KEY_CAM_TYPENAME, rec.getCamTypeName());	
			try {
				result = camdb.insert(DATABASE_TABLE, null, insertvalues);

			} catch (Exception ex) {
				SecuRemote.LOG("insertEntry(): " + ex.getMessage());
			}
		}
		return result;
	}

	/**
	 * Returns null when no row has this device name, and otherwise a CamInfo filled from the first
	 * matching row. The forceFetch column holds the text written by String.valueOf(boolean), so
	 * "true" in any letter case becomes true and any other text becomes false.
	 */
	public CamInfo getcamParam(String deviceName){
		CamInfo rec = new CamInfo();
		// Opening through SecuRemote.camdbAdapter reassigns the static camdb that the query below
		// uses. Both exits close it again.
		SecuRemote.camdbAdapter.open();
		Cursor camSetting = camdb.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_CAM_TYPE,KEY_CAM_ADDRESS, KEY_CAM_PORT, KEY_CAM_PATH, KEY_CAM_USER, KEY_CAM_PASS, KEY_CAM_DOOR, KEY_CAM_FORCEFETCH, KEY_CAM_STATUS, KEY_CAM_MODEL,KEY_DEVICE_NAME, KEY_DEVICE_MAC, KEY_CAM_MODELNAME, KEY_CAM_TYPENAME },
				KEY_DEVICE_NAME + "= ?", new String[] { String.valueOf(deviceName) }, null, null, null, null);
			
				if (camSetting.getCount() != 0 && camSetting.moveToFirst()) {
					rec.setCamType(camSetting.getString(CAM_TYPE_COLUMN));
					rec.setCameraAddress(camSetting.getString(CAM_ADDRESS_COLUMN));
					rec.setCameraPort(camSetting.getString(CAM_PORT_COLUMN));
					rec.setCameraPath(camSetting.getString(CAM_PATH_COLUMN));
					rec.setCameraUserName(camSetting.getString(CAM_USER_COLUMN));
					rec.setCameraPassword(camSetting.getString(CAM_PASS_COLUMN));
					rec.setCameraDoor(camSetting.getString(CAM_DOOR_COLUMN));
					if (camSetting.getString(CAM_FORCEFETCH_COLUMN).equalsIgnoreCase("true")) {
						rec.setForceFetch(true);
					} else {
						rec.setForceFetch(false);
					}

					rec.setCamstatus(camSetting.getString(CAM_STATUS));
					rec.setCamModel(camSetting.getString(CAM_MODEL_COLUMN));
					rec.setCamModelName(camSetting.getString(CAM_MODEL_NAME));
					rec.setCamTypeName(camSetting.getString(CAM_TYPE_NAME));
					camSetting.close();
					SecuRemote.camdbAdapter.close();
				}else{
					camSetting.close();
					SecuRemote.camdbAdapter.close();
					return null;
				}
				
			
		return rec;
	}
	
	/**
	 * Writes only the camStatus of rec to every row named dname and returns how many rows changed,
	 * which is 0 when none match. camdb must already be open.
	 */
	public int updatecamState(String dname,CamInfo rec)
	{
		String where = KEY_DEVICE_NAME + " = ?";
		int result = 0 ;
		ContentValues updatevalues = new ContentValues();
		updatevalues.put(KEY_CAM_STATUS, rec.getCamstatus());
		result = camdb.update(DATABASE_TABLE,updatevalues,where, new String[] { String.valueOf(dname) });
		return result;
	}
	
	
	
	/**
	 * Removes every row whose deviceName equals dName and returns the number of rows deleted,
	 * which is 0 when none match.
	 */
	public int deleteCamFromDB(String dName)
	{
		String where = KEY_DEVICE_NAME+" = ?";
		return camdb.delete(DATABASE_TABLE,where,new String[] { String.valueOf(dName) });
	}
	
	
/**
 * Creates the table on a fresh database and migrates an existing one when DATABASE_VERSION is
 * higher than its stored version.
 */
public static class MyDBHelper extends SQLiteOpenHelper {

		
		public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only an upgrade from version 1 does any work: it adds the two name columns as
			// nullable text. A version 1 database opened at version 2 gains camModelName and
			// camTypeName and keeps its rows. Any other old version passes through the switch
			// unchanged.
			if (newVersion > oldVersion) {
				switch (oldVersion) {
				case 1:
					String quary1 = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
							+ KEY_CAM_MODELNAME + " text null";
					String quary2 = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
							+ KEY_CAM_TYPENAME + " text null";
					// SQL failures here, such as a column that already exists, are caught and
					// dropped, so onUpgrade still returns normally.
					try {
						db.execSQL(quary1);
						db.execSQL(quary2);
					} catch (SQLException sqle) {
					} catch (Exception e) {
					}
					break;
				}
			}

		}
	}

}
