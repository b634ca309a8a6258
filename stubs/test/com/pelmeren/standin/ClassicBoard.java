package com.pelmeren.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a classic (Bluetooth RFCOMM) board: door lock (DOOR-), garage or gate opener (GARAGE-, FWSL, GATE-)
 * or light (LIGHT-), its kind taken from the serial. It is found by MAC address (ClassicBoardSocket), reads the
 * app's frames (2-byte length, type at [2], 36-byte header: phone [3..13], serial [15..29], date/time) and answers
 * from its own state in the layout the app parses ([0..1] length, [2] seq, [3] status, then the body).
 * Its rules: the first phone to pair becomes the owner (Administrator); other phones are refused until the owner
 * has added them as users, and pairing binds the phone's 16-byte secure key to its record. Operations need the
 * board's serial and the bound key of the calling phone (an opener takes its button 1 and the gate ops stop 9, open 10,
 * close 11); user changes need the owner's phone; the status query and version requests carry no key but need the
 * board's serial, pairing-init and e-mail requests are answered without checks. Discovery (type 8: [36] 1 on, 2 off)
 * needs a known phone; a board with discovery off is not found by the inquiry. Settings (type 3) need a
 * known phone: PIN changes (admin 1 / BT 2) the right old PIN, lock settings (3-8) and LED settings (9) a value.
 * A board with a firmware version answers pairing and operations with its state + 50 (100/101) and swaps versions
 * (type 9: the app's version in, its own back, ending in '$').
 * A Guardian garage (version starting "20") knows its users by 7-char invite code, which the header carries in place
 * of the phone (the first pairing's code becomes the owner's record, admin 4): user records (name, code, option byte:
 * notify 16, PIN 8, admin 4) change through the 67-byte user
 * request (an admin's: 1 add, 2 modify, 6 as access = unlink, 3 delete), each change bumping the user-record version
 * that status, operation and user-list replies carry at [4]; the status reply has the door at [5]; a code's first
 * operation binds the calling phone's key; type 12 lists the records, type 15 the audit trail (a record per
 * operation, time from the request header), type 7 reads/sets/clears the caller's e-mail if its notify bit is set.
 */
public class ClassicBoard {

    static final Map<String, ClassicBoard> BY_ADDRESS = new ConcurrentHashMap<>();

    /** A user record as the board keeps it; sent to the app as 34 bytes. */
    public static final class User {
        public String name, phone, email = "";
        public int id, type, days, mm = 1, dd = 1, yy = 1, option;
        public boolean admin;
        public byte[] key;
    }

    public final String serial, address;
    /** Bolt thrown (DOOR-), door up (garage/gate), lamp on and its brightness % (LIGHT-). */
    public volatile boolean locked = true, open, ledOn, discoverable = true;
    public volatile int ledPct = 50;
    /** Lock settings as the query reports them; an opener reports its gate type where a lock has its battery. */
    public volatile int battery = 100, audio = 1, autolock = 0, lockType = 1, battType = 1, powerMode = 1, gateType = 3;
    /** LIGHT-: clock YY MM DD HH MM (1/1/12 until set); schedule weekday [0..5], weekend [6..11]: on, %, on/off h:m. */
    public final byte[] clock = { 12, 1, 1, 0, 0 }, schedule = new byte[12];
    /** Firmware version for the version exchange (none: null), and the app's version it was last told. */
    public volatile String version, appVersion;
    /** False: the board takes the link and reads requests but never answers (hung firmware). */
    public volatile boolean answering = true;
    public final List<User> users = new CopyOnWriteArrayList<>();
    public String adminPass = "1234", btPin = "1234";
    /** Guardian: user-record version, most users, audit records (20 bytes: time 5, type 1, name 12, request, status). */
    public volatile int userVersion = 1, userLimit = 8;
    public final List<byte[]> audit = new CopyOnWriteArrayList<>();
    private final byte[] time = { 1, 1, 25, 8, 30 };
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private int seq;

    public ClassicBoard(String serial, String address) {
        this.serial = serial;
        this.address = address;
    }

    /** Powers the board up within radio range. */
    public ClassicBoard register() {
        BY_ADDRESS.put(address, this);
        return this;
    }

    /** Takes every board out of range, dropping their links. */
    public static void clearAll() {
        for (ClassicBoard b : BY_ADDRESS.values())
            for (Link l : b.links)
                l.drop();
        BY_ADDRESS.clear();
    }

    /** The radio's inquiry: while the phone is discovering, every board in range answers with its name. */
    public static void inquiry() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (!a.isDiscovering())
            return;
        Context c = RuntimeEnvironment.getApplication();
        for (ClassicBoard b : BY_ADDRESS.values()) {
            if (!b.discoverable)
                continue;
            BluetoothDevice d = a.getRemoteDevice(b.address);
            shadowOf(d).setName(b.serial);
            c.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                    .putExtra(BluetoothDevice.EXTRA_NAME, b.serial));
        }
        a.cancelDiscovery();
        c.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** Adds a record as the owner's earlier user requests would have. */
    public User user(String name, String phone, int type, String email) {
        User u = new User();
        u.name = name;
        u.phone = phone;
        u.type = type;
        u.email = email;
        for (User x : users)
            u.id = Math.max(u.id, x.id);
        u.id++;
        users.add(u);
        return u;
    }

    Link accept() {
        Link l = new Link();
        links.add(l);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    int hi = l.toBoard.in.read(), lo = l.toBoard.in.read();
                    byte[] f = new byte[Math.max(hi << 8 | lo, 2)];
                    for (int i = 2; i < f.length; i++)
                        f[i] = (byte) l.toBoard.in.read();
                    byte[] r = answer(f);
                    if (answering)
                        l.toApp.out.write(r);
                }
            } catch (IOException e) {
                // link dropped by the phone or the board
            }
        }, "classic-board " + serial);
        t.setDaemon(true);
        t.start();
        return l;
    }

    synchronized byte[] answer(byte[] f) {
        if (f.length < 36)
            return reply(8);
        String phone = text(f, 3, 11);
        System.arraycopy(f, 31, time, 0, 5);
        boolean g = guardian();
        switch (f[2]) {
        case 11: // pairing init
            return reply(0);
        case 1:
            return pair(f, phone);
        case 4:
            return operate(f, phone);
        case 5:
            return serialOk(f) ? query() : reply(12);
        case 2:
            return g ? invite(f, phone) : userRequest(f, phone);
        case 12:
        case 15:
            return find(phone) == null ? reply(2) : reply(0, f[2] == 12 ? guardianUsers() : auditBlock());
        case 3:
            return setting(f, phone);
        case 9:
            if (version == null || f.length < 46)
                return reply(13);
            if (!serialOk(f))
                return reply(12);
            appVersion = text(f, 37, 9);
            return reply(0, (version + "$").getBytes(StandardCharsets.US_ASCII));
        case 7:
            User u = find(phone);
            if (u == null || (g ? (u.option & 16) == 0 : u.email.isEmpty()))
                return reply(17);
            if (g && f[36] != 2) { // 1 set, 3 clear
                u.email = f[36] == 1 ? text(f, 37, 40) : "";
                return reply(0, (byte) ++userVersion);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (g)
                b.write(userVersion);
            put(b, u.email, 40);
            return reply(0, b.toByteArray());
        case 8: // discovery: 1 on, 2 off
            if (find(phone) == null)
                return reply(2);
            if (f.length < 37)
                return reply(8);
            discoverable = f[36] == 1;
            return reply(0);
        default:
            return reply(13);
        }
    }

    private byte[] pair(byte[] f, String phone) {
        if (f.length < 68)
            return reply(8);
        if (!serialOk(f))
            return reply(12);
        User u = find(phone);
        if (u == null) {
            for (User x : users)
                if (x.admin)
                    return reply(2);
            u = user(text(f, 36, 16), phone, 1, "");
            u.admin = true;
            u.option = guardian() ? 4 : 0;
        }
        u.key = Arrays.copyOfRange(f, 52, 68);
        return reply(state(), userBlock());
    }

    private byte[] operate(byte[] f, String phone) {
        if (f.length < 53)
            return reply(8);
        if (!serialOk(f))
            return reply(12);
        User u = find(phone);
        if (u == null)
            return reply(2);
        if (u.key == null && guardian())
            u.key = Arrays.copyOfRange(f, 37, 53);
        if (u.key == null)
            return reply(1);
        if (!Arrays.equals(u.key, Arrays.copyOfRange(f, 37, 53)))
            return reply(21);
        boolean door = serial.startsWith("DOOR"), light = serial.startsWith("LIGHT");
        if (door && (f[36] == 3 || f[36] == 4))
            locked = f[36] == 4;
        else if (!door && !light && f[36] == 1) // the opener's push button
            open = !open;
        else if (!door && !light && f[36] >= 9 && f[36] <= 11) // gate stop 9 (stays), open 10, close 11
            open = f[36] == 9 ? open : f[36] == 10;
        else
            return reply(13);
        if (!guardian())
            return reply(state(), userBlock());
        log(u.name, open ? 20 : 21, 0);
        return reply(state(), (byte) userVersion);
    }

    /** Appends an audit record at the time of the last request. */
    public synchronized void log(String name, int request, int status) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(time, 0, 5);
        b.write(1);
        put(b, name, 12);
        b.write(request);
        b.write(status);
        audit.add(b.toByteArray());
    }

    public boolean guardian() {
        return version != null && version.startsWith("20");
    }

    /** Guardian user request: [36] action, name [37..51], code [53..63], option [65], access [66]. */
    private byte[] invite(byte[] f, String code) {
        User a = find(code), u;
        if (a == null || !a.admin && (a.option & 4) == 0)
            return reply(2);
        if (f.length < 67)
            return reply(8);
        if (!serialOk(f))
            return reply(12);
        u = find(text(f, 53, 11));
        if (f[36] == 1 && u != null)
            return reply(7);
        if (f[36] == 1 && users.size() >= userLimit)
            return reply(75);
        if (f[36] == 1)
            u = user("", text(f, 53, 11), 0, "");
        else if (u == null)
            return reply(76);
        if (f[36] == 3)
            users.remove(u);
        u.name = text(f, 37, 15);
        u.option = f[65];
        if (f[66] == 6)
            u.key = null;
        return reply(0, (byte) ++userVersion);
    }

    private byte[] query() {
        if (guardian())
            return reply(0, (byte) userVersion, (byte) (open ? 0 : 1));
        if (serial.startsWith("LIGHT")) {
            byte[] b = new byte[20]; // [4], pct, power, date/time 5, schedule 12
            b[1] = (byte) ledPct;
            b[2] = (byte) (ledOn ? 1 : 0);
            System.arraycopy(clock, 0, b, 3, 5);
            System.arraycopy(schedule, 0, b, 8, 12);
            return reply(0, b);
        }
        boolean door = serial.startsWith("DOOR");
        int[] v = { door ? (locked ? 1 : 0) : (open ? 0 : 1), door ? battery : gateType, audio, autolock, lockType,
                battType, powerMode };
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return reply(0, b);
    }

    private byte[] userRequest(byte[] f, String phone) {
        if (f.length < 71)
            return reply(13);
        User a = find(phone);
        if (a == null || !a.admin)
            return reply(2);
        User u = find(text(f, 54, 11));
        if (f[36] == 1 && u == null)
            u = user("", text(f, 54, 11), 0, "");
        else if (u == null)
            return reply(76);
        if (f[36] == 3) {
            users.remove(u);
            return reply(0);
        }
        u.id = f[37] & 0xff;
        u.name = text(f, 38, 15);
        u.type = f[66];
        u.days = f[67] & 0xff;
        u.mm = f[68];
        u.dd = f[69];
        u.yy = f[70];
        u.email = f.length >= 111 ? text(f, 71, 40) : "";
        if (u.type == 6) // unlink key
            u.key = null;
        return reply(0);
    }

    private byte[] setting(byte[] f, String phone) {
        if (find(phone) == null)
            return reply(2);
        if (f.length < 38)
            return reply(8);
        int v = f[37] & 0xff;
        if ((f[36] == 1 || f[36] == 2) && f.length >= 61) { // old PIN [37..47], new PIN [49..59]
            boolean admin = f[36] == 1;
            if (!text(f, 37, 11).equals(admin ? adminPass : btPin))
                return reply(admin ? 5 : 6);
            if (admin)
                adminPass = text(f, 49, 11);
            else
                btPin = text(f, 49, 11);
            return reply(0);
        }
        switch (f[36]) {
        case 3: // battery refresh
            return reply(0, (byte) battery);
        case 4:
            audio = v;
            return reply(0);
        case 5:
            autolock = v;
            return reply(0);
        case 6:
            lockType = v;
            return reply(0);
        case 7:
            powerMode = v;
            return reply(0);
        case 8:
            gateType = v;
            return reply(0);
        }
        if (!serial.startsWith("LIGHT") || f.length < 44 || f[36] != 9)
            return reply(13);
        if (f[37] == 2)
            ledOn = f[43] != 0;
        else if (f[37] == 1)
            ledPct = f[43];
        else if (f[37] == 3 && (f[38] == 1 || f[38] == 2)) // weekday 1 / weekend 2, %, on h:m, off h:m
            System.arraycopy(new byte[] { (byte) (f[40] != f[42] || f[41] != f[43] ? 1 : 0), f[39], f[40], f[41],
                    f[42], f[43] }, 0, schedule, f[38] * 6 - 6, 6);
        else if (f[37] == 4) // YY MM DD HH MM, weekday
            System.arraycopy(f, 38, clock, 0, 5);
        else
            return reply(13);
        return reply(0, (byte) ledPct);
    }

    private int state() {
        if (serial.startsWith("LIGHT"))
            return 0;
        return (serial.startsWith("DOOR") ? (locked ? 51 : 50) : (open ? 50 : 51)) + (version == null ? 0 : 50);
    }

    private boolean serialOk(byte[] f) {
        return text(f, 15, 15).equals(serial.length() > 15 ? serial.substring(0, 15) : serial);
    }

    private User find(String phone) {
        for (User u : users)
            if (u.phone.equals(phone))
                return u;
        return null;
    }

    /** [4] version, [5] n, n records (name 16, code 12, option), BT PIN 12. */
    private byte[] guardianUsers() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(userVersion);
        b.write(users.size());
        for (User u : users) {
            put(b, u.name, 16);
            put(b, u.phone, 12);
            b.write(u.option);
        }
        put(b, btPin, 12);
        return b.toByteArray();
    }

    private byte[] auditBlock() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(userVersion);
        b.write(audit.size());
        for (byte[] r : audit)
            b.write(r, 0, r.length);
        return b.toByteArray();
    }

    /** [4] 0, [5] n, n records (name 16, phone 12, id, type, days, month, day, year), admin password 12, BT PIN 12. */
    private byte[] userBlock() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(users.size());
        for (User u : users) {
            put(b, u.name, 16);
            put(b, u.phone, 12);
            for (int v : new int[] { u.id, u.type, u.days, u.mm, u.dd, u.yy })
                b.write(v);
        }
        put(b, adminPass, 12);
        put(b, btPin, 12);
        return b.toByteArray();
    }

    private byte[] reply(int status, byte... body) {
        byte[] r = new byte[4 + body.length];
        r[0] = (byte) (r.length >> 8);
        r[1] = (byte) r.length;
        r[2] = (byte) ++seq;
        r[3] = (byte) status;
        System.arraycopy(body, 0, r, 4, body.length);
        return r;
    }

    private static void put(ByteArrayOutputStream b, String s, int n) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < n; i++)
            b.write(i < t.length ? t[i] : 0);
    }

    private static String text(byte[] f, int off, int n) {
        int end = off;
        while (end < off + n && end < f.length && f[end] != 0)
            end++;
        return new String(f, off, end - off, StandardCharsets.US_ASCII).trim();
    }

    /** One RFCOMM link: a byte pipe each way. */
    static final class Link {
        final Pipe toApp = new Pipe(), toBoard = new Pipe();

        void drop() {
            toApp.shut();
            toBoard.shut();
        }
    }

    /** Blocking byte queue; once shut, reads end in IOException after the queued bytes, writes fail. */
    static final class Pipe {
        private final LinkedBlockingQueue<Integer> q = new LinkedBlockingQueue<>();
        private volatile boolean closed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                int b;
                try {
                    b = q.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                if (b < 0) {
                    q.offer(-1);
                    throw new IOException("bt socket closed, read return: -1");
                }
                return b;
            }

            @Override
            public void close() {
                shut();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                if (closed)
                    throw new IOException("Broken pipe");
                q.offer(b & 0xff);
            }

            @Override
            public void close() {
                shut();
            }
        };

        synchronized void shut() {
            if (!closed) {
                closed = true;
                q.offer(-1);
            }
        }
    }
}
