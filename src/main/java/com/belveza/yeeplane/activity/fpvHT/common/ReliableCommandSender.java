/*
 * Sends control commands one at a time and resends each until a matching acknowledgement arrives
 * or the retries run out, then reports the result to the request's callback. commitCommand queues
 * requests up to capacity and wakes the worker thread that start launches; stop clears running and
 * wakes both waits so the worker exits. onAckReceived, called from the receive side, compares the
 * reply with currentRequest, stores it and notifies ackLock to end the worker's 200 ms wait early.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.udp.UdpRecvSocket;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpSendSocket;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReliableCommandSender implements UdpRecvSocket.AckRecvListener {
    /**
     * An unanswered normal request is sent three times; a must request keeps resending until it is
     * acknowledged or the sender stops.
     */
    private static final int MAX_RETRY_CNT = 3;

    private final Object ackLock = new Object();

    private volatile boolean running;

    private int capacity;
    private final Queue<SendingRequest> requestQueue;

    private volatile SendingRequest currentRequest;
    private int retryCnt;
    private volatile Boolean ackReceived;

    private byte[] ack;
    private int len;

    private UdpSendSocket sendSocket;

    public ReliableCommandSender(int capacity, UdpSendSocket sendSocket) {
        this.capacity = capacity;
        this.requestQueue = new LinkedBlockingQueue<>();
        this.sendSocket = sendSocket;
    }

    /**
     * Returns false without queuing when capacity requests are already waiting, e.g. capacity 5
     * with 5 queued.
     */
    public boolean commitCommand(SendingRequest request) {
        synchronized (requestQueue) {
            if (requestQueue.size() < capacity) {
                requestQueue.offer(request);
                requestQueue.notify();
                return true;
            }
            else return false;
        }
    }

    public void start() {
        this.running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // The checks are made under the lock, so a commit or stop just before the
                        // wait is not missed.
                        synchronized (requestQueue) {
                            if (running && requestQueue.isEmpty()) {
                                requestQueue.wait();
                            }
                        }
                        // After stop wakes the wait the queue may be empty; poll then returns null
                        // and the loop rechecks running.
                        currentRequest = requestQueue.poll();
                        if (currentRequest != null) {
                            // Reply state is reset before the first send, so the previous
                            // command's ack is not reported for this one.
                            retryCnt = 0;
                            ack = null;
                            len = 0;
                            ackReceived = false;
                            while (currentRequest.must || retryCnt < MAX_RETRY_CNT) {
                                Log.e("send cmd", "" + currentRequest.cmd.type);
                                sendSocket.submitCmd(currentRequest.cmd);
                                synchronized (ackLock) {
                                    ackLock.wait(200);
                                }
                                // A stop during the wait ends the worker without calling this
                                // request's callback.
                                if (!running) return;
                                if (!ackReceived) retryCnt++;
                                else break;
                            }
                            // Runs on the worker thread; when no ack came, success is false, ack
                            // is null and len is 0.
                            if (currentRequest.finishCallback != null) {
                                currentRequest.finishCallback.onFinishSending(ackReceived, ack, len);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public synchronized void stop() {
        this.running = false;
        synchronized (requestQueue) {
            requestQueue.notify();
        }
        synchronized (ackLock) {
            ackLock.notify();
        }
    }

    @Override
    public synchronized void onAckReceived(final byte[] ack, final int len) {
        if (isAckOfCurrentCommand(ack, len)) {
            ackReceived = true;
            this.ack = ack;
            this.len = len;
            synchronized (ackLock) {
                ackLock.notify();
            }
        }
    }

    /**
     * A reply matches when its first byte is the command type and, if it has a second byte and the
     * type is not 0xFF, that byte equals the first payload byte. E.g. for type 0x10 with payload
     * {0x02}, {0x10, 0x02} and {0x10} match but {0x10, 0x03} does not.
     */
    private boolean isAckOfCurrentCommand(final byte[] ack, final int len) {
        boolean match = true;
        if (len <= 0 || !(currentRequest != null && ack[0] == currentRequest.cmd.type))
            match = false;
        else {
            if (!(len <= 1 || currentRequest.cmd.type == (byte) 0xFF
                    || (currentRequest.cmd.payload.length > 0 && ack[1] == currentRequest.cmd.payload[0])))
                match = false;
        }
        return match;
    }

    public static class SendingRequest {
        CtrlCommand cmd;
        boolean must;
        FinishSendingCallback finishCallback;

        /**
         * Built only through the two factories below, which fix the value of must.
         */
        private SendingRequest(CtrlCommand cmd, boolean must, FinishSendingCallback finishCallback) {
            this.cmd = cmd;
            this.must = must;
            this.finishCallback = finishCallback;
        }

        public static SendingRequest newMustSendRequest(CtrlCommand cmd, FinishSendingCallback finishCallback) {
            return new SendingRequest(cmd, true, finishCallback);
        }

        public static SendingRequest newNormalSendRequest(CtrlCommand cmd, FinishSendingCallback finishCallback) {
            return new SendingRequest(cmd, false, finishCallback);
        }
    }

    public interface FinishSendingCallback {
        void onFinishSending(boolean sucess, final byte[] ack, final int len);
    }
}
