package com.belveza.yeeplane;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** The aircraft on 127.0.0.1: reads what the phone sends to port 5004 and answers to port 5002. */
public class Aircraft implements AutoCloseable {
    private final DatagramSocket socket;

    public Aircraft() throws IOException {
        // Binds the port the app sends to, on loopback only. A second Aircraft cannot bind it
        // until this one is closed.
        socket = new DatagramSocket(5004, InetAddress.getLoopbackAddress());
    }

    /** The next packet within the timeout, or null. */
    public byte[] receive(int timeoutMs) throws IOException {
        socket.setSoTimeout(timeoutMs);
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Copies only the received length. The buffer holds 2048 bytes, so a longer datagram is
        // cut to that size.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** Drops the packets that have queued. */
    public void drain() throws IOException {
        // The 1 ms timeout ends the loop as soon as nothing is waiting.
        while (receive(1) != null) {
            // sent before now
        }
    }

    /** Drops what has queued, then returns the second packet after that, so it was built now. */
    public byte[] fresh() throws IOException {
        drain();
        // Each wait is up to 2 s, so fresh returns null after about 4 s if the app sends nothing.
        receive(2000);
        return receive(2000);
    }

    public void send(byte... data) throws IOException {
        // Replies go to port 5002 on loopback.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 5002));
    }

    @Override
    public void close() {
        socket.close();
    }
}
