/*
 * Stores paired devices (name, MAC address, admin password, pin, alias, type) in one SQLite table,
 * and gateway instruction rows (serial number, instruction ID, operation type) in a second. The
 * nested open helper creates both tables, and on a version upgrade it drops and recreates them.
 * The database handle is a static field set by open(), so every adapter instance and the static
 * methods share it. Instance methods expect open() to have been called already, while several
 * static methods open and close the shared handle through SecuRemote.deviceAdapter themselves.
 * Below API 17 the two secrets pass through SimpleCrypto with SecuRemote.masterpassword on write
 * and on read; from API 17 on they are stored as given.
 */
package com.pelmeren.securemote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DeviceDBAdapter {

	public static final String KEY_NAME		  = "name";
	public static  String TAG = SecuRemote.TAG;
	public static final String KEY_ID         = "_id";
	public static final String KEY_ADMINPASSWD= "adminpasswd";
	public static final String KEY_BTPIN      = "btpin";
	public static final String KEY_ADDR       = "addr";
	public static final String KEY_ALIAS      = "alias";
	public static final String KEY_TYPE       = "type";
	public static final String GW_INSTR_ID       = "instrID";
	public static final String GW_DEVICESERIAL_NUMBER       = "number";
	public static final String GW_OPETYPE       = "opetype";
	public static boolean ispending_inst = false;

	/**
	 * Indexes into the seven-column projection {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD,
	 * KEY_BTPIN, KEY_ALIAS, KEY_TYPE} that the queries below pass, with _id at 0. Reordering that
	 * projection means changing these numbers too.
	 */
	public static final int NAME_COLUMN       = 1;
	public static final int ADDR_COLUMN       = 2;
	public static final int ADMINPASSWD_COLUMN= 3;
	public static final int BTPIN_COLUMN      = 4;
	public static final int ALIAS_COLUMN      = 5;
	public static final int TYPE_COLUMN       = 6;

	public static final int GW_NAME_COLUMN       = 1;
	public static final int GW_INSTR_COLUMN       = 2;
	public static final int GW_OPETYPE_COLUMN       = 3;
	

	/**
	 * Filled by getcountGW with trimmed instruction ID mapped to operation type. Nothing in this
	 * class removes entries, so keys from earlier calls and other devices stay until overwritten.
	 */
	public static Hashtable gat_instHash = new Hashtable();
	
	/**
	 * Opens fwsl.db at DATABASE_VERSION; the framework calls onCreate or onUpgrade the first time
	 * a database is requested through it.
	 */
	public static class myDbHelper extends SQLiteOpenHelper {
	    public myDbHelper(Context context, String name,
		    			SQLiteDatabase.CursorFactory factory, int version) {
		  super(context, name, factory, version);
	    }

	    //---called when no database exists in disk and the helper class needs to create a new one---
	    @Override
	    public void onCreate(SQLiteDatabase _db) {
	    	_db.execSQL(DATABASE_CREATE);
	    	_db.execSQL(DATABASE_CREATE_GW);
	    }

	    //---called when there is a database version mismatch meaning that
	    //   the version of the database on disk needs to be upgraded to the current version---
	    @Override
	    public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				    int _newVersion) {
		// Log the version upgrade.
		SecuRemote.LOG(true, "Upgrading DB from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
	
		// Both tables are dropped before onCreate rebuilds them, so every stored device and
		// gateway row is lost on any upgrade.
		_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_GW);
		onCreate(_db);
	    }
	}    

	private static final String DATABASE_NAME = "fwsl.db";
	private static final String DATABASE_TABLE = "deviceTable";
	private static final String DATABASE_TABLE_GW = "GWdeviceTable";	
	/**
	 * Raising this number makes the helper run onUpgrade on existing installs, which empties both
	 * tables.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * addr is unique and not null, so each MAC address has at most one row. adminpasswd and btpin
	 * are also not null, so an insert that lacks either value is rejected.
	 */
	private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
					+ "name string, addr string unique not null, adminpasswd string not null, btpin string not null, alias string, type string);";
	
	
	/**
	 * No key or constraint here, so the same serial and instruction ID can be stored more than
	 * once.
	 */
	private static final String DATABASE_CREATE_GW =
			"create table " + DATABASE_TABLE_GW + " (number string, instrID string, opetype string);";

	private final Context context; 
    
	private myDbHelper dbHelper;
	/**
	 * Static, so open() or close() on any adapter instance affects every other instance and the
	 * static helpers.
	 */
	private static SQLiteDatabase db;

	public DeviceDBAdapter(Context _context) 
	{
		context = _context;
		dbHelper = new myDbHelper(context, DATABASE_NAME, 
								null, DATABASE_VERSION);
	}

	public DeviceDBAdapter open() throws SQLException 
	{
		// The first call creates the file, or runs onUpgrade if the stored version is lower than
		// DATABASE_VERSION.
		db = dbHelper.getWritableDatabase();
		if (db == null) Toast.makeText(context, "DeviceDBAdapter.open(): null", Toast.LENGTH_SHORT).show();
		return this;
	}

	/**
	 * Closes the shared handle. If open() was never called, db is null and the resulting exception
	 * is only logged.
	 */
	public void close() 
	{
		try
		{
			db.close();
		}
		catch (Exception e)
		{
			SecuRemote.LOG("Error in db.close: " + e.getMessage());
		}
	}
	

	/**
	 * Returns the new row ID, or -1 when SQLiteDatabase.insert fails, for example when the address
	 * already exists.
	 */
	public long insertEntry(DeviceInfo _myObject)
	{
    	ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_NAME, _myObject.getName());
        contentValues.put(KEY_ADDR, _myObject.getAddr());
        
        // Passwords are only encrypted below API 17.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
    		try 
    		{
    			String password =_myObject.getAdminPasswd();
    			String btpin    =_myObject.getBtPin();
    			
    			// If encrypt throws, neither secret is put, so the not-null columns make the
    			// insert fail with -1. The same masterpassword must be set later for getEntry to
    			// decrypt these values.
    			contentValues.put(KEY_ADMINPASSWD, SimpleCrypto.encrypt(SecuRemote.masterpassword, password));
    			contentValues.put(KEY_BTPIN, SimpleCrypto.encrypt(SecuRemote.masterpassword, btpin));
    		}
			catch (Exception e) {}            
        }
        else
        {
        	contentValues.put(KEY_ADMINPASSWD, _myObject.getAdminPasswd());
        	contentValues.put(KEY_BTPIN, _myObject.getBtPin());
        }
        String alias = _myObject.getAlias();
        // An empty or null alias falls back to the name. For example, name "FW1" with alias ""
        // stores alias "FW1", so alias lookups also find devices that were never given an alias.
        if (alias == null || alias.equals(""))
        	alias = _myObject.getName();
        contentValues.put(KEY_ALIAS, alias);
        String type = _myObject.getType();
        // A null type is stored as an empty string, so readers get "" rather than null.
        if (type == null)
        	type = "";
        contentValues.put(KEY_TYPE, type);
        return db.insert(DATABASE_TABLE, null, contentValues);
    }

    /**
     * Appends one gateway row; existing rows with the same values are kept, not replaced.
     */
    public long insertGW(String GW_SerialNumbe, String id, String type)
	{
    	ContentValues contentValues = new ContentValues();
        contentValues.put(GW_DEVICESERIAL_NUMBER, GW_SerialNumbe);
        contentValues.put(GW_INSTR_ID, id);
        contentValues.put(GW_OPETYPE, type);
        return db.insert(DATABASE_TABLE_GW, null, contentValues);
    }
    
    /**
     * Writes the same three columns as insertGW; the two methods differ only in parameter names.
     */
    public long insertGW_status(String GW_SerialNumbe, String id, String _optype)
   	{
       	ContentValues contentValues = new ContentValues();
           contentValues.put(GW_DEVICESERIAL_NUMBER, GW_SerialNumbe);
           contentValues.put(GW_INSTR_ID, id);
           contentValues.put(GW_OPETYPE, _optype);
           return db.insert(DATABASE_TABLE_GW, null, contentValues);
       }


	/**
	 * Deletes every gateway row with this instruction ID, whatever its serial. String.valueOf
	 * makes the key text, so an Integer 5 matches "5". Returns the number of rows removed.
	 */
	public static int removeEntry_GW(Object _rowIndex) {
		int i = db.delete(DATABASE_TABLE_GW, "instrID=?", new String[] {String.valueOf(_rowIndex)});
		return i;

	}

	/**
	 * Counts gateway rows for the current device and loads them into gat_instHash. The shared
	 * handle is closed before returning, so later instance calls need open() again.
	 */
	public  static int getcountGW()
	{
		Cursor cursor_gw = null;
		String _id = null;
		int _type =0;
		int count = 0;
		if (db == null || !db.isOpen())
		{
			SecuRemote.deviceAdapter.open();
		}
		// The serial comes from LocationService.current_device while region monitoring runs, and
		// otherwise from SecuRemote.home_screen_device_name.
		if(LocationService.isRegionMonitoring)
		{
		cursor_gw = db.rawQuery("SELECT " + GW_INSTR_ID + "," + GW_OPETYPE + " FROM " + DATABASE_TABLE_GW + " where "+ GW_DEVICESERIAL_NUMBER + " = ?", new String[] {String.valueOf(LocationService.current_device)});
		}
		else
		{
			cursor_gw = db.rawQuery("SELECT " + GW_INSTR_ID + "," + GW_OPETYPE + " FROM " + DATABASE_TABLE_GW + " where "+ GW_DEVICESERIAL_NUMBER + " = ?", new String[] {String.valueOf(SecuRemote.home_screen_device_name)});
		}

		count = cursor_gw.getCount();
		if (count > 0) {
			if (cursor_gw != null  && cursor_gw.moveToFirst()) {
				do {
					
					_id = cursor_gw.getString(cursor_gw.getColumnIndex(GW_INSTR_ID));
					// opetype is a text column; getInt reads it as a number, so "2" becomes 2.
					_type = cursor_gw.getInt(cursor_gw.getColumnIndex(GW_OPETYPE));
					if(gat_instHash==null)
					{
						gat_instHash= new Hashtable<String, Integer>();
					}
					// A later row with the same trimmed ID overwrites the type stored by an
					// earlier row.
					gat_instHash.put(_id.trim(), _type);


				}

				while (cursor_gw.moveToNext());
			}

		}

		cursor_gw.close();
		if (db.isOpen()) {		
		SecuRemote.deviceAdapter.close();
		}
		return count;
		

	}
	/**
	 * Because addr is unique, the count is 0 or 1. The adapter is opened and closed here, whatever
	 * its state was before the call.
	 */
	public static int getBTDeviceCount(String s)
	{
		SecuRemote.deviceAdapter.open();
		Cursor cursor = db.rawQuery("SELECT name FROM deviceTable where addr = ?", new String[] {String.valueOf(s)});
		int count = cursor.getCount();
		if(count>0)
		{
			cursor.close();
			SecuRemote.deviceAdapter.close();
		}


		else {

			cursor.close();
			SecuRemote.deviceAdapter.close();
		}
		return count;
	}
	
	
	/**
	 * k must be a String, or the cast throws. SecuRemote.gw_device_serial ends up holding the
	 * serial of the last matching row, and is left unchanged when no row matches.
	 */
	public static int getname_GW(Object k) {
		Cursor cursor_gw = null;
		String id = (String) k;
		SecuRemote.deviceAdapter.open();
		cursor_gw = db.rawQuery("SELECT " + GW_DEVICESERIAL_NUMBER + "," + GW_OPETYPE + " FROM " + DATABASE_TABLE_GW + " where "+ GW_INSTR_ID + " = ?", new String[] {String.valueOf(id)});
		int count = cursor_gw.getCount();
		if (count > 0) {
			if (cursor_gw != null  && cursor_gw.moveToFirst()) {
				do {

					SecuRemote.gw_device_serial = cursor_gw.getString(cursor_gw.getColumnIndex(GW_DEVICESERIAL_NUMBER));



				}
				while (cursor_gw.moveToNext());
			}

		}

		cursor_gw.close();
		SecuRemote.deviceAdapter.close();


		return count;

	}
	
	/**
	 * Returns rows changed, 0 or 1 since addr is unique. A null alias is bound as the text "null"
	 * by String.valueOf.
	 */
	public int updateAlias(String addr, String alias) {
		String cmd = "UPDATE " + DATABASE_TABLE + 
				" SET alias = ? where addr = ?";
		SQLiteStatement statement = db.compileStatement(cmd);
		statement.bindAllArgsAsStrings(new String[] {String.valueOf(alias), String.valueOf(addr)});
		int count = statement.executeUpdateDelete();
		statement.close();
		return count;
	}
	
	/**
	 * Writes both secrets for one address, encrypting below API 17. If encryption throws, pass and
	 * pin stay "" and the empty strings are written.
	 */
	public int updatePasswds(String addr, String _pass, String _pin) {

		String pass ="";
		String pin ="";
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try 
			{
				pass =  SimpleCrypto.encrypt(SecuRemote.masterpassword, _pass);
				pin = 	SimpleCrypto.encrypt(SecuRemote.masterpassword, _pin);	
			}
			catch (Exception e) {}
			
		}
		else
		{
			pass = _pass;
			pin =_pin;
		}
		
		
		
		
		String cmd = "UPDATE " + DATABASE_TABLE + 
				" SET adminpasswd = ?, btpin = ? where addr = ?";
		SQLiteStatement statement = db.compileStatement(cmd);
		statement.bindAllArgsAsStrings(new String[] {String.valueOf(pass), String.valueOf(pin), String.valueOf(addr)});
		int count = statement.executeUpdateDelete();
		statement.close();
		return count;
	}

	/**
	 * Same as updatePasswds but changes only btpin and leaves adminpasswd untouched.
	 */
	public int updatePasswdsForGurdian(String addr, String _pin) {

		String pin ="";
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try
			{
				pin = 	SimpleCrypto.encrypt(SecuRemote.masterpassword, _pin);
			}
			catch (Exception e) {}

		}
		else
		{

			pin =_pin;
		}

		String cmd = "UPDATE " + DATABASE_TABLE +
				" SET  btpin = ? where addr = ?";
		SQLiteStatement statement = db.compileStatement(cmd);
		statement.bindAllArgsAsStrings(new String[] {String.valueOf(pin), String.valueOf(addr)});
		int count = statement.executeUpdateDelete();
		statement.close();
		return count;
	}


	/**
	 * The address is trimmed before matching. Returns the trimmed alias, or null when no row has
	 * this address.
	 */
	public String getAliasByMac(String _mac) {
		String retval = null;
		
		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE}, 
				KEY_ADDR + "= ?",
				new String[] {_mac.trim()}, null, null, null, null);
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			if (SecuRemote.superDebug) SecuRemote.LOG("No alias found for: " + _mac);
			cursor.close();
		}
		else
 		{
			String retVal = cursor.getString(ALIAS_COLUMN);
			cursor.close();
			if (SecuRemote.superDebug) SecuRemote.LOG("getAliasByMac() found it: " + _mac + " - " + retVal);
			retval =  retVal.trim();
		}
		
		return retval;
	}
	
	/**
	 * Same lookup as getAliasByMac but returns the type column, which insertEntry sets to "" when
	 * no type was given.
	 */
	public String getPairingTypeByMac(String _mac) {
		String retval = null;
		
		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE}, 
				KEY_ADDR + "= ?",
				new String[] {_mac.trim()}, null, null, null, null);
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			if (SecuRemote.superDebug) SecuRemote.LOG("No alias found for: " + _mac);
			cursor.close();
		}
		else
 		{
			String retVal = cursor.getString(TYPE_COLUMN);
			cursor.close();
			if (SecuRemote.superDebug) SecuRemote.LOG("getAliasByMac() found it: " + _mac + " - " + retVal);
			retval =  retVal.trim();
		}
		
		return retval;
	}
	
	/**
	 * There is no ORDER BY, so SQLite decides which row comes first. Returns the trimmed name, or
	 * null when the table is empty.
	 */
	public String getFirstDevice() {
		String retval = null;

		String cmd = "SELECT " + KEY_ID + ", " + KEY_NAME + ", " + KEY_ADDR + ", " + KEY_ADMINPASSWD + ", " + KEY_BTPIN + ", " + KEY_ALIAS + ", " + KEY_TYPE + 
				" from " + DATABASE_TABLE + " LIMIT 1";
		Cursor cursor = db.rawQuery(cmd, null);
		
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			cursor.close();
		}
		else
		{
			String retVal = cursor.getString(NAME_COLUMN);
			cursor.close();
			if (SecuRemote.superDebug) SecuRemote.LOG("getFirstDevice found it: " + retVal.trim());
			retval = retVal.trim();
		}		
		
		return retval;
	}
	
	/**
	 * Same single-row query as getFirstDevice, returning the address instead of the name.
	 */
	public String getFirstDeviceMac() {
		String retval = null;

		String cmd = "SELECT " + KEY_ID + ", " + KEY_NAME + ", " + KEY_ADDR + ", " + KEY_ADMINPASSWD + ", " + KEY_BTPIN + ", " + KEY_ALIAS + ", " + KEY_TYPE + 
				" from " + DATABASE_TABLE + " LIMIT 1";
		Cursor cursor = db.rawQuery(cmd, null);
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			SecuRemote.LOG("getFirstDeviceMac - No devices found");
			cursor.close();
		}
		else
		{
			String retVal = cursor.getString(ADDR_COLUMN);
			cursor.close();
			if (SecuRemote.superDebug) SecuRemote.LOG("getFirstDeviceMac found it: " + retVal.trim());
			retval = retVal.trim();
		}		
		
		return retval;
	}
	
	  /**
	   * Returns the trimmed name for a trimmed MAC address, or null when none matches.
	   */
	  public String getNameByMac(String _mac) 
	  {
		String retval = null;

		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE}, 
				KEY_ADDR + "= ?",
				new String[] {_mac.trim()}, null, null, null, null);
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			cursor.close();
		}
		else
		{
			String retVal = cursor.getString(NAME_COLUMN);
			cursor.close();
			if (SecuRemote.superDebug) SecuRemote.LOG("getNameByMac() found it: " + _mac + " - " + retVal);
			retval = retVal.trim();
		}
		
		return retval;
	}
	
	/**
	 * Resolves an alias to the device name. getEntryByName and removeEntry(String) use it so
	 * callers may pass either an alias or a name.
	 */
	public String getDoorByAlias(String _alias) {
		String retval = null;

		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE},
				KEY_ALIAS + " = ?",
				new String[] {_alias.trim()}, null, null, null, null);
			
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			cursor.close();
		}
		else
		{
			String retVal = cursor.getString(NAME_COLUMN);
			cursor.close();
			if (SecuRemote.superDebug) SecuRemote.LOG("getDoorByAlias() found it");
			retval = retVal.trim();
		}

		return retval;
	}

	
	/**
	 * Matches the alias exactly, without trimming. Secrets are copied as stored, without the
	 * decrypt step that getEntry applies below API 17. Returns null when nothing matches.
	 */
	public DeviceInfo getEntryByAlias(String name) 
	{
		DeviceInfo rec = new DeviceInfo();
		
		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE}, 
				KEY_ALIAS + "= ?",
				new String[] {String.valueOf(name)}, null, null, null, null);
		
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			cursor.close();
			rec = null;
		}
		else
		{
	        rec.setName(new String(cursor.getString(NAME_COLUMN)));
	        rec.setAddr(new String(cursor.getString(ADDR_COLUMN)));
	        // The firmware version is not in the table; it is read from the preference keyed
	        // "version_" plus the address.
	        String version = SecuRemote.getPreference("version_" + rec.getAddr(), context);
    		rec.setVersion(version);
    		try
    		{
		        rec.setAdminPasswd(cursor.getString(ADMINPASSWD_COLUMN));
		        rec.setBtPin(cursor.getString(BTPIN_COLUMN));
		        rec.setType(cursor.getString(TYPE_COLUMN));
		        rec.setAlias(cursor.getString(ALIAS_COLUMN));
    		}
    		catch (Exception e) {}
			
			cursor.close();
		}
		return rec;
	}
	

	/**
	 * Returns null when no row matches the resolved name.
	 */
	public DeviceInfo getEntryByName(String _name) 
	{
		
		DeviceInfo rec = new DeviceInfo();
		
		String realname = getDoorByAlias(_name); // Get the device name from the alias, if it exists.
		if (realname == null)
		{
			if (SecuRemote.superDebug) SecuRemote.LOG("getDoorByAlias(" + _name + ") returns null.");
			// For example, alias "Front" on name "FW1": passing "Front" queries name "FW1", while
			// passing "FW1" finds no alias and queries "FW1" directly.
			realname = _name;
		}
		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE}, 
				KEY_NAME + "= ?",
				new String[] {realname}, null, null, null, null);

		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			if (SecuRemote.superDebug) SecuRemote.LOG("No device record found for: " + realname);
			cursor.close();
			rec = null;
		}
		else
		{
	        rec.setName(new String(cursor.getString(NAME_COLUMN)));
	        rec.setAddr(new String(cursor.getString(ADDR_COLUMN)));
	        
	        String version = SecuRemote.getPreference("version_" + rec.getAddr(), context);
    		rec.setVersion(version);
    		try
    		{
		        rec.setAdminPasswd(cursor.getString(ADMINPASSWD_COLUMN));
		        rec.setBtPin(cursor.getString(BTPIN_COLUMN));
    		}
    		catch (Exception e) {}
    		
	        rec.setAlias(cursor.getString(ALIAS_COLUMN));
	        rec.setType(cursor.getString(TYPE_COLUMN));
			cursor.close();
		}
		return rec;
	}
	
	/**
	 * Deletes by _id and returns true if a row was removed.
	 */
	public boolean removeEntry(long _rowIndex) 
	{
		boolean retval = false;
		int nrows = db.delete(DATABASE_TABLE, KEY_ID + "=" + _rowIndex, null);
		if (nrows > 0)
		{
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Accepts an alias or a name, resolved as in getEntryByName, and deletes every row with that
	 * name.
	 */
	public boolean removeEntry(String _name) 
	{
		boolean retval = false;
		
		String realname = getDoorByAlias(_name); // Get the device name from the alias, if it exists.
		if (realname == null)
		{
			if (SecuRemote.superDebug) SecuRemote.LOG("getDoorByAlias(" + _name + ") returns null.");
			realname = _name;			
		}
		int nrows = db.delete(DATABASE_TABLE, KEY_NAME + "=?", new String[] {realname});
		if (nrows > 0)
		{
			retval = true;
		}
		return retval;
	}

	/**
	 * Looks up one device by exact address, returns null when absent, and decrypts secrets below
	 * API 17.
	 */
	public DeviceInfo getEntry(String addr) 
	{
		if (SecuRemote.superDebug) SecuRemote.LOG("DeviceInfo getEntry(" + addr + ")");
		
		DeviceInfo rec = new DeviceInfo();
		
		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE}, 
				KEY_ADDR + "= ?",
				new String[] {String.valueOf(addr)}, null, null, null, null);

		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			cursor.close();
			rec = null;
		}
		else
		{
	        rec.setName(cursor.getString(NAME_COLUMN));
	        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        {
    			try {
    				rec.setAdminPasswd(cursor.getString(ADMINPASSWD_COLUMN));
    			    rec.setBtPin(cursor.getString(BTPIN_COLUMN));
    			} catch (Exception e) {}
	        }
	        else
	        {
    			try {		 
    				rec.setAdminPasswd(SimpleCrypto.decrypt(SecuRemote.masterpassword, new String(cursor.getString(ADMINPASSWD_COLUMN))));
    				rec.setBtPin(SimpleCrypto.decrypt(SecuRemote.masterpassword, new String(cursor.getString(BTPIN_COLUMN))));
    			} catch (Exception e) { SecuRemote.LOG("Error decrypting device secret passwords"); }
	        	
	        }
	        rec.setAddr(cursor.getString(ADDR_COLUMN));
	        String version = SecuRemote.getPreference("version_" + rec.getAddr(), context);
    		rec.setVersion(version);
	        rec.setAlias(cursor.getString(ALIAS_COLUMN));
	        rec.setType(cursor.getString(TYPE_COLUMN));
			cursor.close();
		}
		return rec;
	}
	

	/**
	 * Returns a record with only the BT pin set, or null when no row has this address. It opens
	 * the shared handle if needed and closes it before returning.
	 */
	public DeviceInfo get_BT_pin(String addr) {
		DeviceInfo rec = null;
		Cursor cursor = null;

		try
		{

			if (db == null || !db.isOpen()) {
				SecuRemote.deviceAdapter.open();
			}

			if (SecuRemote.superDebug) SecuRemote.LOG("DeviceInfo getEntry(" + addr + ")");

			rec = new DeviceInfo();

			cursor = db.query(true, DATABASE_TABLE,
					new String[]{KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE},
					KEY_ADDR + "= ?",
					new String[] {String.valueOf(addr)}, null, null, null, null);

			if ((cursor.getCount() == 0) || !cursor.moveToFirst()) {
				SecuRemote.LOG("No device record found for addr: " + addr);
				cursor.close();

				if (db != null && db.isOpen()) {
					SecuRemote.deviceAdapter.close();
				}
				return null;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					try {
						rec.setBtPin(cursor.getString(BTPIN_COLUMN));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {


					try {
						rec.setBtPin(SimpleCrypto.decrypt(SecuRemote.masterpassword, new String(cursor.getString(BTPIN_COLUMN))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch(SQLException e)
		{}
		cursor.close();
		if (db.isOpen()) {
			SecuRemote.deviceAdapter.close();
		}
		return rec;
	}



	/**
	 * Same field mapping as getEntry(String), but selected by _id.
	 */
	public DeviceInfo getEntry(int row) 
	{
		DeviceInfo rec = new DeviceInfo();
		
		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE},
				KEY_ID + "="              + row,
				null, null, null, null, null);

		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			cursor.close();
			rec = null;
		}
		else
		{
	        rec.setName(new String(cursor.getString(NAME_COLUMN)));
	        rec.setAddr(new String(cursor.getString(ADDR_COLUMN)));
	        String version = SecuRemote.getPreference("version_" + rec.getAddr(), context);
    		rec.setVersion(version);
    		rec.setAlias(new String(cursor.getString(ALIAS_COLUMN)));
    		rec.setType(new String(cursor.getString(TYPE_COLUMN)));

	        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        {
    			try {		 
    				rec.setAdminPasswd(new String(cursor.getString(ADMINPASSWD_COLUMN)));
    			    rec.setBtPin(new String(cursor.getString(BTPIN_COLUMN)));
    			} catch (Exception e) {}
	        }
	        else
	        {
    			try {		 
    				rec.setAdminPasswd(SimpleCrypto.decrypt(SecuRemote.masterpassword, new String(cursor.getString(ADMINPASSWD_COLUMN))));
    				rec.setBtPin(SimpleCrypto.decrypt(SecuRemote.masterpassword, new String(cursor.getString(BTPIN_COLUMN))));
    			} catch (Exception e) {}
	        }
			cursor.close();
		}
		return rec;
	}

	/**
	 * Drops and recreates both tables on the open handle, removing every device and gateway row
	 * without changing the database version.
	 */
	public void wipedevices() 
	{
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_GW);
		db.execSQL(DATABASE_CREATE_GW);
	}
	
	/**
	 * Counts rows in the device table only; BLE devices that getAllDevices adds from BleDbHelper
	 * are not included.
	 */
	public int getRecordCount() {
	    int ret = 0;

	    Cursor c = db.rawQuery("select " + KEY_ADDR + " from " + DATABASE_TABLE, null);
	    
	    if (c != null && c.getCount() > 0)
	    	ret = c.getCount();
	    
	    if (c != null)
	    	c.close();

	    return ret;
	}

	/**
	 * Rows are matched by the addr argument, while KEY_ADDR is written from _myObject, so a record
	 * can be moved to a new address. Alias and type get the same defaults as in insertEntry.
	 * Returns the number of rows updated.
	 */
	public int updateEntry(String addr, DeviceInfo _myObject) 
	{
		String where = KEY_ADDR + " = ?";
		int nrows = 0;
		
    	ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_NAME, _myObject.getName());
        contentValues.put(KEY_ADDR, _myObject.getAddr());
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
			try {		 
				contentValues.put(KEY_ADMINPASSWD, _myObject.getAdminPasswd());
			    contentValues.put(KEY_BTPIN, _myObject.getBtPin());
			} catch (Exception e) {}
        }
        else
        {
			try {		 
				contentValues.put(KEY_ADMINPASSWD, SimpleCrypto.encrypt(SecuRemote.masterpassword, _myObject.getAdminPasswd()));
				contentValues.put(KEY_BTPIN, SimpleCrypto.encrypt(SecuRemote.masterpassword, _myObject.getBtPin()));				
			} catch (Exception e) {}
        }
        
        String alias = _myObject.getAlias();
        if (alias == null || alias.equals(""))
        	alias = _myObject.getName();
        contentValues.put(KEY_ALIAS, alias);
        String type = _myObject.getType();
        if (type == null)
        	type = "";
        contentValues.put(KEY_TYPE, type);
        
        nrows = db.update(DATABASE_TABLE, contentValues, where, new String[] {String.valueOf(addr)});
		return nrows;
	}


	/**
	 * Builds a unique alias. It takes the highest number following the upper-cased logicalName
	 * among matching aliases and adds one; with no matches it returns logicalName unchanged.
	 */
	public String getNewDeviceName(String logicalName) 
	{
		Cursor c = null;

		String username = logicalName;
		int no = 0;
		int num=0;
		// SQLite LIKE ignores ASCII case, so "Door%" also matches "DOOR 2" and "DOORBELL".
		c = db.query(DATABASE_TABLE, null, " " + KEY_ALIAS + " like ?", new String[] {logicalName + "%"} , null , null , null );

		Log.e("logicalName", "logicalName cursor count = " + c.getCount());
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			for(int i =0; i < c.getCount(); i++)
			{
				String temp="";
				String name = c.getString(c.getColumnIndex(KEY_ALIAS));
				Log.e("alias name", "alias name = " + name);
				
				// split takes a regex and is case-sensitive. For aliases "DOOR" and "DOOR 2" with
				// logicalName "Door", the tails are none and "2", so no becomes 2 and the result
				// is "Door 3". An alias like "Door 2" gives no tail and is skipped.
				String[] temparray = name.split(logicalName.toUpperCase());

				
				if(temparray.length > 1)
				{
				 temp= temparray[1].replaceAll(" ", "");
				}
				if(!temp.equalsIgnoreCase(""))
				{
					try
					{
						// A tail that is not a number, such as "BELL" from "DOORBELL", counts as
						// 0.
						num = Integer.parseInt(temp);
					}
					catch (NumberFormatException e)
					{
						num = 0;
					}
				}
				if(num > no)
					no = num;
				Log.e("logical no", "logical no = " + no);
				c.moveToNext();
			}
			// Any matching row gives at least 1 here. For example, only "DOOR" yields "Door 1".
			no = no + 1;
		}
		if (c != null)
			c.close();
		Log.e("logical name", "logical final name = " + no);
		if(no  != 0)
		{
		username = logicalName + " " + no;
		}
		return username;
	}
	
	/**
	 * Opens and closes the adapter itself. Returns the alias for an exact device name, or null
	 * when no row matches or an exception is logged.
	 */
	public String getAliasbyDev(String devName) 
	{
		String alias=null;
		String retVal = null;
		try
		{
		SecuRemote.deviceAdapter.open();
		 Cursor  cursor = db.rawQuery("SELECT " + KEY_ALIAS + " FROM " + DATABASE_TABLE + " WHERE " + KEY_NAME + " = ?", new String[] {String.valueOf(devName)});
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) 
		{
			if (SecuRemote.superDebug) SecuRemote.LOG("for Notification : No alias found for " + devName);
			cursor.close();
			SecuRemote.deviceAdapter.close();
		}
		else
		{
			 retVal = cursor.getString(cursor.getColumnIndex(KEY_ALIAS));
			 
			 SecuRemote.LOG("alias in database"+retVal);
			cursor.close();
			SecuRemote.deviceAdapter.close();

			if (SecuRemote.superDebug) SecuRemote.LOG("for Notification : getAlias() found it: " + devName + " - " + retVal);
			
		}
		}
		catch(Exception e)
		{
			SecuRemote.LOG("GetAliasByDev"+e.getMessage());
		}
		alias=retVal;
		return alias;
	}

	/**
	 * Returns list of all devices
	 * 
	 * @return a non-null list of device
	 */
	public ArrayList<DeviceInfo> getAllDevices(BleDbHelper dbhelper) {
		
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		

		// Table rows come first, built like getEntry(int), with secrets decrypted below API 17.
		Cursor cursor = db.query(true, DATABASE_TABLE, 
				new String[] {KEY_ID, KEY_NAME, KEY_ADDR, KEY_ADMINPASSWD, KEY_BTPIN, KEY_ALIAS, KEY_TYPE}, 
				null,
				null, null, null, null, null);
		if( cursor != null && cursor.getCount() > 0) 
		{
			cursor.moveToFirst();
			while(!cursor.isAfterLast() ) 
			{
				DeviceInfo rec = new DeviceInfo();
				
		        rec.setName(new String(cursor.getString(NAME_COLUMN)));
		        rec.setAddr(new String(cursor.getString(ADDR_COLUMN)));
		        String version = SecuRemote.getPreference("version_" + rec.getAddr(), context);
	    		rec.setVersion(version);
	    		rec.setAlias(new String(cursor.getString(ALIAS_COLUMN)));
	    		rec.setType(new String(cursor.getString(TYPE_COLUMN)));

		        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		        {
	    			try {		 
			 			rec.setAdminPasswd(new String(cursor.getString(ADMINPASSWD_COLUMN)));
						rec.setBtPin(new String(cursor.getString(BTPIN_COLUMN)));
					} catch (Exception e) {}
		        }
		        else
		        {
	    			try {		 
	    				rec.setAdminPasswd(SimpleCrypto.decrypt(SecuRemote.masterpassword, new String(cursor.getString(ADMINPASSWD_COLUMN))));
	    				rec.setBtPin(SimpleCrypto.decrypt(SecuRemote.masterpassword, new String(cursor.getString(BTPIN_COLUMN))));
	    			} catch (Exception e) {}
		        }
				list.add(rec);
				cursor.moveToNext();
			}
		}
		if (cursor != null)
			cursor.close();
		
		
		// BLE devices are appended from the separate BleDbHelper only when Utils.isBLESupported()
		// is true.
		if(Utils.isBLESupported())
		{
			List<DeviceInfo> bledeviceInfo = dbhelper.getBLEDeviceInfo(false);
			list.addAll(bledeviceInfo);
		}

		return list;
	}
	
	/***
	 * This function determine the device is already paired or not.
	 * 
	 * @param dName
	 *            is a device name
	 * @return true if device is already Paired otherwise the Device is not
	 *         Paired.
	 */
	public boolean isDevicePaired(String dName) {
		
		boolean retVal = false;
		
		// Matches the name exactly; unlike getEntryByName, aliases are not resolved here.
		Cursor cursor = db.query(DATABASE_TABLE, null, KEY_NAME
				+ " = ?", new String[] {String.valueOf(dName)}, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			retVal = true;
		} else {
			if (cursor != null)
				cursor.close();
		}
		
		return retVal;

	}

}
