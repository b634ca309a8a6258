/*
 * Hides whether the device link runs over Bluetooth or TCP/IP behind one set of calls, with the
 * transport chosen once in the constructor. Each call forwards to the matching services object.
 * The saved handler lets die() and the Bluetooth path of disconnect() replace that object with a
 * fresh one that reports to the same handler.
 */
package com.pelmeren.securemote;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class ConnectionWrapper
{
	/**
	 * Set by the constructor; only the services field it selects is ever assigned.
	 */
	Boolean			is_bluetooth = true;
	BluetoothServices	btServices   = null;
	TcpipServices		tcpServices  = null;
	Handler				handler_saved = null;
	
	ConnectionWrapper(Boolean use_bt, Handler handler)
	{
		handler_saved = handler;
	
		if (use_bt)
		{
			is_bluetooth = true;
			btServices = new BluetoothServices(handler);
		}
		else
		{
			is_bluetooth = false;
			tcpServices = new TcpipServices(handler);
		}
	}
	
	public void setHandler(Handler handler)
	{
		handler_saved = handler;
		if (is_bluetooth)
			btServices.setHandler(handler);
		else
			tcpServices.setHandler(handler);
	}
	
	public Handler getHandler()
	{
		return(handler_saved);
	}

	/**
	 * Does anything only on a TCP wrapper. On a Bluetooth wrapper tcpServices is null and the call
	 * is a no-op.
	 */
	public synchronized void connectDevice(String ip, Integer port)
	{
		if (tcpServices != null)
			tcpServices.connectDevice(ip, port);
	}
	
	public synchronized void connectDevice(BluetoothDevice btDevice)
	{
		// A disabled adapter is switched on, and the one-second sleep gives it time before the
		// connect attempt.
		if(!SecuRemote.adapter.isEnabled()){
			SecuRemote.adapter.enable();
			try {
				Thread.sleep(1000);
			} catch(Exception ignore) {}
		}
		if (btServices != null)
			btServices.connectDevice(btDevice);
	}
	
	/**
	 * Shares this wrapper's lock with the connect methods, so a write never overlaps a connect.
	 * Write failures are swallowed and the caller gets no signal.
	 */
	public synchronized void writeDataToDevice(byte[] data)
	{
		
		if (is_bluetooth)
		{
			if (btServices != null)
			{
				try {btServices.writeDataToDevice(data);}
				catch(Exception ignore) {}
			}
		}
		else
		{
			if (tcpServices != null)
			{
				try {tcpServices.writeDataToDevice(data);}
				catch(Exception ignore) {}
			}
		}
	}
	
	/**
	 * Each teardown step is guarded separately, so a failure in one does not skip the next.
	 * Afterwards new services are built with the saved handler.
	 */
	public void die()
	{
		if (is_bluetooth)
		{
			try {SecuRemote.LOG("calling btServices.wipeSockets()"); btServices.wipeSockets();}  catch(Exception ignore){}
			try {SecuRemote.LOG("calling btServices.theThread.interrupt()"); btServices.theThread.interrupt();}  catch(Exception ignore){}
			try {SecuRemote.LOG("calling btServices.notifyAll()"); btServices.notifyAll();}		  catch(Exception ignore){}
			
			btServices = null;
			btServices = new BluetoothServices(handler_saved);
		}
		else
		{
			try {tcpServices.disconnect();}  catch(Exception ignore){}
			tcpServices = null;
			tcpServices = new TcpipServices(handler_saved);
		}
	}
	public void disconnect() 
	{
		if (is_bluetooth)
		{
			if (btServices != null)
			{
				if (btServices.isDeviceClosed())
				{
					SecuRemote.LOG("ConnectionWrapper::disconnect -- calling btServices.cancel()");
					btServices.cancel();
				}
				else 
				{
					SecuRemote.LOG("ConnectionWrapper::disconnect -- calling btServices.notifyAll()");
					try {btServices.notifyAll();}			   catch(Exception ignored) {}
					SecuRemote.LOG("ConnectionWrapper::disconnect -- calling btServices.disconnect()");
					try {btServices.disconnect();}			   catch(Exception ignored) {}
				}
				// The Bluetooth branch always ends with a fresh BluetoothServices, while the TCP
				// branch keeps its instance.
				btServices = new BluetoothServices(handler_saved);
			}
		}
		else
		{
			if (tcpServices != null)
			{
				try {tcpServices.notifyAll();}			   catch(Exception ignored) {}
				try {tcpServices.disconnect();}			   catch(Exception ignored) {}
			}
		}
	}

	/**
	 * Returns true when the active services object is null.
	 */
	public Boolean	isDeviceClosed()
	{
		Boolean rc = true;
		
		if (is_bluetooth)
		{
			if (btServices != null)
				rc = btServices.isDeviceClosed();
		}
		else
		{
			if (tcpServices != null)
				rc = tcpServices.isDeviceClosed();
		}
		
		return(rc);
	}

}
