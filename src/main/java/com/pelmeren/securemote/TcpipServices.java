/*
 * Manages one TCP link and reports every change to a Handler as a message code plus a text.
 * connectDevice starts a connect thread that opens the socket. On success that thread hands the
 * socket to a data thread. The data thread reads length-prefixed frames and posts each one as a
 * HANDLER_MSG_READ string, while writeDataToDevice sends raw bytes through it. The threads share
 * the deviceClosed and disconnecting flags with this object. disconnect stops both threads and
 * posts HANDLER_MSG_DISCONNECTED.
 */
package com.pelmeren.securemote;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpipServices {
	// Message types sent to the handler
	public static final int HANDLER_MSG_CONNECTED = 1;
	public static final int HANDLER_MSG_DISCONNECTED = 2;
	public static final int HANDLER_MSG_SOCKETED = 3;
	public static final int HANDLER_MSG_READ = 5;
	public static final int HANDLER_MSG_EXCEPTION = 10;
	public static final int DISCOVERY_REQUEST = 100;

	/**
	 * True until TcpipDataThread obtains the socket streams. It is set back to true by a connect,
	 * open, write or read failure, and by disconnect.
	 */
	private boolean deviceClosed;
	/**
	 * Raised while disconnect runs, so that the read loop, which fails when its streams are
	 * closed, does not report that as a communication error.
	 */
	private boolean disconnecting = false;
	private Handler handler;
	private TcpipConnectThread tcpipConnectThread;
	private TcpipDataThread tcpipDataThread;

	public TcpipServices(Handler handler) {
		this.handler = handler;
		deviceClosed = true;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean isDeviceClosed() {
		return deviceClosed;
	}

	/**
	 * Returns at once. The outcome arrives later on the handler as HANDLER_MSG_CONNECTED followed
	 * by HANDLER_MSG_SOCKETED, or as HANDLER_MSG_EXCEPTION.
	 */
	public synchronized void connectDevice(String serverAddress, Integer serverPort) {
		tcpipConnectThread = new TcpipConnectThread(serverAddress, serverPort);
		tcpipConnectThread.start();
	}

	/**
	 * Called by the connect thread after a successful connect. It stops any earlier data thread
	 * and connect thread before starting a data thread on the new socket. Errors while stopping
	 * them are ignored, so the new thread still starts.
	 */
	private synchronized void connectDataThread(Socket tcpipSocket) {
		try {
			if (tcpipDataThread != null) {
				tcpipDataThread.cancel();
				tcpipDataThread.interrupt();
				tcpipDataThread = null;
			}
			if (tcpipConnectThread != null) {
				tcpipConnectThread.cancel();
				tcpipConnectThread.interrupt();
				tcpipConnectThread = null;
			}
		} catch (Exception e) {
		}

		tcpipDataThread = new TcpipDataThread(tcpipSocket);
		tcpipDataThread.start();
	}

	/**
	 * The data is dropped without notice when there is no data thread, when data is null, or when
	 * the device is marked closed.
	 */
	public synchronized void writeDataToDevice(byte[] data) {
		if (tcpipDataThread == null || data == null)
			return;

		tcpipDataThread.writeData(data);
	}

	/**
	 * Cancelling the data thread closes its streams, and cancelling the connect thread closes its
	 * socket. HANDLER_MSG_DISCONNECTED is then posted, and deviceClosed ends up true on both the
	 * normal and the exception path.
	 */
	public synchronized void disconnect() {

		try {
			disconnecting = true;
			try {
				if (tcpipDataThread != null) {
					tcpipDataThread.cancel();
					tcpipDataThread.interrupt();
					tcpipDataThread = null;
				}
			} catch (Exception e) {
				SecuRemote.LOG("error disconnecting");
				tcpipDataThread = null;
			}
			try {
				if (tcpipConnectThread != null) {
					tcpipConnectThread.cancel();
					tcpipConnectThread.interrupt();
					tcpipConnectThread = null;
				}
			} catch (Exception e) {
				SecuRemote.LOG("error disconneccting");
				tcpipConnectThread = null;
			}
			handler.obtainMessage(HANDLER_MSG_DISCONNECTED, -1, -1,
					"Device Disconnected").sendToTarget();

			deviceClosed = true;

		} catch (Exception x) {
			SecuRemote.LOG("exception during TCPIP disconnect: " + x.getMessage().toString());
			deviceClosed = true;
		}
		disconnecting = false;
	}

	private class TcpipConnectThread extends Thread {
		private Socket tcpipSocket1;
		InetAddress serverAddr = null;
		SocketAddress socketadd = null;
		private DataOutputStream dataout = null;

		/**
		 * Only resolves the address and creates an unconnected socket; the blocking connect
		 * happens later in run, on this thread. A resolution failure is reported to the handler
		 * right away.
		 */
		public TcpipConnectThread(String serverAddress, Integer serverPort) {
			try {
				serverAddr = InetAddress.getByName(serverAddress);
				socketadd = new InetSocketAddress(serverAddr, serverPort);
				tcpipSocket1 = new Socket();

			} catch (Exception e) {
				handler.obtainMessage(
						HANDLER_MSG_EXCEPTION,
						-1,
						-1,
						"Socket Creation Failed: " + e.getMessage())
						.sendToTarget();
			}
		}

		public void run() {
			boolean okay = false;
			try {
				// Uses the one-argument connect, so the wait has no timeout of its own.
				tcpipSocket1.connect(socketadd);
				dataout = new DataOutputStream(tcpipSocket1.getOutputStream());
				dataout.flush();
				handler.obtainMessage(HANDLER_MSG_CONNECTED, -1, -1,
						"Socket Connected").sendToTarget();
				okay = true;
			} catch (Exception e) {
				try {
					SecuRemote.LOG("TCPIP connect exception");
					SecuRemote.LOG(e.getMessage());
					// On failure the socket is closed after a 500 ms pause, and deviceClosed is
					// set before the error is posted.
					Thread.sleep(500);
					if (tcpipSocket1 != null)
						tcpipSocket1.close();
					tcpipSocket1 = null;
				} catch (Exception se) {

				}
				deviceClosed = true;
				handler.obtainMessage(
						HANDLER_MSG_EXCEPTION,
						-1,
						-1,
						"Socket Connection Failed: " + e.getMessage())
						.sendToTarget();
			}

			if (okay) {
				// Clearing the field first keeps connectDataThread from cancelling this thread,
				// whose cancel would close the very socket being handed over.
				tcpipConnectThread = null;
				connectDataThread(tcpipSocket1);
			}
		}

		/**
		 * Closing the socket makes a connect still blocked in run throw, so run then takes its
		 * failure path.
		 */
		public void cancel() {
			try {
				SecuRemote.LOG("TCPIP cancel operation");
				if (tcpipSocket1 != null) {
					Thread.sleep(500);
					if (tcpipSocket1 != null)
						tcpipSocket1.close();
					tcpipSocket1 = null;
				}
			} catch (Exception e) {
				SecuRemote.LOG("TCPIP connect thread cancel: exception: " + e.getMessage().toString());
			}
		}
	}

	private class TcpipDataThread extends Thread {
		private Socket btSocket;
		private InputStream is;
		private DataInputStream dis;
		private OutputStream os;
		/**
		 * deviceClosed becomes false only here, once both streams are obtained.
		 * HANDLER_MSG_SOCKETED tells the handler that writes can now go through.
		 */
		public TcpipDataThread(Socket socket) {
			btSocket = socket;
			try {
				is = btSocket.getInputStream();
				dis = new DataInputStream(is);
				os = btSocket.getOutputStream();
				deviceClosed = false;
				handler.obtainMessage(HANDLER_MSG_SOCKETED, -1, -1,
						"Socket Opened").sendToTarget();
			} catch (Exception e) {
				deviceClosed = true;
				handler.obtainMessage(
						HANDLER_MSG_EXCEPTION,
						-1,
						-1,
						"Socket Opening Failed: "
								+ e.getMessage()).sendToTarget();
			}
		}

		public void writeData(byte[] data) {
			if (deviceClosed)
				return;

			if (os != null) {
				try {
					os.write(data);
				} catch (Exception e) {
					deviceClosed = true;
					handler.obtainMessage(
							HANDLER_MSG_EXCEPTION,
							-1,
							-1,
							"Socket Writing Failed: "
									+ e.getMessage())
							.sendToTarget();
				}
			}
		}

		/**
		 * Each frame starts with two bytes that give its total length, high byte first, counting
		 * those two bytes. The remaining bytes are read one at a time. The whole frame, length
		 * bytes included, is posted as a HANDLER_MSG_READ string with one char per byte.
		 */
		public void run() {
			int len_digit_0 = 0x00;
			int len_digit_1 = 0x00;
			boolean bufferLengthDigit1IsValid = false;
			int bufferLength = 0;

			try {
				for (;;) {

					// Buffer length processing -- first digit
					if (!bufferLengthDigit1IsValid) {
						int result = dis.read();
						if (result == -1)
							throw new EOFException();
						len_digit_0 = (result & 0xFF);
					}

					// Buffer length processing -- second digit
					if (!bufferLengthDigit1IsValid) {
						int result = dis.read();
						// If the second read hits end of stream, the flag stays false and the loop
						// goes back to read a new first byte.
						if (result != -1) {
							len_digit_1 = (result & 0xFF);

							bufferLengthDigit1IsValid = true;

							String hex_1 = Integer
									.toHexString(len_digit_1);
							while (hex_1.length() < 2)
								hex_1 = "0" + hex_1;
							// The first byte in hex, followed by the second padded to two hex
							// digits, is parsed as one 16-bit value. For example, bytes 0x01 and
							// 0x0A give "1"+"0a" = 0x10A = 266, so 264 data chars follow.
							bufferLength = Integer.valueOf(
									(Integer.toHexString(len_digit_0) + hex_1),
									16);
						}
					}

					// Main buffer data processing
					if (bufferLengthDigit1IsValid) {

						char bufferData[] = new char[bufferLength - 2];
						for (int idx = 0; idx < bufferData.length; idx++) {
							int received = dis.read();
							if (received == -1)
								throw new EOFException();
							// A '$' ends the read early and is itself kept. The unfilled slots
							// stay as zero chars, so the packet still has the full declared
							// length.
							if ((char) received == '$') {
								// terminate early if encounter $ in data section
								bufferData[idx] = (char) received;
								if (idx < bufferData.length - 1)
									SecuRemote.LOG("WARNING: BT: 0x24 found at index: "
											+ idx + " of " + bufferData.length);
								break;
							} else
								bufferData[idx] = (char) received;
						}

						char packet[] = new char[bufferData.length + 2];
						packet[0] = ((char) len_digit_0);
						packet[1] = ((char) len_digit_1);
						for (int idx = 0; idx < bufferData.length; idx++)
							packet[idx + 2] = bufferData[idx];

						handler.obtainMessage(HANDLER_MSG_READ, -1, -1,
								new String(packet)).sendToTarget();

						// Wait for (len_digit_0, len_digit_1) to be filled up
						// again
						bufferLengthDigit1IsValid = false;
					}
				}

			} catch (Exception e) {
				// Any failure ends the loop and marks the device closed, including end of stream
				// or streams closed by cancel. The error message is skipped while disconnect is
				// running.
				deviceClosed = true;
				if ( ! disconnecting ) {
				handler
						.obtainMessage(
								HANDLER_MSG_EXCEPTION,
								-1,
								-1,
								"Failed to communicate with SR device,please try again.")
						.sendToTarget();
				}
			}
		}

		/**
		 * Closing the streams makes the blocking read in run throw, which ends the thread. The
		 * socket itself is only checked for null here.
		 */
		public void cancel() throws Exception {
			if (btSocket != null) {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
		}
	}
}
