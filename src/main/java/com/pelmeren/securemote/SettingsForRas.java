/*
 * Shows the settings list for the device held in SecuRemote.BDA. Each onResume reloads that
 * device's stored properties from the database and builds the list adapter from them. For serial
 * numbers starting with "RAS", it unpacks the stored autoLockUnlock number into four flags with
 * updateValue. It also reads the major firmware version to choose between the list with "Firmware
 * Upgrade" and the one without. Serial numbers starting with "SAF" get a short list with no flags.
 * A broadcast receiver lives from onCreate to onDestroy and shows toasts or a dialog for
 * connection events, and each touch restarts the shared connection timer while any device is
 * connected.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.adapter.RasAndSafSettingAdapter;
import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.Enumeration;
import java.util.Hashtable;

public class SettingsForRas extends Activity {

    private ListView listOfDeviceSettings;
    private TextView txtDeviceName;
    private securemoteapp appStorage;
    private BleDbHelper dbhelper;
    /**
     * Property table for the current device, keyed by property name. onResume clears it and
     * replaces it with a fresh copy from the database on every resume.
     */
    private Hashtable<String, String> list;

    /**
     * These four flags are filled by updateValue from the stored autoLockUnlock number and passed
     * to the RAS adapter. They start false and keep their last values when a later resume finds no
     * usable number.
     */
    private boolean isMotionSensor = false;
    private boolean isExteriorButton = false;
    private boolean isAutoLockEnable = false;
    private boolean isAutoUnlockEnable = false;

    private RasAndSafSettingAdapter adapter;
    /**
     * Row labels for RAS devices whose major firmware version is above 2. This list differs from
     * rasSettings only by the "Firmware Upgrade" row.
     */
    String[] rasSettingswithFirmware = new String[]{"Device Name or Alias", "Serial Number", "Admin PIN",
            "User PIN", "Users", "Audit Trail", "Motion Sensor", "Email Notification", "Exterior Smart Button",
            "Sound Notification", "Set Location", "Firmware Upgrade", "Proximity Security", "About"};

    String[] rasSettings = new String[]{"Device Name or Alias", "Serial Number", "Admin PIN",
            "User PIN", "Users", "Audit Trail", "Motion Sensor", "Email Notification", "Exterior Smart Button",
            "Sound Notification", "Set Location", "Proximity Security", "About"};

    /**
     * Short row list used for devices whose serial number starts with "SAF". That adapter gets no
     * flag values.
     */
    String[] safSettings = new String[]{"Device Name or Alias", "Serial Number", "User PIN", "About"};


    /**
     * Receives the intents matched by Utils.makeGattUpdateIntentFilter for as long as the activity
     * exists. Only failures and the ACTION_DFUMODE broadcast produce visible feedback; the
     * connected and disconnected actions do nothing here.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelmeren.securemote.ACTION_CONNECT_FAIL".equals(action)) {
                Toast t = Toast.makeText(getApplicationContext(), "Device Connection Fail", Toast.LENGTH_SHORT);
                t.show();
            } else if ("com.pelmeren.securemote.ACTION_DEVICE_NOT_FOUND".equals(action)) {
                Toast t = Toast.makeText(getApplicationContext(), "Device Not Found", Toast.LENGTH_SHORT);
                t.show();
            } else if ("com.pelmeren.securemote.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.pelmeren.securemote.ACTION_GATT_DISCONNECTED".equals(action)) {
            } else if ("com.pelmeren.common.ACTION_DFUMODE".equalsIgnoreCase(action)) {
                // This action is matched without regard to case, unlike the others, and it opens a
                // dialog rather than a toast.
                showUnpairMessage("Firmware Upgrade",
                        "Please select firmware file from mail having extension .hex and then select open with SecuRemote application option.");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_for_ras);
        // Views and the database helper must be looked up before onResume, which uses both.
        initilization();
        // Hands this activity to the shared device actor when one exists, so that actor works with
        // the screen now in front.
        if (SecuRemote.BDA != null)
            SecuRemote.BDA.setContext(this);
        // The matching unregisterReceiver is in onDestroy, so the receiver is registered exactly
        // once per instance.
        registerReceiver(mGattUpdateReceiver, Utils.makeGattUpdateIntentFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        txtDeviceName.setText(SecuRemote.home_screen_device_alias);
        if (SecuRemote.BDA != null) {
            // The old table is emptied before the reference is replaced with the map returned for
            // this serial number and device id.
            if (list != null) {
                list.clear();
            }
            list = dbhelper.getDeviceProperties(SecuRemote.BDA.getDeviceSerialNumber(),SecuRemote.BDA.getDeviceId());
            // The serial-number prefix decides the device kind. A serial number with neither
            // prefix leaves the adapter as it was.
            if (SecuRemote.BDA.getDeviceSerialNumber().startsWith("RAS")) {

                // The flags are only changed when the key exists and holds a non-empty value. A
                // value that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException.
                if (list.containsKey("autoLockUnlock")) {
                    String value = list.get("autoLockUnlock");
                    Log.e("autoLockUnlock", "autoLockUnlock value == " + value);
                    if (value != null && !value.equalsIgnoreCase(""))
                        updateValue(Integer.parseInt(value));
                }
                // The version stays 0 when no revision is stored, and that selects the list
                // without "Firmware Upgrade".
                int version = 0;
                if (list.get("softwareRevision") != null) {
                    // The stored revision is hex. After padding and decoding to ASCII, everything
                    // before the first "." is the major number, e.g. "3.1" gives 3. The decoded
                    // text without a "." is taken whole as the major number.
                    String sre = Utils.padIt(list.get("softwareRevision"));
                    String ver = Utils.hexStringToAscii(sre);
                    String verNo = null;
                    if (ver != null) {
                        int dot = ver.indexOf(".");
                        verNo = dot >= 0 ? ver.substring(0, dot) : ver;
                    }
                    if (verNo != null) {
                        version = Integer.parseInt(verNo);
                    }
                }
                // For example, a decoded "3.1" gives 3, which is greater than 2, so the firmware
                // list is used. A decoded "2.9" gives 2, which selects rasSettings.
                if (version > 2) {
                    adapter = new RasAndSafSettingAdapter(this, rasSettingswithFirmware, list, dbhelper, isMotionSensor, isExteriorButton,
                            isAutoUnlockEnable, isAutoLockEnable);
                }else
                    adapter = new RasAndSafSettingAdapter(this, rasSettings, list, dbhelper, isMotionSensor, isExteriorButton, isAutoUnlockEnable, isAutoLockEnable);

            } else if (SecuRemote.BDA.getDeviceSerialNumber().startsWith("SAF")) {
                // SAF devices use the four-argument constructor, so no flag values reach this
                // adapter.
                adapter = new RasAndSafSettingAdapter(this, safSettings, list, dbhelper);
            }
        }
        // The adapter is a field, so when neither branch runs on this resume, the adapter from an
        // earlier resume is set again if there is one.
        if (adapter != null)
            listOfDeviceSettings.setAdapter(adapter);
    }

    // Bit flags: 1 auto-unlock, 2 auto-lock, 4 exterior button, 8 motion sensor
    private void updateValue(int intVal) {
        // Each value from 0 to 15 sets all four flags. For example, 13 = 8 + 4 + 1 turns on motion
        // sensor, exterior button and auto-unlock, and leaves auto-lock off. Values outside 0 to
        // 15 match no branch and leave the flags unchanged.
        if (intVal == 0) {
            isAutoUnlockEnable = false;
            isAutoLockEnable = false;
            isExteriorButton = false;
            isMotionSensor = false;
        } else if (1 == intVal) {
            isAutoUnlockEnable = true;
            isAutoLockEnable = false;
            isExteriorButton = false;
            isMotionSensor = false;
        } else if (2 == intVal) {
            isAutoUnlockEnable = false;
            isAutoLockEnable = true;
            isExteriorButton = false;
            isMotionSensor = false;
        } else if (3 == intVal) {
            isAutoUnlockEnable = true;
            isAutoLockEnable = true;
            isExteriorButton = false;
            isMotionSensor = false;
        } else if (4 == intVal) {
            isAutoUnlockEnable = false;
            isAutoLockEnable = false;
            isExteriorButton = true;
            isMotionSensor = false;
        } else if (5 == intVal) {
            isAutoUnlockEnable = true;
            isAutoLockEnable = false;
            isExteriorButton = true;
            isMotionSensor = false;
        } else if (6 == intVal) {
            isAutoUnlockEnable = false;
            isAutoLockEnable = true;
            isExteriorButton = true;
            isMotionSensor = false;

        } else if (7 == intVal) {
            isAutoUnlockEnable = true;
            isAutoLockEnable = true;
            isExteriorButton = true;
            isMotionSensor = false;
        } else if (8 == intVal) {
            isAutoUnlockEnable = false;
            isAutoLockEnable = false;
            isExteriorButton = false;
            isMotionSensor = true;

        } else if (9 == intVal) {
            isAutoUnlockEnable = true;
            isAutoLockEnable = false;
            isExteriorButton = false;
            isMotionSensor = true;

        } else if (10 == intVal) {
            isAutoUnlockEnable = false;
            isAutoLockEnable = true;
            isExteriorButton = false;
            isMotionSensor = true;

        } else if (11 == intVal) {
            isAutoUnlockEnable = true;
            isAutoLockEnable = true;
            isExteriorButton = false;
            isMotionSensor = true;

        } else if (12 == intVal) {
            isAutoUnlockEnable = false;
            isAutoLockEnable = false;
            isExteriorButton = true;
            isMotionSensor = true;

        } else if (13 == intVal) {
            isAutoUnlockEnable = true;
            isAutoLockEnable = false;
            isExteriorButton = true;
            isMotionSensor = true;

        } else if (14 == intVal) {
            isAutoUnlockEnable = false;
            isAutoLockEnable = true;
            isExteriorButton = true;
            isMotionSensor = true;

        } else if (15 == intVal) {
            isAutoUnlockEnable = true;
            isAutoLockEnable = true;
            isExteriorButton = true;
            isMotionSensor = true;
        }
    }

    /**
     * Must run before onResume. It casts the application object to securemoteapp to reach the
     * shared BleDbHelper.
     */
    private void initilization() {
        txtDeviceName = (TextView) findViewById(R.id.setting_for_ras_txt_devicename);
        listOfDeviceSettings = (ListView) findViewById(R.id.setting_for_ras_list);
        appStorage = (securemoteapp) getApplicationContext();
        dbhelper = appStorage.getDbhelper();
        list = new Hashtable<String, String>();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_ENABLE_BT is handled; other request codes are ignored.
        switch (requestCode) {
            case SecuRemote.REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    Toast t = Toast.makeText(this, "Please wait while getting audit log record", Toast.LENGTH_SHORT);
                    t.show();
                    if (SecuRemote.BDA != null) {
                        // Stored audit records for the current device name are deleted before the
                        // device actor is asked to refresh the audit log counter. The refresh
                        // therefore starts from an empty local table.
                        dbhelper.deleteauditRecord(SecuRemote.home_screen_device_name);
                        SecuRemote.BDA.deviceIsReadyForCommunication("RefreshAuditLogCounter", null);
                    }
                } else {
                    Toast.makeText(this, "Please enable Bluetooth from Settings->Connections",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Restart the connection timeout on touch while any device is connected
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Only the first touch of a gesture restarts the timer; moves and releases pass straight
        // through.
        final int eventaction = ev.getAction();
        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                boolean isanyconnected = false;
                // The loop scans the shared table of device actors and stops at the first one that
                // reports a connection.
                if (null != Utils.getHashconnectedbda() && Utils.getHashconnectedbda().size() > 0) {
                    Enumeration<String> e = Utils.getHashconnectedbda().keys();
                    while (e.hasMoreElements()) {
                        String bdinformationtobeused = (String) e.nextElement();
                        PelmerenDeviceActor deviceactor = (PelmerenDeviceActor) Utils.getHashconnectedbda().get(bdinformationtobeused);
                        if (deviceactor.isConnected()) {
                            isanyconnected = true;
                            break;
                        }
                    }
                }
                if (isanyconnected) {
                    // The old timer is cancelled before a new one replaces it, so only one timer
                    // runs at a time. The new timer runs 20000 ms with a tick every 1000 ms.
                    if (Utils.getTimer() != null)
                        Utils.getTimer().cancel();
                    CountDownTimer tmr = new ConnectionTimer(SecuRemote.locContext,
                            20000, 1000).start();
                    Utils.setTimer(tmr);
                }
                break;
        }
        // Every event is still passed on, so list rows keep receiving touches.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Public so other code can change the header text after the alias is edited.
     */
    public void setAlias(String alias) {
        txtDeviceName.setText(alias);
    }

    /**
     * Shows a dialog with the given title and message. Its single Ok button only closes the
     * dialog.
     */
    void showUnpairMessage(String title, String msg) {
        // use the Builder class for convenient dialog construction
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the registration made in onCreate, so no broadcasts reach this activity after it is
        // destroyed.
        if (mGattUpdateReceiver != null)
            unregisterReceiver(mGattUpdateReceiver);
    }
}
