package com.pelmeren.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the phone's RFCOMM socket (replaces the Bluetooth stack's classic link). connect() reaches the
 * ClassicBoard registered under the socket's MAC address, as a board in range answers a page; with none there it
 * fails as an unanswered connect does. The streams are the two directions of that link.
 * Register with @Config(shadows = ClassicBoardSocket.class).
 */
@Implements(BluetoothSocket.class)
public class ClassicBoardSocket extends ShadowBluetoothSocket {

    @RealObject BluetoothSocket real;
    private volatile ClassicBoard.Link link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        BluetoothDevice d = real.getRemoteDevice();
        ClassicBoard board = d == null ? null : ClassicBoard.BY_ADDRESS.get(d.getAddress());
        if (board == null)
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        super.connect();
        link = board.accept();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        ClassicBoard.Link l = link;
        return l != null ? l.toApp.in : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        ClassicBoard.Link l = link;
        return l != null ? l.toBoard.out : super.getOutputStream();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        ClassicBoard.Link l = link;
        if (l != null)
            l.drop();
    }
}
