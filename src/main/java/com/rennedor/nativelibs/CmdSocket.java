/*
 * Listens on a UDP port for the camera's key datagrams and turns each one into a handler message.
 * The constructor binds the socket with a 200 ms receive timeout. startRunKeyThread starts one
 * reader thread, which runs only while keyThread still points at it, so stopRunKeyThread just
 * clears that field and the loop notices within one timeout. The loop reads the handler again for
 * every packet, so setHandler works before or after the thread starts.
 */
package com.rennedor.nativelibs;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * The camera's command channel: a UDP socket on a fixed local port. The camera sends a datagram
 * for each remote key, its first byte the key (1 take photo, 2 record, 3 zoom in, 4 zoom out);
 * the key thread posts them to the handler as messages 21 to 24.
 */
public class CmdSocket {
    private static final String TAG = "CmdSocket";
    public static final int PORT = 20001;

    private DatagramSocket socket;
    private volatile Handler handler;
    private volatile Thread keyThread;

    public CmdSocket(Context context) {
        try {
            socket = new DatagramSocket(new InetSocketAddress(PORT));
            // The timeout wakes the reader at least every 200 ms so it can check whether it has
            // been stopped.
            socket.setSoTimeout(200);
        } catch (SocketException e) {
            Log.e(TAG, "CmdSocket: port " + PORT, e);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startRunKeyThread() {
        // Returns if binding failed or a reader already runs, so two threads never compete for the
        // same packets.
        if (socket == null || keyThread != null) {
            return;
        }
        keyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[64];
                // An identity check rather than a flag, so a replaced or cleared thread ends on
                // its next pass.
                while (keyThread == Thread.currentThread()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (IOException e) {
                        return;
                    }
                    // An empty datagram counts as key 0 and is dropped below; a first byte of 3,
                    // for example, is sent as message 23.
                    int key = packet.getLength() > 0 ? buffer[0] : 0;
                    Handler target = handler;
                    // Checks again that this thread is still current, so a packet arriving just
                    // after stopRunKeyThread sends nothing.
                    if (key >= 1 && key <= 4 && target != null && keyThread == Thread.currentThread()) {
                        target.sendEmptyMessage(20 + key);
                    }
                }
            }
        }, "CmdSocket");
        keyThread.start();
    }

    public void stopRunKeyThread() {
        keyThread = null;
    }

    public void stopSocket() {
        stopRunKeyThread();
        if (socket != null) {
            socket.close();
        }
    }
}
