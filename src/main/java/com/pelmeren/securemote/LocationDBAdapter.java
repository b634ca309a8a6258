/*
 * Stores one SQLite row per tracked device, keyed by device name, holding its coordinates, MAC
 * address and a set of string flags ("true"/"false" and similar), and reads them back as single
 * values, Location objects or Hashtables. Every instance and static method shares one static
 * SQLiteDatabase handle, db1: open() assigns it and close() closes it, so any insert, update or
 * lookup that does not open the database itself needs open() called first. Most read methods call
 * open() and close() on LocationService.locationAdapter themselves, which closes that same shared
 * handle, so a caller that writes after one of those reads must open again.
 */
package com.pelmeren.securemote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import java.util.Hashtable;

public class LocationDBAdapter {

	public static String TAG = SecuRemote.TAG;

	/**
	 * Column positions in locationTable in the order DATABASE_CREATE declares them, with _id at 0;
	 * onUpgrade appends isAlert and then feature, so 10 and 11 also hold for upgraded tables.
	 */
	public static final int GW_FEATURE = 11;
	public static final int GW_DISABLE_ALERT = 10;
	public static final int GW_PROXIMITY_ACTION = 9;
	public static final int GW_PROXIMITY_COLUMN = 8;
	public static final int GW_PAIRED_COLUMN = 7;
	public static final int NOTIFY_COLUMN = 6;
	public static final int INRANGE_COLUMN = 5;
	public static final int LONGITUDE_COLUMN = 4;
	public static final int LATITUDE_COLUMN = 3;
	public static final int MAC_COLUMN = 2;
	public static final int NAME_COLUMN = 1;
	public static boolean ispending_inst = false;
	public static final String KEY_ID = "_id";
	public static final String KEY_ADDR = "mac";
	public static final String KEY_DEVICE_NAME = "name";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_INRANGE = "inRange";
	public static final String KEY_NOTIFY = "notify";
	public static final String KEY_GW_PAIRED = "gwPaired";
	public static final String KEY_PROXIMITY = "proximity";
	public static final String KEY_ACTION = "action";
	public static final String KEY_GW_FEATURE = "feature";
	public static final String KEY_ALERT_STATUS = "isAlert";

	/**
	 * Declared "string" columns get NUMERIC affinity in SQLite, so "true"/"false" stay text, while
	 * latitude and longitude are REAL, which is why getLocation can read them with getDouble even
	 * though insertLocation passes strings.
	 */
	private static final String DATABASE_CREATE = "create table locationTable (_id integer primary key autoincrement, name string not null, mac string not null, latitude real not null, longitude real not null, inRange string not null, notify string not null, gwPaired string not null, proximity string not null, action string not null, isAlert string, feature string)";
	private static final String DATABASE_NAME = "location.db";
	private static final String DATABASE_TABLE = "locationTable";
	/**
	 * Raising this number makes the helper call onUpgrade with the stored version as oldVersion on
	 * the next getWritableDatabase().
	 */
	private static final int DATABASE_VERSION = 22;

	/**
	 * Static, so the handle opened by the latest open() call on any instance is the one every
	 * method, static or not, reads and writes.
	 */
	private static SQLiteDatabase db1;

	private final Context context;
	private DbHelper db1Helper;

	public static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when location.db does not exist yet and creates all twelve columns at
			// once, so a fresh install never passes through onUpgrade.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			if (newVersion > oldVersion) {
				// Math.min collapses any stored version above 21 to 21, but a lower version passes
				// through unchanged: upgrading from 21 gives min(21, 21) = 21 and adds both
				// columns, while a stored version of 20 gives 20 and takes the default branch,
				// leaving the table as it is.
				switch (Math.min(oldVersion, 21)) {
				case 21:
					String ALTER_TBL = "ALTER TABLE " + DATABASE_TABLE
							+ " ADD COLUMN " + KEY_ALERT_STATUS
							+ " STRING DEFAULT true";
					String ALTER_TBL1 = "ALTER TABLE " + DATABASE_TABLE
							+ " ADD COLUMN " + KEY_GW_FEATURE
							+ " STRING DEFAULT true";
					// Both ALTERs share one try, so if the first throws (for example because
					// isAlert already exists) the second is skipped; the error is only logged,
					// onUpgrade returns normally and the helper records the new version.
					try {
						db.execSQL(ALTER_TBL);
						db.execSQL(ALTER_TBL1);
					} catch (Exception e) {
						SecuRemote.LOG(e.getMessage());
					}
					break;
				default:
					break;
				}

			}

		}
	}

	/**
	 * Only builds the helper; the database file is created or upgraded later, on the first open().
	 */
	public LocationDBAdapter(Context context) {
		this.context = context;
		db1Helper = new DbHelper(this.context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * getWritableDatabase() triggers onCreate or onUpgrade on first use; the method returns this
	 * so calls can be chained, e.g. adapter.open().insertLocation(...).
	 */
	public LocationDBAdapter open() throws SQLException {
		db1 = db1Helper.getWritableDatabase();
		if (db1 == null) {
			Toast.makeText(context, "LocationDBAdapter.open(): null", Toast.LENGTH_SHORT).show();
		}
		return this;
	}

	/**
	 * Closes the shared static handle, so static helpers called afterwards through any instance
	 * fail until open() runs again.
	 */
	public void close() {
		db1.close();
	}

	/**
	 * Adds a row with the initial flags (in range, not notified, not paired, proximity on, alert
	 * on, feature "nouse") and returns the new row id, or -1 if SQLite rejects the insert; nothing
	 * prevents a second row with the same name, and every name-keyed update then changes all of
	 * them.
	 */
	public long insertLocation(String lat, String longt, String devName,
			String mac) {
		ContentValues cv = new ContentValues();

		cv.put(KEY_DEVICE_NAME, devName);
		cv.put(KEY_ADDR, mac);
		cv.put(KEY_LATITUDE, lat);
		cv.put(KEY_LONGITUDE, longt);
		cv.put(KEY_INRANGE, "true");
		cv.put(KEY_NOTIFY, "false");
		cv.put(KEY_GW_PAIRED, "false");
		cv.put(KEY_PROXIMITY, "true");
		cv.put(KEY_ACTION, "com.pelmeren.securemote");
		cv.put(KEY_ALERT_STATUS, "true");
		cv.put(KEY_GW_FEATURE, "nouse");
		return db1.insert(DATABASE_TABLE, null, cv);

	}

	/**
	 * Returns the action of the first row whose name matches, or null when none does; it does not
	 * open the database, so db1 must already be open.
	 */
	public static String getAction(String devName) {
		String Action = null;
		String selectQuery = "SELECT * FROM " + DATABASE_TABLE
				+ " where name = ?";
		Cursor cursor = db1.rawQuery(selectQuery,
				new String[] { String.valueOf(devName) });

		int count = cursor.getCount();

		if (count > 0 && cursor.moveToFirst()) {
			Action = cursor.getString(cursor.getColumnIndex(KEY_ACTION));

		}
		cursor.close();
		return Action;
	}

	/**
	 * Returns the number of rows changed, so 0 means no device has that name.
	 */
	public static int updateAction(String devName, String Action) {
		String where = KEY_DEVICE_NAME + " = ?";
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ACTION, Action);
		int count = db1.update(DATABASE_TABLE, contentValues, where,
				new String[] { String.valueOf(devName) });
		return count;
	}

	/**
	 * Writes the in-range and notify flags together for every row with this name and returns how
	 * many rows changed.
	 */
	public int setNotified(String devName, String Inrange, String notify) {
		String where = KEY_DEVICE_NAME + " = ?";

		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_INRANGE, Inrange);
		contentValues.put(KEY_NOTIFY, notify);

		int count = db1.update(DATABASE_TABLE, contentValues, where,
				new String[] { String.valueOf(devName) });

		return count;
	}

	/**
	 * Resets a device to the same defaults insertLocation uses while leaving mac and gwPaired
	 * untouched; a return of 0 means no row matched and nothing was stored.
	 */
	public int updateLocation(String lat, String longt, String devName) {
		String where = KEY_DEVICE_NAME + " = ?";
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_LATITUDE, lat);
		contentValues.put(KEY_LONGITUDE, longt);
		contentValues.put(KEY_INRANGE, "true");
		contentValues.put(KEY_NOTIFY, "false");
		contentValues.put(KEY_PROXIMITY, "true");
		contentValues.put(KEY_ACTION, "com.pelmeren.securemote");
		contentValues.put(KEY_ALERT_STATUS, "true");
		contentValues.put(KEY_GW_FEATURE, "nouse");

		int count = db1.update(DATABASE_TABLE, contentValues, where,
				new String[] { String.valueOf(devName) });
		return count;

	}

	/**
	 * getDevices matches gwPaired against the exact text 'true', so a flag written in another
	 * case, such as "True", keeps the device out of that list.
	 */
	public int setGWPaired(String devName, String flag) {
		String where = KEY_DEVICE_NAME + " = ?";
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_GW_PAIRED, flag);

		int count = db1.update(DATABASE_TABLE, contentValues, where,
				new String[] { String.valueOf(devName) });
		return count;

	}
	/**
	 * The null where clause writes the feature flag to every row, so it acts as one setting shared
	 * by all devices.
	 */
	public int setLocationOnOff(String flag) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_GW_FEATURE, flag);

		int count = db1.update(DATABASE_TABLE, contentValues, null, null);
		return count;
		
	}

	/**
	 * Maps each device name to "latitude$longitude$inRange$notify", e.g. "12.5$77.6$true$false";
	 * if two rows share a name, the later row replaces the earlier entry. An exception is only
	 * logged, skips the close calls and returns whatever entries were added so far.
	 */
	public Hashtable<String, String> getDevicesList() {
		Hashtable<String, String> locationhash = new Hashtable<String, String>();

		try {
			LocationService.locationAdapter.open();
			String selectQuery = "SELECT * FROM " + DATABASE_TABLE;
			Cursor cursor = db1.rawQuery(selectQuery, null);

			int count = cursor.getCount();

			if (count > 0 && cursor.moveToFirst()) {
				do {

					String devName = cursor.getString(cursor
							.getColumnIndex(KEY_DEVICE_NAME));
					String latitude = cursor.getString(cursor
							.getColumnIndex(KEY_LATITUDE));
					String longitude = cursor.getString(cursor
							.getColumnIndex(KEY_LONGITUDE));
					String inrange = cursor.getString(cursor
							.getColumnIndex(KEY_INRANGE));
					String notify = cursor.getString(cursor
							.getColumnIndex(KEY_NOTIFY));

					latitude += "$";
					latitude += longitude;
					latitude += "$";
					latitude += inrange;
					latitude += "$";
					latitude += notify;

					latitude.toString();
					// Add latitude, longitude, in-range and notify flags under the device name
					locationhash.put(devName, latitude);

				} while (cursor.moveToNext());
			}
			cursor.close();
			LocationService.locationAdapter.close();
		} catch (NullPointerException e) {
			SecuRemote.LOG("Null pointer exception in getdevice");
		} catch (Exception e) {
			SecuRemote.LOG("General exception found");
		}

		return locationhash;

	}

	/**
	 * Unlike getDevicesList, it opens the database only when db1 is missing or closed, yet still
	 * closes it at the end, so a caller that had it open finds it closed afterwards.
	 */
	public Hashtable<String, String> getDevices() {
		Hashtable<String, String> locationhash = new Hashtable<String, String>();

		try {
			if (db1 == null || !db1.isOpen()) {
				LocationService.locationAdapter.open();
			}

			String selectQuery = "SELECT * FROM " + DATABASE_TABLE
					+ " where gwPaired = 'true'";
			Cursor cursor = db1.rawQuery(selectQuery, null);

			int count = cursor.getCount();

			if (count > 0 && cursor.moveToFirst()) {
				do {

					String devName = cursor.getString(cursor
							.getColumnIndex(KEY_DEVICE_NAME));
					String latitude = cursor.getString(cursor
							.getColumnIndex(KEY_LATITUDE));
					String longitude = cursor.getString(cursor
							.getColumnIndex(KEY_LONGITUDE));
					String inrange = cursor.getString(cursor
							.getColumnIndex(KEY_INRANGE));
					String notify = cursor.getString(cursor
							.getColumnIndex(KEY_NOTIFY));

					latitude += "$";
					latitude += longitude;
					latitude += "$";
					latitude += inrange;
					latitude += "$";
					latitude += notify;

					latitude.toString();
					// Add latitude, longitude, in-range and notify flags under the device name
					locationhash.put(devName, latitude);

				} while (cursor.moveToNext());
			}
			cursor.close();
			// The isOpen() check avoids calling close() on a handle that is already closed.
			if (db1.isOpen()) {
				LocationService.locationAdapter.close();
			}
		} catch (NullPointerException e) {
			SecuRemote.LOG("Null pointer exception in getdevice");
		} catch (Exception e) {
			SecuRemote.LOG("General exception found");
		}

		return locationhash;

	}
	/**
	 * Maps each device name to the raw feature column, e.g. "nouse" after insertLocation or
	 * whatever setLocationOnOff last wrote.
	 */
	public Hashtable<String, String> getDevicesForLocation() {
		Hashtable<String, String> locationhash = new Hashtable<String, String>();

		try {
			LocationService.locationAdapter.open();
			String selectQuery = "SELECT * FROM " + DATABASE_TABLE;
			Cursor cursor = db1.rawQuery(selectQuery, null);

			int count = cursor.getCount();

			if (count > 0 && cursor.moveToFirst()) {
				do {

					String devName = cursor.getString(cursor
							.getColumnIndex(KEY_DEVICE_NAME));
					String latitude = cursor.getString(cursor
							.getColumnIndex(KEY_GW_FEATURE));
					Log.e("Location is  ", " " + latitude);
					
					locationhash.put(devName, latitude);

				} while (cursor.moveToNext());
			}
			cursor.close();
			LocationService.locationAdapter.close();
		} catch (NullPointerException e) {
			SecuRemote.LOG("Null pointer exception in getdevice");
		} catch (Exception e) {
			SecuRemote.LOG("General exception found");
		}

		return locationhash;

	}

	/**
	 * The argument is trimmed before matching, so " Tag1 " deletes rows named "Tag1"; returns the
	 * number of rows deleted and needs db1 already open.
	 */
	public int delete_device(String deviceInfo) {

		String where = KEY_DEVICE_NAME + " = ?";
		int count = db1.delete(DATABASE_TABLE, where,
				new String[] { deviceInfo.trim() });
		return count;

	}

	/**
	 * Returns true if any row with this name has inRange equal to "true" after trimming, ignoring
	 * case; no matching row, or any error, yields false.
	 */
	public boolean isDeviceInrange(String deviceInfo) {
		String inrange;

		boolean devicestate = false;

		try {
			LocationService.locationAdapter.open();
			String selectQuery = "SELECT " + KEY_INRANGE + " FROM "
					+ DATABASE_TABLE + " where " + KEY_DEVICE_NAME + " = ?";
			Cursor cursor = db1.rawQuery(selectQuery,
					new String[] { String.valueOf(deviceInfo) });

			try {
				if (cursor != null && cursor.moveToFirst()) {

					do // we'll probably only be concerned with the first
					{
						int columnIndex = cursor.getColumnIndex(KEY_INRANGE);

						inrange = cursor.getString(columnIndex).trim();

						if (inrange.equalsIgnoreCase("true")) {
							devicestate = true;
						}
					} while (cursor.moveToNext());
				}

				cursor.close();
				LocationService.locationAdapter.close();
			} catch (Exception e) {
				e.getMessage();
			}
		} catch (SQLException e) {
			SecuRemote.LOG("SQLException e" + e.getMessage());
		} catch (Exception es) {
			SecuRemote.LOG("exception es" + es.getMessage());
		}

		SecuRemote.LOG("Device notification Flag is " + devicestate);
		return devicestate;

	}

	/**
	 * Returns the MAC of the first matching row, or the empty string when none matches or the
	 * query throws; db1 must already be open.
	 */
	public String get_mac_addr(String deviceInfo) {

		String Address = "";
		try {
			String selectQuery = "SELECT mac FROM " + DATABASE_TABLE
					+ " WHERE name = ?";
			Cursor cursor = db1.rawQuery(selectQuery,
					new String[] { String.valueOf(deviceInfo) });
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				Address = cursor.getString(cursor.getColumnIndex(KEY_ADDR));
			}
			cursor.close();
		} catch (Exception e) {
			SecuRemote.LOG("Error in get mac address..");
		}
		return Address;
	}

	/**
	 * Returns the gwPaired text of the last matching row exactly as stored, or "false" when no row
	 * matches; open() and rawQuery sit outside the try, so their exceptions reach the caller.
	 */
	public static String deviceState(String deviceInfo) {
		String GwPaired = "false";
		LocationService.locationAdapter.open();
		String selectQuery1 = "SELECT " + KEY_GW_PAIRED + " FROM "
				+ DATABASE_TABLE + " where " + KEY_DEVICE_NAME + " = ?";
		Cursor cursor1 = db1.rawQuery(selectQuery1,
				new String[] { String.valueOf(deviceInfo) });

		try {
			if (cursor1 != null && cursor1.moveToFirst()) {

				do { // we'll probably only be concerned with the first
					int columnIndex = cursor1.getColumnIndex(KEY_GW_PAIRED);

					GwPaired = cursor1.getString(columnIndex);
					GwPaired.trim();
				} while (cursor1.moveToNext());
			}
			cursor1.close();

		} catch (Exception e) {
			e.getMessage();
		}

		LocationService.locationAdapter.close();
		return GwPaired;
	}
	
		/**
		 * Same pattern as deviceState for the alert column, with a finally block that closes the
		 * cursor even when reading a row throws.
		 */
		public static String isAlertEnable(String deviceInfo) {
		String isAlert = "false";
		LocationService.locationAdapter.open();
		String selectQuery1 = "SELECT " + KEY_ALERT_STATUS + " FROM "
				+ DATABASE_TABLE + " where " + KEY_DEVICE_NAME + " = ?";
		Cursor cursor1 = db1.rawQuery(selectQuery1,
				new String[] { String.valueOf(deviceInfo) });

		try {
			if (cursor1 != null && cursor1.moveToFirst()) {

				do { // we'll probably only be concerned with the first
					int columnIndex = cursor1.getColumnIndex(KEY_ALERT_STATUS);

					isAlert = cursor1.getString(columnIndex);
					isAlert.trim();
				} while (cursor1.moveToNext());
			}

		} catch (Exception e) {
			e.getMessage();
		} finally {
			if (cursor1 != null) {
				cursor1.close();
			}
		}

		LocationService.locationAdapter.close();
		return isAlert;
	}

	/**
	 * Needs db1 open; returns the number of rows updated, 0 when the name is unknown.
	 */
	public static int setAlertStatus(String deviceInfo,String flag) {
		String where = KEY_DEVICE_NAME + " = ?";
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ALERT_STATUS, flag);
		int count = db1.update(DATABASE_TABLE, contentValues, where,
				new String[] { String.valueOf(deviceInfo) });
		return count;
		
	}
	/**
	 * Boolean.parseBoolean gives true only for "true" ignoring case, so any other stored text
	 * counts as false; when several rows match, the last one decides.
	 */
	public static boolean isProximityAdded(String deviceInfo) {
		boolean Proximity = false;
		LocationService.locationAdapter.open();
		String selectQuery = "SELECT " + KEY_PROXIMITY + " FROM "
				+ DATABASE_TABLE + " where " + KEY_DEVICE_NAME + " = ?";
		Cursor cursor = db1.rawQuery(selectQuery,
				new String[] { String.valueOf(deviceInfo) });

		try {
			if (cursor != null && cursor.moveToFirst()) {

				do { // we'll probably only be concerned with the first
					int columnIndex = cursor.getColumnIndex(KEY_PROXIMITY);
					Proximity = Boolean.parseBoolean(cursor
							.getString(columnIndex));
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			e.getMessage();
		}

		LocationService.locationAdapter.close();
		SecuRemote.LOG("Proximity Flag for device is : " + Proximity);
		return Proximity;
	}

	/**
	 * Builds a Location from the last matching row's REAL coordinates and returns null when no row
	 * matches; "point a" is only the provider label the Location carries.
	 */
	public static Location getLocation(String deviceInfo) {
		Location location = null;
		LocationService.locationAdapter.open();
		String selectQuery = "SELECT " + KEY_LATITUDE + "," + KEY_LONGITUDE
				+ " FROM " + DATABASE_TABLE + " where " + KEY_DEVICE_NAME
				+ " = ?";
		Cursor cursor = db1.rawQuery(selectQuery,
				new String[] { String.valueOf(deviceInfo) });
		Double Lat;
		Double Lon;

		try {
			if (cursor != null && cursor.moveToFirst()) {

				do {
					int columnIndexLat = cursor.getColumnIndex(KEY_LATITUDE);
					Lat = cursor.getDouble(columnIndexLat);

					int columnIndexLon = cursor.getColumnIndex(KEY_LONGITUDE);
					Lon = cursor.getDouble(columnIndexLon);

					location = new Location("point a");
					location.setLongitude(Lon);
					location.setLatitude(Lat);
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			e.getMessage();
		}

		LocationService.locationAdapter.close();

		return location;
	}
}
