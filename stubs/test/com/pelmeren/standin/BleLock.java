/*
 * Stand-in for the BLE lock hardware, a smart deadbolt (serial RAS...) or smart safe (SAF...):
 * what the phone sees over the air. Its GATT services and characteristics are built from the
 * app's own command database (src/main/assets/securemote_ble.db, tables Services and
 * Characteristics; the safe serves the deadbolt's services). It advertises its TEA-encrypted
 * serial to LE scans (at its signal strength, rssi) while nobody is connected, and answers every
 * operationRequest the app writes from its own state: bolt, paired users (invite code, name,
 * options, phone key), battery, software revision, e-mail, auto-lock/unlock flags and audit log. Made by keyFob(),
 * it is a key fob instead: it serves the database's key fob service, advertises that service's
 * UUID, and keeps the lock serial and invite code it is configured for. The link to the app goes
 * through BleGattShadow/BleDeviceShadow; GATT callbacks run on the lock's own radio thread, as on
 * a binder thread (RSSI readings too), and scan results on the main thread.
 */
package com.pelmeren.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

public class BleLock {
	static final Map<String, BleLock> BY_ADDRESS = new ConcurrentHashMap<>();
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int[] TEA_KEY = { 0xD1D2A3A4, 0xB5E8F5C6, 0xE23F4A78, 0x0F4E6CF9 };

	public static class User {
		public final String code;
		public String name, key;
		public int options;

		public User(String code, String name, int options, String key) {
			this.code = code; this.name = name; this.options = options; this.key = key;
		}
	}

	public final String serial;
	public volatile boolean locked = true, inRange = true;
	public volatile int battery = 80, autoLockUnlock, rssi = -60;
	/** The phone's last connection came by itself (AutoConnection), and it said it is near (Set Device Range). */
	public volatile boolean autoConnected, phoneNear;
	public volatile String email1 = "", email2 = "", software = "2.0.3";
	/** A key fob's configuration: the lock it operates and its user's invite code on that lock. */
	public volatile String fobSerial, fobCode;
	public final List<User> users = new CopyOnWriteArrayList<>();
	public final List<byte[]> audit = new CopyOnWriteArrayList<>();
	final List<BluetoothGattService> services = new ArrayList<>();
	private final Map<UUID, String> names = new HashMap<>();
	private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
	private final BluetoothDevice device;
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
	private volatile BleGattShadow link;
	private volatile boolean scanPending;
	private final AtomicInteger busy = new AtomicInteger();
	/** Values written in this connection, by characteristic name, and the user it authorised. */
	private final Map<String, byte[]> written = new HashMap<>();
	private User session;

	public BleLock(String address, String serial, String dbFile) {
		this.serial = serial;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
		// the safe serves the deadbolt's services
		Cursor c = db.rawQuery("SELECT S.ServiceUUID, C.CharUUID, C.CharName, C.IsObservable FROM Services S"
				+ " JOIN Characteristics C ON C.ServiceId = S.ID JOIN Devices D ON D.ID = S.DeviceId"
				+ " WHERE D.localName = ? ORDER BY S.ID, C.ID", new String[] { serial == null ? "Keyfob" : "RAS" });
		BluetoothGattService s = null;
		while (c.moveToNext()) {
			UUID su = UUID.fromString(c.getString(0));
			if (s == null || !s.getUuid().equals(su))
				services.add(s = new BluetoothGattService(su, BluetoothGattService.SERVICE_TYPE_PRIMARY));
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(c.getString(1)),
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			if (c.getInt(3) == 1)
				ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			s.addCharacteristic(ch);
			names.put(ch.getUuid(), c.getString(2));
			chars.put(c.getString(2), ch);
		}
		c.close();
		db.close();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		BY_ADDRESS.put(address, this);
		radio.scheduleWithFixedDelay(() -> advertise(adapter), 20, 50, TimeUnit.MILLISECONDS);
	}

	public static BleLock keyFob(String address, String dbFile) {
		return new BleLock(address, null, dbFile);
	}

	static BleLock at(String address) {
		return BY_ADDRESS.get(address);
	}

	public static void clearAll() {
		for (BleLock l : BY_ADDRESS.values())
			l.radio.shutdownNow();
		BY_ADDRESS.clear();
	}

	public boolean connected() {
		return link != null;
	}

	/** Like the phone's stack, an exception thrown by the app's callback is logged, not raised. */
	private void onRadio(Runnable r, long delayMs) {
		busy.incrementAndGet();
		radio.schedule(() -> {
			try {
				r.run();
			} catch (Exception e) {
				Log.w("BluetoothGatt", "Unhandled exception in callback", e);
			} finally {
				busy.decrementAndGet();
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	/** Nothing on the air: the app's last GATT request is answered and it has asked for no other. */
	public boolean quiet() {
		return busy.get() == 0;
	}

	/**
	 * Advertisement: flags, a name, then manufacturer data whose bytes 10..25 are the encrypted
	 * serial. The phone hands scan results to the app on its main thread, as BluetoothLeScanner does.
	 */
	private void advertise(BluetoothAdapter adapter) {
		if (link != null || !inRange || scanPending)
			return;
		byte[] adv = new byte[62];
		if (serial == null) { // a key fob: flags, then its 128-bit service UUID, least significant byte first
			UUID u = services.get(0).getUuid();
			System.arraycopy(new byte[] { 2, 1, 6, 17, 7 }, 0, adv, 0, 5);
			java.nio.ByteBuffer.wrap(adv, 5, 16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
					.putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
		} else {
			System.arraycopy(new byte[] { 2, 1, 6, 4, 9, 0, 0, 0, 17, (byte) 0xFF }, 0, adv, 0, 10);
			System.arraycopy(ascii(serial), 0, adv, 5, 3);
			System.arraycopy(encrypt(Arrays.copyOf(ascii(serial), 16)), 0, adv, 10, 16);
		}
		scanPending = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			scanPending = false;
			for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
				if (shadowOf(adapter).getLeScanCallbacks().contains(cb))
					cb.onLeScan(device, rssi, adv);
		});
	}

	static byte[] encrypt(byte[] plain) {
		java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(plain), out = java.nio.ByteBuffer.allocate(16);
		for (int block = 0; block < 2; block++) {
			int v0 = in.getInt(), v1 = in.getInt(), sum = 0;
			for (int i = 0; i < 32; i++) {
				sum += 0x9E3779B9;
				v0 += ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + TEA_KEY[1]);
				v1 += ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + TEA_KEY[3]);
			}
			out.putInt(v0).putInt(v1);
		}
		return out.array();
	}

	// ---- the GATT link, called by BleGattShadow / BleDeviceShadow from the app's threads ----

	void connect(BleGattShadow g) {
		onRadio(() -> {
			if (!inRange || link != null || g.closed)
				return;
			link = g;
			written.clear();
			session = null;
			g.callback().onConnectionStateChange(g.gatt, 0, 2);
		}, 20);
	}

	/** The link ends some connection events after the request, as over the air. */
	void disconnect(BleGattShadow g) {
		onRadio(() -> {
			if (link != g)
				return;
			link = null;
			if (!g.closed)
				g.callback().onConnectionStateChange(g.gatt, 0, 0);
		}, 50);
	}

	void discover(BleGattShadow g) {
		onRadio(() -> { if (link == g) g.callback().onServicesDiscovered(g.gatt, 0); }, 0);
	}

	/** The phone's radio measures the link's signal at a later connection event; out of range the link times out. */
	void readRssi(BleGattShadow g) {
		onRadio(() -> {
			if (link != g)
				return;
			if (!inRange) {
				link = null;
				g.callback().onConnectionStateChange(g.gatt, 8, 0);
			} else
				g.callback().onReadRemoteRssi(g.gatt, rssi, 0);
		}, 10);
	}

	void writeDescriptor(BleGattShadow g, BluetoothGattDescriptor d, byte[] v) {
		onRadio(() -> {
			if (link != g)
				return;
			if (d.getUuid().equals(CCCD) && v != null && v.length == 2 && (v[0] & 3) != 0)
				g.subscribed.add(d.getCharacteristic().getUuid());
			g.callback().onDescriptorWrite(g.gatt, d, 0);
		}, 0);
	}

	void write(BleGattShadow g, BluetoothGattCharacteristic c, byte[] v) {
		onRadio(() -> {
			if (link != g)
				return;
			g.callback().onCharacteristicWrite(g.gatt, c, 0);
			String name = names.get(c.getUuid());
			if ("operationRequest".equals(name))
				request(v);
			else
				written.put(name, v);
		}, 0);
	}

	void read(BleGattShadow g, BluetoothGattCharacteristic c) {
		onRadio(() -> {
			if (link != g)
				return;
			byte[] v = value(names.get(c.getUuid()));
			c.setValue(v);
			g.callback().onCharacteristicRead(g.gatt, c, v, 0);
		}, 0);
	}

	/** A notification reaches the app only on a characteristic it subscribed to. */
	private void notifyApp(String name, byte[] v) {
		BleGattShadow g = link;
		BluetoothGattCharacteristic c = chars.get(name);
		if (g == null || g.closed || !g.subscribed.contains(c.getUuid()) || !g.notifying.contains(c.getUuid()))
			return;
		c.setValue(v);
		g.callback().onCharacteristicChanged(g.gatt, c, v);
	}

	private void status(int code) {
		notifyApp("operationStatus", new byte[] { (byte) code });
	}

	// ---- the lock's firmware ----

	private byte[] value(String name) {
		switch (name) {
		case "softwareRevision": return ascii(software);
		case "manufacturerName": return ascii("Pelmeren");
		case "modelNumber": return ascii(serial.substring(0, 3) + "-1");
		case "hardwareRevision": return ascii("1.0");
		case "batteryLevel": return new byte[] { (byte) battery };
		case "autoLockUnlock": return new byte[] { (byte) autoLockUnlock };
		case "deviceStatus": return new byte[] { (byte) (locked ? 1 : 0) };
		case "usersDatabaseRevision": case "usersCount": return new byte[] { (byte) users.size() };
		case "auditLogCount": return new byte[] { (byte) audit.size() };
		case "email1": return email1.isEmpty() ? new byte[1] : ascii(email1);
		case "email2": return email2.isEmpty() ? new byte[1] : ascii(email2);
		case "deviceUserKeyFob": return fobCode == null ? new byte[1] : ascii(fobCode);
		default: return new byte[1];
		}
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private String text(String name) {
		byte[] v = written.get(name);
		return v == null ? "" : new String(v, StandardCharsets.US_ASCII).trim();
	}

	/** The user with the invite code and, if one is given, that phone key (a safe's users share a code). */
	private User user(String code, String key) {
		for (User u : users)
			if (u.code.equals(code) && (key == null || key.equals(u.key)))
				return u;
		return null;
	}

	/** 20-byte user record: invite code 7, name 12, options 1. */
	private static byte[] record(User u) {
		byte[] r = new byte[20];
		System.arraycopy(ascii(u.code), 0, r, 0, Math.min(7, u.code.length()));
		System.arraycopy(ascii(u.name), 0, r, 7, Math.min(12, u.name.length()));
		r[19] = (byte) u.options;
		return r;
	}

	/** The written operationRequest: request code, month, day, year-2000, hour, minute, second. */
	private void request(byte[] r) {
		if (r == null || r.length != 7 || r[1] < 1 || r[1] > 12 || r[2] < 1 || r[2] > 31 || r[4] > 23
				|| r[5] > 59 || r[6] > 59) {
			status(13);
			return;
		}
		int op = r[0] & 0xFF;
		if (serial == null) {                                              // a key fob
			String lock = text("serialNumber");
			if (op == 2) {                                                 // configure for this lock and code
				fobSerial = lock;
				fobCode = text("deviceUserKeyFob");
			}
			status(op == 1 ? (lock.equals(fobSerial) ? 1 : 2) : op == 2 ? 1 : 13);
			return;
		}
		boolean serialOk = serial.equals(text("serialNumber"));
		String code = text("userAuthPhone"), key = text("userAuthKey");
		switch (op) {
		case 14: status(serialOk ? 13 : 12); return;                      // pair init
		case 43: status(1); return;                                        // keep the link
		case 40: session = serialOk ? user(code, key) : null; return;     // authorization
		case 41: case 42: autoConnected = op == 41; return;                // auto / manual connection
		case 1: log(r, op, pair(serialOk, code, key)); return;
		}
		User u = session;
		if (u == null) {
			status(5);
			return;
		}
		switch (op) {
		case 2: case 3:                                                    // unlock, lock
			boolean lock = op == 3;
			int result = battery < 5 ? 23 : locked == lock ? (lock ? 17 : 18) : 1;
			if (result == 1) {
				status(16);
				locked = lock;
			}
			log(r, op, result);
			return;
		case 44: for (User each : users) notifyApp("userRecord", record(each)); return;
		case 45: for (byte[] each : audit) notifyApp("auditLogRecord", each); return;
		case 4: case 5: case 6: case 12: log(r, op, users(op, u)); return;
		case 25: email1 = text("email1"); email2 = text("email2"); status(1); return;
		case 35: autoLockUnlock = written.get("autoLockUnlock")[0]; status(1); return;
		case 7: phoneNear = text("deviceRange").equals("1"); status(1); return;
		case 46: status(1); return;
		default: status(13);
		}
	}

	private int pair(boolean serialOk, String code, String key) {
		if (!serialOk)
			return 12;
		User u = user(code, null);
		if (serial.startsWith("SAF")) {                                    // a safe: fixed code, two phones
			if (!code.equals("FWSRD01"))
				return 14;
			if ((u = user(code, key)) == null && users.size() >= 2)
				return 12;
			if (u == null)
				users.add(u = new User(code, users.isEmpty() ? "ADMIN" : "USER", users.isEmpty() ? 4 : 0, null));
		} else if (users.isEmpty())
			users.add(u = new User(code, "ADMIN", 4, null));
		else if (u == null)
			return 14;
		else if (u.key != null && !u.key.equals(key))
			return 22;
		u.key = key;
		session = u;
		return 1;
	}

	/** Add (4), delete (5), unlink (6) or update (12) the user in the written deviceUser record. */
	private int users(int op, User by) {
		byte[] rec = written.get("deviceUser");
		if ((by.options & 4) == 0 || rec == null || rec.length < 20)
			return 5;
		String code = new String(rec, 0, 7, StandardCharsets.US_ASCII).trim();
		String name = new String(rec, 7, 12, StandardCharsets.US_ASCII).trim();
		User u = user(code, null);
		if (op == 4) {
			if (u != null)
				return 22;
			if (users.size() >= 10)
				return 12;
			users.add(new User(code, name, rec[19] & 0xFF, null));
		} else if (u == null) {
			return 10;
		} else if (op == 5) {
			users.remove(u);
		} else if (op == 6) {
			u.key = null;
		} else {
			u.name = name;
			u.options = rec[19] & 0xFF;
		}
		return 1;
	}

	/** Answers the request and keeps an audit record: time, type, user name 12, request, status. */
	private void log(byte[] r, int op, int result) {
		byte[] a = new byte[20];
		System.arraycopy(r, 1, a, 0, 5);
		User u = session;
		if (u != null)
			System.arraycopy(ascii(u.name), 0, a, 6, Math.min(12, u.name.length()));
		a[18] = (byte) op;
		a[19] = (byte) result;
		audit.add(a);
		status(result);
	}

	// ---- what people do at the door ----

	/** The exterior smart button: toggles the bolt and tells a connected app (28 locked, 29 unlocked). */
	public void pressSmartButton() {
		onRadio(() -> {
			if (battery < 5) {
				status(23);
				return;
			}
			locked = !locked;
			status(locked ? 28 : 29);
		}, 0);
	}
}
