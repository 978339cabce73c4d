package com.belveza.yeeplane.activity.fpvHT.udp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.CtrlCommand;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends control commands to the aircraft (192.168.51.1 unless the yeeplane.device.host setting
 * names another host) on port 5004, from one background thread in submission order.
 */
public class UdpSendSocket {

    private static final String hostAddr = System.getProperty("yeeplane.device.host", "192.168.51.1");
    private static final int port = 5004;

    private DatagramSocket socket;
    private InetAddress address;
    private NetworkInfo networkInfo;

    private CtrlTask ctrlTask;

    public UdpSendSocket(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network type is sampled once, at construction, and never refreshed.
        networkInfo = connManager.getActiveNetworkInfo();

        try {
            socket = new DatagramSocket();
            address = InetAddress.getByName(hostAddr);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        ctrlTask = new CtrlTask();
        ctrlTask.start();
    }

    /**
     * A Thread cannot be restarted, so calling this after the task has finished throws instead of
     * reviving it.
     */
    public void start(){
        if(!ctrlTask.isAlive()){
            ctrlTask.start();
        }
    }

    public void close(){
        ctrlTask.kill();
    }

    public void submitCmd(CtrlCommand cmd) {
        ctrlTask.addCmd(cmd);
    }

    private class CtrlTask extends Thread {

        private Queue<CtrlCommand> cmdQueue;
        // Set here rather than in run, so a kill that comes before run is kept.
        private volatile boolean running = true;

        CtrlTask() {
            cmdQueue = new LinkedBlockingQueue<>();
        }

        /**
         * The notify wakes the sender if it is waiting on an empty queue.
         */
        void addCmd(CtrlCommand cmd) {
            cmdQueue.add(cmd);
            synchronized (this) {
                notify();
            }
        }

        @Override
        public void run() {
            // After kill, any queued commands are still sent before the socket closes.
            while (running || !cmdQueue.isEmpty()) {
                try {
                    synchronized (this) {
                        // Checked under the lock, so a command or kill just before the wait is
                        // not missed. A kill that arrives while the queue is empty wakes this
                        // wait, and poll then returns null.
                        if (running && cmdQueue.isEmpty()) {
                            wait();
                        }
                    }
                    CtrlCommand cmd = cmdQueue.poll();
                    // Commands are sent when the active network is Wi-Fi, or when it was unknown
                    // at construction.
                    if (networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        byte[] packetData = cmd.getBytes();

                        DatagramPacket packet = new DatagramPacket(packetData, 0, packetData.length, address, port);

                        socket.send(packet);
                    } else {
                        Log.e("udp", "not wifi");
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A send failure discards all pending commands rather than retrying stale
                    // ones.
                    cmdQueue.clear();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            socket.close();
        }

        public void kill(){
            running = false;
            // wake the thread if it is waiting for commands so it can exit
            synchronized (this) {
                notify();
            }
        }
    }
}
