/*
 * Manages one Bluetooth RFCOMM link and reports every event to the caller's Handler. connectDevice
 * starts a BTConnectThread, which creates a socket on channel 1 through reflection, connects,
 * posts CONNECTED and hands the socket to connectDataThread. That method starts a BTDataThread,
 * which opens the streams, clears deviceClosed, posts SOCKETED, and then reads length-prefixed
 * frames that it posts as READ strings. writeDataToDevice sends bytes through the data thread,
 * disconnect stops both threads, and failures post EXCEPTION. deviceClosed and disconnecting are
 * shared between the caller and both worker threads, and connectDevice only acts while
 * deviceClosed is true.
 */
package com.pelmeren.securemote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * It is a class which use to handle all the activity with bluetooth device.
 * It connects ,send, read and do all the things with bluetooth device.
 * 
 */
public class BluetoothServices {
	private BluetoothAdapter btAdaptor;
	private BTConnectThread btConnectThread;
	private BTDataThread btDataThread;
	private Handler handler;
	/**
	 * Starts true and is cleared only by the BTDataThread constructor once the streams open. It is
	 * set true again by a connect failure, a write or read failure, and disconnect. The read loop
	 * runs only while it is false.
	 */
	private boolean deviceClosed;
	/**
	 * All messages carry -1 in arg1 and arg2 and a String in obj; READ carries the whole received
	 * frame.
	 */
	public static final int HANDLER_MSG_CONNECTED = 1;
	public static final int HANDLER_MSG_DISCONNECTED = 2;
	public static final int HANDLER_MSG_SOCKETED = 3;
	public static final int HANDLER_MSG_READ = 5;
	public static final int DISCOVERY_REQUEST = 100; // request code for
														// discovery results
	public static final int HANDLER_MSG_EXCEPTION = 10;
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	private static final UUID BTUUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Captures the thread that constructs this object, because field initializers run as part of
	 * the constructor.
	 */
	public Thread theThread = Thread.currentThread();
	/**
	 * True only while disconnect runs, so the read thread, which fails once its streams are
	 * closed, does not report that failure as EXCEPTION.
	 */
	private boolean disconnecting = false;

	/**
	 * It is a constructor of <b>BluetoothServices</b> class.
	 * 
	 * @param handler
	 *            handler to send message to caller
	 */
	public BluetoothServices(Handler handler) {
		this.handler = handler;
		btAdaptor = BluetoothAdapter.getDefaultAdapter();
		deviceClosed = true;
	}

	/**
	 * Drops the socket references without closing them, so a later cancel on either thread finds
	 * null and closes nothing.
	 */
	public void wipeSockets() {
		if (btConnectThread != null) {
			btConnectThread.wipeSocket();
		}
		if (btDataThread != null) {
			btDataThread.wipeSocket();
		}
	}

	/**
	 * Set the handler.
	 * 
	 * @param h
	 *            handler to send message to caller
	 */
	public void setHandler(Handler h) {
		this.handler = h;
	}

	/**
	 * If a thread is null, the call throws inside its own try and is ignored, so the other thread
	 * is still cancelled. Unlike disconnect, both references are kept.
	 */
	public void cancel() {
		try {
			btConnectThread.cancel();
		} catch (Exception e) {
		} // ignore if fails
		try {
			btDataThread.cancel();
		} catch (Exception e) {
		} // ignore if fails
	}

	public boolean isDeviceClosed() {
		return deviceClosed;
	}

	/**
	 * It will use to connect the bluetooth device
	 * 
	 * @param btDevice
	 *            device to connect
	 */
	public synchronized void connectDevice(BluetoothDevice btDevice) {
		// While a link is open (deviceClosed false), the call only prints a stack trace of the
		// caller and starts nothing.
		if (isDeviceClosed()) {
			if (btConnectThread != null) {
				// Marking the old attempt superseded before closing its socket makes that
				// attempt's failure path return quietly, instead of setting deviceClosed and
				// posting EXCEPTION while the new attempt runs.
				btConnectThread.superseded = true;
				btConnectThread.cancel();
				btConnectThread.interrupt();
			}
			btConnectThread = new BTConnectThread(btDevice);
			btConnectThread.start();
		} else {
			Throwable t = new Throwable();
			t.printStackTrace();
		}
	}

	/**
	 * private function used internally to read the data from device
	 * 
	 * @param btSocket1
	 *            Bluetooth socket (type: BluetoothSocket)
	 */
	private synchronized void connectDataThread(BluetoothSocket btSocket1) {
		// Replaces any earlier data thread and connect thread. A failure while stopping them is
		// only logged, and the new data thread starts anyway.
		try {
			if (btDataThread != null) {
				btDataThread.cancel();
				btDataThread.interrupt();
				btDataThread = null;
			}
			if (btConnectThread != null) {
				btConnectThread.cancel();
				btConnectThread.interrupt();
				btConnectThread = null;
			}
		} catch (Exception e) {
			SecuRemote.LOG("BT connectDataThread exception: " + e.getMessage());
		}
		btDataThread = new BTDataThread(btSocket1);
		btDataThread.start();
	}

	public synchronized void writeDataToDevice(byte btWriteData[]) {
		if (btDataThread != null) {
			if (btWriteData != null) {
				btDataThread.writeData(btWriteData);
			}
		}
	}

	/**
	 * Stops the data thread before the connect thread, then posts DISCONNECTED and marks the
	 * device closed. If either stop step throws, it is logged and that reference is still cleared.
	 */
	public synchronized void disconnect() {
		try {
			disconnecting = true;
			try {
				if (btDataThread != null) {
					btDataThread.cancel();
					btDataThread.interrupt();
					btDataThread = null;
				}
			} catch (Exception e) {
				SecuRemote.LOG("error disconnecting in data thread");
				btDataThread = null;
			}
			try {
				if (btConnectThread != null) {
					btConnectThread.cancel();
					btConnectThread.interrupt();
					btConnectThread = null;
				}
			} catch (Exception e) {
				SecuRemote.LOG("error disconnecting in connect thread");
				btConnectThread = null;
			}
			// Posted even when no link existed.
			handler.obtainMessage(HANDLER_MSG_DISCONNECTED, -1, -1,
					"Device Disconnected").sendToTarget();
			deviceClosed = true;
		} catch (Exception e) {
			SecuRemote.LOG("exception during BT disconnect: " + e.getMessage());
			deviceClosed = true;
		}
		disconnecting = false;
	}

	/**
	 * It is use to connect the bluetooth device
	 * 
	 */
	private class BTConnectThread extends Thread {
		private BluetoothSocket btSocket1;
		/** Set when connectDevice starts a newer attempt; this one then ends without reporting. */
		private volatile boolean superseded = false;

		public void wipeSocket() {
			btSocket1 = null;
		}

		/**
		 * It is a constructor of <b>BTConnectThread</b> class.
		 * 
		 * @param btDevice
		 *            bluetooth device.
		 */
		public BTConnectThread(BluetoothDevice btDevice) {
			try {
				// Either setting creates the socket by calling the hidden createRfcommSocket with
				// a fixed channel 1 through reflection. If that fails, EXCEPTION is posted here
				// and btSocket1 stays null, so run's connect throws and takes the failure path.
				if (SecuRemote.use_sdp) {
					Method m = btDevice.getClass().getMethod(
							"createRfcommSocket", new Class[] { Integer.TYPE });
					btSocket1 = (BluetoothSocket) m.invoke(btDevice,
							new Object[] { 1 });
				} else {
					Method m = btDevice.getClass().getMethod(
							"createRfcommSocket", new Class[] { Integer.TYPE });
					btSocket1 = (BluetoothSocket) m.invoke(btDevice,
							new Object[] { 1 });
				}

			} catch (Exception e) {
				handler.obtainMessage(HANDLER_MSG_EXCEPTION, -1, -1,
						"Failed to connect SR device,Please try again.")
						.sendToTarget();
			}
		}

		@Override
		public void run() {
			boolean connected = false;
			try {
				// Discovery is cancelled first because an ongoing inquiry slows or disrupts an
				// RFCOMM connect.
				if (btAdaptor.isDiscovering()) {
					btAdaptor.cancelDiscovery();
				}

				btSocket1.connect();
				handler.obtainMessage(HANDLER_MSG_CONNECTED, -1, -1,
						"Socket Connected").sendToTarget();
				connected = true;
			} catch (Exception e) {
				try {
					SecuRemote.LOG("BT connect exception");
					SecuRemote.LOG(e.getMessage());
					// Waits 500 ms before closing the failed socket.
					Thread.sleep(500);
					if (btSocket1 != null) {
						btSocket1.close();
					}
					btSocket1 = null;
				} catch (Exception e2) {
					SecuRemote.LOG("Exception while closing btSocket1: "
							+ e2.getMessage());
				} // ignore any additional exception
				// A superseded attempt leaves deviceClosed and the handler to the newer attempt.
				if (superseded)
					return;
				deviceClosed = true;
				handler.obtainMessage(HANDLER_MSG_EXCEPTION, -1, -1,
						"Failed to connect SR device,Please try again.")
						.sendToTarget();
			}

			if (connected && !superseded) {
				// Cleared before the handover so that connectDataThread does not call cancel on
				// this thread, which would close the very socket being handed over.
				btConnectThread = null; // make null so we don't try to cancel
										// the thread later
				connectDataThread(btSocket1);
			}
		}

		public void cancel() {
			try {
				if (btSocket1 != null) {
					// This 500 ms pause runs on the caller's thread, so connectDevice and
					// disconnect block that long while holding this object's lock whenever a
					// connect socket exists.
					Thread.sleep(500);

					if (btSocket1 != null) {
						btSocket1.close();
					}
					btSocket1 = null;
				}
			} catch (Exception e) {
				SecuRemote.LOG("BT connect thread cancel: exception: "
						+ e.getMessage());
				/* intentionally pass */
			}
		}
	}

	/**
	 * It is use to read the data from device
	 * 
	 */
	private class BTDataThread extends Thread {
		private BluetoothSocket btSocket;
		private InputStream is;
		private DataInputStream dis;
		private OutputStream os;

		public void wipeSocket() {
			btSocket = null;
		}

		/**
		 * Constructor
		 * 
		 * @param sock
		 *            Bluetooth socket
		 */
		public BTDataThread(BluetoothSocket sock) {
			// Runs on the creating thread, so SOCKETED is posted before the read loop starts. If
			// the streams cannot be opened, deviceClosed is true and run exits at once.
			btSocket = sock;
			try {
				is = btSocket.getInputStream();
				dis = new DataInputStream(is);
				os = btSocket.getOutputStream();
				deviceClosed = false;
				handler.obtainMessage(HANDLER_MSG_SOCKETED, -1, -1,
						"Socket Opened").sendToTarget();
			} catch (Exception e) {
				deviceClosed = true;
				handler.obtainMessage(HANDLER_MSG_EXCEPTION, -1, -1,
						"Failed to connect SR device,Please try again.")
						.sendToTarget();
			}
		}

		public void writeData(byte btWriteData[]) {
			// Bytes are dropped silently while the device is closed or before an output stream
			// exists. A write failure marks the device closed and posts EXCEPTION.
			if (!deviceClosed) {
				if (os != null) {
					try {
						os.write(btWriteData);
					} catch (Exception e) {
						deviceClosed = true;
						handler.obtainMessage(HANDLER_MSG_EXCEPTION, -1, -1,
								"Failed to connect SR device,Please try again.")
								.sendToTarget();
					}
				}
			}
		}

		@Override
		public void run() {
			// Each frame starts with two length bytes whose value counts the whole frame, those
			// two bytes included. dataStart is set only after both length bytes have arrived.
			boolean dataStart = false;
			int bytes = 0;
			int len_digit_0 = 0, len_digit_1 = 0;

			while (!deviceClosed) {
				try {
					int d = 0;
					if (!dataStart) {
						d = dis.read();
						if (d != -1)
							len_digit_0 = d;
					}

					// the two length bytes form a hex length; the payload is read only once both arrive
					if (!dataStart) {
						d = dis.read();
						if (d != -1) {
							len_digit_1 = d;
							dataStart = true;
							String temp_digit_1 = Integer.toHexString(len_digit_0);
							String temp_digit2 = Integer.toHexString(len_digit_1);
							while (temp_digit2.length() < 2) {
								temp_digit2 = "0" + temp_digit2;
							}
							String length_hex = temp_digit_1 + temp_digit2;
							// The first byte is written in hex without padding and the second is
							// padded to two digits, which equals len_digit_0 × 256 + len_digit_1.
							// For example, 0x01 and 0x0A give "1" + "0a" = "10a" = 266, so 264
							// payload bytes follow; 0x00 and 0x10 give "010" = 16 and 14 payload
							// bytes.
							bytes = Integer.valueOf(length_hex, 16);
						}
					}

					if (dataStart) {
						// A declared length of exactly 2 gives an empty payload. A length below 2
						// gives a negative array size, which throws and ends the loop as a
						// failure.
						char numBytes[] = new char[bytes - 2];
						int j = 0;
						for (j = 0; j < numBytes.length; j++) {
							int c = dis.read();
							numBytes[j] = (char) c;
							// if end, and should be at end, then ok
							if (c == 0x24 && j < (numBytes.length - 1)) {
								SecuRemote
										.LOG("WARNING: BT: 0x24 found at index: "
												+ j + " of " + numBytes.length);
							}
						}

						// The two length bytes are put back in front, so the posted String holds
						// the whole frame with one char per byte.
						char[] sendMsgArray = new char[numBytes.length + 2];
						sendMsgArray[0] = (char) len_digit_0;
						sendMsgArray[1] = (char) len_digit_1;
						for (j = 0; j < numBytes.length; j++) {
							sendMsgArray[j + 2] = numBytes[j];
						}

						String value = new String(sendMsgArray);
						handler.obtainMessage(HANDLER_MSG_READ, -1, -1, value)
								.sendToTarget();
						dataStart = false;
					}
				} catch (Exception e) {
					// Any read failure ends the thread for good; EXCEPTION is skipped only while
					// disconnect is running.
					deviceClosed = true;
					if (!disconnecting) {
						handler.obtainMessage(HANDLER_MSG_EXCEPTION, -1, -1,
								"Failed to connect SR device,Please try again.")
								.sendToTarget();
					}
					break;
				}
			}
		}

		/**
		 * Closes the three streams but not the socket object. It does nothing once wipeSocket has
		 * cleared btSocket.
		 */
		public void cancel() throws Exception {
			try {
				if (btSocket != null) {
					if (dis != null) {
						dis.close();
					}
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
				}
			} catch (Exception e) {
				// ignore if fails
				SecuRemote.LOG("bt socket has been closed exception");
			}
		}
	}
}
