package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Activity for the home screen. Its many static fields carry device, user and operation state
 * shared with other screens and services, so changes here affect those callers as well.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SecuRemote extends Activity implements IGPSActivity {

	static String TAG = "SecuRemote";

	public static String home_screen_device_mac = "";
	public static String home_screen_device_name = "";

	LocationManager lManager;
	public static ConnectionWrapper conWrapper;
	private DeviceInfo pending_di = null;

	static String phone_num = null;
	public static String device_version = "1.0.0";
	static String operating_mode = "direct"; // Normal Operation is in Direct Mode

	public static MyDBAdapter dbAdapter = null;
	public static DeviceDBAdapter deviceAdapter = null;
	public static Boolean online_active = false;
	public static boolean code_accepted = false;
	public static boolean isActivityRunning = false;
	public static boolean isOpt = false;
	public static boolean isStoppressed = false;
	public static Activity currentActivityContext = null;
	/**
	 * 999 is the value both fields start with and are reset to once an operation finishes or is
	 * abandoned.
	 */
	public static int pendingRequest = 999, pendingRead = 999;
	public static Boolean superDebug = false;

	public static boolean gateway_paired = false;

	public static int status_online = 0;
	public static int gw_opt_status = 0;
	public static boolean isstatus = false;
	/**
	 * Keys are operation types such as gat_open and gat_close; onlineAuthOK refuses a new request
	 * while either key is present.
	 */
	public static Hashtable gw_pending_operation = new Hashtable();

	public static int gat_optype = 0;
	public static int gat_inBTrange = 0;
	public static int gat_open = 1;
	public static int gat_close = 2;
	public static int gat_status = 9;
	public static int checkstatus = -1;
	/**
	 * Matched with startsWith, so "20.3" and "200" both count as this version, but the default
	 * "1.0.0" does not. A match changes the user lookup to use owner_code instead of phone_num.
	 */
	public static String GURDIAN_GARAGE_VERSION = "20";
	public static String owner_code = "AAAAAAA";
	public static OwnerUserSetting owneruser = null;
	public static String userPin = "false";

	String aliasname;
	String show_status;
	String picked_address = null;
	String picked_name = null;
	String pendingGateActionStr = "none";
	Toast toast = null;

    /**
     * Clears isOpt, so calling this is what marks an operation as finished. Both remembered
     * statuses get the same value whether the device is a door or a garage.
     */
    public void changeStatusWidget(String status) {
        Log.e(TAG, "changeStatusWidget ================================================= " + status);
        isOpt = false;
        last_lock_status = status;
        last_door_status = status;
        if (superDebug) LOG("Setting status widget based on m3: " + status + " ... thread: " + android.os.Process.myTid());

        ImageView gdoor = (ImageView) findViewById(R.id.btnHomeStatus);
        if (gdoor != null) {
            // The status strings end with a period, in the same form as pendingGateActionStr.
            // "unknown" and "normal" have none. Any other value, including "", leaves the current
            // image unchanged.
            if (status.equals("open.")) {
                gdoor.setImageResource(R.drawable.home_garage_is_open);
            } else if (status.equals("closed.")) {
                gdoor.setImageResource(R.drawable.home_garage_is_closed);
            } else if (status.equals("locked.")) {
                gdoor.setImageResource(R.drawable.home_door_locked);
            } else if (status.equals("unlocked.")) {
                gdoor.setImageResource(R.drawable.home_door_unlocked);
            } else if (status.equals("on.")) {
                gdoor.setImageResource(R.drawable.home_led_on);
            } else if (status.equals("off.")) {
                gdoor.setImageResource(R.drawable.home_led_off);
            } else if (status.equals("unknown")) {
                gdoor.setImageResource(R.drawable.status_na);
            } else if (status.equals("normal")) {
                gdoor.setImageResource(R.drawable.home_status);
            }
        }

    }

	private String last_door_status = "closed.";
	private String last_lock_status = "locked.";

    private void showcustommessage() {
        // A Toast and an inflated view must be built on the UI thread, so the work is posted there
        // and this method can be called from any thread.
        runOnUiThread(new Runnable() {

            @Override

            public void run() {
                checkstatus = 1;
                View layout = getLayoutInflater().inflate(R.layout.dlg_toast_garage, null);
                LinearLayout lt = (LinearLayout) layout.findViewById(R.id.lintoast);
                TextView text = (TextView) layout.findViewById(R.id.toast_msg);
                // The background test ignores case but the text test below does not. Any action
                // other than exactly "open.", including "none", shows the "closed" message.
                if (pendingGateActionStr.equalsIgnoreCase("closed.")) {

                    lt.setBackgroundResource(R.drawable.rounded_rect1);
                }
                toast = new Toast(SecuRemote.this);
                toast.setDuration(Toast.LENGTH_LONG);
                if (pendingGateActionStr.equals("open.")) {

                    text.setText("Operation in progress waiting to confirm door is opened");

                } else {
                    text.setText("Operation in progress waiting to confirm door is closed");
                }
                toast.setView(layout);
                toast.show();

            }

        });

    }

    private void SendGarageRequesttoDevice() {


        // Opening and closing each adapter around a single call keeps no database handle open
        // between requests.
        checkstatus = 1;
        deviceAdapter.open();
        DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
        deviceAdapter.close();

        UserInfo ui;
        // Online without a paired gateway always goes online. In every other case a local user
        // record for this device selects the direct path.
        if (online_active) {
            if (gateway_paired) {
                dbAdapter.open();
                // Version "20" devices are looked up by owner_code, others by the phone number.
                if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                    ui = dbAdapter.getEntry2RAS(di.getAddr(), owner_code);

                } else {
                    ui = dbAdapter.getEntry2(di.getAddr(), phone_num);
                }
                dbAdapter.close();
                if (ui != null) {
                    operateGarage();
                } else {
                    operateGarageOnline(di);
                }

            } else {
                operateGarageOnline(di);
            }
        } else { ///// offline mode: check whether a local user exists for the device
            dbAdapter.open();

            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                ui = dbAdapter.getEntry2RAS(di.getAddr(), owner_code);

            } else {
                ui = dbAdapter.getEntry2(di.getAddr(), phone_num);
            }
            dbAdapter.close();
            if (ui != null) {
                operateGarage();

            } else {
                operateGarageOnline(di);
            }
        }

    }

    public void showonlinestatus() {
        String status = null;
        show_status = "";
        LOG("gw_opt_status showonlinestatus" + gw_opt_status);
        // Failures while stopping the spinner or resetting the widget are ignored so that the
        // status is still applied.
        try {
            stopSpin();
            resetStatusWidget();


        } catch (Exception e) {

        }
        // Codes depend on the device name prefix. GARAGE: 1 is open, 2 is closed. DOOR: 3 is
        // locked, 4 or 1 is unlocked. Any other code gives "", which leaves the widget image as it
        // is.
        if (home_screen_device_name.startsWith("GARAGE")) {
            if (status_online == 1) {
                status = "open.";
                show_status = "Opened";
            } else if (status_online == 2) {
                status = "closed.";
                show_status = "Closed";
            } else {
                status = "";
            }
        }
        if (home_screen_device_name.startsWith("DOOR")) {
            if (status_online == 3) {
                status = "locked.";
                show_status = "Locked";
            } else if (status_online == 4 || status_online == 1) {
                status = "unlocked.";
                show_status = "UnLocked";
            } else {
                status = "";
            }

        }
        changeStatusWidget(status);

        aliasname = deviceAdapter.getAliasbyDev(home_screen_device_name);
        // Without a stored alias, the raw device name is used.
        if (aliasname == null)
            aliasname = home_screen_device_name;

        LOG("gw_opt_status message" + gw_opt_status);

        // Resets the gateway status and both pending markers so the next operation starts clean.
        gw_opt_status = 0;
        pendingRead = 999;
        pendingRequest = 999;
    }

    public void displayMessage(String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing this dialog starts the location check, so the Ok button is what
                // triggers the location request.
                dialog.cancel();
                getNetworkLocation();
            }
        });
        try {
            // Showing a dialog for an activity that is no longer running fails, so it is only
            // shown while the flag is set. Any remaining failure is logged and swallowed.
            if (isActivityRunning)
                alertDialog.show();
        } catch (Exception e1) {
            LOG("pairing discovery dialog");
        }
    }

    public void getNetworkLocation() {
        // Uses the shared currentActivityContext rather than this activity, so that field must be
        // set before the call.
        lManager = (LocationManager) currentActivityContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = false;
        try {
            // Only the GPS check is guarded; the network check below is not.
            isGPSEnabled = (lManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        } catch (Exception e) {
            LOG("GPS Exception from getLocation() : " + e.getMessage());
        }

        // flag for network status
        boolean isNetworkEnabled = (lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        // If GPS alone is enabled, neither branch runs and no location is requested.
        if (!isGPSEnabled && !isNetworkEnabled) {


            shownetworknotification("Warning: Location Services Disabled", "To enable Door Left Open alert and to use Status Monitoring with SR Gateway you must enable Location Services for SecuRemote through Android settings: Settings > Location and Security.\n Registered SR Gateway users can set Location from Devices Settings > SR Gateway > Set Location");
        } else if (isNetworkEnabled) {
            if (lManager != null) {
                LOG("pairing setup called network provider");

                // Queued before the request so that message 25011 reaches the handler after 90000
                // ms (90 s), whether or not a fix has arrived.
                Message timeout = Message.obtain();
                timeout.what = 25011;

                Long delayMillis = 90000L;
                if (handler != null)
                    handler.sendMessageDelayed(timeout, delayMillis);
                // A minimum time of 0 and a minimum distance of 0 ask for every update the network
                // provider produces.
                lManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0,
                        0,
                        SecuRemote.this.myNWListener);
                showDialog(46); // network location dialog
            }

        }
    }

    public void shownetworknotification(String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        try {
            if (isActivityRunning)
                alertDialog.show();
        } catch (Exception e1) {
            LOG("pairing discovery dialog");
        }
    }

    // Handles an operate/lock/unlock request and sends it directly, through the gateway or online.
    public Boolean onlineAuthOK(DeviceInfo di) {
        LOG("Status of monitoring inside the OnlineAuthOk due to press of operate or lock or unlock button " + LocationService.isRegionMonitoring);
        // Starting an operation ends region monitoring. The queued message 1234 is removed from
        // this activity's handler if it holds one, otherwise from the connection wrapper's
        // handler.
        if (LocationService.isRegionMonitoring) {
            LocationService.isRegionMonitoring = false;
            try {
                if (handler != null && handler.hasMessages(1234)) {
                    handler.removeMessages(1234);
                } else {
                    Handler handler = conWrapper.getHandler();
                    if (handler != null && handler.hasMessages(1234)) {
                        handler.removeMessages(1234);
                    }
                }
            } catch (Exception e) {
                LOG("Error while getting handler controller in status " + e.getMessage());
            }
            // Drops every gateway entry whose value equals gat_status, both from the hash and from
            // the device database. Values must parse as integers, or Integer.valueOf throws.
            if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0) {
                Enumeration dev = DeviceDBAdapter.gat_instHash.keys();
                while (dev.hasMoreElements()) {
                    Object key = dev.nextElement();
                    Object value = DeviceDBAdapter.gat_instHash.get(key);
                    if (Integer.valueOf(String.valueOf(value)).intValue() == gat_status) {
                        DeviceDBAdapter.gat_instHash.remove(key);
                        deviceAdapter.open();
                        DeviceDBAdapter.removeEntry_GW(String.valueOf(key).trim());
                        deviceAdapter.close();
                    }
                }
            }

        }
        // Marks an operation in progress; changeStatusWidget clears it.
        isOpt = true;
        // Returns true only when the offline path found a local non-type-3 user and sent the
        // command directly. Every other path returns false.
        Boolean rc = false;
        Boolean this_is_online = false;
        String user_phone = phone_num;
        String myphoneCheck;
        // Key for the local user lookups: owner_code for version "20" devices, the phone number
        // otherwise.
        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
            myphoneCheck = owner_code;
        } else {

            myphoneCheck = phone_num;
        }

        if (OnlineComm.is_online) {
            this_is_online = true;
        } else {
            // Check whether the user for this device is in the local database.
            LOG("di.addr" + di.getAddr());
            LOG("di.addr" + myphoneCheck);
            dbAdapter.open();
            UserInfo ui;
            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                ui = dbAdapter.getEntry2RAS(di.getAddr(), myphoneCheck);

            } else {
                ui = dbAdapter.getEntry2(di.getAddr(), phone_num);
            }
            dbAdapter.close();
            LOG("UI" + ui);

            // For the device exist in Local device db.
            if (ui != null) {
                // A type 3 user is handled online.
                if (ui.getType().intValue() == 3) {
                    this_is_online = true;
                } else {
                    rc = true;
                    // Send Direct Commands
                    if(superDebug) LOG("not online user, proceed.");
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // For version "20" devices, owneruser must be non-null here. Its PIN setting
                    // of "1" asks for the password only when opening; userPin "true" asks for it
                    // on every action.
                    if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                            && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                        verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                    } else if (userPin.equals("true")) {
                        verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                    } else {
                        OperateDoor(di.getName(), di.getAddr());
                    }
                }
            } else {
                this_is_online = true;
            }
        }

        if (this_is_online) {

            if (gateway_paired) {
                // Hashtable.contains tests values, not keys, so this asks whether any gateway
                // entry already has the current operation type. In that case timers are cancelled
                // and pending markers reset. A busy message appears only if the entry is an open
                // or a close.
                if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0 && DeviceDBAdapter.gat_instHash.contains(gat_optype)) {

                    cancelMostTimers();
                    isStoppressed = false;
                    pendingRequest = 999;
                    pendingRead = 999;
                    if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0 && DeviceDBAdapter.gat_instHash.contains(gat_open)) {
                        showOKAlertMsg("Operation Request", "SR Application is busy processing open request, please retry again in few seconds");
                    } else if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0 && DeviceDBAdapter.gat_instHash.contains(gat_close)) {
                        showOKAlertMsg("Operation Request", "SR Application is busy processing close request, please retry again in few seconds");
                    }
                } else if (gw_pending_operation != null & gw_pending_operation.containsKey(gat_open)) {
                    showOKAlertMsg("Operation Request", "SR Application is busy processing open request, please retry again in few seconds");
                } else if (gw_pending_operation != null & gw_pending_operation.containsKey(gat_close)) {
                    showOKAlertMsg("Operation Request", "SR Application is busy processing close request, please retry again in few seconds");
                } else
                if(code_accepted && isActivityRunning) {
                    accept();
                }
                else {
                    // In direct mode, a local user record selects the direct command. Without one
                    // the operation type is reset to gat_inBTrange and the request goes online.
                    if (operating_mode != null && operating_mode.equalsIgnoreCase("direct")) {
                        isstatus = false;
                        dbAdapter.open();
                        UserInfo ui;
                        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                            ui = dbAdapter.getEntry2RAS(di.getAddr(), myphoneCheck);

                        } else {
                            ui = dbAdapter.getEntry2(di.getAddr(), myphoneCheck);
                        }
                        dbAdapter.close();
                        if(superDebug) LOG("onlineAuthOK(): " + di.getName());
                        if (ui != null) {
                            picked_address = home_screen_device_mac;
                            picked_name = home_screen_device_name;

                            startSpin();
                            // pending_di is set before the password prompt so the device is still
                            // known after verification.
                            pending_di = di;

                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                    && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else if (userPin.equals("true")) {
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else {

                                OperateDoor(di.getName(), di.getAddr());
                            }
                            // Even after a direct command this path reports false, unlike the
                            // offline path.
                            rc = false;
                        } else {
                            startSpin();
                            gat_optype = gat_inBTrange;
                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                    && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                pending_di = di;
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else if (userPin.equals("true")) {
                                pending_di = di;
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else {
                                onlineOperateDoor(di);
                            }
                        }
                    } else if (LocationDBAdapter.isProximityAdded(SecuRemote.home_screen_device_name)) {
                        if (!LocationService.locationAdapter.isDeviceInrange(SecuRemote.home_screen_device_name)) //// Out of range: operate through the gateway.
                        {
                            try {
                                LOG("'DIALOG_SR_OPERATION_GW' from onlineAuthOk()");
                                // Both levels of failure are only logged, so a failed gateway
                                // request leaves isOpt set.
                                try {
                                    if (pendingGateActionStr != null && pendingGateActionStr.equalsIgnoreCase("open.")) {
                                        gw_garage_open();
                                    } else if (pendingGateActionStr != null && pendingGateActionStr.equalsIgnoreCase("closed.")) {
                                        gw_garage_close();
                                    }

                                } catch (Exception e) {
                                    LOG("Window token Exception");
                                }

                            } catch (Exception e) {
                                LOG("onlineAuthOk() dialog exception : " + e.getMessage());
                            }
                        } else {
                            // In range: same lookup and dispatch as the direct-mode branch.
                            isstatus = false;
                            dbAdapter.open();
                            UserInfo ui;
                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                                ui = dbAdapter.getEntry2RAS(di.getAddr(), myphoneCheck);
                            } else {
                                ui = dbAdapter.getEntry2(di.getAddr(), myphoneCheck);
                            }
                            dbAdapter.close();
                            if(superDebug) LOG("onlineAuthOK(): " + di.getName());
                            if (ui != null) {
                                picked_address = home_screen_device_mac;
                                picked_name = home_screen_device_name;
                                startSpin();
                                if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                        && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                                } else if (userPin.equals("true")) {
                                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                                } else {
                                    OperateDoor(di.getName(), di.getAddr());
                                }
                                rc = false;
                            } else {
                                startSpin();
                                gat_optype = gat_inBTrange;
                                if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                        && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                    pending_di = di;
                                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                                } else if (userPin.equals("true")) {
                                    pending_di = di;
                                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                                } else {
                                    onlineOperateDoor(di);
                                }
                            }
                        }
                    } else {

                        // No proximity region: same lookup and dispatch as the direct-mode branch.
                        isstatus = false;
                        dbAdapter.open();
                        UserInfo ui;
                        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                            ui = dbAdapter.getEntry2RAS(di.getAddr(), myphoneCheck);
                        } else {
                            ui = dbAdapter.getEntry2(di.getAddr(), myphoneCheck);
                        }
                        dbAdapter.close();
                        if(superDebug) LOG("onlineAuthOK(): " + di.getName());
                        if (ui != null) {
                            picked_address = home_screen_device_mac;
                            picked_name = home_screen_device_name;
                            startSpin();
                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                    && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else if (userPin.equals("true")) {
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else {
                                OperateDoor(di.getName(), di.getAddr());
                            }
                            rc = false;
                        } else {
                            startSpin();
                            gat_optype = gat_inBTrange;
                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                    && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                pending_di = di;
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else if (userPin.equals("true")) {
                                pending_di = di;
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else {
                                onlineOperateDoor(di);
                            }
                        }
                    }
                }
            } else {
                // Without a paired gateway, every request goes online. Only userPin decides
                // whether a password is asked; the owner PIN setting is not checked here.
                isstatus = false;
                startSpin();
                gat_optype = gat_inBTrange;

                if (userPin.equals("true")) {
                    pending_di = di;
                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                } else {
                    onlineOperateDoor(di);
                }
            }
        } // if is Online

        return rc;
    }



}
