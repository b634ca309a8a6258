package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import java.util.Calendar;

/**
 * Bluetooth LE APIs used through the adapter and connection wrapper need API level 18 or later.
 */
@TargetApi(18)
public class SecuRemote extends Activity implements IGPSActivity {

    /**
     * Compared as a prefix of device_version, so any version starting with "20" selects the
     * owner_code header instead of phone_num.
     */
    public static String GURDIAN_GARAGE_VERSION = "20";
    public static String owner_code = "AAAAAAA";
    private BleDbHelper dbhelper;

    public static boolean gateway_paired = false;
    public static boolean isActivityRunning = false;
    public static boolean isOpt = false;
    public static BluetoothAdapter adapter = null;
    /**
     * Shared across the whole process; every operate method assumes it is already set before it is
     * called.
     */
    public static ConnectionWrapper conWrapper = null;
    /**
     * Replaced on every operation, so the header time and key always belong to the latest request.
     */
    public static ISSRequestLib lib;
    public static Boolean superDebug = false;
    Context mContext = this;
    Boolean mortise_open_pressed = false;

    int pendingGateAction = 999;

    String next_door = "";
    String next_addr = "";
    Boolean next_is_online = false;

    static Boolean show_addl_info = true;
    public static String home_screen_device_mac = "";
    public static String home_screen_device_name = "";
    public static String home_screen_device_alias = "";
    static Boolean home_screen_device_changed = true;
    static String phone_num = null;
    public static String device_version = "1.0.0";

    public static DeviceDBAdapter deviceAdapter = null;
    static KeyDBAdapter keyAdapter = null;

    // Request codes
    public static int pendingRequest = 999;
    public static int pendingRead = 999;

    public static String selected_name = null;
    public static String selected_addr = null;
    public static BluetoothDevice selected_device = null; //this is the last one selected (more or less)

    public static byte[] online_key_bytes = null;
    public static String online_key = null;
    int gDeviceCount = 0;

    Boolean last_door_is_online = false;

    String pendingGateActionStr = "none";

    Dialog dlg = null;
    Toast toast = null;


    /**
     * Sends open (do_open true) or close to a mortise door. Online requests use codes 10/11 and
     * carry online_key_bytes; offline requests use 8/9.
     */
    public void OperateMortiseDoor(final String door_name, final String _door_addr, Boolean is_online, Boolean do_open) {
        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        last_door_is_online = is_online;

        String door = door_name.trim();
        String door_addr = _door_addr.trim();
        LOG("OP MORTISE DOOR: " + door + ", " + door_addr);

        Calendar calendar = Calendar.getInstance();

        // HOUR is the 12-hour field (0-11), so 3 AM and 3 PM both give 3.
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        // Calendar months start at zero; the +1 turns January from 0 into 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Years before 2000 would come out negative here.
        year -= 2000; //only care about last 2 digits

        lib = new ISSRequestLib();

        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION))
            lib.setHeaderParams(owner_code, door_name, month, day, year, hour, minute);
        else
            lib.setHeaderParams(phone_num, door_name, month, day, year, hour, minute);

        // Header, pairing params and key must all be set before prepareRequest builds the packet.
        lib.setPairingReqParams("TTEESSTT");
        lib.setSecureKey(getSecureKey());

        selected_device = adapter.getRemoteDevice(door_addr);

        // A connection is still starting, so only the request code is recorded and nothing is
        // written here.
        if (pendingRequest == -1) {
            // haven't made a connection to the last door yet.
            // stand by for that device to connect
            LOG("Early connection in progress - stand by...");
            // Arms the cancel timer with a 6000 ms delay so the queued request does not wait
            // forever.
            sendDelayedOpCancel(Long.valueOf(6000));
            if (is_online) {
                if (do_open) {
                    pendingRequest = 10;
                } else {
                    pendingRequest = 11;
                }
                lib.setOperationReqParams(online_key_bytes);
            } else {
                if (do_open) {
                    pendingRequest = 8;
                } else {
                    pendingRequest = 9;
                }
            }
        } else if (conWrapper.isDeviceClosed() && pendingRead != -1) {
            if (is_online) {
                if (do_open) {
                    pendingRequest = 10;
                } else {
                    pendingRequest = 11;
                }
                lib.setOperationReqParams(online_key_bytes);
            } else {
                if (do_open) {
                    pendingRequest = 8;
                } else {
                    pendingRequest = 9;
                }
            }

            sendDelayedOpCancel(Long.valueOf(6000));
            conWrapper.connectDevice(selected_device);
            LOG("Please wait... Connecting Device: " + door_addr);
        } else {
            LOG("Using existing bt connection to operate door");
            sendDelayedOpCancel();
            sendDelayedBtKill();
            if (is_online) {
                if (do_open) {
                    pendingRequest = 10;
                } else {
                    pendingRequest = 11;
                }
                lib.setOperationReqParams(online_key_bytes);
            } else {
                if (do_open) {
                    pendingRequest = 8;
                } else {
                    pendingRequest = 9;
                }
            }

            conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
            lib.getRequestString();
            pendingRead = pendingRequest;
            pendingRequest = 999;
            if (superDebug) LOG("set pendingRequest = 999");
        }


    }

    /**
     * Remembers the target in next_* and takes the open/close choice from mortise_open_pressed.
     */
    public void OperateMortiseDoor(String door_name, String door_addr, Boolean is_online) {
        next_door = door_name;
        next_addr = door_addr;
        next_is_online = is_online;
        OperateMortiseDoor(door_name, door_addr, is_online, mortise_open_pressed);
    }

    public void OperateDoor(String door_name, String _door_addr) {
        OperateDoor(door_name, _door_addr, false);
    }

    /**
     * Names starting "DOOR-" go to the mortise path. Names starting "GATE-" go to the gate path
     * only when device_version starts with "24". Every other device gets the plain door request,
     * code 6 online or 4 offline.
     */
    public void OperateDoor(String door_name, String _door_addr, Boolean is_online) {

        deviceAdapter.open();
        // The lookup uses the address before it is trimmed; later steps use the trimmed copy.
        DeviceInfo di1 = deviceAdapter.getEntry(_door_addr);
        deviceAdapter.close();
        if (di1 != null) {
            if (di1.getName().startsWith("DOOR-")) {
                if (superDebug) LOG("OperateDoor() - looks like mortise door: " + di1.getName());
                OperateMortiseDoor(door_name, _door_addr, is_online);
                return;
            } else if (di1.getName().startsWith("GATE-") && device_version.startsWith("24")) {
                if (superDebug) LOG("OperateDoor() - looks like mortise door: " + di1.getName());
                operateGateReal(pendingGateAction, door_name, _door_addr);
                return;
            }
        }

        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        String door = door_name.trim();
        String door_addr = _door_addr.trim();

        last_door_is_online = is_online;  //for use in screen refresh

        // Offline door with an open/closed status pending: check the door status instead
        if (is_online == false && pendingGateActionStr != null && (pendingGateActionStr.equalsIgnoreCase("open.")
                || pendingGateActionStr.equalsIgnoreCase("closed.")))
        {
            Toast.makeText(mContext, "SR is checking door status", Toast.LENGTH_SHORT).show();
            getDoorStatus(door, door_addr);
            return;
        }

        LOG("OP DOOR: " + door + ", " + door_addr);

        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        year -= 2000; //only care about last 2 digits

        lib = new ISSRequestLib();

        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION))
            lib.setHeaderParams(owner_code, door_name, month, day, year, hour, minute);
        else
            lib.setHeaderParams(phone_num, door_name, month, day, year, hour, minute);

        lib.setPairingReqParams("TTEESSTT");
        lib.setSecureKey(getSecureKey());

        if (pendingRequest == -1) {
            // haven't made a connection to the last door yet.
            // stand by for that device to connect
            LOG("Early connection in progress - stand by...");
            sendDelayedOpCancel(Long.valueOf(6000));
            if (is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
        } else if (conWrapper.isDeviceClosed() && pendingRead != -1) {

            selected_device = adapter.getRemoteDevice(door_addr);

            if (is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
            sendDelayedOpCancel(Long.valueOf(6000));
            conWrapper.connectDevice(selected_device);
            home_screen_device_changed = false;
            LOG("Please wait... Connecting Device: " + door_addr);

        } else {
            LOG("Using existing bt connection to operate door");
            sendDelayedOpCancel();
            sendDelayedBtKill();
            if (is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
            conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
            lib.getRequestString();
            pendingRead = pendingRequest;
            pendingRequest = 999;
            if (superDebug) LOG("set pendingRequest = 999");
        }
    }

    /**
     * A missing or expired stored key triggers a background fetch; a valid key is decoded and used
     * straight away. The spinner is started on both paths.
     */
    public void operateGarageOnline(DeviceInfo di) {

        KeyInfo k = null;
        // A null di leaves k null, so the auth task is started with null.
        if (di != null) k = getKey(di.getAddr());
        //Looks like there is no key for home_screen_device_mac
        if (k == null) {
            if (superDebug) LOG("Getting a new key from server...");
            startSpin();
            new bgAuthTask().execute(di);
        } else {
            startSpin();
            // There is a key, but is the local system time before expiration time?
            Calendar exp_date = Calendar.getInstance();
            // The expiry is stored as epoch milliseconds in text form. Text that is not a number
            // throws NumberFormatException.
            Long t = Long.parseLong(k.getExpires());
            exp_date.setTimeInMillis(t);
            Calendar now = Calendar.getInstance();
            Long tnow = now.getTimeInMillis();
            // The key stays valid strictly before the expiry; at the exact millisecond it counts
            // as expired.
            if (tnow < t) {
                if (superDebug) LOG("Using stored online key for door");
                if (superDebug) LOG("tnow: " + tnow + ", stored exp time: " + t);
                online_key_bytes = Base64Coder.decode(k.getOkey());
                online_key = bytesToHex(online_key_bytes);
                OperateDoor(selected_name, selected_addr, true);
            } else {
                if (superDebug) LOG("Stored online key is expired.  Getting new one...");
                // Keys are deleted for selected_addr, not for di's address.
                delKeys(selected_addr);
                if (superDebug) LOG("tnow: " + tnow + ", stored exp time: " + t);
                new bgAuthTask().execute(di);
            }
        }

    }

    /**
     * Operates home_screen_device_mac and reuses last_door_is_online from the previous operation
     * instead of taking a flag. An entry must exist; a null entry causes a NullPointerException at
     * getName.
     */
    public void operateGarage() {
        deviceAdapter.open();
        DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
        deviceAdapter.close();

        String door_name = di.getName();
        String door_addr = di.getAddr();

        LOG("OP DOOR: " + door_name + ", " + door_addr);

        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        year -= 2000; //only care about last 2 digits

        lib = new ISSRequestLib();

        // The owner_code header uses home_screen_device_name, while the phone header uses the name
        // read from the database.
        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION))
            lib.setHeaderParams(owner_code, home_screen_device_name, month, day, year, hour, minute);
        else
            lib.setHeaderParams(phone_num, door_name, month, day, year, hour, minute);

        lib.setPairingReqParams("TTEESSTT");
        lib.setSecureKey(getSecureKey());

        if (pendingRequest == -1) {
            // haven't made a connection to the last door yet.
            // stand by for that device to connect
            LOG("Early connection in progress - stand by...");
            sendDelayedOpCancel(Long.valueOf(6000));
            if (last_door_is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
        } else if (conWrapper.isDeviceClosed() && pendingRead != -1) {

            selected_device = adapter.getRemoteDevice(door_addr);

            if (last_door_is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
            sendDelayedOpCancel(Long.valueOf(6000));
            conWrapper.connectDevice(selected_device);
            home_screen_device_changed = false;
            LOG("Please wait... Connecting Device: " + door_addr);
        } else {
            LOG("Using existing bt connection to operate door");
            sendDelayedOpCancel();
            sendDelayedBtKill();
            if (last_door_is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
            conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
            lib.getRequestString();
            pendingRead = pendingRequest;
            pendingRequest = 999;
            if (superDebug) LOG("set pendingRequest = 999");
        }
    }


    void showOKAlertMsg(String title, String msg) {
        showOKAlertMsg(title, msg, false);
    }


    /**
     * Does nothing while the activity is not running. xfinish closes the activity after the user
     * presses Ok.
     */
    void showOKAlertMsg(final String title, String msg, final Boolean xfinish) {
        LOG(title + ": " + msg);
        if (isActivityRunning == false)
            return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (gateway_paired) {
                            refreshList();
                            dialog.dismiss();

                            // Titles are matched by substring. Error titles stop the spinner and
                            // reset the widget; any other title restarts the spinner. This only
                            // applies once a gateway is paired.
                            if (title.contains("Operation Failed") || title.contains("Error")
                                    || title.contains("Internet") || title.contains("Account Activation")
                                    || title.contains("Online Auth Failed") || title.contains("Security Key Mismatch")
                                    || title.contains("Lock Type Error") || title.contains("Message Conflict")
                                    || title.contains("Door Jammed") || title.contains("Hardware Timeout Error")
                                    || title.contains("Operation Failed")
                                    ) {
                                try {
                                    stopSpin();
                                } catch (NullPointerException npe) {
                                } catch (Exception ex) {
                                }
                                if (toast != null)
                                    toast.cancel();
                                resetStatusWidget();
                            } else {
                                startSpin();
                            }
                            if (xfinish) {
                                finish();
                            }
                        } else {
                            if (title.contains("Online Auth Failed") || title.contains("Internet")) {
                                resetStatusWidget();
                            }
                            dialog.dismiss();
                            if (xfinish) {
                                finish();
                            }
                        }
                    }
                });
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);

        // show can throw once the window is gone, so the failure is only logged.
        try {
            if (isActivityRunning)
                dialogBuilder.show();
        } catch (Exception e) {
            LOG("OOPS: I can't show a showOKAlertMsg dialog: " + e.getMessage());
        }
    }


    public void dlg_GW_error(String title, String msg) {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(getLayoutInflater().inflate(R.layout.dlg_custom_title, null));

        TextView textView = (TextView) dlg.findViewById(R.id.err_message);
        textView.setText(msg);
        Button btnRetry = (Button) dlg.findViewById(R.id.btnRetry);
        Button btnRetryCancel = (Button) dlg.findViewById(R.id.btnRetryCancel);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // authenticate runs inside the click handler, so the UI thread waits for it.
                if (OnlineComm.authenticate(home_screen_device_name)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SecuRemote.this.stopSpin();
                                SecuRemote.this.resetStatusWidget();
                                SecuRemote.this.startSpin();
                            } catch (Exception e) {
                            }
                            Toast.makeText(SecuRemote.this, "Request was successfully sent to SRO server. Please wait as this operation will take few seconds to complete", Toast.LENGTH_SHORT).show();

                        }
                    });
                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the dialog is posted to the UI thread, while the
                            // stop/refresh/reset calls below run right away.
                            isOpt = false;
                            showOKAlertMsg("Error", OnlineComm.error_msg);
                        }
                    });

                    SecuRemote.this.stopSpin();
                    SecuRemote.this.refreshList();
                    SecuRemote.this.resetStatusWidget();
                }

            }
        });

        btnRetryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SecuRemote.this.stopSpin();
                SecuRemote.this.refreshList();
                SecuRemote.this.resetStatusWidget();
                dlg.dismiss();
            }
        });

        if (isActivityRunning)
            dlg.show();
    }


    /**
     * Names starting "RAS" or "SAF" take their alias from dbhelper and return early, skipping the
     * device table.
     */
    public void refreshList() {
        loadPreferences();
        DeviceInfo di = null;
        try {
            if (home_screen_device_name != null && ((home_screen_device_name.startsWith("RAS")) || (home_screen_device_name.startsWith("SAF")))) {
                String alias = dbhelper.getAliasNameOfDevice(home_screen_device_name);
                home_screen_device_alias = alias;
                updateVersionBar();
                savePreferences();
                return;
            } else {
                deviceAdapter.open();
                di = deviceAdapter.getEntry(home_screen_device_mac);
                deviceAdapter.close();
            }
        } catch (IllegalStateException ise) {
        }

        if (di != null) {
            if (superDebug) LOG("refreshList(): " + di.getName());
            home_screen_device_alias = di.getAlias();
            updateVersionBar();
            savePreferences();
            if (di.getType() != null) {

                if (di.getType().equals("online")) {

                    keyAdapter.open();
                    KeyInfo ki = keyAdapter.getEntry(di.getAddr());
                    keyAdapter.close();

                    if (ki != null && ki.getOkey() != null) {
                        if (!ki.getOkey().equals("")) {
                            // a stored online key exists; nothing else is done with it here
                        }
                    }
                }

            }
        }
    }

    public void home_dialog1() {
        // A count of zero or less means no device was paired, so the dialog is skipped.
        if (gDeviceCount <= 0) {
            Log.e("SecuRemote", "Initial pairing failed or aborted - skipping addl info dialog");
            return;
        }
        if (show_addl_info) {


            final Dialog dlg = new Dialog(this);
            dlg.setContentView(R.layout.dlg_addl_info);
            dlg.setTitle("ADDITIONAL INFORMATION");
            dlg.setCancelable(true);

            final CheckBox cb1 = (CheckBox) dlg.findViewById(R.id.cknono);
            Button b1 = (Button) dlg.findViewById(R.id.btn_addl_info_close);
            b1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Checking the box turns the dialog off by clearing a static field.
                    if (cb1.isChecked())
                        show_addl_info = false;
                    else
                        show_addl_info = true;
                    dlg.dismiss();

                }
            });
            if (isActivityRunning)
                dlg.show();
        }
    }


    /**
     * Each char becomes unpadded hex followed by a space. For example "AB" gives "41 42 ", a
     * newline gives "a ", and an empty string gives "".
     */
    static String getHexString(String data) {
        String out = "";
        for (int i = 0; i < data.length(); i++) {
            out += (Integer.toHexString((int) data.charAt(i))) + " ";
        }
        return out;
    }

    public void handleDoorResponse(String msg) {
        handleDoorResponse(msg, false);
    }
}
