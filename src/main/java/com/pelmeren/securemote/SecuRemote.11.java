package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.ImageView;
import android.widget.SeekBar;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SecuRemote extends Activity implements IGPSActivity
{
	public static String home_screen_device_mac = "";
	public static String home_screen_device_name = "";
	/**
	 * Static and shared by all instances. It must be assigned before setHomeLayout runs, since it
	 * is used without a null check.
	 */
	static CameraDBAdapter camdbAdapter= null;

	public static int set_led_pct = 50;
	Context mContext = this;
 
 

	    /**
	     * Picks the home layout from the stored board version, then from the device name. The
	     * parameter hides the static field of the same name. The GARAGE and "door" checks read the
	     * static field, and every other name check reads the parameter.
	     */
	    public void setHomeLayout(String home_screen_device_name)
	    {
		 
			// The key uses the static MAC, not the name passed in, so the MAC must be set before
			// this is called.
			String board_ver = getPreference("version_" + home_screen_device_mac, mContext);
			Boolean device_identified = false;

			if (board_ver != null)
			{
				// Drops a leading dot so the prefix tests below match, e.g. ".12.3" becomes
				// "12.3".
				if (board_ver.startsWith("."))
					board_ver = board_ver.substring(1,board_ver.length());
			}

			//Use safe layout if the device name starts with "SAF"
		
			 if (home_screen_device_name != null && home_screen_device_name.startsWith("SAF"))
				{
					// This test runs before any version test, so a SAF name wins even when the
					// board version matches another family.
					device_identified = true;
					CamInfo c = new CamInfo();
					// The adapter is opened and closed around each lookup. A missing record or any
					// status other than "on" (case-insensitive) gives the camera-less layout.
					camdbAdapter.open();
					 c = camdbAdapter.getcamParam(home_screen_device_name);
						camdbAdapter.close();
					 
						if(c != null)
			       {
							if(c.getCamstatus().toString().equalsIgnoreCase("on"))
								setContentView(R.layout.safewithcam);
							else	
							    setContentView(R.layout.safe);
			       } 
						else	
						    setContentView(R.layout.safe);	
						
					
				}
			//Use garage layout for boards 12.x, 22.x and 19.x, or a stored device name starting with "GARAGE"
			else if (board_ver.startsWith("12.") || board_ver.startsWith("22.")  || board_ver.startsWith("19." ) || (SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("GARAGE"))) 
			{
				device_identified = true;
				LOG("Using home layout for 12.x garage device");
				CamInfo c = new CamInfo();
				camdbAdapter.open();
				c = camdbAdapter.getcamParam(home_screen_device_name);
				camdbAdapter.close();
				if(c != null)
				{
					if(c.getCamstatus().toString().equalsIgnoreCase("on"))
					setContentView(R.layout.home_garage);
					else
					setContentView(R.layout.home_garage_without);
				}else
				{
					setContentView(R.layout.home_garage_without);
				}
			}
			else if (board_ver.startsWith("13.") )
			{
				device_identified = true;
				LOG("Using home layout for 13.x strike device");
				setContentView(R.layout.home);
				// Strike devices reuse the home layout and only swap the main button image.
				ImageView img = (ImageView) findViewById(R.id.garage_main_button);
				img.setImageResource(R.drawable.home_operate_strike);
		
			}
			else if (board_ver.startsWith("14.") || board_ver.startsWith("24.") )
			{
				device_identified = true;
				LOG("Using gate layout for 14.x gate/fence device");
				setContentView(R.layout.home_gate);
			}
			else if (board_ver.startsWith("15.") || (home_screen_device_name != null && home_screen_device_name.startsWith("RAS")) 
					|| (SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("door")))
			{
				device_identified = true;
				LOG("Using home_door layout for 15.x door device");
				CamInfo c = new CamInfo();
				camdbAdapter.open();
				c = camdbAdapter.getcamParam(home_screen_device_name);
				camdbAdapter.close();
				if(c != null)
				{
					if(c.getCamstatus().toString().equalsIgnoreCase("on"))
						setContentView(R.layout.home_door_withcam);
					else
						setContentView(R.layout.home_door);
				}
			    else    setContentView(R.layout.home_door);
				
			
			}
			else if (board_ver.startsWith("16."))
			{
				device_identified = true;
				CamInfo c = new CamInfo();
				camdbAdapter.open();
				c = camdbAdapter.getcamParam(home_screen_device_name);
				camdbAdapter.close();
				if(c != null)
				{
					if(c.getCamstatus().toString().equalsIgnoreCase("on"))
				       setContentView(R.layout.home_ledwithcam);
					else
					   setContentView(R.layout.home_led);
				}
				else   
					setContentView(R.layout.home_led);
			}
			else if (home_screen_device_name != null && home_screen_device_name.startsWith("SAF"))
			{
				device_identified = true;
				CamInfo c = new CamInfo();
				camdbAdapter.open();
				c = camdbAdapter.getcamParam(home_screen_device_name);
				camdbAdapter.close();
				if(c != null)
				{
					if(c.getCamstatus().toString().equalsIgnoreCase("on"))
				       setContentView(R.layout.safewithcam);
					else
					   setContentView(R.layout.safe);
				}
				else   
					setContentView(R.layout.safe);
			}

			// startsWith is case-sensitive, so these upper-case prefixes do not overlap the
			// lowercase "door" test above.
			if (!device_identified)
			{
				//If for some reason we have a blank board version, while
				//trying to load the home screen, try to identify
				//by device name
				if (home_screen_device_name.startsWith("DOOR"))
				{
					LOG("Using home_door layout for mortise lock based on door name, not version");
					setContentView(R.layout.home_door);
				}
				else if (home_screen_device_name.startsWith("GATE"))
				{
					LOG("Using gate layout for gate device based on gate name, not version");
					setContentView(R.layout.home_gate);
				}
				else if (home_screen_device_name.startsWith("LIGHT"))
				{
					LOG("Using led layout for led device based on light name, not version");
					setContentView(R.layout.home_led);
				}
				else if (home_screen_device_name.startsWith("FENCE"))
				{
					LOG("Using gate layout for fence device based on fence name, not version");
					setContentView(R.layout.home_gate);
				}
				else if (home_screen_device_name.startsWith("STRIKE"))
				{
					LOG("Using strike layout for strike device based on strike name, not version");
					setContentView(R.layout.home);
					ImageView img = (ImageView) findViewById(R.id.garage_main_button);
					img.setImageResource(R.drawable.home_operate_strike);
				}
				else 
				{
					LOG("Using home layout for garage as a default");
					 CamInfo c = new CamInfo();
					 // With no name, the camera lookup is skipped and c keeps the freshly built
					 // CamInfo.
					 if(home_screen_device_name != null)
					 {
							camdbAdapter.open();
							c = camdbAdapter.getcamParam(home_screen_device_name);
							camdbAdapter.close();
					 }	
					 if(c != null)
					 {
						 if(c.getCamstatus().toString().equalsIgnoreCase("on"))
							setContentView(R.layout.home_garage);
							else
							setContentView(R.layout.home_garage_without);
					 }else
					 {
							setContentView(R.layout.home_garage_without);
					 } 
				}
			}
			// Every path above has set a layout by this point.
			updateVersionBar();

			SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);

			// Only some layouts contain the seekbar, so findViewById may return null here.
			if (seekbar != null)
			{
				// Restores the shared LED percentage, which defaults to 50.
				seekbar.setProgress(set_led_pct);
			}
		}

	}
