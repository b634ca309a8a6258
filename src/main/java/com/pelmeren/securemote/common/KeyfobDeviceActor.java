package com.pelmeren.securemote.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import com.pelmeren.securemote.ISSRequestLib;
import com.pelmeren.securemote.SecuRemote;
import com.pelmeren.securemote.UserInfo;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.pelmeren.securemote.model.CharacteristicsModel;
import com.pelmeren.securemote.model.OperationModel;
import com.pelmeren.securemote.securemoteapp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Receives scan outcomes through the ScanInterface methods, and is the Runnable for the thread
 * that opens the GATT connection.
 */
@SuppressLint("NewApi")
@TargetApi(18)
public class KeyfobDeviceActor implements ScanInterface, Runnable {
    private static final String    TAG                       = KeyfobDeviceActor.class
                                                                     .getSimpleName();
    /**
     * Static, so it is shared by every instance; senduserDataToDevice replaces it with a record of
     * the most recently packed user.
     */
    public static UserInfo            uiadduser;

    /**
     * The head entry is the command in progress. Created in initializVariable and cleared when the
     * key fob disconnects.
     */
    public ArrayList <BDACommand>     bdaCommandQueue;
    /**
     * Obtained from the application context, so the Application object must be a securemoteapp or
     * the cast in initializVariable throws ClassCastException.
     */
    private securemoteapp               appStorage;
    private BleDbHelper             dbhelper;
    /**
     * Set by addKeyfobUserIntoDevice to the newly generated code. It is read again when
     * addKeyFobUser succeeds, to build the ConfigureKeyFob parameters.
     */
    String                          inviteCode;

    private Context                 mContext;
    /**
     * Looked up by the name "Keyfob" when the connection comes up. Until then it holds the int
     * default 0, and that value would be passed to the service lookups and to BDACommand.
     */
    private int                     deviceId;
    /**
     * Set only by connectedDevice. While it is null, checkAndPerformCommand starts a scan instead
     * of running a command.
     */
    private BluetoothDevice         mDevice;
    public CountDownTimer           connectionTimer;
    
    /**
     * Created together with timer for a ReadWait step; the task cancels both after its single run.
     */
    private ScheduleTask            scheduleTask;
    private Timer                   timer;
    /**
     * The last notification value converted by changeCharacteristic. ScheduleTask compares it
     * against the expected value later, on the timer thread.
     */
    private String                  value;
    /**
     * The characteristic from the most recent notification.
     */
    public BluetoothGattCharacteristic characteristic;
    /**
     * The command most recently created by performCommand. processCurrentModel reads its
     * commandName to choose which GATT connection carries the operation.
     */
    BDACommand                      bdc;
    /**
     * Created with this object as the callback target, so a found device arrives in
     * connectedDevice.
     */
    public ScanKeyFob               scan;
    /**
     * Non-null while a connection attempt is meant to run; run() checks it before connecting.
     */
    private Thread                  thread;
    /**
     * Copied from the main device at initialization and sent as the parameter of
     * isKeyFobAlreadyConfigured; it stays null if SecuRemote.BDA was null at that time.
     */
    private String                  serialNumber;
    /** for discriptor queue */
    private Queue <BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
    /**
     * Assigned by connectDevice and set to null on disconnect. A null value makes
     * checkAndPerformCommand rescan instead of sending commands.
     */
    public BluetoothGatt mBluetoothGattForKeyfob;

    /**
     * initialize viriables
     * 
     * @param cxt
     */
    public void initializVariable(Context cxt){
        // Must be set before any method that broadcasts, scans or builds commands, since they all
        // use this context.
        mContext = cxt;
        appStorage = (securemoteapp) cxt.getApplicationContext();
        dbhelper = appStorage.getDbhelper();
        // Replaces any existing queue, so commands still pending from an earlier session are
        // dropped.
        bdaCommandQueue = new ArrayList <BDACommand>();
        // Without a main device the serial number stays null, and the later
        // isKeyFobAlreadyConfigured parameter map would then receive a null value.
        if(SecuRemote.BDA != null)
            serialNumber = SecuRemote.BDA.getDeviceSerialNumber();
    }

    /**
     * scan device object
     */
    public void scanDeviceObject(){
        // Constructs the scanner with this object as its listener, so a found key fob comes back
        // through connectedDevice.
        scan = new ScanKeyFob(mContext, this);
    }


    /**
     * Keeps the found device, tells the UI to start its animation, and moves the connect call onto
     * a new thread so the scan callback returns at once.
     */
    @Override
    public void connectedDevice(BluetoothDevice device){
        Log.e(TAG, "Connect device called");
        mDevice = device;
        broadcastUpdate("com.pelmeren.securemote.ACTION_KEYFOB_START_ANIM", "");
        startThread();
    }

    /**
     * Has no body, so this scan outcome causes no action for the key fob.
     */
    @Override
    public void userLimitExistForSAF(BluetoothDevice device){
    }

    /**
     * Has no body, so this scan outcome causes no action either.
     */
    @Override
    public void deviceIsNotInAuthorizeModeForSAF(BluetoothDevice device){
    }

    /**
     * run thread
     */
    @Override
    public void run(){
        // stopThread clears the field before interrupting, so a thread started and then stopped
        // before reaching this check does not connect.
        if (thread != null) {
            connectDevice(mDevice);
        }
    }

    /**
     * start thread
     */
    public void startThread(){
        // Each call creates a fresh thread and overwrites the field; an earlier thread is not
        // interrupted here.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * stop thread
     */
    public void stopThread(){
        // The field is copied and set to null before the interrupt, so run() sees null for a
        // thread that has been stopped.
        if (thread != null) {
            Thread tempThread = thread;
            thread = null;
            tempThread.interrupt();
        }
    }

    /**
     * connect device
     * 
     * @param mDevice
     * @return
     */
    @SuppressLint("NewApi")
    public boolean connectDevice(BluetoothDevice mDevice){
        // Returns true for any non-null device, even when the context is null or connectGatt
        // throws; false is returned only for a null device.
        if (mDevice != null) {
            try {
                if (mContext != null) {
                    // autoConnect is false, so Android makes a direct connection attempt; the
                    // outcome arrives later in onConnectionStateChange on a binder thread, not on
                    // this worker thread.
                    mBluetoothGattForKeyfob = mDevice.connectGatt(mContext, false, mGattCallbackForKeyfob);
                    Log.e(TAG,"mBluetoothGatt == "+mBluetoothGattForKeyfob);           
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }


    /**
     * Implements callback methods for GATT events that the app cares about. For
     * example,connection change and services discovered.
     */
    public final BluetoothGattCallback    mGattCallbackForKeyfob       = new BluetoothGattCallback() {

                                                                      // The status argument is not examined; only newState
                                                                      // chooses the branch, and states other than
                                                                      // connected and disconnected are ignored.
                                                                      @Override
                                                                      public void onConnectionStateChange(
                                                                              BluetoothGatt gatt,
                                                                              int status,
                                                                              int newState){
                                                                          // On connect the worker thread is stopped, deviceId
                                                                          // is resolved and service discovery begins; the
                                                                          // discovery result arrives in onServicesDiscovered.
                                                                          if (newState == BluetoothProfile.STATE_CONNECTED) {
                                                                              String intentAction = "com.pelmeren.securemote.ACTION_KEYFOB_GATT_CONNECTED";
                                                                              broadcastUpdate(intentAction,
                                                                                              "");
                                                                              stopThread();
                                                                              // Must be resolved before discovery completes,
                                                                              // because getCharacteristicOfServices looks up
                                                                              // services by this id.
                                                                              deviceId = dbhelper
                                                                                              .getDeviceId("Keyfob");
                                                                              // Discovery uses the field rather than the gatt
                                                                              // argument, so it is only started when connectDevice
                                                                              // has already stored the connection.
                                                                              if(mBluetoothGattForKeyfob != null){
                                                                                  Utils.isKeyConnected = true;
                                                                              boolean res = mBluetoothGattForKeyfob.discoverServices();
                                                                              System.out
                                                                                              .println("Service discover "
                                                                                                      + res);
                                                                              }
                                                                          } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                                                              // On disconnect, pending commands are dropped and
                                                                              // the connection field is cleared, so the next
                                                                              // checkAndPerformCommand starts a new scan.
                                                                              String intentAction = "com.pelmeren.securemote.ACTION_KEYFOB_GATT_DISCONNECTED";
                                                                              Log.e(TAG,
                                                                                    "Disconnected from GATT server For Keyfob.");
                                                                              bdaCommandQueue.clear();
                                                                              mBluetoothGattForKeyfob = null;
                                                                              stopThread();
                                                                              Utils.isKeyConnected = false;
                                                                              broadcastUpdate(intentAction,
                                                                                              "");
                                                                          }
                                                                      }

                                                                      // When status is not GATT_SUCCESS, nothing further
                                                                      // happens: no notifications are enabled and the
                                                                      // command chain does not start.
                                                                      @Override
                                                                      public void onServicesDiscovered(
                                                                              BluetoothGatt gatt,
                                                                              int status){
                                                                          if (status == BluetoothGatt.GATT_SUCCESS) {
                                                                              getCharacteristicOfServices(gatt
                                                                                              .getServices());
                                                                          }
                                                                      }

                                                                      /*
                                                                       * writes the next queued descriptor; when the queue is
                                                                       * empty, starts reading the key fob properties
                                                                       */
                                                                      @Override
                                                                      public void onDescriptorWrite(
                                                                              BluetoothGatt gatt,
                                                                              BluetoothGattDescriptor descriptor,
                                                                              int status){
                                                                          // Android allows only one GATT operation in flight,
                                                                          // so descriptor writes are chained here, one per
                                                                          // callback, and the status is not examined.
                                                                          super.onDescriptorWrite(gatt,
                                                                                                  descriptor,
                                                                                                  status);
                                                                          // Removes the descriptor whose write just completed;
                                                                          // it stayed at the head because writeGattDescriptor
                                                                          // is given element(), which only peeks. remove()
                                                                          // throws NoSuchElementException if the queue is
                                                                          // empty.
                                                                          descriptorWriteQueue.remove();
                                                                          if (descriptorWriteQueue
                                                                                          .size() > 0)
                                                                              writeGattDescriptor(descriptorWriteQueue
                                                                                              .element());
                                                                          else if (SecuRemote.BDA != null && SecuRemote.BDA.isConnected()){
                                                                              Log.e(TAG,"onDescriptorWrite SecuRemote.BDA.isEmailReached "+SecuRemote.BDA.isEmailReached);
                                                                              if (SecuRemote.BDA.isEmailReached){
                                                                                  checkAndPerformCommand("ReadKeyFobDeviceProperties",null);
                                                                              }                                                                                                                                             
                                                                          }                                                                       
                                                                      }


                                                                      // The status is not checked; the callback always
                                                                      // acts on the head command, assuming this read
                                                                      // belongs to its current operation.
                                                                      @Override
                                                                      public void onCharacteristicRead(
                                                                              BluetoothGatt gatt,
                                                                              BluetoothGattCharacteristic characteristic,
                                                                              int status){
                                                                          // read char
                                                                          if (bdaCommandQueue != null && 
                                                                                  bdaCommandQueue.size() > 0) {
                                                                              BDACommand bdaCommand = (BDACommand)bdaCommandQueue.get(0);
                                                                              // A read that was the command's last operation
                                                                              // completes that command; otherwise the else branch
                                                                              // sends the command's next operation.
                                                                              if(bdaCommand.operationSequenceList == null || bdaCommand.operationSequenceList.size() == 0){
                                                                                  // The command is removed before its result is
                                                                                  // handled, because performCommand only adds a new
                                                                                  // command when the queue is empty.
                                                                                  bdaCommandQueue.remove(0);
                                                                                  // This local value shadows the field that
                                                                                  // changeCharacteristic and ScheduleTask share.
                                                                                  String value = convertCharacteristicsValue(characteristic,bdaCommand);
                                                                                  if(bdaCommand.commandName.equalsIgnoreCase("ReadKeyFobDeviceProperties")) {                                                                                                                                                                                                         
                                                                                          resultSuccess((BDACommand) bdaCommand,
                                                                                                      value);
                                                                                  }
                                                                                  else if(bdaCommand.commandName.equalsIgnoreCase("ReadKeyfobDeviceUser")) {
                                                                                      // value is the space-separated hex text built by
                                                                                      // convertCharacteristicsValue; the two Utils calls
                                                                                      // turn it into the invite code string looked up
                                                                                      // below.
                                                                                      String icode = Utils.padIt(value.trim());                                                                    
                                                                                      icode = Utils.hexStringToAscii(icode);                                                                             
                                                                                      Log.e(TAG,"in onCharacteristicRead icode = "+icode);
                                                                                      SecuRemote.dbAdapter.open();                                                                              
                                                                                      // The lookup is scoped to the main device's MAC
                                                                                      // address, so a code registered only for another
                                                                                      // device counts as unknown.
                                                                                      boolean isInvitecodeExist = SecuRemote.dbAdapter.checkUserInviteCodeInDB(icode,SecuRemote.BDA.deviceMacAddress);
                                                                                      SecuRemote.dbAdapter.close();
                                                                                      Log.e(TAG,"in onCharacteristicRead isInvitecodeExist = "+isInvitecodeExist);
                                                                                      // A known invite code means the fob user already
                                                                                      // exists, so the fob is configured with that code
                                                                                      // directly. An unknown code leads to
                                                                                      // addKeyfobUserIntoDevice, which creates a new user
                                                                                      // first.
                                                                                      if(isInvitecodeExist == true){
                                                                                          if (SecuRemote.BDA != null && SecuRemote.BDA.isConnected()){
                                                                                              Hashtable <String, String> parameterValueScanDic = new Hashtable <String, String>();
                                                                                              parameterValueScanDic.put("deviceUserKeyFob",icode);
                                                                                              if (SecuRemote.BDA.isEmailReached){
                                                                                                  checkAndPerformCommand("ConfigureKeyFob",parameterValueScanDic);
                                                                                              }                                                                                                 
                                                                                          }                                                                                                                                                                                                                 
                                                                                      }
                                                                                      else if (SecuRemote.BDA != null && SecuRemote.BDA.isConnected()){
                                                                                          if (SecuRemote.BDA.isEmailReached){                                                                                                
                                                                                              addKeyfobUserIntoDevice();
                                                                                              }
                                                                                      }
                                                                                  }
                                                                                  }
                                                                              else{
                                                                              // The head command still has operations left, so its
                                                                              // next one is sent and the command remains at the
                                                                              // head.
                                                                              if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
                                                                                  processCommand(bdaCommandQueue.get(0));
                                                                              }
                                                                          }                                                                          
                                                                          }                                                                                                                                                                        
                                                                      }

                                                                      /*
                                                                       * called after the app wrote a characteristic
                                                                       */
                                                                      @Override
                                                                      public void onCharacteristicWrite(
                                                                              BluetoothGatt gatt,
                                                                              BluetoothGattCharacteristic characteristic,
                                                                              int status){
                                                                          // Status is ignored; writeCharacteristic only sends
                                                                          // the next operation, and a command whose last step
                                                                          // was a write waits for a notification to complete
                                                                          // it.
                                                                          super.onCharacteristicWrite(gatt,
                                                                                                      characteristic,
                                                                                                      status);                                                                        
                                                                              writeCharacteristic();                                                                                                                                                                        
                                                                      }

                                                                      /*
                                                                       * called when the key fob hardware notifies a changed value
                                                                       */
                                                                      @Override
                                                                      public void onCharacteristicChanged(
                                                                              BluetoothGatt gatt,
                                                                              BluetoothGattCharacteristic chara){                                                                                                                          
                                                                              // The notified characteristic is also kept in the
                                                                              // shared field before it is handled.
                                                                              characteristic = chara;
                                                                              changeCharacteristic(characteristic);                                                                                                                                                                                                                                                                       
                                                                      }
                                                                  };


    /**
     * if read is observerble that we can write and read return by some delay
     * 
     * @param characteristic
     */
    public void changeCharacteristic(BluetoothGattCharacteristic characteristic){
            // The notification is treated as the reply to the head command; with an empty queue,
            // only the log lines run.
            Log.e(TAG,"onCharacteristicChanged called ==========");
            Log.e(TAG,"onCharacteristicChanged UUID ========== "+characteristic.getUuid().toString());
            if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
                System.out.println("Command Queue "+bdaCommandQueue.get(0).commandName);              
                BDACommand bdaCommand = bdaCommandQueue.get(0);
                // Stored in the field rather than a local, because a ReadWait step defers the
                // comparison to ScheduleTask, which reads this field later.
                value = convertCharacteristicsValue(characteristic, bdaCommand);                
                Log.e(TAG,"onCharacteristicChanged expectedValue ========== "+bdaCommand.expectedValue);
                // A non-empty status string other than ACTION_BYPASS ends the command with that
                // action. ACTION_BYPASS leaves the command at the head with no further step, and
                // an empty or null status falls through to comparing the value against the
                // expected value.
                String operationStatus = Utils.operationStatus(value,bdaCommand.commandName);
                if(operationStatus != null && !operationStatus.equalsIgnoreCase("")){
                    if(!operationStatus.equalsIgnoreCase("com.pelmeren.securemote.ACTION_BYPASS")){
                        bdaCommandQueue.remove(0);
                        resultFail(operationStatus,bdaCommand,value);
                    }                   
                }
else{
               // Operations still remain, so the command stays queued: a ReadWait step defers the
               // outcome to a timer, and any other step sends the next operation and reports a
               // result straight away.
               if (bdaCommand.operationSequenceList != null && bdaCommand.operationSequenceList.size() > 0) {
                   if(bdaCommand.operationSequenceList.get(0).getOperation().equalsIgnoreCase("ReadWait")){
                       Log.e(TAG,"Timer start ");
                       try{
                       // A delay of 2000 ms before the first run; the 50000 ms period does not
                       // repeat, because the task cancels its own timer after one run.
                       timer =  new Timer();
                       scheduleTask = new ScheduleTask();
                       timer.schedule(scheduleTask, 2000L, 50000L);
                       }
                       catch(Exception e){
                           e.printStackTrace();
                       }
                    }
                    else{                                                   
                        // The next operation is sent before the result is reported, so a
                        // resultSuccess or resultFail that calls performCommand finds the queue
                        // still holding this command and adds nothing.
                        if (bdaCommandQueue != null && bdaCommandQueue.size() > 0)
                            processCommand(bdaCommandQueue.get(0));
                        if(value.equalsIgnoreCase(bdaCommand.expectedValue))
                            resultSuccess(bdaCommand, value);
                        else
                            resultFail("com.pelmeren.securemote.ACTION_FAIL", bdaCommand, value);                               
                    }
                }
                else{
                    // This was the command's last step, so it is removed before the result
                    // callbacks run, which lets resultSuccess queue the next command of the chain.
                    bdaCommandQueue.remove(0);
                    if (bdaCommandQueue != null && bdaCommandQueue.size() > 0)
                        processCommand(bdaCommandQueue.get(0));
                    if(bdaCommand.expectedValue.equalsIgnoreCase(value))
                        resultSuccess(bdaCommand, value);                    
                    else
                        resultFail("com.pelmeren.securemote.ACTION_FAIL", bdaCommand, value);                                            
                }             
            }
        }
    }


        /**
         * Runs after each characteristic write and expects a non-empty queue. If the head command
         * has operations left, the next one is sent; if not, the command waits for a notification
         * or read to finish it.
         */
        public void writeCharacteristic(){
            Log.e(TAG,"in onCharacteristicWrite called");
                    System.out.println("Command Queue "+bdaCommandQueue.get(0).commandName);    
                    if(bdaCommandQueue.get(0).operationSequenceList != null && bdaCommandQueue.get(0).operationSequenceList.size() > 0)
                        processCommand(bdaCommandQueue.get(0));                                                                 
        }


    /**
     * if read and write success of command then write next time
     * 
     * @param bdaCommand
     * @param value
     */
    private void resultSuccess(BDACommand bdaCommand, String value){
        // Maps a finished command to the next step of the chain. Command names not handled below
        // cause no action.
        Log.e(TAG,"Result success called for command == "+bdaCommand.commandName);
        // Properties read, so the next step asks whether this serial number is already configured.
        if (bdaCommand.commandName.equalsIgnoreCase("ReadKeyFobDeviceProperties")) {            
            Hashtable <String, String> parameterValueScanDic = new Hashtable <String, String>();
            parameterValueScanDic.put("serialNumber",serialNumber);
            performCommand("isKeyFobAlreadyConfigured",parameterValueScanDic);                  
        }
        else if (bdaCommand.commandName.equalsIgnoreCase("isKeyFobAlreadyConfigured")) {
            // Reached when the configured check succeeds, so the next step reads the fob's stored
            // user.
            performCommand("ReadKeyfobDeviceUser",null);           
        }
       else if (bdaCommand.commandName.equalsIgnoreCase("addKeyFobUser")) {
           // The user was added on the main device, so the fob is now configured with the invite
           // code generated in addKeyfobUserIntoDevice.
           Hashtable <String, String> parameterValueScanDic = new Hashtable <String, String>();
           parameterValueScanDic.put("deviceUserKeyFob",inviteCode);
           performCommand("ConfigureKeyFob",parameterValueScanDic);                         
        }        
        else if (bdaCommand.commandName.equalsIgnoreCase("ConfigureKeyFob")){                               
           // The last step of the chain, which tells the UI that the key fob user has been added.
           broadcastUpdate("com.pelmeren.securemote.ACTION_ADD_KEYFOB_USER", value);
        }
    }

    /**
     * at that time if command fail then this function call
     * 
     * @param action
     * @param bdaCommand
     * @param value
     */
    private void resultFail(String action,final BDACommand bdaCommand, String value){
        // A failed configured check means the fob has no user yet. A connected main device that
        // has reached the email step adds the user at once; a connected main device that has not
        // gets addKeyFobUser queued on it; otherwise the main device is asked on the UI thread.
        if (bdaCommand.commandName.equalsIgnoreCase("isKeyFobAlreadyConfigured")) {
            if (SecuRemote.BDA != null && SecuRemote.BDA.isConnected()){
                if (SecuRemote.BDA.isEmailReached) {                                                                                                
                        addKeyfobUserIntoDevice();
                    }                
                else
                    SecuRemote.BDA.addCommandInQueue("addKeyFobUser",null); 
            }                 
            else{
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        // The cast above requires mContext to be an Activity; any other Context
                        // type throws ClassCastException.
                        SecuRemote.BDA.deviceIsReadyForCommunication("addKeyFobUser",null);
                    }
                });
            }                                 
        }
        else{                
            // Any other failing command is reported to the UI under the action string that was
            // chosen, either the status from Utils.operationStatus or ACTION_FAIL.
            broadcastUpdate(action, value);
        }      
    }

    /**
     * Generates an invite code not yet in the database, takes a new user name for the main device,
     * packs both into a 20-byte record, and sends addKeyFobUser with the main device's
     * credentials.
     */
    public void addKeyfobUserIntoDevice(){
        Log.e(TAG,"addKeyfobUserIntoDevice = ");                                                                                                                           
                SecuRemote.dbAdapter.open();
                // The loop has no bound; it ends only when SecuRemote.getInviteCode returns a code
                // that isInviteExits reports as unused.
                do {
                    inviteCode = SecuRemote.getInviteCode();
                    boolean isuserExists = SecuRemote.dbAdapter.isInviteExits(inviteCode);
                    if (!isuserExists)
                        break;
                } while (true);    
                String name = SecuRemote.dbAdapter.getNewUserName(SecuRemote.BDA.getDeviceMacAddress());
                Log.e(TAG, "Keyfob Name = "+name+" == inviteCode == "+inviteCode);
                SecuRemote.dbAdapter.close();
                // The option byte passed is 0, so byte 19 of the record is 0.
                byte[] data = senduserDataToDevice(name,inviteCode,0);        

                Hashtable <String, String> parameterValueScanDic = new Hashtable <String, String>();
                parameterValueScanDic.put("serialNumber",SecuRemote.BDA.getDeviceSerialNumber());
                parameterValueScanDic.put("userAuthKey",SecuRemote.BDA.getUserAuthKey());
                parameterValueScanDic.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
                // The raw record is carried as a String built with the platform default charset,
                // so byte values that do not decode in that charset may not survive the round
                // trip.
                parameterValueScanDic.put("deviceUser",new String(data));
                // processCurrentModel sends the operations of this command over the main device's
                // GATT connection rather than the key fob's.
                performCommand("addKeyFobUser",parameterValueScanDic);
    }

    /**
     * The record is 20 bytes: the invite code from index 0, the 12-byte name slot from index 7,
     * and the option byte at index 19. For example, a 7-character code fills bytes 0 to 6 and the
     * name fills bytes 7 to 18.
     */
    private byte[] senduserDataToDevice(String name, String inviteCode, int optbyte){
        byte[] data = new byte[20];
        byte[] userName = ISSRequestLib.getFormattedBytes(name, 12);
        // The requested length equals the code's own length, so the code's full formatted bytes
        // are copied.
        byte[] invitCode = ISSRequestLib.getFormattedBytes(inviteCode, inviteCode.length());

        // A code longer than 7 bytes has its tail overwritten by the name copy, and one longer
        // than 20 bytes throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < invitCode.length; i++){
            data[i] = invitCode[i];
        }

        // The offset of 7 puts a 12-byte name at indexes 7 to 18, just before the option byte.
        for (int i = 0; i < userName.length; i++) {
            data[i + 7] = userName[i];
        }
        data[19] = (byte) optbyte;
        // A record of the user is kept in the static uiadduser, tied to the main device MAC
        // address shown on the home screen.
        UserInfo ui = new UserInfo(inviteCode, name, optbyte,SecuRemote.home_screen_device_mac);
        uiadduser = ui;
        return data;                                        

    }


    /**
     * convert char into string
     * 
     * @param characteristic
     * @param bdaCommand
     * @return
     */
    public String convertCharacteristicsValue(BluetoothGattCharacteristic characteristic,BDACommand bdaCommand){
        // Turns the raw bytes into uppercase two-digit hex pairs separated by spaces. Example:
        // bytes 0x0A and 0xFF give "0A FF ", because Formatter treats a negative byte as its
        // unsigned value plus 256.
        StringBuilder  stringBuilder = null;
        byte res[] = characteristic.getValue();

        if (res != null && res.length > 0) {
            stringBuilder = new StringBuilder(res.length);
            for (byte byteChar : res)
                stringBuilder.append(String.format("%02X ", byteChar));
        }        
        String s = null;
        // The return type comes from the command's current operation, which processCommand set.
        // Any return type other than integer or string yields null.
        if (bdaCommand.currentModel.getCharReturnType()
                        .equalsIgnoreCase("integer")) {
            // The trimmed hex text is parsed as one base-16 number; for example, a single byte
            // 0x0A gives "0A" and then "10".
            s = String.valueOf(Long.parseLong(stringBuilder.toString().trim(), 16));
        }
        else if (bdaCommand.currentModel.getCharReturnType().equalsIgnoreCase("string"))
            s = stringBuilder.toString().trim();
            Log.e(TAG,"convertCharacteristicsValue ========== "+s);
        return s;
    }


    /**
     * send your result to UI some filter and register that filter
     * 
     * @param action
     * @param value
     */
    private void broadcastUpdate(final String action, String value){
        // The intent carries only the action and an empty errorCode extra, so receivers tell
        // outcomes apart by the action string.
        final Intent intent = new Intent(action);
        intent.putExtra("errorCode", "");
        mContext.sendBroadcast(intent);
    }


    /**
     * enables notifications for the observable characteristics of the services
     * 
     * @param gattServices
     */
    private void getCharacteristicOfServices(List <BluetoothGattService> gattServices){
        // For each discovered service known in the database for this device, notifications are
        // enabled on its observable characteristics and their descriptors are queued; then the
        // first queued write is started.
        Log.e(TAG, "getCharacteristicOfServices count == " + gattServices.size());
        for (int i = 0; i < gattServices.size(); i++) {
            // A result of -1 means the service is not defined for this device, and that service is
            // skipped.
            int serviceId = dbhelper.getServiceIdFromUUIDAndDeviceId(
                            gattServices.get(i).getUuid(), deviceId);
            if (serviceId != -1) {
                Hashtable<String, CharacteristicsModel> charHas = dbhelper
                                .getCharacteristicsOfService(serviceId, deviceId);
                ArrayList <BluetoothGattCharacteristic > gattCharacteristics = (ArrayList <BluetoothGattCharacteristic>) gattServices
                                .get(i).getCharacteristics();
                for (int j = 0; j < gattCharacteristics.size(); j++) {
                    String name = gattCharacteristics.get(j).getUuid().toString().trim();
                    // UUID.toString gives lowercase text and Hashtable keys are case-sensitive, so
                    // stored characteristic keys must be lowercase UUID strings to match.
                    if (charHas != null && charHas.containsKey(name)) {
                        CharacteristicsModel model = charHas.get(gattCharacteristics
                                        .get(j).getUuid().toString().trim());
                        if (model.isObservable() == 1) {                            
                                // This only enables delivery on the phone; the remote side also
                                // needs its descriptor written, which is why the descriptors are
                                // queued below.
                                boolean isNotify = mBluetoothGattForKeyfob
                                                .setCharacteristicNotification(
                                                                gattCharacteristics.get(j),
                                                                true);
                                Log.e("isNotify", "isNotify == " + isNotify);
                                ArrayList <BluetoothGattDescriptor> gattdescriptor = (ArrayList <BluetoothGattDescriptor>) gattCharacteristics
                                                .get(j).getDescriptors();
                                Log.e("gattdescriptor", "gattdescriptor size == "
                                                + gattdescriptor.size()+" == "+name);
                                // Every descriptor of the characteristic is queued, and each one
                                // is later written with the notification-enable value.
                                for (int k = 0; k < gattdescriptor.size(); k++){
                                    BluetoothGattDescriptor d = gattdescriptor.get(k);
                                    descriptorWriteQueue.add(d);
                                }                            
                            
                        }
                    }
                }
            }            
        }
        // Only the first write starts here; onDescriptorWrite sends the rest. If no descriptor was
        // queued, nothing starts the command chain.
        if (descriptorWriteQueue.size() > 0)
            writeGattDescriptor(descriptorWriteQueue.element());
        else
            Log.e(TAG, "descriptor size is 0");

    }

    /**
     * it will write descriptor if read is observerble because you should wrote
     * 
     * @param d
     */
    public void writeGattDescriptor(BluetoothGattDescriptor d){
        // The write completes asynchronously, and onDescriptorWrite removes this descriptor from
        // the head of the queue; the boolean result of writeDescriptor is not checked.
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGattForKeyfob.writeDescriptor(d);
    }

    
    /**
     * performs the command if the key fob is connected, otherwise starts a scan
     * 
     * @param bdaC
     * @param parameterValueScanDic
     */
    public void checkAndPerformCommand(String bdaC,Hashtable <String, String> parameterValueScanDic){
        // Without a device or an open connection, a new scan starts and the requested command is
        // not stored; after reconnecting, the chain restarts from the descriptor writes.
        Log.e(TAG,"checkAndPerformCommand = "+bdaC);                                                                       
        if(mDevice == null)
        {                                                    
            scan = new ScanKeyFob(mContext,this);                                                                                                                                                                                            
        }
        else{
            Log.e(TAG,"mBluetoothGatt == "+mBluetoothGattForKeyfob);           
            if(mBluetoothGattForKeyfob == null){

                scan = new ScanKeyFob(mContext,this);

            }
            else{                                          
                // The device is connected, so the command goes straight to performCommand, which
                // ignores it if another command is still queued.
                performCommand(bdaC,parameterValueScanDic);                
            }
        }        
    }
    /**
     * it will perform command
     * 
     * @param command
     */
    public void performCommand(String command, Hashtable <String, String> parameterValueScanDic){
        // Adds the command only when the queue is empty; while any command is pending, the call
        // has no effect.
        Log.e(TAG,"Command Name in performCommand ====== "+command+" =======  "+bdaCommandQueue);              
            if (bdaCommandQueue == null || bdaCommandQueue.size() == 0) {
                // BDACommand receives deviceId, which it can use to build its operation list for
                // this device.
                bdc = new BDACommand(mContext, command, parameterValueScanDic, deviceId);
                bdaCommandQueue.add(bdc);
                Log.e(TAG, "bdaCommandQueue size == " + bdaCommandQueue.size());
                // The queue was empty, so its size is 1 here, and the new command's first
                // operation is sent right away.
                if (bdaCommandQueue.size() == 1) {
                    processCommand(bdc);
                }
        }
    }

    /**
     * process command
     * 
     * @param bdc
     */
    private void processCommand(BDACommand bdc){
        // Pops the first operation and makes it currentModel, which convertCharacteristicsValue
        // later reads for the return type. An empty list sends nothing.
        if (bdc.operationSequenceList.size() > 0) {
            Log.e(TAG, String.valueOf(bdc.operationSequenceList.size()));
            OperationModel model = bdc.operationSequenceList.get(0);
            bdc.operationSequenceList.remove(0);
            bdc.currentModel = model;
            Log.e(TAG, bdc.currentModel.getCharName());
            processCurrentModel(model);
        }
    }

    /**
     * process current charactestics
     * 
     * @param model
     */
    private void processCurrentModel(OperationModel model){
        // UUID.fromString throws IllegalArgumentException if the stored UUID text is malformed.
        UUID serviceuid = UUID.fromString(model.getServiceUUID());
        BluetoothGattService gatt;
        // The choice uses the field bdc, the command last created by performCommand. addKeyFobUser
        // targets the main device's GATT; every other command targets the key fob.
        if(bdc.commandName.equalsIgnoreCase("addKeyFobUser"))                                         
            gatt = SecuRemote.BDA.getmBluetoothGatt().getService(serviceuid);
        else
            gatt = mBluetoothGattForKeyfob.getService(serviceuid);
        UUID characteristicuid = UUID.fromString(model.getCharUUID());
        BluetoothGattCharacteristic characteristic = null;
        // If the service or characteristic is missing, no request is sent and no callback arrives
        // to advance the queue.
        if (gatt != null)
            characteristic = gatt.getCharacteristic(characteristicuid);
        if (characteristic != null) {
            Log.e(TAG,
                  "processCurrentModel characteristic UUID = "
                                  + characteristic.getUuid());
            Log.e(TAG,
                  "processCurrentModel characteristic model = "
                                  + model.getOperation());
            Log.e(TAG,
                  "processCurrentModel characteristic value = "
                                  + model.getValue());            
                // Reads are always sent through mBluetoothGattForKeyfob.
                if (model.getOperation().equalsIgnoreCase("Read")){
                    boolean res = mBluetoothGattForKeyfob.readCharacteristic(characteristic);
                    Log.e(TAG, "Read fire = " + res);                        
                }
                else if (model.getOperation().equalsIgnoreCase("Write")) {
                    // With a null value, the write sends whatever value the characteristic already
                    // holds.
                    if(model.getValue() != null)
                    {
                    	// The characteristic named operationRequest receives the timestamped
                    	// binary request; every other characteristic gets the stored value as a
                    	// string.
                    	if(!model.getCharName().equalsIgnoreCase("operationRequest"))
                            characteristic.setValue(model.getValue());
                    	else{                 	      
                    	      byte[] operationRequest = generateRequestFormat(model.getValue());
                    	      characteristic.setValue(operationRequest);
                    	}
                    }
                    boolean res;
                    // Write requests go to the same connection that the service was looked up on,
                    // chosen by the same command-name test.
                    if(bdc.commandName.equalsIgnoreCase("addKeyFobUser")) 
                        res = SecuRemote.BDA.getmBluetoothGatt().writeCharacteristic(characteristic);
                    else
                        res = mBluetoothGattForKeyfob.writeCharacteristic(characteristic);
                    Log.e(TAG, "write fire = " + res);
                }             
        }
    }
    
    public byte[] generateRequestFormat(String value){
        // Calendar.getInstance uses the device's default time zone, so the time fields are local
        // time.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int dayOfmonth = calendar.get(Calendar.DAY_OF_MONTH);
        // The year is sent as an offset from 2000 so that it fits in one byte.
        int year = calendar.get(Calendar.YEAR) - 2000;
       // Seven bytes: the operation code, month 1–12, day of month, year minus 2000, hour, minute
       // and second. Example: value "5" at 2:07:09 PM gives a first byte of 5 and an hour byte of
       // 14, because Calendar.HOUR_OF_DAY counts 0–23. Integer.parseInt throws NumberFormatException on a
       // non-numeric value. The byte cast keeps only the low 8 bits, so "300" becomes 44.
       byte[] data = {(byte) (Integer.parseInt(value)),(byte) (month),(byte)(dayOfmonth),(byte) (year),(byte) (hour),(byte) (minute),(byte) (second) };
        return data;
    }

    /**
     * If characteristic is observable then this add extra timer for polling
     *  
     */
    class ScheduleTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, not on the GATT callback thread, yet it reads and
         * changes the same queue and value field.
         */
        @Override
        public void run(){
            if (bdaCommandQueue != null && bdaCommandQueue.size() != 0) {
                Log.e(TAG,"ScheduleTask Called");
                BDACommand bdaCommand = bdaCommandQueue.get(0);
                // The command is removed only if it has no operations left; otherwise it stays at
                // the head and its next operation is sent below.
                if(bdaCommand.operationSequenceList == null || bdaCommand.operationSequenceList.size() == 0)
                    bdaCommandQueue.remove(0);
                Log.e(TAG, "bdaCommandQueue == " + bdaCommandQueue.size());
                if (bdaCommandQueue != null && bdaCommandQueue.size() > 0)
                    processCommand(bdaCommandQueue.get(0));
                // Compares the value field from the last notification; a null expected value
                // counts as a failure and is reported with ACTION_FAIL.
                if (bdaCommand.expectedValue != null && bdaCommand.expectedValue
                                .equalsIgnoreCase(value))
                    resultSuccess(bdaCommand, value);
                else resultFail("com.pelmeren.securemote.ACTION_FAIL", bdaCommand, value);
            }
            // Cancelling both stops the 50 s repetition after one run, also with an empty queue.
            scheduleTask.cancel();
            timer.cancel();
        }
    }
}
