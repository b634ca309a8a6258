/*
 * Holds one user or key record with plain getters and setters, and can be built from a record sent
 * as a string of hex digits. Two package constructors decode that string: hex characters 0-31 are
 * the name, 32-55 the phone, and the following pairs are single bytes. Those bytes are read either
 * as id, type, days and month/day/year, or, in the two-argument form, as one option byte. Text
 * fields go through hexStringToAscii, which cuts at the first zero byte, and are then trimmed.
 * getTypeString turns type codes 1 to 6 into display labels.
 */
package com.pelmeren.securemote;

public class UserInfo {
	String name;
	String phone;
	Integer id;
	Integer type;
	Integer days;
	Integer mm;
	Integer dd;
	Integer yy;
	@SuppressWarnings("unused")
	String device;
	@SuppressWarnings("unused")
	String uuid;
	@SuppressWarnings("unused")
	Integer accessType;
	@SuppressWarnings("unused")
	Integer optionByte;

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public Integer getId() {
		return id;
	}

	public Integer getType() {
		return type;
	}

	public Integer getDays() {
		return days;
	}

	public Integer getMm() {
		return mm;
	}

	public Integer getDd() {
		return dd;
	}

	public Integer getYy() {
		return yy;
	}

	public String getDevice() {
		return device;
	}

	public String getUUID() {
		return uuid;
	}

	public Integer getAccessType() {
		return accessType;
	}

	public Integer getOptionByte() {
		return optionByte;
	}

	public void setName(String x) {
		name = x;
	}

	public void setPhone(String x) {
		phone = x;
	}

	public void setId(Integer x) {
		id = x;
	}

	public void setType(Integer x) {
		type = x;
	}

	public void setDays(Integer x) {
		days = x;
	}

	public void setMm(Integer x) {
		mm = x;
	}

	public void setDd(Integer x) {
		dd = x;
	}

	public void setYy(Integer x) {
		yy = x;
	}

	public void setDevice(String x) {
		device = x;
	}

	public void setUUID(String x) {
		uuid = x;
	}

	public void setAccessType(Integer acctype) {
		accessType = acctype;
	}

	public void setOptionByte(Integer optbyte) {
		optionByte = optbyte;
	}

	/**
	 * Codes outside 1 to 6 give "UNKNOWN". A null type throws while unboxing, which is caught, so
	 * null is returned.
	 */
	public String getTypeString() {
		String t = null;
		try {
			if (type == 1) {
				t = "Unlimited";
			} else if (type == 2) {
				t = "Temporary";
			} else if (type == 3) {
				t = "Online";
			} else if (type == 4) {
				t = "Unlimited *";
			} else if (type == 5) {
				t = "Temporary *";
			} else if (type == 6) {
				t = "Unlink Key";
			} else {
				t = "UNKNOWN";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * All numeric fields start at 0 and all strings at null, while accessType and optionByte stay
	 * null.
	 */
	UserInfo() {
		uuid = null;
		phone = null;
		name = null;
		device = null;
		id = yy = dd = mm = type = days = 0;
	}

	/**
	 * The invite code is stored in the phone field and the MAC address in device. Every number
	 * except optionByte starts at 0.
	 */
	public UserInfo(String invitecode, String Name, int optionsByte,
			String macAddress) {
		name = Name;
		phone = invitecode;
		type = days = mm = dd = yy = id = 0;
		uuid = "";
		optionByte = optionsByte;
		accessType = 0;
		device = macAddress;

	}

	/**
	 * Needs at least 68 hex characters. After name and phone, one byte each is read for id, type,
	 * days, month, day and year at offsets 56, 58, 60, 62, 64 and 66. For example, "05" at offset
	 * 58 gives type 5, shown as "Temporary *".
	 */
	UserInfo(String ui) {
		SecuRemote.LOG("UserInfo(): " + ui);
		SecuRemote.LOG("ui legth: " + ui.length());
		name = hexStringToAscii(ui.substring(0, 32)).trim();
		phone = hexStringToAscii(ui.substring(32, 24 + 32)).trim();
		id = Integer.parseInt(ui.substring(56, 58), 16);
		type = Integer.parseInt(ui.substring(58, 60), 16);
		days = Integer.parseInt(ui.substring(60, 62), 16);
		mm = Integer.parseInt(ui.substring(62, 64), 16);
		dd = Integer.parseInt(ui.substring(64, 66), 16);
		yy = Integer.parseInt(ui.substring(66, 68), 16);
		uuid = "";
	}

	/**
	 * Uses the same name and phone layout, but reads the byte at offset 56 as the option byte
	 * instead of the id. All the other numbers are set to 0.
	 */
	UserInfo(String ui, String ras) {
		SecuRemote.LOG("UserInfo(): " + ui);
		SecuRemote.LOG("ui legth: " + ui.length());
		name = hexStringToAscii(ui.substring(0, 32)).trim();
		phone = hexStringToAscii(ui.substring(32, 24 + 32)).trim();
		id = type = days = mm = dd = yy = 0;
		uuid = "";
		optionByte = Integer.parseInt(ui.substring(56, 58), 16);
		accessType = 0;
	}

	/**
	 * Decodes each two-digit hex pair to one byte. After the first zero byte, the rest are set to
	 * zero without being parsed. For example, "4142004300" gives "AB" followed by three zero
	 * chars, which trim then removes.
	 */
	public String hexStringToAscii(String hex) {
		int len = hex.length();
		boolean rest_null = false;
		byte buf[] = new byte[len / 2];
		for (int i = 0; i < buf.length; i++) {
			if (rest_null == false) {
				buf[i] = (byte) Integer.parseInt(hex.substring(i * 2, 2 + i * 2), 16);
				if (buf[i] == 0) {
					rest_null = true;
				}
			} else {
				buf[i] = 0;
			}
		}
		return new String(buf);
	}

	public String toString() {
		String retval = String.valueOf(name).trim();
		retval += " " + String.valueOf(phone).trim();
		retval += " " + id;
		retval += " " + type;
		retval += " " + days;
		// Month, day and year are joined with no separator, so 1, 5 and 24 print as "1524".
		retval += " " + mm + dd + yy;
		retval += " " + device;
		retval += " " + uuid;
		return retval;
	}

	public String toString2() {
		// Unlike toString, this calls trim on name and phone directly, so it needs both to be
		// non-null.
		String retval = "name=" + name.trim();
		retval += " phone=" + phone.trim();
		retval += " id=" + id;
		retval += " type=" + type;
		retval += " days=" + days;
		retval += " mmddyy=" + mm + dd + yy;
		retval += " device=" + device;
		retval += " uuid=" + uuid;
		return retval;
	}

	/**
	 * Returns the byte as an unsigned value from 0 to 255, so (byte) -1 gives 255.
	 */
	public static int getChar(byte[] array, int offset) {
		return (array[offset] & 0xFF);
	}

	public static int getChar(byte[] array) {
		return (array[0] & 0xFF);
	}

	/**
	 * Expects an even-length string, and each pair of hex digits becomes one byte: "1F80" gives
	 * 0x1F and 0x80.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

}
