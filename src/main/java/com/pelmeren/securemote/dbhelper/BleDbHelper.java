/*
 * Keeps one SQLite database, shipped as an app asset and copied into place on first run, and reads
 * and writes its device, service, characteristic, operation, property and audit tables.
 * createDataBase makes sure the file exists, then openDataBase opens it into the static db handle
 * that every query method uses, so both must run before any other method. Lookups share one
 * pattern: query, take the first row or walk every row into a model or Hashtable, close the
 * cursor, and return a default (-1, 0, empty string or empty collection) when nothing matches.
 * Operations are resolved by name and device id to a list of characteristic steps joined with
 * their service UUIDs. Several methods take the current device serial from
 * SecuRemote.home_screen_device_name instead of a parameter.
 */
package com.pelmeren.securemote.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelmeren.securemote.AuditClass;
import com.pelmeren.securemote.ChangeHomeDeviceActivity;
import com.pelmeren.securemote.DeviceInfo;
import com.pelmeren.securemote.R;
import com.pelmeren.securemote.SecuRemote;
import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.model.CharacteristicsModel;
import com.pelmeren.securemote.model.DevicePropertiesModel;
import com.pelmeren.securemote.model.OperationModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class BleDbHelper extends SQLiteOpenHelper {
	/**
	 * Static, so it holds the context of the most recently constructed helper and is shared by
	 * every instance; copyDataBase, openDataBase and checkDataBase read their resource strings and
	 * assets through it.
	 */
	private static Context context;
    /**
     * Set only by openDataBase and shared by all instances; every query, insert, update and delete
     * in this class goes through it, so any such call made before openDataBase throws
     * NullPointerException.
     */
    private static SQLiteDatabase db;
	/**
	 * Passed to SQLiteOpenHelper; because onUpgrade is empty, raising it changes no schema, and
	 * the tables come only from the copied asset file.
	 */
	private static final int DB_VERSION = 1001;

	/**
	 * Table names used by the query, insert, update and delete calls; getOperationSequenceData
	 * writes its table names directly into raw SQL, so renaming a table means changing both
	 * places.
	 */
	private static String tbl_devices = "Devices";
	private static String tbl_services = "Services";
	private static String tbl_characteristic = "Characteristics";
	private static String tbl_operationType = "OperationType";
	private static String tbl_operationSequence = "OperationSequence";
	private static String tbl_connectedDeviceinfo = "ConnectedDeviceInfo";
	private static String tbl_deviceProperties = "DeviceProperties";
	private static String tbl_auditInfo = "AuditTrailInfo";

	public BleDbHelper(Context mcontext) {
		// The database name comes from the same string resource that copyDataBase uses for the
		// asset and the target file, so the helper and the copy point at one file.
		super(mcontext, mcontext.getResources().getString(R.string.DB_NAME),
				null, DB_VERSION);
		context = mcontext;
	}

	/**
	 * Left empty because schema and seed data arrive in the asset file that createDataBase copies
	 * over the empty database the helper creates.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * No migration runs; a version change leaves an existing file exactly as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {

		// checkDataBase tests only that a file exists at DB_PATH plus DB_NAME, not that it holds
		// the expected tables.
		boolean dbExist = checkDataBase();

		if (dbExist) {
			// database already exists, just open it
			getWritableDatabase();
		} else {

			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			this.getReadableDatabase();

			// getReadableDatabase above has just created an empty file at the helper's default
			// path; the copy overwrites it, which relies on DB_PATH naming that same directory.
			try {
				copyDataBase();
				// Closing drops the helper's handle to the empty file so the next open reads the
				// copied content.
				close();

			} catch (IOException e) {

				// An IOException from the copy becomes an unchecked Error, so callers catching
				// IOException will not see copy failures.
				throw new Error("Error copying database");

			}
			// Opens the copied file through the helper; this does not set the static db field,
			// which openDataBase still has to do.
			this.getWritableDatabase();
		}

	}

	/**
	 * Streams the asset named DB_NAME into DB_PATH plus DB_NAME in 1024-byte chunks, replacing
	 * whatever file is already there.
	 */
	private void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(
				context.getString(R.string.DB_NAME));
		// Path to the just created empty db
		String outFileName = context.getString(R.string.DB_PATH)
				+ context.getString(R.string.DB_NAME);
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; a 3000-byte asset is written as
		// 1024, 1024 and 952 bytes.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * On a fresh install this must follow createDataBase: OPEN_READWRITE without a create flag
	 * makes openDatabase throw when the file is missing.
	 */
	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = context.getString(R.string.DB_PATH)
				+ context.getString(R.string.DB_NAME);
		// Replaces the shared handle, so every instance switches to the newly opened database.
		db = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	// Check database already exist or not
	private boolean checkDataBase() {

		boolean checkDB = false;

		try {
			String myPath = context.getString(R.string.DB_PATH)
					+ context.getString(R.string.DB_NAME);
			File dbfile = new File(myPath);

			// Existence alone decides; an empty or partial file counts as present and will not be
			// recopied.
			checkDB = dbfile.exists();
		} catch (SQLiteException e) {

			e.printStackTrace();
		}

		return checkDB;

	}

	/**
	 * Returns the ID of the first Services row whose ServiceUUID equals the UUID's toString form,
	 * or -1 when none does; the match is made by UUID alone.
	 */
	public int getServiceIdFromUUIDAndDeviceId(UUID uUID, int mDeviceId) {
		int uuid = -1;
		Cursor cursor = db.query(tbl_services, null,
				"ServiceUUID=" + "'" + uUID + "'", null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			uuid = cursor.getInt(cursor.getColumnIndex("ID"));
		}

		if (cursor != null)
			cursor.close();
		return uuid;
	}

	/**
	 * Returns the Devices ID of the first row with this localName, or -1 when the name is unknown.
	 */
	public int getDeviceId(String localname) {
		int id = -1;
		Cursor cursor = db.query(tbl_devices, null, "localName=?",
				new String[] { String.valueOf(localname) }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			id = cursor.getInt(cursor.getColumnIndex("ID"));
		}

		if (cursor != null)
			cursor.close();
		return id;
	}

	/**
	 * Same pattern against ConnectedDeviceInfo matched on SerialNumber; -1 means no row.
	 */
	public int getConnectedDeviceId(String deviceSerialNo) {
		int id = -1;
		Cursor cursor = db.query(tbl_connectedDeviceinfo, null,
				"SerialNumber=?", new String[] { String.valueOf(deviceSerialNo) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			id = cursor.getInt(cursor.getColumnIndex("ID"));
		}

		if (cursor != null)
			cursor.close();
		return id;
	}

	/**
	 * Collects every Characteristics row of one service into a Hashtable keyed by trimmed
	 * CharUUID, so two rows with the same UUID leave only the later one; an unknown service id
	 * gives an empty table.
	 */
	public Hashtable<String, CharacteristicsModel> getCharacteristicsOfService(
			int dbserviceReferenceId, int deviceReferenceID) {
		Hashtable<String, CharacteristicsModel> charTable = new Hashtable<String, CharacteristicsModel>();
		Cursor cursor = db.query(tbl_characteristic, null, "ServiceId"
				+ "=" + dbserviceReferenceId, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				CharacteristicsModel charModel = new CharacteristicsModel();
				charModel.setId(cursor.getInt(cursor.getColumnIndex("ID")));
				charModel.setCharName(cursor.getString(cursor
						.getColumnIndex("CharName")));
				// Trimmed so the key matches even when the stored UUID has surrounding spaces; a
				// null CharUUID would throw here.
				charModel.setCharUUID(cursor.getString(
						cursor.getColumnIndex("CharUUID")).trim());
				charModel.setServiceId(cursor.getInt(cursor
						.getColumnIndex("ServiceId")));
				charModel.setDeviceId(cursor.getInt(cursor
						.getColumnIndex("DeviceId")));
				charModel.setObservable(cursor.getInt(cursor
						.getColumnIndex("IsObservable")));
				charTable.put(charModel.getCharUUID(), charModel);
				cursor.moveToNext();
			}

		}

		if (cursor != null)
			cursor.close();

		return charTable;
	}

	/**
	 * Resolves an operation name for one device to its OperationType ID, then returns that
	 * operation's steps from getOperationSequenceData with request values applied; a null name is
	 * treated as DfuMode.
	 */
	public ArrayList<OperationModel> performOperation(String operationName,
			int devicId, Hashtable request_hashtable) {
		int operationId = -1;
		ArrayList<OperationModel> operationArraylist = new ArrayList<OperationModel>();
		Cursor cursor = null;
		if (operationName == null
				|| operationName.equalsIgnoreCase("DfuMode")) {
			// The DfuMode branch writes the name into the SQL text while the other branch binds it
			// as a parameter; both take the ID of the first matching row.
			cursor = db.query(tbl_operationType, null, "OperationName" + "="
					+ "'" + "DfuMode" + "'" + " AND " + "DeviceId" + "="
					+ devicId, null, null, null, null);
		} else {
			cursor = db.query(tbl_operationType, null, "OperationName" + "=?"
					+ " AND " + "DeviceId" + "=" + devicId,
					new String[] { operationName }, null, null, null);
		}

		// When no row matches, operationId stays -1 and is still passed on, so the step query runs
		// with OperationId=-1.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			operationId = cursor.getInt(cursor.getColumnIndex("ID"));

		}

		if (cursor != null)
			cursor.close();

		operationArraylist = getOperationSequenceData(operationId,
				request_hashtable);

		return operationArraylist;
	}

	/**
	 * Joins OperationSequence to its characteristic, that characteristic's service and the
	 * operation type, yielding one OperationModel per step that carries both the service and
	 * characteristic UUIDs.
	 */
	private ArrayList<OperationModel> getOperationSequenceData(int operationId,
			Hashtable request_hashtable) {
		ArrayList<OperationModel> arrayListOperation = new ArrayList<OperationModel>();
		// The joins are inner, so a step whose CharId or ServiceId has no matching row is left
		// out; no ORDER BY is given, so step order is whatever SQLite returns.
		String qry = "select OS.ID,OS.OperationId,OS.CharId,OS.Operation,OS.Value,OS.ExpectedValue,CH.CharUUID,CH.ServiceId,CH.CharName,CH.CharReturnType,SE.ServiceUUID,OT.OperationName from "
				+ "OperationSequence OS, "
				+ "Characteristics CH, "
				+ "Services SE,OperationType OT "
				+ "where OS.OperationId="
				+ operationId
				+ " and CH.ID=OS.CharId and SE.ID=CH.ServiceId and OS.OperationId = OT.ID";
		Log.e("Query", "Query == " + qry);

		Cursor cursor = db.rawQuery(qry, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				OperationModel operationModel = new OperationModel();
				operationModel.setId(cursor.getInt(cursor.getColumnIndex("ID")));
				operationModel.setCharRefId(cursor.getInt(cursor
						.getColumnIndex("CharId")));
				operationModel.setCharUUID(cursor.getString(cursor
						.getColumnIndex("CharUUID")));
				operationModel.setExpectedValue(cursor.getString(cursor
						.getColumnIndex("ExpectedValue")));
				operationModel.setOperation(cursor.getString(cursor
						.getColumnIndex("Operation")));
				operationModel.setOperationRefId(cursor.getInt(cursor
						.getColumnIndex("OperationId")));
				operationModel.setServiceUUID(cursor.getString(cursor
						.getColumnIndex("ServiceUUID")));
				operationModel.setOperationName(cursor.getString(cursor
						.getColumnIndex("OperationName")));
				operationModel.setCharName(cursor.getString(cursor
						.getColumnIndex("CharName")));
				operationModel.setCharReturnType(cursor.getString(cursor
						.getColumnIndex("CharReturnType")));

				// Caller values win over stored ones, matched by CharName: with request_hashtable
				// holding A mapped to 7, a step on characteristic A gets Value "7" via toString,
				// while every other step keeps its Value column.
				if (request_hashtable != null
						&& request_hashtable.containsKey(cursor
								.getString(cursor.getColumnIndex("CharName")))) {
					operationModel.setValue(request_hashtable.get(
							cursor.getString(cursor.getColumnIndex("CharName")))
							.toString());
				} else {
					operationModel.setValue(cursor.getString(cursor
							.getColumnIndex("Value")));
				}

				arrayListOperation.add(operationModel);
				cursor.moveToNext();
			}

		}

		if (cursor != null)
			cursor.close();

		return arrayListOperation;
	}

	/**
	 * Builds a PelmerenDeviceActor for every ConnectedDeviceInfo row keyed by SerialNumber;
	 * Hashtable rejects null keys, so each row needs a serial, and a repeated serial keeps only
	 * the last row.
	 */
	public Hashtable<String, PelmerenDeviceActor> getConnectedDeviceInfo() {
		Hashtable<String, PelmerenDeviceActor> pelmerenDeviceHashtable = new Hashtable<String, PelmerenDeviceActor>();
		PelmerenDeviceActor pelmerenDeviceActor;

		Cursor cursor = db.query(tbl_connectedDeviceinfo, null, null, null,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				pelmerenDeviceActor = new PelmerenDeviceActor();
				pelmerenDeviceActor.setDeviceSerialNumber(cursor.getString(cursor
						.getColumnIndex("SerialNumber")));
				pelmerenDeviceActor.setDeviceMacAddress(cursor.getString(cursor
						.getColumnIndex("DeviceMacAddress")));
				pelmerenDeviceActor.setInviteCode(cursor.getString(cursor
						.getColumnIndex("OwnerInviteCode")));
				// Flag columns count as true only when the integer is exactly 1; updateEmail and
				// updateExteriorButton store booleans as 1 or 0 to match.
				if (cursor.getInt(cursor.getColumnIndex("IsPaired")) == 1) {
					pelmerenDeviceActor.setBleDevicePaired(true);
				} else {
					pelmerenDeviceActor.setBleDevicePaired(false);
				}
				
				if (cursor.getInt(cursor.getColumnIndex("IsEmailEnable")) == 1) {
					pelmerenDeviceActor.setEmailNotiEnable(true);
				} else {
					pelmerenDeviceActor.setEmailNotiEnable(false);
				}
				
				if (cursor.getInt(cursor.getColumnIndex("IsExteriorButtonEnable")) == 1) {
					pelmerenDeviceActor.setExteriorEnable(true);
				} else {
					pelmerenDeviceActor.setExteriorEnable(false);
				}

				pelmerenDeviceHashtable.put(
						pelmerenDeviceActor.getDeviceSerialNumber(),
						pelmerenDeviceActor);

				cursor.moveToNext();
			}

		}

		if (cursor != null)
			cursor.close();

		return pelmerenDeviceHashtable;
	}

	/**
	 * True when at least one ConnectedDeviceInfo row carries this serial, without reading any
	 * column.
	 */
	public boolean checkIsDeviceFound(String deviceSerialNo) {
		boolean isPresent = false;

		Cursor cursor = db.query(tbl_connectedDeviceinfo, null,
				"SerialNumber = ?", new String[] { String.valueOf(deviceSerialNo) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			isPresent = true;
		} else {
			if (cursor != null)
				cursor.close();
		}

		return isPresent;
	}

	/**
	 * Adds a row with only serial and alias, leaving other columns at their table defaults; there
	 * is no duplicate check, and checkIsDeviceFound can tell beforehand whether the serial is
	 * already stored.
	 */
	public void insertNewDevice(String deviceSerialNo, String Alias) {
		ContentValues values = new ContentValues();
		values.put("SerialNumber", deviceSerialNo);
		values.put("DeviceAlias", Alias);
		db.insert(tbl_connectedDeviceinfo, null, values);

	}

	/**
	 * Writes the pairing flag and invite code together on every row with this serial;
	 * checkisDevicePaired and getConnectedDeviceInfo treat IsPaired equal to 1 as paired.
	 */
	public void updateConnectedDeviceIsPaired(int isPairedValue,
			String inviteCode, String serialNo) {
		ContentValues values = new ContentValues();
		values.put("IsPaired", isPairedValue);
		values.put("OwnerInviteCode", inviteCode);
		db.update(tbl_connectedDeviceinfo, values, "SerialNumber=?",
				new String[] { String.valueOf(serialNo) });
	}

	/**
	 * Updates the stored MAC address for every row with this serial.
	 */
	public void setDeviceMacAddress(String deviceMacAddress2, String serialNo) {
		ContentValues values = new ContentValues();
		values.put("DeviceMacAddress", deviceMacAddress2);
		db.update(tbl_connectedDeviceinfo, values, "SerialNumber=?",
				new String[] { String.valueOf(serialNo) });
	}

	/**
	 * Produces one DeviceInfo per stored device, its lock state taken from
	 * ChangeHomeDeviceActivity.bdablependingStatusAll keyed by serial: "1" gives locked, "0"
	 * unlocked, and any other value or a missing entry gives n/a.
	 */
	public List<DeviceInfo> getBLEDeviceInfo(boolean isFrom) {

		List<DeviceInfo> bledevicelist = new ArrayList<DeviceInfo>();

		DeviceInfo deviceInfo;
		Cursor cursor = db.query(tbl_connectedDeviceinfo, null, null, null,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				deviceInfo = new DeviceInfo();
				deviceInfo.setName(cursor.getString(cursor
						.getColumnIndex("SerialNumber")));

				if (ChangeHomeDeviceActivity.bdablependingStatusAll != null
						&& ChangeHomeDeviceActivity.bdablependingStatusAll
								.containsKey(deviceInfo.getName())) {
					String value = ChangeHomeDeviceActivity.bdablependingStatusAll
							.get(deviceInfo.getName());
					if (value.equalsIgnoreCase("1")) {
						deviceInfo.setIdState(R.drawable.home_door_locked);
						deviceInfo.setStrState("locked");
					} else if (value.equalsIgnoreCase("0")) {
						deviceInfo.setIdState(R.drawable.home_door_unlocked);
						deviceInfo.setStrState("unlocked");
					} else {
						// For n/a, isFrom picks the state image: false sets
						// R.drawable.status_known_round, true sets the plain value 100.
						if (!isFrom) {
							deviceInfo.setStrState("n/a");
							deviceInfo
									.setIdState(R.drawable.status_known_round);
						} else {
							deviceInfo.setStrState("n/a");
							deviceInfo
									.setIdState(100);
						}
					}

				} else {
					if (!isFrom) {
						deviceInfo.setStrState("n/a");
						deviceInfo.setIdState(R.drawable.status_known_round);
					} else {
						deviceInfo.setStrState("n/a");
						deviceInfo.setIdState(100);
					}

				}

				// Runs a second query per row while this cursor stays open; the version is an
				// empty string when no softwareRevision property is stored.
				deviceInfo.setVersion(getDeviceSWVersion(deviceInfo.getName()));

				deviceInfo.setAddr(cursor.getString(cursor
						.getColumnIndex("DeviceMacAddress")));
				deviceInfo.setAlias(cursor.getString(cursor
						.getColumnIndex("DeviceAlias")));

				bledevicelist.add(deviceInfo);
				cursor.moveToNext();
			}
		}

		if (cursor != null)
			cursor.close();

		return bledevicelist;
	}

	/**
	 * Reads the softwareRevision property for a serial across all device ids and passes the stored
	 * text through Utils.padIt and then Utils.hexStringToAscii; no row gives an empty string.
	 */
	public String getDeviceSWVersion(String deviceSerialNumberNo) {
		String sw_version = "";
		String sw = "";

		Cursor cursor = db
				.query(tbl_deviceProperties,
						null,
						"PropertyName='softwareRevision' AND DeviceSerialNumber=?",
						new String[] { String.valueOf(deviceSerialNumberNo) },
						null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			sw = cursor.getString(cursor.getColumnIndex("PropertyValue"));
			String decodeversion = Utils.padIt(sw);
			sw_version = Utils.hexStringToAscii(decodeversion);

		}
		if (cursor != null)
			cursor.close();

		return sw_version;
	}

	/**
	 * True only when the first matching row has IsPaired equal to 1; an unknown serial gives
	 * false, and the cursor is closed before the early return.
	 */
	public boolean checkisDevicePaired(String home_screen_device_name) {
		boolean isPaired = false;

		Cursor cursor = db.query(
				tbl_connectedDeviceinfo,
				null,
				"SerialNumber=?",
				new String[] { String.valueOf(home_screen_device_name) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			int pairedValue = cursor.getInt(cursor.getColumnIndex("IsPaired"));
			cursor.close();
			if (pairedValue == 1) {
				return true;
			} else {
				return false;
			}

		}

		if (cursor != null)
			cursor.close();

		return isPaired;
	}

	/**
	 * Returns the alias of the first row with this serial, or an empty string when none exists.
	 */
	public String getAliasNameOfDevice(String home_screen_device_name) {
		String aliasName = "";

		Cursor cursor = db.query(
				tbl_connectedDeviceinfo,
				null,
				"SerialNumber=?",
				new String[] { String.valueOf(home_screen_device_name) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			aliasName = cursor.getString(cursor.getColumnIndex("DeviceAlias"));
		}

		if (cursor != null)
			cursor.close();

		return aliasName;
	}

	/**
	 * Tests for a property row identified by name, serial and numeric device id, the same three
	 * keys updateDeviceProperties matches on, so it tells whether an update will find a row or an
	 * insert is needed.
	 */
	public boolean isDevicePropertiesExist(String charName,
			String deviceSerialNumber, int deviceId) {
		boolean isPresent = false;

		Cursor cursor = db.query(tbl_deviceProperties, null,
				"PropertyName=? AND DeviceSerialNumber=? AND DeviceId=" + deviceId,
				new String[] { String.valueOf(charName),
						String.valueOf(deviceSerialNumber) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			isPresent = true;
		} else {
			if (cursor != null)
				cursor.close();
		}

		return isPresent;
	}

	/**
	 * Returns the integer PropertyValue of the property named by value for this serial and device
	 * id, or 0 when the row is missing.
	 */
	public int isUserExist(String value, String serialNo, int deviceId) {
		int users = 0;

		Cursor cursor = db.query(tbl_deviceProperties, null,
				"PropertyName=? AND DeviceSerialNumber=? AND DeviceId=" + deviceId,
				new String[] { String.valueOf(value), String.valueOf(serialNo) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			users = cursor.getInt(cursor.getColumnIndex("PropertyValue"));
		}

		if (cursor != null)
			cursor.close();

		return users;
	}

	/**
	 * Changes existing rows only; with no matching row nothing is written, so new properties need
	 * insertDeviceProperties.
	 */
	public void updateDeviceProperties(String charName,
			String deviceSerialNumber, int deviceId, String propertyValue) {
		ContentValues values = new ContentValues();
		values.put("PropertyValue", propertyValue);
		db.update(tbl_deviceProperties, values,
				"PropertyName=? AND DeviceSerialNumber=? AND DeviceId=" + deviceId,
				new String[] { String.valueOf(charName),
						String.valueOf(deviceSerialNumber) });
	}

	/**
	 * Inserts without checking for an existing row with the same name, serial and device id;
	 * isDevicePropertiesExist answers that beforehand.
	 */
	public void insertDeviceProperties(String charName,
			String deviceSerialNumber, int deviceId, String propertyValue) {
		ContentValues values = new ContentValues();
		values.put("PropertyName", charName);
		values.put("PropertyValue", propertyValue);
		values.put("DeviceSerialNumber", deviceSerialNumber);
		values.put("DeviceId", deviceId);
		db.insert(tbl_deviceProperties, null, values);
	}

	/**
	 * Reads usersDatabaseRevision as an int; -1 marks a missing row and stays distinct from a
	 * stored 0.
	 */
	public int getUserDatabseRevisionCount(String deviceSerialNumber,
			int deviceId) {
		int usersRevisionCount = -1;

		Cursor cursor = db
				.query(tbl_deviceProperties,
						null,
						"PropertyName='usersDatabaseRevision' AND DeviceSerialNumber=? AND DeviceId="
								+ deviceId,
						new String[] { String.valueOf(deviceSerialNumber) },
						null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			usersRevisionCount = cursor.getInt(cursor
					.getColumnIndex("PropertyValue"));
		}

		if (cursor != null)
			cursor.close();

		return usersRevisionCount;
	}

	/**
	 * Reads deviceStatus the same way, returning -1 when the property is absent.
	 */
	public int getDeviceStatus(String deviceSerialNumber, int deviceId) {
		int deviceStatus = -1;

		Cursor cursor = db.query(tbl_deviceProperties, null,
				"PropertyName='deviceStatus' AND DeviceSerialNumber=? AND DeviceId="
						+ deviceId,
				new String[] { String.valueOf(deviceSerialNumber) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			deviceStatus = cursor.getInt(cursor.getColumnIndex("PropertyValue"));
		}

		if (cursor != null)
			cursor.close();

		return deviceStatus;
	}

	/**
	 * Removes the device row and every DeviceProperties row for the serial; audit rows stay until
	 * deleteauditRecord runs.
	 */
	public Boolean deleteBLEDevice(String picked_name) {

		int id = db.delete(tbl_connectedDeviceinfo, "SerialNumber" + "=?",
				new String[] { String.valueOf(picked_name) });

		db.delete(tbl_deviceProperties, "DeviceSerialNumber" + "=?",
				new String[] { String.valueOf(picked_name) });
		return id != -1;
	}

	public int getBledeviceCount() {
		int count = 0;
		Cursor cursor = db.query(tbl_connectedDeviceinfo, null, null, null,
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor != null)
				cursor.close();
			count = cursor.getCount();
		} else {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Sets DeviceAlias on every row with this serial; getNewBLEDeviceName reads these aliases when
	 * numbering new names.
	 */
	public void renameDevice(String picked_name, String alias) {

		ContentValues value = new ContentValues();
		value.put("DeviceAlias", alias);

		db.update(tbl_connectedDeviceinfo, value,
				"SerialNumber=?", new String[] { String.valueOf(picked_name) });
	}

	/**
	 * Returns all properties of one serial and device id as name to value; a repeated name keeps
	 * the later row, and a null name or value throws because Hashtable rejects nulls.
	 */
	public Hashtable<String, String> getDeviceProperties(String deviceSerialNo,
			int id) {

		Hashtable<String, String> devicePropertiesHashtable = new Hashtable<String, String>();
		DevicePropertiesModel deviceProperties;

		Cursor cursor = db.query(tbl_deviceProperties, null,
				"DeviceSerialNumber" + "=?" + " AND DeviceId=" + id,
				new String[] { String.valueOf(deviceSerialNo) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				deviceProperties = new DevicePropertiesModel();
				deviceProperties.setDeviceId(cursor.getInt(cursor
						.getColumnIndex("DeviceId")));
				deviceProperties.setDeviceSerialNumber(cursor.getString(cursor
						.getColumnIndex("DeviceSerialNumber")));
				deviceProperties.setId(cursor.getInt(cursor
						.getColumnIndex("ID")));
				deviceProperties.setPropertyName(cursor.getString(cursor
						.getColumnIndex("PropertyName")));
				deviceProperties.setPropertyValue(cursor.getString(cursor
						.getColumnIndex("PropertyValue")));

				devicePropertiesHashtable.put(
						deviceProperties.getPropertyName(),
						deviceProperties.getPropertyValue());
				cursor.moveToNext();
			}

		}

		if (cursor != null)
			cursor.close();

		return devicePropertiesHashtable;

	}

	/**
	 * Asks for the DeviceAlias column only and returns an empty string when the serial has no row.
	 */
	public String getdeviceAliasName(String deviceSerialNumber) {
		String deviceAlias = "";

		Cursor cursor = db.query(tbl_connectedDeviceinfo,
				new String[] { "DeviceAlias" },
				"SerialNumber = ?", new String[] { String.valueOf(deviceSerialNumber) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			deviceAlias = cursor.getString(cursor
					.getColumnIndex("DeviceAlias"));

		}

		if (cursor != null)
			cursor.close();

		return deviceAlias;

	}

	/**
	 * Rewrites the serial of the row with this ID and returns how many rows changed, 0 for an
	 * unknown ID; DeviceProperties and audit rows still carry the old serial.
	 */
	public long updateSerialNumber(String deviceSerialNumber,
			int row_id) {
		ContentValues value = new ContentValues();
		value.put("SerialNumber", deviceSerialNumber);

		return db.update(tbl_connectedDeviceinfo, value, "ID" + "=" + row_id,
				null);

	}

	/**
	 * Stores the given text in AdminPin for every row with this serial.
	 */
	public void setAdminPin(String home_screen_device_name, String new_passwd) {
		ContentValues values = new ContentValues();
		values.put("AdminPin", new_passwd);
		db.update(tbl_connectedDeviceinfo, values, "SerialNumber=?",
				new String[] { String.valueOf(home_screen_device_name) });

	}

	/**
	 * Targets the device named by SecuRemote.home_screen_device_name, so that field must hold the
	 * right serial before the call; the flag is stored as "1" or "0".
	 */
	public void updateUserPin(boolean isUserPinAfterAdmin) {
		ContentValues values = new ContentValues();
		if (isUserPinAfterAdmin) {
			values.put("UserPin", "1");
		} else {
			values.put("UserPin", "0");
		}
		db.update(tbl_connectedDeviceinfo, values, "SerialNumber=?",
				new String[] { String.valueOf(SecuRemote.home_screen_device_name) });
	}

	/**
	 * Reads UserPin for the current home screen device; any value other than 0 reads as true, and
	 * a missing row gives false.
	 */
	public boolean getUserPinStatus() {
		boolean flag = false;
		Cursor cursor = db.query(
				tbl_connectedDeviceinfo,
				new String[] { "UserPin" },
				"SerialNumber=?",
				new String[] { String.valueOf(SecuRemote.home_screen_device_name) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (cursor.getInt(cursor.getColumnIndex("UserPin")) == 0) {
				flag = false;
			} else {
				flag = true;
			}
		}

		if (cursor != null)
			cursor.close();

		return flag;
	}

	/**
	 * Removes every audit row stored under this serial.
	 */
	public void deleteauditRecord(String picked_name) {
		db.delete(tbl_auditInfo, "SerialNumber" + "=?",
				new String[] { String.valueOf(picked_name) });

	}

	/**
	 * UserType is always stored as "0" and the serial comes from
	 * SecuRemote.home_screen_device_name, so each record goes to whichever device is current at
	 * call time.
	 */
	public void insertauditrecord(String aud_optime, String aud_opttype,
			String aud_username, String aud_optReq, String aud_optstaus,
			String aud_result) {
		ContentValues values = new ContentValues();
		values.put("AuditTime", aud_optime);
		values.put("UserType", "0");
		values.put("UserName", aud_username);
		values.put("OperationType", aud_optReq);
		values.put("OperationStatus", aud_optstaus);
		values.put("AuditResult", aud_result);
		values.put("SerialNumber", SecuRemote.home_screen_device_name);
		db.insert(tbl_auditInfo, null, values);

	}

	/**
	 * Returns every audit row for a serial as AuditClass objects, with the op type set to "0" on
	 * each record.
	 */
	public ArrayList<AuditClass> getAuditrialRecord(
			String home_screen_device_name) {

		ArrayList<AuditClass> audit_model_List = new ArrayList<AuditClass>();

		AuditClass audit_model_class;

		Cursor cursor = db.query(tbl_auditInfo, null, "SerialNumber" + "=?",
				new String[] { String.valueOf(home_screen_device_name) },
				null, null, null);

		Log.e("getAuditrialRecord", "getAuditrialRecord count == "
				+ cursor.getCount());
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {

				audit_model_class = new AuditClass();

				audit_model_class.setAud_optime(cursor.getString(cursor
						.getColumnIndex("AuditTime")));
				audit_model_class.setAud_optReq(cursor.getString(cursor
						.getColumnIndex("OperationType")));
				audit_model_class.setAud_optstaus(cursor.getString(cursor
						.getColumnIndex("OperationStatus")));
				audit_model_class.setAud_username(cursor.getString(cursor
						.getColumnIndex("UserName")));
				audit_model_class.setAud_optresult(cursor.getString(cursor
						.getColumnIndex("AuditResult")));
				audit_model_class.setAud_opttype("0");

				audit_model_List.add(audit_model_class);
				cursor.moveToNext();
			}

		}

		if (cursor != null)
			cursor.close();

		return audit_model_List;
	}

	/**
	 * Reads the email1 property for a serial across all device ids, returning an empty string when
	 * it is absent.
	 */
	public String getEmail(String deviceSerialNo, String deviceMacAddres) {
		String email = "";

		Cursor cursor = db.query(tbl_deviceProperties, null,
				"PropertyName='email1' AND DeviceSerialNumber=?",
				new String[] { String.valueOf(deviceSerialNo) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			email = cursor.getString(cursor.getColumnIndex("PropertyValue"));
		}

		if (cursor != null)
			cursor.close();

		return email;
	}
	
	/**
	 * ContentValues stores the boolean as 1 or 0, matching the test for 1 in
	 * getConnectedDeviceInfo.
	 */
	public void updateEmail(String deviceSerialNo, boolean value) {
		ContentValues values = new ContentValues();
		values.put("IsEmailEnable", value);
		
		db.update(tbl_connectedDeviceinfo, values, "SerialNumber=?",
				new String[] { String.valueOf(deviceSerialNo) });
	}
	
	/**
	 * Stored as 1 or 0 the same way as the email flag.
	 */
	public void updateExteriorButton(String deviceSerialNo, boolean value) {
		ContentValues values = new ContentValues();
		values.put("IsExteriorButtonEnable", value);
		
		db.update(tbl_connectedDeviceinfo, values, "SerialNumber=?",
				new String[] { String.valueOf(deviceSerialNo) });
	}

	/**
	 * Numbers a new alias past those in use: it scans every alias starting with logicalName, reads
	 * the number after the name and returns the name with the highest number plus one. With
	 * aliases Lock, Lock 2 and Lock 5 it returns Lock 6; with only Lock, Lock 1; with no match,
	 * Lock unchanged.
	 */
	public String getNewBLEDeviceName(String logicalName) {
		String toreplace = logicalName;
		String final_name = null;
		int no = 0,num=0;
		Cursor cursor = db.query(tbl_connectedDeviceinfo, null, " DeviceAlias"
				+ " like ?", new String[] { logicalName + "%" }, null, null, null);
		Log.e("logicalName", "logicalName cursor count = " + cursor.getCount());
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				String name = cursor.getString(cursor
						.getColumnIndex("DeviceAlias"));
				Log.e("alias name", "alias name = " + name);
				// split treats logicalName as a regular expression; Lock 2 splits into an empty
				// string and " 2", while Lock alone gives an empty array, which leaves number
				// empty.
				String[] names = name.split(toreplace);

				String number = "";
				if (names.length > 1) {
					number = names[1].replaceAll(" ", "");
				}
				// num is not reset per row, so a row with a missing or non-numeric suffix reuses
				// the previous row's number; since only the maximum matters, the result is the
				// same.
				if (!number.equalsIgnoreCase("")) {
					try {
						num = Integer.parseInt(number);
					} catch (NumberFormatException e) {
						// alias does not end with a plain number; ignore it
					}
				}

				if (num > no) {
					no = num;
				}
				Log.e("logical no", "logical no = " + no);
				cursor.moveToNext();
			}
			if (cursor != null)
				cursor.close();

			// Adding one here makes a lone unnumbered match still yield a suffix of 1, while no
			// match at all keeps no at 0 and the bare name.
			no = no + 1;
		} else if (cursor != null) {
			cursor.close();
		}

		Log.e("logical name", "logical final name = " + no);

		if (no != 0) {
			final_name = logicalName + " " + String.valueOf(no);
		} else {
			final_name = logicalName;
		}

		return final_name;

	}

	/**
	 * Reads batteryLevel for the serial and device id, 0 when absent; Integer.parseInt throws
	 * NumberFormatException when the stored text is not a whole number.
	 */
	public int getBatteryLevel(String home_screen_device_name, int i) {
		int batteryLevel = 0;
		Cursor cursor = db.query(tbl_deviceProperties, null,
				"PropertyName='batteryLevel' AND DeviceSerialNumber=? AND DeviceId=" + i,
				new String[] { String.valueOf(home_screen_device_name) },
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String temp = cursor.getString(cursor.getColumnIndex("PropertyValue"));
			batteryLevel = Integer.parseInt(temp);
		}
		if (cursor != null)
			cursor.close();
		return batteryLevel;
	}

	/**
	 * Logs the number of updated rows; 0 means no row has this serial.
	 */
	public void updatelogicalName(String deviceSerialNumber, String name) {
		ContentValues c = new ContentValues();
		c.put("LogicalName", name);
		int i = db.update(tbl_connectedDeviceinfo, c, "SerialNumber" + "=?",
				new String[] { String.valueOf(deviceSerialNumber) });
		SecuRemote.LOG("i " + i);

	}

	/**
	 * Returns null, not an empty string, when no row matches, unlike the alias getters.
	 */
	public String getlogicalName(String picked_serial_number) {
		String logicalName = null;
		Cursor cursor = db.query(tbl_connectedDeviceinfo, null, "SerialNumber"
				+ "=?", new String[] { String.valueOf(picked_serial_number) },
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			logicalName = cursor.getString(cursor
					.getColumnIndex("LogicalName"));
			SecuRemote.LOG("LogicalName " + logicalName);

		}

		if (cursor != null)
			cursor.close();
		return logicalName;
	}
	
	/**
	 * Defaults to 1 when the serial has no row, so an unknown device reports the same value as a
	 * stored 1.
	 */
	public int getdeviceProximityStatus(String deviceSerialNumber) {
		int isEnable = 1;

		Cursor cursor = db.query(tbl_connectedDeviceinfo,
				new String[] { "IsProximityEnable" },
				"SerialNumber = ?", new String[] { String.valueOf(deviceSerialNumber) },
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			isEnable = cursor.getInt(cursor
					.getColumnIndex("IsProximityEnable"));

		}

		if (cursor != null)
			cursor.close();

		return isEnable;

	}
	
	/**
	 * Writes the given integer into IsProximityEnable, which getdeviceProximityStatus reads back
	 * unchanged.
	 */
	public void updateProximityStatus(String deviceSerialNo, int value) {
		ContentValues values = new ContentValues();
		values.put("IsProximityEnable", value);
		
		db.update(tbl_connectedDeviceinfo, values, "SerialNumber=?",
				new String[] { String.valueOf(deviceSerialNo) });
	}

}
