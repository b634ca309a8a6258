package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import java.util.Hashtable;

@TargetApi(18)
public class SecuRemote extends Activity implements IGPSActivity
{

	public static String GURDIAN_GARAGE_VERSION = "20";
	
    public static ConnectionWrapper conWrapper;
    public static boolean isActivityRunning=false;
    public static boolean isVideorunn = false;
    public static boolean query_location_flag = false;
    public static BluetoothAdapter adapter = null;    
    public static String home_screen_device_mac="";
    public static String home_screen_device_name="";  
    static String phone_num = null;
    public static String device_version = "1.0.0";
    public static MyDBAdapter dbAdapter=null;
    public static  Boolean online_active = false;
    static String address = null;
    static String name="";
    /**
     * 999 means no Bluetooth request or read is in progress. 888 means a background disconnect is
     * running. Menu actions proceed only when both are 999, so key input is ignored until the
     * disconnect task finishes.
     */
    public static int pendingRequest=999;
    public static int pendingRead=999;
    public static String EXTRA_DEVICE_NAME="device_name";
    public static String selected_name=null;
    static ProgressDialog progressDialog=null;
    public static int gat_optype=0;
    public static int gat_open=1;
    public static int gat_close=2;
    /**
     * The keys are gat_open or gat_close. The values are the home device name at the time of the
     * request.
     */
    public static Hashtable gw_pending_operation = new Hashtable();
	/**
	 * mContext is this activity. Dialogs built with it are tied to this activity's window.
	 */
	Context mContext = this;
	String please_wait_msg="Please Wait";
	String next_door = "";
	String next_addr = "";
	Boolean next_is_online = false;
	
	BluetoothDevice device = null;
	
	GPS gps=null;
	
	Dialog activatingDialog = null;
	AlertDialog.Builder builder=null;
	AlertDialog alert=null;
	Dialog authfail = null;
	Dialog resetbt = null;
	
	Menu slMenu=null;
	
	String pendingGateActionStr = "none"; 
	boolean isenablegps = false;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		slMenu = menu;
		MenuInflater inflater = getMenuInflater();
	
		Boolean is_full_user = true;
		dbAdapter.open();
		final String myphone = phone_num;

		is_full_user=dbAdapter.hasUnlimited(myphone);
		dbAdapter.close();
    	// Every branch inflates the same option_menu, so the user's access level changes only the
    	// log line. The database is opened and closed around each query.
    	if (is_full_user.booleanValue())
		{
			LOG("unlimited user, full menu");
			inflater.inflate(R.menu.option_menu, menu);
		}
		else
		{
			dbAdapter.open();
			Boolean is_online_user=dbAdapter.hasOnline(myphone);
			dbAdapter.close();
			if (is_online_user.booleanValue())
			{
				LOG("online user, full menu");
				inflater.inflate(R.menu.option_menu, menu);
			}
			else
			{
				LOG("temp user, full menu for now");
				inflater.inflate(R.menu.option_menu, menu);
			}
		}
    	// When no home device is set, the schedule and users items keep the visibility defined in
    	// the menu resource. LIGHT- devices swap users for schedule.
    	if(home_screen_device_name != null && !home_screen_device_name.equals(""))
    	{
        	if(home_screen_device_name.startsWith("LIGHT-"))
        	{
        		slMenu.findItem(R.id.schedule).setVisible(true);
        		slMenu.findItem(R.id.users).setVisible(false);
        	}
        	else
        	{
        		slMenu.findItem(R.id.schedule).setVisible(false);
        		slMenu.findItem(R.id.users).setVisible(true);
        	}
    	}

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		Intent sndMsgIntent=null;
		switch (item.getItemId())
		{
			case R.id.locksettings:
					// Only device versions that start with "20" take this path: "20.1" matches,
					// while "2.0.1" and the default "1.0.0" do not.
					if((device_version != null) && device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION))
                    {
						if(pendingRequest==999 && pendingRead==999)
		    			{
		    				pendingGateActionStr="none"; //clear any pending action
		    				
		    				if (online_active.booleanValue())
		    				{
		    					showOKAlertMsg("Error", "Online users may not access settings menu");
		    				}
		    				else
		    				{
		    					sndMsgIntent=new Intent(mContext, SettingsActivity.class);
								startActivityForResult(sndMsgIntent, 13);
			    			}
		    			}
		    			else
		    			{
		    				LOG("Ignoring key input while operation in progress.");
		    			}
                    }
					else if(home_screen_device_name != null && (home_screen_device_name.startsWith("RAS") || home_screen_device_name.startsWith("SAF")))
					{
						openSettingForRas();
					}
					else
					{
						settingsOnClick();
					}
				
	    			break;
			case R.id.pairing:
                if(pendingRequest==999 && pendingRead==999)
    			{
                	// The current link is closed before the user picks a different home device.
                	linkDisconnect(handler);
                	
                	sndMsgIntent=new Intent(mContext, ChangeHomeDeviceActivity.class);
					startActivityForResult(sndMsgIntent, 15);
				 }else{
    				LOG("Ignoring key input while operation in progress.");
			}
            break;
			case R.id.users:
				if(pendingRequest==999 && pendingRead==999)
				{
					try
					{
						pendingGateActionStr="none";
						isVideorunn = false;
						pick_device_users();
					}
					catch(Exception e)
					{
						
					}
				}
				else
				{
					LOG("Ignoring key input while operation in progress.");
				}
				break;
			case R.id.schedule:
				sndMsgIntent=new Intent(mContext, LedScheduleActivity.class);
				startActivityForResult(sndMsgIntent, 38);
				break;
			case R.id.help:
				sndMsgIntent = new Intent(mContext, HelpActivity.class);
				startActivityForResult(sndMsgIntent, 66);
				break;
				default:
					break;
		}
		// This always returns false, whichever item was handled.
		return false;
		
	}
     
    public static void linkDisconnect(Boolean background, Handler hh)
    {
    	LOG("your out of bluetooth range so your link are closed");
    	cancelMostTimers();
    	// The background path leaves the flags at 888 until bgDisconnectTask completes, not on
    	// return.
    	if (background)
    	{
    		linkDisconnect(hh);
    	}
    	else
    	{
    		// The foreground path disconnects on the calling thread and then blocks it for 400 ms,
    		// so the flags read 999 as soon as this returns.
    		LOG("Disconnecting BT link in foreground... (Setting 999s)");
    		if (conWrapper != null)
    		{
    			conWrapper.disconnect();
    		}
    		pendingRequest=999;
    		pendingRead=999;
    		try
    		{
    			// Wait a few ms for BT to settle  
    			Thread.sleep(400); 
    		}
    		catch(Exception e){}
    	}
    }
    
    /**
     * The task is static, so it holds no reference to the activity, and it only touches the static
     * connection and flags.
     */
    private static class bgDisconnectTask extends AsyncTask<String, Integer, Boolean> 
    {
      
      @Override
      protected Boolean doInBackground(String... strings) 
      {
    	  if (conWrapper != null)
    	  {
    		  conWrapper.disconnect();
    	  }
    	  return true;
      }
            
      @Override
      protected void onPostExecute(Boolean result) 
      {
    	  // onPostExecute runs on the UI thread, so the flags go back to 999 on the same thread
    	  // that checks them in onOptionsItemSelected.
    	  if (result)
    	  {
    		  if (superDebug)
    		  {
    			  LOG("bgDisconnectTask: finished. Setting pendingRead/pendingRequest = 999 in bgDisconnectTask::onPostExecute");		
    		  }  
    		  pendingRequest=999;
    		  pendingRead=999;
    	  }
      }
    }
    
    public static void linkDisconnect(Handler h)
    {
    	// The throwable is never thrown. It only prints the call path that led to the disconnect.
    	LOG("linkDisconnect called: stack trace follows");
    	Throwable t = new Throwable();
    	t.printStackTrace();
    	
    	cancelMostTimers();
    	try{
			if(conWrapper != null)
	    	{
				// Setting 888 here, and 999 only in bgDisconnectTask.onPostExecute, keeps the menu
				// locked while the link closes. If conWrapper is null, the flags are left as they
				// were.
				pendingRequest=888;
				pendingRead=888;
				LOG("Disconnecting BT link in background thread...");
				new bgDisconnectTask().execute(home_screen_device_mac);
	    	} 	
		}catch(Exception e)
		{
			LOG("Error disconnecting link: "+e.getMessage());
		}
    }
    public static void linkDisconnect()
    {
    	LOG("linkDisconnect called: stack trace follows");
    	Throwable t = new Throwable();
    	t.printStackTrace();
    	
    	cancelMostTimers();
    	try{
			if(conWrapper != null)
	    	{
				pendingRequest=888;
				pendingRead=888;
				LOG("Disconnecting BT link in background thread...");
				new bgDisconnectTask().execute(home_screen_device_mac);
	    	} 	
		}catch(Exception e)
		{
			LOG("Error disconnecting link: "+e.getMessage());
		}
    }    
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        LOG("OncrateDialog  "+ id);
        switch (id)
        {     	
		case 33:

			// The spinner is also stored in alert and in the static progressDialog, so code
			// holding either reference can dismiss it.
			progressDialog = new ProgressDialog(this.mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...");
			progressDialog.setTitle("Online Authentication");
			dialog = progressDialog;
			alert = progressDialog;
			break;
			
		case 35:
			
			builder = new AlertDialog.Builder(this.mContext);
			builder.setMessage("Hardware not activated.  Do you want to activate it now?");
			builder.setCancelable(false);
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		           }
		       });
			
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
    			   // Both flags are reset before pairing setup starts, so the menu is usable again
    			   // when the user returns. The result comes back under request code 8.
    			   dialog.dismiss();
    			   
    			   pendingRead=999;
    			   pendingRequest=999;
    			   LOG("Set pendingRequest 999 in hw not activiated dialog");
   		  
    				Intent sndMsgIntent=new Intent(mContext, PairingSetupActivity.class);
        			sndMsgIntent.putExtra(EXTRA_DEVICE_NAME, selected_name);
        			startActivityForResult(sndMsgIntent, 8);
    			   
		           }
		       });
			
	    	alert = builder.create();			
			dialog = alert;
			
    		break;
		
		case 34:
			
			builder = new AlertDialog.Builder(this.mContext);
			builder.setTitle("Operate Mortise Lock");
			builder.setMessage("Open or Close the door?");
			builder.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
    			   dialog.dismiss();
    			   // next_door, next_addr and next_is_online are read at click time, not when the
    			   // dialog is built. onCreateDialog runs once per id, so the cached dialog always
    			   // acts on the values stored most recently.
    			   OperateMortiseDoor(next_door,next_addr,next_is_online, true);
		           }
		       });
			
			builder.setNegativeButton("LOCK", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
    			   dialog.dismiss();	    			   
    			   OperateMortiseDoor(next_door,next_addr,next_is_online, false);
		           }
		       });
	    	builder.setCancelable(false);
	    	activatingDialog = builder.create();
	    	dialog=activatingDialog;
	    	
	    	break;
		case 40:
			progressDialog = new ProgressDialog(this.mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(please_wait_msg);
			dialog = progressDialog;
			alert = progressDialog;
			
    		break;
		
	    case 31:
			
			builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(false);
			builder.setTitle("Operation Failed");
			
	    	builder.setMessage("Some sort of communication problem with device and requires reset of Bluetooth. Please click on Yes to reset Bluetooth.");
	    	builder.setPositiveButton("YES",
	    			new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   stopSpin();
	                    	   refreshList();	                    	   
	                    	   resetStatusWidget();
	                    	   resetBT();
	                    	   dialog.dismiss();                                      
	                       }
	    	});
	    	
	    	builder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   stopSpin();
	                    	   refreshList();	                    	   
	                    	   resetStatusWidget(); // Show correct status
	                    	   dialog.dismiss();                                      
	                       }
	    	});
	    	resetbt = builder.create();
	    	dialog = resetbt;
    		break;
		
		case 20:
			builder = new AlertDialog.Builder(mContext);
        	builder.setMessage("Check notification bar for a pairing request!");
        	builder.setCancelable(false);
    		builder.setPositiveButton("OK",
    				new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {}
    		});            	
        	alert = builder.create();
        	dialog = alert;
        	break;
        	
        case 23:
       	   	builder = new AlertDialog.Builder(mContext);
    		builder.setMessage("Auth Server Error!");
    		builder.setCancelable(false);
    		builder.setPositiveButton("OK",
    				new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {}
    		});            	
    		authfail = builder.create();      		
           	dialog = authfail;
           
           	break;
        case 32:
        	
    		this.myToast("Checking Door, please wait...");
        	
        	builder=new AlertDialog.Builder(this.mContext);
	    	builder.setTitle("STATUS");
	    	builder.setMessage("Checking Door, please wait...");
	    	builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   dialog.dismiss();
	                       }
	    	});
	    	activatingDialog = builder.create();
        	
    		break;
    	case 30:
    	builder=new AlertDialog.Builder(mContext);
    	builder.setTitle("STATUS");
    	builder.setMessage("Activating, please wait...");
    	builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                    	   dialog.dismiss();
                       }
    	});
    	activatingDialog = builder.create();
    	dialog=activatingDialog;
    	break;
        
      case 45:
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage("Please wait while getting\ncurrent location data, this may\ntake up to 25 seconds");
        	dialog = progressDialog;
    		break;
      
        case 46:
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage("\"Please wait while getting\ncurrent location data, this may\ntake up to 90 seconds.");
        	dialog = progressDialog;
    		break;
      
           default:
        	   return null;

        }
        
      return dialog;
    }

    
	@Override
	public void locationChanged(double latitude, double longitude) {
		// Removing the pending 25010 message stops the location timeout from firing after a fix
		// has arrived.
		if (handler != null)
		{
			if(handler.hasMessages(25010))
			{
				handler.removeMessages(25010);
				
			}
		}
		
		query_location_flag = false;
		AddProxmity(latitude,longitude);
		try{
			// dismissDialog throws IllegalArgumentException if dialog 45 was never shown, for
			// example when the activity was not running at the time, so the exception is
			// swallowed.
			dismissDialog(45);
			}
			catch(java.lang.IllegalArgumentException e){}
			catch(Exception e){}
	}

    public void gw_garage_close()
    {
    	pendingGateActionStr="none";
    	
    	// Show a safety warning before closing the garage door remotely
		
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_sr_operate);
        
        TextView title = (TextView)dlg.findViewById(R.id.s_title);
        title.setText("Safety Warning Reminder:");
        TextView msg = (TextView)dlg.findViewById(R.id.warning_msg);
        msg.setText("You chose to close this door remotely via an SR Gateway. \n\n"
        		+ "Are you sure there is no safety risk to a nearby person or pet?\n\n"
        		+ "By pressing \"Yes\" you assume responsibility for the safe closing of this door and hold First Watch Security harmless from any personal injury or property damage.");
        
        Button btnOK = (Button)dlg.findViewById(R.id.srOperateOk);
        Button btnCancel = (Button)dlg.findViewById(R.id.srOperateNo);
        
    	btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	dlg.dismiss();
		    	
			   	// gat_instHash holding either operation type means an open or close is already
			   	// being processed, so a second gateway request is refused rather than queued.
			   	if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0
			   			&& DeviceDBAdapter.gat_instHash.contains(gat_open))
			   	{
			   		showOKAlertMsg("Operation Request", "SR Application is busy processing open request, please retry again in few seconds");
			   	}
			   	else if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0
			   			&& DeviceDBAdapter.gat_instHash.contains(gat_close))
			   	{
			   		showOKAlertMsg("Operation Request", "SR Application is busy processing close request, please retry again in few seconds");
			   	}
			   	else
			   	{
			   		// gat_optype must be set before authenticate starts, because it records which
			   		// gateway operation the request is for. 0 matches neither gat_open nor
			   		// gat_close.
			   		gat_optype=gat_close;
		   			if(gw_pending_operation != null)
		   			{
		   				// The key is the operation type (1 or 2), so a newer request of the same
		   				// type replaces the device name stored for the older one.
		   				gw_pending_operation.put(gat_close,home_screen_device_name);
		   			}
		   			// Put a spinning wheel on the status icon
		   			startSpin();
		   			new authenticate().execute(home_screen_device_name);
			   	}
			}
		});
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
		        dlg.dismiss();
		        
		    	// Stop the spinning wheel on the status icon
		    	stopSpin();
			}
		});
    	// The warning dialog is only shown while the activity is running. Otherwise the request is
    	// dropped, with nothing sent and no spinner started.
    	if(isActivityRunning)
    	{
    		dlg.show();
    	}
    }
	public void gw_garage_open()
   {
	   pendingGateActionStr="none";
	   
       final Dialog dlg = new Dialog(this);
       dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
       // The open dialog inflates its layout explicitly, unlike gw_garage_close. Both use the same
       // view ids.
       dlg.setContentView(getLayoutInflater().inflate(R.layout.dialog_sr_operate, null));
       
       try
       {
    	   TextView title = (TextView)dlg.findViewById(R.id.s_title);
    	   title.setText("Safety Warning:");
       }
       catch(Exception e)
       {
    	   LOG(e.getMessage());
       }
       TextView msg = (TextView)dlg.findViewById(R.id.warning_msg);
       msg.setText("You are about to open this garage door.\n"
       		+ "Safe closing will require functional door operator safety devices and line-of sight operation. .\n\n"
       		+ "Do you want to proceed?");
       
       Button btnOK = (Button)dlg.findViewById(R.id.srOperateOk);
       Button btnCancel = (Button)dlg.findViewById(R.id.srOperateNo);
       
       btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	dlg.dismiss();
		    	
			   	if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0
			   			&& DeviceDBAdapter.gat_instHash.contains(gat_open))
			   	{
			   		showOKAlertMsg("Operation Request", "SR Application is busy processing open request, please retry again in few seconds");
			   	}
			   	else if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0
			   			&& DeviceDBAdapter.gat_instHash.contains(gat_close))
			   	{
			   		showOKAlertMsg("Operation Request", "SR Application is busy processing close request, please retry again in few seconds");
			   	}
			   	else
			   	{
			   		if(gw_pending_operation != null)
			   		{
			   			gw_pending_operation.put(gat_open,home_screen_device_name);
			   		}
		   			gat_optype=gat_open;
		   	  		// Put a spinning wheel on the status icon
		   			startSpin();
		   			// When home_screen_device_name is null, the spinner starts and the operation
		   			// is recorded, but authenticate is never executed.
		   			if(home_screen_device_name != null)
		   			{
		   				new authenticate().execute(home_screen_device_name);
		   			}
			   	}
			}
		});
       
       btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        dlg.dismiss();
		    	// Stop the spinning wheel on the status icon
		    	stopSpin();
			}
		});
       
	   if(isActivityRunning)
	   {
		   	dlg.show();			   
	   }
    	
    }
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	// Preferences are loaded before the saved address is applied, so the address from the
    	// bundle takes precedence. If the address is null or empty, device is left unchanged.
    	loadPreferences();
        if (savedInstanceState != null)
        {
	    	address = savedInstanceState.getString("address");
	    	name = savedInstanceState.getString("name");
	    	
	    	if (address != null && !address.equals(""))
	    	{
		    	LOG("onRestoreInstanceState() address = " +address);
		    	// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException if the saved
		    	// string is not a valid MAC address.
		    	device = adapter.getRemoteDevice(address);
	    	}
    	}
    }
	
	public void setLocation()
	{
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With GPS off, the user is sent to the system location settings (request code 5).
		// isenablegps records whether they agreed.
		if (!isGPSEnabled)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Set Location");
		
			if(home_screen_device_name != null && home_screen_device_name.startsWith("RAS"))
			{	
				alertDialog.setMessage("Securemote will use your current location so it can automate some Smart features, please enable GPS so SR app can get current location.");
			}
			else
			{
				alertDialog.setMessage("In order to alert user if door is left open when leaving house, SR app requires setting location. " +
						"Please enable GPS so SR app can get current location to monitor door status and alert user when leaving house.");
			}
			
			alertDialog.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					isenablegps = true;
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 5);
				}
			});
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isenablegps = false;
					dialog.cancel();
				}
			});
			try
	    	{
				if(isActivityRunning)
				{
					alertDialog.show();
				}
	    	}
	    	catch( Exception e1 )
	    	{
	        	LOG("pairing discovery dialog");
	    	}
		}
		else
		{
	   		// GPS is created before the timeout is posted, so a fix that arrives early finds no
	   		// 25010 message to remove, and the timeout still fires later.
	   		gps = new GPS(this);
	 		Message timeout = Message.obtain();
	 		try
	 		{
	 			// showDialog is skipped while the activity is not running, but the location
	 			// request and the timeout still go ahead.
	 			if(isActivityRunning)
	 			{
	 				showDialog(45);
	 			}
	 		}
	 		catch(Exception e){}
	 		        					
	 		// Location lookup timeout
	 		timeout.what = 25010;
	 		// The 22 s timeout is shorter than the "up to 25 seconds" promised by dialog 45. If
	 		// handler is null, no timeout is posted and the dialog stays until locationChanged
	 		// runs.
	 		Long delayMillis = 22000L;
	 		
	 		if (handler!=null)
	 		{
	 			handler.sendMessageDelayed(timeout, delayMillis);
	 		}
		}
	}
}
