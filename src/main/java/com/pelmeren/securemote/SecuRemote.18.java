package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.data.MjpegForceFetcher;
import com.pelmeren.securemote.data.MjpegInputStream;
import com.pelmeren.securemote.data.MjpegView;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SecuRemote extends Activity implements IGPSActivity
{
   Context mContext = this;
   public static boolean code_accepted = false;
   public static boolean isOpt = false;
   
   // for logging
   static String TAG = "SecuRemote";
   
   public void playSound(int id)
   {
      SharedPreferences sp = this.getSharedPreferences("BLESound", 2);
      // Sound is on when the "sound" key has never been written.
      boolean isSoundEnable = sp.getBoolean("sound", true);
      if (isSoundEnable)
      {
         final MediaPlayer mp = MediaPlayer.create(this, id);
         mp.setOnCompletionListener(new OnCompletionListener()
         {
            
            @Override
            public void onCompletion(MediaPlayer mp)
            {
               // Each call creates its own player. Releasing it on completion frees it once that
               // sound ends.
               mp.release();
               
            }
         });
         mp.start();
      }
   }
   
 
   
   // device types, including gurdian devices
   public enum BTDeviceType
   {
      classic, ble, Guridanclassic, Gurdianble
   }

   //this will be home screen device name.
   public static String home_screen_device_name = "";
   public static String device_version="1.0.0";
   
   public static DeviceDBAdapter deviceAdapter = null;
   static OnlineComm online = null;
   public CountDownTimer connectionTimer;
   
   // Codes for Pending operations
   public static int pendingRequest = 999;
   public static int pendingRead = 999;
   
   // the MAC address of the selected device
   public static String selected_name = null;
   public static String selected_addr = null;
   
   public static Boolean superDebug = false;
   
   /**
    * These codes 1, 2, 3, 4 and 9 are the values matched against gat_instHash entries when pending
    * gateway instructions are purged.
    */
   public static int gat_open=1;
   public static int gat_close=2;
   public static int gat_unlock=3;
   public static int gat_lock=4;
   public static int gat_status=9;
  
   public static boolean gateway_paired=false;
   public static Hashtable gw_pending_operation=new Hashtable();
   
   Toast toast = null;
   
   int pendingGateAction = 999;
   public MjpegView mv = null;
   VideoStreamStarterAsyncTask videotask = null;
   
   EditText code = null;
   
   EditText edtcode;
   
   private class VideoStreamStarterAsyncTask extends AsyncTask<String, Void, String>
   {
      
      private Context mContext;
      boolean isvideotaskrunning = true;
      
      public VideoStreamStarterAsyncTask(Context c)
      {
         mContext = c;
      }
      
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
      }
      
      private void pullVideoStream()
      {
         getCamparameter();
         String completeURL = "http://" + cameraAddress + ":" + cameraPort + "/" + cameraPath;
         
         // forceFetch is read once, so a change made during setup cannot mix the two modes.
         boolean shouldForceFetch = forceFetch;
         
         StrictMode.ThreadPolicy policy =
               new StrictMode.ThreadPolicy.Builder().permitAll().build();
         StrictMode.setThreadPolicy(policy);
         try
         {
            if (!isCancelled())
            {
               mv.init(mContext, true);
               if (shouldForceFetch)
               {
                  mv.forceFramePull = true;
                  MjpegForceFetcher fetcher =
                        new MjpegForceFetcher(completeURL, cameraUserName, cameraPassword);
                  mv.setForceFetcher(fetcher);
                  Log.v("SR", "Force Fetcher");
               }
               else
               {
                  mv.forceFramePull = false;
                  Log.v("SR", "Streaming");
                  
                  MjpegInputStream inputStream =
                        MjpegInputStream.read(completeURL, cameraUserName, cameraPassword);
                  // On a null stream, the source, display mode and fps settings are all skipped
                  // and only a toast is shown.
                  if (inputStream == null)
                  {
                     runOnUiThread(new Runnable()
                     {
                        
                        @Override
                        public void run()
                        {
                           Toast.makeText(mContext,
                                 mContext.getString(R.string.cant_contact_server),
                                 Toast.LENGTH_LONG).show();
                           
                        }
                     });
                     return;
                  }
                  
                  mv.setSource(inputStream);
               }
               mv.setDisplayMode(4);
               mv.showFps(false);
            }
            
         }
         catch (NullPointerException ex)
         {
            
         }
         catch (Exception ex)
         {
            
         }
      }
      
      protected void onCancelled()
      {
         isvideotaskrunning = false;
         if (videotask != null)
            videotask.cancel(true);
      }
      
      @Override
      protected String doInBackground(String... params)
      {
         // The flag is checked only before the pull starts. A cancel arriving later does not stop
         // pullVideoStream midway.
         if (isvideotaskrunning)
         {
            pullVideoStream();
         }
         return "";
      }
      
      @Override
      protected void onPostExecute(String result)
      {
         if (isCancelled())
         {
            
         }
      }
      
   }
   
   
   private class AcceptInviteCode extends AsyncTask<String, String, String>
   {
     
      @Override
      protected String doInBackground(String... arg0)
      {
         String onlineinvitecode = arg0[0];
         String username = arg0[1];
         // While the invitation is in flight, both pending codes are 3. Success and failure both
         // return them to 999, which every completion path here uses to mark nothing pending.
         pendingRequest = 3;
         pendingRead = 3;
         return online.acceptInvitation(onlineinvitecode, username);
      }
      
      @Override
      protected void onPostExecute(String result)
      {
        // The server reply counts as success only if it is the text "true", in any letter case. A
        // null reply counts as failure.
        if (result != null && result.equalsIgnoreCase("true"))
        {
           // The spinner is stopped here only when no gateway is paired.
           if(gateway_paired == false)
              stopSpin();
           code_accepted=false;
           pendingRequest = 999;
           pendingRead = 999;
           showOKAlertMsg("Account Activation", "Your account has been activated to server successfully.");
        }
        else
        {
           if(gateway_paired == false)
              stopSpin();
           pendingRequest = 999;
           pendingRead = 999;
           showOKAlertMsg("Error", "Invalid Invite code");
           code_accepted=true;
        }
      }
      
   }
   
   private class bgUpdateStatus extends AsyncTask<String, Integer, Boolean>
   {
      
      // Do the long-running work in here
      protected Boolean doInBackground(String... arg0)
      {
         // The arguments must arrive in the order device name, operation, result.
         String devicename = arg0[0];
         String operation = arg0[1];
         String opertion_result = arg0[2];
         return online.statusUpdate(devicename, operation, opertion_result);
      }
      
      // This is called when doInBackground() is finished
      protected void onPostExecute(Boolean result)
      {
         if (result.booleanValue())
         {
            LOG("Status send to server");
         }
         else
         {
            LOG("Status failed to server");
         }
      }
      
   }
   
   private class OnlineNotify extends AsyncTask<String, Integer, Boolean>
   {
      
      // Do the long-running work in here
      protected Boolean doInBackground(String... arg0)
      {
         // The arguments must arrive in the order device name, user name, email.
         String devicename = arg0[0];
         String username = arg0[1];
         String email = arg0[2];
         return online.notification(devicename, username, email);
      }
      
      // This is called when doInBackground() is finished
      protected void onPostExecute(Boolean result)
      {
         if (result.booleanValue())
         {
            LOG("Status send to server");
         }
         else
         {
            LOG("Status failed to server");
         }
      }
      
   }
   
   
   
  
   
   // parameters for connection to camera
   public static String cameraAddress = "0.0.0.0";
   public static String cameraPort = "1000";
   public static String cameraUserName = "admin";
   public static String cameraPassword = null;
   public static String cameraPath = "videostream.cgi";
   public static boolean forceFetch = false;
   
   public static Hashtable<String, PelmerenDeviceActor> bdahas = null;
    public static PelmerenDeviceActor BDA;
    public static String online_key=null,online_key_64;
    public static byte[] online_key_bytes;
    public static Integer online_key_mins=null;
    public static ConnectionWrapper conWrapper;
   
   class authenticate extends AsyncTask<String, Integer, Boolean>
   {
      @Override
      protected Boolean doInBackground(String... strings)
      {
         String devName = strings[0];
         return (OnlineComm.authenticate(devName) ? true : false);
      }
      
      @Override
      protected void onPostExecute(Boolean result)
      {
         if (result)
         {
            runOnUiThread(new Runnable()
            {
               
               @Override
               public void run()
               {
                  try
                  {
                     // The spinner is stopped and restarted around the status reset, so it keeps
                     // turning while the server request completes.
                     stopSpin();
                     resetStatusWidget();
                     startSpin();
                  }
                  catch (Exception e)
                  {
                     
                  }
                  Toast.makeText(
                        SecuRemote.this,
                        "Request was sent to the SRO server successfully. Please wait as this operation will require a few seconds to complete" 
                        ,Toast.LENGTH_SHORT).show();
                  
               }
            });
         }
         else
         {
            SecuRemote.isOpt = false;
            // onPostExecute already runs on the UI thread, so this runnable runs at once. The
            // pending state is cleared and the error alert shown before stopSpin, refreshList and
            // resetStatusWidget below.
            runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                 
                  pendingRequest = 999;
                  pendingRead = 999;
                  if(gw_pending_operation!=null && gw_pending_operation.size() > 0){
                     gw_pending_operation.clear();
                     // The table is cleared and then replaced with a fresh one. A new, empty table
                     // is in place only when the old one held entries.
                     gw_pending_operation = new Hashtable();
                  }
                  if (DeviceDBAdapter.gat_instHash != null
                        && DeviceDBAdapter.gat_instHash.size() > 0) {
                     // Hashtable.contains tests values, not keys. The scan below runs only if some
                     // pending entry holds one of the gate codes 1, 2, 3, 4 or 9.
                     if (DeviceDBAdapter.gat_instHash.contains(SecuRemote.gat_status)
                           || DeviceDBAdapter.gat_instHash
                           .contains(SecuRemote.gat_open)
                           || DeviceDBAdapter.gat_instHash
                           .contains(SecuRemote.gat_close)
                           || DeviceDBAdapter.gat_instHash
                           .contains(SecuRemote.gat_unlock)
                           || DeviceDBAdapter.gat_instHash
                           .contains(SecuRemote.gat_lock)) {
                        Enumeration dev = DeviceDBAdapter.gat_instHash
                              .keys();
                        // The adapter is opened once around the whole loop because removeEntry_GW
                        // touches the database for each matching key.
                        deviceAdapter.open();
                        while (dev.hasMoreElements()) {
                           Object key = dev.nextElement();
                           Object value = DeviceDBAdapter.gat_instHash
                                 .get(key);
                           // Each key is removed before its value is checked. An entry whose value
                           // is not a gate code is dropped from gat_instHash too, but only
                           // gate-code entries also lose their database row.
                           DeviceDBAdapter.gat_instHash.remove(key);
                           // The value is parsed from its string form, so it can be stored as an
                           // Integer or as a numeric String. A non-numeric value throws
                           // NumberFormatException.
                           if (Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_open
                                 || Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_close
                                 || Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_unlock
                                 || Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_lock
                                 || Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_status) {
                              DeviceDBAdapter.gat_instHash
                              .remove(key);
                              DeviceDBAdapter
                              .removeEntry_GW(String.valueOf(key)
                                    .trim());
                           }
                        }
                        deviceAdapter.close();
                        LOG("Remove pending instruction on application close");
                     }
                  }
                  showOKAlertMsg("Error", OnlineComm.error_msg);
               }
            });
            stopSpin();
            refreshList();
            resetStatusWidget();
         }
         
      }
   }
   
   private class bgAuthTask extends AsyncTask<DeviceInfo, Integer, Boolean>
   {
      
      // Do the long-running work in here
      protected Boolean doInBackground(DeviceInfo... params)
      {
         DeviceInfo di = params[0];
         // A null DeviceInfo is treated as a failed authentication without contacting the server.
         return (di != null ? OnlineComm.authenticate(di.getName()) : false);
      }
      
      // This is called when doInBackground() is finished
      protected void onPostExecute(Boolean result)
      {
         
         if (result.booleanValue())
         {
            if (online_key!=null)
            {
               try{
               startSpin();
                   // online_key arrives Base64-encoded. The Base64 form is saved into
                   // online_key_64 before online_key is overwritten with its hex form, and KeyInfo
                   // stores that Base64 copy. Swapping these steps would store the hex string
                   // instead.
                   online_key_64=online_key;
                  online_key_bytes = Base64Coder.decode(online_key);
                  online_key = bytesToHex(online_key_bytes);
                  
                  if (superDebug)
                     LOG("online_key: " + online_key);
                  LOG("Online auth succeeded: online_key expires in " + online_key_mins
                        + " mins");
                  KeyInfo k = new KeyInfo();
                  k.setOkey(SecuRemote.online_key_64);
                  Calendar exp_date = Calendar.getInstance();
                  // The expiry is the current time plus online_key_mins minutes, in epoch
                  // milliseconds. For 30 minutes that is now + 1,800,000 ms. If online_key_mins is
                  // null, this line throws, the catch below swallows it, and addKey is skipped.
                  exp_date.add(Calendar.MINUTE, online_key_mins.intValue());
                  Long exptime = exp_date.getTimeInMillis();
                  k.setExpires(exptime.toString());
                  k.setDevice(selected_addr);
                  // save the key
                  addKey(k);
            }catch(NullPointerException ex){
           
            }
            catch(Exception s){
               
            }
               
               // This check runs outside the try, so the operation proceeds even if saving the key
               // failed. GATE devices with a version starting "24" and GARAGE devices with a
               // version starting "14" go through the gate path with pendingGateAction. Every
               // other device opens through OperateDoor.
               if((home_screen_device_name.startsWith("GATE") && device_version.startsWith("24"))||(home_screen_device_name.startsWith("GARAGE") && device_version.startsWith("14")))
               {
                  operateGateReal(pendingGateAction, selected_name, selected_addr);
               }
               else
               {
                  try{
                      if (selected_addr != null && selected_name != null)
                      OperateDoor(selected_name, selected_addr, true);
                  }catch(NullPointerException ex){
                  
                   }
                  catch(Exception s){
                     
                  }
               }
            }
         }
         else
         {
            
            try
            {
               // Dialog 33 may not be showing; the exception from dismissing it is ignored.
               dismissDialog(33);
            }
            catch (Exception e)
            {
               
            }
            // On failure the operation flag and both pending codes are cleared so a new request
            // can start.
            SecuRemote.isOpt = false;
            if (toast != null)
               toast.cancel();
            stopSpin();
            showOKAlertMsg("Online Auth Failed", OnlineComm.error_msg);
            pendingRead = 999;
            pendingRequest = 999;
            if (superDebug)
               LOG("Set pendingRequest/pendingRead = 999 after online auth failed");
         }
      }
   }
   
   public class ProgressThread extends Thread
   {
      // Class constructor
      ProgressThread(Handler h)
      {
        
      }
      
      public void run()
      {
         
      }
      
   }
   
   private static class bgDisconnectTask extends AsyncTask<String, Integer, Boolean>
   {
      
      // Do the long-running work in here
      protected Boolean doInBackground(String... params)
      {
         // With no wrapper there is nothing to disconnect, but the task still reports success.
         if (conWrapper != null)
            conWrapper.disconnect();
         return new Boolean(true);
      }
      
      // This is called when doInBackground() is finished
      protected void onPostExecute(Boolean result)
      {
         if (result.booleanValue())
         {
            if (superDebug)
               LOG("bgDisconnectTask: finished. Setting pendingRead/pendingRequest = 999 in bgDisconnectTask::onPostExecute");
            // doInBackground always returns true, so the pending codes are always reset after a
            // disconnect attempt.
            pendingRequest = 999;
            pendingRead = 999;
         }
      }
   }

    
    private void openRetryDialog(String serial)
    {
       final Dialog dlg = new Dialog(this);
       dlg.setTitle("Error");
       dlg.setContentView(R.layout.dlg_delete_device);
       TextView txtmsg = (TextView) dlg.findViewById(R.id.blah1);
       Button btnRetry = (Button) dlg.findViewById(R.id.btnSave);
       Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
       
       btnRetry.setText("Retry");
       btnCancel.setText("Cancel");
       
       // Only the RAS and SAF serial prefixes set a message. Any other prefix keeps the layout's
       // own text.
       if (serial.startsWith("RAS"))
       {
          txtmsg.setText("Cannot connect to Smart Deadbolt Make sure you are within Bluetooth range and try again.");
       }
       else if (serial.startsWith("SAF"))
       {
          txtmsg.setText("Cannot connect to Smart Safe Make sure you are within Bluetooth range and try again.");
       }
       
       btnRetry.setOnClickListener(new OnClickListener()
       {
          
          @Override
          public void onClick(View v)
          {
             
             // The retry counter goes back to 1 before a fresh scan. The SAF retry path does not
             // reset it.
             Utils.retryCount=1;
             if (BDA != null)
             {
                startSpin();
                BDA.scanDeviceObject();
             }
             
             dlg.dismiss();
          }
       });
       btnCancel.setOnClickListener(new OnClickListener()
       {
          @Override
          public void onClick(View v)
          {
             dlg.dismiss();
             // Cancelling a retry always leads to the pairing-fail dialog, whose OK button
             // finishes this activity.
             openPairingFailDialog();
          }
       });
       dlg.show();
    }
    
    private void openPairingFailDialog()
    {
       final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
       alertBuilder.setTitle("Pairing Fail");
       alertBuilder.setMessage("Please Re-launch SR App and press Unlock button to finish pairing process.");
       
       alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
       {
          public void onClick(DialogInterface dialog, int which)
          {
             dialog.dismiss();
             finish();
          }
          
       });
       
       AlertDialog ak = alertBuilder.create();
       ak.show();
    }
   
  
 
    private void openRetryDialogForSAF()
   {
      final Dialog dlg = new Dialog(this);
      dlg.setTitle("Error");
      dlg.setContentView(R.layout.dlg_delete_device);
      TextView txtmsg = (TextView) dlg.findViewById(R.id.blah1);
      Button btnRetry = (Button) dlg.findViewById(R.id.btnSave);
      Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
      
      btnRetry.setText("Retry");
      btnCancel.setText("Cancel");

      txtmsg.setText("Please put Smart Safe in Authorize mode by pressing *1*1# followed by Factory Code# and try again.");
      
      btnRetry.setOnClickListener(new OnClickListener()
      {
         
         @Override
         public void onClick(View v)
         {
            if (BDA != null)
            {
               startSpin();
               BDA.scanDeviceObject();
            }
            
            dlg.dismiss();
         }
      });
      btnCancel.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            dlg.dismiss();
            openPairingFailDialog();
         }
      });
      dlg.show();
   }
   
   public void openInviteCodeDialog()
   {
      final Dialog dlg = new Dialog(this);
      
      dlg.setContentView(R.layout.dialog_accept_invitation);
      dlg.setTitle("Accept Invitation");
      
      LinearLayout linerskipstep = (LinearLayout) dlg.findViewById(R.id.linskip);
      TextView txttitlemsg = (TextView) dlg.findViewById(R.id.txtacptmsg);
      TextView txtmsg = (TextView) dlg.findViewById(R.id.txtacptmsg1);
      TextView txtinvitecodenote = (TextView) dlg.findViewById(R.id.txt_invitecode_note);
      txtinvitecodenote.setVisibility(View.GONE);
      txttitlemsg
            .setText("Have you been invited to get access to another person's First Watch Smart Deadbolt device?");
      txtmsg
            .setText("Enter the seven-character invite code issued to you below and press the button");
      edtcode = (EditText) dlg.findViewById(R.id.code);
      edtcode.addTextChangedListener(checkpattern);
      linerskipstep.setVisibility(View.VISIBLE);
      Button btnAccept = (Button) dlg.findViewById(R.id.accept_invitation);
      Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
      Button btnskip = (Button) dlg.findViewById(R.id.btnskipstep);
     
      btnCancel.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View arg0)
         {
             // Cancel and skip do the same thing: stop extending the connection timer, close the
             // dialog, and drop any GATT link.
             BDA.extendConnectionTimer(false);
             dlg.dismiss();
             stopSpin();
             
             if(BDA.getmBluetoothGatt() != null)
                BDA.getmBluetoothGatt().disconnect();
         }
      });
      
      btnskip.setOnClickListener(new OnClickListener()
      {
         
         @Override
         public void onClick(View arg0)
         {
             BDA.extendConnectionTimer(false);
             dlg.dismiss();
             stopSpin();
             
             if(BDA.getmBluetoothGatt() != null)
                BDA.getmBluetoothGatt().disconnect();
         }
      });
      btnAccept.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View arg0)
         {
            String code_entered = edtcode.getText().toString();
            // The length check is done on the untrimmed text, but the trimmed code is what gets
            // sent. A code with surrounding spaces fails here even if it has seven characters
            // inside.
            if (code_entered.length() == 7)
            {
               try
               {
                  dlg.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                  dlg.dismiss();
                  

                     if(BDA!=null)
                     {
                        BDA.extendConnectionTimer(false);
                        Hashtable<String, String> values = new Hashtable<String, String>();
                        values.put("serialNumber", BDA.getDeviceSerialNumber());
                        values.put("userAuthKey", BDA.getUserAuthKey());
                        // The invite code travels in the userAuthPhone field.
                        values.put("userAuthPhone", code_entered.trim());
                        // The head of the command queue is dropped before "Pair" is queued. An
                        // empty or null queue is left as is.
                        if (BDA.bdaCommandQueue != null && BDA.bdaCommandQueue.size() > 0)
                        {
                           BDA.bdaCommandQueue.remove(0);
                        }
                        BDA.setInviteCode(code_entered.trim());
                        BDA.checkAndPerformCommand("Pair", values);
                     }
               }
               catch (Exception e)
               {
                  
               }
            }
            else
            {
               showOKAlertMsg("Error", "Enter a valid code");
            }
         }
      });
      dlg.show();
   }
   
   
   @Override
   public boolean dispatchTouchEvent(MotionEvent event)
   {
      int eventaction = event.getAction();
      
      switch (eventaction)
      {
         case MotionEvent.ACTION_DOWN:
            Log.e(TAG, "On touch called.");

            // restart the connection timer while any device is connected
            boolean isanyconnected=false;
            if(bdahas!=null && bdahas.size() > 0)
            {
               Enumeration<String> e1 = bdahas.keys();
               while (e1.hasMoreElements())
               {
                  Object key = e1.nextElement();
                  PelmerenDeviceActor actor = bdahas.get(key);
                  // The scan stops at the first connected actor; a single connection is enough to
                  // restart the timer.
                  if (actor.isConnected())
                  {
                     isanyconnected = true;
                     break;
                  }
               }
            }
            if (isanyconnected == true)
            {
               if (Utils.getTimer() != null)
                  Utils.getTimer().cancel();
               // Any tap while at least one actor is connected restarts a 20000 ms countdown with
               // 1000 ms ticks, giving 20 seconds of idle time. The old timer is cancelled first
               // so only one countdown is live.
               connectionTimer = new ConnectionTimer(this, 20000, 1000).start();
               Utils.setTimer(connectionTimer);
            }
            break;
            
         default:
            break;
      }
      
      return super.dispatchTouchEvent(event);
   }
}
