/*
 * Lets the user choose which stored device becomes the home screen device, and offers buttons that
 * start pairing, delete, rename, or a status query of every device. Picking a row copies its name,
 * alias and address into SecuRemote's static home-screen fields, reloads that address's saved
 * settings from shared preferences, and returns RESULT_OK. The list comes from
 * getSortedDevicesToDisplay, which reads classic table slots 1 to 127 and then the BLE entries
 * from BleDbHelper. Row icons and texts come from the static states map. The query-all button runs
 * bgQueryTask, which connects to each classic device in turn while the static handleMessage fills
 * states from replies, timeouts and errors. The two sides coordinate only through static volatile
 * flags, doing_query, cancel_query, and SecuRemote.pendingRead and pendingRequest. After that,
 * paired BLE devices are queried one at a time on a worker thread, and the list is refreshed on
 * the UI thread.
 */
package com.pelmeren.securemote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

///////////////////////////////////////////////////////////
/* Home Screen Device list activity - user
 *  Clicking a row makes that device the home screen device and ends activity
 */
///////////////////////////////////////////////////////////
public class ChangeHomeDeviceActivity extends ListActivity {

	/**
	 * Message code that handleMessage answers by redrawing the list of the static instance without
	 * status.
	 */
	public static final int MSG_TYPE_REFRESH = 12002;
	/**
	 * Set to the activity itself, and used as the context for the intents and toasts started from
	 * the button listeners.
	 */
	Context mContext = this;

	ListView newDevicesListView = null;

	/**
	 * Filled by a row click or by editDeviceClicked, and then copied into SecuRemote's home-screen
	 * fields.
	 */
	String picked_address = null;
	String picked_alias = null;
	String picked_name = null;
	String name = null;
	String phone = null;
    /**
     * Carries the logical name from the welcome step into the pairing steps. It starts empty, and
     * on the skip-paired path an empty value is replaced by the device name.
     */
    String logicalName="";
	static Context mycotext;

	/**
	 * Handled in handleMessage exactly like SecuRemote.TIMEOUT_BTCONN: the query is ended and the
	 * current device is marked "n/a".
	 */
	public static final int TIMEOUT_BTOPER = 25003;

    private securemoteapp appStorage;
    private static BleDbHelper dbhelper;
    static BluetoothAdapter adapter = null;

    /**
     * Re-entry guard for handleMessage. While it is set, any further message is only logged and is
     * then dropped, not queued.
     */
    static volatile Boolean handler_running = false;
    /**
     * Static volatile flags shared between the UI thread, handleMessage and the background query
     * threads. They survive across instances of this activity.
     */
    static volatile Boolean btConnected = false;
    static volatile Boolean done_reading = true;
    /**
     * True while one status request is outstanding. The background loops poll it every 500 ms, and
     * it is cleared by handleMessage on a read, an exception or a timeout, or by ScheduleTask.
     */
    public static volatile Boolean doing_query = false;
    /**
     * When set, the query loops stop waiting and bgQueryTask ends its pass. It is reset to false
     * at the start of each query-all pass and by ScheduleTask.
     */
    static volatile Boolean cancel_query = false;
    static volatile Boolean queryingAll = false;
    /**
     * True from the press of the query button until the UI step at the end of onPostExecute. While
     * it is true, a new query-all request is ignored.
     */
    static volatile Boolean queryingAllRunning = false;
    static AlertDialog.Builder dialogBuilder = null;
    static AlertDialog alertdialog = null;
    static String current_name = "";
    static String current_addr = "";
    /**
     * Maps a device address to its last status: the decimal text of the parsed status byte, or
     * "n/a". Because it is static it outlives the activity, so it is cleared in onCreate and
     * before each query-all pass.
     */
    static TreeMap<String, String> states = new TreeMap<String, String>();
    /**
     * The most recently created instance. handleMessage, which is static, and the query button
     * reach the list through it.
     */
    public static ChangeHomeDeviceActivity instance = null;
    /**
     * Row models built by refreshDevices, and the backing list of the current CustomAdapter.
     */
    private Vector<RowData> data;
    RowData rd;
    private LayoutInflater mInflater;
    TextView mTitle;
    private Timer timer;
    private ScheduleTask scheduleTask;
    private TextView txtMain;
    /**
     * BLE actors still waiting for a status query, loaded in onPostExecute from
     * dbhelper.getConnectedDeviceInfo and drained one key per loop iteration.
     */
    private static Hashtable<String,PelmerenDeviceActor> bdaofbledevices = null;
    /**
     * Serial numbers that the BLE status pass has reached, each set to "unknown". The table is
     * cleared before a pass and again when the pass ends.
     */
    public static Hashtable<String, String> bdablependingStatusAll = null;
    /**
     * The BLE actor currently handled by the query-all pass. It is static, so it keeps the last
     * actor after the pass.
     */
    public static PelmerenDeviceActor actor = null;
    static final int QUERY_DEVICE_TIMEOUT = 1;

    // Text view holds the alias as text, the address as hint and the name as content description
    private View.OnClickListener editDeviceClicked = new View.OnClickListener() {
        // Reads its values from a single TextView. Compared with onListItemClick, it also clears
        // OnlineComm.is_online and the pending gateway operations, leaves query_location_flag
        // alone, and does not finish the activity.
        public void onClick(View v) {
            if (v != null) {
                name = ((TextView) v).getText().toString();
                picked_address = ((TextView) v).getHint().toString();
                picked_alias = name;
                picked_name = v.getContentDescription().toString();

                String msg = "Home screen device has been changed to: " + picked_name;
                // The toast uses SecuRemote.currentActivityContext, which onCreate and
                // onActivityResult point at this activity.
                Toast t = Toast.makeText(SecuRemote.currentActivityContext, msg, Toast.LENGTH_SHORT);
                t.show();

                SecuRemote.home_screen_device_mac = picked_address;
                SecuRemote.home_screen_device_name = picked_name;
                SecuRemote.home_screen_device_alias = picked_alias;
                // A new home device starts with gateway pairing and online mode switched off,
                // whatever the previous device had.
                SecuRemote.gateway_paired = false;
                SecuRemote.online_active = false;
                OnlineComm.is_online = false;
                if (SecuRemote.gw_pending_operation != null)
                    SecuRemote.gw_pending_operation.clear();

                // Each setting is stored under a prefix followed by the MAC address, for example
                // "set_batt_" plus the address. Missing keys fall back to the defaults shown, such
                // as 100 for battery and 8 for autolock. The operating_mode key has no underscore
                // before the address, and its default is "direct".
                SharedPreferences _settings = getSharedPreferences(SecuRemote.ISSKEYPREFS, Context.MODE_PRIVATE);
                SecuRemote.set_batt = _settings.getInt("set_batt_"+SecuRemote.home_screen_device_mac, 100);
                SecuRemote.set_audio = _settings.getInt("set_audio_"+SecuRemote.home_screen_device_mac, 1);
                SecuRemote.set_autolock = _settings.getInt("set_autolock_"+SecuRemote.home_screen_device_mac, 8);
                SecuRemote.set_locktype = _settings.getInt("set_locktype_"+SecuRemote.home_screen_device_mac, 1);
                SecuRemote.set_batttype = _settings.getInt("set_batttype_"+SecuRemote.home_screen_device_mac, 1);
                SecuRemote.set_pwrmode = _settings.getInt("set_pwrmode_"+SecuRemote.home_screen_device_mac, 1);
                SecuRemote.operating_mode = _settings.getString("operating_mode"+SecuRemote.home_screen_device_mac, "direct");
                // Only the result is set here; the activity stays open until it is finished
                // elsewhere.
                setResult(Activity.RESULT_OK);
            }
        }
    };

    ///////////////////////////////////////////////////////////
    @Override
    public void onListItemClick(ListView parent, View v, int position,
                                long id) {
        // Each row is the RelativeLayout that getView inflates from device_screen_list. The three
        // text views it reads are the ones getView filled from RowData, and their values are
        // trimmed before use.
        if (v != null) {
            RelativeLayout ll = (RelativeLayout) v;
            TextView tvName = (TextView) ll.findViewById(R.id.name);
            TextView tvAlias = (TextView) ll.findViewById(R.id.alias);
            TextView tvAddr = (TextView) ll.findViewById(R.id.addr);
            name = (String) tvName.getText().toString().trim();
            picked_address = (String) tvAddr.getText().toString().trim();
            picked_alias = (String) tvAlias.getText().toString().trim();

            // The name column becomes the home screen name, and the alias column becomes the
            // alias.
            picked_name = name;
            SecuRemote.home_screen_device_mac = picked_address;
            SecuRemote.home_screen_device_name = picked_name;
            SecuRemote.home_screen_device_alias = picked_alias;
            SecuRemote.gateway_paired = false;
            SecuRemote.online_active = false;
            // Clears the location query flag for the newly chosen device.
            SecuRemote.query_location_flag = false;

            // Loads the settings saved for the chosen address. An address with no saved settings
            // gets the defaults for every value.
            SharedPreferences _settings = getSharedPreferences(SecuRemote.ISSKEYPREFS, Context.MODE_PRIVATE);
            SecuRemote.set_batt = _settings.getInt("set_batt_"+SecuRemote.home_screen_device_mac, 100);
            SecuRemote.set_audio = _settings.getInt("set_audio_"+SecuRemote.home_screen_device_mac, 1);
            SecuRemote.set_autolock = _settings.getInt("set_autolock_"+SecuRemote.home_screen_device_mac, 8);
            SecuRemote.set_locktype = _settings.getInt("set_locktype_"+SecuRemote.home_screen_device_mac, 1);
            SecuRemote.set_batttype = _settings.getInt("set_batttype_"+SecuRemote.home_screen_device_mac, 1);
            SecuRemote.set_pwrmode = _settings.getInt("set_pwrmode_"+SecuRemote.home_screen_device_mac, 1);
            SecuRemote.operating_mode = _settings.getString("operating_mode"+SecuRemote.home_screen_device_mac, "direct");

            String msg = "Home screen device has been changed to: " + picked_name;
            Toast t = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
            t.show();
            // Tells the caller that the home device changed, then closes the list.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Single-argument form: pressing Ok also finishes the activity.
     */
    void showOKAlertMsg(String title, String msg) {
        showOKAlertMsg(title, msg, true);
    }

    /**
     * Shows a dialog with one Ok button, which dismisses the dialog and finishes the activity only
     * when do_finish is true. The shown dialog is kept in the static alertdialog field.
     */
    void showOKAlertMsg(String title, String msg, final Boolean do_finish) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ChangeHomeDeviceActivity.this);
        dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (do_finish)
                    finish();
            }
        });
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        alertdialog = dialogBuilder.show();
    }
    ///////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that handleMessage and bgQueryTask can reach this list as soon as messages
        // arrive.
        instance = this;

        // Registers this screen as the current activity, whose context handleMessage uses when it
        // saves preferences.
        SecuRemote.currentActivity = ChangeHomeDeviceActivity.class;
        SecuRemote.currentActivityContext = this;
        appStorage = (securemoteapp) getApplicationContext();
        dbhelper = appStorage.getDbhelper();

        // Android requires requestWindowFeature to be called before setContentView adds content;
        // calling it later throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devices);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Fresh BLE tables for each new instance, replacing any left in the static fields by an
        // earlier one.
        bdaofbledevices=new Hashtable<String,PelmerenDeviceActor>();
        bdablependingStatusAll=new Hashtable<String,String>();

        txtMain = (TextView) findViewById(R.id.device_txt_main);
        mycotext = getApplicationContext();
        // Obtains the default Bluetooth adapter only once, and shares it through SecuRemote.
        if (SecuRemote.adapter == null)
            SecuRemote.adapter = BluetoothAdapter.getDefaultAdapter();

        // Drops statuses that the static map kept from an earlier visit, so the first list shows
        // every row without status.
        if (states != null && states.size() > 0)
            states.clear();

        // Pair button. If Bluetooth is off, it asks the user to turn it on; onActivityResult then
        // continues to WelcomeActivity under REQUEST_ENABLE_BT. If Bluetooth is on, it goes
        // straight to WelcomeActivity.
        ImageView b = (ImageView) findViewById(R.id.btnPairDevice);
        if (b != null) {
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!SecuRemote.adapter.isEnabled()) {
                        // Prompt user to enable BT
                        Intent enableIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
                    }
                    if (SecuRemote.adapter.isEnabled()) {
                        // Stays true for the whole pairing flow, and is reset after the pairing
                        // discovery result or the RAS/SAF shortcut.
                        SecuRemote.discovery_skip_paired = true;
                        Intent sndMsgIntent = new Intent(mContext,
                                WelcomeActivity.class);
                        startActivityForResult(sndMsgIntent, SecuRemote.REQUEST_WELCOME_BACK);
                    }
                }
            });
        }

        // Delete and rename run as child activities. Their results pass through onActivityResult,
        // which refreshes the list on every return.
        b = (ImageView) findViewById(R.id.btnDeleteDevice);
        if (b != null) {
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent sndMsgIntent = new Intent(mContext, DeleteActivity.class);
                    startActivityForResult(sndMsgIntent, SecuRemote.REQUEST_DELETE);
                }
            });
        }

        b = (ImageView) findViewById(R.id.btnRenameDevice);
        if (b != null) {
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent sndMsgIntent = new Intent(mContext,
                            RenameActivity.class);
                    startActivityForResult(sndMsgIntent, SecuRemote.REQUEST_RENAME);

                }
            });
        }

        // Query-all button. If Bluetooth is off, the enable request is started without a result
        // code, so the user has to press the button again after turning it on.
        b = (ImageView) findViewById(R.id.btnQueryDevices);
        if (b != null) {
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new View.OnClickListener()  {
                @SuppressLint("NewApi")
				public void onClick(View v) {
                    if (SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled()) {
                        // Prompt user to enable BT
                        Intent enableIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(enableIntent);
                    } else {
                        // Good to go
                        if (SecuRemote.bdahas!=null&&SecuRemote.bdahas.size()>0 ) {
                            Enumeration<String> e = SecuRemote.bdahas.keys();
                            Object object = null;
                            while (e.hasMoreElements()) {
                                PelmerenDeviceActor actor = null;
                                object =  e.nextElement();
                                actor = SecuRemote.bdahas.get(object);
                                BluetoothGatt gatt=actor.getmBluetoothGatt();
                                if(gatt!=null){
                                    gatt.disconnect();
                                    gatt.close();
                                }

                            }
                            if(SecuRemote.BDA!=null){
                                if(SecuRemote.BDA.getmBluetoothGatt()!=null){
                                    SecuRemote.BDA.getmBluetoothGatt().disconnect();
                                    if(SecuRemote.BDA.getmBluetoothGatt()!=null){
                                        SecuRemote.BDA.getmBluetoothGatt().close();
                                    }
                                }
                                // Forgets the closed GATT and marks BDA disconnected, so later
                                // code sees no open link.
                                SecuRemote.BDA.setmBluetoothGatt(null);
                                SecuRemote.BDA.setConnected(false);
                                SecuRemote.BDA.bdaCommandQueue.clear();
                            }
                            if(Utils.getTimer()!=null){
                                Utils.getTimer().cancel();
                            }


                        }
                        // Only one pass runs at a time. queryingAllRunning is cleared on the
                        // UI thread once the pass started in onPostExecute ends.
                        if(queryingAllRunning)
                            LOG("Ignoring Query-All request while another still running...");
                        else {
                            // Starts a pass: resets cancellation, drops any classic link, raises
                            // both running flags, and empties the pending table and states.
                            cancel_query = false;
                            SecuRemote.linkDisconnect(false, null);
                            queryingAll = true;
                            queryingAllRunning = true;
                            if(bdablependingStatusAll!=null)
                            {
                                bdablependingStatusAll.clear();
                            }

                            if (states != null && states.size() > 0)
                                states.clear();

                            // States are now empty, so with withStatus true every classic row gets
                            // id 100, and getView draws a progress bar in place of the status
                            // icon.
                            refreshDevices(true);
                            // The instance arguments are not read by doInBackground; the task
                            // works only on static and outer-class state.
                            new bgQueryTask().execute(instance, instance);
                        }
                    }
                }
            });

        }
        // The first list is drawn without a query. Rows with no known status show the
        // status_known_round icon.
        refreshDevices(false);

        // Drop pending gateway operations
        if(DeviceDBAdapter.gat_instHash!=null && DeviceDBAdapter.gat_instHash.size()>0)
        {
            DeviceDBAdapter.gat_instHash.clear();
            OnlineComm.count_operation=0;
            OnlineComm.count_status=0;
            SecuRemote.conWrapper.getHandler().removeMessages(SecuRemote.GW_SERVER_TIMEOUT);
        }
    }

    /////////////////////////////////////////////////////////////////////
    public List<DeviceInfo> getSortedDevicesToDisplay(boolean withStatus) {
        // Builds the display list. Classic devices come first in slot order, each with a status
        // text and icon chosen from states and the name prefix; BLE devices from dbhelper follow.
        DeviceInfo di;
        List<DeviceInfo> devs = new ArrayList<DeviceInfo>();
        // Tries every slot from 1 to 127, opening and closing the adapter for each one. A slot
        // that is empty or throws is skipped.
        for (int x = 1; x < 128; x++) {
            try {
                SecuRemote.deviceAdapter.open();
                di = SecuRemote.deviceAdapter.getEntry(x);
                SecuRemote.deviceAdapter.close();
            } catch (Exception e) {
                SecuRemote.LOG("refreshDevices() - exception with db: "
                        + e.getMessage());
                di = null;
            }
            if (di != null) {
                SecuRemote.LOG("looking for stuff at row " + x + " : name="
                        + di.getName());
                String strState =  states.get(di.getAddr());
                // A device with no entry yet either shows the neutral icon, or, when withStatus is
                // set, gets id 100, which getView shows as a spinner.
                if(strState==null){
                    if(!withStatus){
                        di.setStrState("n/a");
                        di.setIdState(R.drawable.status_known_round);
                    }else{
                        di.setStrState("n/a");
                        di.setIdState(100);
                    }

                }else {
                    // Writes the shared static current_name, which handleMessage also reads to
                    // pick the status byte.
                    current_name = di.getName();
                    // Status "52" or "0" is shown as open, off or unlocked, chosen by name prefix.
                    // For example, a device named "GATE2" with state "52" gets home_garage_is_open
                    // and "open".
                    if (strState.equals("52") || strState.equals("0")) {
                        if ((current_name.startsWith("GARAGE")) || current_name.startsWith("GATE")) {
                            di.setIdState(R.drawable.home_garage_is_open);
                            di.setStrState("open");
                        } else if (current_name.startsWith("LIGHT")) {
                            di.setIdState(R.drawable.home_led_off);
                            di.setStrState("off");
                        } else {
                            di.setIdState(R.drawable.home_door_unlocked);
                            di.setStrState("unlocked");
                        }
                    } else if (strState.equals("n/a")) {
                        if(!withStatus){
                            di.setStrState("n/a");
                            di.setIdState(R.drawable.status_known_round);
                        }else{
                            di.setStrState("n/a");
                            di.setIdState(100);
                        }
                    } else {
                        if ((current_name.startsWith("GARAGE")) || current_name.startsWith("GATE")) {
                            di.setIdState(R.drawable.home_garage_is_closed);
                            di.setStrState("closed");
                        } else if (current_name.startsWith("LIGHT")) {
                            di.setIdState(R.drawable.home_led_on);
                            di.setStrState("on");
                        } else {
                            di.setIdState(R.drawable.home_door_locked);
                            di.setStrState("locked");
                        }
                    }
                }
                devs.add(di);
            }
        }

        // BLE rows are added only when the phone supports BLE. Their status and icon are set
        // inside BleDbHelper.getBLEDeviceInfo.
        if (Utils.isBLESupported()) {
            List <DeviceInfo> bledeviceInfo = dbhelper.getBLEDeviceInfo(withStatus);
            devs.addAll(bledeviceInfo);
        }
        LOG("size of list =="+devs.size());
        return devs;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    public void refreshDevices(boolean withStatus) {
        // Rebuilds the whole row vector and a new adapter on every call, so each refresh redraws
        // all rows from the database.
        List<DeviceInfo> devs = getSortedDevicesToDisplay(withStatus);
        DeviceInfo di;

        // The header text is shown only when there are at least two devices to choose between.
        if (devs != null && devs.size() > 1)
            txtMain.setVisibility(View.VISIBLE);
        else
            txtMain.setVisibility(View.GONE);
        // Kept in a field, because CustomAdapter.getView inflates rows with it.
        mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        data = new Vector<RowData>();

        for (Iterator<DeviceInfo> iterator = devs.iterator(); iterator.hasNext();) {
            di = (DeviceInfo) iterator.next();
            try{
                // Every row uses the bt icon as its type image. The status icon is either a
                // drawable id or 100 for the spinner.
                rd = new RowData(di.getName(), di.getAlias(), di.getAddr(), di.getStrState(), R.drawable.bt, di.getIdState());
            }catch (Exception e ) {
                SecuRemote.LOG("Error in RowData: " + e.getMessage());
            }
            data.add(rd);
        }

        // Create the adapter to convert the array to views
        CustomAdapter adapter = new CustomAdapter(this, R.layout.device_screen_list, data);
        // Assign the adapter to ListView
        setListAdapter(adapter);
        // Lets typed text filter the list through the adapter.
        getListView().setTextFilterEnabled(true);
    }
    ///////////////////////////////////////////////////////////
    public String padString(String input, int len) {
        // Appends spaces until the text reaches len characters. For example, "ab" with len 4 gives
        // "ab  "; text already that long or longer is returned unchanged.
        String output = input;
        while (output.length() < len)
            output += " ";
        return output;
    }

    ///////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Child activities replaced the current activity fields, so this screen registers itself
        // again on every return.
        SecuRemote.currentActivity = ChangeHomeDeviceActivity.class;
        SecuRemote.currentActivityContext = this;
        // Passes a successful child result on to this screen's caller.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
        }
        // Every child result redraws the list without status, since a device may have been added,
        // deleted or renamed.
        refreshDevices(false);

        switch (requestCode) {
            case SecuRemote.REQUEST_ENABLE_BT:
                // Any result other than RESULT_CANCELED continues to discovery.
                if (resultCode != Activity.RESULT_CANCELED) {
                    SecuRemote.discovery_skip_paired = true;
                    Intent sndMsgIntent = new Intent(mContext,
                            WelcomeActivity.class);
                    startActivityForResult(sndMsgIntent, SecuRemote.REQUEST_WELCOME_BACK);
                }
                break;
                // Welcome step result: the chosen name arrives in the DeviceName extra, together
                // with an optional logical name.
                case SecuRemote.REQUEST_WELCOME_BACK:
                if (data != null) {
                    SecuRemote.selected_name = data.getStringExtra("DeviceName");

                    logicalName =  data.getStringExtra("logicalName");

                    // Names starting with RAS or SAF skip pairing discovery. The name becomes the
                    // home screen name, and the caller receives RESULT_OK with isPairedFirst set
                    // to true.
                    if (SecuRemote.selected_name != null && (SecuRemote.selected_name.startsWith("RAS") || SecuRemote.selected_name.startsWith("SAF"))) {

                         Intent i = new Intent();
                         SecuRemote.discovery_skip_paired = false;
                         SecuRemote.home_screen_device_name = SecuRemote.selected_name.trim();
                         i.putExtra("isPairedFirst", true);
                         setResult(Activity.RESULT_OK, i);

                        finish();
                        break;
                    }



                    // For other names, pairing discovery starts. When DeviceName is missing, the
                    // name is taken from EXTRA_DEVICE_NAME instead.
                    Intent sndPairMsgIntent = new Intent(mContext, PairingDiscoveryActivity.class);
                	if(SecuRemote.selected_name == null )
                		SecuRemote.selected_name = data.getStringExtra(SecuRemote.EXTRA_DEVICE_NAME);
                    sndPairMsgIntent.putExtra("DeviceName", SecuRemote.selected_name);
                    sndPairMsgIntent.putExtra("logicalName", logicalName);
                    startActivityForResult(sndPairMsgIntent, SecuRemote.REQUEST_PAIRING_DISCOVERY);
                }
                break;
            case SecuRemote.REQUEST_PAIRING_DISCOVERY:

                // Cleared on every discovery result, whether it succeeded or not.
                SecuRemote.discovery_skip_paired = false;
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                       	// A skip-paired result adds no pairing. It stores a local entry of type
                       	// "skipuser", which bgQueryTask leaves out of status queries.
                       	if (data.hasExtra(SecuRemote.EXTRA_SKIP_PAIRED_USER)) {
                            if (data.hasExtra(SecuRemote.EXTRA_SKIP_PAIRED_USER)) {
                                // Skip-paired user: store the device as a "skipuser" entry
                                data.getStringExtra(SecuRemote.EXTRA_SKIP_PAIRED_USER);
                                SecuRemote.selected_name = (String) data
                                        .getStringExtra(SecuRemote.EXTRA_DEVICE_NAME);

                                if (data.hasExtra("logicalName")==true)
                        		{
                            		logicalName =  data.getStringExtra("logicalName");
                        		}

                                // Any exception from the insert is swallowed. A failed insert only
                                // means the refreshed list lacks the new entry.
                                try {
                                    DeviceInfo x = new DeviceInfo();
                                    x.setAddr(SecuRemote.selected_name);
                                    if(logicalName.equalsIgnoreCase("")){
                                		logicalName = SecuRemote.selected_name;
                                    }
                                    x.setAlias(logicalName);
                                    x.setAdminPasswd("1234");
                                    x.setBtPin("1234");
                                    x.setName(SecuRemote.selected_name);
                                    x.setType("skipuser");
                                    SecuRemote.deviceAdapter.open();
                                    SecuRemote.deviceAdapter.insertEntry(x);
                                    SecuRemote.deviceAdapter.close();
                                } catch (NullPointerException e) {
                                } catch (Exception e) {
                                }
                                refreshDevices(false);
                            }
                            // Leaves the switch here, so the skip-paired path never reaches
                            // pairing setup.
                            break;
                        }
                        // A normal discovery result carries address, name and logical name, which
                        // are passed on to PairingSetupActivity.
                        SecuRemote.selected_addr = data
                                .getStringExtra(SecuRemote.EXTRA_DEVICE_ADDRESS);
                        SecuRemote.selected_name = data
                                .getStringExtra(SecuRemote.EXTRA_DEVICE_NAME);

                        logicalName =  data.getStringExtra(SecuRemote.EXTRA_DEVICE_LOGICAL_NAME);

                        Intent sndMsgIntent5 = new Intent(this,
                                PairingSetupActivity.class);
                        sndMsgIntent5.putExtra(SecuRemote.EXTRA_DEVICE_NAME,
                                SecuRemote.selected_name);
                        sndMsgIntent5.putExtra(SecuRemote.EXTRA_DEVICE_ADDRESS,
                                SecuRemote.selected_addr);
                        sndMsgIntent5.putExtra(SecuRemote.EXTRA_DEVICE_LOGICAL_NAME,
                               logicalName);
                        startActivityForResult(sndMsgIntent5, SecuRemote.REQUEST_PAIRING_SETUP);
                    } else {
                        SecuRemote.LOG("PAIRING DISCOVERY returns with null data");
                    }
                } else {
                    SecuRemote.LOG("PAIRING DISCOVERY returns without RESULT_OK");
                }
                break;
                // Runs for any result code from pairing setup.
                case SecuRemote.REQUEST_PAIRING_SETUP:
                // If the board supports version exchange, the flag is persisted and a version
                // request is started for the home device's address.
                if (SecuRemote.board_supports_version_exchange) {
                    SecuRemote.need_to_send_version_to_board = true;
                    SecuRemote.savePreferences(mContext);

                    LOG("About to send version info request to device from devices activity...");
                    Toast t = Toast.makeText(mContext, "Please wait...", Toast.LENGTH_LONG);
                    t.show();
                    new bgVersionTask().execute(SecuRemote.home_screen_device_mac);
                } else {
                    LOG("Hmm, board doesn't support version info exchange.");
                    // Otherwise a stored version of "1.0.0" is replaced with "2.2.12". The version
                    // is then saved under "version_" plus the home MAC, which handleMessage later
                    // reads to pick the status byte.
                    if (SecuRemote.device_version != null
                            && SecuRemote.device_version.equalsIgnoreCase("1.0.0"))
                        SecuRemote.device_version = "2.2.12";
                    SecuRemote.savePreference("version_" + SecuRemote.home_screen_device_mac, SecuRemote.device_version, SecuRemote.currentActivityContext);
                    SecuRemote.savePreferences(SecuRemote.currentActivityContext);
                }

                break;


        }

    }

    ///////////////////////////////////////////////////////////
    public void LOG(String s) {
        // Forwards to SecuRemote's logger.
        SecuRemote.LOG(s);
    }

    ///////////////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        // Cancels a BLE query watchdog that is still scheduled. The static flags and the instance
        // field are left as they are.
        super.onDestroy();

        if(scheduleTask!=null && timer!=null)
        {
            scheduleTask.cancel();
            timer.cancel();
        }
    }

    ///////////////////////////////////////////////////////////
    // Handles messages from the device connection
    public static void handleMessage(Message msg) {
        // Static handler for classic connection events. It moves a query from connect, to request
        // written, to reply parsed, recording the result in states and clearing doing_query so
        // that bgQueryTask can go on.
        if (handler_running) {
            SecuRemote.LOG("handleMessage() called while another still running - ignore msg: "
                            + msg.arg1);
        } else {
            handler_running = true;

            switch (msg.what) {
                // A disconnect only resets the link flags. A pending query waits for a read,
                // exception or timeout message.
                case BluetoothServices.HANDLER_MSG_DISCONNECTED:
                    btConnected = false;
                    done_reading = true;

                    break;
                // Once connected, a pending request code (999 means none) is written to the device
                // and moved into pendingRead. For example, getDoorStatus sets 5, which is written
                // here and leaves pendingRead at 5.
                case BluetoothServices.HANDLER_MSG_SOCKETED:
                    SecuRemote.LOG("Connected with device.");
                    done_reading = false;
                    btConnected = true;

                    if (SecuRemote.pendingRequest != 999) {
                        // Write request command
                        SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib
                                .prepareRequest(SecuRemote.pendingRequest));
                        SecuRemote.lib.getRequestString();
                        SecuRemote.pendingRead = SecuRemote.pendingRequest;
                        SecuRemote.pendingRequest = 999;
                    }
                    break;
                case BluetoothServices.HANDLER_MSG_READ:
                    SecuRemote.isOpt = false;
                    // pendingRead 19 marks a version reply. substring(4, length-1) drops the first
                    // four characters and the last one, so a 10-character reply keeps characters 4
                    // to 8.
                    if (SecuRemote.pendingRead == 19) {
                        SecuRemote.device_version = msg.obj
                                .toString()
                                .substring(4, msg.obj.toString().length() - 1);

                        SecuRemote.pendingRead = 999;
                        SecuRemote.pendingRequest = 999;
                        SecuRemote.savePreference("version_"
                                        + SecuRemote.home_screen_device_mac,
                                SecuRemote.device_version,
                                SecuRemote.currentActivityContext);
                        if (SecuRemote.superDebug)
                            SecuRemote.LOG("version resp recv, setting pendingRead = 999");
                        // The version is now known, so the flag asking to send it is cleared and
                        // persisted.
                        SecuRemote.need_to_send_version_to_board = false;
                        SecuRemote.savePreferences(SecuRemote.currentActivityContext);
                        SecuRemote.need_to_send_version_to_board = false;

                    } else {
                        // Any other reply is treated as a status reply for current_addr, the
                        // device bgQueryTask set before connecting.
                        done_reading = true;
                        SecuRemote.cancelMostTimers();
                        SecuRemote.pendingRead = 999;

                        // The status byte is read where the home screen reads it: characters 8 and 9
                        // of the converted reply, 10 and 11 for a Guardian garage, 12 and 13 (the
                        // lamp's power) for a light. It is parsed base 16. For example, "34" gives
                        // 52, which getSortedDevicesToDisplay shows as open, off or unlocked.
                        String StatusCmd = PairingSetupActivity.padIt(SettingsActivity.getHexString(msg.obj.toString()));
                        // The board version saved under "version_" plus the queried address
                        // decides which byte is read; a light is decided by its name instead.
                        String board_ver = SecuRemote.getPreference("version_" + current_addr, SecuRemote.currentActivityContext);
                        String door_stat = current_name.startsWith("LIGHT") || board_ver.startsWith("16.") ? StatusCmd.substring(12, 14)
                                : board_ver.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION) ? StatusCmd.substring(10, 12) : StatusCmd.substring(8, 10);
                        int state = Integer.parseInt(door_stat, 16);
                        // Stored as decimal text. For example, "01" parses to 1 and is saved as
                        // "1", which the list shows as closed, on or locked.
                        states.put(current_addr, Integer.valueOf(state).toString());
                        btConnected = false;
                        // The link is dropped and a 250 ms pause passes before doing_query is
                        // cleared, so bgQueryTask continues only after the disconnect has been
                        // issued.
                        SecuRemote.linkDisconnect(false, null);
                        try {
                            Thread.sleep(250);
                        } catch (Exception e) {
                        }

                        Log.e("ChangeHome", "case HANDLER_MSG_READ");
                        doing_query = false;
                    }
                    break;
                // An exception while nothing is pending, with both codes at 999, came from closing
                // the socket, and leaves states untouched.
                case BluetoothServices.HANDLER_MSG_EXCEPTION:
                    SecuRemote.cancelMostTimers();
                    done_reading = true;
                    Log.e("ChangeHome", "case HANDLER_MSG_EXCEPTION");
                    doing_query = false;
                    if (SecuRemote.pendingRead == 999
                            && SecuRemote.pendingRequest == 999)
                        SecuRemote.LOG("Socket exception during close");
                    else {
                        // Otherwise the queried device is marked "n/a", and both pending codes are
                        // reset, which also ends bgQueryTask's second wait loop.
                        states.put(current_addr, "n/a");
                        SecuRemote.linkDisconnect(false, null);
                        SecuRemote.pendingRead = 999;
                        SecuRemote.pendingRequest = 999;
                        SecuRemote.LOG("socket exception when not already 999, setting pendingRead/Req = 999");
                    }
                    break;

                case MSG_TYPE_REFRESH:
                    // Reaches the list through the static instance, which is the most recently created
                    // instance.
                    instance.refreshDevices(false);
                    break;

                case SecuRemote.TIMEOUT_BTCONN: // the timeout sendDelayedOpCancel posts
                case TIMEOUT_BTOPER:
                    // A timeout ends the query as failed: the link is dropped, the device is
                    // marked "n/a", and the wait loop is released.
                    SecuRemote.cancelMostTimers();
                    done_reading = true;

                    SecuRemote.LOG("Query timeout - cancel");
                    btConnected = false;
                    doing_query = false;
                    SecuRemote.linkDisconnect(false, null);
                    states.put(current_addr, "n/a");
                    break;
            }
            // Cleared after every handled message, so the next message is processed.
            handler_running = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each touch-down, if any actor in Utils' connected table reports connected, the
        // connection countdown restarts at 20000 ms with 1000 ms ticks. The old timer is cancelled
        // first so only one runs.
        int eventaction = event.getAction();
        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                boolean isanyconnected = false;
                if(Utils.getHashconnectedbda()!=null && Utils.getHashconnectedbda().size()>0){
                    Enumeration<String> e = Utils.getHashconnectedbda().keys();
                    Object object = null;
                    while (e.hasMoreElements()) {
                        object =  e.nextElement();
                        PelmerenDeviceActor actor = (PelmerenDeviceActor) Utils.getHashconnectedbda().get(object);
                        if(actor.isConnected()){
                            isanyconnected = true;
                            break;
                        }
                    }
                }
                if(isanyconnected){
                    if(Utils.getTimer()!=null){
                        Utils.getTimer().cancel();
                    }
                    CountDownTimer timer = new ConnectionTimer(SecuRemote.locContext, 20000, 1000).start();
                    Utils.setTimer(timer);
                }
                break;

            default:
                break;
        }
        // The event is always passed on, so touch handling of the list is unchanged.
        return super.dispatchTouchEvent( event );
    }

    @Override
    public void onBackPressed() {
        // A home device named RAS or SAF sets RESULT_CANCELED with an intent naming SecuRemote;
        // any other sets RESULT_OK.
        super.onBackPressed();
        if(SecuRemote.home_screen_device_name != null && (SecuRemote.home_screen_device_name.startsWith("RAS") || SecuRemote.home_screen_device_name.startsWith("SAF")) ){

            Intent i = new Intent(ChangeHomeDeviceActivity.this,SecuRemote.class);
            setResult(Activity.RESULT_CANCELED,i);

            Log.e("TAG", "Onback pressed == result canceled called");

        }else{
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    ///////////////////////////////////////////////
    public void startSpin(int anim_id, ImageView istat) {
        // Sets anim_id as the image and starts it. The resource has to be an AnimationDrawable, or
        // the cast throws ClassCastException. A null view does nothing.
        if (istat != null) {
            istat.setImageResource(anim_id);
            AnimationDrawable background = (AnimationDrawable) istat.getBackground();
            AnimationDrawable frameAnimation = (AnimationDrawable) istat.getDrawable();
            frameAnimation.start();
        }
    }

    /**
     * Holds child views for one row.
     */
    private class ViewHolder {
        /**
         * Caches the row's child views in the row tag, so findViewById runs once per inflated row
         * and not on every bind.
         */
        private TextView name = null;
        private TextView stat = null;
        private TextView addr = null;
        private TextView alias = null;
        private ImageView type = null;
        private ImageView istat = null;
        private ProgressBar pbar = null;
        ViewHolder() {
        }
    }

    /**
     * Custom adapter for displaying an array of RowData objects.
     */
    private class CustomAdapter extends ArrayAdapter<RowData> {
        /**
         * Binds the RowData vector to device_screen_list rows. The hidden addr and alias views it
         * fills are what onListItemClick reads back.
         */
        public CustomAdapter(Context context, int textViewResourceId,
                             List<RowData> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowData rowData = getItem(position);
            ViewHolder holder = null; // view lookup cache stored in tag
            RowData c = rowData;
            // Only a new row is inflated and looked up; a recycled row gets its holder back from
            // the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.device_screen_list, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.stat = (TextView) convertView.findViewById(R.id.stat);
                holder.addr = (TextView) convertView.findViewById(R.id.addr);
                holder.alias = (TextView) convertView.findViewById(R.id.alias);
                holder.type = (ImageView) convertView.findViewById(R.id.type);
                holder.istat = (ImageView) convertView.findViewById(R.id.istat);
                holder.pbar= (ProgressBar) convertView.findViewById(R.id.progressBar1);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every field is set on each call, because a recycled row still shows the values of
            // its previous item.
            holder.name.setText(c.mName);
            holder.alias.setText(c.mAlias);
            holder.addr.setText(c.mAddr);
            holder.stat.setText(c.mStat);
            holder.type.setImageResource(c.mType);
            // 100 marks a row whose status is still being queried
            if(c.mIstat==100){
                // Visibility is switched in both branches, so a recycled row does not keep a
                // spinner or an icon from before.
                holder.istat.setVisibility(View.GONE);
                holder.pbar.setVisibility(View.VISIBLE);
            }
            else{
                holder.pbar.setVisibility(View.GONE);
                holder.istat.setVisibility(View.VISIBLE);
                holder.istat.setImageResource(c.mIstat);
            }

            return convertView;
        }
    }

    /**
     * One list row: name, alias, address, status text, a type icon id, and a status icon id, where
     * 100 stands for the spinner.
     */
    private class RowData {
        protected String mName;
        protected String mAddr;
        protected String mStat;
        protected int mType;
        protected int mIstat;
        protected String mAlias;

        RowData(String name, String alias, String addr, String stat, int type, int istat) {
            mName  = name;
            mAddr  = addr;
            mStat  = stat;
            mType  = type;
            mIstat = istat;
            mAlias = alias;
        }

        @Override
        public String toString() {
            // Text form that joins all six fields with spaces.
            return mName + " " + mAlias + " " + mAddr + " " + mType + " " + mIstat + " " + mStat;
        }
    }

////////////////////////////////////////////////////////////////////////

    private class bgQueryTask extends AsyncTask<ChangeHomeDeviceActivity, Integer, Boolean> {
        /**
         * Nothing to prepare; the button handler already set the flags and drew the spinners.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Queries classic devices one after another on the background thread. Each device gets a 2
         * s pause, a connection, and a wait until handleMessage ends the query; cancel_query stops
         * the whole pass.
         */
        @Override
        protected Boolean doInBackground(final ChangeHomeDeviceActivity... busy) {
            queryingAll = true;

            // For each device out there, peel off address and fire a command to get status
            DeviceInfo di;

            // Covers the same slots 1 to 127 as getSortedDevicesToDisplay, skipping entries of
            // type "skipuser".
            for (int x = 1; x < 128; x++) {
                try {
                    SecuRemote.deviceAdapter.open();
                    di = SecuRemote.deviceAdapter.getEntry(x);
                    SecuRemote.deviceAdapter.close();
                } catch (Exception e) {
                    SecuRemote.LOG("bgQueryTask deviceAdapter.getEntry() exception: " + e.getMessage());
                    di = null;
                }
                if (di != null) {
                    if(di!=null && di.getType().equalsIgnoreCase("skipuser"))
                        continue;
                    // These shared fields tell handleMessage which device the next reply, timeout
                    // or exception belongs to.
                    current_addr = di.getAddr();
                    current_name = di.getName();
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                    getDoorStatus(di.getName(), di.getAddr());
                    // Now wait around until done
                    while (doing_query && !cancel_query) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                    if (cancel_query)
                        break;
                    else {
                        // Also waits until both pending codes are back at 999, so the next device
                        // starts with no request or read outstanding.
                        while ((SecuRemote.pendingRead != 999 || SecuRemote.pendingRequest != 999)) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                        }
                        if (cancel_query)
                            break;
                    }
                }
            }
            // Always returns true, and onPostExecute does not read the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The BLE pass blocks while it polls, so it runs on its own thread and not on the UI
            // thread where onPostExecute is called.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Collects every actor that was prepared, so that the UI step can close their
                    // GATT connections.
                    final Hashtable<String,PelmerenDeviceActor> bda=new Hashtable<String,PelmerenDeviceActor>();
                    // Marks the classic part of the pass as finished; queryingAllRunning stays set
                    // until the UI step.
                    queryingAll = false;
                    bdaofbledevices=dbhelper.getConnectedDeviceInfo();
                    if(bdaofbledevices!=null && bdaofbledevices.size()>0)
                    {
                        Enumeration<String> e = null;
                        Object object = null;
                        Utils.isStatusAll = true;
                        // Each iteration takes the first key from keys() and removes that key in
                        // every branch, so the loop runs once per entry and stops when the table
                        // is empty. The counter i is not used.
                        for(int i=0;bdaofbledevices.size()!=0;i++){
                            e = bdaofbledevices.keys();
                            if(e.hasMoreElements()){
                                object =  e.nextElement();
                                // A key that matches the shared SecuRemote.BDA reuses that actor.
                                // Any other actor is initialized and given the current user auth
                                // key.
                                if(SecuRemote.BDA!=null && SecuRemote.BDA.getDeviceSerialNumber().equalsIgnoreCase((String)object)){
                                    actor=SecuRemote.BDA;
                                    bda.put(SecuRemote.BDA.getDeviceSerialNumber(),SecuRemote.BDA);
                                }else{
                                    actor=bdaofbledevices.get(object);
                                    actor.initializVariable(SecuRemote.locContext);
                                    actor.setvariable(actor.deviceSerialNumber,SecuRemote.userAuthkey,
                                            actor.isBleDevicePaired(),actor.getmBluetoothGatt(),actor.isEmailNotiEnable(),actor.isExteriorEnable());
                                    bda.put(actor.deviceSerialNumber,actor);
                                }
                            }
                            // SAF devices are removed without a query.
                            if(object!=null && ((String)object).startsWith("SAF")){
                                bdaofbledevices.remove((String)object);
                            }
                            else if(actor!=null && !actor.isBleDevicePaired()){
                                bdaofbledevices.remove((String)object);
                                bdablependingStatusAll.put((String)object, "unknown");

                            }
                            else{
                                if(object!=null)
                                    bdaofbledevices.remove((String)object);
                                if(bdablependingStatusAll==null)
                                {
                                    bdablependingStatusAll = new Hashtable<String,String>();
                                }
                                // Paired devices are marked "unknown" before their query starts.
                                bdablependingStatusAll.put((String)object, "unknown");
                                if(actor!=null)
                                {
                                    // Watchdog: its first run comes after 10 s, and ScheduleTask
                                    // cancels itself on that run, which caps each device's wait at
                                    // about 10 s.
                                    timer = new Timer();
                                    scheduleTask = new ScheduleTask();
                                    timer.schedule(scheduleTask, 10000, 50000);
                                    doing_query = true;
                                    // doing_query was raised just before, so the loop below waits
                                    // until the query ends, the watchdog fires, or the pass is
                                    // cancelled.
                                    actor.deviceIsReadyForCommunication("StatusQuery",null);
                                    while (doing_query && !cancel_query) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception e1) {
                                        }
                                    }
                                    // The watchdog is cancelled after each device, so it cannot
                                    // end the next device's query early.
                                    if(scheduleTask!=null && timer!=null)
                                    {
                                        scheduleTask.cancel();
                                        timer.cancel();
                                    }

                                }

                            }

                        }
                    }

                    // The UI thread redraws the list with the new statuses, then empties both BLE
                    // tables.
                    runOnUiThread(new Runnable() {
                        @SuppressLint("NewApi")
                        public void run() {
                            refreshDevices(false);
                            if(bdaofbledevices!=null && bdaofbledevices.size()>0)
                            {
                                bdaofbledevices.clear();
                            }
                            if(bdablependingStatusAll!=null && bdablependingStatusAll.size()>0)
                            {
                                bdablependingStatusAll.clear();
                            }

                            // Closes the GATT of every actor that was queried and of the shared
                            // BDA, and cancels the idle connection timer, in the same way as
                            // before a pass.
                            if(bda!=null && bda.size()>0){
                                Enumeration<String> e = bda.keys();
                                Object object = null;
                                while (e.hasMoreElements()) {
                                    PelmerenDeviceActor actor = null;
                                    object =  e.nextElement();
                                    actor = bda.get(object);
                                    BluetoothGatt gatt=actor.getmBluetoothGatt();
                                    if(gatt!=null){
                                        gatt.disconnect();
                                        gatt.close();
                                    }

                                }
                                if(SecuRemote.BDA!=null){
                                    if(SecuRemote.BDA.getmBluetoothGatt()!=null){
                                        SecuRemote.BDA.getmBluetoothGatt().disconnect();
                                        if(SecuRemote.BDA.getmBluetoothGatt()!=null){
                                            SecuRemote.BDA.getmBluetoothGatt().close();
                                        }
                                    }
                                    SecuRemote.BDA.setmBluetoothGatt(null);
                                    SecuRemote.BDA.setConnected(false);
                                    SecuRemote.BDA.bdaCommandQueue.clear();
                                }
                                if(Utils.getTimer()!=null){
                                    Utils.getTimer().cancel();
                                }
                            }
                            // Only now can the button start another pass.
                            queryingAllRunning = false;
                            Handler handler=new Handler();
                            // Utils.isStatusAll stays true for 2 s more, then is cleared through a
                            // Handler on the UI thread.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.isStatusAll = false;
                                }
                            }, 2000);
                        }
                    });
                }
            });
            t.start();



        }

        ///////////////////////////////////////////////////////////
        public void getDoorStatus(String info, String address) {
            // Arms the operation timeout that reaches handleMessage as SecuRemote.TIMEOUT_BTCONN
            // if the device does not answer.
            SecuRemote.sendDelayedOpCancel();
            // Raised before connecting, so the wait loop in doInBackground cannot pass before a
            // reply, a timeout or an exception.
            doing_query = true;

            // Prepare new build
            SecuRemote.lib = new ISSRequestLib();

            Calendar calendar = Calendar.getInstance();
            // Calendar.HOUR_OF_DAY is the 24-hour field, so 14:05 gives hour 14, minute 5.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Calendar.MONTH counts from 0, so January becomes 1. Subtracting 2000 from the
            // four-digit year gives its two-digit form.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int year = calendar.get(Calendar.YEAR) - 2000;
            // Client needs to set header details
            SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, info, month, day,
                    year, hour, minute);

            // Set up device with new address; the request is written
            // once the connection message reaches the handler
            SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(address);
            // Stored as pending; handleMessage writes it and moves it to pendingRead once the
            // connection is made.
            SecuRemote.pendingRequest = 5;

            // Start the "connectDevice" stuff
            SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
        }
    }

    /**
     * One-shot watchdog for a BLE status query. It clears doing_query and cancel_query, then
     * cancels itself and its Timer through the outer fields, which hold the most recently
     * scheduled pair.
     */
    class ScheduleTask extends TimerTask {
        @Override
        public void run() {
            // set a flag
            doing_query = false;
            cancel_query = false;
            // cancel the timer
            scheduleTask.cancel();
            timer.cancel();
        }
    }


}
