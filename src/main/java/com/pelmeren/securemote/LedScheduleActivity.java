/*
 * Runs the screen for editing an LED device's weekday and weekend on/off schedule and brightness,
 * and handles the Bluetooth replies that apply it. The screen reads and writes a twelve-entry
 * schedule cache in SecuRemote: entries 0 to 5 hold weekdays and 6 to 11 weekends, each as enabled
 * flag, brightness percent, on hour, on minute, off hour and off minute. Radio buttons load one
 * half of the cache into the static time fields and the seek bar, the time picker edits those
 * fields, and Save packs them into pendingTimes and passes them to operateLed. operateLed queues
 * or writes request 25 through SecuRemote's connection, and the static handleMessage copies the
 * same pendingTimes into the cache once a reply arrives while pendingRead is 25. The static
 * helpers reach views through SecuRemote.currentActivityContext, so it must point at this activity
 * before they run.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

//------------------------------------------------------------------------------
public class LedScheduleActivity extends Activity
	   {
	   TextView                     mTitle;
	   ListView newDevicesListView = null;
	   static BluetoothAdapter adapter = null;
	   Context mContext = this;
	   /**
	    * Request code matched in onActivityResult; a result for it is passed on to the caller and
	    * this screen closes.
	    */
	   static final int REQUEST_PAIRING_DISCOVERY = 7;
	    // Used internally.
	   static Boolean btConnected = false;
	   
	   /**
	    * On and off times for whichever half is being edited, shared by the static handler and the
	    * listeners. They are loaded from the cache when a schedule type is picked, changed by the
	    * time picker, zeroed when the schedule is switched off, and read on Save. Defaults are
	    * 19:00 on and 20:00 off.
	    */
	   static int weekday_on_hour = 19;   
	   static int weekday_on_min = 0;
	   static int weekday_off_hour = 20;
	   static int weekday_off_min = 0;
	   /**
	    * Payload of the last Save: type (1 weekday, 2 weekend), brightness, on hour, on minute,
	    * off hour, off minute. It is static so handleMessage can copy it into the cache when the
	    * device answers.
	    */
	   static byte[] pendingTimes = new byte[6];
	   AlertDialog.Builder builder = null;
	   /**
	    * Set by the Time On or Time Off button just before the picker opens, so the single picker
	    * callback knows which pair of fields to fill.
	    */
	   Boolean pending_is_ontime = false;
	   
	   
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			/* show the LED schedule screen */
			SecuRemote.currentActivity = LedScheduleActivity.class;
			SecuRemote.currentActivityContext = this;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.led_schedule);
			mContext = getApplicationContext();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			// log cached schedule values
			if (SecuRemote.set_led_schedule.length == 12) {
				SecuRemote.LOG("schedule: "
						+ SecuRemote.set_led_schedule[0] + " "
						+ SecuRemote.set_led_schedule[1] + " "
						+ SecuRemote.set_led_schedule[2] + " "
						+ SecuRemote.set_led_schedule[3] + " "
						+ SecuRemote.set_led_schedule[4] + " "
						+ SecuRemote.set_led_schedule[5] + " "
						+ SecuRemote.set_led_schedule[6] + " "
						+ SecuRemote.set_led_schedule[7] + " "
						+ SecuRemote.set_led_schedule[8] + " "
						+ SecuRemote.set_led_schedule[9] + " "
						+ SecuRemote.set_led_schedule[10] + " "
						+ SecuRemote.set_led_schedule[11]);
				seekbarUpdate();
			} else {
				SecuRemote.LOG("Invalid cached led schedule data.  Length="
						+ SecuRemote.set_led_schedule.length);
			}
			
			// Starts as cancelled; only onActivityResult replaces this result.
			setResult(RESULT_CANCELED);
			TextView tv = (TextView)(findViewById(R.id.txtSchedTitle));
			if (SecuRemote.editingWeekday) {
				tv.setText("WEEKDAY SCHEDULE\nCurrent Values Shown");
			} else {
				tv.setText("WEEKEND SCHEDULE\nCurrent Values Shown");
			}
			// With a selected device, a status query is started and a delayed Bluetooth kill is
			// scheduled 15000 ms ahead; until the device answers, the cached values stay on
			// screen.
			if (SecuRemote.home_screen_device_name != null && !SecuRemote.home_screen_device_name.equals("")) {
				Toast.makeText(mContext, "Getting schedules...", Toast.LENGTH_LONG).show();
				SecuRemote.sendDelayedBtKill(15000l);
				SecuRemote.getDoorStatus(SecuRemote.home_screen_device_name, SecuRemote.home_screen_device_mac);
			}
			
			handleButtons();
			RadioButton rdoWeekdays = (RadioButton) (this
					.findViewById(R.id.rdoWeekdays));
			// performClick fires the schedule-type listener, which fills the enable radios, time
			// labels, time fields and seek bar from the weekday half of the cache.
			rdoWeekdays.performClick();	// force UI update to match config
			
		}

		/**
		 * Wires every control on the screen; it must run after setContentView, since each view is
		 * fetched by id.
		 */
		public void handleButtons() {
			SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar);
			if (seekbar != null)
				seekbar.setOnSeekBarChangeListener(seekBarChangeListener);
						
			// Update Seekbar position based on values
			seekbarUpdate();
			
			RadioGroup grpSchedEnabled = (RadioGroup) findViewById(R.id.grpSchedEnabled);
			// Turning the schedule off zeroes all four time fields, so a following Save sends
			// equal on and off times of 0:00, which updateDisplay reads back as disabled. Turning
			// it on keeps the fields and only resets the labels.
			grpSchedEnabled.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Button btnTimeOn = (Button)LedScheduleActivity.this.findViewById(R.id.btnWeekdayOn);
					Button btnTimeOff = (Button)LedScheduleActivity.this.findViewById(R.id.btnWeekdayOff);
					if (checkedId == R.id.weekdayOn) {
						SecuRemote.LOG("onCheckedChanged: R.id.weekdayOn");
						btnTimeOff.setText("Set Time Off");
						btnTimeOn.setText("Set Time On");
					} else {
						SecuRemote.LOG("onCheckedChanged: R.id.weekdayOff");
						btnTimeOff.setText("Set Time Off");
						btnTimeOn.setText("Set Time On");
						weekday_off_hour = 0;
						weekday_off_min = 0;
						weekday_on_min = 0;
						weekday_on_hour = 0;
					}
					
				}
			});
			
			// Weekday/Weekend Listener
			RadioGroup schedType = (RadioGroup) LedScheduleActivity.this.findViewById(R.id.grpSchedType);
			// Switches the cache half being edited. Each branch first sets both enable radios to
			// disabled and the labels to plain text, then, if the flag at entry 0 or 6 is 1,
			// checks enable and copies that half's times into the static fields and labels.
			// Checking disable can fire the enable-group listener above, which zeroes the times,
			// so a disabled half can end up with 0:00 times.
			schedType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.rdoWeekdays) {
						SecuRemote.LOG("onCheckedChanged: R.id.rdoWeekdays");
						SecuRemote.editingWeekday = true;
					} else {
						SecuRemote.LOG("onCheckedChanged: R.id.rdoWeekends");
						SecuRemote.editingWeekday = false;
					}
					TextView tv = (TextView)(LedScheduleActivity.this.findViewById(R.id.txtSchedTitle));
					if (SecuRemote.editingWeekday) {
						tv.setText("WEEKDAY SCHEDULE\nCurrent Values Shown");
						// set cached schedule params
						RadioButton rdoEnable = (RadioButton) (LedScheduleActivity.this.findViewById(R.id.weekdayOn));
						RadioButton rdoDisable = (RadioButton) (LedScheduleActivity.this.findViewById(R.id.weekdayOff));
						RadioButton rdoWeekdays = (RadioButton) (LedScheduleActivity.this.findViewById(R.id.rdoWeekdays));
						RadioButton rdoWeekends = (RadioButton) (LedScheduleActivity.this.findViewById(R.id.rdoWeekends));
						rdoWeekdays.setChecked(true);
						rdoWeekends.setChecked(false);
						if (rdoEnable != null) {
							rdoEnable.setChecked(false);
						}
						if (rdoDisable != null) {
							rdoDisable.setChecked(true);
						}
						Button btnTimeOn = (Button)LedScheduleActivity.this.findViewById(R.id.btnWeekdayOn);
						Button btnTimeOff = (Button)LedScheduleActivity.this.findViewById(R.id.btnWeekdayOff);
						if (btnTimeOn != null) {
							btnTimeOn.setText("Set Time On");
						}
						if (btnTimeOff != null) {
							btnTimeOff.setText("Set Time Off");
						}
						
						// Example: entries 1, 50, 19, 0, 20, 0 set the time fields to 19:00 and
						// 20:00 and the labels to Current: 07:00 PM and Current: 08:00 PM.
						if (SecuRemote.set_led_schedule[0] == 1) {	// weekday schedule enabled
							rdoEnable.setChecked(true);
							rdoEnable.performClick();
							weekday_on_hour = SecuRemote.set_led_schedule[2];
							weekday_on_min = SecuRemote.set_led_schedule[3];
							weekday_off_hour = SecuRemote.set_led_schedule[4];
							weekday_off_min = SecuRemote.set_led_schedule[5];
							if (btnTimeOn != null) {
								Date date = ConvertToDate(String.valueOf(SecuRemote.set_led_schedule[2]), String.valueOf(SecuRemote.set_led_schedule[3]));
								String time = getAM_PM(date);
								btnTimeOn.setText("Set Time On: (Current: " + time + ")");
							}
							if (btnTimeOff != null) {
								Date date = ConvertToDate(String.valueOf(SecuRemote.set_led_schedule[4]), String.valueOf(SecuRemote.set_led_schedule[5]));
								String time = getAM_PM(date);
								btnTimeOff.setText("Set Time Off: (Current: " + time + ")");
							}
						}
					} else {
						tv.setText("WEEKEND SCHEDULE\nCurrent Values Shown");
						RadioButton rdoEnable = (RadioButton) (LedScheduleActivity.this.findViewById(R.id.weekdayOn));
						RadioButton rdoDisable = (RadioButton) (LedScheduleActivity.this.findViewById(R.id.weekdayOff));
						RadioButton rdoWeekdays = (RadioButton) (LedScheduleActivity.this.findViewById(R.id.rdoWeekdays));
						RadioButton rdoWeekends = (RadioButton) (LedScheduleActivity.this.findViewById(R.id.rdoWeekends));
						rdoWeekdays.setChecked(false);
						rdoWeekends.setChecked(true);
						if (rdoEnable != null) {
							rdoEnable.setChecked(false);
						}
						if (rdoDisable != null) {
							rdoDisable.setChecked(true);
						}
						Button btnTimeOn = (Button)LedScheduleActivity.this.findViewById(R.id.btnWeekdayOn);
						Button btnTimeOff = (Button)LedScheduleActivity.this.findViewById(R.id.btnWeekdayOff);
						if (btnTimeOn != null) {
							btnTimeOn.setText("Set Time On");
						}
						if (btnTimeOff != null) {
							btnTimeOff.setText("Set Time Off");
						}
						
						// Same as the weekday branch but reads entries 6 to 11; the static fields
						// keep their weekday_* names for both halves.
						if (SecuRemote.set_led_schedule[6] == 1) {	// weekend schedule enabled
							rdoEnable.setChecked(true);
							rdoEnable.performClick();
							weekday_on_hour = SecuRemote.set_led_schedule[8];
							weekday_on_min = SecuRemote.set_led_schedule[9];
							weekday_off_hour = SecuRemote.set_led_schedule[10];
							weekday_off_min = SecuRemote.set_led_schedule[11];
							
							if (btnTimeOn != null) {
								Date date = ConvertToDate(String.valueOf(SecuRemote.set_led_schedule[8]), String.valueOf(SecuRemote.set_led_schedule[9]));
								String time = getAM_PM(date);
								btnTimeOn.setText("Set Time On: (Current: " + time + ")");
							}
							if (btnTimeOff != null) {
								Date date = ConvertToDate(String.valueOf(SecuRemote.set_led_schedule[10]), String.valueOf(SecuRemote.set_led_schedule[11]));
								String time = getAM_PM(date);
								btnTimeOff.setText("Set Time Off: (Current: " + time + ")");
							}
							
						}
					}
					// Brightness follows the half just chosen: entry 1 for weekdays, 7 for
					// weekends.
					seekbarUpdate();
				}
			});
			
			
			// Set Time On button
			Button weekdayTimeOn = (Button)(this.findViewById(R.id.btnWeekdayOn));
			if (weekdayTimeOn != null) {
				weekdayTimeOn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons open the same picker; only this flag tells its callback
						// which time to set.
						pending_is_ontime = true;
						showDialog(TIME_DIALOG_ID);
					}
				});
			}
			
			// Set Time Off button
			Button weekdayTimeOff = (Button)(this.findViewById(R.id.btnWeekdayOff));
			if (weekdayTimeOff != null) {
				weekdayTimeOff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pending_is_ontime = false;
						showDialog(TIME_DIALOG_ID);
					}
				});
			}
			
			
			
			// Save Schedule button
			Button saveSched = (Button)(this.findViewById(R.id.btnSaveSchedule));
			if (saveSched != null) {
				saveSched.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadioButton button = (RadioButton) LedScheduleActivity.this.findViewById(R.id.weekdayOn);
					if (SecuRemote.home_screen_device_name == null) {
						Toast.makeText(mContext, "No device selected", Toast.LENGTH_LONG).show();
						return;
					}
					// Byte 0 marks the target half, 1 for weekdays and 2 for weekends. Hours (0 to
					// 23) and minutes (0 to 59) from the picker or cache fit in a signed byte
					// without wrapping.
					if (SecuRemote.editingWeekday) {
						pendingTimes[0] = 1;
					} else {
						pendingTimes[0] = 2;
					}
					pendingTimes[1] = (byte) set_led_pct;
					pendingTimes[2] = (byte) weekday_on_hour;
					pendingTimes[3] = (byte) weekday_on_min;
					pendingTimes[4] = (byte) weekday_off_hour;
					pendingTimes[5] = (byte) weekday_off_min;
					Toast.makeText(mContext, "Please wait...", Toast.LENGTH_LONG).show();
					// Parameter type 3 carries the schedule payload; the cache is not changed here
					// but only when handleMessage sees the reply.
					operateLed(9,3,pendingTimes);
				}
				});
			}
			
		
		}
		
		/**
		 * Id shared by both time buttons and onCreateDialog.
		 */
		static final int TIME_DIALOG_ID = 0;
		/**
		 * Parses with H:mm, so single-digit parts such as 7 and 5 give 7:05. Callers use only hour
		 * and minute, not the date part of the result. On a parse failure the stack trace is
		 * printed and the current time is returned instead.
		 */
		public static Date ConvertToDate(String hours, String minutes) {
		    String dateString = hours + ":" + minutes;
		    SimpleDateFormat df = new SimpleDateFormat("H:mm");
		    Date convertedDate = new Date();
		    try {
		        convertedDate = df.parse(dateString);
		    } catch (ParseException e) {
		        e.printStackTrace();
		    }
		    return convertedDate;
		}
		
		/**
		 * Copies only hour and minute onto a calendar set to now and formats it in 12-hour form
		 * with the default locale's markers, e.g. 19:00 gives 07:00 PM and 0:00 gives 12:00 AM.
		 */
		public static String getAM_PM(Date date) {
		    Calendar mCalendar = Calendar.getInstance();		
			mCalendar.set(Calendar.HOUR_OF_DAY, date.getHours());
			mCalendar.set(Calendar.MINUTE, date.getMinutes());		
			SimpleDateFormat mSDF = new SimpleDateFormat("hh:mm a");
			String time = mSDF.format(mCalendar.getTime());
			return time;
		}
		
	   /********************************************
	    * 
	    *  Update displays to match the Led schedule
	    * 
	    *******************************************/
	   public static void updateDisplay()
	   {
		   // Set RadioButton states to match settings
		   RadioButton rdoWeekdays = (RadioButton) (SecuRemote.currentActivityContext.findViewById(R.id.rdoWeekdays));
			// Unchecking first means performClick checks it again, firing the schedule-type
			// listener to reload the weekday half; setChecked(true) then leaves it selected
			// whatever the click did.
			if (rdoWeekdays != null) {
				rdoWeekdays.setChecked(false);
				rdoWeekdays.performClick();	// force UI update to match config
				rdoWeekdays.setChecked(true);
			}
			
			// If ON/OFF times same, set rdoDisable to checked
			if (weekday_off_hour == weekday_on_hour && weekday_off_min == weekday_on_min) {
				// disable the schedule
				SecuRemote.LOG("On and Off times the same -setting disabled");
				RadioButton rdoDisable = (RadioButton) (SecuRemote.currentActivityContext.findViewById(R.id.weekdayOff));
				// Same uncheck, click, check sequence, so the enable-group listener runs with the
				// off id and zeroes the four time fields.
				rdoDisable.setChecked(false);
				rdoDisable.performClick();	// force UI update to match config
				rdoDisable.setChecked(true);
			}

	   }

	/* Overriden methods for this activity */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android keeps the dialog made here for this id, so later showDialog calls reuse it and
		// the 19:00 start applies to the first opening; the final false selects 12-hour display.
		Dialog dialog = null;
		switch(id) {
	    case TIME_DIALOG_ID:
	        // time picker starts at 19:00
	        dialog = new TimePickerDialog(this, mTimeSetListener, 19, 0, false);
	        break;
	    }
	    return dialog; 
	}
	
	/**
	 * Writes the picked time into the on or off fields chosen by pending_is_ontime and shows it on
	 * the matching button, e.g. hour 19, minute 30 becomes Set Time On: 07:30 PM. Only the static
	 * fields change; nothing is sent until Save.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
    new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	if (pending_is_ontime) {
        		weekday_on_hour = hourOfDay;
        		weekday_on_min = minute;
        		
    		    Calendar mCalendar = Calendar.getInstance();		
    			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    			mCalendar.set(Calendar.MINUTE, minute);		
    			SimpleDateFormat mSDF = new SimpleDateFormat("hh:mm a");
    			String time = mSDF.format(mCalendar.getTime());
    			
    			Button b = (Button)(LedScheduleActivity.this.findViewById(R.id.btnWeekdayOn));
    			if (b != null)
    				b.setText("Set Time On: " + time);
        		
        	} else {
        		weekday_off_hour = hourOfDay;
        		weekday_off_min = minute;
        		Button b = (Button)(LedScheduleActivity.this.findViewById(R.id.btnWeekdayOff));
        		
    		    Calendar mCalendar = Calendar.getInstance();		
    			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    			mCalendar.set(Calendar.MINUTE, minute);		
    			SimpleDateFormat mSDF = new SimpleDateFormat("hh:mm a");
    			String time = mSDF.format(mCalendar.getTime());

        		if (b != null)
        			b.setText("Set Time Off: " + time);
        	}
        	// The log shows raw numbers without padding, so 19:05 is written as 19:5.
        	String s = "Selected " + (SecuRemote.editingWeekday ? "Weekday " : "Weekend ") + (pending_is_ontime ? "On " : "Off ") + "time to " + hourOfDay + ":" + minute;
        	SecuRemote.LOG(s);
        }
	};
	
	/**
	 * Builds the dialog on SecuRemote.currentActivityContext, so it appears over whichever
	 * activity last registered itself; this lets the static handler call it.
	 */
	public static void showOKAlertMsg(String title, String msg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SecuRemote.currentActivityContext);
		dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface anInterface, int arg1) {
				anInterface.dismiss();
			}
		});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		dialogBuilder.show();
	}
	
	public void refreshButtons() {
	}

    final int MSG_TYPE_CANCELOP = 3319;
    /**
     * Brightness for the next Save, kept in step with the seek bar by the listener below,
     * including when seekbarUpdate moves it.
     */
    int set_led_pct = 50;
	
    /*** Seek Bar Listener for Light Brightness updates ***/
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Fires for user drags and for setProgress calls that change the value, so cache loads
			// also refresh set_led_pct and the percent label.
			TextView led_pct = (TextView)(LedScheduleActivity.this.findViewById(R.id.led_pct));
			SeekBar seekbar = (SeekBar)(LedScheduleActivity.this.findViewById(R.id.seekbar));
			if (seekbar != null) {
				set_led_pct = seekbar.getProgress();
				led_pct.setText(set_led_pct + "%");
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity that just returned may have replaced these shared pointers, so they are
        // restored before anything else uses them.
        SecuRemote.currentActivity = LedScheduleActivity.class;
        SecuRemote.currentActivityContext = this;
		switch(requestCode) {
		case REQUEST_PAIRING_DISCOVERY:
			setResult(resultCode, data);
			finish();	// Kick out of this activity
			break;
	}
	}
	
	/**
	 * Reads two bytes big-endian as an unsigned value; masking with 0xFF stops sign extension, so
	 * {0x12, 0x34} gives 4660 and {0xFF, 0xFF} gives 65535. loc + 1 must be inside the buffer.
	 */
	static public int getShort(byte[] buffer, int loc) 
	{  
	   int val;  
	   val = (int) ((buffer[loc] & 0xFF) << 8 |
	                 (buffer[loc + 1] & 0xFF));
	   return val;
	}
	
	/**
	 * Unsigned byte value from 0 to 255, so (byte) -1 gives 255.
	 */
	static public int getChar(byte[] buffer, int loc) 
	{  
	   int val;  
	   val = (int) (buffer[loc] & 0xFF);
	   return val;
	}
	/**
	 * Four bytes big-endian; when the top byte is 0x80 or more the result is negative, since a
	 * Java int is signed.
	 */
	static public int getInt(byte[] buffer, int loc) 
	{  
	   int val;  
	   val = (int) ((buffer[loc] & 0xFF) << 24 |
	                 (buffer[loc + 1] & 0xFF) << 16 |
	                 (buffer[loc + 2] & 0xFF) << 8 |
	                 (buffer[loc + 3] & 0xFF)
	                 );
	   return val;
	}
	/**
	 * Turns each pair of hex digits into one byte, e.g. "0aff" gives {10, -1}. The length must be
	 * even, since an odd length reads past the last character and throws.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	/**
	 * With no telephony service the key is the raw bytes of the ANDROID_ID text. Otherwise the
	 * telephony device ID is used, falling back to ANDROID_ID when it is null, and shaped by
	 * ISSRequestLib.getFormattedBytes with a length argument of 16.
	 */
	public byte[] getSecureKey() {
        byte secure_key[] = null;
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (TelephonyMgr == null) {
        	String sDeviceID;
            String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            sDeviceID = "" + device_id;
            SecuRemote.LOG("Tablet device ID read");
            secure_key = sDeviceID.getBytes();
        } else {
	        String m_szDevIDShort = TelephonyMgr.getDeviceId(); // IMEI/MEID

    		if (m_szDevIDShort == null) {
                String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                m_szDevIDShort = "" + device_id;
                SecuRemote.LOG("Tablet device ID read");
    		}
	        secure_key = ISSRequestLib.getFormattedBytes(m_szDevIDShort, 16);
	        SecuRemote.LOG("imei/meid read");
            
        }
        
        return(secure_key);
	}
	
	/**
	 * Also stores the encoded key in SecuRemote.secure_key_base64 as a side effect.
	 */
	public char[] getSecureKeyBase64() {
        byte[] skey =getSecureKey();
        
	    char[] skeyb64 = Base64Coder.encode(skey);
	    SecuRemote.secure_key_base64 = new String(skeyb64);
        return(skeyb64);
	}
	
	/**
	 * Builds a request for the selected device and sends it by one of three paths, each leaving
	 * request 25 queued or in flight. With an early connection under way (pendingRequest -1) it
	 * only queues 25. With a closed link it connects and lets the connected message send 25.
	 * Otherwise it writes at once and marks pendingRead 25 so handleMessage can match the reply.
	 */
	public void operateLed(int passwd_type, int param_type, byte[] info) {
        // The delayed cancel is armed before any connect or write, so even a stalled connect ends
        // in one of handleMessage's timeout cases.
        SecuRemote.sendDelayedOpCancel();
		String door = SecuRemote.home_screen_device_name;
		String door_addr = SecuRemote.home_screen_device_mac;
		door = door.trim();
		door_addr = door_addr.trim();
        
        
        SecuRemote.LOG("OP GATE: " + door + ", " + door_addr);
        Calendar cal = Calendar.getInstance();

        // Calendar.HOUR_OF_DAY is the 24-hour field (0-23), so 15:30 is sent as hour 15, minute 30.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int month = cal.get(Calendar.MONTH)+1; // month passed 0 based
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR) - 2000; // jan 1 2012 -> 12
        
        // A new ISSRequestLib replaces the shared SecuRemote.lib, so the header (phone number,
        // device name, date and time) and LED payload set here are what the connected handler
        // later passes to prepareRequest.
        SecuRemote.lib = new ISSRequestLib();
        SecuRemote.lib.setHeaderParams(SecuRemote.phone_num,
        		SecuRemote.home_screen_device_name,
                 month, day, year, hour, minute);
        SecuRemote.lib.setPairingReqParams("TTEESSTT");
        // passwd_type and param_type pass through unchanged: Save uses 9 and 3, sendDateTime uses
        // 9 and 4.
        SecuRemote.lib.setLedInfo(passwd_type, param_type, info);
                
        if(SecuRemote.pendingRequest == -1){
			SecuRemote.LOG("Early connection in progress - stand by...");
        	SecuRemote.pendingRequest = 25;
        }
        else if(SecuRemote.conWrapper.isDeviceClosed() && SecuRemote.pendingRead != -1) {
			SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(door_addr);
			SecuRemote.pendingRequest = 25;
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
			SecuRemote.home_screen_device_changed = false;
			SecuRemote.LOG("Please wait... Connecting Device: " + door_addr);
        }
		else { // using existing bt connection to operate led
			// The write happens now, so pendingRead takes 25 for matching the reply and
			// pendingRequest becomes 999, meaning nothing waits for a connection.
			SecuRemote.LOG("Using existing bt connection to operate led");
			SecuRemote.pendingRequest = 25;
			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
			SecuRemote.lib.getRequestString();            	
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
			SecuRemote.pendingRequest = 999;
			SecuRemote.LOG("set pendingRequest = 999");
		}

	}

	/**
	 * Drops the spaces from getHexString output and left-pads one-digit tokens, so "1 6a 5 "
	 * becomes "016a05" and each byte takes exactly two characters; longer tokens are kept as they
	 * are.
	 */
	public static String padIt(String it) {
		String s = new String();
		StringTokenizer Tok = new StringTokenizer(it);
		while(Tok.hasMoreElements()) {
			String t = (String)Tok.nextElement();
			if(t.length() == 1) {
				s += "0" + t;
			}
			else
				s += t;
		}
		SecuRemote.LOG("it: " + s);
		return s;
	}
	
	/*****************************
	 * 
	 * Led Scheduling Object stuff
	 * 
	 *****************************/
	public static void handleMessage(Message msg) {
		String m1;
        // Reacts to connection events and timeouts using SecuRemote.pendingRequest (queued for
        // sending, 999 when none) and pendingRead (sent and awaiting a reply). A read while
        // pendingRead is 25 confirms a schedule save; one while it is 5 carries a status query
        // whose fields refresh the cache. Paths that finish an exchange set both back to 999,
        // except where sendDateTime has just started a new request.
        switch(msg.what) {
          case BluetoothServices.HANDLER_MSG_READ: // response read
        	 SecuRemote.cancelMostTimers();
        	 // Schedule save answered: the pending payload becomes the cache for the half being
        	 // edited. The weekday branch copies pendingTimes[0], which is 1, as the enable flag;
        	 // the weekend branch writes 1 directly because pendingTimes[0] holds 2 for weekends.
        	 if (SecuRemote.pendingRead == 25) {
        		 SecuRemote.pendingRequest = 999;
        		 SecuRemote.pendingRead = 999;
        		 SecuRemote.LOG("led setting respon resv, setting pendingRead/Req = 999");
        	 
				SecuRemote.LOG("recv: " + getHexString(msg.obj.toString()));

			    Toast.makeText(SecuRemote.currentActivityContext, "Schedule Changed", Toast.LENGTH_LONG).show();

			    if (SecuRemote.editingWeekday) {
			    	SecuRemote.set_led_schedule[0] = pendingTimes[0];
			    	SecuRemote.set_led_schedule[1] = pendingTimes[1];
			    	SecuRemote.set_led_schedule[2] = pendingTimes[2];
			    	SecuRemote.set_led_schedule[3] = pendingTimes[3];
			    	SecuRemote.set_led_schedule[4] = pendingTimes[4];
			    	SecuRemote.set_led_schedule[5] = pendingTimes[5];
			    } else {
			    	SecuRemote.set_led_schedule[6] = 1;
			    	SecuRemote.set_led_schedule[7] = pendingTimes[1];
			    	SecuRemote.set_led_schedule[8] = pendingTimes[2];
			    	SecuRemote.set_led_schedule[9] = pendingTimes[3];
			    	SecuRemote.set_led_schedule[10] = pendingTimes[4];
			    	SecuRemote.set_led_schedule[11] = pendingTimes[5];
			    }
				seekbarUpdate();
				// The reply is rebuilt with two hex digits per byte, so characters 6 to 8 hold
				// byte 3. When it equals 106, sendDateTime starts a new request and the break
				// skips the reset to 999 below, so that request's state survives.
				m1 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
				int door_stat = Integer.parseInt(m1.substring(6, 8), 16);
				if (door_stat == 106) {
					SecuRemote.LOG("Sending date/time to device deferred until at home screen");
					sendDateTime();
					// leave the request state as set by sendDateTime
					break;
				}
			    
        	 } else if (SecuRemote.pendingRead == 5) { //	Queries
        		 // Status query answered; doing_query is cleared before the reply is parsed.
        		 SecuRemote.doing_query = false;
        		 SecuRemote.pendingRead = 999;
        		 SecuRemote.LOG("query resp recv, setting pendingRead = 999");
        		 // LED Specific Status
     			 m1 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
     			 int door_stat = Integer.parseInt(m1.substring(6, 8), 16);
     			SecuRemote.LOG("Door status: " + door_stat);

     			String board_ver = SecuRemote.getPreference("version_" + SecuRemote.home_screen_device_mac, SecuRemote.currentActivityContext);
        		 // Only devices named LIGHT... or with a stored version starting 16. carry LED
        		 // fields: byte 5 brightness, byte 6 power, bytes 7 to 11 date and time, bytes 12
        		 // to 23 the twelve schedule entries. Substring indexes are twice the byte
        		 // offsets, and the padded reply must have at least 48 characters.
        		 if (SecuRemote.home_screen_device_name.startsWith("LIGHT") || board_ver.startsWith("16.")) {
                     byte[] intensity = PairingSetupActivity.hexStringToByteArray(m1.substring(10, 12));
                     byte[] power = PairingSetupActivity.hexStringToByteArray(m1.substring(12, 14));
                     byte[] datetime = PairingSetupActivity.hexStringToByteArray(m1.substring(14, 24));
                     byte[] scheduling = PairingSetupActivity.hexStringToByteArray(m1.substring(24, 48));
         			 SecuRemote.set_led_pct = PairingSetupActivity.getChar(intensity, 0);
         			 SecuRemote.set_led_power = PairingSetupActivity.getChar(power, 0);
         			 SecuRemote.set_led_datetime = datetime;
         			 // The cache is replaced by the freshly parsed 12-byte array, keeping the
         			 // layout the rest of the screen indexes.
         			 SecuRemote.set_led_schedule = scheduling;
         			 SecuRemote.LOG("intensity: " + PairingSetupActivity.getChar(intensity, 0));
         			 SecuRemote.LOG("power: " + PairingSetupActivity.getChar(power, 0));
         			 SecuRemote.LOG("datetime: " + datetime[0] + " " + datetime[1] + " " + datetime[2] + " " + datetime[3] + " " + datetime[4]);
         			 SecuRemote.LOG("schedule: " + scheduling[0] + " " + scheduling[1] + " " + scheduling[2] + " " + scheduling[3] + " " + scheduling[4] + " " + scheduling[5] + " " + scheduling[6] + " " + scheduling[7] + " " + scheduling[8] + " " + scheduling[9] + " " + scheduling[10] + " " + scheduling[11]);

         			 // Update UI Display Objects
         			 LedScheduleActivity.updateDisplay();
         			 seekbarUpdate();
         			 
         			if (door_stat == 106) {
     					SecuRemote.LOG("Sending date/time to device deferred until at home screen");
     					sendDateTime();
     				}
         			// leave the request state as set by sendDateTime
         			break;
        		 }
        	 }
        	 // Reached by a save whose byte 3 is not 106, a query from a device without LED
        	 // fields, or a reply for any other pendingRead value; nothing is outstanding any
        	 // more.
        	 SecuRemote.pendingRequest = 999;
        	 SecuRemote.pendingRead = 999;
			break;
          // A queued request, anything but 999, is written now that the socket exists and moves
          // from pendingRequest to pendingRead; this is how the connect paths in operateLed
          // finish.
          case BluetoothServices.HANDLER_MSG_SOCKETED: // connected
        	   SecuRemote.LOG("Connected with device. Please send req using menu");
        	   btConnected = true;
        	  if(SecuRemote.pendingRequest != 999) {
	        	  SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
	        	  SecuRemote.lib.getRequestString();
	        	  SecuRemote.pendingRead = SecuRemote.pendingRequest;
					SecuRemote.pendingRequest = 999;
        	  }
        		  break;
          case BluetoothServices.HANDLER_MSG_DISCONNECTED: // connection lost
        	  btConnected = false;
              break;
          // Both counters at 999 means nothing was outstanding, so the error is only logged. With
          // request 5 still queued, the cached schedules are shown: clicking weekends reloads the
          // weekend half, then the radios are left on weekends.
          case BluetoothServices.HANDLER_MSG_EXCEPTION: // exception
        	  SecuRemote.cancelMostTimers();
          	if (SecuRemote.pendingRead == 999 && SecuRemote.pendingRequest == 999)
          		SecuRemote.LOG("Socket exception during close");
          	else if (SecuRemote.pendingRequest == 5) {
          		showOKAlertMsg("Schedule", "Unable to contact LED device.  Displaying cached schedules.");
        		 SecuRemote.pendingRequest = 999;
        		 SecuRemote.pendingRead = 999;

  			    RadioButton rdoWeekends = (RadioButton) (SecuRemote.currentActivityContext.findViewById(R.id.rdoWeekends));
  			    RadioButton rdoWeekdays = (RadioButton) (SecuRemote.currentActivityContext.findViewById(R.id.rdoWeekdays));
  			    rdoWeekends.performClick();
  			    rdoWeekdays.setChecked(false);
  			    rdoWeekends.setChecked(true);

          	} else {
          		showOKAlertMsg("Exception", msg.obj.toString());
          		 SecuRemote.pendingRequest = 999;
          		 SecuRemote.pendingRead = 999;
          	}
              break;
		case SecuRemote.TIMEOUT_BTCONN: // the timeout sendDelayedOpCancel posts
		case SecuRemote.TIMEOUT_BTOPER: // timeout
			 // Either timeout clears both counters and asks linkDisconnect to drop the link, so
			 // the next operateLed finds the device closed and connects again.
			 SecuRemote.cancelMostTimers();
			 showOKAlertMsg("Error", "Timeout setting LED device schedule");

    		 SecuRemote.pendingRequest = 999;
    		 SecuRemote.pendingRead = 999;
			 SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
			 SecuRemote.LOG("Error: Timeout setting device schedule");
			 break;
        }
	}
	
	public static void sendDateTime() {
		/* Password Type = 0x09, Opcode = 0x04
		 * Time Param = Year, Month, Date, Hrs, Mins, Day of week (1 byte each)
		 * */

	    Date dt = new Date();	    
		byte yy = 0;
		byte mm;
		byte dd;
		byte hh;
		byte min;
		byte mon;
		    
		// getYear counts from 1900, so subtracting 100 gives years since 2000, matching
		// operateLed's header year; getMonth is 0-based, hence the +1. Byte 5 ends up as getDay, 0
		// for Sunday to 6 for Saturday, matching the day of week in the comment above.
		yy = (byte) (dt.getYear() -100);
		mm = (byte) (dt.getMonth()+1);
		dd = (byte) dt.getDate();
		hh = (byte) dt.getHours();
		min = (byte) dt.getMinutes();
		mon = (byte) dt.getSeconds();
		mon = (byte) dt.getDay();
		byte[] ddt = new byte[6];
		ddt[0] = yy;
		ddt[1] = mm;
		ddt[2] = dd;
		ddt[3] = hh;
		ddt[4] = min;
		ddt[5] = mon;
		
		// operateLed is an instance method but reads only SecuRemote state, Calendar and
		// ISSRequestLib, none of this instance's views, so a plain instance is enough to call it
		// from this static method.
		LedScheduleActivity sA = new LedScheduleActivity();
		sA.operateLed(9,4,ddt);
	}
	
	/**
	 * Writes each character's code in lowercase hex without padding, followed by a space, e.g.
	 * characters 0x01 and 0x6A give "1 6a "; padIt turns this into fixed two-digit pairs.
	 */
	static String getHexString(String data) {
		String hexString = "";
	    for (int i=0; i<data.length(); i++) {
	    	hexString += Integer.toHexString(data.charAt(i))+" ";
	    }
	    return hexString;
	}
	
	/*------------------------------------------------------------------------------*/
	/* Name: onDestroy()                                                            */
	/* Desc: The final call you receive before your activity is destroyed. This can */
	/*       happen either because the activity is finishing (someone called        */
	/*       Activity.finish() on it), or because the system is temporarily         */
	/*       destroying this instance of the activity to save space. You can        */
	/*       distinguish between these two scenarios with the isFinishing() method. */
	/*------------------------------------------------------------------------------*/
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
// Move seek bar to current setting
	public static void seekbarUpdate() {
	    // Takes brightness from entry 1 or 7 of the cache for the half being edited; setProgress
	    // then fires the seek bar listener, which copies the value into set_led_pct when it
	    // changes. The current activity must contain the seek bar.
	    SeekBar seekbar = (SeekBar)(SecuRemote.currentActivityContext.findViewById(R.id.seekbar));
	    int pct;
	    if (SecuRemote.editingWeekday) {
	    	pct = SecuRemote.set_led_schedule[1];
	    } else {
	    	pct = SecuRemote.set_led_schedule[7];	    	
	    }
	    seekbar.setProgress(pct);
	    seekbar.performClick();
	    TextView tv = (TextView)(SecuRemote.currentActivityContext.findViewById(R.id.led_pct));
	    if (tv != null)
	    	tv.setText(pct + "%");
	}
}
//------------------------------------------------------------------------------
