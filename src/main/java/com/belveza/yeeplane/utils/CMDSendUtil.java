/*
 * Holds one shared socket and target address for the whole app. connect() must run before send();
 * until then, and after disconnect(), send drops frames silently.
 */
package com.belveza.yeeplane.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the RT screen's control frames to the aircraft by UDP, each value as one byte. The aircraft
 * is 192.168.99.1 unless the yeeplane.device.host setting names another host.
 */
public class CMDSendUtil {
    private static final int PORT = 5004;

    private static DatagramSocket socket;
    private static InetAddress address;

    /**
     * The address is looked up again on every call, but an open socket is kept. If the lookup
     * fails, the earlier address stays. The result is whatever isConnected reports afterwards.
     */
    public static synchronized boolean connect() {
        try {
            address = InetAddress.getByName(System.getProperty("yeeplane.device.host", "192.168.99.1"));
            if (socket == null) {
                socket = new DatagramSocket();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isConnected();
    }

    public static synchronized boolean isConnected() {
        return socket != null && address != null;
    }

    public static synchronized void send(int[] cmd) {
        // Not connected means no frame is sent, and the caller is not told.
        if (!isConnected()) {
            return;
        }
        byte[] data = new byte[cmd.length];
        for (int i = 0; i < cmd.length; i++) {
            // The cast keeps only the low 8 bits: 200 goes out as 0xC8 and 300 as 44.
            data[i] = (byte) cmd[i];
        }
        try {
            socket.send(new DatagramPacket(data, data.length, address, PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * socket is set to null, so isConnected turns false and the next connect opens a new socket.
     * The address is kept.
     */
    public static synchronized void disconnect() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
