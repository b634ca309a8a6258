/*
 * Stores user records for paired devices in one SQLite table and looks them up, keyed mostly by
 * the code in the phone column together with the device address the row belongs to. A caller
 * builds the adapter with a Context, calls open() to get the writable database from the nested
 * SQLiteOpenHelper subclass, runs queries and writes through the shared db field, and calls
 * close() when done. Every data method dereferences db, so open() must come first. Lookups copy
 * cursor columns into UserInfo objects by fixed positions that follow the projection order. Many
 * methods filter on the selected device address read from SecuRemote.home_screen_device_mac.
 * insertEntry falls back to updateEntry when the phone and device pair already exists, and the
 * helper builds the table or adds the two later columns when the schema version changes.
 */
package com.pelmeren.securemote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * One adapter keeps the same helper for its whole life and reassigns db on each open(), so it can
 * be closed and reopened.
 */
public class MyDBAdapter{
	 /**
	  * Column names of mainTable. KEY_PHONE holds the code that isInviteExits and
	  * checkUserInviteCodeInDB search by. KEY_XID is a user id that updateEntry and
	  * removeEntryById match together with the device, and it is separate from the autoincrement
	  * row key KEY_ID.
	  */
	 public static final String KEY_NAME = "name";
	 public static final String KEY_PHONE = "phone";
	 public static final String KEY_XID = "id";
	 public static final String KEY_TYPE = "type";
	 public static final String KEY_DAYS = "days";
	 public static final String KEY_MM = "mm";
	 public static final String KEY_DD = "dd";
	 public static final String KEY_YY = "yy";
	 public static final String KEY_DEVICE = "device";
	 public static final String KEY_UUID = "uuid";
	 public static final String KEY_ACCESS_TYPE = "accesstype";
	 public static final String KEY_OPTION_BYTE = "optionbyte";
	 public static final String KEY_ID = "_id";
	 /* columns assignment */
	 public static final int NAME_COLUMN = 1;
	 /**
	  * Zero-based cursor positions, together with NAME_COLUMN above. They hold only when a query
	  * projects KEY_ID first and the rest in declaration order, as every projection here does, or
	  * selects all columns of a table built by DATABASE_CREATE or by the upgrade. A reordered
	  * projection would shift every positional read.
	  */
	 public static final int PHONE_COLUMN = 2;
	 public static final int XID_COLUMN = 3;
	 public static final int TYPE_COLUMN = 4;
	 public static final int DAYS_COLUMN = 5;
	 public static final int MM_COLUMN = 6;
	 public static final int DD_COLUMN = 7;
	 public static final int YY_COLUMN = 8;
	 public static final int DEVICE_COLUMN = 9;
	 public static final int UUID_COLUMN = 10;
	 public static final int ACCESS_TYPE_COLUMN = 11;
	 /**
	  * ACCESS_TYPE_COLUMN and OPTIONBYTE_COLUMN exist only in the projections that list all 13
	  * columns. The 11-column projections end at UUID_COLUMN.
	  */
	 public static final int OPTIONBYTE_COLUMN =12;
	 
	 /**
	  * accesstype and optionbyte default to 0, so rows inserted without them, and rows that
	  * existed before the upgrade added them, read back as 0. _id is the row key used by
	  * getEntry(long) and removeEntryByRow. id is a separate value that the schema does not make
	  * unique.
	  */
	 private static final String DATABASE_CREATE = "create table " +
			 	"mainTable (_id integer primary key autoincrement, "
	 	+ "name string not null, " 
		 + "phone string not null, " 
		 + "id integer not null, " 
		 + "type integer not null, "
		 + "days integer not null, " 
		 + "mm integer not null, " 
		 + "dd integer not null, " 
		 + "yy integer not null, " 
		 + "device string not null, " 
		 + "uuid string, accesstype integer DEFAULT 0, optionbyte integer DEFAULT 0" 
		 + ");";
	 
	 private static final String DATABASE_NAME = "securemote.db";
	 private static final String DATABASE_TABLE = "mainTable";
	 /**
	  * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade only
	  * alters the table when the old version is 8.
	  */
	 private static final int DATABASE_VERSION = 9;
	 /**
	  * Null until open() runs, and set again by each open().
	  */
	 private SQLiteDatabase db;
	 private final Context context;
	 private myDbHelper dbHelper;
	 public MyDBAdapter(Context _context) {
		 this.context = _context;
		 // Creating the helper does not touch the file. The database is created or upgraded on the
		 // first getWritableDatabase call in open().
		 dbHelper = new myDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	 }
	 
	 /**
	  * Returns this, so construction and open() can be chained. getWritableDatabase runs onCreate
	  * or onUpgrade when needed and throws if the file cannot be opened for writing. The toast
	  * only marks a null result on screen.
	  */
	 public MyDBAdapter open() throws SQLException {
		 db = dbHelper.getWritableDatabase();
		 if (db == null) {
			 Toast.makeText(context, "MyDBAdapter.open(): null", Toast.LENGTH_SHORT).show();
		 }
		 return this;
	 }
	 
	 /**
	  * Returns the largest stored id over all devices, or 0 when the query yields no row. For
	  * stored ids 3, 7 and 5 the result is 7.
	  */
	 public int getMaxId(){
		 int maxid = 0;
		 Cursor cursor = db.rawQuery("select max(id) from mainTable", null);
		 if(cursor.getCount() == 0 || !cursor.moveToFirst()){
			 cursor.close();
		 }else{
			 maxid = cursor.getInt(0);
			 cursor.close();
		 }
		 return maxid;
	 }

	 public void close() {
		 // Any further query through this adapter needs open() first.
		 db.close();
	 }

	 /**
	  *  1. check the combo (phone + device) for NO duplication
	  *  2. this method will do insert and/or update func
	  *  	 
	  */
	 public long insertEntry(UserInfo _myObject) {
		 // Works as an upsert keyed on the phone and device pair. With no stored row for the pair,
		 // a new row is inserted and its row id, or -1, is returned. With a match, the stored id
		 // is copied into _myObject and updateEntry rewrites the row that has that id and device,
		 // and the count of rows it changed is returned.
		 String phone = _myObject.getPhone();
		 String device = _myObject.getDevice();
		 
		 // A distinct query over all 13 columns, so XID_COLUMN reads position 3 of the matched
		 // row.
		 Cursor cursor = db.query(true, DATABASE_TABLE,
		 				new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 						 KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE },
		 				KEY_PHONE + " = ? AND " + KEY_DEVICE + " = ?", 
		 				new String[] { String.valueOf(phone), String.valueOf(device) }, null, null,
		 				null, null);
		 
		 // A count of zero and a failing moveToFirst both mean no row. The cursor is closed in
		 // each branch before the write.
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 if (SecuRemote.superDebug) {
				 SecuRemote.LOG("insert exist check: no match for phone/device "
					 + phone + "/" + device);
			 }
			 ContentValues initialValues = new ContentValues();
			 initialValues.put(KEY_NAME, _myObject.getName());
			 initialValues.put(KEY_PHONE, _myObject.getPhone());
			 initialValues.put(KEY_XID, _myObject.getId());
			 initialValues.put(KEY_TYPE, _myObject.getType());
			 initialValues.put(KEY_DAYS, _myObject.getDays());
			 initialValues.put(KEY_MM, _myObject.getMm());
			 initialValues.put(KEY_DD, _myObject.getDd());
			 initialValues.put(KEY_YY, _myObject.getYy());
			 initialValues.put(KEY_UUID, _myObject.getUUID());
			 initialValues.put(KEY_DEVICE, _myObject.getDevice());
			 initialValues.put(KEY_ACCESS_TYPE, _myObject.getAccessType());
			 initialValues.put(KEY_OPTION_BYTE, _myObject.getOptionByte());
			 
			 try {
				 // insert reports a constraint failure by returning -1 rather than throwing. The
				 // catch turns any other exception into -1 as well.
				 return db.insert(DATABASE_TABLE, null, initialValues);
				 
			 } catch (Exception e) {
				 if (SecuRemote.superDebug)
					 SecuRemote.LOG("insertEntry(): " + e.getMessage());
				 return -1;
			 }
		 } else {
			 
			 // The id is read as text and parsed back to int. It comes from the first row the
			 // cursor returns, so if several rows share the pair, only that row's id is used.
			 String old_xid = cursor.getString(XID_COLUMN);
			 cursor.close();
			 if (SecuRemote.superDebug)
				 SecuRemote.LOG( 
						 "insert user called, calling updateEntry instead xid = " 
					 + old_xid );
			 
			 // Copying the stored id lets updateEntry's id-and-device filter hit the existing row.
			 // Without it, an object carrying another id would update nothing and return 0. The
			 // caller's object is changed by this.
			 _myObject.setId( Integer.parseInt( old_xid ) );
			 return this.updateEntry(_myObject);
			 
		 }

	 }		 
	
	 
	 public long insertEntryIntoSAF(UserInfo _myObject) {
		 
		 // Inserts with no phone and device check, unlike insertEntry, so calling it for a pair
		 // already stored adds a second row. Returns the new row id, or -1 when the insert fails
		 // or throws.
		 long x = -1;
		 String phone = _myObject.getPhone();
		 String device = _myObject.getDevice();
		 
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG("insert exist check: no match for phone/device " + phone + "/" + device);
	
			 ContentValues initialValues = new ContentValues();
			 initialValues.put(KEY_NAME, _myObject.getName());
			 initialValues.put(KEY_PHONE, _myObject.getPhone());
			 initialValues.put(KEY_XID, _myObject.getId());
			 initialValues.put(KEY_TYPE, _myObject.getType());
			 initialValues.put(KEY_DAYS, _myObject.getDays());
			 initialValues.put(KEY_MM, _myObject.getMm());
			 initialValues.put(KEY_DD, _myObject.getDd()); 
			 initialValues.put(KEY_YY, _myObject.getYy());
			 initialValues.put(KEY_UUID, _myObject.getUUID());
			 initialValues.put(KEY_DEVICE, _myObject.getDevice());
			 initialValues.put(KEY_ACCESS_TYPE, _myObject.getAccessType());
			 initialValues.put(KEY_OPTION_BYTE, _myObject.getOptionByte());
			 try {
				 x = db.insert(DATABASE_TABLE, null, initialValues);
			 } catch (Exception e) {
				 if( SecuRemote.superDebug )
					 SecuRemote.LOG("insertEntry(): " + e.getMessage());
			 }
			 // Logged at error level on every call, not only under superDebug.
			 Log.e("MyDB", "x == " + x );
		 
		 return x;
		 	
	}

	 /**
	  *  delete user by id  
	  * @param id
	  * @return
	  */
	 public boolean removeEntry(long id) {
		 // Matches the id column, not the _id row key, across all devices, so every row with that
		 // id is deleted. Returns true when at least one row went.
		 return db.delete(DATABASE_TABLE, KEY_XID + "=" + id, null) > 0;
	 }
	 public boolean removeEntryByRow(long id) {
		 // Deletes by the autoincrement row key, so at most one row.
		 return db.delete(DATABASE_TABLE, KEY_ID + "=" + id, null) > 0;
	 }

	 public boolean removeEntry(String phoneStr, String currentdevice) {
		 // Both values are bound as arguments, so quotes inside them need no escaping. True when
		 // at least one row was removed.
		 return db.delete(DATABASE_TABLE, KEY_PHONE + " = ? AND "
				 + KEY_DEVICE + " = ?",
				 new String[] { String.valueOf(phoneStr), String.valueOf(currentdevice) }) > 0;
	 }	 
	 
	 /**
	  *  delete users by name field 
	  * @param modifyDevice
	  * @return
	  */
	 public boolean removeDeviceEntry(String modifyDevice) {
		 // Filters on the name column, across every device. True when at least one row was
		 // removed.
		 return db.delete(DATABASE_TABLE, KEY_NAME + " = ?",
				 new String[] { String.valueOf(modifyDevice) }) > 0;
	 }	 
	 
	 public boolean removeEntryById(Integer id, String device) {
		 if( SecuRemote.superDebug ) 
			 SecuRemote.LOG("removeEntryById(): " + id + " " + device);
		 
		 // The id is placed in the clause as text. A null Integer becomes the text null, and id =
		 // null matches no row in SQL, so that call returns false.
		 return db.delete(DATABASE_TABLE, KEY_XID + " = " + id + " AND " + KEY_DEVICE + " = ?",
				 new String[] { String.valueOf(device) }) > 0; 
	 }
	 
	 public boolean removeEntryById( String code, String updated_addr) {
		 if( SecuRemote.superDebug ) 
			 SecuRemote.LOG("removeEntryById(): " + code + " " + updated_addr);
		 // Same filter as removeEntry(String, String): code is compared with the phone column and
		 // updated_addr with device.
		 return db.delete(DATABASE_TABLE, KEY_PHONE + " = ? AND " + KEY_DEVICE + " = ?",
				 new String[] { String.valueOf(code), String.valueOf(updated_addr) }) > 0; 
	 }
	 
	 /*
	  * delete from user table where device is updated_addr;
	  * */
	 public boolean wipeusers(String updated_addr) {		
		 if( SecuRemote.superDebug ) 
			 SecuRemote.LOG("Removing all user entries tied to " + updated_addr);
		 // Removes every user row of one device and leaves other devices untouched.
		 return db.delete(DATABASE_TABLE, KEY_DEVICE + " = ?",
				 new String[] { String.valueOf(updated_addr) }) > 0;
	 }
	 
	 public void wipeusers() {
		// Drops the table for all devices and recreates it empty from DATABASE_CREATE, so both
		// later columns exist afterwards whatever the old schema was.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
	  	db.execSQL(DATABASE_CREATE);
	 }

	 public Boolean hasNotifBit( String phoneStr, String addr ) {
		 // True when the pair has a row of type 4 or 5. Type 4 is also counted by hasUnlimited,
		 // and type 5 by isTemporary.
		 Boolean hasNotifBit = false;

		 Cursor cursor = db.query(true, DATABASE_TABLE,
		 				new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 						 KEY_YY, KEY_DEVICE, KEY_UUID },
		 				KEY_PHONE + " = ? AND " + KEY_DEVICE + " = ? AND ( " + KEY_TYPE + " = 5 OR " 
		 						+ KEY_TYPE 
		 						+ " = 4 )", 
		 				new String[] { String.valueOf(phoneStr), String.valueOf(addr) }, null, null,
		 				null, null);
		  
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG( "hasNotifBit(): phone: " + phoneStr + " : no match for type 5/4 user, addr: " + addr );
		 } else {
			 hasNotifBit = true;
			 cursor.close();
		 }
		 
		 return hasNotifBit;
	 }
	 
	 public Boolean hasNotifBit( String phoneStr ) {
		 // Same type 4 or 5 test without the device filter, so a matching row on any device
		 // counts.
		 Boolean hasNotifBit = false;

		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, 
				 KEY_NAME, KEY_PHONE, KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, 
				 KEY_DD, KEY_YY, KEY_DEVICE, KEY_UUID },
				 KEY_PHONE + " = ? AND ( " + 
		 						KEY_TYPE + " = 5 OR " + KEY_TYPE + " = 4 )",
		 				new String[] { String.valueOf(phoneStr) }, null, null,
		 				null, null);
		  
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 if ( SecuRemote.superDebug )
				 SecuRemote.LOG( "hasNotifBit(): phone: " + 
						 phoneStr + " : no match for type 5/4 user" );
		 } else {
			 hasNotifBit = true;
			 cursor.close();
		 }
		 
		 return hasNotifBit;
	 }
	 
	
	 /**
	  * check whether contains unlimited user
	  * @param phoneStr
	  * @return
	  */
	 public Boolean hasUnlimited( String phoneStr ) {
		 // True when the phone has a type 1 or 4 row on any device.
		 Boolean hasUnlimited = false;
		 Cursor cursor = db.query(true, DATABASE_TABLE,
		 				new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 						 KEY_YY, KEY_DEVICE, KEY_UUID },
		 				KEY_PHONE + " = ? AND (" + KEY_TYPE 
		 					+ " = 1 OR " + KEY_TYPE 
		 					+ " = 4 )", 
		 				new String[] { String.valueOf(phoneStr) }, null, null, null, null);
		  
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG("hasUnlimited(): phone: " + phoneStr + " : no match for type 1/4 user");
		 } else {
			 hasUnlimited = true;
			 cursor.close();
		 }
		 
		 return hasUnlimited;
	 }
	 
	 public Boolean isTemporary( String phone_value ) {
		 
		 // Answers only for the selected device. When no device address is set, it returns FALSE
		 // without querying.
		 Boolean ret = Boolean.FALSE;
		 
		 if ( null != SecuRemote.home_screen_device_mac ) {
			 String device = SecuRemote.home_screen_device_mac;
			 // Trimming lets a code with surrounding spaces still match. phone_value must not be
			 // null here.
			 String phone_arg = phone_value.trim();
			 // Type 2 or 5 counts, so a type 5 row is both temporary here and a notifying type in
			 // hasNotifBit.
			 Cursor cursor = db.query(true, DATABASE_TABLE,
		 				new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 						 KEY_YY, KEY_DEVICE, KEY_UUID },
		 				KEY_PHONE + " = ? AND (" + KEY_TYPE 
		 					+ " = 2 OR " + KEY_TYPE 
		 					+ " = 5 ) AND " + KEY_DEVICE +
		 					" = ?", 
		 				new String[] { phone_arg, String.valueOf(device) }, null, null, null, null);
		  
		 	 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
				 cursor.close();
				 if( SecuRemote.superDebug )
					 SecuRemote.LOG("hasUnlimited(): phone: " + phone_arg + " : no match for type 1/4 user");
			 } else {
				 ret = Boolean.TRUE;
				 cursor.close();
			 }
		 } 
		 
		 return ret;
	 }
	 
	 
	 /**
	 * Logs the phone and type of the first record with the given phone.
	 * @param phone
	 */
	 private void getRecord( String phone ) {
		 // Columns are found by name in this method, so the projection order does not matter.
		 // Output goes to the log whether or not superDebug is set.
		 Cursor cursor = db.query(true, DATABASE_TABLE,
					new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
							KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
							 KEY_YY, KEY_DEVICE, KEY_UUID },
					KEY_PHONE + " = ?", 
					new String[] { String.valueOf(phone) }, null, null, null, null);
			  
			if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
				 cursor.close();
				 SecuRemote.LOG("getRecord(): phone: " + phone + " : no match for type 1/4 user");
			 } else {
				 cursor.moveToFirst();
				 SecuRemote.LOG( "Phone " + cursor.getString(cursor.getColumnIndex( KEY_PHONE ) ) );
				 SecuRemote.LOG( "type " + cursor.getString(cursor.getColumnIndex( KEY_TYPE ) ) );
			 }
	 		
	 }
	 
	 public Boolean isUserExists( String phoneStr ) {
		 
		 // Type 1, 2, 4 or 5 on any device counts. A phone whose only rows are type 3, the type
		 // hasOnline looks for, gives false.
		 Boolean hasUnlimited = false;
		 
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 						 KEY_YY, KEY_DEVICE, KEY_UUID },
		 				KEY_PHONE + " = ? AND (" + KEY_TYPE 
		 					+ " = 1 OR " + KEY_TYPE 
		 					+ " = 4 OR " + KEY_TYPE 
		 					+ " = 2 OR " + KEY_TYPE					
		 					+ " = 5)" 
		 					, 
		 				new String[] { String.valueOf(phoneStr) }, null, null, null, null);
		  
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG("hasUnlimited(): phone: " + phoneStr + " : no match for type 1/5/2/4 user");
		 } else {
			 hasUnlimited = true;
			 cursor.close();
		 }
		 
		 return hasUnlimited;
	 }


	 public Boolean hasOnline( String phoneStr ) {
		 Boolean hasOnline = false;

		 
		 // Type 3 only, on any device.
		 Cursor cursor = db.query(true, DATABASE_TABLE,
		 				new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 						 KEY_YY, KEY_DEVICE, KEY_UUID },
		 				KEY_PHONE + " = ? AND " 
		 					+ KEY_TYPE + " = 3", 
		 				new String[] { String.valueOf(phoneStr) }, null, null, null, null);
		  
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG( "hasOnline(): phone: " 
						 + phoneStr + " : no match for type 3 user" );
		 } else {
			 hasOnline = true;
			 cursor.close();
		 }
		 
		 return hasOnline;
	 }
	 
	 /**
	  *  @param id: entry id
	  * @return
	  */
	 public UserInfo getEntry(int id) {

		 UserInfo rec = new UserInfo();		 
		 
		 // Looks up by the id column across all devices and uses the first row returned. When none
		 // matches it throws SQLException instead of returning null, unlike the string-keyed
		 // lookups. Access type and option byte are not read.
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 					 	KEY_YY, KEY_DEVICE, KEY_UUID },
		 					KEY_XID + " = " + id,
		 					null, null, null, 
				null, null);
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 throw new SQLException("No user record found for id: " + id);
		 }

		 rec.setName(cursor.getString(NAME_COLUMN));
		 rec.setPhone(cursor.getString(PHONE_COLUMN));
		 rec.setId(cursor.getInt(XID_COLUMN));
		 rec.setType(cursor.getInt(TYPE_COLUMN));
		 rec.setDays(cursor.getInt(DAYS_COLUMN));
		 rec.setMm(cursor.getInt(MM_COLUMN));
		 rec.setDd(cursor.getInt(DD_COLUMN));
		 rec.setYy(cursor.getInt(YY_COLUMN));
		 try{
			 // uuid is nullable in the schema. Any exception while reading it is ignored and the
			 // field stays unset.
			 rec.setUUID(cursor.getString(UUID_COLUMN));
		 }catch(Exception e){
			 
		 }
		 rec.setDevice(cursor.getString(DEVICE_COLUMN));		
		 cursor.close();
		 
		 return rec;
	 }

	 public UserInfo getEntry(String name,String phoneStr) {
		 // Matches name, the normalised phone and the selected device. Returns null when nothing
		 // matches, so callers must check.
		 UserInfo rec = new UserInfo();
		 
		 // normalize the phone value to 11 characters, padding short values with wildcards
		 if( !phoneStr.contains("%") ) {
		 	// Ten characters gain a leading 1, so 5551234567 becomes 15551234567. Eleven are kept
		 	// as they are. More than eleven get a 1 in front and are cut to eleven, so
		 	// 555123456789 becomes 15551234567. A value containing % skips all of this.
		 	if ( 10 == phoneStr.length() ) {
			 	phoneStr = "1" + phoneStr;
			} else if ( phoneStr.length() < 11 ) {
				try {
					// For a length n below 10, count is 11 - n, which is at least 2, so this
					// branch always pads. 1234567 gets three % and a 1, giving 1%%%1234567. An
					// empty string becomes a 1 followed by ten %.
					int count = 11 - phoneStr.length();
					if ( count > 1 ) {
						for ( int i = 0; i < ( count - 1 ); i++ )
							phoneStr = "%" + phoneStr;
						phoneStr = "1" + phoneStr;
					}										
				} catch ( Exception e ) {}
			}  else if ( 11 != phoneStr.length() ) {
				phoneStr =  "1" + phoneStr;
				phoneStr = phoneStr.substring( 0,11 );
			}
		
		 }
		 if( SecuRemote.superDebug )
			 SecuRemote.LOG("getEntry() checking for " + name +" "+ phoneStr);
		 // The device is the selected address. String.valueOf turns a null address into the text
		 // null, which matches only rows stored with that text.
		 Cursor cursor = db.query(true, 
				DATABASE_TABLE,
	 			new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
	 				KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
	 				 KEY_YY, KEY_DEVICE, KEY_UUID },
	 			KEY_PHONE + " = ? AND " + KEY_NAME + " = ? AND " +KEY_DEVICE +  
	 				" = ?",
	 				new String[] { phoneStr, String.valueOf(name),
	 						String.valueOf(SecuRemote.home_screen_device_mac) }, null, null, null, null);
	 
		 if ( cursor.getCount() == 0 || !cursor.moveToFirst() ) {
			 cursor.close();
			 rec = null;
		 }else{
			 rec.setName(cursor.getString(NAME_COLUMN));
			 rec.setPhone(cursor.getString(PHONE_COLUMN));
			 rec.setId(cursor.getInt(XID_COLUMN));
			 rec.setType(cursor.getInt(TYPE_COLUMN));
			 rec.setDays(cursor.getInt(DAYS_COLUMN));
			 rec.setMm(cursor.getInt(MM_COLUMN));
			 rec.setDd(cursor.getInt(DD_COLUMN));
			 rec.setYy(cursor.getInt(YY_COLUMN));
			 rec.setDevice(cursor.getString(DEVICE_COLUMN));
			 try{
				 rec.setUUID(cursor.getString(UUID_COLUMN));
			 }catch(Exception e){
				 
			 }
			 cursor.close();
		 }
		 
		 return rec;
	 }
	 

	 public UserInfo getEntryForGurdian(String name, String phone ) {

		 UserInfo rec = new UserInfo();		 
		 if( SecuRemote.superDebug )
			 SecuRemote.LOG("getEntry() checking for " + name + " " + phone);
		 Cursor cursor = null;
		 try {
			 // Matches phone and name on any device. Unlike getEntry(name, phone), the phone is
			 // used as given with no normalisation. All 13 columns are read, and the method
			 // returns null when nothing matches.
			 cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
			 			KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD,
			 			KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE },
			 KEY_PHONE + " = ?"+ " AND " +KEY_NAME + " = ?",
			 new String[] { String.valueOf(phone), String.valueOf(name) }, null, null, null, null);
			 
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 rec = null;
		 }else{
			 rec.setName(cursor.getString(NAME_COLUMN));
			 rec.setPhone(cursor.getString(PHONE_COLUMN));
			 rec.setId(cursor.getInt(XID_COLUMN));
			 rec.setType(cursor.getInt(TYPE_COLUMN));
			 rec.setDays(cursor.getInt(DAYS_COLUMN));
			 rec.setMm(cursor.getInt(MM_COLUMN));
			 rec.setDd(cursor.getInt(DD_COLUMN));
			 rec.setYy(cursor.getInt(YY_COLUMN));
			 rec.setDevice(cursor.getString(DEVICE_COLUMN));
			 try{
				 rec.setUUID(cursor.getString(UUID_COLUMN));
			 }catch(Exception e){
				 
			 }
			 rec.setAccessType(cursor.getInt(ACCESS_TYPE_COLUMN));
			 // Finding the column by name gives the same position 12 as OPTIONBYTE_COLUMN in this
			 // projection.
			 rec.setOptionByte(cursor.getInt(cursor.getColumnIndex(KEY_OPTION_BYTE)));
			 cursor.close();
		 }
		 
		 return rec;
	 }
	 

	 /**
	  *  look up a user by device and invitation code 
	  */
	 public UserInfo getEntry2(String updated_addr, String angular) {

		 // Applies the same 11-character normalisation as getEntry(name, phone), then matches code
		 // and the given device instead of the selected one. Returns null when absent. Access type
		 // and option byte are not read.
		 UserInfo rec = new UserInfo();

		 // normalize the code to 11 characters, padding short values with wildcards
		 if( !angular.contains("%") ) {
			 if ( 10 == angular.length() ) {
				 angular =  "1" + angular;
			} else if ( angular.length() < 11 ) {
				try {
					int count = 11 - angular.length();
					if ( count > 1 ) {
						for ( int i = 0; i < ( count - 1 ); i++ )
							angular = "%" + angular;
						angular = "1" + angular;
					}										
				} catch ( Exception e ) {}
			}  else if ( 11 != angular.length() ) {
				  angular = "1" + angular;
				  angular = angular.substring( 0,11 );
			}
		
		 }
		
		 if( SecuRemote.superDebug )
			 SecuRemote.LOG("getEntry2() checking for " + updated_addr + " " + angular);
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 						 KEY_YY, KEY_DEVICE, KEY_UUID },
		 				KEY_PHONE + " = ? AND " + KEY_DEVICE +  
		 				" = ?",
		 				new String[] { angular, String.valueOf(updated_addr) }, null, null, null, null);
		 
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG( "getEntry2() no result for " 
			+ updated_addr + " " + angular );
			 rec = null;
			 
		 } else {
		 
			 rec.setName(cursor.getString(NAME_COLUMN));
			 rec.setPhone(cursor.getString(PHONE_COLUMN));
			 rec.setId(cursor.getInt(XID_COLUMN));
			 rec.setType(cursor.getInt(TYPE_COLUMN));
			 rec.setDays(cursor.getInt(DAYS_COLUMN));
			 rec.setMm(cursor.getInt(MM_COLUMN));
			 rec.setDd(cursor.getInt(DD_COLUMN));
			 rec.setYy(cursor.getInt(YY_COLUMN));		 
			 rec.setDevice(cursor.getString(DEVICE_COLUMN));
			
			 try{
				 rec.setUUID(cursor.getString(UUID_COLUMN));
			 }catch(Exception e){
				 
			 }
			 cursor.close();
				 
		 }
		 return rec;
	}

	 public UserInfo getEntry( String phoneStr ) {

		 UserInfo rec = new UserInfo();		 
	
		 // Matches the exact phone on the selected device with no normalisation. Returns null when
		 // absent, and otherwise fills every field, including access type and option byte.
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 	KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 	KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE },
		 KEY_PHONE + " = ? AND " + KEY_DEVICE + " = ?",
		 		new String[] { String.valueOf(phoneStr), String.valueOf(SecuRemote.home_screen_device_mac) },
		 		null, null, null, null);  
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 rec = null;
			 
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG( "Error: No user record found for phone: " + phoneStr );
				 
		 } else {
			 
			 rec.setName(cursor.getString(NAME_COLUMN));
			 rec.setPhone(cursor.getString(PHONE_COLUMN));
			 rec.setId(cursor.getInt(XID_COLUMN));
			 rec.setType(cursor.getInt(TYPE_COLUMN));
			 rec.setDays(cursor.getInt(DAYS_COLUMN));
			 rec.setMm(cursor.getInt(MM_COLUMN));
			 rec.setDd(cursor.getInt(DD_COLUMN));
			 rec.setYy(cursor.getInt(YY_COLUMN));		 
			 rec.setDevice(cursor.getString(DEVICE_COLUMN));
			 try{
				 rec.setUUID(cursor.getString(UUID_COLUMN));
			 }catch(Exception e){
				 
			 }
			 rec.setAccessType(cursor.getInt(ACCESS_TYPE_COLUMN));
			 rec.setOptionByte(cursor.getInt(OPTIONBYTE_COLUMN));
			 cursor.close();
			 
		 }
		 
		 return rec;
		 
	 }
	 
  
	 /**
	  *  look up a user by device and trimmed invitation code 
	  */
	 public UserInfo getEntry2RAS(String updated_addr, String angular_value) {

		 UserInfo rec = new UserInfo();
		 // The code is trimmed but not padded, so a 10-character code is searched as it is, where
		 // getEntry2 would search for it with a leading 1.
		 String angular = angular_value.trim();
		

		 if( SecuRemote.superDebug )
			 SecuRemote.LOG("getEntry2() checking for " + updated_addr + " " + angular);
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 						 KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE},
		 				KEY_PHONE + " = ? AND " + KEY_DEVICE +  
		 				" = ?",
		 				new String[] { angular, String.valueOf(updated_addr) }, null, null, null, null);
		 
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG( "getEntry2() no result for " 
			+ updated_addr + " " + angular );
			 rec = null;
			 
		 } else {
		 
			 rec.setName(cursor.getString(NAME_COLUMN));
			 rec.setPhone(cursor.getString(PHONE_COLUMN));
			 rec.setId(cursor.getInt(XID_COLUMN));
			 rec.setType(cursor.getInt(TYPE_COLUMN));
			 rec.setDays(cursor.getInt(DAYS_COLUMN));
			 rec.setMm(cursor.getInt(MM_COLUMN));
			 rec.setDd(cursor.getInt(DD_COLUMN));
			 rec.setYy(cursor.getInt(YY_COLUMN));		 
			 rec.setDevice(cursor.getString(DEVICE_COLUMN));
			 try{
				 rec.setUUID(cursor.getString(UUID_COLUMN));
			 }catch(Exception e){
				 
			 }
			 rec.setAccessType(cursor.getInt(ACCESS_TYPE_COLUMN));
			 rec.setOptionByte(cursor.getInt(OPTIONBYTE_COLUMN));
			 cursor.close();
				 
		 }
		 
		 return rec;
	 }
	 
	 /**
	  *  get by row id 
	  * @param _rowIndex
	  * @return
	  */

	public UserInfo getEntry(long _rowIndex)  {

		 UserInfo rec = new UserInfo();		 
		 
		 // Java picks this overload for a long argument and getEntry(int) for an int, so
		 // getEntry(5) searches the id column while getEntry(5L) searches the _id row key. Throws
		 // SQLException when no row has that key.
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
		 						KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
		 					 	KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE },
		 					"_id=" + _rowIndex,
		 					null, null, null, 
				null, null);
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 throw new SQLException("No user record found for row: " + _rowIndex);
		 }

		 rec.setName(cursor.getString(NAME_COLUMN));
		 rec.setPhone(cursor.getString(PHONE_COLUMN));
		 rec.setId(cursor.getInt(XID_COLUMN));
		 rec.setType(cursor.getInt(TYPE_COLUMN));
		 rec.setDays(cursor.getInt(DAYS_COLUMN));
		 rec.setMm(cursor.getInt(MM_COLUMN));
		 rec.setDd(cursor.getInt(DD_COLUMN));
		 rec.setYy(cursor.getInt(YY_COLUMN));		 
		 rec.setDevice(cursor.getString(DEVICE_COLUMN));
		 try{
			 rec.setUUID(cursor.getString(UUID_COLUMN));
		 }catch(Exception e){
			 
		 }
		 rec.setAccessType(cursor.getInt(ACCESS_TYPE_COLUMN));
		 rec.setOptionByte(cursor.getInt(OPTIONBYTE_COLUMN));
		 try{
			 rec.setUUID(cursor.getString(UUID_COLUMN));
		 }catch(Exception e){
			 
		 }
		 cursor.close();
		 return rec;
	 }
	 
	 public int getRecordCount() {
		 // Counts rows of every device as the size of a cursor over the id column.
		 Cursor cursor = db.rawQuery("select id from mainTable", null);
		 int count = cursor.getCount();
		 cursor.close();
		 return count;
	 }
	 
	 public int getRecordCount1() {
		 // Counts rows of the selected device. A null address becomes the text null, as in the
		 // lookups.
		 Cursor cursor = db.rawQuery("select id from mainTable where device = ?",
				 new String[] { String.valueOf(SecuRemote.home_screen_device_mac) });
		 int count = cursor.getCount();
		 cursor.close();
		 return count;
	 }
	 
	 public int getRecordCount(String devname) {
		 Cursor cursor = db.rawQuery("select id from mainTable where device = ?",
				 new String[] { String.valueOf(devname) });
		 int count = cursor.getCount();
		 cursor.close();
		 return count;
	 }

	 public int getOptionByte(){		
		 int optionByte1 = 0;
		 // Reads the option byte of the row whose name equals SecuRemote.adminName on the selected
		 // device. Returns 0 when there is no such row, which is also the column default.
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
			KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
			KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE },
			KEY_NAME + " = ? AND " + KEY_DEVICE + " = ?",
			new String[] { String.valueOf(SecuRemote.adminName), String.valueOf(SecuRemote.home_screen_device_mac) },
			null, null, null, null);
		 
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 optionByte1 = 0;
		 } else {			
			 // This is always true after moveToFirst succeeds, so the first matching row's byte is
			 // returned.
			 if (cursor.getCount() > 0) {
				 optionByte1 =  cursor.getInt(OPTIONBYTE_COLUMN);
				 cursor.close();
			 }  
		 }
		 return optionByte1;
	 }
	 
	 
	 public int getDeviceOptionByte(String mac, String invitecode ) {
		 	int optionByte1 = 0;
			 // Filters on the code alone, across all devices. The first row returned supplies the
			 // byte, or 0 when there is none.
			 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
				KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
				KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE },
					KEY_PHONE +" = ?",
				new String[] { String.valueOf(invitecode) }, null, null, null, null);
			 
			 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
				 cursor.close();
				 optionByte1 = 0;
			 } else {			
				 if (cursor.getCount() > 0) {
					 optionByte1 =  cursor.getInt(OPTIONBYTE_COLUMN);
					 cursor.close();
				 }  
			 }
			 return optionByte1;
		 
	 }

	 
	 /*
	  * update 
	  */
	 public int updateEntry(UserInfo rec) {

		 // Rewrites every column except _id on rows matching the id and device taken from rec, and
		 // returns how many changed. That is 0 when no row has the pair, and -1 for a null rec
		 // after a toast. insertEntry relies on this after copying the stored id into rec.
		 if (rec == null) {
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG( "ERROR: MyDBAdapter::updateEntry() with null UserInfo record" );
			 Toast.makeText(context, "Error" + " updating entry", Toast.LENGTH_SHORT).show();
			 return -1;
		 }
			
		 // The id is concatenated as text and the device is bound. Because rec supplies both the
		 // filter and the new values, this call cannot move a row to another id or device.
		 String where = KEY_XID + "=" + rec.getId() + " AND " + KEY_DEVICE + " = ?";
		 
		 ContentValues initialValues = new ContentValues();
		 initialValues.put(KEY_NAME, rec.getName());
		 initialValues.put(KEY_PHONE, rec.getPhone());
		 initialValues.put(KEY_XID, rec.getId());
		 initialValues.put(KEY_TYPE, rec.getType());
		 initialValues.put(KEY_DAYS, rec.getDays());
		 initialValues.put(KEY_MM, rec.getMm());
		 initialValues.put(KEY_DD, rec.getDd());
		 initialValues.put(KEY_YY, rec.getYy());
		 initialValues.put(KEY_DEVICE, rec.getDevice());
		 initialValues.put(KEY_UUID, rec.getUUID());
		 initialValues.put(KEY_ACCESS_TYPE, rec.getAccessType());
		 initialValues.put(KEY_OPTION_BYTE, rec.getOptionByte());
		 
		 return db.update(DATABASE_TABLE, initialValues, where,
				 new String[] { String.valueOf(rec.getDevice()) });

	 }
	 
	 
	 /*
	  * update 
	  */
	 public int updateBLEUserData(UserInfo rec) {

		 // Does the same full rewrite keyed on phone and device from rec. A database exception is
		 // logged under superDebug and gives -1, which differs from 0 for no matching row.
		 if (rec == null) {
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG( "ERROR: MyDBAdapter::updateEntry() with null UserInfo record" );
			 Toast.makeText(context, "Error" + " updating entry", Toast.LENGTH_SHORT).show();
			 return -1;
		 }
			
		 String where = KEY_PHONE + "=?" +" AND " + KEY_DEVICE + " = ?";
		 
		 ContentValues initialValues = new ContentValues();
		 initialValues.put(KEY_NAME, rec.getName());
		 initialValues.put(KEY_PHONE, rec.getPhone());
		 initialValues.put(KEY_XID, rec.getId());
		 initialValues.put(KEY_TYPE, rec.getType());
		 initialValues.put(KEY_DAYS, rec.getDays());
		 initialValues.put(KEY_MM, rec.getMm());
		 initialValues.put(KEY_DD, rec.getDd());
		 initialValues.put(KEY_YY, rec.getYy());
		 initialValues.put(KEY_DEVICE, rec.getDevice());
		 initialValues.put(KEY_UUID, rec.getUUID());
		 initialValues.put(KEY_ACCESS_TYPE, rec.getAccessType());
		 initialValues.put(KEY_OPTION_BYTE, rec.getOptionByte());
		 
		 int x = -1;
			

	    	try {
	    		x = db.update(DATABASE_TABLE, initialValues, where,
	    				new String[] { String.valueOf(rec.getPhone()), String.valueOf(rec.getDevice()) });
						 
	    	} catch (Exception e) {
	    			if( SecuRemote.superDebug )
	    				SecuRemote.LOG("insertEntry(): " + e.getMessage());
	    				
	    		}
	    		
			  
		 return x;

	 }
	 public long updateEntryforGurdian(UserInfo rec) {

		 long x = -1;
		 // Matches on phone alone, so every row holding that code on any device gets all values
		 // from rec, including rec's device. Returns the count changed, or -1 on a null rec or an
		 // exception.
		 if (rec == null) {
			 if( SecuRemote.superDebug )
				 SecuRemote.LOG( "ERROR: MyDBAdapter::updateEntry() with null UserInfo record" );
			 Toast.makeText(context, "Error" + " updating entry", Toast.LENGTH_SHORT).show();
			 return -1;
		 }
			
		 String where = KEY_PHONE + " = ?";
		 
		 ContentValues initialValues = new ContentValues();
		 initialValues.put(KEY_NAME, rec.getName());
		 initialValues.put(KEY_PHONE, rec.getPhone());
		 initialValues.put(KEY_XID, rec.getId());
		 initialValues.put(KEY_TYPE, rec.getType());
		 initialValues.put(KEY_DAYS, rec.getDays());
		 initialValues.put(KEY_MM, rec.getMm());
		 initialValues.put(KEY_DD, rec.getDd());
		 initialValues.put(KEY_YY, rec.getYy());
		 initialValues.put(KEY_DEVICE, rec.getDevice());
		 initialValues.put(KEY_UUID, rec.getUUID());
		 initialValues.put(KEY_ACCESS_TYPE, rec.getAccessType());
		 initialValues.put(KEY_OPTION_BYTE, rec.getOptionByte());
		 
	    	try {
	    		x = db.update(DATABASE_TABLE, initialValues, where,
	    				new String[] { String.valueOf(rec.getPhone()) });
						 // Logged without checking superDebug.
						 SecuRemote.LOG("X== "+x);
	    	} catch (Exception e) {
	    			if( SecuRemote.superDebug )
	    				SecuRemote.LOG("insertEntry(): " + e.getMessage());
	    				
	    		}
	    		
			  
		 return x;

	 }
	 
	 
	 /*
	  *  update
	  */
	public int updateEntry( String phoneStr, UserInfo rec ) {
			 
			// normalize the phone value to 11 characters, padding short values with wildcards
			if( !phoneStr.contains("%") ) {
				// phoneStr goes through the same rules as getEntry(name, phone) and is used only
				// to find rows. The stored phone becomes rec.getPhone(), so this can give matched
				// rows a new code.
				if ( 10 == phoneStr.length() ) {
					phoneStr = "1" + phoneStr;
				} else if ( phoneStr.length() < 11 ) {
					try {
						int count = 11 - phoneStr.length();
						if ( count > 1 ) {
							for ( int i = 0; i < ( count - 1 ); i++ )
								phoneStr = "%" + phoneStr;
							phoneStr = "1" + phoneStr;
						}										
					} catch ( Exception e ) {}
				}  else if ( 11 != phoneStr.length() ) {
					phoneStr =  "1" + phoneStr;
					phoneStr = phoneStr.substring( 0,11 );
				}
			
			 }
			 
		 // Rows of every device that hold this code are updated.
		 String where = KEY_PHONE + " = ?";
		 // Access type and option byte are not written, so matched rows keep their stored values
		 // in those columns. Returns the number of rows changed.
		 ContentValues updatedValues = new ContentValues();
		 updatedValues.put(KEY_NAME, rec.getName());
		 updatedValues.put(KEY_PHONE, rec.getPhone());
		 updatedValues.put(KEY_XID, rec.getId());
		 updatedValues.put(KEY_TYPE, rec.getType());
		 updatedValues.put(KEY_DAYS, rec.getDays());
		 updatedValues.put(KEY_MM, rec.getMm());
		 updatedValues.put(KEY_DD, rec.getDd());
		 updatedValues.put(KEY_YY, rec.getYy());
		 updatedValues.put(KEY_DEVICE, rec.getDevice());
		 updatedValues.put(KEY_UUID, rec.getUUID());
		 return db.update(DATABASE_TABLE, updatedValues, where, new String[] { phoneStr });
	 }
	 
	 public boolean isInviteExits(final String icode) {
		    
		    // Checks for the code across all devices by cursor size.
		    Cursor c = db.rawQuery("SELECT name FROM " + DATABASE_TABLE + " where phone = ?",
		    		new String[] { String.valueOf(icode) });
		    boolean exists = (c.getCount() > 0); //true if count > 0
		    c.close();
		    return exists;
		    
		  }
	 
	 
	 public boolean isUsernNameExists(final String userName){
		 // Compares the name case-insensitively through COLLATE NOCASE on the selected device, so
		 // Admin and ADMIN collide. It opens SecuRemote.dbAdapter first and closes it on each
		 // branch, leaving that shared adapter closed, so later calls on it need open() again.
		 boolean isUounExists = false;
		 SecuRemote.dbAdapter.open();
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
					KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
					 KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE},
				KEY_NAME + " = ? COLLATE NOCASE AND " + KEY_DEVICE +  
				" = ?",
				new String[]{userName, String.valueOf(SecuRemote.home_screen_device_mac)},
				null, null, null, null);
		 
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 SecuRemote.dbAdapter.close();
			 isUounExists = false;
		 }else{
			 if(cursor.getCount() > 0){
			 cursor.close();
			 SecuRemote.dbAdapter.close();
			 isUounExists = true;
			 }else{
				 isUounExists = false;	
				 SecuRemote.dbAdapter.close();
			 }
		 }
		return isUounExists;
	 }
	 
	 public boolean isglobleEnable(String admin){
		 boolean isUounExists = false;
		 // Finds the row named admin, case-insensitively, on the selected device and tests one bit
		 // of its option byte. Returns false when there is no such row.
		 Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_PHONE,
					KEY_XID, KEY_TYPE, KEY_DAYS, KEY_MM, KEY_DD, 
					 KEY_YY, KEY_DEVICE, KEY_UUID,KEY_ACCESS_TYPE,KEY_OPTION_BYTE},
				KEY_NAME + " = ? COLLATE NOCASE AND " + KEY_DEVICE +  
				" = ?",
				new String[]{admin, String.valueOf(SecuRemote.home_screen_device_mac)},
				null, null, null, null);
		 
		 if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			 cursor.close();
			 
			
		 }else{
			 if(cursor.getCount() > 0){
				
				int optionByte =  cursor.getInt(cursor.getColumnIndex(KEY_OPTION_BYTE));
				cursor.close();
				int j1 = optionByte;
				// pad the option byte to 8 binary digits; the third digit is the global flag
				String   binary1 = Integer.toBinaryString( j1 );
				// toBinaryString drops leading zeros, so shorter strings are left-padded to eight
				// digits. For values 0 to 255, index 2 is the 32 bit: 32 gives 00100000 and true,
				// 5 gives 00000101 and false, and 224 gives 11100000 and true. Values above 255
				// are not padded, so index 2 then falls on a higher bit.
				int c = binary1.length();
				for(int i=c;i<8;i++){
                	binary1 = "0"+binary1;
                }
                SecuRemote.LOG("binary is :"+binary1);
                String  global = binary1.substring(2, 3);
                if(global.equalsIgnoreCase("1"))
                	isUounExists = true;
                else
                	isUounExists = false;
			 }
		 }
		return isUounExists;
	 }
	 /**
	  * Returns every row of one device ordered by name, as new UserInfo objects, or an empty list
	  * when there are none. Columns are found by name, so the positional constants play no part.
	  * Access type is not read.
	  */
	 public ArrayList<UserInfo> getDeviceUsers(String selected_addr){
		 UserInfo ui;
		 ArrayList<UserInfo> userInfo = new ArrayList<UserInfo>();
		 
		 Cursor cursor = db.query(DATABASE_TABLE, null, "device=?",
				 new String[] { String.valueOf(selected_addr) }, null, null,KEY_NAME);
		 SecuRemote.LOG("Cursor for user count "+ cursor.getCount());
		 if(cursor!=null && cursor.getCount()>0){
			 cursor.moveToFirst();
			 int count = cursor.getCount();
			 for(int i=0; i<count; i++){
				 ui = new UserInfo();
				 ui.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
				 ui.setPhone(cursor.getString(cursor.getColumnIndex(KEY_PHONE)));
				 ui.setId(cursor.getInt(cursor.getColumnIndex(KEY_XID)));
				 ui.setType(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
				 ui.setDays(cursor.getInt(cursor.getColumnIndex(KEY_DAYS)));
				 ui.setMm(cursor.getInt(cursor.getColumnIndex(KEY_MM)));
				 ui.setDd(cursor.getInt(cursor.getColumnIndex(KEY_DD)));
				 ui.setYy(cursor.getInt(cursor.getColumnIndex(KEY_YY)));
				 ui.setDevice(cursor.getString(cursor.getColumnIndex(KEY_DEVICE)));
				 ui.setUUID(cursor.getString(cursor.getColumnIndex(KEY_UUID)));
				 ui.setOptionByte(cursor.getInt(cursor.getColumnIndex(KEY_OPTION_BYTE)));
				 // contains uses UserInfo.equals, so a row is skipped only when an equal object
				 // was already added.
				 if(!userInfo.contains(ui)){
					 userInfo.add(ui);
				 }
				 cursor.moveToNext();
			 }
		 }
		 if (cursor != null) {
			 cursor.close();
		 }
		 return userInfo;
	 }
	 
	 public int getUserDatabseRevisionCount(String deaddr){
		 Cursor cursor = db.query(DATABASE_TABLE, null, "device=?",
				 new String[] { String.valueOf(deaddr) }, null, null,null);
			// Returns the number of rows stored for the device, or -1 instead of 0 when it has
			// none.
			int  cuserDBRevision = -1;
			 if(cursor!=null && cursor.getCount()>0){
				 cursor.moveToFirst();
				 int userrevision = cursor.getCount();
				 cuserDBRevision = userrevision;
			 }
			 if (cursor != null) {
				 cursor.close();
			 }
			return cuserDBRevision;
	 }
	 
public String getNewUserName(String selected_addr){
	 // Picks the next free key fob label for a device from rows whose name starts with KeyFob. The
	 // LIKE match is case-insensitive for ASCII in SQLite.
	 Cursor cursor = db.query(DATABASE_TABLE, null, "device=?"+" AND "+KEY_NAME+" like'KeyFob%'",
			 new String[] { String.valueOf(selected_addr) }, null, null,null);
		int no = 0;
		int j = 0;
		
		 Log.e("getNewUserName", "getNewUserName cursor count = "+cursor.getCount());
		 if(cursor!=null && cursor.getCount()>0){
			 cursor.moveToFirst();
			 int count = cursor.getCount();
			 for(int i=0;i<count;i++){
				 String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
				 Log.e("Keyfob name", "keyFob name = "+name);
				 // Spaces are removed and the text after KeyFob, in any case, is parsed. KeyFob 3
				 // becomes KeyFob3, splits into an empty part and 3, and yields 3. A suffix that
				 // is not a whole number makes parseInt throw NumberFormatException.
				 name = name.replace(" ", "");
				 String[] namearray = name.split("(?i)KeyFob");
				 name = namearray[1];
				 if(!name.equalsIgnoreCase(""))
					 no = Integer.parseInt(name);
				 
				 if(no>j)
					 j = no;
				 
				 Log.e("Keyfob no", "keyfob no = "+j);
				 cursor.moveToNext();
			 }
		 }
		 if (cursor != null) {
			 cursor.close();
		 }
		 // The result is one above the largest number seen, so KeyFob 1 and KeyFob 3 give KeyFob
		 // 4. A device with no such names gives KeyFob 1, and gaps below the maximum are not
		 // refilled.
		 j++;
		 Log.e("Keyfob final no", "keyfob final no = "+j);
		return"KeyFob "+String.valueOf(j);
}

public boolean checkUserInviteCodeInDB(String invitecode, String deviceMacAddress) {
	
	// True when at least one row has both the code and the given device.
	boolean isRecordExits = true;
	Cursor cursor = db.query(true, DATABASE_TABLE, null,
 				KEY_PHONE + " =?" + " AND " + KEY_DEVICE + " =?", 
 				new String[] { String.valueOf(invitecode), String.valueOf(deviceMacAddress) },
 				null, null, null, null);
	 			
	 			if(cursor != null && cursor.getCount() > 0) {
	 				isRecordExits = true;
	 				cursor.close();
	 			}
	 			else {
	 				isRecordExits = false;
	 				if(cursor != null) {
	 				cursor.close();
	 				}
	 			}
	return isRecordExits;
}

public int updateAdminOptionByte(UserInfo user){
	 ContentValues newdata = new ContentValues();
	 newdata.put(KEY_OPTION_BYTE,user.getOptionByte());
	 // Writes only the option byte, on rows whose name is exactly ADMIN on the selected device.
	 // The quoted literal is compared case-sensitively, unlike the NOCASE lookup in
	 // isglobleEnable. The row count from update is discarded, and 0 is returned either way.
	 db.update(DATABASE_TABLE, newdata, KEY_NAME +" = " +"'"+"ADMIN"+"'"+" AND " + KEY_DEVICE + " =?",
			 new String[] { String.valueOf(SecuRemote.home_screen_device_mac) });
	return 0;
 }

public UserInfo getAdminUser(String nameadmin,
		String selected_addr) {
	 // Selects all columns with a null projection, so positions follow table order, which
	 // DATABASE_CREATE and the upgrade both keep equal to the constants. Unlike most lookups, it
	 // returns an empty UserInfo rather than null when no row matches.
	 Cursor cursor = db.query(DATABASE_TABLE, null, "name=?"+" AND device=?",
			 new String[] { String.valueOf(nameadmin), String.valueOf(selected_addr) }, null, null,null);
	 UserInfo rec = new UserInfo();
	 if(cursor!=null && cursor.getCount()>0){
		 cursor.moveToFirst();
		 rec.setName(cursor.getString(NAME_COLUMN));
		 rec.setPhone(cursor.getString(PHONE_COLUMN));
		 rec.setId(cursor.getInt(XID_COLUMN));
		 rec.setType(cursor.getInt(TYPE_COLUMN));
		 rec.setDays(cursor.getInt(DAYS_COLUMN));
		 rec.setMm(cursor.getInt(MM_COLUMN));
		 rec.setDd(cursor.getInt(DD_COLUMN));
		 rec.setYy(cursor.getInt(YY_COLUMN));
		 rec.setDevice(cursor.getString(DEVICE_COLUMN));
		 try{
			 rec.setUUID(cursor.getString(UUID_COLUMN));
		 }catch(Exception e){
			 
		 }
		 rec.setAccessType(cursor.getInt(ACCESS_TYPE_COLUMN));
		 rec.setOptionByte(cursor.getInt(OPTIONBYTE_COLUMN));
	 }
	 if (cursor != null) {
		 cursor.close();
	 }
	return rec;
	
}

//*****************************************
//*	    Database Helper Class
//*****************************************	 
private static class myDbHelper extends SQLiteOpenHelper{
	 /**
	  * Passes name, factory and version straight through. A null factory means the default cursor
	  * is used.
	  */
	 public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		 super(context, name, factory, version);
	 }
	 
	@Override
	public void onCreate(SQLiteDatabase _db) {
		 // Runs only when the database file does not exist yet and builds the 13-column table
		 // directly, so a fresh install never goes through onUpgrade.
		 _db.execSQL(DATABASE_CREATE);
	 }
	 
	 @Override
	 public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
		 if (_newVersion > _oldVersion) {
			 // An upgrade from version 8 or older adds both columns. Existing rows get 0 in both
			 // new columns. If the first ALTER throws, the second is skipped and the message is
			 // logged.
			 switch(Math.min(_oldVersion, 8)){
				 
				 // Math.min caps the old version at 8, and only the value 8 has a case. With
				 // DATABASE_VERSION at 9, that means an upgrade from 8; smaller old versions match
				 // no case and change nothing.
				 case 8:
				
				 String ALTER_TBL = "ALTER TABLE mainTable ADD COLUMN accesstype INTEGER DEFAULT 0";
				 String ALTER_TBL1 = "ALTER TABLE mainTable ADD COLUMN optionbyte INTEGER DEFAULT 0";
				 try{
					 // accesstype is added before optionbyte, which puts them at positions 11 and
					 // 12 to match the constants.
					 _db.execSQL(ALTER_TBL);
					 _db.execSQL(ALTER_TBL1);
				 }catch(Exception e){
					 SecuRemote.LOG(e.getMessage());
				 }break;
				 
			 }
		 }
	}
	
 }
	 
}
