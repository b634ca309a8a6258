/*
 * Holds one device record as plain fields with getters and setters; DeleteActivity reads name as
 * the serial, and alias and version for the list rows.
 */
package com.pelmeren.securemote;

public class DeviceInfo implements Comparable<DeviceInfo>  {
	int idState;
 		String strState;
 		String version=null, type=null, btpin=null, adminpasswd=null, addr=null,name=null, alias=null; 
 		
 		public String getStrState()
 		{
 		 	return(strState);
 		}
 	
 		public int getIdState()
 		{
 		 	return(idState);
 		}
 		
 		public String getName()
 		{
 			return(name);
 		}
 	
 		public String getAddr()
 		{
 			return(addr);
 		}

 		public String getAlias()
 		{
 			// Changes the field as well as returning it: null becomes empty, empty becomes name,
 			// and the result is uppercased. Example: alias null with name "ras01" stores "ras01"
 			// and returns "RAS01".
 			if (alias==null) alias="";
 			if (alias.equals("")) alias=name;
 			return(alias.toUpperCase());
 		}

 		
 		public  String getAdminPasswd()
 		{
 			return(adminpasswd);
 		}
 		
 		public String getBtPin()
 		{
 			return(btpin);
 		}

 		public String getType()
 		{
 			return(type);
 		}

 		/**
 		 * Maps the stored value "unknown" to a fixed string and returns every other value as it
 		 * is.
 		 */
 		public String getVersion()
 		{
 			if (version.equals("unknown"))
 				return("02.01.10");
 			else			
 				return(version );
 		}

 		/**
 		 * Starts version as "1.0.0", so getVersion and toString have a non-null value before
 		 * setVersion is called.
 		 */
 		public DeviceInfo()
 		{
 			version="1.0.0";
 		}


 		
 	/**
 	 * Orders records by the raw alias field, treating null as empty, without the name fallback
 	 * that getAlias applies.
 	 */
 	public int compareTo(DeviceInfo o1) {
 		return((alias==null?"":alias).compareTo(o1.alias==null?"":o1.alias) );
 	
	}
 	
 	/**
 	 * Joins the fields with spaces and writes each null field as an empty string.
 	 */
 	@Override
	public String toString()
 	{
 		
 		
 		String content;

 		content=(name==null?"":name.trim());
		content+=" "+(alias==null?"":alias.trim());
		content+=" "+(addr==null?"":addr.trim());
		content+=" "+(adminpasswd==null?"":adminpasswd.trim());
		content+=" "+(btpin==null?"":btpin.trim());
		content+=" "+(type==null?"":type.trim());
		content+=" "+version.trim();
		
		return(content);
 	}
 
 	public void setIdState(int i)
	{
		idState=i;
	}

	
	public void setStrState(String s)
	{
		strState=s;
	}

	public void setName(String s)
	{
		 name=s;
	}
 

 	/**
 	 * The value is stored uppercased; s must not be null, because toUpperCase is called on it.
 	 */
 	public void setAlias(String s)
 	{
 		alias=s.toUpperCase();
 	}

	public void setAddr(String s)
	{
 	
		addr=s;
	}

	 
 	public void setAdminPasswd(String s)
 	{
 	 
 		adminpasswd=s;
 	}
 	
 	public void setBtPin(String s)
 	{
 		
 		btpin=s;
 	}
 	
 	public void setType(String s)
 	{
 	 
 		type=s;
 	}
 	
 	public void setVersion(String s)
 	{
 	 
 		version =s;
 	}




	 
}
