package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.data.MjpegView;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.pelmeren.securemote.geofence.MainGeofence;
import java.util.Hashtable;

@TargetApi(18)
public class SecuRemote extends Activity implements IGPSActivity {
    public static PelmerenDeviceActor BDA;
    Context mContext = this;
    public static ConnectionWrapper conWrapper;
    public static String userAuthkey;
    public static Context locContext = null;
    public static int count = 0;
    public static boolean code_accepted = false;
    public static boolean isActivityRunning = false;
    static String TAG = "SecuRemote";
    String debugText = "";
    public static Boolean useBT = true;
    public static BluetoothAdapter adapter = null;


    static Boolean first_time = true;
    public static String home_screen_device_mac = "";
    public static String home_screen_device_name = "";
    public static String home_screen_device_alias = "";
    static Boolean home_screen_device_changed = true;
    static String phone_num = null;
    static String phone_num_online = "";
    /**
     * Last known app version, compared against the installed version to detect upgrades.
     */
    static String old_version = "2.2.12";
    public static String device_version = "1.0.0";
    public static Boolean need_to_send_version_to_board = false;

    public static MyDBAdapter dbAdapter = null;
    public static DeviceDBAdapter deviceAdapter = null;
    static CameraDBAdapter camdbAdapter = null;
    static KeyDBAdapter keyAdapter = null;
    public static Boolean online_active = false;
    static String address = null;
    static String name = "";
    public static Activity currentActivityContext = null;
    /**
     * 999 marks no pending request. accept() refuses input unless both this and pendingRead are
     * 999.
     */
    public static int pendingRequest = 999;
    public static int pendingRead = 999;
    public static Boolean superDebug = false;
    public static int set_batt = 0;
    public static String btpin = null;
    /**
     * Used as the invite code when reading option bytes for non-RAS devices.
     */
    public static String owner_code = "AAAAAAA";
    public static OwnerUserSetting owneruser = null;
    public static Hashtable<String, PelmerenDeviceActor> bdahas = null;
    public static boolean ispairskipuser = false;

    private securemoteapp appStorage;

    public CountDownTimer connectionTimer;
    private BleDbHelper dbhelper;
    public static String security_token = null;
    public static boolean isgatewaybool = false;

    EditText edtcode;
    MainGeofence maingeofence;
    Animation anim = null;
    Boolean btnUnlockActive = false;
    Boolean btnAuthActive = false;
    Dialog dlg = null;
    public MjpegView mv = null;
    EditText code = null;

    private void setlocationforRAS() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Set Location");
        alertDialog.setMessage("Securemote would Like to Use Your Current Location.");

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                setLocation();
            }
        });

        alertDialog.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        try {
            // The dialog is shown only while the activity is running, because showing it on a
            // finished activity throws. Any failure is only logged.
            if (isActivityRunning) {
                alertDialog.show();
            }
        } catch (Exception e1) {
            LOG("pairing discovery dialog");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Preferences are saved before the bundle so that state survives even if the instance
        // state is never restored.
        savePreferences();
        outState.putString("address", address);
        outState.putString("name", name);
        outState.putString("debugText", debugText);
        super.onSaveInstanceState(outState);
    }

    public void updateVersionBar() {
        TextView t = (TextView) findViewById(R.id.version_bar);
        TextView tn = (TextView) findViewById(R.id.version_bar_name);
        if (t == null || tn == null) return;
        PackageManager pm = getPackageManager();
        String version = old_version;
        try {
            version = pm.getPackageInfo(getPackageName(), 0).versionName;
            // A stored version that differs from the installed versionName means the app was
            // upgraded. The flag is persisted so the board is sent the new version. If the package
            // lookup fails, old_version is shown unchanged.
            if (!version.equals(old_version)) {
                need_to_send_version_to_board = true;
                savePreferences();
                LOG("Looks like app has been upgraded: need to exchange version info with board");
            }
            old_version = version;
        } catch (PackageManager.NameNotFoundException e) {
        }
        t.setText("\nSecuRemote® - V " + version);
        tn.setText("" + home_screen_device_alias);
        if (superDebug) LOG("Updating version bar to version " + version + " and device " + home_screen_device_name);
    }

    public void showBattery() {
        updateVersionBar();
        ImageView batt = (ImageView) findViewById(R.id.battery);
        int level = 0;
        int deviceId = 1;
        // RAS reads its level from the database under device id 1 and SAF under id 2. DOOR- names
        // use set_batt instead. Any other name keeps level 0 and does not change the icon's
        // visibility.
        if (home_screen_device_name != null && (home_screen_device_name.startsWith("RAS") || home_screen_device_name.startsWith("SAF"))) {
            if (home_screen_device_name.startsWith("RAS")) {
                deviceId = 1;
            } else if (home_screen_device_name.startsWith("SAF")) {
                deviceId = 2;
            }
            level = dbhelper.getBatteryLevel(home_screen_device_name, deviceId);

            if (batt != null)
                batt.setVisibility(View.VISIBLE);
        } else {
            if (home_screen_device_name != null && home_screen_device_name.startsWith("DOOR-")) {
                if (batt != null)
                    batt.setVisibility(View.VISIBLE);
                level = set_batt;
            }
        }
        if (batt != null) {
            // Adding 5 before the integer divide rounds to the nearest ten: 44 becomes 40 and 45
            // becomes 50. Because Java truncates toward zero, anything from -14 to 4 gives 0.
            // Levels of 105 and above reach the default case and leave the current image
            // unchanged.
            int batt_10s = (level + 5);
            batt_10s = batt_10s / 10;
            batt_10s = batt_10s * 10;
            LOG("Battery level " + level + " rounds to " + batt_10s);
            switch (batt_10s) {
                case 0:
                    batt.setImageResource(R.drawable.battery_0);
                    break;
                case 10:
                    batt.setImageResource(R.drawable.battery_10);
                    break;
                case 20:
                    batt.setImageResource(R.drawable.battery_20);
                    break;
                case 30:
                    batt.setImageResource(R.drawable.battery_30);
                    break;
                case 40:
                    batt.setImageResource(R.drawable.battery_40);
                    break;
                case 50:
                    batt.setImageResource(R.drawable.battery_50);
                    break;
                case 60:
                    batt.setImageResource(R.drawable.battery_60);
                    break;
                case 70:
                    batt.setImageResource(R.drawable.battery_70);
                    break;
                case 80:
                    batt.setImageResource(R.drawable.battery_80);
                    break;
                case 90:
                    batt.setImageResource(R.drawable.battery_90);
                    break;
                case 100:
                    batt.setImageResource(R.drawable.battery_100);
                    break;
                default: {
                    LOG("Ignoring battery level - " + level);
                }
                break;

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG("App started..");
        // The window feature must be requested before super.onCreate and before any content view
        // is set, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        currentActivityContext = this;
        locContext = this;
        // The connection timer counts down 20 s in 1 s ticks and is shared through Utils.
        connectionTimer = new ConnectionTimer(this, 20000, 1000);
        Utils.setTimer(connectionTimer);
        dbAdapter = new MyDBAdapter(getApplicationContext());
        deviceAdapter = new DeviceDBAdapter(getApplicationContext());
        //	get the boolean value from shared preference
        isgatewaybool = getPreferenceBoolean("checkGateway", currentActivityContext);

        phone_num = getMyPhoneNumber();
        phone_num_online = getMyPhoneNumber2();

        maingeofence = new MainGeofence(this);

        owneruser = new OwnerUserSetting();

        if (camdbAdapter == null) {
            camdbAdapter = new CameraDBAdapter(getApplicationContext());
        }

        if (LocationService.locationAdapter == null) {
            LocationService.locationAdapter = new LocationDBAdapter(getApplicationContext());
        } else
            LOG("location Adapter is already defined...");

        keyAdapter = new KeyDBAdapter(getApplicationContext());

        // Read the display metrics so the screen size is known before the layout is set
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LOG(metrics.toString());


        loadPreferences();

        getSecureKeyBase64();

        appStorage = (securemoteapp) getApplicationContext();
        dbhelper = appStorage.getDbhelper();

        registerReceiver(mGattUpdateReceiver, Utils.makeGattUpdateIntentFilter());


        // A missing token or this fixed placeholder is replaced by the IMEI and saved, so the
        // placeholder never reaches userAuthkey.
        if (security_token == null || security_token.equalsIgnoreCase("abcSecuRemotezyx")) {
            security_token = getIMEI();
            savePreference("securityToken", security_token, mContext);
        }


        // userAuthkey is always derived from security_token formatted to 16 bytes, so it must be
        // recomputed whenever the token changes.
        userAuthkey = new String(Utils.getFormattedBytes(security_token, 16));
        Log.e(TAG, "userAuthkey set");


        // Each onCreate starts with a fresh, empty map of device actors.
        bdahas = new Hashtable<>();

        // A devName extra switches the home device. The name is trimmed before use as a key, its
        // alias and mac are looked up, and the change is flagged and persisted.
        if (getIntent().hasExtra("devName")) {
            home_screen_device_name = getIntent().getStringExtra("devName");
            home_screen_device_name = home_screen_device_name.trim();
            home_screen_device_alias = deviceAdapter.getAliasbyDev(home_screen_device_name);
            LocationService.locationAdapter.open();
            home_screen_device_mac = LocationService.locationAdapter.get_mac_addr(home_screen_device_name);
            LocationService.locationAdapter.close();
            if (home_screen_device_mac != null) {
                deviceAdapter.open();
                deviceAdapter.getEntry(home_screen_device_mac);
                deviceAdapter.close();
            }
            LocationService.isRenderScreen = false;
            home_screen_device_changed = true;
            savePreferences(this);
        }
        LOG("onCreate(): online_active is set to: " + online_active);

        LOG("Setting home layout for : " + home_screen_device_name);
        setHomeLayout(home_screen_device_name);
        LOG("Local Phone Number: " + phone_num);
        handleButtons();
        mv = (MjpegView) findViewById(R.id.mjpegViewPreview);
        // conWrapper is static and created only once, so later instances reuse the first handler
        // given to it.
        if (conWrapper == null) {
            conWrapper = new ConnectionWrapper(useBT, handler);
        }

        // mContext is briefly the application context here and becomes this activity again after
        // the receiver is registered.
        mContext = getApplicationContext();
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
        anim.reset();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        mContext = this;
        adapter = BluetoothAdapter.getDefaultAdapter();

        // Without a Bluetooth adapter the rest of setup is skipped: no welcome screen, no location
        // service and no owner settings.
        if (adapter == null) {
            LOG("Bluetooth® NOT supported. Aborting.");
        } else {
            refreshList();
            loadPreferences();

            if (savedInstanceState == null) {
                btnAuthActive = false;
                btnUnlockActive = false;
            }
            LOG("old _ version " + old_version);
            savePreferences();
            showBattery();
            LOG("My Version: " + old_version);
            LOG("Device Version: " + device_version);

            // The local count here shadows the static count used by accept(). first_time is
            // cleared and persisted only once the database knows at least one entry for this mac.
            if (home_screen_device_mac != null && !home_screen_device_mac.equalsIgnoreCase("") && first_time) {
                deviceAdapter.open();
                int count = DeviceDBAdapter.getBTDeviceCount(home_screen_device_mac);
                deviceAdapter.close();
                if (count > 0) {
                    first_time = false;
                    savePreferences(mContext);
                    loadPreferences();
                    LOG("first_time + count " + count + " : " + first_time);
                }
            }
            startLocationService();


            // On first run a fresh token is generated, saved and turned into userAuthkey before
            // WelcomeActivity starts, so the welcome flow sees the new key. Request code 11
            // identifies its result.
            if (first_time) {
                try {
                    if (dlg != null) dlg.dismiss();
                } catch (Exception e1) {
                }
                security_token = com.pelmeren.securemote.common.Utils.getSecurityToken();
                LOG("Token before welcome generated");
                savePreference("securityToken", security_token, mContext);
                userAuthkey = new String(Utils.getFormattedBytes(security_token, 16));
                Log.e("userAuthkey", "userAuthkey set");
                Intent sndMsgIntent3 = new Intent(this, WelcomeActivity.class);
                startActivityForResult(sndMsgIntent3, 11);
            } else {

                // For RAS or SAF devices over BLE the actor is looked up first in this activity's
                // map, then in LocationService's map (reused only if still connected), and finally
                // rebuilt from the database's connected-device info, which is also handed to
                // Utils.
                if (Utils.isBLESupported()) {
                    Log.e("userAuthkey", "userAuthkey set");
                    String connectedDeviceSerialNo = home_screen_device_name;
                    if (connectedDeviceSerialNo != null && (connectedDeviceSerialNo.startsWith("RAS") || connectedDeviceSerialNo.startsWith("SAF"))) {
                        if (bdahas != null && bdahas.size() > 0) {
                            if (bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                BDA = bdahas.get(connectedDeviceSerialNo);
                                BDA.initializVariable(this);
                                // The actor is re-initialised with the current userAuthkey while
                                // keeping its own serial, pairing state, GATT handle and flags.
                                BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
                                home_screen_device_mac = BDA.deviceMacAddress;
                                if (connectedDeviceSerialNo.startsWith("RAS")) {
                                    BDA.setDeviceId(dbhelper.getDeviceId("RAS"));
                                } else if (connectedDeviceSerialNo.startsWith("SAF")) {
                                    BDA.setDeviceId(dbhelper.getDeviceId("SAF"));
                                }
                            }
                        } else if (LocationService.bdahas != null && LocationService.bdahas.size() > 0) {
                            if (LocationService.bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                PelmerenDeviceActor tempBDA = LocationService.bdahas.get(connectedDeviceSerialNo);
                                Log.e("tempBDA", "tempBDA : " + tempBDA);
                                if (tempBDA != null && tempBDA.isConnected()) {
                                    BDA = tempBDA;
                                    BDA.setContext(this);
                                } else {
                                    bdahas = dbhelper.getConnectedDeviceInfo();
                                    if (bdahas != null && !bdahas.isEmpty()) {
                                        Utils.setHashconnectedbda(bdahas);
                                        if (bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                            BDA = bdahas.get(connectedDeviceSerialNo);
                                            BDA.initializVariable(this);
                                            BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
                                            home_screen_device_mac = BDA.deviceMacAddress;
                                            if (connectedDeviceSerialNo.startsWith("RAS")) {
                                                BDA.setDeviceId(dbhelper.getDeviceId("RAS"));
                                            } else if (connectedDeviceSerialNo.startsWith("SAF")) {
                                                BDA.setDeviceId(dbhelper.getDeviceId("SAF"));
                                            }
                                        }
                                    }
                                }
                            } else {
                                bdahas = dbhelper.getConnectedDeviceInfo();
                                if (bdahas != null && !bdahas.isEmpty()) {
                                    Utils.setHashconnectedbda(bdahas);
                                    if (bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                        BDA = bdahas.get(connectedDeviceSerialNo);
                                        BDA.initializVariable(this);
                                        BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
                                        home_screen_device_mac = BDA.deviceMacAddress;
                                        if (connectedDeviceSerialNo.startsWith("RAS")) {
                                            BDA.setDeviceId(dbhelper.getDeviceId("RAS"));
                                        } else if (connectedDeviceSerialNo.startsWith("SAF")) {
                                            BDA.setDeviceId(dbhelper.getDeviceId("SAF"));
                                        }
                                    }
                                }
                            }
                        } else {
                            bdahas = dbhelper.getConnectedDeviceInfo();
                            if (bdahas != null && !bdahas.isEmpty()) {
                                Utils.setHashconnectedbda(bdahas);
                                if (bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                    BDA = bdahas.get(connectedDeviceSerialNo);
                                    BDA.initializVariable(this);
                                    BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
                                    home_screen_device_mac = BDA.deviceMacAddress;
                                    if (connectedDeviceSerialNo.startsWith("RAS")) {
                                        BDA.setDeviceId(dbhelper.getDeviceId("RAS"));
                                    } else if (connectedDeviceSerialNo.startsWith("SAF")) {
                                        BDA.setDeviceId(dbhelper.getDeviceId("SAF"));
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-RAS/SAF devices, and phones without BLE, use the classic path: PIN,
                        // online support and camera parameters.
                        getBT_PIN();
                        verifyOnlineSupport();
                        getCamparameter();
                    }
                } else {
                    getBT_PIN();
                    verifyOnlineSupport();
                    getCamparameter();
                }
                setownersetting();
                LOG("not welcome in securemote");
            }
        }
    }

    public void setownersetting() {
        String mac = null;
        String ownerinvitecode = null;
        // For RAS the mac and invite code come only from a live BDA. Without one both stay null
        // for the option-byte lookup. All other names use the stored home mac and owner_code.
        if (home_screen_device_name != null && home_screen_device_name.startsWith("RAS")) {
            if (BDA != null && BDA.getDeviceMacAddress() != null) {
                mac = BDA.getDeviceMacAddress();
                ownerinvitecode = BDA.getInviteCode();
            }
        } else {
            mac = home_screen_device_mac;
            ownerinvitecode = owner_code;
        }

        dbAdapter.open();
        int i = dbAdapter.getDeviceOptionByte(mac, ownerinvitecode);
        dbAdapter.close();
        // A negative option byte skips all three owner settings, so owneruser keeps whatever
        // values it already held.
        if (i >= 0) {
            // The option byte is left-padded to eight binary digits so fixed string positions map
            // to fixed bits: index 3 is the 0x10 bit, index 4 the 0x08 bit and index 5 the 0x04
            // bit. For example, 20 becomes "00010100", giving notification "1", PIN-to-operate "0"
            // and admin PIN "1". A value above 255 gives more than eight digits and shifts these
            // positions.
            String binary = Integer.toBinaryString(i);
            int len = binary.length();
            for (int j = len; j < 8; j++)
                binary = "0" + binary;
            LOG("binary is :" + binary);
            if (binary != null && binary.substring(3, 4).equalsIgnoreCase("1")) {
                owneruser.setLocalNotifiationBit("1");
            } else {
                owneruser.setLocalNotifiationBit("0");
            }

            if (binary != null && binary.substring(4, 5).equalsIgnoreCase("1")) {
                owneruser.setPintoOperateDevice("1");
            } else {
                owneruser.setPintoOperateDevice("0");
            }

            if (binary != null && binary.substring(5, 6).equalsIgnoreCase("1")) {
                owneruser.setAdminPinRequired("1");
            } else {
                owneruser.setAdminPinRequired("0");
            }

        }
        try {
            // ispairskipuser is only changed when a home mac is known. With a null or empty mac it
            // keeps its previous value.
            if (home_screen_device_mac != null && !home_screen_device_mac.equalsIgnoreCase("")) {
                deviceAdapter.open();
                String str = deviceAdapter.getPairingTypeByMac(home_screen_device_mac);

                deviceAdapter.close();
                if (str != null && str.equalsIgnoreCase("skipuser")) {
                    ispairskipuser = true;
                } else {
                    ispairskipuser = false;
                }
            }


        } catch (NullPointerException e) {

        } catch (Exception e) {

        }

    }

    public void accept() {
        // count acts as a guard so only one invitation dialog is built at a time. Every exit path
        // (any key, Cancel, Accept) sets it back to 0.
        if (count == 0) {
            final Dialog dlg = new Dialog(this);
            dlg.setContentView(R.layout.dialog_accept_invitation);
            dlg.setTitle("Accept Invitation");
            edtcode = (EditText) dlg.findViewById(R.id.code);
            edtcode.addTextChangedListener(checkpattern);
            count = 1;
            Button btnAccept = (Button) dlg.findViewById(R.id.accept_invitation);
            Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // This listener fires for every key, not just Back, so any key press clears
                    // the guard. Returning false lets the dialog still handle the key itself.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        code_accepted = true;
                    }
                    count = 0;
                    return false;
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    code_accepted = true;
                    count = 0;
                    dlg.dismiss();
                    try {
                        stopSpin();
                    } catch (Exception e) {

                    }
                }
            });

            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    count = 0;
                    // 999 in both pendingRequest and pendingRead means no operation is in flight.
                    // Input is ignored while either holds another value.
                    if (pendingRequest == 999 && pendingRead == 999) {
                        String code_entered = edtcode.getText().toString();
                        // Only codes of exactly seven characters are sent. Anything else leaves
                        // the dialog open with an error.
                        if (code_entered == null || code_entered.length() != 7) {
                            showOKAlertMsg("Error", "Enter a valid code");
                        } else {
                            // The keyboard is hidden before the dialog is dismissed, and the
                            // spinner starts before the background task so it is already running
                            // when the task reports back.
                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            dlg.dismiss();
                            startSpin();
                            new AcceptInviteCode().execute(new String[]{code_entered, home_screen_device_name});
                        }
                    } else {
                        LOG("Ignoring key input while operation in progress.");
                    }
                }
            });
            if (isActivityRunning) {
                dlg.show();
            }
        }
    }

    public void getBT_PIN() {
        if (home_screen_device_name != null) {
            if (deviceAdapter == null) {
                deviceAdapter = new DeviceDBAdapter(mContext);
            }
            DeviceInfo di = deviceAdapter.get_BT_pin(home_screen_device_mac);

            if (di != null) {
                btpin = di.getBtPin();
            }

        } else {
            // With no home device name, btpin falls back to "1234". If a name exists but no
            // DeviceInfo is found, btpin keeps its previous value.
            btpin = "1234";
        }

    }
}
