/*
 * Runs as a started Android service that, on each start command, registers a geofence for every
 * device stored in the location database, and holds static state that other classes read and
 * change. Devices queued in out_RangeDeviceList are checked one at a time by getStatus. Each check
 * sends a status request through sendReqToServer and arms a 110-second timeout on lochandler.
 * Results gathered in pendingNotified are turned by callnotification into one alert activity.
 * startBLEDeviceScan starts or reuses one background BLE scanner per device name and keeps it in
 * scanhas, together with the device actors in bdahas.
 */
package com.pelmeren.securemote;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ScanDevicesInBackground;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.pelmeren.securemote.geofence.MainGeofence;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class LocationService extends Service {

	/**
	 * Created lazily in onStartCommand and read by autoRegisterGeoFence, which registers nothing
	 * while this is null.
	 */
	public static LocationDBAdapter locationAdapter = null;
	public static Intent intentService = null;
	/**
	 * Mirrors SecuRemote.online, and getStatus calls isOnlineActive on it, so getStatus relies on
	 * onStartCommand having run first.
	 */
	public static OnlineComm loc_onlineComm = null;
	private securemoteapp appStorage;
	public static BleDbHelper dbhelper;
	static final int GPS_SERVICE_CLIENT = 1;
	static final int RESTART_SERVICE = 3;
	static final int THREE_MINUTE_TIMER = 4;
	/**
	 * Message code that setStatusHandler posts and that lochandler handles as the status request
	 * timeout.
	 */
	static final int INSTRUCTION_TIMEOUT = 5;

	static final int GPS_LOCATION_DISTANCE = 2;
	static final int MSG_NOTIFY_CLIENT = 1;
	/**
	 * Set to the service in onStartCommand; createNotification starts the alert activity from it,
	 * and showNotification falls back to SecuRemote.currentActivityContext while it is null.
	 */
	static Context context = null;
	/**
	 * Context handed to each new ScanDevicesInBackground: taken from SecuRemote.locContext in
	 * onCreate, replaced by the service in onStartCommand, and taken from the caller in
	 * startBLEDeviceScan only while still null.
	 */
	private static Context sContext = null;

	public static int num = 11;
	public static boolean isRegionMonitoring = false;
	public static boolean isOnline_Active = false;
	/**
	 * Set true by getStatus just before callnotification runs, and reset to false by
	 * createNotification just before the alert activity starts.
	 */
	public static boolean isshownotification = false;

	public static int Online_Status = 0;
	public static String Online_err = null;
	public static String loc_inRange = null;
	public static String loc_notify = null;
	static int currentapiVersion = 0;
	public static Hashtable<String, Location> lowerDistance = new Hashtable<String, Location>();
	public static Hashtable<String, String> tempdevicesDistance;

	public static Hashtable<String, Location> gpsDistance = new Hashtable<String, Location>();
	public static String current_device = "";
	public static LocationManager locationManager = null;
	private static NotificationManager mNM;
	private static int NOTIFICATION = 1001;

	public static double loc_distance = 500;
	public static double gps_distance = 200;
	public static int state_location = 1;
	public static int notifycouter = 0;
	public static Location l = null;
	public static Location loc = null;
	static Location storeloc = null;
	static Ringtone notifyringtone = null;
	public static boolean isRenderScreen = false;
	static GPS gps1 = null;
	private static LocationListener mylistener1 = null;

	private static LocationListener mlocListener;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 500;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES_GPS = 200;

	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;// time in millisecond * seconds
	private static final long MIN_TIME_BW_UPDATES_GPS = 1000 * 60 * 3;

	private static final float TEMP_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private static final long TEMP_TIME_BW_UPDATES = 1000 * 60;

	public static String PROX_ALERT_INTENT = "com.pelmeren.ProximityAlert1";
	public static final float POINT_RADIUS = 100; // in Meters
	public static final long PROX_ALERT_EXPIRATION = -1;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	public static boolean isDistanceLower = false;
	public static boolean isTimerRunning = false;
	static List<Double> distanceArray = new ArrayList<Double>();
	static boolean istempUpdateRunning = false;
	static boolean isdistancelower_gps = false;
	public static int gpscounter = 0;
	public static int resetdevicecoutner = 0;
	static String tempdevice = null;
	public static Handler handler = null;
	/**
	 * Values are colon-separated "status:alias:device:error", e.g. "fail:Shed:GARAGE2:Timeout"
	 * gives status "fail", alias "Shed", device "GARAGE2", error "Timeout"; callnotification skips
	 * the table while it is null.
	 */
	public static Hashtable<String, String> pendingNotified;
	/**
	 * Device names waiting for a status check; getStatus takes one key per call and removes it
	 * when no online link is active.
	 */
	public static Hashtable<String, String> out_RangeDeviceList = new Hashtable<String, String>();
	/**
	 * Device name to actor; the same table is passed to every ScanDevicesInBackground, so all
	 * scanners see the same entries.
	 */
	public static Hashtable<String, PelmerenDeviceActor> bdahas = null;
	/**
	 * At most one scanner per device name, so repeated startBLEDeviceScan calls re-initialise a
	 * scanner instead of creating another.
	 */
	public static Hashtable<String, ScanDevicesInBackground> scanhas = null;
	public static MyDBAdapter dbAdapter = null;
	MainGeofence maingeofence;
	public static boolean isLocationoffalready = false;

	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs through startService and onStartCommand.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Recreated on every onCreate, so actors and scanners held by an earlier instance in the
		// same process are no longer reachable through these tables.
		bdahas = new Hashtable<String, PelmerenDeviceActor>();
		scanhas = new Hashtable<String, ScanDevicesInBackground>();
		if(SecuRemote.locContext != null){
			sContext = SecuRemote.locContext;
		}
		// The cast requires the application class to be securemoteapp, otherwise a
		// ClassCastException is thrown here.
		appStorage = (securemoteapp)getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		dbAdapter = new MyDBAdapter(getApplicationContext());
		SecuRemote.dbAdapter = dbAdapter;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		SecuRemote.LOG("Service Started");
		// From here on, alerts and newly created scanners use the service as their context.
		context = this;
		sContext = this;

		//Location DB adapter
		if (locationAdapter == null) {
			locationAdapter = new LocationDBAdapter(
					getApplicationContext());
		}

		//Connecting to online
		if (SecuRemote.online == null) {
			SecuRemote.online = new OnlineComm(context);
			loc_onlineComm = SecuRemote.online;
		} else {
			loc_onlineComm = SecuRemote.online;
		}

		//Device DB adapter
		if (SecuRemote.deviceAdapter == null) {
			SecuRemote.deviceAdapter = new DeviceDBAdapter(getApplicationContext());
		}

		// A new MainGeofence is made on each start command before registration; START_STICKY asks
		// the system to recreate the service after it is killed.
		maingeofence = new MainGeofence(context);	
		autoRegisterGeoFence();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		if (mNM != null) {
			mNM.cancel(NOTIFICATION);
		}
		SecuRemote.LOG("Service onDestroy(): Service Killed..");
	}

	/* Opens the alert dialog activity with the given message */
	private static void createNotification(boolean status, String msg, int id, String devName) {
		SecuRemote.LOG("Notification created " + status + " msg " + msg + " id " + " devName" + devName);
		try{

			// The alert is an activity rather than a system notification; FLAG_ACTIVITY_NEW_TASK
			// lets it start from the service context, and SINGLE_TOP reuses the alert if it is
			// already on top.
			Intent i = new Intent(context, ShowAlertDialog.class);

			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("Msg", msg);
			// The status extra is the text "true" or "false", not a boolean.
			if (status) {
				
				i.putExtra("status", "true");
				// Only the text before the first comma is passed, e.g. "DOOR1 , GARAGE2" gives
				// "DOOR1 " with its trailing space.
				if(devName != null)
				i.putExtra("devName", (devName != null && devName.contains(",")) ? devName.substring(0, devName.indexOf(",")) : devName);
					
			} else {
				i.putExtra("status", "false");	
			}

			isshownotification = false;
			context.startActivity(i);

		}catch(Exception e){
			SecuRemote.LOG("Notification " + e.getMessage());
		}
	}


	public static void showNotification(int ID, String aliasName, String devName) {

		SecuRemote.LOG("ShowNotification " + ID + " aliasName " + aliasName + " devName" + devName);
		try{
			if(context == null){
				context =  SecuRemote.currentActivityContext;
			}
		}catch(Exception e){
			SecuRemote.LOG("Context Error in Location Service");
		}
		// Only a single device is notified here
		if(devName == null || !devName.contains(",")){
			String dev1 = devName;
			String setStr = "close";
			// Prefix checks are case-sensitive, and any other or null name falls back to "close".
			if (dev1 != null && dev1.startsWith("DOOR")) {
				setStr = "lock door";
			} else if (dev1 != null && dev1.startsWith("GARAGE")) {
				setStr = "close garage";
			}
			createNotification(true,
					"You forgot to " + setStr + " connected to " + aliasName + ". Open SR Application to " + setStr
							+ ".", ID, devName);
		}
	}

	/**
	 * @info : Registers a geofence for each device stored in the location DB.
	 */
	public void autoRegisterGeoFence() {
		if (locationAdapter != null) {
			Hashtable<String, String> test = locationAdapter.getDevicesList();

			if (test != null && test.size() > 0) {
				Enumeration<String> tempEnum = test.keys();
				while (tempEnum.hasMoreElements()) {
					Object key = tempEnum.nextElement();
					Object value = test.get(key);
					// Values hold latitude and longitude split on a literal dollar sign, written
					// as a character class because $ is a regex anchor; e.g. "12.5$77.3" gives lat
					// 12.5 and lng 77.3, while a value without it or with non-numeric text throws
					// and ends registration.
					String[] data = String.valueOf(value).split("[$]");
					String device = String.valueOf(key);
					double lat = Double.parseDouble(data[0]);
					double lng = Double.parseDouble(data[1]);
					SecuRemote.LOG("device "+device+"lat "+lat+"lng "+lng);
					maingeofence.registerGeofence(lat, lng, device);
					test.remove(key);
				}
			}
		}
	}

	/*
	 * package : com.pelmeren.securemote
	 * 
	 * @info : It will show the Notification alert to user based on status
	 * during the region monitoring time
	 */
	public static void callnotification() {
		String devicelist = null;
		String errDeviceList = null;
		String alias = null;
		String success = null;
		String err = null;
		String dev = null;
		String deviceName = null;
		// Exactly one pending entry gives a per-device message with id 88, more than one gives a
		// combined message with id 66, and a null or empty table gives nothing.
		if (pendingNotified != null && pendingNotified.size() == 1) {

			SecuRemote.LOG("Send single device alert user");
			Enumeration<String> tempdev = pendingNotified.keys();
			if (tempdev.hasMoreElements()) {
				Object key = tempdev.nextElement();
				// keys are expected to be numeric
				Integer.parseInt((String) key);
				Object value = pendingNotified.get(key);
				// The limit -1 keeps trailing empty fields, so "success:Home:DOOR1:" still yields
				// four parts with an empty error.
				String[] data = String.valueOf(value).split("[:]", -1);
				success = data[0];
				alias = data[1];
				dev = data[2];
				err = data[3];
				pendingNotified.remove(key);

				// Only "success" or "fail", in any case, produces an alert; any other status text
				// is dropped.
				if(success.equalsIgnoreCase("success")){
					String dev1 = dev;
					String setStr = "close";
					if(dev1.startsWith("DOOR")){
						setStr="lock door";
					} else if(dev1.startsWith("GARAGE")){
						setStr="close garage";
					}
					createNotification(
							true,
							"You forgot to " + setStr + " connected to "
									+ alias
									+ ". Open SR Application to " + setStr + ".",
									88, dev);					
				} else if (success.equalsIgnoreCase("fail")) {
					// Null, empty text and the literal text "null" all count as no error, which
					// gives the generic message.
					if (err != null && !err.equalsIgnoreCase("null")&& !err.equalsIgnoreCase("") && !err.equalsIgnoreCase(null)) {
						createNotification(false,
								""+err+"\n Please check your device status manually.",
								88, dev);
					} else {
						createNotification(false,
								"Please check your device status manually.",
								88, dev);
					}

				}
			}

			// Emptied after use so the next monitoring round starts from nothing.
			pendingNotified.clear();

		}else if(pendingNotified != null && pendingNotified.size() > 1){

			SecuRemote.LOG("Send multiple device alert to user");
			Enumeration<String> tempdev = pendingNotified.keys();
			while (tempdev.hasMoreElements()) {
				Object key = tempdev.nextElement();
				// keys are expected to be numeric
				Integer.parseInt((String) key);
				Object value = pendingNotified.get(key);
				String[] data = String.valueOf(value).split("[:]", -1);
				try{
					success = data[0];
					alias = data[1];
					dev = data[2];
					err = data[3];
				}catch(Exception e){
					SecuRemote.LOG("error "+e.getMessage());
				}
				pendingNotified.remove(key);
				// Successes collect into devicelist joined by " , ", and failures collect into
				// errDeviceList one per line; e.g. success Home/DOOR1 plus fail
				// Shed/GARAGE2/Timeout gives "...connected to Home. Open SR Application to close
				// SR devices .\nShed Timeout\nplease check your device status manually." with
				// deviceName "DOOR1 , GARAGE2". The order follows Hashtable enumeration, which is
				// unspecified.
				if(success.equalsIgnoreCase("success")){
					if(devicelist == null){
						devicelist = alias;
						deviceName = dev;
					}else{
						devicelist = devicelist+" , " +alias;
						deviceName = deviceName+" , " +dev;
					}
				}else if(success.equalsIgnoreCase("fail")){

					if(errDeviceList == null){
						if (err != null && !err.equalsIgnoreCase("null")&& !err.equalsIgnoreCase("")&& !err.equalsIgnoreCase(null)) {
							errDeviceList = alias+" "+err;
						} else {
							errDeviceList = alias;
						}
					}else{
						if (err != null && !err.equalsIgnoreCase("null") && !err.equalsIgnoreCase("") && !err.equalsIgnoreCase(null)) {
							errDeviceList = errDeviceList+"\n "+alias+" "+err;
						} else {
							errDeviceList = errDeviceList+"\n "+alias;
						}
					}

					// Failed devices are also appended to deviceName, alongside successful ones.
					deviceName = deviceName+" , " +dev;
				}
			}

			if(devicelist != null){
				devicelist = "You forgot to close SR devices connected to "+devicelist+". Open SR Application to close SR devices .\n";
			}

			if(errDeviceList != null){
				errDeviceList = errDeviceList+ "\n"+"please check your device status manually.";
			}

			SecuRemote.LOG("\nDeviceList "+devicelist);
			SecuRemote.LOG("\nErrDeviceList "+errDeviceList);
			// The status is true whenever at least one device succeeded, and false only when every
			// entry failed.
			if(devicelist != null && errDeviceList == null){

				createNotification(true, devicelist, 66, deviceName);
			}else if(devicelist == null && errDeviceList != null){
				createNotification(false, errDeviceList, 66, deviceName);
			}else if(devicelist != null && errDeviceList != null){
				createNotification(true, devicelist+errDeviceList, 66, deviceName);
			}
			pendingNotified.clear();

		}

	}

	/*
	 * package : com.pelmeren.securemote
	 * 
	 * @info : Requests the status of the next out-of-range device, or shows
	 * the pending notifications when no device is left.
	 */
	public static void getStatus() {

		// An empty queue ends region monitoring and shows the gathered results, and the block
		// below then does nothing.
		if (out_RangeDeviceList.isEmpty()) {
			isRegionMonitoring = false;
			isshownotification = true;
			callnotification();
		}
		 
		if (out_RangeDeviceList != null && out_RangeDeviceList.size() > 0) {
			Enumeration<String> dev = out_RangeDeviceList.keys();
			SecuRemote.LOG("SecuRemote.GW_thread " + SecuRemote.GW_thread);
				if (dev.hasMoreElements()) {
					Object key = dev.nextElement();
					current_device = (String) key;
					out_RangeDeviceList.get(key);
					isOnline_Active = true;

					// With no online link the device is dropped and getStatus recurses, so two
					// offline devices are removed in turn and the third call reaches
					// callnotification.
					if (loc_onlineComm.isOnlineActive()) {
						sendReqToServer();
					} else {
						if(out_RangeDeviceList != null && out_RangeDeviceList.containsKey(current_device)){
							out_RangeDeviceList.remove(current_device);
							SecuRemote.LOG("Device is not gateway paired removed from hashtable "+current_device);
							getStatus();
						}
					}
				}
		}
	}

	/*
	 * package : com.pelmeren.securemote
	 * 
	 * @info : It will set the 110 sec time out after request monitoring status.
	 */
	public static void setStatusHandler() {
		// Message.obtain reuses a pooled message; the timeout is 110 000 ms and is not armed while
		// lochandler is null.
		Message timeout = Message.obtain();
		timeout.what = INSTRUCTION_TIMEOUT;
		Long delayMillis = 1000 * 110L;
		if (lochandler != null) {
			lochandler.sendMessageDelayed(timeout, delayMillis);
		}

	}

	/*
	 * package : com.pelmeren.securemote
	 * 
	 * @info : It will check whether status command is pending in gateway
	 * response hash or not If not pending it send status command.
	 */
	static void sendReqToServer() {

		// Hashtable.contains tests values, not keys, so any pending gateway request whose value is
		// the status code suppresses this one, and isRegionMonitoring stays unchanged.
		if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.contains(SecuRemote.gat_status)) {
			SecuRemote.LOG("Status is already request by user to get status through gateway so no need to send monitoring status");
		} else {
			// The timeout is armed before the flag is set, and lochandler clears the flag again
			// when the timeout fires.
			setStatusHandler();
			isRegionMonitoring = true;
			try {
				SecuRemote.LOG(" Request Sending for location: device name "
						+ current_device + "SecuRemote.conWrapper - >"
						+ SecuRemote.conWrapper);
				if (SecuRemote.conWrapper != null) {
					Handler handler = SecuRemote.conWrapper.getHandler();
					Message timeout = Message.obtain();
					// Asks the connection wrapper's own handler to reset its online timer after
					// 500 ms.
					timeout.what = SecuRemote.MSG_TYPE_RESET_ONLINE_TIMER;
					Long delayMillis = 500L;
					if (handler != null) {
						handler.sendMessageDelayed(timeout, delayMillis);
					}
				}

			} catch (Exception e) {
				SecuRemote.LOG("Problem in retrieving handler");
			}

			// The request itself is issued by StatusUpdate, started with one empty-string
			// argument.
			new StatusUpdate().execute("");
		}
	}


	/**
	 * @info : Starts or re-initialises a background BLE scan for the device
	 *       unless it is already connected.
	 */
	public static void startBLEDeviceScan(String devName, Context locContext) {
		SecuRemote.LOG("startBLEDeviceScan "+bdahas);
		// An actor that is already connected ends the call without starting any scan.
		if(bdahas != null && bdahas.containsKey(devName)){
			SecuRemote.LOG("startBLEDeviceScan + devName "+devName);
			//Already connected just return;
			PelmerenDeviceActor tempBDA = bdahas.get(devName);
			if(tempBDA != null && tempBDA.isConnected()){
				SecuRemote.LOG("device already connected======="+devName);
				return;
			}
		}

		// An existing scanner is re-initialised with its own context, adapter and dbhelper, but
		// with the current shared bdahas.
		if(scanhas != null && scanhas.containsKey(devName)){
			SecuRemote.LOG("startBLEDeviceScan"+devName+" size of scanhas"+scanhas);
			ScanDevicesInBackground sd=scanhas.get(devName);
			if(sd != null){
				SecuRemote.LOG("sd init");
				sd.initialization(sd.mcontext, bdahas, devName, sd.mBluetoothAdapter, sd.dbhelper);
			}

		}else{
			Hashtable<String, PelmerenDeviceActor> bdaService = dbhelper.getConnectedDeviceInfo();

			SecuRemote.LOG("bdaService");
			if(bdahas == null || bdahas.size() == 0){
				bdahas = new Hashtable<String, PelmerenDeviceActor>();
			}

			if(bdaService != null && !bdaService.isEmpty()){
				// The lookup uses the trimmed name, but the actor is stored under devName as
				// given.
				if(bdaService.containsKey(devName.trim())){
					bdahas.put(devName, bdaService.get(devName.trim()));
				}
			}

			SecuRemote.LOG("ScanDevicesInBackground will be started "+bdahas);
			SecuRemote.LOG("S context ::: "+sContext);
			if(sContext == null){
				sContext = locContext;
			}
			// The new scanner is cached so later calls for the same name reuse it.
			ScanDevicesInBackground sd = new ScanDevicesInBackground(sContext,bdahas, devName);
			scanhas.put(devName, sd);

		}


	}


	// Handler for the status request time out
	public static Handler lochandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INSTRUCTION_TIMEOUT:
				// Acts only if monitoring is still flagged when the timeout fires; otherwise the
				// message is ignored.
				if(isRegionMonitoring){
					isRegionMonitoring = false;
					if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size()>0){
						Enumeration<?> dev = DeviceDBAdapter.gat_instHash.keys();
						while (dev.hasMoreElements()) {
							Object key = dev.nextElement();
							Object value = DeviceDBAdapter.gat_instHash.get(key);	
							// Entries whose value equals the status code are removed both from the
							// in-memory table and from the database by trimmed key, with the
							// adapter created lazily and opened only around the delete; a
							// non-numeric value throws NumberFormatException.
							if(Integer.valueOf(String.valueOf(value)) == SecuRemote.gat_status){
								DeviceDBAdapter.gat_instHash.remove(key);
								if(SecuRemote.deviceAdapter == null && context != null)
									SecuRemote.deviceAdapter = new DeviceDBAdapter(context);
								
								if(SecuRemote.deviceAdapter != null){	
								SecuRemote.deviceAdapter.open();
									DeviceDBAdapter.removeEntry_GW((String.valueOf(key)).trim());
								SecuRemote.deviceAdapter.close();
								}
							}
						}	
					}
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

}
