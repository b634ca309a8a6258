package com.pelmeren.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for an IP camera (replaces the Foscam/D-Link camera a user types into RemoteActivity): a small HTTP
 * server on 127.0.0.1 at an ephemeral port. It checks HTTP Basic authentication against its own account, answers
 * its video path with a multipart/x-mixed-replace MJPEG stream and encodes every frame itself as a JPEG of what it
 * "sees" (one colour, set with {@link #see}). Other paths get 404, wrong or missing credentials 401.
 * <p>
 * {@link Screen} stands in for the phone's display behind a SurfaceView (Robolectric gives SurfaceView no surface):
 * it reports the surface as created once the view is attached and keeps the last picture posted to it.
 */
public class MjpegCamera implements Closeable {
    private static final String BOUNDARY = "ipcamframe";
    private final ServerSocket server;
    private final String path, account;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile int seen = 0xFF000000;
    /** Each request as "GET /path -> status". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public MjpegCamera(String path, String user, String password) throws IOException {
        this.path = "/" + path;
        this.account = user + ":" + password;
        server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "camera");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void see(int argb) {
        seen = argb;
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "camera-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = c.getInputStream();
            String request = line(in), auth = null, l;
            while (!(l = line(in)).isEmpty())
                if (l.toLowerCase().startsWith("authorization: basic "))
                    auth = new String(Base64.getDecoder().decode(l.substring(21).trim()), StandardCharsets.UTF_8);
            String target = request.split(" ")[1];
            int q = target.indexOf('?');
            OutputStream out = c.getOutputStream();
            if (!account.equals(auth)) {
                requests.add(request + " -> 401");
                out.write(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n"
                        + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (!path.equals(q < 0 ? target : target.substring(0, q))) {
                requests.add(request + " -> 404");
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            requests.add(request + " -> 200");
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            while (true) {
                byte[] jpeg = frame();
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(50);
            }
        } catch (Exception gone) {
        }
    }

    private byte[] frame() throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(seen, false));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", jpeg);
        return jpeg.toByteArray();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            if (b != '\r') sb.append((char) b);
        if (b == -1 && sb.length() == 0) throw new IOException("closed");
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) s.close();
    }

    /** The phone's display behind each SurfaceView: created when the view is attached; keeps the last picture. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        public static volatile Bitmap shown;
        private final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        }

        static class Holder extends FakeSurfaceHolder {
            private final Bitmap surface = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas() {
                return new Canvas(surface);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                shown = surface.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
    }
}
