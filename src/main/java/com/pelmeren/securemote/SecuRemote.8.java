package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) public class SecuRemote extends Activity implements IGPSActivity
{
	static String phone_num = null;

   
   public static ConnectionWrapper conWrapper;
   public static ISSRequestLib lib;
   public static byte[] online_key_bytes;
   
   
   public static BluetoothAdapter adapter = null;
   
   public static String home_screen_device_mac = "";
   public static String home_screen_device_name = "";
   static Boolean home_screen_device_changed = true;   
   
   public static DeviceDBAdapter deviceAdapter = null;
   
   public static Boolean online_active = false;
   
   
   public static boolean isStoppressed = false;
   
   public static String user_passwd = "1234";
   
   public static int pendingRequest = 999;
   public static int pendingRead = 999;
   
   public static String selected_name = null;
   public static String selected_addr = null;
   
   public static BluetoothDevice selected_device = null;

   int pendingGateAction = 999;
   private DeviceInfo pending_di = null;
   
   
   public void operateGate(String action, String door_name, String door_addr)
   {
      
      if(action.equals("open"))
      {
         if(online_active == true)
         {
            pendingGateAction = 22;
         }
         else
         {
            pendingGateAction = 20;
         }
         
      }
      else if(action.equals("close"))
      {
         if(online_active == true)
         {
            pendingGateAction = 23;
         }
         else
         {
            pendingGateAction = 21;
         }
      }
      else if(action.equals("stop"))
      {
         isStoppressed = true;
         pendingGateAction = 24;
      }
      else
      {
         showOKAlertMsg("Error", "Unknown gate action: " + action);
         return;
      }
      
      
      deviceAdapter.open();
      DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
      deviceAdapter.close();

      
      /**
       * A stop always goes through the direct path, without password verification.
       */
      if((online_active == true) && (isStoppressed == false))
      {
         if(di != null)
         {
            selected_addr = di.getAddr();
            selected_name = di.getName();
            
            if(user_passwd.equals("") == true)
            {
               /**
                * No user passwd set, so no verification is needed.
                */
               onlineOperateDoor(di);
            }
            else if(user_passwd.equals("1234") == true)
            {
               onlineOperateDoor(di);
            }
            else
            {
               pending_di = di;
               verifyUserPasswd(di.getName(),di.getAddr());
            }
         }
         else
         {
            LOG("No mac address found for door");
            myToast("No mac address found for door"); 
            resetStatusWidget();
            pendingRequest = 999;
            pendingRead = 999;
         }
      }
      else
      {
         if(di != null)
         {
            selected_addr = di.getAddr();
            selected_name = di.getName();
            operateGateReal(pendingGateAction, door_name, door_addr);
            
         }
         else
         {
            LOG("No mac address found for door");
            myToast("No mac address found for door"); 
            resetStatusWidget();
            pendingRequest = 999;
            pendingRead = 999;
         }
      }
   }
   
   
   public void operateGateReal(int gate_command, String door_name, String _door_addr)
   {
      
      String door = door_name.trim();
      String door_addr = _door_addr.trim();
      
      LOG("OP GATE: " + door + ", " + door_addr);
      
      Calendar c = Calendar.getInstance();
      int hour = c.get(Calendar.HOUR);
      int min = c.get(Calendar.MINUTE);
      int m = c.get(Calendar.MONTH) + 1;
      int d = c.get(Calendar.DAY_OF_MONTH);
      int y = c.get(Calendar.YEAR) - 2000;
      
      lib = new ISSRequestLib();

      lib.setHeaderParams(phone_num, door_name, m, d, y, hour, min);

      lib.setPairingReqParams("TTEESSTT");
      lib.setSecureKey(getSecureKey());
      
      if((online_active == true) && (isStoppressed == false))
      {
         lib.setOperationReqParams(online_key_bytes);
      }

      if(pendingRequest == -1)
      {
         sendDelayedOpCancel(Long.valueOf(6000));
         LOG("Early connection in progress - stand by...");
         pendingRequest = gate_command;
      }
      else if((conWrapper.isDeviceClosed() == true) && 
              (pendingRead != -1))
      {
         selected_device = adapter.getRemoteDevice(door_addr);
         
         pendingRequest = gate_command;
         sendDelayedOpCancel(Long.valueOf(6000));
         conWrapper.connectDevice(selected_device);
         
         home_screen_device_changed = false;
         
         LOG("Please wait... Connecting Device: " + door_addr);
      }
      else
      {
         LOG("Using existing bt connection to operate gate");
         
         sendDelayedOpCancel();
         sendDelayedBtKill();
         
         pendingRequest = gate_command;
         conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
         lib.getRequestString();
         
         pendingRead = pendingRequest;
         pendingRequest = 999;
   
         LOG("set pendingRequest = 999");
      }
   }
   
   
   public void operateLed(int cycle_state, int brightness, byte[] hex)
   {
      String door = home_screen_device_name.trim();
      String door_addr = home_screen_device_mac.trim();
      
      LOG("OP LED: " + door + ", " + door_addr);
      
      Calendar c = Calendar.getInstance();
      int hour = c.get(Calendar.HOUR);
      int min = c.get(Calendar.MINUTE);
      int m = c.get(Calendar.MONTH) + 1;
      int d = c.get(Calendar.DAY_OF_MONTH);
      int y = c.get(Calendar.YEAR) - 2000;
      
      lib = new ISSRequestLib();

      lib.setHeaderParams(phone_num, home_screen_device_name, m, d, y, hour, min);

      lib.setPairingReqParams("TTEESSTT");
      lib.setSecureKey(getSecureKey());
      
      lib.setLedInfo(cycle_state, brightness, hex);

      if(pendingRequest == -1)
      {
         LOG("Early connection in progress - stand by...");
         sendDelayedOpCancel(Long.valueOf(6000));
         pendingRequest = pendingGateAction;
      }
      else if((conWrapper.isDeviceClosed() == true) && 
              (pendingRead != -1))
      {
         selected_device = adapter.getRemoteDevice(door_addr);

         sendDelayedOpCancel(Long.valueOf(6000));
         pendingRequest = 25;
         conWrapper.connectDevice(selected_device);
         
         home_screen_device_changed = false;
         
         LOG("Please wait... Connecting Device: " + door_addr);
      }
      else
      {
         LOG("Using existing bt connection to operate gate");
         
         sendDelayedOpCancel();
         sendDelayedBtKill();
         
         pendingRequest = 25;
         conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
         lib.getRequestString();
         
         pendingRead = pendingRequest;
         pendingRequest = 999;

         LOG("set pendingRequest = 999");
      }
   }
}
