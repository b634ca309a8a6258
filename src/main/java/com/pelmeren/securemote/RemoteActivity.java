/*
 * Edits one device's camera settings. onCreate finds the views, copies the stored record for
 * SecuRemote.home_screen_device_name (or built-in defaults) into SecuRemote's static fields, and
 * then pushes those statics into the form, so the three calls must stay in that order. The on/off
 * radio group writes the camera state to the database as soon as it changes. The type spinner
 * swaps the model list, and the model spinner recomputes the stream path held in
 * SecuRemote.cameraPath. Save validates the port, address and user name, then writes the whole
 * record and finishes; Cancel finishes without writing.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelmeren.securemote.data.TextValidator;

/************************************************************************
 * 
 * This activity class allow the user set the camera settings. 
 * 
 ************************************************************************/

public class RemoteActivity extends Activity implements View.OnClickListener {

	// UI Components Declaration
	private Button btnSettingsSave, btnSettingsCancel;
	private Spinner camspine,cammodelspine;

	private EditText etCameraAddress, etCameraPort, etCameraUserName,
			etCameraPassword, etDoorLock;

	/**
	 * Checks the address field on save; the address passes when either validateIp or validateURL
	 * accepts it.
	 */
	private TextValidator validator;
	SharedPreferences spSettings;

	RadioButton btncamOn,btncamOff;
	RelativeLayout Camlayout;
	/**
	 * Any failed check in onClick clears this flag, and it is set back to true before and after
	 * each save attempt, so a rejected save never carries over into the next one.
	 */
	boolean validate=true;
	boolean forcePull=false;
	/**
	 * Only the radio listener changes this value, and it is saved with the record. It starts as
	 * off and becomes on only when the group's selection moves to the on button, which setChecked
	 * in loadparameter can trigger.
	 */
	String camstate="off";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_tab);
		initializeViews();
		initialDummyValuesSetUp();
		loadparameter();
	}
/*-----------------------------------------------------------------------------
 * 
 * initialDummyValuesSetUp -- Retrieve the camera settings of the current device from data base        
 *         
 -----------------------------------------------------------------------------*/
	protected void initialDummyValuesSetUp() {
		// Null means no stored row exists for this device; the else branch then fills the statics
		// with defaults, so loadparameter always has values to show and parse.
		CamInfo c = SecuRemote.camdbAdapter.getcamParam(SecuRemote.home_screen_device_name);
		if (c != null) {
			
			SecuRemote.cameraAddress = c.getCameraAddress();
			SecuRemote.cameraPort = c.getCameraPort();
			SecuRemote.cameraUserName = c.getCameraUserName();
			SecuRemote.cameraPassword = c.getCameraPassword();
			SecuRemote.cameraPath = c.getCameraPath();
			SecuRemote.forceFetch = c.isForceFetch();
			SecuRemote.cameraType=c.getCamType();
			SecuRemote.cameraMName=c.getCamModelName();
			SecuRemote.cameraTName=c.getCamTypeName();
			SecuRemote.cameraModel=c.getCamModel();
			SecuRemote.camerastatus=c.getCamstatus();
		} else {
			setcamtodefault();
		}
	}

/*-----------------------------------------------------------------------------
 * 
 * loadparameter -- Load the parameters into the views         
 *         
 -----------------------------------------------------------------------------*/
	private void loadparameter() {
		// Reads the stored parameters from the static data
		etCameraAddress.setText(SecuRemote.cameraAddress);
		etCameraPort.setText(SecuRemote.cameraPort);
		etCameraUserName.setText(SecuRemote.cameraUserName);
		etCameraPassword.setText(SecuRemote.cameraPassword);
		// Any status other than a case-insensitive "on", including null, is shown as off and hides
		// the camera detail layout.
		if(SecuRemote.camerastatus!=null &&SecuRemote.camerastatus.equalsIgnoreCase("on")){
		btncamOn.setChecked(true);
		Camlayout.setVisibility(View.VISIBLE);
		}
		else{
			btncamOff.setChecked(true);
			Camlayout.setVisibility(View.GONE);	
		}
		// Type and model are stored as spinner positions in string form (see onClick), e.g. "1"
		// selects the second entry of camname_array. If checking the off button above changed the
		// group's selection, the listener has already run setcamtodefault, so both positions read
		// as 0 here.
		int i=Integer.parseInt(SecuRemote.cameraType);
		
		camspine.setSelection(i);
		// The model list depends on the type: the one type name matched here gets its own model
		// array, and every other type falls back to the second array.
		if(camspine.getSelectedItem().toString().equalsIgnoreCase("Dlink")){
			ArrayAdapter<String> modedataAdapter = new ArrayAdapter<String>(
					getApplicationContext(), R.layout.simpleview, getResources()
							.getStringArray(R.array.Dlink));
					// Drop down layout style - list view with radio button
					modedataAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// attaching data adapter to spinner
					cammodelspine.setAdapter(modedataAdapter);
		}
		else{
			ArrayAdapter<String> modedataAdapter = new ArrayAdapter<String>(
					getApplicationContext(), R.layout.simpleview, getResources()
							.getStringArray(R.array.Foscam));
					// Drop down layout style - list view with radio button
					modedataAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// attaching data adapter to spinner
					cammodelspine.setAdapter(modedataAdapter);
		}
		// The model position is applied only after the matching model adapter is set, so the index
		// refers to the right list.
		int j=Integer.parseInt(SecuRemote.cameraModel);
		cammodelspine.setSelection(j);
		setpath();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// Sets the stream path for the selected camera model
	private void setpath(){
		// Maps the selected model name to its stream path. A model that matches none of the
		// branches leaves cameraPath and forceFetch as they were. Some branches also clear
		// forceFetch, overriding the true that the type spinner may have set.
		if(cammodelspine.getSelectedItem().toString().equalsIgnoreCase("FI8910W")||
				cammodelspine.getSelectedItem().toString().equalsIgnoreCase("FI8918W")){
			SecuRemote.cameraPath="videostream.cgi";
		}
		else if(cammodelspine.getSelectedItem().toString().equalsIgnoreCase("FI9821W V2")){
			SecuRemote.cameraPath="cgi-bin/CGIStream.cgi?cmd=GetMJStream";
		}
		else if(cammodelspine.getSelectedItem().toString().equalsIgnoreCase("DCS-2132L")){
			SecuRemote.cameraPath="video1.mjpg";
			SecuRemote.forceFetch=false;
		}
		else if(cammodelspine.getSelectedItem().toString().equalsIgnoreCase("DCS-930L")||
				cammodelspine.getSelectedItem().toString().equalsIgnoreCase("DCS-942L")){
			SecuRemote.cameraPath="video/mjpg.cgi";
			SecuRemote.forceFetch=false;
		}
		else if(cammodelspine.getSelectedItem().toString().equalsIgnoreCase("DCS-933L")){
			SecuRemote.cameraPath="video.cgi";
			SecuRemote.forceFetch=false;
		}
	}
	
	/*-----------------------------------------------------------------------------
	 * 
	 * setcamtodefault -- set the camera to default when the camera is turned off or no settings are stored.         
	 *         
	 -----------------------------------------------------------------------------*/
	
	private void setcamtodefault(){
		// Type and model are "0" so that the Integer.parseInt calls in loadparameter and in the
		// type listener always get a valid position.
		SecuRemote.cameraAddress = "0.0.0.0";
		SecuRemote.cameraPort = "1000";
		SecuRemote.cameraUserName = "admin";
		SecuRemote.cameraPassword = "";
		SecuRemote.cameraPath = "";
		SecuRemote.forceFetch = false;
		SecuRemote.cameraType="0";
		SecuRemote.camerastatus="off";
		SecuRemote.cameraModel="0";
		SecuRemote.cameraMName="FI9999";
		SecuRemote.cameraTName="Foscam";
	}
	/*-----------------------------------------------------------------------------
	 * 
	 * initializeViews -- Initialize the various views         
	 *         
	 -----------------------------------------------------------------------------*/
	private void initializeViews() {
	
		validator = new TextValidator();
		Camlayout=(RelativeLayout)findViewById(R.id.setting_tab_lay_data);
		etCameraAddress = (EditText) findViewById(R.id.etCameraAddress);
		etCameraPort = (EditText) findViewById(R.id.etCameraPort);
		etCameraUserName = (EditText) findViewById(R.id.etCameraUserName);
		etCameraPassword = (EditText) findViewById(R.id.etCameraPassword);
		btnSettingsSave = (Button) findViewById(R.id.btnSaveSettings);
		btnSettingsCancel = (Button) findViewById(R.id.btnCancelSettings);
		RadioGroup CamState=(RadioGroup)findViewById(R.id.setting_tab_radio_group);
		btncamOn=(RadioButton)findViewById(R.id.camera_on);
		btncamOff=(RadioButton)findViewById(R.id.camera_off);
		// Each toggle is written to the database straight away through updatecamState, separately
		// from the Save button. The adapter is opened and closed around that single update.
		CamState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId ==  R.id.camera_on) {
					camstate = "on";
					SecuRemote.camerastatus="on";	
					Camlayout.setVisibility(View.VISIBLE);
					CamInfo c=new CamInfo();
					c.setCamstatus(camstate);
					SecuRemote.camdbAdapter.open();
					SecuRemote.camdbAdapter.updatecamState(SecuRemote.home_screen_device_name, c);
					SecuRemote.camdbAdapter.close();
				} else {
					Camlayout.setVisibility(View.GONE);
					camstate = "off";
					SecuRemote.camerastatus="off";
					CamInfo c=new CamInfo();
					c.setCamstatus(camstate);
					SecuRemote.camdbAdapter.open();
					SecuRemote.camdbAdapter.updatecamState(SecuRemote.home_screen_device_name, c);
					SecuRemote.camdbAdapter.close();
					// Turning the camera off also resets every camera static to its default,
					// although the text fields keep what they show.
					setcamtodefault();
				}
			}
		});
		btnSettingsCancel.setOnClickListener(this);
		btnSettingsSave.setOnClickListener(this);
		
		// Bind the Spinner with the respective UI
		camspine = (Spinner) findViewById(R.id.setting_tab_image_camera_option);
		// Spinner Drop down elements
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.simpleview, getResources()
						.getStringArray(R.array.camname_array));
		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		camspine.setAdapter(dataAdapter);
		
		cammodelspine = (Spinner) findViewById(R.id.setting_tab_image_camera_Model);
		cammodelspine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				setpath();
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// Selecting a type replaces the model adapter and then selects a model in it.
		camspine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
			// forceFetch is set by type here; setpath may then clear it for specific models.
			if(camspine.getSelectedItem().toString().equalsIgnoreCase("Dlink")){
					SecuRemote.forceFetch=true;
					ArrayAdapter<String> modedataAdapter = new ArrayAdapter<String>(
							getApplicationContext(), R.layout.simpleview, getResources()
									.getStringArray(R.array.Dlink));
							// Drop down layout style - list view with radio button
							modedataAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							// attaching data adapter to spinner
							cammodelspine.setAdapter(modedataAdapter);
				}
				else{
					SecuRemote.forceFetch=false;
					ArrayAdapter<String> modedataAdapter = new ArrayAdapter<String>(
							getApplicationContext(), R.layout.simpleview, getResources()
									.getStringArray(R.array.Foscam));
							// Drop down layout style - list view with radio button
							modedataAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							// attaching data adapter to spinner
							cammodelspine.setAdapter(modedataAdapter);
					
				}
			// The first run restores the model position held in SecuRemote.cameraModel. Resetting
			// that value to "0" makes every later type change start at the first model.
			int j=Integer.parseInt(SecuRemote.cameraModel);
			cammodelspine.setSelection(j);
			SecuRemote.cameraModel="0";
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return false;
	}

	/*
	 * Click event handler for Settings Tab components
	 * @param v, Application screen view
	 * Validates the values from Settings components and saves them in Data base
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* If the User clicks the 'Save Settings', UI values are validated and saved in Data base */
		
		case R.id.btnSaveSettings:
			validate = true;
			StringBuilder errorBuilder = new StringBuilder();
			
			// The port must be one to five digits and at most 65535. "8080" passes. "70000"
			// matches the digit pattern but fails the range test. "80a" fails the pattern, and the
			// short-circuit stops before parseLong, so parseLong never sees non-digits.
			if (etCameraPort.getText().toString().trim().length() <= 0
					|| !etCameraPort.getText().toString().trim().matches("\\d{1,5}")
					|| Long.parseLong(etCameraPort.getText().toString().trim()) < 0
					|| Long.parseLong(etCameraPort.getText().toString().trim()) > 65535) {
				errorBuilder.append(getResources().getString(R.string.cameraPortValidator) + "\n");
				validate = false;
			}
			// Only when both the IP check and the URL check fail is an error added.
			if (!validator.validateIp(etCameraAddress.getText().toString().trim())
					&& !validator.validateURL(etCameraAddress.getText().toString().trim())) {
				errorBuilder.append(getResources().getString(R.string.cameraAddressValidator) + "\n");
				validate = false;
			} else {
				etCameraAddress.setError(null);
			}
			// An empty user name is rejected here; the password field is not checked and may be
			// empty.
			if (etCameraUserName.getText().toString().equals("")) {
				errorBuilder.append(getResources().getString(R.string.cameraUserNameValidator) + "\n");
				validate = false;
			} else {
				etCameraUserName.setError(null);
			}
			if(validate) {
				// setpath runs again so that the stored path matches the model selected at the
				// moment of saving.
				setpath();
				CamInfo c = new CamInfo();
				c.setCameraAddress(etCameraAddress.getText().toString());
				c.setCameraPort(etCameraPort.getText().toString());
				c.setCameraPath(SecuRemote.cameraPath);
				c.setCameraUserName(etCameraUserName.getText().toString());
				c.setCameraPassword(etCameraPassword.getText().toString());
				// A path containing "jpeg", "image" or "Image" sets forceFetch to true, whatever
				// the type and model set before.
				if(SecuRemote.cameraPath.contains("jpeg")||SecuRemote.cameraPath.contains("image")||SecuRemote.cameraPath.contains("Image")){
					 SecuRemote.forceFetch=true;
				}
				c.setForceFetch(SecuRemote.forceFetch);
				// Type and model are saved both as positions, which loadparameter reselects, and
				// as trimmed display names.
				c.setCamType(String.valueOf(camspine.getSelectedItemPosition()));
				c.setCamstatus(String.valueOf(camstate));
				c.setCamModel(String.valueOf(cammodelspine.getSelectedItemPosition()));
				c.setCamModelName(cammodelspine.getSelectedItem().toString().trim());
				c.setCamTypeName(camspine.getSelectedItem().toString().trim());
				SecuRemote.camdbAdapter.open();
				// Insert the properties in Data Base
				SecuRemote.camdbAdapter.insertCamSetting(c,SecuRemote.home_screen_device_name);
			    SecuRemote.camdbAdapter.close();
			    
			    Toast.makeText(this, "Settings saved", Toast.LENGTH_LONG).show();
				// Both Save and Cancel report RESULT_OK, so the caller cannot tell from the result
				// whether anything was written.
				this.setResult(RESULT_OK);
				this.finish();
			}
			else {
				// Messages from every failed check are joined one per line into a single toast, so
				// the user sees all problems at once.
				Toast.makeText(this, errorBuilder.toString(), Toast.LENGTH_LONG).show();
			}
			validate = true;
			
			break;
		case R.id.btnCancelSettings:
			this.setResult(RESULT_OK);
			this.finish();
			break;
		}
	}
}
