package com.pelmeren.securemote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

/**
 * Data access methods for saving and retrieving key information from SQLite
 * database.
 */
public class KeyDBAdapter {

	// ############Okey##############Expires###########Device_Addr############
	public static final int OKEY_COLUMN = 1;
	/**
	 * These indexes follow the projection order KEY_ID, KEY_OKEY, KEY_EXPIRES, KEY_DEVICE used by
	 * both getEntry methods (index 0 is _id). Reordering that projection breaks them.
	 */
	public static final int EXPIRES_COLUMN = 2;
	public static final int DEVICE_COLUMN = 3;

	/* Debugging. */
	public static String TAG = SecuRemote.TAG;

	/* Database definition stuff. */
	private static final String DATABASE_NAME = "keys.db";

	private static final String DATABASE_TABLE = "mainTable";
	/**
	 * Raising this number makes onUpgrade drop mainTable and recreate it, so every stored key is
	 * lost.
	 */
	private static final int DATABASE_VERSION = 8;
	public static final String KEY_ID = "_id";
	public static final String KEY_OKEY = "okey";
	public static final String KEY_EXPIRES = "expires";
	public static final String KEY_DEVICE = "device"; 

	/* Local context. */
	private final Context context;

	/* Local database and database helper references. */
	private myDbHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * KeyDBAdapter constructor. Use to create a new instance of this class.
	 * 
	 * @param _context
	 *            Local context.
	 */
	public KeyDBAdapter(Context _context) {
		context = _context;
		// The helper does not open anything here; open() must be called before any query,
		// otherwise db is null.
		dbHelper = new myDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Helper class for defining <code>KeyDBAdapter</code> behavior.
	 */
	private static class myDbHelper extends SQLiteOpenHelper {
		/**
		 * myDbHelper constructor.
		 * 
		 * @param context
		 *            Context in which to define local helper.
		 * @param name
		 *            Database name to connect to or create.
		 * @param factory
		 *            Cursor factory (set to null to use default).
		 * @param version
		 *            Database version (increment to force onUpgrade).
		 */
		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Called when no database exists in disk and the helper class needs to
		 * create a new one.
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DATABASE_CREATE);			
		}

		/**
		 * Called when there is a database version mismatch meaning that the
		 * version of the database on disk needs to be upgraded to the current
		 * version.
		 * 
		 * @param _db
		 *            The database.
		 * @param _oldVersion
		 *            The old database version.
		 * @param _newVersion
		 *            The new database version.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Log the version upgrade.
			SecuRemote.LOG(true, "Upgrading DB from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
			// The simplest case is to drop the old table and create a new one.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// Create a new one.
			onCreate(_db);
		}
	}
	
	/**
	 * Table of id, okey, expires and device.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + 
						" (" + KEY_ID + " integer primary key autoincrement, " +
						KEY_OKEY + " string not null, "+KEY_EXPIRES+" string not null, "+KEY_DEVICE+" string not null);";

	/**
	 * Open the database. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public KeyDBAdapter open() throws SQLException {
		// Creates the file through onCreate on first use and runs onUpgrade when the stored
		// version is older.
		db = dbHelper.getWritableDatabase();
		if (db == null) {
			Toast.makeText(context, "MyDBAdapter.open(): null", Toast.LENGTH_SHORT).show();
		}
		return this;
	}

	/**
	 * Close the database connection to ensure that everything that should stay
	 * is stored in the database.
	 */
	public void close() {
		db.close();
		
	}

	/**
	 * Insert a new entry into the database unless the same okey and expires
	 * are already stored.
	 * 
	 * @param objKeyInfo
	 *            Values to fill the okey, expires and device columns.
	 * @return ID of the record added, or -1
	 */
	public long insertEntry(KeyInfo objKeyInfo) {
		long l = -1;
		
		// Duplicates are matched on okey and expires only. The same pair stored for another device
		// also blocks the insert and returns -1.
		Cursor c = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_OKEY,
				KEY_EXPIRES,KEY_DEVICE },KEY_OKEY + " = ? AND "+KEY_EXPIRES
						+ " = ?", new String[] { String.valueOf(objKeyInfo.getOkey()),
						String.valueOf(objKeyInfo.getExpires()) }, null, null, null, null);
		if (c.getCount() != 0){
			if(c.moveToFirst()){
				c.close();
				return l;
			}
		}
		c.close();
		// Create an object that pairs field names/values to be inserted.
		ContentValues cv = new ContentValues();
		cv.put(KEY_OKEY, objKeyInfo.getOkey());
		cv.put(KEY_EXPIRES,objKeyInfo.getExpires());
		cv.put(KEY_DEVICE, objKeyInfo.getDevice());
		
		// Insert the row.
		try {
			// l stays -1 both when insert reports failure and when it throws.
			l = db.insert(DATABASE_TABLE, null, cv);
		} catch (Exception e) {
			SecuRemote.LOG("insertEntry(): " + e.getMessage());
		}
		return l;
		
	}

	/**
	 * Remove a record from the database.
	 * 
	 * @param id
	 *            Okey of record to remove.
	 * @return true if the specified record was removed.
	 */
	public boolean removeEntry(String id) {
		// Matches the okey column, not _id, and removes every row holding that okey.
		return db.delete(DATABASE_TABLE, KEY_OKEY + "=?", new String[] { String.valueOf(id) }) > 0;
	}

	public boolean removeEntryByRow(long rowid) {
		// rowid is a long, so concatenating it yields a plain numeric condition.
		return db.delete(DATABASE_TABLE, KEY_ID + "=" + rowid, null) > 0;
	}

	public boolean removeKeys(String device) {
		// Removes all keys of one device; true if at least one row went.
		return db.delete(DATABASE_TABLE, KEY_DEVICE + " = ?", new String[] { String.valueOf(device) }) > 0;
	}

	/**
	 * Looks up by _id and throws SQLException when absent, unlike getEntry(String), which returns
	 * null.
	 */
	public KeyInfo getEntry(int rowId) {
		KeyInfo n = new KeyInfo();
		Cursor c = db.query(true, DATABASE_TABLE, new String[] { KEY_ID,
				KEY_OKEY,KEY_EXPIRES,KEY_DEVICE }, KEY_ID + "=" + rowId,
				null, null, null, null, null);
		if (c.getCount() == 0 || !c.moveToFirst()) {
			c.close();
			throw new SQLException("No key found for id: " + rowId);  
		}
		n.setDevice(c.getString(DEVICE_COLUMN));
		n.setExpires(c.getString(EXPIRES_COLUMN));
		n.setOkey(c.getString(OKEY_COLUMN));
		
		c.close();
		return n;
	}

	/**
	 * Returns the key stored for a device.
	 * 
	 * @param device
	 * @return the key, or null if none is stored
	 */
	public KeyInfo getEntry(String device) {
		KeyInfo n = new KeyInfo();
		Cursor c = db.query(true, DATABASE_TABLE, new String[] { KEY_ID,
				KEY_OKEY,KEY_EXPIRES,KEY_DEVICE }, KEY_DEVICE + " = ?",new String[] { String.valueOf(device) },
				null, null, null, null);
		
		// If several rows share the device, only the first row the cursor returns is used.
		if (c.getCount() == 0 || !c.moveToFirst()) { 
				c.close();
				return null;
			}
		else{
		n.setDevice(c.getString(DEVICE_COLUMN));
		n.setOkey(c.getString(OKEY_COLUMN));
		n.setExpires(c.getString(EXPIRES_COLUMN));
		}
		c.close();
		return n;
	}
	
	/**
	 * Get a count of the number of records in the database.
	 * 
	 * @return Count of records in database as an integer value.
	 */
	public int getRecordCount() {
		// Fetches okey for every row just to count them.
		Cursor cursor = db.rawQuery("select okey from " + DATABASE_TABLE, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
	}
}
