/*
 * Shows an on/off switch for the exterior button of the current device and sends the chosen value
 * to the device. The switch starts from SecuRemote.BDA and flips on each tap, and the save button
 * is enabled only while the switch differs from that starting value. Save, either directly or
 * after the Bluetooth enable dialog, looks up the ADMIN user for the home screen device, packs it
 * with the flag into a 20-byte record and hands it to the device actor, leaving the screen open.
 * The static finishActivity is the step that stores the flag locally and closes the screen.
 * Touches restart the shared idle connection timer.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.Enumeration;
import java.util.Hashtable;

public class SettingsSmartButton extends Activity implements View.OnClickListener {

    private static final int REQUEST_ENABLE_BT = 2;

    ImageView btnSmartButton;
    private Button btnSave;

    private securemoteapp appStorage;
    private static BleDbHelper dbhelper;
    /**
     * Static so finishActivity can read it; it keeps the last value when SecuRemote.BDA is null at
     * onCreate.
     */
    static boolean isExteriorEnable = false;
    private boolean isPrevious = false;
    private static Context context;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ble_setting_smartbutton);
        initView();
        context = this;

        if (SecuRemote.BDA != null) {
            // Read from the device object in memory, not from the database.
            isExteriorEnable = SecuRemote.BDA.isExteriorEnable();
        }
        // Baseline for the save button, which stays enabled only while the switch differs from
        // this value.
        isPrevious = isExteriorEnable;

        prepareView();
        startListner();

        btnSave.setEnabled(false);
    }

    private void initView() {
        btnSmartButton = (ImageView) findViewById(R.id.smart_btn_switch);
        btnSave = (Button) findViewById(R.id.setting_ext_save);
        appStorage = (securemoteapp)getApplicationContext();
        dbhelper = appStorage.getDbhelper();
    }

    private void prepareView() {
        setDefaultSettings(isExteriorEnable);
    }

    private void startListner() {
        btnSmartButton.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.smart_btn_switch) {
            if (!isExteriorEnable) {
                isExteriorEnable = true;

                // Example: starting on, a tap turns it off and enables save, and a second tap
                // restores on and disables save.
                if(isExteriorEnable != isPrevious) {
                    btnSave.setEnabled(true);
                }else {
                    btnSave.setEnabled(false);
                }
                setDefaultSettings(isExteriorEnable);

            } else {
                isExteriorEnable = false;

                if(isExteriorEnable != isPrevious) {
                    btnSave.setEnabled(true);
                }else {
                    btnSave.setEnabled(false);
                }
                setDefaultSettings(isExteriorEnable);
            }

        }else if(v.getId() == R.id.setting_ext_save) {
            // With no adapter the check is skipped and the send happens at once; a disabled
            // adapter defers the send to onActivityResult after the system enable dialog.
            if (SecuRemote.adapter!=null && !SecuRemote.adapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            else {
                // Nothing is sent when SecuRemote.BDA is null. isPrevious moves to the new value
                // before the admin lookup, so a missing ADMIN row still counts as saved for later
                // toggles.
                if(SecuRemote.BDA != null) {
                    Log.e("Setting Exterior", "isExteriorEnable = "+isExteriorEnable);
                    Toast t = Toast.makeText(this, "Please wait while updating Exterior button setting",Toast.LENGTH_SHORT);
                    t.show();
                    if (isExteriorEnable) {
                        isPrevious = isExteriorEnable;
                        // The adapter is opened only around this one query and is closed before
                        // the record is built.
                        SecuRemote.dbAdapter.open();
                        UserInfo userInfo = SecuRemote.dbAdapter.getAdminUser("ADMIN",SecuRemote.home_screen_device_mac);
                        SecuRemote.dbAdapter.close();

                        if(userInfo != null) {
                            // The last argument sets the second-highest bit (64) of the option
                            // byte in the record.
                            byte[] formattedDeviceUsers = sendUserData(userInfo.getName(),userInfo.getPhone(),userInfo.getOptionByte(),true);

                            // These four keys are the request data for the ExternalButtonSettings
                            // command; deviceUser carries the 20-byte record, turned into a String
                            // with the platform default charset.
                            Hashtable<String,String > requiredData = new Hashtable<String, String>();
                            requiredData.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
                            requiredData.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
                            requiredData.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
                            requiredData.put("deviceUser", new String(formattedDeviceUsers));
                            // Save neither closes the screen nor writes the local database here;
                            // both happen in finishActivity.
                            SecuRemote.BDA.deviceIsReadyForCommunication("ExternalButtonSettings", requiredData);
                        }
                    } else {
                        // Same path as the enabled branch, but the bit is cleared.
                        isPrevious = isExteriorEnable;
                        SecuRemote.dbAdapter.open();
                        UserInfo userInfo = SecuRemote.dbAdapter.getAdminUser("ADMIN",SecuRemote.home_screen_device_mac);
                        SecuRemote.dbAdapter.close();

                        if(userInfo != null) {
                            byte[] formattedDeviceUsers = sendUserData(userInfo.getName(),userInfo.getPhone(),userInfo.getOptionByte(),false);

                            Hashtable<String,String > requiredData = new Hashtable<String, String>();
                            requiredData.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
                            requiredData.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
                            requiredData.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
                            requiredData.put("deviceUser", new String(formattedDeviceUsers));
                            SecuRemote.BDA.deviceIsReadyForCommunication("ExternalButtonSettings", requiredData);
                        }
                    }
                }

            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        switch (requestCode) {
            // Runs the same send as onClick only when Bluetooth was turned on; otherwise the user
            // is told to enable it manually and nothing is sent.
            case REQUEST_ENABLE_BT:
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    if(SecuRemote.BDA != null) {
                        Log.e("Setting Exterior", "isExteriorEnable = "+isExteriorEnable);
                        Toast t = Toast.makeText(this, "Please wait while updating Exterior button setting",Toast.LENGTH_SHORT);
                        t.show();
                        if (isExteriorEnable) {
                            isPrevious = isExteriorEnable;
                            SecuRemote.dbAdapter.open();
                            UserInfo userInfo = SecuRemote.dbAdapter.getAdminUser("ADMIN",SecuRemote.home_screen_device_mac);
                            SecuRemote.dbAdapter.close();

                            if(userInfo != null) {
                                byte[] formattedDeviceUsers = sendUserData(userInfo.getName(),userInfo.getPhone(),userInfo.getOptionByte(),true);

                                Hashtable<String,String > requiredData = new Hashtable<String, String>();
                                requiredData.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
                                requiredData.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
                                requiredData.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
                                requiredData.put("deviceUser", new String(formattedDeviceUsers));
                                SecuRemote.BDA.deviceIsReadyForCommunication("ExternalButtonSettings", requiredData);
                            }
                        } else {
                            isPrevious = isExteriorEnable;
                            SecuRemote.dbAdapter.open();
                            UserInfo userInfo = SecuRemote.dbAdapter.getAdminUser("ADMIN",SecuRemote.home_screen_device_mac);
                            SecuRemote.dbAdapter.close();

                            if(userInfo != null) {
                                byte[] formattedDeviceUsers = sendUserData(userInfo.getName(),userInfo.getPhone(),userInfo.getOptionByte(),false);

                                Hashtable<String,String > requiredData = new Hashtable<String, String>();
                                requiredData.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
                                requiredData.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
                                requiredData.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
                                requiredData.put("deviceUser", new String(formattedDeviceUsers));
                                SecuRemote.BDA.deviceIsReadyForCommunication("ExternalButtonSettings", requiredData);
                            }
                        }
                    }
                }else {
                    Toast.makeText(this, "Please enable Bluetooth from Settings->Connections", Toast.LENGTH_SHORT).show();
                }
                break;

            default:

        }
    }

    private void setDefaultSettings(final Boolean isSmartEnable) {

        if (isSmartEnable) {
            btnSmartButton.setImageResource(R.drawable.on_btn);
        } else {
            btnSmartButton.setImageResource(R.drawable.off_btn);
        }

    }
    /**
     * Static, and acts on whichever instance last ran onCreate, because context and dbhelper are
     * set there. Calling it before any instance exists throws. Writes the flag to SecuRemote.BDA,
     * to the database and to the ADMIN row's option byte (as sent, so a later email save keeps
     * it), then closes the screen.
     */
    public static void finishActivity() {
        if(SecuRemote.BDA != null) {
            SecuRemote.BDA.setExteriorEnable(isExteriorEnable);
            dbhelper.updateExteriorButton(SecuRemote.BDA.getDeviceSerialNumber(), isExteriorEnable);
            SecuRemote.dbAdapter.open();
            UserInfo admin = SecuRemote.dbAdapter.getAdminUser("ADMIN", SecuRemote.home_screen_device_mac);
            // Keeps the low six bits and sets bit 64 from the flag, clearing bit 128. For example,
            // 197 (11000101) becomes 5 with the flag off and 69 (01000101) with it on, the same
            // byte sendUserData builds.
            admin.setOptionByte((admin.getOptionByte() & 63) | (isExteriorEnable ? 64 : 0));
            SecuRemote.dbAdapter.updateAdminOptionByte(admin);
            SecuRemote.dbAdapter.close();
        }
        // When no instance is held, nothing is closed.
        if (context != null)
            ((Activity)context).finish();
    }

    // Builds the 20-byte user record: phone/invite code from 0, name from 7, option byte at 19
    private byte[] sendUserData(String userName,String userPhone,Integer userOptionByte,boolean isEnable) {

        // Left-pads to eight binary digits, so 5 becomes 00000101.
        String optionBinary = Integer.toBinaryString(userOptionByte);
        int optionBinaryLen = optionBinary.length();
        for(int i = optionBinaryLen;i<8;i++) {
            optionBinary = "0"+optionBinary;
        }

        String first3Bit = "00";
        if(isEnable)
            first3Bit = "01";
        else
            first3Bit = "00";

        // Drops the top two digits and puts the two-digit prefix in their place. For example,
        // 00000101 with isEnable gives 01000101, which parseInt reads as 69.
        String last5Bit = optionBinary.substring(2, optionBinary.length());
        String finalString = first3Bit+last5Bit;

        Log.e("Final String", "Final == "+finalString);

        byte[] identifiertoSend = new byte[20];
        // The name is formatted to 12 bytes and lands at indexes 7 to 18, while the phone keeps
        // its own length starting at index 0.
        byte [] username_bytes = ISSRequestLib.getFormattedBytes(userName,12);
        byte [] uphone= ISSRequestLib.getFormattedBytes(userPhone,userPhone.length());

        for(int i=0;i<uphone.length;i++)
            identifiertoSend[i] = uphone[i];

        for(int i=0;i<username_bytes.length;i++)
            identifiertoSend[i+7] = username_bytes[i];


        // The cast keeps the low eight bits of the parsed value.
        identifiertoSend[19] = (byte) Integer.parseInt(finalString, 2);
        return identifiertoSend;
    }

    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int eventaction = event.getAction();

        switch(eventaction )
        {
            case MotionEvent.ACTION_DOWN:

                boolean isanyconnected = false;
                // Scans the shared map of actors and stops at the first one that reports a
                // connection.
                if(Utils.getHashconnectedbda() !=null && Utils.getHashconnectedbda().size()>0)
                {

                    Enumeration<String> e = Utils.getHashconnectedbda().keys();
                    PelmerenDeviceActor actor =null;
                    while(e.hasMoreElements()) {
                        Object object = e.nextElement();
                        actor = (PelmerenDeviceActor) Utils.getHashconnectedbda().get(object);
                        if(actor.isConnected()){
                            isanyconnected = true;
                            break;
                        }
                    }

                }
                // Each touch-down with a connection replaces the shared timer with a fresh one, so
                // the countdown restarts from 20 s; with no connection the timer is left running
                // as it was.
                if(isanyconnected) {
                    if(Utils.getTimer()!=null) {
                        Utils.getTimer().cancel();
                    }
                    // Restart the idle connection timer: 20 s total, 1 s ticks
                    CountDownTimer contimer = new ConnectionTimer(SecuRemote.locContext, 20000L, 1000L);
                    contimer.start();
                    Utils.setTimer(contimer);
                }
                break;

            default:

                break;
        }

        // The event is always passed on, so the views still receive every touch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points at this instance, so a newer instance stays reachable
        // from finishActivity.
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }
}
