/*
 * Receives datagrams on UDP port 5002 on a background thread and routes each by its first byte.
 * JPEG fragments go to a JPEGFactory that assembles frames for the JPEG listener, and ACK and
 * command payloads are copied and handed to their listeners. All listener calls run on the receive
 * thread. The multicast lock passed in is held while the thread waits for a packet. close stops
 * the loop, closes the socket, drops the listeners and closes the factory.
 */
package com.belveza.yeeplane.activity.fpvHT.udp;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.common.JPEGFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpRecvSocket {

    private JpegRecvListener jpegRecvListener;
    private AckRecvListener ackRecvListener;
    private CmdRecvListener cmdRecvListener;
    /**
     * Written by caller threads and read by the receive thread on each pass, hence volatile.
     */
    private volatile boolean running;
    private volatile boolean paused;
    private WifiManager.MulticastLock multicastLock;
    private DatagramPacket packet;
    private DatagramSocket socket;
    private boolean lockIsHeldBeforePause;
    private int packetLoss;
    private int packetCnt;
    private JPEGFactory jpegFactory;


    public final static int DATA_TYPE_JPEG = 1;
    public final static int DATA_TYPE_ACK = 2;
    public final static int DATA_TYPE_CMD = 4;

    public UdpRecvSocket(WifiManager.MulticastLock multicastLock) {
        this.multicastLock = multicastLock;
        packetCnt = 0;
        packetLoss = 0;

        jpegFactory = new JPEGFactory();
        jpegFactory.setCallback(new JPEGFactory.JPEGCallback() {
            @Override
            public void yield(FrameBufferPool.FrameBuffer jpegData) {
                if (jpegRecvListener != null) {
                    jpegRecvListener.onFrameReceived(jpegData);
                }
            }
        });

    }

    public void setJpegRecvListener(JpegRecvListener listener) {
        jpegRecvListener = listener;
    }

    public void setAckRecvListener(AckRecvListener listener) {
        ackRecvListener = listener;
    }

    public void setCmdRecvListener(CmdRecvListener listener) {
        cmdRecvListener = listener;
    }

    public void receive() {
        running = true;
        // Each call starts a new thread that binds port 5002, so a second call before close fails
        // to bind with a SocketException, caught below.
        new Thread() {
            @Override
            public void run() {
                try {
                    int last = 0;
                    socket = new DatagramSocket(5002);
                    socket.setBroadcast(true);
                    // Datagrams longer than 1470 bytes are truncated by receive. One buffer and
                    // packet serve every datagram, which is why ACK and command payloads are
                    // copied out.
                    byte[] buffer = new byte[1470];
                    packet = new DatagramPacket(buffer, buffer.length);

                    while (running) {
                        // close() may clear the field at any time, so one reference is used per
                        // pass; a closed socket makes receive throw.
                        DatagramSocket socket = UdpRecvSocket.this.socket;
                        // The multicast lock is held only while blocked in receive, and not while
                        // paused. It is released as soon as a packet arrives.
                        if (!paused && !multicastLock.isHeld()) {
                            multicastLock.acquire();
                        }
                        if (socket != null && !socket.isClosed()) {
                            socket.receive(packet);
                            if (multicastLock.isHeld()) {
                                multicastLock.release();
                            }

                            ++packetCnt;

                            byte[] data = packet.getData();
                            int offset = packet.getOffset();
                            int length = packet.getLength();
                            if (length < 1) {
                                continue;
                            }
                            int data_type = data[offset] & 0xff;

                            if (data_type == DATA_TYPE_JPEG) {
                                // A JPEG datagram starts with a 7-byte header: the type byte, a
                                // 4-byte big-endian packet id and a 2-byte big-endian image size,
                                // so imgSize is at most 65535.
                                if (length < 7) {
                                    continue;
                                }
                                int pid = ((data[offset + 1] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16)
                                        | ((data[offset + 3] & 0xff) << 8) | (data[offset + 4] & 0xff);
                                int imgSize = ((data[offset + 5] & 0xff) << 8) | (data[offset + 6] & 0xff);



                                // last 0 means no packet has been seen yet, so a pid of 0 never
                                // sets it. A jump of more than one, such as 10 then 13, counts as
                                // one loss event: the partial frame is reset and this fragment is
                                // dropped too. A repeated or smaller pid is passed on as usual.
                                if (last == 0) {
                                    last = pid;
                                } else if (pid - last > 1) {
                                    packetLoss++;
                                    // packetCnt counts every datagram, not only JPEG ones: 3 loss
                                    // events over 600 datagrams gives 0.005.
                                    float lossRate = (float) packetLoss / packetCnt;
                                    if (jpegRecvListener != null) {
                                        jpegRecvListener.onPacketLoss(last, pid, lossRate);
                                    }
                                    Log.e("UDP Socket", "packet loss. " + last + " " + pid + " loss rate: " + lossRate);
                                    last = pid;
                                    jpegFactory.reset();

                                    continue;
                                }
                                last = pid;

                                // The fragment is passed in the shared receive buffer, and its
                                // payload starts after the 7-byte header.
                                jpegFactory.processRawData(packet.getData(), packet.getOffset() + 7, packet.getLength(), imgSize);

                            } else if (data_type == DATA_TYPE_ACK) {
                                if (ackRecvListener != null) {
                                    // The copy omits the type byte, so len equals the array
                                    // length.
                                    byte[] ack = new byte[length - 1];
                                    System.arraycopy(data, offset + 1, ack, 0, length - 1);
                                    ackRecvListener.onAckReceived(ack, packet.getLength() - 1);
                                }
                            } else if (data_type == DATA_TYPE_CMD) {
                                Log.d("ctrl cmd", "recv");
                                if (cmdRecvListener != null) {
                                    byte[] cmd = new byte[length - 1];
                                    System.arraycopy(data, offset + 1, cmd, 0, length - 1);
                                    cmdRecvListener.onCmdReceived(cmd, packet.getLength() - 1);
                                }
                            }
                        } else {
                            //如果连接被停止或关闭，停止接收数据
                            break;
                        }
                    }
                } catch (SocketException se) {
                    se.printStackTrace();
                } catch (IOException io) {
                    io.printStackTrace();
                } finally {
                    // Runs however the loop ends, including the SocketException that receive
                    // throws once close closes the socket. Here socket is the field, so if close
                    // has already cleared it there is nothing to close.
                    if (multicastLock.isHeld()) {
                        multicastLock.release();
                        Log.e("multicastLock", "release at finally");
                    }

                    if (socket != null) {
                        socket.close();
                    }
                }

            }
        }.start();
    }

    /**
     * Receiving continues while paused. Only the lock is let go, and the loop does not take it
     * again until resume, which re-acquires it only if it was held here.
     */
    public void pause() {
        paused = true;
        if (multicastLock.isHeld()) {
            multicastLock.release();
            lockIsHeldBeforePause = true;
            Log.e("multicastLock", "release at pause");
        } else {
            lockIsHeldBeforePause = false;
        }
    }

    public void resume() {
        paused = false;
        if (lockIsHeldBeforePause) {
            multicastLock.acquire();
        }
    }

    /**
     * Clearing running alone would not wake a thread blocked in receive, but closing the socket
     * does. The listeners are nulled so that later packets reach no one.
     */
    public void close() {
        running = false;

        if (multicastLock.isHeld()) {
            multicastLock.release();
            Log.e("multicastLock", "release at close");
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }
        ackRecvListener = null;
        jpegRecvListener = null;
        cmdRecvListener = null;

        jpegFactory.close();
    }


    /**
     * onPacketLoss gets the last pid accepted, the pid that showed the gap, and the loss events
     * divided by all datagrams counted so far.
     */
    public interface JpegRecvListener {
        void onFrameReceived(FrameBufferPool.FrameBuffer jpegData);

        void onPacketLoss(int lastPid, int failedPid, float lossRate);
    }

    public interface AckRecvListener {
        void onAckReceived(byte[] ack, int len);
    }

    public interface CmdRecvListener{
        void onCmdReceived(byte[] cmd, int len);
    }
}
