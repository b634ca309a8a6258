package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.Utils;
import java.util.Hashtable;

/**
 * This only silences lint API-level warnings up to API 18; it does not stop the class running on
 * older releases.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SecuRemote extends Activity implements IGPSActivity {
    public static PelmerenDeviceActor BDA;
    public static String userAuthkey;
    public static String home_screen_device_mac = "";
    public static String home_screen_device_name = "";
    static String phone_num = null;
    static String phone_num_online = "";
    public static String device_version = "1.0.0";
    public static MyDBAdapter dbAdapter = null;
    public static DeviceDBAdapter deviceAdapter = null;
    static KeyDBAdapter keyAdapter = null;
    static String address = null;
    public static String user_passwd = "1234";
    public static int pendingRequest = 999;
    public static int pendingRead = 999;
    public static String selected_name = null;
    public static String selected_addr = null;
    public static Boolean superDebug = false;
    public static String BLEAdminPass = "1234";
    public static String GURDIAN_GARAGE_VERSION = "20";
    public static OwnerUserSetting owneruser = null;
    private ArrayAdapter<String> mQueryDevicesArrayAdapter;
    Context mContext = this;
    ListView queryDevicesListView = null;
    String picked_address = null;
    String picked_name = null;
    String pendingGateActionStr = "none";

    private void openUserPinDialog() {
        final Dialog dlg = new Dialog(mContext);
        dlg.setContentView(R.layout.dlg_enter_admin_password);
        dlg.setTitle("USER PIN");
        dlg.setCancelable(true);
        TextView blah1 = (TextView) dlg.findViewById(R.id.blah1);
        blah1.setText("Please enter the User PIN to access this option");
        TextView blah2 = (TextView) dlg.findViewById(R.id.blah2);
        blah2.setText("Enter User PIN");
        Button b1 = (Button) dlg.findViewById(R.id.btnOK);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before its field is read; the content view stays
                // reachable after dismissal.
                dlg.dismiss();
                EditText et = (EditText) dlg.findViewById(R.id.txtAdminPasswd);
                if (et == null
                        || et.getText().toString().equalsIgnoreCase("")) {
                    Utils.alertDialog(mContext, "Field should not be blank.");
                } else {
                    String entered_passwd = et.getText().toString();
                    // The trimmed input must match user_passwd exactly and case-sensitively.
                    // Whitespace-only input gets past the blank check but trims to "".
                    if (entered_passwd.trim().equals(user_passwd)) {
                        // The spinner starts before the unlock request, since the device reply
                        // arrives asynchronously.
                        startSpin();
                        Hashtable<String, String> values = new Hashtable<String, String>();
                        values.put("serialNumber", BDA.deviceSerialNumber.trim());
                        values.put("userAuthKey", userAuthkey);
                        // The unlock request carries the device serial and the user's auth key.
                        BDA.deviceIsReadyForCommunication("UnLock", values);
                    } else {
                        Utils.alertDialog(mContext, "Wrong User PIN for device!");
                    }
                }
            }
        });
        dlg.show();
    }
    private void openSettingForRas() {
        Intent sndMsgIntent4 = new Intent(mContext,
                SettingsForRas.class);
        // Request code 13 is shared by every settings screen launched from this activity.
        startActivityForResult(sndMsgIntent4, 13);
    }
    void settingsOnClick() {
        // Both counters hold 999 when no request or read is outstanding. Any other value means one
        // is in flight.
        if ((pendingRequest == 999) && (pendingRead == 999)) {
			/*
			 * We only allow one query at a time. If there's one pending,
			 * just ignore the button.
			 */
            Boolean is_full_user = false;
            pendingGateActionStr = "none";
            // LIGHT devices skip the temporary-user check and open SettingsActivity directly.
            if (home_screen_device_name != null && home_screen_device_name.startsWith("LIGHT")) {
                Intent sndMsgIntent4 = new Intent(mContext,
                        com.pelmeren.securemote.SettingsActivity.class);
                startActivityForResult(sndMsgIntent4, 13);
            } else {
                try {
                    LOG("SecuRemote.phone_num" + phone_num);
                    dbAdapter.open();
                    // isTemporary's result is what blocks access; any exception leaves it false.
                    is_full_user = dbAdapter.isTemporary(phone_num);
                    dbAdapter.close();
                } catch (NullPointerException npe) {
                } catch (Exception x) {

                }

                LOG("is_full_user " + is_full_user);
                if (is_full_user) {
                    showOKAlertMsg("Error", "Temporary users may not access settings menu");
                } else {

                    Intent sndMsgIntent4 = new Intent(mContext,
                            com.pelmeren.securemote.OLDSRSettingUser.class);
                    startActivityForResult(sndMsgIntent4, 13);
                }
            }
        } else {
            LOG("Ignoring key input while operation in progress.");
        }
    }

    public String getMyPhoneNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String mynum1 = mTelephonyMgr.getLine1Number();
        LOG("mynum1" + mynum1);
        if (mynum1 != null)
            mynum1 = mynum1.replaceAll("[^0123456789]", "");
        if (mynum1 == null || mynum1.equals("")) {
            loadPreferences();
            LOG("mynum1" + mynum1 + " " + phone_num);
            // A stored number equal to 10101010 is treated the same as no stored number, so the
            // user is asked for one.
            if (phone_num == null || phone_num.equals("10101010")) {
                getNumber();
            }
            mynum1 = phone_num;
            LOG("mynum1" + mynum1);

        }

        if (mynum1 != null) {
            if (mynum1.length() > 11) {
                if (mynum1.substring(0, 1).equalsIgnoreCase("1")) {
                    mynum1 = mynum1.substring(0, 11);
                } else {
                    String tmp = "1" + mynum1;
                    mynum1 = tmp.substring(0, 11);
                }
            } else if (mynum1.length() == 11) {
                if (!mynum1.substring(0, 1).equalsIgnoreCase("1")) {
                    String tmp = "1" + mynum1;
                    mynum1 = tmp.substring(0, 11);
                }
            } else if (mynum1.length() == 10) {
                mynum1 = "1" + mynum1;
            } else {
                try {
                    String tmp;
                    // Pads short numbers to 11 characters with "%" after the leading 1. For
                    // example, "12345" gives len 6 and five "%", so the result is "1%%%%%12345".
                    int len = 11 - mynum1.length();
                    if (len > 1) {
                        tmp = mynum1;
                        for (int x = 0; x < len - 1; x++)
                            tmp = "%" + tmp;
                        mynum1 = "1" + tmp;
                    }
                } catch (Exception x) {
                    // nothing
                }
            }
        }

        return mynum1;

    }

    /**
     * phone must not be null. Dashes are removed. Input shorter than 11 characters is otherwise
     * returned as is.
     */
    public static String fixPhone(String phone) {

        // Only dashes are stripped here; spaces and parentheses remain.
        if (phone.indexOf("-") != -1) {
            phone = phone.replaceAll("-", "");
        }
        if (phone.length() >= 11) {

            return ("1" + phone).substring(0, 11);
        }

        return phone;
    }


    /**
     * Unlike getMyPhoneNumber, this returns only the digits, without padding to 11 characters, and
     * falls back to phone_num_online rather than phone_num.
     */
    public String getMyPhoneNumber2() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String myphone = mTelephonyMgr.getLine1Number();

        try {

            if (myphone != null)
                myphone = myphone.replaceAll("[^0123456789]", "");
            LOG("Phone number : " + myphone);
            if (myphone == null || myphone.equals("")) {
                loadPreferences();
                if (phone_num == null || phone_num.equals("10101010")) {
                    getNumber();
                    // The stored number is reloaded because getNumber may have saved one. A number
                    // typed into the dialog arrives only after this method returns.
                    loadPreferences();
                }
                myphone = phone_num_online;
                if (myphone != null)
                    myphone = myphone.replaceAll("[^0123456789]", "");

            }

            if (myphone != null)
                myphone = myphone.replaceAll("[^0123456789]", "");
        } catch (Exception e) {
            LOG("getMyPhone2() exception....");
        }
        LOG("MyPhoneNumber2 : " + myphone);
        return myphone;
    }

    Dialog dlg = null;

    public void getNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String mynum1 = mTelephonyMgr.getLine1Number();
        // Only one number prompt exists at a time; a previous one is dismissed before a new one is
        // built.
        if (dlg != null) {
            dlg.dismiss();
        }
        if (mynum1 == null || mynum1.equals("")) {
            dlg = new Dialog(mContext);
            // Prompt user to enter his or her phone number, then make
            // phone_num = phone number entered...
            dlg.setContentView(R.layout.dialog_number);
            dlg.setTitle("Mobile Number");
            dlg.setCancelable(false);
            final EditText num = (EditText) dlg.findViewById(R.id.num);
            Button btnSave = (Button) dlg.findViewById(R.id.btnSaveNumber);
            Button btnCancel = (Button) dlg.findViewById(R.id.btnCancelNumber);
            final TextView tv = (TextView) dlg.findViewById(R.id.err_msg);
            tv.setTextColor(Color.RED);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                }
            });
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = num.getText().toString();
                    if (str.equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv.setText("* Please enter valid SmartPhone number.");
                            }
                        });
                        return;
                    }


                    // Builds "\d{n}" for the input's own length, so the match succeeds only if
                    // every character is a digit.
                    String regexStr = "\\d{" + str.length() + "}";
                    if (str.matches(regexStr)) {
                        LOG("SecuRemtoe_pref_number" + str);
                        phone_num_online = str;
                        phone_num = str;
                        // The raw entry is saved before setNumber normalizes it, so the stored
                        // value and the in-memory phone_num can differ.
                        savePreferences(getApplicationContext());
                        phone_num_online = str;
                        phone_num = setNumber(str);
                        loadPreferences();
                        dlg.dismiss();

                    }

                }
            });
            // The dialog is shown only while the activity is running, because showing one on an
            // activity that is not running fails.
            if (isActivityRunning) {
                dlg.show();
            }
        } else {
            if (mynum1 == null || mynum1.equalsIgnoreCase("")) {
                if (!phone_num.equalsIgnoreCase("10101010")) {
                    mynum1 = phone_num;
                }
            }

            phone_num = setNumber(mynum1.replaceAll("[^0123456789]", ""));

            savePreferences(mContext);
            LOG("SecuRemtoe_pref_number else call");
        }
    }

    public static boolean isActivityRunning = false;

    /**
     * Normalizes a digits-only number to 11 characters led by "1". Examples: "5551234567" becomes
     * "15551234567"; "25551234567" becomes "1255512345"+"6" cut to 11, i.e. "12555123456";
     * "123456789" becomes "1%123456789". Numbers of 10 characters or fewer are padded with "%"
     * after the leading 1. Null is returned unchanged.
     */
    public static String setNumber(String mynum1) {

        if (mynum1 != null && mynum1.length() > 11) {
            if (mynum1 != null && mynum1.substring(0, 1).equalsIgnoreCase("1")) {

                mynum1 = mynum1.substring(0, 11);
            } else {
                String tmp = "1" + mynum1;
                mynum1 = tmp.substring(0, 11);
            }
        } else if (mynum1 != null && mynum1.length() == 11) {
            if (!mynum1.substring(0, 1).equalsIgnoreCase("1")) {
                String tmp = "1" + mynum1;
                mynum1 = tmp.substring(0, 11);
            }
        } else if (mynum1 != null && mynum1.length() == 10) {
            mynum1 = "1" + mynum1;
        } else if (mynum1 != null) {
            try {
                String tmp;
                int len = 11 - mynum1.length();
                if (len > 1) {
                    tmp = mynum1;
                    for (int x = 0; x < len - 1; x++)
                        tmp = "%" + tmp;
                    mynum1 = "1" + tmp;
                }
            } catch (Exception x) {
                // nothing
            }
        }


        return mynum1;

    }

    /**
     * Each key operation opens and closes the key database itself, so callers never hold it open.
     */
    public void addKey(KeyInfo k) {
        keyAdapter.open();
        keyAdapter.insertEntry(k);
        keyAdapter.close();
    }

    public KeyInfo getKey(final String device) {
        KeyInfo k;
        keyAdapter.open();
        k = keyAdapter.getEntry(device);
        keyAdapter.close();
        return k;
    }

    public void delKey(final String key) {
        keyAdapter.open();
        keyAdapter.removeEntry(key);
        keyAdapter.close();
    }

    public void delKeys(final String dev) {
        if (superDebug) {
            LOG("delKeys(): " + dev);
        }
        keyAdapter.open();
        keyAdapter.removeKeys(dev);
        keyAdapter.close();
    }

//////////////////////////////////////////////
/////// Multi-device query
/////////////////////////////////////////////

    public void pick_device() {

        mQueryDevicesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        mQueryDevicesArrayAdapter.clear();

        DeviceInfo di;
        deviceAdapter.open();
        // Device rows are read from index 1 and stop at the first missing row, so at most 255
        // devices are listed.
        for (int x = 1; x < 256; x++) {
            di = deviceAdapter.getEntry(x);
            if (di == null)
                break;

            if (di.getAlias() != null && !di.getAlias().trim().equals("")) {
                mQueryDevicesArrayAdapter.add(di.getAlias().trim() + "\n"
                        + di.getAddr().trim());
            } else {
                mQueryDevicesArrayAdapter.add(di.getName().trim() + "\n"
                        + di.getAddr().trim());
            }
        }
        deviceAdapter.close();
        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.dlg_device_picker);
        dlg.setTitle("PICK DEVICE TO QUERY");
        dlg.setCancelable(true);
        queryDevicesListView = (ListView) dlg
                .findViewById(R.id.lv_multi_device);
        queryDevicesListView.setAdapter(mQueryDevicesArrayAdapter);
        // With no devices nothing is queried. With more than one, the home screen device is used.
        if (mQueryDevicesArrayAdapter.getCount() > 0) {
            if (mQueryDevicesArrayAdapter.getCount() == 1) {
                if (superDebug) {
                    LOG("pick_device() - only one device found, using that one");
                }

                String info = mQueryDevicesArrayAdapter.getItem(0);

                // The device address is the last 17 characters of the entry
                String address = info.substring(info.length() - 17);

                if (superDebug) {
                    LOG("Touched: " + info + " " + address);
                }

                picked_address = address;
                int nlidx = info.indexOf((char) 10);
                picked_name = info.substring(0, nlidx);

                if (superDebug) {
                    LOG("name: " + picked_name);
                }
                if (superDebug) {
                    LOG("addr: " + picked_address);
                }

                getDoorStatus(picked_name, picked_address);
            } else {
                if (superDebug)
                    LOG("Using default home screen device for query");
                picked_address = home_screen_device_mac;
                picked_name = home_screen_device_name;
                getDoorStatus(picked_name, picked_address);
            }
        }
    }


    //////////////////////////////////////////////////
    //////   Pick device and launch EditUsers
///////////////////////////////////////////////////
    public void  pick_device_users() {
        mQueryDevicesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        mQueryDevicesArrayAdapter.clear();

                if (superDebug) {
                    Log.d("SecuRemote","pick_device_users() - using home screen device by default" );
                }

                if (superDebug) {
                    LOG("Touched: " + home_screen_device_name + " "
                            + home_screen_device_mac);

                }
                picked_name = home_screen_device_name;
                picked_address = home_screen_device_mac;

                launch_edit_users(home_screen_device_name, home_screen_device_mac);
    }

    public void launch_edit_users(String name, String addr) {
        if (superDebug) {
            LOG("launch_edit_users(" + name + ", " + addr + ")");
        }

        selected_name = name;
        selected_addr = addr;

        if (home_screen_device_name != null && home_screen_device_name.startsWith("RAS")) {


            // RAS devices reach the user list only through the admin PIN, and only when the owner
            // setting's admin-PIN flag is "1".
            if (owneruser != null && owneruser.getAdminPinRequired() != null && owneruser.getAdminPinRequired().equalsIgnoreCase("1")) {

                openAdminPinDialog(false);
            } else {
                Utils.alertDialog(this, "Admin Access Required. Contact Administrator");
            }

        } else if ((home_screen_device_name != null && device_version != null && (device_version.startsWith(GURDIAN_GARAGE_VERSION) || home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage))))) {
            if (owneruser != null && owneruser.getAdminPinRequired() != null && owneruser.getAdminPinRequired().equalsIgnoreCase("1")) {
                openAdminPinDialog(false);
            } else {
                Utils.alertDialog(this, "Admin Access Required. Contact Administrator");
            }

        } else {
            Intent sndMsgIntent3 = new Intent(mContext,
                    com.pelmeren.securemote.NewUsersActivity.class);
            // Request code 12 marks the user-list screen.
            startActivityForResult(sndMsgIntent3, 12);
        }
    }

    private void openAdminPinDialog(final boolean issetting) {

        final Dialog dlg = new Dialog(mContext);
        dlg.setContentView(R.layout.dlg_enter_admin_password);
        dlg.setTitle("ENTER ADMINISTRATIVE PIN");
        dlg.setCancelable(true);
        Button b1 = (Button) dlg.findViewById(R.id.btnOK);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                EditText et = (EditText) dlg.findViewById(R.id.txtAdminPasswd);
                // An empty entry is reported with the same message as a wrong PIN.
                if (et.getText().toString().equalsIgnoreCase("")) {
                    showOKAlertMsg("Error", "Wrong Administrative PIN for device!");
                } else {
                    String entered_passwd = et.getText().toString();
                    // Both the version and the name must match here for issetting to matter.
                    // Otherwise a correct PIN always opens NewUsersActivity.
                    if (home_screen_device_name != null && device_version != null && (device_version.startsWith(GURDIAN_GARAGE_VERSION) && home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage)))) {
                        if (entered_passwd.trim().equals(BLEAdminPass)) {


                            if (issetting) {
                                Intent sndMsgIntent4 = new Intent(mContext,com.pelmeren.securemote.SettingsActivity.class);
                                startActivityForResult(sndMsgIntent4,13);
                            } else {
                                Intent sndMsgIntent3 = new Intent(mContext,
                                        com.pelmeren.securemote.NewUsersActivity.class);
                                startActivityForResult(sndMsgIntent3, 12);
                            }
                        } else {
                            showOKAlertMsg("Error", "Wrong Administrative PIN for device!");
                        }
                    } else {
                        if (entered_passwd.trim().equals(BLEAdminPass)) {
                            Intent sndMsgIntent3 = new Intent(
                                    mContext,
                                    com.pelmeren.securemote.NewUsersActivity.class);
                            startActivityForResult(sndMsgIntent3, 12);
                        } else
                            showOKAlertMsg("Error",
                                    "Wrong Administrative PIN for device!");
                    }
                }
            }
        });
        dlg.show();
    }

}
