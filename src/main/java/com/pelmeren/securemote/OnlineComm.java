package com.pelmeren.securemote;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelmeren.securemote.common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances hold only the Context and a dialog field; nearly all state used by the methods is
 * static, so it is shared by every instance and by callers on any thread.
 */
public class OnlineComm 
{

	/**
	 * Last user-facing error text; the request methods write it on failure paths and never clear
	 * it on success, so it can still hold text from an earlier failed call.
	 */
	static String error_msg = "";
	static String TAG = SecuRemote.TAG;
	/**
	 * Shared online flag, copied from SecuRemote.online_active by each new instance and rewritten
	 * by isOnlineActive; several methods start their own result from it.
	 */
	public static Boolean is_online = false;
	/**
	 * Value sent as AppVersion in every envelope; it starts as the raw version and the constructor
	 * replaces it with the trimmed form.
	 */
	static String modified_version = SecuRemote.myVersion;
	ProgressDialog progressDialog = null;
	Context mContext;
	static String protcol_version = SecuRemote.protocol;
	/**
	 * Static adapter used by both static and instance methods; each constructor call replaces it
	 * with one bound to the newest Context.
	 */
	static DeviceDBAdapter deviceAdapter=null;


	/**
	 * Refreshes the shared statics from SecuRemote each time an instance is created, so later
	 * static calls see the latest online flag, adapter and version.
	 */
	public OnlineComm(Context c)
	{
		mContext = c;
		is_online = SecuRemote.online_active;
		deviceAdapter = new DeviceDBAdapter(mContext);
		// Strips one trailing ASCII letter from the app version: "1.2.3b" becomes "1.2.3", "1.2.3"
		// stays as it is, and "1.2ab" becomes "1.2a", because the pattern anchors a single letter
		// at the end.
		modified_version=SecuRemote.myVersion.replaceAll("[A-Za-z]$", "");
		// Logs only when the strip actually changed the string, so an unsuffixed version produces
		// no log line.
		if(!modified_version.equals(SecuRemote.myVersion))
			SecuRemote.LOG("Using modified version: "+modified_version+" instead of "+SecuRemote.myVersion+" for online server communication.");
	}

	// hides the security token, BT pin and received keys in text that is written to the log
	private static String hideSecrets(String text)
	{
		// A null input returns null, which string concatenation in the log calls then prints as
		// the word null.
		if(text == null)
			return null;
		// The first pattern masks only double-quoted values, so SecurityToken="abc" becomes
		// SecurityToken="***"; the second keeps the Key element's attributes through the $1 group,
		// so <Key ExpiresMins="5">xyz</Key> becomes <Key ExpiresMins="5">***</Key>. PhoneNumber
		// and other attributes are left as they are.
		return text.replaceAll("(SecurityToken|BTPin)=\"[^\"]*\"", "$1=\"***\"").replaceAll("<Key([^>]*)>[^<]*</Key>", "<Key$1>***</Key>");
	}

	// escapes a value for use inside an XML attribute
	private static String escapeXml(Object value)
	{
		// A null value returns null, and concatenating that into an attribute writes the four
		// letters null into the XML.
		if(value == null)
			return null;
		String s = value.toString();
		StringBuilder sb = new StringBuilder(s.length());
		// Replaces each of the five XML special characters with its entity and copies every other
		// character unchanged, so a&"b becomes a&amp;&quot;b.
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Sends an AccountInformation QueryRequest and returns whether the server answered Succeeded,
	 * updating is_online, the gateway-paired preference and the location-query flag along the way;
	 * every path through the body assigns rc before it is returned.
	 */
	public Boolean isOnlineActive()
	{
		Boolean rc = is_online;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try
		{
			HttpParams p = httpclient.getParams();
			// This check allows 15 seconds for both connecting and reading, longer than the 6
			// seconds most other requests here use.
			int timeout_millis=15000;
			HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
			HttpConnectionParams.setSoTimeout(p, timeout_millis);
			// The serial defaults to the home-screen device but switches to
			// LocationService.current_device when a location-triggered check is in progress, so
			// the reply concerns whichever device the location service is handling.
			String phone = SecuRemote.phone_num_online;
			String dev = SecuRemote.home_screen_device_name;
			if(LocationService.isOnline_Active)
				dev = LocationService.current_device;

			StringBuffer postString = new StringBuffer();
			postString.append("<?xml version=\"1.0\"?>");

			postString.append("<Messages>");
			postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"QueryRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +dev +"\" Protocol=\""+protcol_version+"\">");
			postString.append("<QueryRequest SecurityToken=\""+SecuRemote.secure_key_base64+"\" Type=\"AccountInformation\" />");
			postString.append("</Message>");
			postString.append("</Messages>");   
			// Logged through hideSecrets so the security token does not appear in the log.
			SecuRemote.LOG("isOnline: " +hideSecrets(postString.toString()));
			String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
			String targetDomain = "www.doorlink.example";
			String xmlContentToSend = postString.toString();
			DefaultHttpClient httpClient = httpclient;
			// The host is given separately with port 443 and scheme https, and execute(targetHost,
			// httpPost) combines it with the request to reach the server.
			HttpHost targetHost = new HttpHost(targetDomain,443,"https");

			HttpPost httpPost = new HttpPost(urlToSendRequest);
			httpPost.addHeader("Accept", "text/xml");
			httpPost.addHeader("Content-Type", "text/xml");          
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);

			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 

			// The body is read line by line and each line is followed by the platform line
			// separator, so the original line endings are not kept exactly.
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			// NUL characters are removed before the substring tests below, which only look for
			// literal attribute text.
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			// Success is a plain substring search rather than an XML parse, so the reply must
			// contain Succeeded="true" exactly, with double quotes.
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
				is_online=true;
				// Any reply that arrives resets is_acc_onlineResponseRecevied to false, while the
				// exception handlers below set it to true.
				Utils.is_acc_onlineResponseRecevied=false;
				SecuRemote.query_location_flag=false;

				// With a paired gateway, a location-triggered check only clears
				// LocationService.isOnline_Active; otherwise the home device is marked paired and
				// persisted under the key "gateway_paired" plus the device name.
				if(result.contains("PairedGateway=\"Y\""))
				{
					if(LocationService.isOnline_Active){
						LocationService.isOnline_Active=false;	
					}else{
						SecuRemote.LOG("gateway paired : online com"+SecuRemote.gateway_paired);
						SecuRemote.gateway_paired=true;
						SecuRemote.savePreference("gateway_paired"+SecuRemote.home_screen_device_name, "true",mContext);
					}
					// query_location_flag ends up true only when no proximity entry exists yet for
					// the home device.
					if(!LocationDBAdapter.isProximityAdded(SecuRemote.home_screen_device_name))
						SecuRemote.query_location_flag=true;
					else
						SecuRemote.query_location_flag=false;
				}
				else if(LocationService.isOnline_Active)
				{
					// A location-triggered check on an unpaired gateway returns false even though
					// is_online was already set to true above.
					rc = false;
					LocationService.isOnline_Active=false;	

				}
				else
				{
					// For an ordinary check on an unpaired gateway the result stays true, and only
					// the paired flag and its preference are set to false.
					SecuRemote.gateway_paired=false;
					SecuRemote.savePreference("gateway_paired"+SecuRemote.home_screen_device_name, "false",mContext);
					is_online = rc;
				}
			}
			else
			{
				// A reply without Succeeded="true" makes the result false; for an ordinary check
				// the paired flag is also cleared in the preference and, when the location adapter
				// exists, in its table.
				rc = false;
				is_online=rc;
				Utils.is_acc_onlineResponseRecevied = false;
				if(LocationService.isOnline_Active)
				{
					LocationService.isOnline_Active = false;
				}
				else
				{
					// If updating the location adapter throws, the catch still leaves both
					// is_online and the result false.
					try{
						SecuRemote.gateway_paired=false;
						SecuRemote.savePreference("gateway_paired"+SecuRemote.home_screen_device_name, "false",mContext);
						if(LocationService.locationAdapter!=null)
						{
							LocationService.locationAdapter.open();
							LocationService.locationAdapter.setGWPaired(SecuRemote.home_screen_device_name,"false");
							LocationService.locationAdapter.close();
						}
						is_online = rc;
					}catch(Exception e){			
						is_online = false;
						rc = false;
					}	
				}				    	

			}
		} 
		catch (ConnectTimeoutException ex) 
		{
			// A connect timeout and any other exception are handled alike: offline, the
			// location-triggered mode cleared, and is_acc_onlineResponseRecevied set to true.
			rc = false;
			is_online=rc;
			LocationService.isOnline_Active=false;
			Utils.is_acc_onlineResponseRecevied = true;
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		catch (Exception ex) 
		{
			rc = false;
			is_online=rc;
			LocationService.isOnline_Active=false;
			Utils.is_acc_onlineResponseRecevied = true;
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			// Each call creates its own client, so shutting down its connection manager in finally
			// releases the connection whatever path was taken.
			httpclient.getConnectionManager().shutdown();
		}
		return rc;
	}


	/**
	 * Sends an AuthRequest with the current operation type and the stored BT pin, then on success
	 * either stores the returned key and its lifetime or records a gateway instruction for later
	 * polling; it returns false on any server or connection failure and sets error_msg for it.
	 */
	public static Boolean authenticate(String dev)
	{
		Boolean rc = false;
		DeviceInfo di = null;
		// The pin lookup is wrapped so that any failure, including deviceAdapter still being null
		// before an instance exists, leaves di null and the fallback pin in use.
		try{
			di = deviceAdapter.get_BT_pin(SecuRemote.home_screen_device_mac);
		}catch(Exception e){

		}
		// Fallback literal used as the pin when no stored record is found for the home-screen
		// device.
		String _btpin="1234";
		if(di!=null){
			_btpin = di.getBtPin();
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		// Six-second connect and read timeouts apply to this request.
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;

		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		// Only the dev argument is passed through escapeXml here; the phone number, version and
		// protocol are inserted as they are.
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"AuthRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(dev)+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<AuthRequest SecurityToken=\""+SecuRemote.secure_key_base64+"\" OperationType=\""+SecuRemote.gat_optype+"\" BTPin=\""+_btpin+"\"/>");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG("isOnline: " +hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			// The server address and port come from targetHost, while httpPost supplies the path,
			// headers and XML body.
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + hideSecrets(result));
			// Success is tested by substring; the three success branches below are chosen by
			// operation type and gateway pairing.
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
				// For the in-range operation type the key text and its ExpiresMins value are
				// stored on SecuRemote; each stays at its helper's default ("" and 0) if the reply
				// lacks them.
				if(SecuRemote.gat_optype==SecuRemote.gat_inBTrange)
				{
					SecuRemote.online_key = getKey(result);
					SecuRemote.online_key_mins = getKeyExpireMins(result);
				}
				else if(SecuRemote.gateway_paired)
				{
					// For a paired gateway the reply's serial, InstructionId and OperationType are
					// stored as a pending instruction; any exception inside this block is
					// swallowed, leaving the result true.
					try
					{
						String GWXMLdata = result;
						String _SerialNumber=gatway_SerialNumber(GWXMLdata);
						String _id = gatway_Instrid(GWXMLdata);
						String _operationtype = gatway_type(GWXMLdata);
						// gatway_Instrid returns null only when the reply has no AuthResponse
						// element or fails to parse; an AuthResponse without InstructionId yields
						// "" and passes this check.
						if(_id!=null)
						{
							deviceAdapter.open();
							deviceAdapter.insertGW(_SerialNumber,_id,_operationtype);
							deviceAdapter.close();
							// A PendingInstructionTask is started only when at least one pending
							// row exists and SecuRemote.GW_thread is not already set, so repeated
							// calls do not start a second poller while one is marked running.
							if(DeviceDBAdapter.getcountGW()>0 && !(SecuRemote.GW_thread))
							{
								new PendingInstructionTask().execute("");
							}
						}
						else
						{
							error_msg = "Communication error with server,please try again.";
							SecuRemote.LOG(error_msg);
							rc = false;
						}
					}catch(Exception e){}
				}
				else
				{
					// Without a paired gateway, any other operation type stores the key and expiry
					// exactly as the in-range case does.
					SecuRemote.online_key = getKey(result);
					SecuRemote.online_key_mins = getKeyExpireMins(result);
				}
			}
			else
			{

				// On a server refusal the operation-in-progress flag is cleared and error_msg
				// takes the AuthResponse ErrorMessage, or a generic text when that is empty or
				// missing.
				SecuRemote.isOpt=false;
				error_msg = getAuthError(result);
				if(error_msg.equals("")){
					error_msg = "Communication error with server,please try again.";
				}
				SecuRemote.LOG(error_msg);
				rc = false;
			}
		}
		catch (HttpHostConnectException etimeeout) 
		{
			// None of these exception types is a subclass of another, so their order does not
			// matter, but the catch-all Exception must stay last; each clears isOpt, sets the
			// connectivity text and drops pending gateway operations.
			SecuRemote.isOpt=false;
			error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			etimeeout.printStackTrace();
			
			// This handler, unlike the others, prints the stack trace but does not write it to
			// SecuRemote.LOG.
			rem_pending_gw_op();
			rc = false; 
		}
		catch (SocketTimeoutException etimeeout) 
		{
			SecuRemote.isOpt=false;
			error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			rem_pending_gw_op();
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
			rc = false;
		}
		catch (UnknownHostException etimeeout) 
		{
			SecuRemote.isOpt=false;
			error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			rem_pending_gw_op();
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
			rc = false;
		}
		catch (ConnectTimeoutException extm) 
		{
			SecuRemote.isOpt=false;
			error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			rem_pending_gw_op();
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
			rc = false;
		}
		catch (Exception ex)
		{
			SecuRemote.isOpt=false;
			rem_pending_gw_op();
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
			error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			rc = false;
		}
		finally
		{
			// Releases this call's private client; httpClient and httpclient name the same object.
			httpClient.getConnectionManager().shutdown();
		}
		return rc;
	}
	/**
	 * Removes the status, open, close, unlock and lock entries from
	 * SecuRemote.gw_pending_operation, each only if present; a null map is skipped and keys for
	 * any other operations stay in the map.
	 */
	public static void rem_pending_gw_op() {
		if(SecuRemote.gw_pending_operation!=null)
		{
			if(SecuRemote.gw_pending_operation.containsKey(SecuRemote.gat_status))
			{
				SecuRemote.gw_pending_operation.remove(SecuRemote.gat_status);
			}
		}
		if(SecuRemote.gw_pending_operation!=null)
		{
			if(SecuRemote.gw_pending_operation.containsKey(SecuRemote.gat_open))
			{
				SecuRemote.gw_pending_operation.remove(SecuRemote.gat_open);
			}
		}
		if(SecuRemote.gw_pending_operation!=null)
		{
			if(SecuRemote.gw_pending_operation.containsKey(SecuRemote.gat_close))
			{
				SecuRemote.gw_pending_operation.remove(SecuRemote.gat_close);
			}
		}
		if(SecuRemote.gw_pending_operation!=null)
		{
			if(SecuRemote.gw_pending_operation.containsKey(SecuRemote.gat_unlock))
			{
				SecuRemote.gw_pending_operation.remove(SecuRemote.gat_unlock);
			}
		}
		if(SecuRemote.gw_pending_operation!=null)
		{
			if(SecuRemote.gw_pending_operation.containsKey(SecuRemote.gat_lock))
			{
				SecuRemote.gw_pending_operation.remove(SecuRemote.gat_lock);
			}
		}
	}			

	/**
	 * Parses the whole reply and returns DeviceSerialNumber from the last Message element; the
	 * result is "" when no Message exists, the attribute is missing, or parsing fails.
	 */
	private static String gatway_SerialNumber(String gwxmLdata)
	{

		String SerialNumber="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( gwxmLdata ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("Message");
			// The loop overwrites on each pass, so when several elements match, the last one wins;
			// the other helpers below use the same rule.
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				SerialNumber = element.getAttribute("DeviceSerialNumber");

			}
		}
		catch (Exception e) {
		}	

		return SerialNumber;
	}
	/**
	 * Returns InstructionId from the last AuthResponse; null when no such element exists or
	 * parsing fails, but "" when the element exists without the attribute, because DOM
	 * getAttribute returns an empty string for a missing attribute.
	 */
	private static String gatway_Instrid(String gwxmLdata)
	{

		String key = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( gwxmLdata ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("AuthResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				key = element.getAttribute("InstructionId");

			}
		}
		catch (Exception e) {
		}	

		return key;
	}
	/**
	 * Returns OperationType from the last AuthResponse element, or "" when absent or when parsing
	 * fails.
	 */
	private static String gatway_type(String gwxmLdata)
	{

		String optype = "";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( gwxmLdata ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("AuthResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				optype = element.getAttribute("OperationType");

			}
		}
		catch (Exception e) {
		}	

		return optype;
	}
	static int count_operation=0;
	/**
	 * Reset to 0 by gateway_status after a successful status read.
	 */
	static int count_status = 0;
	/**
	 * Instruction id handled by the most recent terminal branch of isOnlinependingReq; it is
	 * static, so a later call overwrites it.
	 */
	static String GW_id_="";
	/**
	 * Cleared by every branch of the status poll in isOnlinependingReq below.
	 */
	static boolean isQueryPerform = false;
	/**
	 * Sends an InstructionStatusRequest for the given instruction id and acts on the returned
	 * Status: it may chain to gateway_status, drop the instruction from the hash and database,
	 * post a delayed message to the UI handler, or record a region-monitoring notification.
	 */
	public Boolean isOnlinependingReq(final Object key)
	{
		Boolean rc = is_online;
		String phone = SecuRemote.phone_num_online;
		// The serial is null unless a home-screen device is set, and region monitoring overrides
		// it with the location service's current device.
		String dev = null;
		if(SecuRemote.home_screen_device_name!=null)
		{
			dev = SecuRemote.home_screen_device_name;
		}
		if(LocationService.isRegionMonitoring)
		{
			dev = LocationService.current_device;
		}
		StringBuffer postString = new StringBuffer();

		// Unlike the other requests, this envelope has no XML declaration line.
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"InstructionStatusRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +dev +"\" Protocol=\""+protcol_version+"\">");
		postString.append("<InstructionStatusRequest SecurityToken=\""+SecuRemote.secure_key_base64+"\" Id=\""+key+"\"/>");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG("isOnline: " +hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams p = httpClient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);

		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		// The Keep-Alive header and reuse strategy apply only within this client, which is shut
		// down in finally, so no connection carries over to the next call.
		httpPost.setHeader("Connection", "Keep-Alive");
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		httpClient.setReuseStrategy(new DefaultConnectionReuseStrategy());

		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			// A missing Status attribute makes gatway_status throw NumberFormatException, which
			// reaches the catch-all below and is treated like a transport failure.
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
				// The int status is turned back into a string, so the equalsIgnoreCase tests below
				// compare values such as "1" or "2".
				String status = String.valueOf((gatway_status(result,"InstructionStatusResponse")));
				
				// This branch runs when the status is non-zero and the operation recorded for
				// SecuRemote.pendingInstid is the status operation; String.valueOf on both sides
				// turns a missing hash entry into "null", which never matches.
				if (!(Integer.parseInt(status)==0) && String.valueOf(DeviceDBAdapter.gat_instHash.get(SecuRemote.pendingInstid)).equalsIgnoreCase(String.valueOf(SecuRemote.gat_status))) 
				{
					// Status 1 on a status instruction chains straight into gateway_status for the
					// pending instruction, synchronously on this thread.
					if(status.equalsIgnoreCase("1"))
					{
						isQueryPerform = false;
						rem_pending_gw_op();
						gateway_status(SecuRemote.pendingInstid);
					}
					else if(status.equalsIgnoreCase("2")){
						// Status 2: the instruction is removed from both the hash and the
						// database, the pending ids and thread flag are cleared, and
						// FailureMessage becomes the error text.
						GW_id_=(String)key;
						DeviceDBAdapter.gat_instHash.remove(key);
						deviceAdapter.open();
						DeviceDBAdapter.removeEntry_GW(GW_id_.trim());
						deviceAdapter.close();
						rem_pending_gw_op();
						isQueryPerform = false;
						SecuRemote.pendingInstid = null;
						SecuRemote.GW_thread=false;
						error_msg = getInstError_status(result);
						SecuRemote.LOG(error_msg);
						if(!LocationService.isRegionMonitoring){
							SecuRemote.isOpt=false;
							// The error message is posted one second later and is dropped silently
							// when the wrapper has no handler.
							Handler handler = SecuRemote.conWrapper.getHandler();
							Message timeout= Message.obtain();
							timeout.what=SecuRemote.GW_INST_ERROR;
							Long delayMillis = 1000L;
							if(handler!=null)
							{
								handler.sendMessageDelayed(timeout, delayMillis);
							}
						}
						else
						{
							SecuRemote.LOG("Online error in InstructionStatusResponse, RegionMonitoring "+LocationService.isRegionMonitoring);
							// Status 10 is the value sendnotificationToUser records as a "fail:"
							// entry, together with LocationService.Online_err.
							LocationService.Online_Status = 10;
							LocationService.Online_err=getInstError_status(result);	
							// The current device is taken out of the out-of-range list so it is no
							// longer tracked as pending.
							if(LocationService.out_RangeDeviceList!=null)
							{
								if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
									LocationService.out_RangeDeviceList.remove(LocationService.current_device);
							}				
							
							try{
								// Any queued location-handler messages with what 5 are removed;
								// failures here are only logged so the notification step still
								// runs.
								if(LocationService.lochandler!=null)
								{
									if(LocationService.lochandler.hasMessages(5))
										LocationService.lochandler.removeMessages(5);
								}
							}catch(Exception e){
								SecuRemote.LOG("Error isonline pending 10"+e.getMessage());
							}
							
							try{
								sendnotificationToUser();
							}catch(Exception r)
							{
								SecuRemote.LOG("send stosss "+r.getMessage());
							}
						}
					}
					else
					{
						//No status Timer Elaspe
						SecuRemote.LOG("InstructionStatusResponse : TimeOut");
						// Any other non-zero status on a status instruction goes through the same
						// cleanup as status 2 but reports GW_SERVER_TIMEOUT, or status 10 with a
						// null error under region monitoring.
						GW_id_=(String)key;
						DeviceDBAdapter.gat_instHash.remove(key);
						deviceAdapter.open();
						DeviceDBAdapter.removeEntry_GW(GW_id_.trim());
						deviceAdapter.close();
						rem_pending_gw_op();
						isQueryPerform = false;
						SecuRemote.pendingInstid = null;
						SecuRemote.GW_thread=false;
						// Outside region monitoring only the UI handler is told, one second later.
						if(!LocationService.isRegionMonitoring){							
							SecuRemote.isOpt=false;
							Handler handler = SecuRemote.conWrapper.getHandler();
							Message timeout= Message.obtain();
							timeout.what=SecuRemote.GW_SERVER_TIMEOUT;
							Long delayMillis = 1000L;
							if(handler!=null)
							{
								handler.sendMessageDelayed(timeout, delayMillis);
							}
						}
						else
						{
							// Online_err is set to null here, so the failure entry recorded by
							// sendnotificationToUser ends with the text null.
							LocationService.Online_Status = 10;
							LocationService.Online_err=null;
							if(LocationService.out_RangeDeviceList!=null)
							{
								if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
									LocationService.out_RangeDeviceList.remove(LocationService.current_device);
							}	
							try{
								if(LocationService.lochandler!=null)
								{
									if(LocationService.lochandler.hasMessages(5))
										LocationService.lochandler.removeMessages(5);
								}
							}catch(Exception r)
							{
								SecuRemote.LOG("ERror in statuis 3 "+r.getMessage());
							}
							try{
								sendnotificationToUser();
							}catch(Exception r)
							{
								SecuRemote.LOG("error s  d"+r.getMessage());
							}
							SecuRemote.LOG("status of RegionMonitoring in retry of online pending queue "+LocationService.isRegionMonitoring);
						}
					}

				}
				else if(status.equalsIgnoreCase("1"))
				{	
					// Status 1 for a non-status operation: the operation type stored for this id
					// becomes the shown status.
					String _id=(String)key;
					// If the id is not in the hash, String.valueOf yields "null" and parseInt
					// throws NumberFormatException, which the catch-all below handles.
					int dev_status = Integer.parseInt(String.valueOf(DeviceDBAdapter.gat_instHash.get(_id.trim())));
					SecuRemote.status_online = dev_status;			
					// Values 3 and 4 are swapped and others pass through unchanged: a stored 3 is
					// shown as 4, a stored 4 as 3, and a stored 2 stays 2.
					if(dev_status ==3)
					{
						SecuRemote.status_online = 4;
					}
					else if(dev_status == 4)
					{
						SecuRemote.status_online = 3;
					}
					
					SecuRemote.gw_opt_status=SecuRemote.status_online;
					DeviceDBAdapter.gat_instHash.remove(key);
					deviceAdapter.open();
					DeviceDBAdapter.removeEntry_GW(_id.trim());
					deviceAdapter.close();
					isQueryPerform = false;
					SecuRemote.pendingInstid = null;
					SecuRemote.GW_thread=false;
					rem_pending_gw_op();
					Handler handler = SecuRemote.conWrapper.getHandler();
					Message timeout= Message.obtain();
					timeout.what=SecuRemote.GW_SHOW_STATUS;
					// A pending GW_SERVER_TIMEOUT message is cancelled before GW_SHOW_STATUS is
					// posted, so only the status message reaches the UI.
					if(handler!=null)
						handler.removeMessages(SecuRemote.GW_SERVER_TIMEOUT);
					Long delayMillis = 1000L;
					if(handler!=null)
					{
						handler.sendMessageDelayed(timeout, delayMillis);
					}
				}
				else if(status.equalsIgnoreCase("2"))
				{
					// Status 2 for a non-status operation always reports GW_INST_ERROR to the UI,
					// whether or not region monitoring is on.
					GW_id_=(String)key;
					SecuRemote.isOpt=false;
					DeviceDBAdapter.gat_instHash.remove(key);
					deviceAdapter.open();
					DeviceDBAdapter.removeEntry_GW(GW_id_.trim());
					deviceAdapter.close();
					isQueryPerform = false;
					SecuRemote.pendingInstid = null;
					SecuRemote.GW_thread=false;
					error_msg = getInstError_status(result);
					SecuRemote.LOG(error_msg);
					rem_pending_gw_op();
					Handler handler = SecuRemote.conWrapper.getHandler();
					Message timeout= Message.obtain();
					timeout.what=SecuRemote.GW_INST_ERROR;
					Long delayMillis = 1000L;
					if(handler!=null)
					{
						handler.sendMessageDelayed(timeout, delayMillis);
					}
				}
				else if(status.equalsIgnoreCase("3"))
				{
					// Status 3 is acted on only outside region monitoring: gat_optype is restored
					// from the hash before the instruction is removed, then GW_SERVER_TIMEOUT is
					// posted; under region monitoring nothing changes.
					if(!LocationService.isRegionMonitoring){
						GW_id_=(String)key;
						SecuRemote.gat_optype=Integer.parseInt(String.valueOf(DeviceDBAdapter.gat_instHash.get(GW_id_.trim())));
						SecuRemote.isOpt=false;
						DeviceDBAdapter.gat_instHash.remove(key);
						deviceAdapter.open();
						DeviceDBAdapter.removeEntry_GW(GW_id_.trim());
						deviceAdapter.close();
						SecuRemote.pendingInstid = null;
						SecuRemote.GW_thread=false;
						isQueryPerform = false;
						rem_pending_gw_op();
						Handler handler = SecuRemote.conWrapper.getHandler();
						Message timeout= Message.obtain();
						timeout.what=SecuRemote.GW_SERVER_TIMEOUT;
						Long delayMillis = 1000L;
						if(handler!=null)
						{
							handler.sendMessageDelayed(timeout, delayMillis);
						}
					}

				}
				else
				{
					// Status 0, and any status not handled above, only clears isQueryPerform; the
					// instruction stays in the hash and database so a later poll can query it
					// again.
					isQueryPerform = false;
					SecuRemote.LOG("verifyOnlineSupportGW :  "+isQueryPerform);

				}


			}
			else
			{
				// A server refusal does not remove the instruction; under region monitoring the
				// current device leaves the out-of-range list and LocationService.getStatus()
				// runs.
				rc = false;
				SecuRemote.isOpt=false;
				if(LocationService.isRegionMonitoring)
				{
					if(LocationService.out_RangeDeviceList!=null)
					{
						if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
							LocationService.out_RangeDeviceList.remove(LocationService.current_device);
					}	
					LocationService.getStatus();
				}
			}
		}
		catch (HttpHostConnectException etimeeout) 
		{
			// Each transport failure drops the instruction only if its trimmed id is still in the
			// hash, clears the pending and thread flags, and outside region monitoring posts
			// GW_INST_ERROR after two seconds.
			SecuRemote.isOpt=false;
			GW_id_=(String)key;
			// The null check on the hash keeps this handler from throwing while it cleans up.
			if(DeviceDBAdapter.gat_instHash!=null)
			{
				if(DeviceDBAdapter.gat_instHash.containsKey(GW_id_.trim())){
					DeviceDBAdapter.gat_instHash.remove(key);
					deviceAdapter.open();
					DeviceDBAdapter.removeEntry_GW(GW_id_.trim());
					deviceAdapter.close();
				}
			}						
			// ispending_inst is cleared only by these exception handlers, not by the normal status
			// branches above.
			DeviceDBAdapter.ispending_inst=false;
			SecuRemote.GW_thread=false;
			isQueryPerform =false;
			rem_pending_gw_op();
			if(!LocationService.isRegionMonitoring){							
				Handler handler = SecuRemote.conWrapper.getHandler();
				Message timeout= Message.obtain();
				timeout.what=SecuRemote.GW_INST_ERROR;
				// Transport failures wait two seconds before notifying, while the status branches
				// above wait one second.
				Long delayMillis = 2000L;
				if(handler!=null)
				{
					handler.sendMessageDelayed(timeout, delayMillis);
				}
				error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			}
			rc = false;
		}
		catch (ConnectTimeoutException etimeeout) 
		{
			// A connect timeout receives exactly the same cleanup as a refused connection.
			SecuRemote.isOpt=false;
			GW_id_=(String)key;
			if(DeviceDBAdapter.gat_instHash!=null)
			{
				if(DeviceDBAdapter.gat_instHash.containsKey(GW_id_.trim())){
					DeviceDBAdapter.gat_instHash.remove(key);
					deviceAdapter.open();
					DeviceDBAdapter.removeEntry_GW(GW_id_.trim());
					deviceAdapter.close();
				}
			}						
			DeviceDBAdapter.ispending_inst=false;
			SecuRemote.GW_thread=false;
			isQueryPerform =false;
			rem_pending_gw_op();
			if(!LocationService.isRegionMonitoring){							
				Handler handler = SecuRemote.conWrapper.getHandler();
				Message timeout= Message.obtain();
				timeout.what=SecuRemote.GW_INST_ERROR;
				Long delayMillis = 2000L;
				if(handler!=null)
				{
					handler.sendMessageDelayed(timeout, delayMillis);
				}
				error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			}
			rc = false;
		}
		catch (SocketTimeoutException etimeeout) 
		{
			// The socket-timeout handler matches the previous ones apart from printing the stack
			// trace.
			SecuRemote.isOpt=false;
			GW_id_=(String)key;
			if(DeviceDBAdapter.gat_instHash!=null)
			{
				if(DeviceDBAdapter.gat_instHash.containsKey(GW_id_.trim())){
					DeviceDBAdapter.gat_instHash.remove(key);
					deviceAdapter.open();
					DeviceDBAdapter.removeEntry_GW(GW_id_.trim());
					deviceAdapter.close();
				}
			}						
			DeviceDBAdapter.ispending_inst=false;
			SecuRemote.GW_thread=false;
			isQueryPerform =false;
			etimeeout.printStackTrace();
			rem_pending_gw_op();
			if(!LocationService.isRegionMonitoring){							
				Handler handler = SecuRemote.conWrapper.getHandler();
				Message timeout= Message.obtain();
				timeout.what=SecuRemote.GW_INST_ERROR;

				Long delayMillis = 2000L;
				if(handler!=null)
				{
					handler.sendMessageDelayed(timeout, delayMillis);
				}
				error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			}
			rc = false;
		}catch (Exception ex) 
		{
			// The catch-all also covers the NumberFormatException raised for a missing Status or
			// an unknown id, and under region monitoring it additionally refreshes the location
			// status.
			SecuRemote.isOpt=false;
			GW_id_=(String)key;
			if(DeviceDBAdapter.gat_instHash!=null)
			{
				if(DeviceDBAdapter.gat_instHash.containsKey(GW_id_.trim())){
					DeviceDBAdapter.gat_instHash.remove(key);
					deviceAdapter.open();
					// The row count returned by removeEntry_GW is only logged.
					int i =DeviceDBAdapter.removeEntry_GW(GW_id_.trim());
					SecuRemote.LOG("i "+i);
					deviceAdapter.close();
				}
			}						
			DeviceDBAdapter.ispending_inst=false;
			SecuRemote.GW_thread=false;
			isQueryPerform =false;
			ex.printStackTrace();
			if(LocationService.isRegionMonitoring)
			{		
				if(LocationService.out_RangeDeviceList!=null)
				{
					if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
						LocationService.out_RangeDeviceList.remove(LocationService.current_device);
				}
				LocationService.getStatus();
			}
			if(!LocationService.isRegionMonitoring){	
				error_msg = "Cannot communicate with Server, Please check your data connectivity.";
				Handler handler = SecuRemote.conWrapper.getHandler();
				Message timeout= Message.obtain();
				timeout.what=SecuRemote.GW_INST_ERROR;
				Long delayMillis = 2000L;
				if(handler!=null)
				{
					handler.sendMessageDelayed(timeout, delayMillis);
				}
			}
			// Here the pending operations are dropped after the UI message is posted, whereas the
			// other handlers drop them first.
			rem_pending_gw_op();
			rc = false;
		}
		finally
		{
			// Always releases the client, whichever branch or handler ran.
			httpClient.getConnectionManager().shutdown();
		}

		return rc;
	}

	/**
	 * Returns FailureMessage from the last InstructionStatusResponse element; "" when absent or
	 * when parsing fails.
	 */
	public static String getInstError_status(String xml)
	{
		String err="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("InstructionStatusResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				err= element.getAttribute("FailureMessage");

			}
		}
		catch (Exception e) {
		}	

		return err;
	}
	/**
	 * Returns the Status attribute of the last element named tagName as an int, so Status="2"
	 * gives 2.
	 */
	private static int gatway_status(String gwxmLdata,String tagName)
		{

			// If no matching element exists, or parsing fails, status stays "" and the parseInt
			// below throws NumberFormatException to the caller.
			String status="";
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try 
			{
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream( new StringReader( gwxmLdata ) );
				Document doc = docBuilder.parse( is );
				NodeList nodes = doc.getElementsByTagName(tagName);
				for(int i = 0; i < nodes.getLength();i++)
				{	
					Element element = (Element) nodes.item(i);
					status = element.getAttribute("Status");

				}
			}
			catch (Exception e) {
			}	
			return Integer.parseInt(status);
		}

	/**
	 * Sends a DeviceStatusUpdateRequest with a BT pin and, on success, stores the returned
	 * instruction id as a pending status instruction for the chosen device; it returns false on
	 * refusal or failure, or early when an operation is already running under region monitoring.
	 */
	public static Boolean gateway_status_update()
	{
		Boolean rc = is_online;
		DeviceInfo di = null;
		String _btpin="1234";
		// Both checks guard the pin lookup, so with no adapter or no home MAC the fallback pin is
		// used.
		if(deviceAdapter!=null)
		{
			if(SecuRemote.home_screen_device_mac!=null)
				if(SecuRemote.home_screen_device_mac!=null)
					di = deviceAdapter.get_BT_pin(SecuRemote.home_screen_device_mac);
		}
		if(di!=null){
			_btpin = di.getBtPin();
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		String dev = SecuRemote.home_screen_device_name;
		// Under region monitoring the pin and serial come from the location service's current
		// device rather than the home screen.
		if(LocationService.isRegionMonitoring)
		{
			// An operation already in progress stops this request immediately with false.
			if(SecuRemote.isOpt)
				return false;
			// This lookup runs before the try block, so an exception from the location adapter
			// reaches the caller instead of being handled here.
			LocationService.locationAdapter.open();
			String mac = LocationService.locationAdapter.get_mac_addr(LocationService.current_device.trim());
			LocationService.locationAdapter.close();
			
			// This pin lookup uses SecuRemote.deviceAdapter rather than this class's own adapter.
			if(SecuRemote.deviceAdapter!=null)
			{
				di = SecuRemote.deviceAdapter.get_BT_pin(mac);			
				if(di!=null)
				{
					_btpin = di.getBtPin();				
				}
				else
				{
					SecuRemote.LOG("there is problem retriving btpin in database use default.");
					_btpin="1234";
				}
			}
			else
			{
				SecuRemote.LOG("there is problem retriving btpin in database use default.");
				_btpin="1234";
			}
			dev = LocationService.current_device;
		}
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"DeviceStatusUpdateRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +dev +"\" Protocol=\""+protcol_version+"\">");
		// The BT pin and token sit on the inner element, and the logging call masks both.
		postString.append("<DeviceStatusUpdateRequest SecurityToken=\""+SecuRemote.secure_key_base64+"\" BTPin=\""+_btpin+"\"/>");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG("isOnline: " +hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			// On success the instruction id is stored even when it is "", since
			// gatway_status_Instrid defaults to an empty string.
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
				String GWXMLdata = result;
				String _id=gatway_status_Instrid(GWXMLdata);
				if(LocationService.isRegionMonitoring)
				{
					
					// Under region monitoring the row is keyed by the current device through
					// SecuRemote.deviceAdapter; otherwise it is keyed by the home-screen device
					// through this class's adapter, and in both cases the operation type recorded
					// is gat_status.
					SecuRemote.deviceAdapter.open();
					SecuRemote.deviceAdapter.insertGW_status(dev,_id,String.valueOf(SecuRemote.gat_status));
					SecuRemote.deviceAdapter.close();
				}
				else
				{
					deviceAdapter.open();
					deviceAdapter.insertGW_status(SecuRemote.home_screen_device_name,_id,String.valueOf(SecuRemote.gat_status));
					deviceAdapter.close();
				}
				// Stores the pending gateway row count taken right after the insert.
				myCount = DeviceDBAdapter.getcountGW();

			}
			else
			{
				// A refusal clears isOpt and takes the error from DeviceStatusUpdateResponse's
				// ErrorMessage, which may be "".
				rc = false;
				SecuRemote.isOpt=false;
				if(LocationService.isRegionMonitoring)
				{
					if(LocationService.out_RangeDeviceList!=null)
					{
						if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
							LocationService.out_RangeDeviceList.remove(LocationService.current_device);
					}	
					LocationService.getStatus();
				}
				error_msg = getAuthError_status(result);
				SecuRemote.LOG(error_msg);
			}
		}
		catch (SocketTimeoutException etimeeout) 
		{
			// Timeouts set the connectivity text and refresh the location state but, unlike the
			// catch-all, leave pending gateway operations in place.
			rc = false;
			SecuRemote.isOpt=false;
			error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			if(LocationService.isRegionMonitoring)
			{
				if(LocationService.out_RangeDeviceList!=null)
				{
					if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
						LocationService.out_RangeDeviceList.remove(LocationService.current_device);
				}	
				LocationService.getStatus();
			}
		}
		catch (ConnectTimeoutException etimeeout) 
		{
			rc = false;
			SecuRemote.isOpt=false;
			error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			if(LocationService.isRegionMonitoring)
			{
				if(LocationService.out_RangeDeviceList!=null)
				{
					if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
						LocationService.out_RangeDeviceList.remove(LocationService.current_device);
				}	
				LocationService.getStatus();
			}
		}
		catch (Exception ex)
		{
			rc = false;
			SecuRemote.isOpt=false;
			ex.printStackTrace();
			error_msg = "Cannot communicate with Server, Please check your data connectivity.";
			if(LocationService.isRegionMonitoring)
			{
				if(LocationService.out_RangeDeviceList!=null)
				{
					if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
						LocationService.out_RangeDeviceList.remove(LocationService.current_device);
				}	
				LocationService.getStatus();
			}
			// Only an unexpected exception also drops pending gateway operations.
			rem_pending_gw_op();
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}

		return rc;
	}
	/**
	 * Returns InstructionId from the last DeviceStatusUpdateResponse, or "" when absent or when
	 * parsing fails.
	 */
	private static String gatway_status_Instrid(String gwxmLdata)
	{

		String key = "";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( gwxmLdata ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("DeviceStatusUpdateResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				key = element.getAttribute("InstructionId");

			}
		}
		catch (Exception e) {
		}	

		return key;
	}

	/**
	 * Pending gateway row count taken after the last successful status-update insert.
	 */
	static int myCount = 0;
	/**
	 * Requests the current device status and then, in a second step, reads that reply: success
	 * removes the instruction and reports the state to the UI or to the location service, and
	 * failure refreshes the location status.
	 */
	public static void gateway_status(final Object key)
	{
		Boolean rc = is_online;
		// The flag is cleared at the start of every call and is not set again anywhere in this
		// method.
		SecuRemote.isGatewayStatus = false;
		// result starts empty, so if the exchange fails, the second step sees no Succeeded text
		// and takes its failure branch.
		String result ="";
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		// The return value of getname_GW is not used; the serial is then read from
		// SecuRemote.gw_device_serial.
		DeviceDBAdapter.getname_GW(key);

		String dev = SecuRemote.gw_device_serial;
		// Under region monitoring the location service's current device replaces that serial.
		if(LocationService.isRegionMonitoring)
		{
			dev = LocationService.current_device;
		}
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"DeviceStatusRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +dev +"\" Protocol=\""+protcol_version+"\">");
		postString.append("<DeviceStatus SecurityToken=\""+SecuRemote.secure_key_base64+"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG("isOnline: " +hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			// The exchange only stores the reply; all interpretation happens in the separate try
			// block below.
			result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
		} 
		catch (SocketTimeoutException etimeeout) 
		{		
			// Timeout handlers reset the flags and refresh the location state; because result
			// stays "", the failure branch below then runs too, so LocationService.getStatus() can
			// be called twice.
			SecuRemote.isOpt=false;
		
			DeviceDBAdapter.ispending_inst=false;
			SecuRemote.GW_thread=false;
			
			if(LocationService.isRegionMonitoring)
			{
				if(LocationService.out_RangeDeviceList!=null)
				{
					if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
						LocationService.out_RangeDeviceList.remove(LocationService.current_device);
				}	
				LocationService.getStatus();
			}
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{	
			SecuRemote.isOpt=false;
			DeviceDBAdapter.ispending_inst=false;
			SecuRemote.GW_thread=false;
			if(LocationService.isRegionMonitoring)
			{
				if(LocationService.out_RangeDeviceList!=null)
				{
					if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
						LocationService.out_RangeDeviceList.remove(LocationService.current_device);
				}	
				LocationService.getStatus();
			}
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (Exception e) {
			// Any other exchange error is only logged, with flags left unchanged, before the reply
			// is still examined below.
			SecuRemote.LOG("Exception in isOnlinepending: xml " + e.getMessage());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		try {
			
			// If the reply lacks Status, gatway_status throws and the catch at the end of the
			// method resets the flags.
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
				String status = (String.valueOf((gatway_status(result,"DeviceStatusResponse"))));
				// The status is tested by digit containment, so 0 gives "0" and takes the failure
				// path, while a value such as 12 would contain "1" and count as a valid status.
				if(!status.contains("1") && !status.contains("2") && !status.contains("3") && !status.contains("4"))
				{
					SecuRemote.LOG("Get status = 0");
					// Status 0: the instruction is removed and GW_FAILED_STATUS is posted after
					// one second.
					String _id=(String)key;
					DeviceDBAdapter.gat_instHash.remove(key);
					deviceAdapter.open();
					DeviceDBAdapter.removeEntry_GW(_id.trim());
					deviceAdapter.close();
					Handler handler = SecuRemote.conWrapper.getHandler();
					Message timeout= Message.obtain();
					timeout.what=SecuRemote.GW_FAILED_STATUS;
					// removeMessages sits in its own try because the handler may be null; the null
					// check below then skips the send.
					try{
						handler.removeMessages(SecuRemote.GW_SERVER_TIMEOUT);
					}catch(Exception e)
					{
						SecuRemote.LOG("Exception");
					}
					Long delayMillis = 1000L;
					if(handler!=null)
					{
						handler.sendMessageDelayed(timeout, delayMillis);
					}
					SecuRemote.GW_thread=false;
					SecuRemote.pendingInstid=null;
				}
				else
				{
					// A valid status always removes the instruction and becomes
					// SecuRemote.status_online before it is reported.
					String _id=(String)key;
					DeviceDBAdapter.gat_instHash.remove(key);
					deviceAdapter.open();
					DeviceDBAdapter.removeEntry_GW(_id.trim());
					deviceAdapter.close();
					count_status=0;
					SecuRemote.status_online = Integer.parseInt(status);
					if(LocationService.isRegionMonitoring)
					{

						// Under region monitoring, status 1 or 4 is recorded as
						// LocationService.Online_Status and a success entry is queued through
						// sendnotificationToUser.
						if(status.contains("1")|| status.contains("4")){
							SecuRemote.LOG("device status response : LocationService.isRegionMonitoring :"+status+" :"+LocationService.isRegionMonitoring);
							LocationService.Online_Status = SecuRemote.status_online;
							if(LocationService.out_RangeDeviceList!=null)
							{
								if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
									LocationService.out_RangeDeviceList.remove(LocationService.current_device);
							}	
							// Queued location-handler messages with what 5 are removed; a failure
							// here is logged and does not stop the notification.
							try{
								if(LocationService.lochandler!=null)
								{
									if(LocationService.lochandler.hasMessages(5))
										LocationService.lochandler.removeMessages(5);
								}
							}catch(Exception e)
							{
								SecuRemote.LOG("status 2 errr"+e.getMessage());
							}
							try{
								sendnotificationToUser();
							}catch(Exception e)
							{
								e.printStackTrace();
								SecuRemote.LOG("sendnoti 3 errr"+e.getMessage());
							}
							SecuRemote.GW_thread=false;
							SecuRemote.pendingInstid=null;
						}
						else
						{
							SecuRemote.LOG("device status response : LocationService.isRegionMonitoring :"+status+" :"+LocationService.isRegionMonitoring);
							// Any other status under region monitoring marks the device notified
							// without queueing an entry and refreshes the location status.
							try{
								SecuRemote.LOG("your device is already closed so making notified true "+LocationService.current_device);
								LocationService.locationAdapter.open();
								LocationService.locationAdapter.setNotified(LocationService.current_device,"false","true");
								LocationService.locationAdapter.close();
								if(LocationService.out_RangeDeviceList!=null)
								{
									if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
										LocationService.out_RangeDeviceList.remove(LocationService.current_device);
								}	
								LocationService.getStatus();
								
							}catch(Exception e){
								SecuRemote.LOG("exception in gateway status in location monitoring"+e.getMessage());
							}
							
						}
					}
					else
					{
						// Outside region monitoring, GW_SHOW_STATUS is posted after one second and
						// a pending GW_SERVER_TIMEOUT is cancelled first.
						Handler handler = SecuRemote.conWrapper.getHandler();
						Message timeout= Message.obtain();
						timeout.what=SecuRemote.GW_SHOW_STATUS;
						try{
							handler.removeMessages(SecuRemote.GW_SERVER_TIMEOUT);
						}catch(Exception e){SecuRemote.LOG("Exception");}
						Long delayMillis = 1000L;
						if(handler!=null)
						{
							handler.sendMessageDelayed(timeout, delayMillis);
						}
						SecuRemote.GW_thread=false;
						SecuRemote.pendingInstid=null;
					}
				}
			}
			else
			{
				// A refusal or an empty result clears isOpt and, under region monitoring, drops
				// the device from the out-of-range list and refreshes the location status.
				rc = false;
				SecuRemote.isOpt=false;
				if(LocationService.isRegionMonitoring)
				{
					if(LocationService.out_RangeDeviceList!=null)
					{
						if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device)){
							
							LocationService.out_RangeDeviceList.remove(LocationService.current_device);
						}
					}	
					LocationService.getStatus();
				}
			}
		}
		catch (Exception ex)
		{
			// Catches errors from the reply step, such as a missing Status, and resets the same
			// flags as the transport handlers.
			SecuRemote.isOpt=false;
			DeviceDBAdapter.ispending_inst=false;
			SecuRemote.GW_thread=false;
			if(LocationService.isRegionMonitoring)
			{
				if(LocationService.out_RangeDeviceList!=null)
				{
					if(LocationService.out_RangeDeviceList.containsKey(LocationService.current_device))
						LocationService.out_RangeDeviceList.remove(LocationService.current_device);
				}	
				LocationService.getStatus();
			}
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}

	}
	/**
	 * Queues one entry in LocationService.pendingNotified under region monitoring, keyed by the
	 * running counter num, and then refreshes the location status; outside region monitoring it
	 * does nothing.
	 */
	public static void sendnotificationToUser()
	{
		if(!LocationService.isRegionMonitoring )
		{
			return;
		}

		// The notification map is created lazily on first use.
		if(LocationService.pendingNotified==null)
		{
			LocationService.pendingNotified=new Hashtable<String,String>();
		}
		// Status 1 or 4 takes the success path; any other status adds an entry only when it is 10,
		// and every other value adds nothing.
		if(LocationService.Online_Status != 4 &&LocationService.Online_Status != 1)
		{
			if(LocationService.Online_Status ==10)
			{
				SecuRemote.LOG("online user to  3"+LocationService.isRegionMonitoring);
				String Alias =null;
				// The device alias is preferred and the serial is used when no alias exists.
				Alias = SecuRemote.deviceAdapter.getAliasbyDev(LocationService.current_device);
				if(Alias == null)
					Alias =LocationService.current_device;
				SecuRemote.LOG("Online error 10 ->fail:"+Alias+":"+LocationService.current_device+":"+LocationService.Online_err);
				SecuRemote.LOG("Online error 10 ->"+LocationService.num);
				// The entry is "fail:" followed by alias, device and error joined with colons;
				// with num 3, alias Front, device D1 and error Busy, key "3" maps to
				// "fail:Front:D1:Busy", and a null error ends in ":null".
				LocationService.pendingNotified.put(String.valueOf(LocationService.num),"fail:"+Alias+":"+LocationService.current_device+":"+LocationService.Online_err);
				// Resetting the status to 0 and the error to null means a second call does not
				// queue the same failure twice.
				LocationService.Online_Status = 0;
				LocationService.Online_err=null;
				LocationService.num++;
				// Marking the device notified in the location table runs after the entry is
				// queued, and a database error here is only logged.
				try{
					LocationService.locationAdapter.open();
					LocationService.locationAdapter.setNotified(LocationService.current_device,"false","true");
					LocationService.locationAdapter.close();
				}catch(Exception e){
					SecuRemote.LOG("error in closing data base in error notification "+e.getMessage());
				}

			}
		}
		else
		{
			// The success path leaves Online_Status unchanged, so calling again queues another
			// success entry.
			SecuRemote.LOG("sendnotificationToUser  1"+LocationService.isRegionMonitoring);
			String Alias =null;
			Alias = SecuRemote.deviceAdapter.getAliasbyDev(LocationService.current_device);
			if(Alias == null)
				Alias =LocationService.current_device;
			try
			{
				LocationService.locationAdapter.open();
				LocationService.locationAdapter.setNotified(LocationService.current_device,"false","true");
				LocationService.locationAdapter.close();
				SecuRemote.LOG("notify send handler  "+LocationService.isRegionMonitoring);
			}catch(Exception e){
				SecuRemote.LOG("sendnotificationToUser to  2"+LocationService.isRegionMonitoring);
				SecuRemote.LOG("error in closing data base in notification "+e.getMessage());
			}
			SecuRemote.LOG("sendnotificationToUser to  3"+LocationService.isRegionMonitoring);
			// Success entries end with the fixed text noerror in place of an error message.
			LocationService.pendingNotified.put(String.valueOf(LocationService.num),"success:"+Alias+":"+LocationService.current_device+":noerror");
			LocationService.num++;

		}
		SecuRemote.LOG("3 "+LocationService.isRegionMonitoring);
		LocationService.getStatus();

	}

	/**
	 * Sends a UserUpdateRequest of type Update for the given user id, name and phone, and returns
	 * true only on Succeeded; a refusal sets error_msg from UserUpdateResponse.
	 */
	public Boolean editUser(String phone, String username,String device,String uuid)
	{
		Boolean rc = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String myphone = SecuRemote.phone_num_online;

		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		// In the user requests the security token sits on the Message element instead of the inner
		// request element.
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"UserUpdateRequest\" PhoneNumber=\"" + myphone + "\" DeviceSerialNumber=\"" +escapeXml(device)+"\" SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<UserUpdateRequest Type=\"Update\" UserId=\""+escapeXml(uuid)+"\" Name=\""+escapeXml(username)+"\" PhoneNumber=\""+escapeXml(phone)+"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG(hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
			}
			else
			{
				// The refusal text may be "" when the reply has no UserUpdateResponse
				// ErrorMessage.
				error_msg = getUserError(result);
			}
		}
		catch (SocketTimeoutException etimeeout) 
		{
			// Timeouts set a timeout text, and other exceptions are only logged, leaving the
			// result false and error_msg unchanged.
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return rc;
	}
	/**
	 * Sends a UserUpdateRequest of type Unlink for the given user id and returns true only on
	 * Succeeded; the phone and username parameters are not placed in the message.
	 */
	public Boolean unlinkUser(String phone, String username,String device,String uuid)
	{
		Boolean rc = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String myphone = SecuRemote.phone_num_online;

		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"UserUpdateRequest\" PhoneNumber=\"" + myphone + "\" DeviceSerialNumber=\"" +escapeXml(device)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<UserUpdateRequest Type=\"Unlink\" UserId=\""+escapeXml(uuid)+"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG(hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
			}
			else
			{
				error_msg = getUserError(result);
			}
		}
		catch (HttpHostConnectException etimeeout) 
		{
			// A refused connection sets a connectivity text, while connect and socket timeouts set
			// a timeout text.
			rc = false;
			error_msg = "Connection Error:\nCheck your data connectivity";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (SocketTimeoutException etimeeout) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return rc;
	}

	/**
	 * Sends a UserUpdateRequest of type Delete for the given user id; the result and error
	 * handling match unlinkUser.
	 */
	public Boolean delUser(String uuid,String device)
	{
		Boolean rc = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String myphone = SecuRemote.phone_num_online;


		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"UserUpdateRequest\" PhoneNumber=\"" + myphone + "\" DeviceSerialNumber=\"" +escapeXml(device)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<UserUpdateRequest Type=\"Delete\" UserId=\""+escapeXml(uuid)+"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG(hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
			}
			else
			{
				error_msg = getUserError(result);
			}
		}
		catch (HttpHostConnectException etimeeout) 
		{
			rc = false;
			error_msg = "Connection Error:\nCheck your data connectivity";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (SocketTimeoutException etimeeout) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return rc;
	}
	/**
	 * Sends a UserUpdateRequest of type Add with a name and phone and returns true only on
	 * Succeeded; unlike userUpdate, it does not read back the new user's id.
	 */
	public Boolean addUser(String phone, String username,String device)
	{
		Boolean rc = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String myphone = SecuRemote.phone_num_online;




		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"UserUpdateRequest\" PhoneNumber=\"" + myphone + "\" DeviceSerialNumber=\"" +escapeXml(device)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<UserUpdateRequest Type=\"Add\" Name=\""+escapeXml(username)+"\" PhoneNumber=\""+escapeXml(phone)+"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG(hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
			}
			else
			{
				error_msg = getUserError(result);
			}
		}
		catch (HttpHostConnectException etimeeout) 
		{
			rc = false;
			error_msg = "Connection Error:\nCheck your data connectivity";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (SocketTimeoutException etimeeout) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return rc;
	}

	/**
	 * Reports one status event of the given type and result with a local timestamp and returns
	 * true only on Succeeded; refusals leave error_msg unchanged.
	 */
	public Boolean statusUpdate(final String dev, final String type, String result)
	{
		Boolean rc = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		// Two formatters joined by "T" produce yyyy-MM-ddTHH:mm:ss in the device's default time
		// zone, with no zone offset.
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
		Calendar now = Calendar.getInstance();
		Date today = now.getTime();
		String timestamp = dateFormat1.format(today)+ "T" +  dateFormat2.format(today);

		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"StatusUpdates\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(dev)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<StatusUpdates>");
		postString.append("<StatusUpdate Type=\""+escapeXml(type)+"\" Result=\""+escapeXml(result)+"\" Timestamp=\""+timestamp+"\" />");
		postString.append("</StatusUpdates>");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG(hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			// The result parameter is reused to hold the reply; this only changes the local copy,
			// never the caller's string.
			result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
			}
		}
		catch (HttpHostConnectException etimeeout) 
		{
			rc = false;
			error_msg = "Connection Error:\nCheck your data connectivity";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (SocketTimeoutException etimeeout) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return rc;
	}

	/**
	 * Sends a NotificationRequest with an email address, a name and a local timestamp, and returns
	 * true only on Succeeded; every failure is logged and leaves error_msg unchanged.
	 */
	public Boolean notification(final String dev, String name,String email)
	{
		Boolean rc = false;
		// NULs are stripped before escaping; a null name or email throws NullPointerException
		// here, before the try block, so it reaches the caller.
		name = name.replaceAll("\0", "");
		email = email.replaceAll("\0", "");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		// This request allows 15 seconds for connecting and reading.
		int timeout_millis=15000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
		Calendar now = Calendar.getInstance();
		Date today = now.getTime();
		String timestamp = dateFormat1.format(today)+ "T" +  dateFormat2.format(today);
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"NotificationRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(dev)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<NotificationRequest  EmailAddress=\""+escapeXml(email)+"\" Name=\""+escapeXml(name)+"\" Timestamp=\""+timestamp+"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG("request: "+ hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return rc;
	}

	/**
	 * Adds the user described by ui and, on success, writes the server's UserId back into ui
	 * through setUUID; this request is not logged before sending.
	 */
	public Boolean userUpdate(String devname, UserInfo ui)
	{
		Boolean rc = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"UserUpdateRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(devname)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<UserUpdateRequest Type=\"Add\" Name=\""+escapeXml(ui.getName())+"\" PhoneNumber=\""+escapeXml(ui.getPhone())+"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");   
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				rc = true;
				// getUUID returns "" if the reply has no UserId, and that empty value is still
				// stored in ui.
				final String uuid = getUUID(result);
				ui.setUUID(uuid);
				SecuRemote.LOG("online user added; uuid = " + uuid);
			}
			else
			{
				error_msg = getUserError(result);
			}
		}
		catch (HttpHostConnectException etimeeout) 
		{
			rc = false;
			error_msg = "Connection Error:\nCheck your data connectivity";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (SocketTimeoutException etimeeout) 
		{
			rc = false;
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return rc;
	}
	
	/**
	 * Fetches the user list for a device: the raw reply on success, "Error" plus a newline and the
	 * ErrorMessage on refusal, fixed texts on connection errors, and "" on other exceptions.
	 */
	public String userListing(final String dev)
	{
		String userXML = "";
	
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"QueryRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(dev)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<QueryRequest Type=\"UserListing\" />");
		postString.append("</Message>");
		postString.append("</Messages>");   
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
			SecuRemote.LOG("userlisting: " +hideSecrets(postString.toString()));
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			if(result.contains("Succeeded=\"true\"")){
				userXML = result;
			}
			else
			{
				// The message comes from QueryResponse and may be "", giving just "Error" and a
				// newline.
				userXML = "Error \n"+getUserlistingError(result);
			}
		}
		catch (HttpHostConnectException etimeeout) 
		{
			userXML = "Connection Error:\n check your data connectivity";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			userXML = "HTTP Timeout:\n cannot communicate with server";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (SocketTimeoutException etimeeout) 
		{
			userXML = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		// The request is always sent, but any result is discarded unless dev equals the
		// home-screen device name ignoring case, so "abc" and "ABC" match while a null dev returns
		// "".
		if(dev==null) {
			userXML="";
		} 
		else if(!dev.equalsIgnoreCase(SecuRemote.home_screen_device_name)) {
			userXML="";
		}
		return userXML;
	}
	
	
	/**
	 * Asks the server whether the user exists for devName and returns true only when the reply has
	 * both Succeeded="true" and UserExists="true".
	 */
	public static boolean checkUser(String devName)
	{
		// checked is only returned after an exception, so any failure to reach the server reports
		// the user as existing.
		boolean checked = true;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		// This check allows 15 seconds for connecting and reading.
		int timeout_millis=15000;
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"QueryRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(devName)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\">");
		postString.append("<QueryRequest Type=\"UserCheck\" />");
		postString.append("</Message>");
		postString.append("</Messages>");
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		SecuRemote.LOG("usercheck: " +hideSecrets(postString.toString()));
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			// The return statements inside try still run the finally block, so the client is
			// always shut down.
			if(result.contains("Succeeded=\"true\"")){
				if(result.contains("UserExists=\"true\"")){
					return true;
				}
				else{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch (ConnectTimeoutException ex) 
		{
			checked = true;
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		catch (Exception ex) 
		{
			checked = true;
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return checked;
	}
	
	/**
	 * Returns the text of the element's first child when that child is CharacterData, such as text
	 * or CDATA; a null e throws NullPointerException.
	 */
	public static String getCharacterDataFromElement(Element e)
	{
	     Node child = e.getFirstChild();
	     if( child instanceof CharacterData )
	     {
	         CharacterData cd = (CharacterData) child;
	         return cd.getData();
	     }
	     // An element with no children gives a null first child, which fails the instanceof test,
	     // so "?" is returned.
	     return "?";
	}
	
	//invite code
	public String sendInvitationCode(String devname, String uname, String email, String invitecode)
	{
		// Sends a RasInviteRequest with email, inviter name and invite code, and returns whatever
		// getCode extracts from the reply; str stays "" on any exception.
		String str="";
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=15000;
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"RasInviteRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(devname)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\"> ");
		postString.append("<RasInviteRequest EmailAddress=\""+ escapeXml(email) +"\" InviterName=\""+ escapeXml(uname)+"\" InviteCode=\""+escapeXml(invitecode)+"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			str = getCode(result);
			SecuRemote.LOG("Invite User Response: "+str);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return str;
	}
	

	/**
	 * Returns ErrorMessage from the last AuthResponse element, or "" when it is absent or parsing
	 * fails; authenticate replaces "" with a generic text.
	 */
	public static String getAuthError(String xml)
	{
		String err="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("AuthResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				err = element.getAttribute("ErrorMessage");

			}
		}
		catch (Exception e) {
		}	

		return err;
	}

	/**
	 * Returns ErrorMessage from the last DeviceStatusUpdateResponse element, or "" when it is
	 * absent or parsing fails.
	 */
	public static String getAuthError_status(String xml)
	{
		String err="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("DeviceStatusUpdateResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				err = element.getAttribute("ErrorMessage");

			}
		}
		catch (Exception e) {
		}	

		return err;
	}
	
	/**
	 * Returns ErrorMessage from the last QueryResponse element, or "" when it is absent or parsing
	 * fails.
	 */
	public static String getUserlistingError(String xml)
	{
		String err="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("QueryResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				err = element.getAttribute("ErrorMessage");
			}
		}
		catch (Exception e) 
		{
		}
		return err;
	}
	
	/**
	 * Returns ErrorMessage from the last UserUpdateResponse element, or "" when it is absent or
	 * parsing fails.
	 */
	public static String getUserError(String xml)
	{
		String err="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("UserUpdateResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				err = element.getAttribute("ErrorMessage");

			}
		}
		catch (Exception e) {
		}	

		return err;
	}

	/**
	 * Returns UserId from the last UserUpdateResponse; the variable is named err but holds the id,
	 * and the result is "" when absent.
	 */
	public static String getUUID(String xml)
	{
		String err="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("UserUpdateResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				err = element.getAttribute("UserId");

			}
		}
		catch (Exception e) {
		}	

		return err;
	}

	/**
	 * Returns the text of the last Key element; "" when there is none or the reply does not parse.
	 */
	public static String getKey(String xml) 
	{
		String key = "";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("Key");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				// A Key element with no child makes getFirstChild null, so getNodeValue throws,
				// and the catch keeps any value taken from an earlier Key.
				Node firstChild = nodes.item(i).getFirstChild();
				key = firstChild.getNodeValue();
			}
		}
		catch (Exception e) {
		}	
		return key;
	}

	/**
	 * Returns ExpiresMins of the last Key element as an Integer, so ExpiresMins="15" gives 15; it
	 * stays 0 when there is no Key.
	 */
	public static Integer getKeyExpireMins(String xml) 
	{
		Integer mins = 0;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("Key");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				// A missing or non-numeric attribute throws NumberFormatException, caught below,
				// which keeps the value from any earlier Key.
				mins = Integer.parseInt(element.getAttribute("ExpiresMins"));
			}
		}
		catch (Exception e) {
		}	
		return mins;
	}
	/**
	 * Asks the server to create an invite for uname, optionally emailing it, and returns the
	 * getCode result or an error text.
	 */
	public String getInvitationCode(String devname, String uname, String email, boolean b)
	{
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"InviteUserRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(devname)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\"> ");
		// Email delivery is requested only when b is true and the address is non-null and
		// non-empty; otherwise SendEmail="false" is sent and no address is included.
		if(b && email!=null && !email.equals("")){
			postString.append("<InviteUserRequest Name=\""+ escapeXml(uname)+"\" SendEmail=\"true\" EmailAddress=\""+ escapeXml(email) +"\" />");
		}
		else{
			postString.append("<InviteUserRequest Name=\""+ escapeXml(uname)+"\" SendEmail=\"false\" />");
		}
		postString.append("</Message>");
		postString.append("</Messages>");   
		SecuRemote.LOG(hideSecrets(postString.toString()));
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		// str is assigned in the try block and in every catch, so it is always set before the
		// return.
		String str;
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			// Success yields "true", a newline and the code; a refusal yields "false", a newline
			// and the message; a reply with no InviteUserResponse yields "".
			str = getCode(result); 
		}
		catch (HttpHostConnectException etimeeout) 
		{
			// The failure texts differ by type: a refused connection and a socket timeout return
			// their own text, while a connect timeout or any other error returns "false".
			str = "Connection Error:\nCheck your data connectivity";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			// Only the connect-timeout path also sets error_msg.
			error_msg = "HTTP Timeout:\n cannot communicate with server";
			str = "false";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (SocketTimeoutException etimeeout) 
		{
			str = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (Exception ex) 
		{
			str = "false";
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return str;
	}
	
	//getting invite code send to the user
	public String getCode(String xml)
	{
		// Scans InviteUserResponse elements: a success entry sets "true", a newline and
		// InviteCode, and later elements can override it, while the first failure entry sets
		// "false", a newline and ErrorMessage and stops the scan.
		String code="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("InviteUserResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				String res = String.valueOf(element.getAttribute("Succeeded"));
				// Any Succeeded value other than "true" or "false", including a missing attribute,
				// leaves code unchanged.
				if(res.equals("true")){
					code = "true\n" + element.getAttribute("InviteCode");
				}
				else if(res.equals("false")){
					code = String.valueOf(element.getAttribute("ErrorMessage"));
					code = "false\n"+code;
					// Breaking on the first failure means a later success element cannot replace
					// the error.
					break;
				}
			}
		}
		catch (Exception e) {
		}	
		return code;
	}
	
	/**
	 * Sends an AcceptInviteRequest with the given code for devname and returns getResponse's
	 * result or a connection error text.
	 */
	public String acceptInvitation(String code,final String devname)
	{
		String str="";
		// A null or empty code returns "" at once, without building or sending any request.
		if (code == null || code.equals(""))
			return str;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams p = httpclient.getParams();
		int timeout_millis=6000;		
		HttpConnectionParams.setConnectionTimeout(p, timeout_millis);
		HttpConnectionParams.setSoTimeout(p, timeout_millis);
		String phone = SecuRemote.phone_num_online;
		StringBuffer postString = new StringBuffer();
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<Messages>");
		postString.append("<Message AppPlatform=\"Android\" AppVersion=\""+ modified_version +"\" MessageType=\"AcceptInviteRequest\" PhoneNumber=\"" + phone + "\" DeviceSerialNumber=\"" +escapeXml(devname)+"\"  SecurityToken=\""+SecuRemote.secure_key_base64+"\" Protocol=\""+protcol_version+"\"> ");
		postString.append("<AcceptInviteRequest InviteCode=\""+ escapeXml(code) +"\" />");
		postString.append("</Message>");
		postString.append("</Messages>");
		String urlToSendRequest = "https://www.doorlink.example/MobileInterface/Communication/MessageHandler";
		String targetDomain = "www.doorlink.example";
		String xmlContentToSend = postString.toString();
		SecuRemote.LOG("result: " + hideSecrets(xmlContentToSend));
		DefaultHttpClient httpClient = httpclient;
		HttpHost targetHost = new HttpHost(targetDomain,443,"https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");
		try
		{
			StringEntity eentity = new StringEntity(xmlContentToSend,"UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);
			HttpResponse rresponse = httpClient.execute(targetHost,httpPost); 
			BufferedReader in = new BufferedReader( new InputStreamReader(rresponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line="";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = (new String(sb.toString())).replaceAll("\0", "");
			SecuRemote.LOG("result: " + result);
			// The result is "true" on acceptance, the server's error text on refusal, and "" if
			// the reply has no AcceptInviteResponse or another exception occurs.
			str = getResponse(result); 
		}
		catch (HttpHostConnectException etimeeout) 
		{
			str = "Connection Error:\nCheck your data connectivity";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (ConnectTimeoutException extm) 
		{
			str = "HTTP Timeout:\n cannot communicate with server";
			extm.printStackTrace();
			SecuRemote.LOG(extm.toString());
		}
		catch (SocketTimeoutException etimeeout) 
		{
			str = "HTTP Timeout:\n cannot communicate with server";
			etimeeout.printStackTrace();
			SecuRemote.LOG(etimeeout.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			SecuRemote.LOG(ex.toString());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return str;
	}
	
	/**
	 * Returns "true" when the last AcceptInviteResponse succeeded, or its ErrorMessage when it
	 * failed, with no "false" prefix unlike getCode; the result is "" when no element matches or
	 * parsing fails.
	 */
	public String getResponse(String xml)
	{
		String msg="";
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			Document doc = docBuilder.parse( is );
			NodeList nodes = doc.getElementsByTagName("AcceptInviteResponse");
			for(int i = 0; i < nodes.getLength();i++)
			{	
				Element element = (Element) nodes.item(i);
				String res = String.valueOf(element.getAttribute("Succeeded"));
				if(res.equals("true")){
					msg = "true";
				}
				else if(res.equals("false")){
					// An empty ErrorMessage on refusal returns "", which cannot be told apart from
					// a reply with no matching element.
					msg = String.valueOf(element.getAttribute("ErrorMessage"));
				}
			}
		}
		catch (Exception e) {
		}	
		return msg;
	}

}
