/*
 * Builds the fixed-layout byte packets that the app sends to a lock or gate controller, and keeps
 * a readable hex trace of each one. Callers first store the header values and the fields for one
 * request through the setters, then call prepareRequest with a selector constant. It allocates a
 * packet of that request's length and writes flag, length and wire type. Then addHeader fills
 * bytes 3-35, and the case writes its own payload from byte 36. Every field lives in one mutable
 * instance, so values set for one request stay until overwritten and can leak into later requests
 * that read the same field.
 */
package com.pelmeren.securemote;

/**
 * Several request kinds share fields: userName, userPhone, userAction and email are read by the
 * user, pairing and email requests, and passType by the admin and lock-settings requests. The
 * setter called last decides what goes into the packet.
 */
public class ISSRequestLib {

	
	/**
	 * The BT_REQ_OPERATION_* values only select a case in prepareRequest and never go on the wire.
	 * For example, selector 8 produces wire type 4 (BT_REQ_OPERATION) with sub-operation 3
	 * (BT_REQ_OP_MORTISE_OPEN) at byte 36.
	 */
	public static final int BT_REQ_OPERATION_MORTISE_OPEN = 8 /* 0x08 */;

	public static final int BT_REQ_OPERATION_MORTISE_CLOSE = 9;

	public static final int BT_REQ_OPERATION_GATE_OPEN = 20 /* 0x14 */;

	public static final int BT_REQ_OPERATION_GATE_CLOSE = 21 /* 0x15 */;

	public static final int BT_REQ_OPERATION_GATE_STOP = 24 /* 0x18 */;

	public static final int BT_REQ_OPERATION_ONLINE_MORTISE_OPEN = 10 /* 0x0A */;

	public static final int BT_REQ_OPERATION_ONLINE_MORTISE_CLOSE = 11 /* 0x0B */;

	public static final int BT_REQ_OPERATION_ONLINE_GATE_OPEN = 22 /* 0x16 */;

	public static final int BT_REQ_OPERATION_ONLINE_GATE_CLOSE = 23 /* 0x17 */;

	public static final int BT_REQ_QUERY = 5;

	public static final int BT_REQ_ADMIN = 3;

	public static final int BT_REQ_PAIRING = 1;

	public static final int BT_REQ_USER = 2;

	public static final int BT_REQ_USER_INFO_REQ = 27 /* 0x1b */;

	public static final int BT_REQ_VERSION = 19;

	public static final int BT_REQ_PAIRING_INIT = 26 /* 0x1a */;

	public static final int BT_REQ_LOCKSETTINGS = 18;

	public static final int BT_REQ_LED_SETTING = 25 /* 0x19 */;

	/**
	 * Selector 6 builds an online operation packet: wire type 4, sub-operation BT_REQ_OP_ONLINE
	 * (2) at byte 36, followed by the 32-byte online key.
	 */
	public static final int BT_REQ_OPERATION_ONLINE = 6;

	public static final int BT_REQ_DISCOVERY_ON = 12;

	public static final int BT_REQ_DISCOVERY_OFF = 13;

	public static final int BT_REQ_SET_BATTERY = 14;

	
	/*GURDIAN_CLASSIC*/
	public static final int BT_REQ_USER_GURDIAN_CLASSIC = 28 /* 0x1c */;

	/**
	 * Like the other selectors, 28-31 only pick a case. The wire types they produce are 2 (user),
	 * 7 (email), 5 (query) and 15 (audit trail).
	 */
	public static final int BT_REQ_EMAIL_GURDIAN_CLASSIC = 29 /* 0x1d */;

	public static final int BT_REQ_STATUS_GURDIAN_CLASSIC = 30 /* 0x1e */;

	public static final int BT_REQ_AUDIT_TRAIL_GURDIAN_CLASSIC = 31 /* 0x1f */;
	
	public static final int BT_REQ_SET_AUDIO = 15;

	public static final int BT_REQ_SET_LOCKTYPE = 16;

	public static final int BT_REQ_SET_AUTOLOCK = 17;

	public static final int BT_REQ_GET_EMAIL = 7;

	public static final int BT_REQ_OPERATION = 4;

	/**
	 * BT_REQ_OP_* values are written at byte 36 of operation packets. The discovery requests reuse
	 * the first two as the status byte: 1 for on, 2 for off.
	 */
	public static final int BT_REQ_OP_LOCAL = 1;

	public static final int BT_REQ_OP_ONLINE = 2;

	public static final int BT_REQ_OP_ONLINE_MORTISE_OPEN = 5;

	public static final int BT_REQ_OP_ONLINE_MORTISE_CLOSE = 6;

	public static final int BT_REQ_OP_MORTISE_OPEN = 3;

	public static final int BT_REQ_OP_MORTISE_CLOSE = 4;

	public static final int BT_REQ_OP_GATE_OPEN = 10;

	public static final int BT_REQ_OP_GATE_CLOSE = 11;

	public static final int BT_REQ_OP_GATE_STOP = 9;

	public static final int BT_REQ_OP_ONLINE_GATE_OPEN = 7;

	public static final int BT_REQ_OP_ONLINE_GATE_CLOSE = 8;

	//----------------
	private int myYear; 
	/**
	 * The header fields myYear through mySerial and myPhone are written into bytes 3-35 of every
	 * packet by addHeader. Each number is cast to a single byte.
	 */
	private int myMonth;
	private int myDate;
	private int myHour;
	private int myMinute;
	private String mySerial;
	private String myPhone;
	private String userName;
	private String newPass;
	private String pass;
	private int passType;
	private int userAction;
	private int userAccess;
	private int userRecNo;
	private int u_days;
	private int u_month;
	private int u_date;
	private int u_year;
	/**
	 * Sent as the single byte at offset 37 of the lock-settings packet.
	 */
	private int info;//optional info required for some requests
	private String userPhone;
	private String reqString;
	/**
	 * Starts as 16 zero bytes. setSecureKey replaces the reference, and the pairing and local
	 * operation cases read exactly 16 bytes from it, so a shorter array makes those cases throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] secure_key = new byte[16];
	/**
	 * Null until setOperationReqParams(byte[]) is called. Each online case copies 32 bytes from
	 * it, so it must be set and hold at least 32 bytes before those selectors are used.
	 */
	private byte[] online_key;
	/**
	 * Always 9 bytes. setVersion keeps the last byte zero whenever the input has 9 or more bytes.
	 */
	private byte[] version = new byte[9]; //version of the device.
	
	//notification email sent with user and email requests
	private String email;
	
	//LED indicator setting
	private int led_passwd_type;
	/**
	 * Byte 37 of the LED packet. led_info supplies bytes 38-43 and must therefore hold at least 6
	 * bytes.
	 */
	private int led_param_type;
	private byte[] led_info = new byte[6];
	
	
	//user option and access bytes for GURDIAN_CLASSIC
	private int optionbyte;
	private int accessbyte;
	
	
	public static String TAG = SecuRemote.TAG;
	
	
	/**
	 * The info array is stored by reference. Later changes to it by the caller show up in the next
	 * LED packet.
	 */
	public void setLedInfo(int passwd_type,int param_type,byte[] info){
		this.led_passwd_type = passwd_type;
		this.led_param_type = param_type;
		this.led_info = info;
	}
	
	/**
	 * Must be called before any prepareRequest call. addHeader formats myPhone through a
	 * StringBuffer constructor, which throws NullPointerException if the phone was never set.
	 */
	public void setHeaderParams(String iPhone, String iSerial, int iMonth, int iDate, int iYear, int iHour, int iMin)
	{
		myPhone = iPhone;
		mySerial = iSerial;
		myMonth = iMonth;
		myDate = iDate;
		myYear = iYear;
		// Reduces a four-digit year to its last two digits so it fits one byte. For example, 2024
		// becomes 24, while a year already given as 24 passes through unchanged.
		if ( myYear > 2000 )
		    myYear -= 2000;
		myHour = iHour;
		myMinute = iMin;
	}
	
	//call this for a pairing request
	public void setPairingReqParams(String iUserName)
	{
		userName = iUserName;
	}
	
	//call this for a local operation request
	public void setOperationReqParams()
	{
		
	}
	
	//sets the secure key used by pairing and local operation requests
	public void setSecureKey(byte[] iKey)
	{
		// Stores the caller's array itself, so the caller must not reuse or clear it before the
		// packet is built.
		secure_key = iKey;
		
	}
	
	//call this for a Online operation request
	public void setOperationReqParams(byte[] iKey)
	{
		online_key = iKey;
		
	}
	
	//set version of the device
	public void setVersion(byte[] iVersion)
	{
		// The first loop clears stale bytes from a previous version. Copying stops after index 8,
		// and index 8 is then zeroed. For example, a 12-byte input keeps bytes 0-7 plus a
		// terminating zero, and a 5-byte input leaves bytes 5-8 at zero.
		for (int i = 0; i < 9; i++)
		    version[i] = 0;
		for (int i = 0; i < iVersion.length; i++)
		{
			version[i] = iVersion[i];
			if (i >= 8 )
			{
				version[8] = 0;
				break;
			}
		}
		
	}
	
	//call this for a GURDIAN_CLASSIC user request
	public void setUserReqParams(int iAction,String iUserName, String iPhone, int inum,int naccess)
	{
		userName = iUserName;
		userPhone = iPhone;
		userAction = iAction;
		optionbyte = inum;
		accessbyte = naccess;
	}

	//call this for a user request
	public void setUserReqParams(int iAction, int iRecno, String iUserName, String iPhone, int iDays, int iAccess, int iMonth, int iDate, int iYear, String userEmail)
	{
		userName = iUserName;
		userPhone = iPhone;
		userAction = iAction;
		userAccess = iAccess;
		userRecNo = iRecno;
		u_days = iDays;
		u_month = iMonth;
		u_date = iDate;
		u_year = iYear;
		this.email = userEmail;
		
	}
	
	//call this for an admin settings request
	public void setSettingReqParams(int pType,String iOldPass, String iNewPass)
	{
		// Shares passType with setLockSettingReqParams. Whichever runs last fills byte 36 of both
		// the admin and the lock-settings packet.
		passType = pType;
		pass = iOldPass;
		newPass = iNewPass;
	}
	
	//call this for a lock settings request
	public void setLockSettingReqParams(int pType,int i)
	{
		// Only the low 8 bits of pType and i are sent.
		passType = pType;
		info = i;
	}
	
	//call this for an email settings request
	public void setEmail(int iAction,String userEmail)
	{
	    // Writes the same userAction and email fields that the user request reads. A later
	    // BT_REQ_USER packet will therefore use this action and may pick up this email.
	    userAction = iAction;
		email = userEmail;
	}
	
	/**
	 * Every case rebuilds reqString from empty before addHeader appends the header to it. An
	 * unknown type returns the one-byte array {-1} and leaves the trace from the previous call in
	 * place. Every length written into byte 1 is below 128, so the byte cast keeps it positive.
	 */
	public byte[] prepareRequest(int type){
		byte[] reqPack = {-1};
		
		switch(type){
		case BT_REQ_PAIRING : //-----
			byte uName[];
			// Layout is 36 header bytes, then the user name at 36-51 and the secure key at 52-67,
			// giving 36 + 16 + 16 = 68 bytes.
			reqPack = new byte[68]; //secure key + username
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_PAIRING; //type
			reqString += Integer.toHexString(BT_REQ_PAIRING) + " "; //type
			this.addHeader(reqPack);
			// Unlike the user requests, all 16 name bytes are copied here, so a 16-character name
			// reaches the device with no zero terminator.
			uName = getFormattedBytes(userName,16); 
			
			for (int i=0; i < 16; i++){
				reqPack[i+36] = uName[i];//userName
				reqString += Integer.toHexString(uName[i]) + " ";
			}
			for (int i=0; i < 16; i++){
				reqPack[i+52] = secure_key[i];//key
				reqString += Integer.toHexString(secure_key[i]) + " ";
			}
			reqString += " ";
			break;
		case BT_REQ_ADMIN : //---
			// 61 bytes: header, pass type at 36, old password at 37-48 and new password at 49-60.
			reqPack = new byte[61];
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_ADMIN; //type
			reqString += Integer.toHexString(BT_REQ_ADMIN) + " ";//type
			this.addHeader(reqPack);

			reqPack[36] = (byte) passType;//passtype
			reqString += Integer.toHexString(passType) + " ";//passtype
			
			byte[] oldpass = getFormattedBytes(pass,12);
			
			// The trace prints 0 for the twelfth byte because the line after the loop overwrites
			// it. This leaves each password at most 11 bytes followed by a zero.
			for (int i=0; i < 12; i++){
				reqPack[i + 37] = oldpass[i];//oldpass
				if(i==11)
					reqString += Integer.toHexString(0) + " ";
				else
					reqString += Integer.toHexString(oldpass[i]) + " ";
			}
			reqPack[48] = 0;
			byte[] np = getFormattedBytes(newPass,12);
			for (int i=0; i < 12; i++){
				reqPack[i + 49] = np[i];//newpass
				if(i==11)
					reqString += Integer.toHexString(0) + " ";
				else
					reqString += Integer.toHexString(np[i]) + " ";
			}
			reqPack[60] = 0;
			break;
		case BT_REQ_OPERATION_ONLINE: //---
			// 69 = 36 header bytes + 1 sub-operation byte + 32 online-key bytes. The online
			// mortise and gate cases below repeat this layout and differ only in the byte at 36.
			reqPack = new byte[69]; //online key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_ONLINE; 
			reqString += Integer.toHexString(BT_REQ_OP_ONLINE) + " "; 
			for (int i=0; i < 32; i++){
				reqPack[i + 37] = online_key[i];//key
				reqString += Integer.toHexString(online_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION_ONLINE_MORTISE_OPEN: //---
			reqPack = new byte[69]; //online key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_ONLINE_MORTISE_OPEN; 
			reqString += Integer.toHexString(BT_REQ_OP_ONLINE_MORTISE_OPEN) + " "; 
			for (int i=0; i < 32; i++){
				reqPack[i + 37] = online_key[i];//key
				reqString += Integer.toHexString(online_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION_ONLINE_MORTISE_CLOSE: //---
			reqPack = new byte[69]; //online key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_ONLINE_MORTISE_CLOSE; 
			reqString += Integer.toHexString(BT_REQ_OP_ONLINE_MORTISE_CLOSE) + " "; 
			for (int i=0; i < 32; i++){
				reqPack[i + 37] = online_key[i];//key
				reqString += Integer.toHexString(online_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION: //---
			// Only bytes 0-52 are written: header, sub-operation at 36 and the 16-byte secure key
			// at 37-52. Bytes 53-84 go out as zeros. The mortise and gate local cases share this
			// layout.
			reqPack = new byte[85]; //secure key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_LOCAL; 
			reqString += Integer.toHexString(BT_REQ_OP_LOCAL) + " ";//op
			for (int i=0; i < 16; i++){
				reqPack[i + 37] = secure_key[i];//key
				reqString += Integer.toHexString(secure_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION_MORTISE_OPEN: //---
			reqPack = new byte[85]; //secure key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_MORTISE_OPEN; 
			reqString += Integer.toHexString(BT_REQ_OP_MORTISE_OPEN) + " ";//op
			for (int i=0; i < 16; i++){
				reqPack[i + 37] = secure_key[i];//key
				reqString += Integer.toHexString(secure_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION_MORTISE_CLOSE: //---
			reqPack = new byte[85]; //secure key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_MORTISE_CLOSE; 
			reqString += Integer.toHexString(BT_REQ_OP_MORTISE_CLOSE) + " "; //op
			for (int i=0; i < 16; i++){
				reqPack[i + 37] = secure_key[i];//key
				reqString += Integer.toHexString(secure_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION_ONLINE_GATE_OPEN: //---
			reqPack = new byte[69]; //online key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_ONLINE_GATE_OPEN; 
			reqString += Integer.toHexString(BT_REQ_OP_ONLINE_GATE_OPEN) + " "; 
			for (int i=0; i < 32; i++){
				reqPack[i + 37] = online_key[i];//key
				reqString += Integer.toHexString(online_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION_ONLINE_GATE_CLOSE: //---
			reqPack = new byte[69]; //online key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_ONLINE_GATE_CLOSE; 
			reqString += Integer.toHexString(BT_REQ_OP_ONLINE_GATE_CLOSE) + " "; 
			for (int i=0; i < 32; i++){
				reqPack[i + 37] = online_key[i];//key
				reqString += Integer.toHexString(online_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION_GATE_STOP: //---
			reqPack = new byte[85]; //secure key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_GATE_STOP; 
			reqString += Integer.toHexString(BT_REQ_OP_GATE_STOP) + " "; //op
			for (int i=0; i < 16; i++){
				reqPack[i + 37] = secure_key[i];//key
				reqString += Integer.toHexString(secure_key[i]) + " ";
			}
			break;	

		case BT_REQ_OPERATION_GATE_OPEN: //---
			reqPack = new byte[85]; //secure key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_GATE_OPEN; 
			reqString += Integer.toHexString(BT_REQ_OP_GATE_OPEN) + " "; //op
			for (int i=0; i < 16; i++){
				reqPack[i + 37] = secure_key[i];//key
				reqString += Integer.toHexString(secure_key[i]) + " ";
			}
			break;

		case BT_REQ_OPERATION_GATE_CLOSE: //---
			reqPack = new byte[85]; //secure key + op byte
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_OPERATION; //type
			reqString += Integer.toHexString(BT_REQ_OPERATION) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  BT_REQ_OP_GATE_CLOSE; 
			reqString += Integer.toHexString(BT_REQ_OP_GATE_CLOSE) + " "; //op
			for (int i=0; i < 16; i++){
				reqPack[i + 37] = secure_key[i];//key
				reqString += Integer.toHexString(secure_key[i]) + " ";
			}
			break;

		// User record packet: action at 36, record number at 37, name at 38-53, phone at 54-65,
		// then access, days, month, date and year at 66-70. The email, when present, fills 71-110.
		case BT_REQ_USER : //---
			//--GURDIAN_CLASSIC 
			if ((email != null) && (email.equals("") == false) && (userAccess == 4 || userAccess == 5)){
				reqPack = new byte[111]; 
			}
			else
				reqPack = new byte[71];
			//---
			
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			
			// Both sizes are below 128, so writing them as literal bytes is the same as casting
			// the array length.
			if (reqPack.length == 111){
				reqPack[1] = 111; //length
				reqString += Integer.toHexString(111) + " "; //length
			}else{
				reqPack[1] = 71; //length
				reqString += Integer.toHexString(71) + " "; //length
			}
			reqPack[2] = BT_REQ_USER; //type
			reqString += Integer.toHexString(BT_REQ_USER) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] = (byte) userAction; 
			reqString += Integer.toHexString(userAction)+" ";//action
			reqPack[37] = (byte) userRecNo; 
			reqString += Integer.toHexString(userRecNo)+" ";//recno

			// Only 15 of the 16 formatted bytes are copied, and byte 53 is set to zero. A
			// 20-character name is therefore cut to its first 15 bytes plus a terminator.
			uName = getFormattedBytes(userName,16); 
			
			for (int i=0; i < 15; i++){
				reqPack[i + 38] = uName[i];//userName
				reqString += Integer.toHexString(uName[i]) + " ";
			}
			reqPack[53] = 0;
			reqString += Integer.toHexString(0) + " ";
			// Same pattern as the name: 11 phone bytes at 54-64 and a zero at 65.
			byte[] phip = getFormattedBytes(userPhone,12); 
			
			for (int i=0; i < 11; i++){
				reqPack[i + 54] = phip[i];//phone
				reqString += Integer.toHexString(phip[i]) + " ";
			}
			reqPack[65] = 0;
			reqString += Integer.toHexString(0) + " ";
			reqPack[66] = (byte) userAccess;
			reqString += Integer.toHexString(userAccess)+" ";//access
			reqPack[67] = (byte) u_days;
			reqString += Integer.toHexString(u_days)+" ";//days
			reqPack[68] = (byte) u_month; 
			reqString += Integer.toHexString(u_month)+" ";//month
			reqPack[69] = (byte) u_date; 
			reqString += Integer.toHexString(u_date)+" ";//date
			reqPack[70] = (byte) u_year; 
			reqString += Integer.toHexString(u_year)+" ";//year
			
			//GURDIAN_CLASSIC notification email field at byte offset 71
			if ((email != null) && (email.equals("") == false) && (userAccess == 4 || userAccess == 5)){
				// Bytes 71-109 carry the first 39 email bytes, and byte 110 is forced to zero, so
				// an email longer than 39 bytes is cut short.
				byte[] bEmail = getFormattedBytes(email,40);
				SecuRemote.LOG("adding notif email to user request: "+new String(bEmail));
				for (int x=0; x<40; x++){
					reqPack[x+71] = bEmail[x];
					reqString += Integer.toHexString(bEmail[x]) + " ";
				}
				reqPack[110] = 0;
			}		
			break;

		case BT_REQ_QUERY : //---

			// Header-only packet of 36 bytes. Both the generic status query and the classic status
			// request send wire type 5.
			reqPack = new byte[36]; //length
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_QUERY; //type
			reqString += Integer.toHexString(BT_REQ_QUERY) + " ";//type
			this.addHeader(reqPack);
			break;

		case BT_REQ_USER_INFO_REQ : //---
			reqPack = new byte[36]; //length
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			// Wire type 12 differs from the selector value 27. Only the header follows.
			reqPack[2] = 12; //type
			reqString += Integer.toHexString(12) + " ";//type
			this.addHeader(reqPack);
			reqString += " ";
			break;

		case BT_REQ_PAIRING_INIT : //---
			reqPack = new byte[36]; //length
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			// Wire type 11 differs from the selector value 26. This is also a header-only packet.
			reqPack[2] = 11; //type
			reqString += Integer.toHexString(11) + " ";//type
			this.addHeader(reqPack);
			reqString += " ";
			break;

		case BT_REQ_VERSION : //---
			// 46 = 36 header bytes + 1 fixed byte (2) at offset 36 + the 9 version bytes at 37-45,
			// which setVersion prepares.
			reqPack = new byte[46]; //length
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = 9; //type
			reqString += Integer.toHexString(9) + " ";//type
			this.addHeader(reqPack);

			reqPack[36] = 2 ;
			for (int i=0; i < 9; i++){
				reqPack[i + 37]=version[i];
				reqString += Integer.toHexString(version[i]) + " ";
			}
			break;

			
		case BT_REQ_LOCKSETTINGS: //---
			// Sent with wire type 3, the same as the admin password request. The device is told
			// them apart only by the packet length (38 versus 61) and the byte at 36.
			reqPack = new byte[38]; 
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_ADMIN; //type
			reqString += Integer.toHexString(BT_REQ_ADMIN) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  (byte) passType; 
			reqString += Integer.toHexString(passType) + " ";//op
			
			reqPack[37] =  (byte) info; 
			reqString += Integer.toHexString(info) + " ";//info
			break;

		case BT_REQ_LED_SETTING: //---
			// Also wire type 3, with the fixed byte 9 at offset 36. led_passwd_type is not written
			// anywhere in this packet.
			reqPack = new byte[44]; 
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_ADMIN; //type
			reqString += Integer.toHexString(BT_REQ_ADMIN) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  9; 
			reqString += Integer.toHexString(9) + " ";//op
			
			reqPack[37] =  (byte) led_param_type; 
			reqString += Integer.toHexString(led_param_type) + " ";//type
			
			for(int i = 0; i < 6; i++){
				reqPack[38 + i] = led_info[i];
				reqString += Integer.toHexString(led_info[i]) + " ";//info
			}
			break;
			
		case BT_REQ_DISCOVERY_ON: //---
			// The on and off cases build the same 37-byte packet with wire type 8. They differ
			// only in byte 36: 1 turns discovery on, 2 turns it off.
			reqPack = new byte[37];
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = 8; //type
			reqString += Integer.toHexString(8) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  (byte) BT_REQ_OP_LOCAL; 
			reqString += Integer.toHexString(BT_REQ_OP_LOCAL) + " ";//status
			break;

		case BT_REQ_DISCOVERY_OFF: //---
			reqPack = new byte[37];
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = 8; //type
			reqString += Integer.toHexString(8) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] =  (byte) BT_REQ_OP_ONLINE; 
			reqString += Integer.toHexString(BT_REQ_OP_ONLINE) + " ";//status
			break;

		case BT_REQ_GET_EMAIL : //---
			reqPack = new byte[36]; //length
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_GET_EMAIL; //type
			reqString += Integer.toHexString(BT_REQ_GET_EMAIL) + " ";//type
			this.addHeader(reqPack);
			break;

		/*------All GURDIAN CLASSIC requests distribution----------*/
		case BT_REQ_USER_GURDIAN_CLASSIC : //---
			// The classic user packet is 67 bytes. It has no record number, so the name starts one
			// byte earlier than in BT_REQ_USER: action at 36, name at 37-51 with a zero at 52,
			// phone at 53-63 with a zero at 64, option at 65, access at 66.
			reqPack = new byte[67]; 
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_USER; //type
			reqString += Integer.toHexString(BT_REQ_USER) + " "; //type
			this.addHeader(reqPack);
			reqPack[36] = (byte) userAction; 
			reqString += Integer.toHexString(userAction)+" ";//action

			uName = getFormattedBytes(userName,16); 
			
			for (int i=0; i < 15; i++){
				reqPack[i + 37] = uName[i];//userName
				reqString += Integer.toHexString(uName[i]) + " ";
			}
			reqPack[52] = 0;
			reqString += Integer.toHexString(0) + " ";
			byte[] phip1 = getFormattedBytes(userPhone,12); 
			
			for (int i=0; i < 11; i++){
				reqPack[i + 53] = phip1[i];//phone
				reqString += Integer.toHexString(phip1[i]) + " ";
			}
			reqPack[64] = 0;
			reqString += Integer.toHexString(0) + " ";
			reqPack[65] = (byte) optionbyte;
			reqString += Integer.toHexString(optionbyte)+" ";//option
			reqPack[66] = (byte) accessbyte;
			reqString += Integer.toHexString(accessbyte)+" ";//access
			
			break;

		case BT_REQ_EMAIL_GURDIAN_CLASSIC : //---
			int len;
			// Action 1 adds a 40-byte email after the action byte (36 + 1 + 40 = 77). Any other
			// action sends only the header and the action byte, giving 37 bytes.
			if(userAction == 1)
				len = 77;
			else if(userAction == 2)
				len = 37;
			else
				len = 37;
			
			reqPack = new byte[len]; 
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			if(userAction == 1)
				reqPack[1] = 77; //length
			else
				reqPack[1] = 37; //length
			// Reads the length and type back from the packet, so the trace shows 4d or 25 for the
			// length and 7 for the type.
			reqString += Integer.toHexString(reqPack[1])+" "; //length
			reqPack[2] = BT_REQ_GET_EMAIL; //type
			reqString += Integer.toHexString(reqPack[2])+" "; //type
			this.addHeader(reqPack);
			reqPack[36] = (byte) userAction; 
			if(userAction == 1){
				// As in the user request, byte 76 overwrites the fortieth email byte with zero.
				byte[] bEmail = getFormattedBytes(email,40);
				SecuRemote.LOG("adding notif email to user request: "+new String(bEmail));
				for (int x=0; x<40; x++){
					reqPack[x+37] = bEmail[x];
					reqString += Integer.toHexString(bEmail[x]) + " ";	
				}
				reqPack[76] = 0 ;
			}
			break;

		case BT_REQ_STATUS_GURDIAN_CLASSIC : //---
			reqPack = new byte[36]; //length
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			reqPack[2] = BT_REQ_QUERY; //type
			reqString += Integer.toHexString(BT_REQ_QUERY) + " ";//type
			this.addHeader(reqPack);
			break;

		case BT_REQ_AUDIT_TRAIL_GURDIAN_CLASSIC : //---
			reqPack = new byte[36]; //length
			reqString = "";
			reqPack[0] = 0; //flag
			reqString += Integer.toHexString(0) + " "; //flag
			reqPack[1] = (byte) reqPack.length; //length
			reqString += Integer.toHexString(reqPack.length) + " "; //length
			// Wire type 15 comes from this case alone. The packet is header-only.
			reqPack[2] = 15; //type
			reqString += Integer.toHexString(15) + " ";//type
			this.addHeader(reqPack);
			break;

		// Leaves reqPack as {-1}, which callers can check for to detect an unsupported selector.
		default:
			break;
		}
		return reqPack;
	}
	
	/*
	 * Adds phone, serial no and date/time to req packet
	 */
	private void addHeader(byte[] reqPack)
	{
		//add phone
		byte[] pht = getFormattedBytes(myPhone,11);
		// Phone bytes go at 3-13 with a zero at 14. The serial follows at 15-29 with a zero at 30.
		for (int i=0; i < 11; i++){
			reqPack[i + 3] = pht[i];
			reqString += Integer.toHexString(pht[i]) + " ";
		}
		reqPack[14] = 0; //dot
		reqString += Integer.toHexString(0) + " "; //dot
		//add Serial No, zero-filled when no serial is set
		byte[] sn = new byte[15];
		// A null serial sends 15 zero bytes. A set serial is padded or cut to 15 bytes.
		if(mySerial != null)
			sn = getFormattedBytes(mySerial,15);
		for (int i=0; i < 15; i++){
			reqPack[i + 15] = sn[i];
			reqString += Integer.toHexString(sn[i]) + " ";
		}
		// Bytes 31-35 then carry month, date, year, hour and minute, each cast to one byte. For
		// example, year 24 is sent as 0x18.
		reqPack[30] = 0; //dot
		reqString += Integer.toHexString(0) + " "; //dot
		
		//add Date info
		reqPack[31] = (byte) myMonth; //month
		reqString += Integer.toHexString(myMonth) + " "; //month
		reqPack[32] = (byte) myDate; //date
		reqString += Integer.toHexString(myDate) + " "; //date
		reqPack[33] = (byte) myYear; //year
		reqString += Integer.toHexString(myYear) + " "; //year
		reqPack[34] = (byte) myHour; //hour
		reqString += Integer.toHexString(myHour) + " "; //hour
		reqPack[35] = (byte) myMinute; //min
		reqString += Integer.toHexString(myMinute) + " "; //min
	}
	
	//truncates or pads the string with '\0' to nl characters
	public static byte[] getFormattedBytes(String so,int nl)
	{
		// Truncates or pads by characters and then encodes with the platform default charset. The
		// result holds exactly nl bytes only when every character encodes to a single byte.
		// Callers copy a fixed count, so extra bytes are dropped, and a null string throws from
		// the StringBuffer constructor.
		byte tp[];
		StringBuffer st = new StringBuffer(so);
		int count=0;
		
		// Example: "Johnathan Smithers" with nl 16 keeps its first 16 characters.
		if (st.length() > nl){
			tp = st.substring(0,nl).getBytes();
		}
		else if(st.length() < nl)
		{
			// Example: "abc" with nl 5 becomes "abc" followed by two '\0' characters, giving 5
			// bytes.
			count = st.length();
			for(int i=0;i<(nl-count);i++){
			    st.append('\0');
			}
			tp = st.toString().getBytes();
		}else
				tp=so.getBytes();
		// A string that is already nl characters long is encoded unchanged, with no terminator
		// added.
		return tp;
	}
	
	public String getRequestString()
	{
		// Returns the trace of the most recent prepareRequest call. Each byte is printed with
		// Integer.toHexString on its sign-extended value, so a byte such as 0xE9 shows as
		// ffffffe9. The trace is null until the first packet is built.
		return reqString;
	}
}
