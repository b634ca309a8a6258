/*
 * Stand-in for the online server that OnlineComm talks to (replaces the vendor's server behind
 * https://www.doorlink.example/MobileInterface/Communication/MessageHandler). An HTTPS server on this machine,
 * port 443 of 127.0.0.1; the surefire argLine maps www.doorlink.example to 127.0.0.1 with -Djdk.net.hosts.file.
 * Its certificate for www.doorlink.example is made at run time with keytool and trusted through
 * javax.net.ssl.trustStore (TLS on the JDK's provider while the server runs). Each POST body is parsed as the app's <Messages><Message MessageType=..> envelope and
 * answered from the server's own state: accounts (phone -> security token), devices by serial (owner, users,
 * gateway, door state), invite codes it issued, keys it handed out with their expiry, gateway instructions.
 */
package com.pelmeren.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class OnlineServer {
    public static final String HOST = "www.doorlink.example", PATH = "/MobileInterface/Communication/MessageHandler";
    private static final char[] PASS = "standin".toCharArray();
    private static final String CODE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** A lock/garage board known to the server; door state as DeviceStatusResponse gives it. */
    public static class Device {
        public final String serial, owner;
        public final Map<String, String[]> users = new LinkedHashMap<>(); // user id -> {name, phone}
        public boolean gateway, gatewayOnline = true;
        public int doorStatus;
        public String btPin = "1234";
        Device(String serial, String owner) { this.serial = serial; this.owner = owner; }
        public boolean member(String phone) {
            if (phone.equals(owner)) return true;
            for (String[] u : users.values()) if (u[1].equals(phone)) return true;
            return false;
        }
    }

    public static class Instruction {
        public final String id, serial, btPin;
        public final int opType;
        public int status; // 0 pending, 1 done, 2 failed, 3 expired
        public String failure = "";
        int polls;
        Instruction(String id, String serial, int opType, String btPin) {
            this.id = id; this.serial = serial; this.opType = opType; this.btPin = btPin;
        }
    }

    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    public final Map<String, String[]> invites = new HashMap<>();        // code -> {serial, name, email}
    public final Map<String, long[]> keys = new LinkedHashMap<>();       // Base64 key -> {expires at ms}
    public final Map<String, Instruction> instructions = new LinkedHashMap<>();
    public final List<String[]> mail = new ArrayList<>();                // {to, subject, text}
    public final List<String[]> statusUpdates = new ArrayList<>();       // {serial, phone, type, result, time}
    public final List<String> received = new ArrayList<>();              // message types in order
    public int keyMinutes = 30, expirePolls = 3;

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private HttpsServer server;

    public synchronized Device device(String serial, String owner) {
        Device d = new Device(serial, owner);
        devices.put(serial, d);
        return d;
    }

    public synchronized void account(String phone, String securityToken) { tokens.put(phone, securityToken); }

    public synchronized String invite(String serial, String name, String email) {
        StringBuilder code = new StringBuilder();
        do {
            code.setLength(0);
            for (int i = 0; i < 7; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        } while (invites.containsKey(code.toString()));
        invites.put(code.toString(), new String[]{serial, name, email});
        return code.toString();
    }

    public void start() throws Exception {
        File p12 = certificate();
        // Robolectric puts Conscrypt first, and Conscrypt keeps the first default trust manager of the JVM (made by
        // any earlier TLS use, before this certificate existed); the JDK's provider reads the trust store anew.
        // Robolectric puts Conscrypt back for the next test.
        Security.removeProvider("Conscrypt");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) { ks.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // port 443 is this machine's own: a test run in another JVM may hold it for a moment
        for (long end = System.currentTimeMillis() + 30000; server == null; Thread.sleep(100)) {
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 8);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, ex -> {
            byte[] out;
            int code = 200;
            if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                out = new byte[0];
            } else {
                out = handle(ex.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    public void stop() { if (server != null) server.stop(0); }

    private static File store;

    /** A key pair for www.doorlink.example, made once per test run; the JVM's TLS clients trust it. */
    private static synchronized File certificate() throws Exception {
        if (store == null) {
            File f = new File("target/online-standin/doorlink.p12");
            f.getParentFile().mkdirs();
            f.delete();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "doorlink", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", f.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + log);
            System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            store = f;
        }
        return store;
    }

    synchronized String handle(byte[] body) {
        Element msg, req;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            msg = (Element) root.getElementsByTagName("Message").item(0);
            req = null;
            for (Node n = msg.getFirstChild(); n != null && req == null; n = n.getNextSibling())
                if (n instanceof Element) req = (Element) n;
        } catch (Exception e) {
            return reply("ErrorResponse", "", "Succeeded=\"false\" ErrorMessage=\"Malformed request\"", "");
        }
        String type = msg.getAttribute("MessageType");
        received.add(type);
        String phone = msg.getAttribute("PhoneNumber"), serial = msg.getAttribute("DeviceSerialNumber");
        String token = msg.hasAttribute("SecurityToken") ? msg.getAttribute("SecurityToken") : req.getAttribute("SecurityToken");
        String resp = type.endsWith("Request") ? type.substring(0, type.length() - 7) + "Response" : type + "Response";
        if (!token.equals(tokens.get(phone)))
            return fail(resp, serial, "Unknown account");
        Device dev = devices.get(serial);
        String kind = req.getAttribute("Type");
        if (type.equals("QueryRequest") && kind.equals("AccountInformation"))
            return ok(resp, serial, "PairedGateway=\"" + (dev != null && dev.gateway && dev.member(phone) ? "Y" : "N") + "\"", "");
        if (dev == null)
            return fail(resp, serial, "Unknown device");
        switch (type) {
            case "QueryRequest":
                if (kind.equals("UserCheck"))
                    return ok(resp, serial, "UserExists=\"" + dev.member(phone) + "\"", "");
                break;
            case "AcceptInviteRequest": {
                String[] inv = invites.get(req.getAttribute("InviteCode"));
                if (inv == null || !inv[0].equals(serial))
                    return fail(resp, serial, "Invalid invite code");
                invites.remove(req.getAttribute("InviteCode"));
                dev.users.put(newId(), new String[]{inv[1], phone});
                return ok(resp, serial, "", "");
            }
        }
        if (!dev.member(phone))
            return fail(resp, serial, "You are not a user of this device");
        switch (type) {
            case "AuthRequest": {
                int op = Integer.parseInt(req.getAttribute("OperationType"));
                if (op == 0) {
                    byte[] k = new byte[32];
                    random.nextBytes(k);
                    String key = Base64.getEncoder().encodeToString(k);
                    keys.put(key, new long[]{System.currentTimeMillis() + keyMinutes * 60000L});
                    return ok(resp, serial, "", "<Key ExpiresMins=\"" + keyMinutes + "\">" + key + "</Key>");
                }
                if (!dev.gateway)
                    return fail(resp, serial, "No gateway is paired with this device");
                Instruction in = instruct(serial, op, req.getAttribute("BTPin"));
                return ok(resp, serial, "InstructionId=\"" + in.id + "\" OperationType=\"" + op + "\"", "");
            }
            case "DeviceStatusUpdateRequest":
                if (!dev.gateway)
                    return fail(resp, serial, "No gateway is paired with this device");
                return ok(resp, serial, "InstructionId=\"" + instruct(serial, 9, req.getAttribute("BTPin")).id + "\"", "");
            case "InstructionStatusRequest": {
                Instruction in = instructions.get(req.getAttribute("Id"));
                if (in == null || !in.serial.equals(serial))
                    return fail(resp, serial, "Unknown instruction");
                gatewayPoll(dev, in);
                return ok(resp, serial, "Status=\"" + in.status + "\" FailureMessage=\"" + in.failure + "\"", "");
            }
            case "DeviceStatusRequest":
                return ok(resp, serial, "Status=\"" + dev.doorStatus + "\"", "");
            case "UserUpdateRequest": {
                if (!phone.equals(dev.owner))
                    return fail(resp, serial, "Only the owner can change users");
                String id = req.getAttribute("UserId");
                switch (kind) {
                    case "Add":
                        id = newId();
                        dev.users.put(id, new String[]{req.getAttribute("Name"), req.getAttribute("PhoneNumber")});
                        break;
                    case "Update":
                        if (!dev.users.containsKey(id)) return fail(resp, serial, "Unknown user");
                        dev.users.put(id, new String[]{req.getAttribute("Name"), req.getAttribute("PhoneNumber")});
                        break;
                    case "Delete":
                    case "Unlink":
                        if (dev.users.remove(id) == null) return fail(resp, serial, "Unknown user");
                        break;
                    default:
                        return fail(resp, serial, "Unknown update type");
                }
                return ok(resp, serial, "UserId=\"" + id + "\"", "");
            }
            case "InviteUserRequest": {
                if (!phone.equals(dev.owner))
                    return fail(resp, serial, "Only the owner can invite users");
                String email = req.getAttribute("EmailAddress"), code = invite(serial, req.getAttribute("Name"), email);
                if (req.getAttribute("SendEmail").equals("true"))
                    mail.add(new String[]{email, "Invitation for " + serial, code});
                return ok(resp, serial, "InviteCode=\"" + code + "\"", "");
            }
            case "RasInviteRequest":
                mail.add(new String[]{req.getAttribute("EmailAddress"), "Invitation from " + req.getAttribute("InviterName"),
                        req.getAttribute("InviteCode")});
                return ok(resp, serial, "", "");
            case "StatusUpdates":
                for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element) {
                        Element u = (Element) n;
                        statusUpdates.add(new String[]{serial, phone, u.getAttribute("Type"), u.getAttribute("Result"), u.getAttribute("Timestamp")});
                    }
                return ok(resp, serial, "", "");
            case "NotificationRequest":
                mail.add(new String[]{req.getAttribute("EmailAddress"), serial + " operated by " + req.getAttribute("Name"),
                        req.getAttribute("Timestamp")});
                return ok(resp, serial, "", "");
        }
        return fail(resp, serial, "Unsupported request");
    }

    private Instruction instruct(String serial, int op, String pin) {
        Instruction in = new Instruction(newId(), serial, op, pin);
        instructions.put(in.id, in);
        return in;
    }

    /** The gateway at the device carries out a pending instruction when it is online; else it expires. */
    private void gatewayPoll(Device dev, Instruction in) {
        if (in.status != 0) return;
        if (!dev.gatewayOnline) {
            if (++in.polls >= expirePolls) in.status = 3;
            return;
        }
        if (!in.btPin.equals(dev.btPin)) {
            in.status = 2;
            in.failure = "Gateway could not pair with the device: wrong BT PIN";
            return;
        }
        if (in.opType == 1 || in.opType == 2) dev.doorStatus = in.opType;   // garage open / closed
        else if (in.opType == 3) dev.doorStatus = 4;                        // unlocked
        else if (in.opType == 4) dev.doorStatus = 3;                        // locked
        in.status = 1;
    }

    private String newId() { return "U" + (nextId++); }

    private static String ok(String resp, String serial, String attrs, String inner) {
        return reply(resp, serial, "Succeeded=\"true\" " + attrs, inner);
    }

    private static String fail(String resp, String serial, String error) {
        return reply(resp, serial, "Succeeded=\"false\" ErrorMessage=\"" + error + "\"", "");
    }

    private static String reply(String resp, String serial, String attrs, String inner) {
        return "<?xml version=\"1.0\"?><Messages><Message MessageType=\"" + resp + "\" DeviceSerialNumber=\"" + serial
                + "\"><" + resp + " " + attrs.trim() + (inner.isEmpty() ? "/>" : ">" + inner + "</" + resp + ">")
                + "</Message></Messages>";
    }
}
