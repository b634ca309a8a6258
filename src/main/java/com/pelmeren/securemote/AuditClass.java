/*
 * Decodes one audit-log record given as a hex string into display fields. The constructor cuts the
 * string into time, operation type, user name, request and status slices, parses each from
 * hexadecimal, and turns the time into a formatted date string. Getters and setters expose the
 * results.
 */
package com.pelmeren.securemote;

import com.pelmeren.securemote.common.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AuditClass {


    String aud_username = null;
    String aud_opttype = null;
    String aud_optime = null;
    String aud_optstaus = null;
    String aud_optresult = null;
    String aud_optReq = null;
    int mm, dd, yy, hh, min;
    String username;
    int usertype;
    int optreq;
    String optsstatus;

    public AuditClass() {
    }

    /**
     * The input needs at least 40 hex characters, or substring throws
     * StringIndexOutOfBoundsException.
     */
    public AuditClass(String parameter_effective_admin) {

        // Hex record: time, operation type, user name, request, status
        if (SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("RAS")) {
            aud_optime = parameter_effective_admin.substring(0, 12);
            aud_opttype = "0";
        }else{
            aud_optime = parameter_effective_admin.substring(0, 10);
            aud_opttype = parameter_effective_admin.substring(10, 12);

        }
        // The user name is 24 hex characters, turned into text by Utils.hexStringToAscii below.
        aud_username = parameter_effective_admin.substring(12, 36);
        aud_optReq = parameter_effective_admin.substring(36, 38);
        aud_optstaus = parameter_effective_admin.substring(38, 40);

        // The time is five 2-digit hex values: month, day, year offset from 2000, hour and minute;
        // for example "0C" gives month 12.
        mm = Integer.parseInt(aud_optime.substring(0, 2), 16);
        dd = Integer.parseInt(aud_optime.substring(2, 4), 16);
        yy = Integer.parseInt(aud_optime.substring(4, 6), 16);
        hh = Integer.parseInt(aud_optime.substring(6, 8), 16);
        min = Integer.parseInt(aud_optime.substring(8, 10), 16);


        SecuRemote.LOG("month " + (mm - 1));
        SecuRemote.LOG("day " + dd);
        SecuRemote.LOG("year " + yy);

        SecuRemote.LOG("hour " + hh);
        SecuRemote.LOG("minute " + min);

        Calendar c = Calendar.getInstance();

        SecuRemote.LOG("Calendar " + c.get(Calendar.DAY_OF_WEEK));
        
        
        // Calendar months are zero-based, so month 12 becomes 11. Year 24 becomes 2024; hour is
        // the 24-hour value.
        c.set((yy + 2000), ((mm - 1)), dd, hh, min);

        SecuRemote.LOG("Calendar " + c.get(Calendar.DAY_OF_WEEK));
        // Day name, month, day, two-digit year and 12-hour time with AM/PM, in the default locale.
        SimpleDateFormat format1 = new SimpleDateFormat("E MMM dd, yy hh:mm a");
        Date d = c.getTime();
        String newdate = format1.format(d);
        SecuRemote.LOG("newDAte==========" + newdate);

        aud_optime = newdate;

        // Hex fields become decimal strings, for example "0A" becomes "10"; a non-hex slice throws
        // NumberFormatException.
        aud_opttype = String.valueOf(Integer.parseInt(aud_opttype, 16));
        aud_username = Utils.hexStringToAscii(aud_username);
        aud_optReq = String.valueOf(Integer.parseInt(aud_optReq, 16));
        aud_optstaus = String.valueOf(Integer.parseInt(aud_optstaus, 16));

    }

    public String getAud_username() {
        return aud_username;
    }

    public void setAud_username(String aud_username) {
        this.aud_username = aud_username;
    }

    public String getAud_opttype() {
        return aud_opttype;
    }

    public void setAud_opttype(String aud_opttype) {
        this.aud_opttype = aud_opttype;
    }

    public String getAud_optime() {
        return aud_optime;
    }

    public void setAud_optime(String aud_optime) {
        this.aud_optime = aud_optime;
    }

    public String getAud_optstaus() {
        return aud_optstaus;
    }

    public void setAud_optstaus(String aud_optstaus) {
        this.aud_optstaus = aud_optstaus;
    }

    public String getAud_optresult() {
        return aud_optresult;
    }

    public void setAud_optresult(String aud_optresult) {
        this.aud_optresult = aud_optresult;
    }

    public String getAud_optReq() {
        return aud_optReq;
    }

    public void setAud_optReq(String aud_optReq) {
        this.aud_optReq = aud_optReq;
    }
}
