/*
 * Screen for one invited user, from which the user can be deleted, unlinked, or given new option
 * bits. Delete and unlink are confirmed in a dialog and handed back to the calling activity as a
 * result intent whose "Operation" extra names the action. Settings edits pack the dialog
 * checkboxes into an option byte and send it to the device. Devices whose name starts with "RAS"
 * get it through the device actor's "UpdateUser" call; other devices get request 28 over
 * SecuRemote.conWrapper. If Bluetooth is off, the chosen action is kept in useroperation and
 * uiopInfo and resumed in onActivityResult. The static handleMessage follows the link and reply
 * events through SecuRemote.pendingRequest and pendingRead, where 999 means idle, and it stores
 * pending_ui once the device accepts the change.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class EditInviteUser  extends Activity{
    
    /**
     * Trimmed display name from the intent. Every button handler checks it for admin or keyfob
     * names and uses it, together with invitecode, as the database lookup key.
     */
    String name = null;
    TextView txtuserName,txtTitle;
    Context mContext;
    /**
     * Last option byte built by the Set button. onActivityResult reads it for the RAS path after
     * Bluetooth comes on, so it is always assigned before the enable request is started.
     */
    byte optionByte;
    Button btnsettings,btndelete,btnunlink;
    CheckBox chkpin,chkadmin,chkemail;
    Button btnInviteCode,btnSet,btnCancle;
    Dialog show_setting;
    /**
     * invitecode comes from the EXTRA_USER_PHONE extra. It is the second key for
     * getEntryForGurdian and is the text shown by showInviteCodeView.
     */
    String invitecode,device_add;
    /**
     * Static so that the static handleMessage can reach it. Both send paths set it, and on a
     * successful request 28 reply it is the record written back to the database.
     */
    public  static UserInfo pending_ui = null;
    /**
     * These keys are taken from NewUsersActivity, so the result intent built here uses the same
     * keys that class defines.
     */
    public static String EXTRA_USER_NAME          = NewUsersActivity.EXTRA_USER_NAME;
    public static String EXTRA_USER_PHONE         = NewUsersActivity.EXTRA_USER_PHONE;
    public static String EXTRA_USER_DEVICE        = NewUsersActivity.EXTRA_USER_DEVICE;
    public static String EXTRA_USER_EMAIL         = NewUsersActivity.EXTRA_USER_EMAIL;
    public static String EXTRA_USER_UUID          = NewUsersActivity.EXTRA_USER_UUID;
    public static String EXTRA_USER_OPTION_BYTE   = NewUsersActivity.EXTRA_USER_OPTION_BYTE;
    public static String EXTRA_USER_ACCESS_BYTE   = NewUsersActivity.EXTRA_USER_ACCESS_BYTE;
    public static String EXTRA_USER_ISEDIT 	      = NewUsersActivity.EXTRA_USER_ISEDIT;
    
    /**
     * Records which confirmed action to resume once the Bluetooth enable request returns. It is
     * set together with uiopInfo just before that request starts.
     */
    public enum edituseroperation{
    	delete,unlink,set,
    };
    edituseroperation useroperation;
    
    /**
     * User record for the action waiting on the Bluetooth enable result. onActivityResult
     * dereferences it, so each path assigns it before startActivityForResult.
     */
    UserInfo uiopInfo=null;
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Published as the current screen; showInvitationCode and showInviteCodeView build their
		// dialogs on SecuRemote.currentActivityContext.
		SecuRemote.currentActivity=EditInviteUser.class;
		SecuRemote.currentActivityContext=this;	
		mContext=this;
	 	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invitemodifyuser);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        txtTitle=(TextView)findViewById(R.id.invitemodifyuser_txtTitle);
        txtuserName = (TextView)findViewById(R.id.txtUserName);
        btnsettings = (Button)findViewById(R.id.btnsetting);
    	btnunlink = (Button) findViewById(R.id.btnunlink);
    	btndelete = (Button) findViewById(R.id.btndelete);
    	
        txtuserName.setText(getIntent().getStringExtra(EXTRA_USER_NAME));
        name = txtuserName.getText().toString().trim();
        // An empty name leaves the layout's default title in place.
        if(name!=null&&!name.equalsIgnoreCase(""))
        {
        	txtTitle.setText(name);
        }
        Log.e("EditInvite", name);
        invitecode  = getIntent().getStringExtra(EXTRA_USER_PHONE);
        device_add  = getIntent().getStringExtra(EXTRA_USER_DEVICE);
        
       	btndelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only a name equal to "ADMIN" in any letter case is refused. For other names, the
				// adapter is opened for a single lookup and closed before the confirm dialog is
				// shown. A null record is handled inside confirmDelete.
				if(name!=null&&(name.equalsIgnoreCase("ADMIN")))
				{
					Utils.simpleDialog(EditInviteUser.this,"Delete operation on Admin is not allowed.");
				}
				else
				{
					// Any exception from the lookup or the dialog is caught with no message, so
					// the screen simply stays as it was.
					try{
						SecuRemote.dbAdapter.open();
					UserInfo uidel =  SecuRemote.dbAdapter.getEntryForGurdian(name,invitecode);
					SecuRemote.dbAdapter.close();
					confirmDelete(uidel);
					}
					catch(NullPointerException e){
						
					}
					catch(Exception e){
						
					}
				}
			}

			
		});
    	btnunlink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Names starting with "keyfob" in any letter case are refused. Other names go
				// through the same lookup as delete.
				if(name!=null&&(name.startsWith("KeyFob") || name.startsWith("keyfob")) || name.toLowerCase().startsWith("keyfob") )
				{
					Utils.alertDialog(EditInviteUser.this, "Unlink operation on Keyfob is not allowed.");
				}
				else{
					
					try{
					SecuRemote.dbAdapter.open();
					UserInfo uidel =  SecuRemote.dbAdapter.getEntryForGurdian(name,invitecode);
					SecuRemote.dbAdapter.close();
					confirmUnlink(uidel);
					}
					catch(NullPointerException e){
						
					}
					catch(Exception e){
						
					}
				}
			}

			
		});
    	
        btnsettings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same keyfob rule as unlink. A user missing from the database gets an error
				// instead of the settings dialog.
				if(name!=null&&(name.startsWith("KeyFob") || name.startsWith("keyfob") || name.toLowerCase().startsWith("keyfob")) )
				{
					Utils.alertDialog(EditInviteUser.this, "Settings modification on Keyfob is not allowed.");
				}
				else{
					
					try{
					SecuRemote.dbAdapter.open();
					UserInfo uidel =  SecuRemote.dbAdapter.getEntryForGurdian(name,invitecode);
					SecuRemote.dbAdapter.close();
					if(uidel == null)
						Utils.showOKAlertMsg("Error", "User does not exist yet.",Boolean.FALSE);
					else
						showInvitationCode(uidel);
					}
					catch(NullPointerException e){
						
					}
					catch(Exception e){
						
					}
				}
			}

			
		});
	
	}
    /**
     * With a null record this shows an error and no dialog. Otherwise it asks for confirmation,
     * and the positive button either returns the delete result at once or first waits for
     * Bluetooth to be enabled.
     */
    void confirmDelete(final UserInfo ui) 
	{
	 
		if(ui == null)
		{	Utils.showOKAlertMsg("Error", "User does not exist yet.",Boolean.FALSE);
		}
		else
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() 
			{
				public void onClick(final DialogInterface dialog, int which)
				{
					// When an adapter exists but is switched off, the action is parked in
					// useroperation and uiopInfo and finished in onActivityResult. With the
					// adapter on, or with no adapter at all, the result returns immediately.
					if(SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled())
					{
						dialog.dismiss();
						useroperation=edituseroperation.delete;
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						uiopInfo=ui;
                        startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
					}
					else 
					{
						// The caller receives the name, the invite code (stored as phone), the
						// access and option bytes, and "Operation" = "delete", and then this
						// screen finishes.
						Intent i = new Intent();
						i.putExtra(EXTRA_USER_NAME, 		ui.getName());
						i.putExtra(EXTRA_USER_PHONE, 		ui.getPhone());
						i.putExtra(EXTRA_USER_ACCESS_BYTE,  ui.getAccessType());
						i.putExtra(EXTRA_USER_OPTION_BYTE,  ui.getOptionByte());
						i.putExtra("Operation", "delete");
						setResult(RESULT_OK, i);
						dialog.dismiss();
						finish();
					}											
				}
			});
			dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();					
				}
			});
			dialogBuilder.setTitle("DELETE USER");
			dialogBuilder.setMessage("Are you sure you wish to delete "+ui.getName()+"?");
			dialogBuilder.show();
		}
	}

	/**
	 * Mirrors confirmDelete, with the same null check and Bluetooth gating, but returns "unlink"
	 * as the operation.
	 */
	void confirmUnlink(final UserInfo ui) 
	{
		if(ui == null)
		{
			Utils.showOKAlertMsg("Error", "User does not exist yet.",Boolean.FALSE);
		}
		else
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setPositiveButton("UNLINK", new DialogInterface.OnClickListener() 
			{
				public void onClick(final DialogInterface dialog, int which) 
				{
					if(SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled())
					{
						dialog.dismiss();
						useroperation=edituseroperation.unlink;
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						uiopInfo=ui;
                        startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
					}
					else 
					{
						Intent i = new Intent();
						i.putExtra(EXTRA_USER_NAME, 		ui.getName());
						i.putExtra(EXTRA_USER_PHONE, 		ui.getPhone());
						i.putExtra(EXTRA_USER_ACCESS_BYTE,  ui.getAccessType());
						i.putExtra(EXTRA_USER_OPTION_BYTE,  ui.getOptionByte());
						i.putExtra("Operation", "unlink");
						setResult(RESULT_OK, i);
						dialog.dismiss();
						finish();
					}											
				}
			});
			dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();					
				}
			});
			dialogBuilder.setTitle("UNLINK USER");
			dialogBuilder.setMessage("Are you sure you wish to unlink "+ui.getName()+"?");
			dialogBuilder.show();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only the Bluetooth enable request is handled; results for any other request code are
		// ignored.
		switch (requestCode)
		{
		case SecuRemote.REQUEST_ENABLE_BT:	// Activity result for Bluetooth enable activity
			if (resultCode == RESULT_OK)	// Bluetooth enabling success, proceed with futher action
			{
				// Delete and unlink rebuild, from uiopInfo, the same result intent that the
				// confirm dialogs would have returned.
				if(useroperation == edituseroperation.delete)
				{
					Intent i = new Intent();
					i.putExtra(EXTRA_USER_NAME, 		uiopInfo.getName());
					i.putExtra(EXTRA_USER_PHONE, 		uiopInfo.getPhone());
					i.putExtra(EXTRA_USER_ACCESS_BYTE,  uiopInfo.getAccessType());
					i.putExtra(EXTRA_USER_OPTION_BYTE,  uiopInfo.getOptionByte());
					i.putExtra("Operation", "delete");
					setResult(RESULT_OK, i);
					finish();
				}
				else if(useroperation == edituseroperation.unlink)
				{
					Intent i = new Intent();
					i.putExtra(EXTRA_USER_NAME, 		uiopInfo.getName());
					i.putExtra(EXTRA_USER_PHONE, 		uiopInfo.getPhone());
					i.putExtra(EXTRA_USER_ACCESS_BYTE,  uiopInfo.getAccessType());
					i.putExtra(EXTRA_USER_OPTION_BYTE,  uiopInfo.getOptionByte());
					i.putExtra("Operation", "unlink");
					setResult(RESULT_OK, i);
					finish();
				}
				else if(useroperation==edituseroperation.set)
				{
					// For set, a device whose home-screen name starts with "RAS" is updated
					// through UpdateUser using the name and invitecode fields and the saved
					// optionByte. Any other device gets request 28 built from uiopInfo.
					if(SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("RAS"))
					{
						Toast.makeText(this, "Please wait while updating user", Toast.LENGTH_SHORT).show();
						senduserDataToDevice(name,invitecode,optionByte);
					}
					else{
					SendParaToDevice(uiopInfo);
					}
				}
			}
			else
			{
				// If enabling is refused, only a toast is shown. The stored action is kept but not
				// retried.
				Toast.makeText(this, "Please enable Bluetooth from Settings->Connections", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	/**
	 * Returns true only when an owner user exists and its admin-PIN flag equals "1". A null owner
	 * or a null flag gives false.
	 */
	public boolean isAdminPinSet(){
		if(SecuRemote.owneruser!=null&&SecuRemote.owneruser.getAdminPinRequired()!=null&&SecuRemote.owneruser.getAdminPinRequired().equalsIgnoreCase("1"))
		return true;
		else
		return false;
	}
	
	public void showInvitationCode(final UserInfo userInfo)
	{
		// Only one settings dialog is kept: an open one is dismissed before it is replaced.
		if(show_setting != null && show_setting.isShowing()){
			show_setting.dismiss();
		}
		
		show_setting = new Dialog(SecuRemote.currentActivityContext);	
        show_setting.setContentView(R.layout.dlg_gurble_setting);
        show_setting.setTitle("Settings");
        chkpin=(CheckBox)show_setting.findViewById(R.id.chkpinreq);
        chkadmin=(CheckBox)show_setting.findViewById(R.id.chkadmin_acc);
        chkemail=(CheckBox)show_setting.findViewById(R.id.chknoti_email);
        btnInviteCode = (Button)show_setting.findViewById(R.id.btnshowinvitecode);
        btnInviteCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                     
				  // The invite code can only be reached through the admin PIN dialog, and only
				  // when the owner requires an admin PIN. Otherwise an alert is shown.
				  if(isAdminPinSet()){
					 openAdminPinDialog();
           		}
           		else{
           		  Utils.alertDialog(mContext,"Admin Access Required. Contact Administrator");
           		}
					
			}
        });
        
        // This must run after the three checkboxes are looked up, because checkuserInfo ticks them
        // from the stored option byte. The 8-character string it returns keeps the bits this
        // dialog does not edit.
        final String binary=checkuserInfo(userInfo.getOptionByte());
        
        // For names starting with ADMIN or Admin, the admin box is locked but still shows the
        // stored state.
        if(name != null && (name.startsWith("ADMIN")||name.startsWith("Admin"))){
        	chkadmin.setEnabled(false);
        }
     
        Log.e("Binary", "binary = "+binary);
        btnSet = (Button)show_setting.findViewById(R.id.btnset);
        btnSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // The new byte is rebuilt as text from a leading 0, stored bits 1-2, then email,
				 // pin and admin, then stored bits 6-7. For example, stored "10110101" with email
				 // and admin ticked and pin clear gives "0"+"01"+"1"+"0"+"1"+"01" = "00110101",
				 // which is 53. The top bit always ends up 0.
				 String first2Bit = binary.substring(1, 3);
				 Log.e("Binary", "first3Bit = "+first2Bit);
				 String last2Bit = binary.substring(6,8);
				 Log.e("Binary", "last2Bit = "+last2Bit);
				 
				 show_setting.dismiss();
				
				 String makebyte="0";
				 
				 makebyte = makebyte + first2Bit;
				 
				 // Email
				 if(chkemail.isChecked()){

					 makebyte = makebyte +"1";
				 }
				 else{
					
					 makebyte = makebyte+"0";
				 }
				//pin
				 if(chkpin.isChecked()){

					 makebyte = makebyte +"1";
				 }
				 else{
					
					 makebyte = makebyte+"0";
				 }
				//Admin
				 if(chkadmin.isChecked()){
					 makebyte = makebyte +"1";
				 }
				 else{
					
					 makebyte = makebyte +"0";
				 }
				 
				 makebyte = makebyte+last2Bit;
				 
				 Log.e("Makebyte", "MakeByte == "+makebyte);
				 // Because the first digit is 0, the 8-digit string parses to a value from 0 to
				 // 127, so the byte cast does not change it.
				 int opt = Integer.parseInt(makebyte, 2);
				 optionByte = (byte)opt;
				 userInfo.setOptionByte((int) optionByte);
				 // uiopInfo is set before the Bluetooth check so that onActivityResult can send
				 // the edited record.
				 uiopInfo = userInfo;
				 // With Bluetooth off, the send waits for the enable result. Otherwise the same
				 // split between RAS and other devices as in onActivityResult applies.
				 if(SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled()){
						useroperation = edituseroperation.set;
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, SecuRemote.REQUEST_ENABLE_BT);
					}
					else if(SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("RAS"))
					{
						Toast.makeText(EditInviteUser.this, "Please wait while updating user", Toast.LENGTH_SHORT).show();
						senduserDataToDevice(name,invitecode,optionByte);
					}
					else 
					{
						SendParaToDevice(userInfo);
					}	
			}
		});
        
        btnCancle = (Button) show_setting.findViewById(R.id.btncancleRassetting);
        btnCancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					show_setting.dismiss();
			}
		});
        
        show_setting.show();
	}
	
    
	/**
	 * Asks for the administrative PIN and shows the invite code only when the entry matches.
	 */
	private void openAdminPinDialog()
	{
		final Dialog dlg=new Dialog(this);
		dlg.setContentView(R.layout.dlg_enter_admin_password);
		dlg.setTitle("ENTER ADMINISTRATIVE PIN");
		dlg.setCancelable(true);
		Button b1=(Button)dlg.findViewById(R.id.btnOK);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// The PIN dialog closes before checking, so after a wrong entry the user must
				// reopen it from the settings dialog.
				dlg.dismiss();
				EditText et=(EditText)dlg.findViewById(R.id.txtAdminPasswd);
				// An empty entry is rejected. Otherwise, whatever the device name prefix, the
				// trimmed entry must equal SecuRemote.BLEAdminPass exactly, case included.
				if(!et.getText().toString().equalsIgnoreCase(""))
				{
					if(SecuRemote.home_screen_device_name != null && (SecuRemote.home_screen_device_name.startsWith("RAS")||SecuRemote.home_screen_device_name.startsWith("SAF")))	
					{
						if(et.getText().toString().trim().equals(SecuRemote.BLEAdminPass))
						{
							showInviteCodeView();
						}
						else
						{
							Utils.alertDialog(EditInviteUser.this, "Wrong Administrative PIN for device!");
						}
					}
					else
					{
						if(et.getText().toString().trim().equals(SecuRemote.BLEAdminPass))
						{
							showInviteCodeView();
						}
						else
						{
							Utils.alertDialog(EditInviteUser.this, "Wrong Administrative PIN for device!");
						}
					}
				}
				else
				{
					Utils.alertDialog(EditInviteUser.this, "Wrong Administrative PIN for device!");
				}
			}
		});
		dlg.show();
	}
    
    private Dialog show_InviteCode;
    /**
     * Shows the invite code this screen received in its intent, not a value read from the device.
     */
    public void showInviteCodeView()
    {
    	show_InviteCode = new Dialog(SecuRemote.currentActivityContext);	
    	show_InviteCode.setContentView(R.layout.dlg_invitecodeview);
    	TextView v=(TextView)show_InviteCode.findViewById(R.id.dlg_txt_invitecode);
    	v.setText(invitecode);
    	Button okBtn=(Button)show_InviteCode.findViewById(R.id.dlg_btn_ok);
		okBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				show_InviteCode.dismiss();
			}
		});
    	show_InviteCode.setTitle("Invite Code");
    	show_InviteCode.show();
    }
    
    /**
     * Builds the 20-byte user record, sends it through the device actor as an UpdateUser request,
     * and leaves the matching UserInfo in pending_ui.
     */
    private void senduserDataToDevice(String name2,String inviteCode, byte optbyte){
    	
		Log.e("name2", "name2 ==================== "+name2+" ======================");
		Log.e("InviteCode", "Invite code ==================== [hidden] ======================");
		Log.e("optbyte", "optbyte ==================== "+optbyte+" ======================");
		
		// Layout: invite code from byte 0, user name (12 bytes) from byte 7, option byte at 19
		byte data[] = new byte[20];
		// The name is formatted to 12 bytes and fills indices 7-18. The invite code is copied at
		// its own length from index 0, so any bytes past the seventh are overwritten by the name.
		byte user[] = ISSRequestLib.getFormattedBytes(name2, 12);
		byte icode[] = ISSRequestLib.getFormattedBytes(inviteCode,inviteCode.length());
		
		for (int i = 0;i<icode.length;i++){
			data[i]=icode[i];
		}
		for (int i=0;i<user.length;i++){
			data[i+7]=user[i];
		}
		// Bytes that are never written stay 0.
		data[19] = optbyte;
		// The serial number, auth key and the actor's own invite code identify the requester.
		// deviceUser carries the 20-byte record, turned into a String with the platform default
		// charset.
		Hashtable<String,String> values = new Hashtable<String, String>();
		values.put("serialNumber",SecuRemote.BDA.getDeviceSerialNumber());
		values.put("userAuthKey",SecuRemote.BDA.getUserAuthKey());
		values.put("userAuthPhone",SecuRemote.BDA.getInviteCode());
		values.put("deviceUser",new String(data));
		SecuRemote.BDA.deviceIsReadyForCommunication("UpdateUser",values);
		
		// pending_ui is built from the values actually sent, plus the home-screen device MAC.
		UserInfo in = new UserInfo(inviteCode, name2,optbyte, SecuRemote.home_screen_device_mac);
		 pending_ui = in;
	}
    
    /**
     * Sends request 28, carrying the user's name, padded invite code, option byte and access byte,
     * over the shared connection, opening the link first if it is closed.
     */
    @SuppressWarnings("deprecation")
	private void SendParaToDevice(UserInfo userInfo)
    {
    	// A duration of 0 is the same as Toast.LENGTH_SHORT.
    	Toast.makeText(SecuRemote.currentActivityContext,"Communicating with device...",0).show();
		SecuRemote.lib = new ISSRequestLib();
		Calendar calendar = Calendar.getInstance();
		// HOUR_OF_DAY is the 24-hour clock field. MONTH is zero-based, hence the +1 for the header.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int year = calendar.get(Calendar.YEAR) - 2000;
		
		Date today = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy");
		// The "yy" pattern gives the last two digits of the year, and that value replaces the one
		// computed from the Calendar just above.
		year = Integer.parseInt(dateFormat.format(today));
		
		// The request header carries the owner code, the device name and the local time.
		SecuRemote.lib.setHeaderParams(SecuRemote.owner_code, SecuRemote.home_screen_device_name, month, day,
				year, hour, minute);
		
		// handleMessage matches replies against 28. Putting it in pendingRequest lets the connect
		// handler send it when the link still has to be opened.
		SecuRemote.pendingRequest = 28;
		String invcode = userInfo.getPhone();
		// Pad the invite code with NUL characters to 12 characters
		for(int j = invcode.length(); j < 12; j++)
		{
			invcode += "\0";
		}

		SecuRemote.lib.setUserReqParams(2, userInfo.getName(), invcode, userInfo.getOptionByte(), userInfo.getAccessType());
		// Resolves the Bluetooth device for the saved home-screen MAC address.
		SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);

		// On a closed link this only connects; handleMessage sends the request on the connected
		// event. On an open link the request is written now and its code moves into pendingRead so
		// the reply can be matched, with the default cancel timer armed.
		if(SecuRemote.conWrapper.isDeviceClosed())
		{
			SecuRemote.sendDelayedOpCancel(6000L);	// Cancel if not completed in 6 seconds from now.
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		}
		else
		{
			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
			SecuRemote.sendDelayedOpCancel();
		}
	
		// handleMessage writes this record to the database only after the device answers with
		// status 0.
		pending_ui = userInfo;
    }
    
    /**
     * Pads the option byte's binary form to 8 digits, most significant bit first, and ticks the
     * pin, admin and email boxes from it. For example, 28 gives "11100", padded to "00011100", so
     * indices 3, 4 and 5 are all 1 and all three boxes are ticked.
     */
    private String checkuserInfo(int optbyte){
    	
    	int j = optbyte;
	    
    	String binary = Integer.toBinaryString(j);
	
	   int len = binary.length();
	   for(int i = len;i<8;i++){
	    	
	    	binary="0"+binary;
	    }
	    SecuRemote.LOG("binary is :"+binary);
	    
    	// Index 4 (value 8) is pin, index 5 (value 4) is admin and index 3 (value 16) is email.
    	// Boxes are only ever ticked here, never cleared; each call comes right after the dialog
    	// is freshly built.
    	String forth = binary.substring(4, 5);
    	if(forth.equalsIgnoreCase("1")){
    		chkpin.setChecked(true);
    	}
    	
    	String fifth = binary.substring(5, 6);
    	if(fifth.equalsIgnoreCase("1"))
    	{
    		
    		chkadmin.setChecked(true);
    	}
    	
    	
    	String Email = binary.substring(3, 4);
    	if(Email.equalsIgnoreCase("1"))
    	{
    		
    		chkemail.setChecked(true);
    	}
    	
    	return binary;
    }
    
	/**
	 * Event handler for the shared link. pendingRequest holds a request waiting for a connection,
	 * pendingRead holds one waiting for its reply, and 999 means none.
	 */
	public static void handleMessage(Message msg)
	{
		if(msg != null)
		{
			if(msg.what == 3)
			{
				SecuRemote.LOG("Connected with device.");
				// A pending request is sent only once: moving it into pendingRead and resetting
				// pendingRequest to 999 keeps a later connect event from sending it again.
				if(SecuRemote.pendingRequest != 999)
				{
					// A fresh library instance is created so that prepareRequest has an object to
					// run on.
					if(SecuRemote.lib == null)
					{
						if(SecuRemote.superDebug)
						{
							SecuRemote.LOG("Error: in UsersAddEditActivity::handleMessage() and lib is null??");
						}
						SecuRemote.lib = new ISSRequestLib();
					}
					SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
					SecuRemote.lib.getRequestString();
					SecuRemote.pendingRead = SecuRemote.pendingRequest;		// push over pending
					SecuRemote.pendingRequest = 999;
				}
			}
				
				else if(msg.what == 5)
				{
					// A reply has arrived in msg.obj. Timers are cancelled and a delayed Bluetooth
					// shutdown is scheduled before the reply is parsed.
					SecuRemote.cancelMostTimers();
					SecuRemote.sendDelayedBtKill();
					if(SecuRemote.pendingRead == 28)
					{	
						// Both pending codes are reset before parsing. On status 0 the stored user
						// is replaced with pending_ui, SecuRemote.sendUserInfoRequest is called,
						// and success is reported.
						SecuRemote.pendingRequest = 999;
						SecuRemote.pendingRead = 999;
						// The status is hex characters 6-7, as InviteUser reads it; only 0 means accepted.
						int stat = SecuRemote.getChar(SecuRemote.hexStringToByteArray(SecuRemote.padIt(SecuRemote.getHexString(msg.obj.toString())).substring(6, 8)), 0);
						if(stat != 0)
						{
							Utils.faliureMessageDialog(stat);
							return;
						}
						SecuRemote.dbAdapter.open();
						SecuRemote.dbAdapter.updateEntryforGurdian(pending_ui);
						SecuRemote.dbAdapter.close();
						SecuRemote.sendUserInfoRequest();
						Utils.showOKAlertMsg("SETTINGS","user parameter set successfully",Boolean.FALSE);
						
					}
					else if(SecuRemote.pendingRead == 27)
					{
						// For a reply to request 27, the padded hex string goes to
						// handleUserInfoResponse when the status is 0.
						SecuRemote.cancelMostTimers();
						SecuRemote.sendDelayedBtKill();
						SecuRemote.pendingRequest = 999;
						SecuRemote.pendingRead = 999;
					String m2 = SecuRemote.padIt(SecuRemote.getHexString(msg.obj.toString()));
						
					byte[] status_bytes = SecuRemote.hexStringToByteArray(m2.substring(6, 8));
					int stat = SecuRemote.getChar(status_bytes, 0);
					if(stat == 0)
						SecuRemote.handleUserInfoResponse(m2);
					else
						Utils.faliureMessageDialog(stat);
					}
					else
					{
						// A reply with any other pending read is reported as a failed update.
						Utils.showOKAlertMsg("SETTINGS","user parameter failed to set.",Boolean.FALSE);
					}
				}
				else if(msg.what == 10)
				{
					// A link error is reported and the link dropped only while a request is
					// pending. Otherwise it is treated as arising during close and only logged.
					SecuRemote.cancelMostTimers();
					if(SecuRemote.pendingRead != 999 || SecuRemote.pendingRequest != 999)
					{
						Utils.showOKAlertMsg("Exception","Unable to set user setting parameters: " + msg.obj.toString());
						int pRead = SecuRemote.pendingRead;
						SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
						SecuRemote.pendingRead = 999;
						SecuRemote.pendingRequest = 999;
					}
					else
						SecuRemote.LOG("Socket exception during close");
				}
			else if(msg.what == 2)
			{
				// Clears the pending state without showing any message.
				SecuRemote.cancelMostTimers();
				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
			}
			else if(msg.what == SecuRemote.TIMEOUT_BTCONN)
			{
				// Connection and operation timeouts both show the same error and drop the link.
				// The idle timeout below drops the link without a message.
				SecuRemote.cancelMostTimers();
				Utils.showOKAlertMsg("Error", "Timeout communicating with device");
				SecuRemote.LOG("Door Op timeout - cancel");
				SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
			}
			else if(msg.what == SecuRemote.TIMEOUT_BTOPER)
			{
				SecuRemote.cancelMostTimers();
				Utils.showOKAlertMsg("Error", "Timeout communicating with device");
				SecuRemote.LOG("Door Op timeout - cancel");
				SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
			}
			else if(msg.what == SecuRemote.TIMEOUT_BTIDLE)	// bluetooth has been silent for too long, kill it
			{
				SecuRemote.cancelMostTimers();
				SecuRemote.LOG("BT timeout - disconnecting");
				SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
			}
		}
	}
	
	// Hex value of each character, separated by spaces
	static String getHexString(String data)
	{
		// Turns each character into hex without zero padding, so "AB" gives "41 42 " and a
		// character with value 5 gives "5 ".
		String out = "";
		for(int i = 0; i < data.length(); i++)
		{
			out += Integer.toHexString((int)data.charAt(i)) + " ";
		}
		return out;
	}
	@Override
	public synchronized void onStop() {
		// Cancels the shared timers when the screen is no longer visible, so its scheduled cancels
		// and timeouts are dropped.
		super.onStop();
		SecuRemote.cancelMostTimers();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On each touch down, if any device actor in the shared table reports being connected, the
		// previous ConnectionTimer is cancelled and a new 20-second one that ticks every second is
		// started. The event always continues to normal dispatch.
		int eventaction = ev.getAction();
		switch (eventaction) {

		case MotionEvent.ACTION_DOWN:
			boolean isanyconnected = false;
			if (Utils.getHashconnectedbda() != null
					&& Utils.getHashconnectedbda().size() > 0) {
				Enumeration<String> numentery = Utils.getHashconnectedbda()
						.keys();

				while (numentery.hasMoreElements()) {
					Object keyvalue = numentery.nextElement();
					PelmerenDeviceActor bda = Utils.getHashconnectedbda().get(
							keyvalue);
					if (bda.isConnected()) {
						isanyconnected = true;
						break;
					}
				}
			}
			if (isanyconnected) {
				if (Utils.getTimer()!= null)
					Utils.getTimer().cancel();

				CountDownTimer timer = new ConnectionTimer(
						SecuRemote.locContext, 20000, 1000).start();
				Utils.setTimer(timer);
			}

			break;

		}
		return super.dispatchTouchEvent(ev);
	}
}
