/*
 * Bridges the on-screen flight controls and the aircraft over UDP, and owns the lifecycles of the
 * parts that do this. The constructor builds and starts a frame-rate supervisor, the UI manager,
 * the video controller, a receive socket, a send socket, a reliable command sender and a
 * background ControlTask. The receive socket passes JPEG data to the video controller, acks to the
 * command sender and single-byte commands back to this class. UI callbacks write into one shared
 * PlaneStatus, which ControlTask turns into a packet on every tick, but only after handshake() has
 * succeeded and set planeReady. Frame-rate updates change how often ControlTask sends, and resume,
 * pause and stop must be called in the host Activity's lifecycle order, with stop last.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpRecvSocket;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpSendSocket;
import com.belveza.yeeplane.activity.fpvHT.util.AviEncoder;
import com.belveza.yeeplane.activity.fpvHT.util.TransformUtil;

import java.nio.charset.Charset;

/**
 * This class is used to build a bridge between the UI controller like button, switch, etc, and the
 * plane through socket connection, meanwhile receiving data like packs of video and commands.
 * It also manages the {@link UdpRecvSocket}, {@link UdpSendSocket},{@link ControlUIManager},
 * {@link FpsSupervisor} and {@link VideoController} life cycles.
 * */

public class PlaneController implements
        UdpRecvSocket.AckRecvListener,
        UdpRecvSocket.CmdRecvListener,
        ControlUIManager.ControlListener,
        VideoController.VideoCtrlCallback,
        FpsSupervisor.FpsUpdateListener {

    /**
     * Filled from the handshake ack: 19 ASCII bytes for a 20 or 21 byte ack, "OLD" for a 1-byte
     * ack, and left as it was for any other length; getFpvVersion hides it until planeReady.
     */
    private String fpvVersion;

    /**
     * Frame-rate range, in frames per second, that onFpsUpdate maps linearly onto the ControlTask
     * send interval.
     */
    private static final float FPS_UPPER_BOUND = 10F;
    private static final float FPS_LOWER_BOUND = 3F;
    /**
     * Handshake wait in milliseconds; the tick interval equals the total, so only onFinish does
     * any work.
     */
    private static final long WAIT_TIMEOUT = 5000;

    /**
     * Set once a handshake ack arrives and never cleared here; it gates the control packets,
     * getFpvVersion and onVideoCtrlChange.
     */
    private boolean planeReady;
    /**
     * True while the video hold view is hidden; together with planeReady it decides whether resume
     * and pause touch the control task.
     */
    private boolean controlEnable;
    /**
     * Set when the handshake timer runs out; after that onAckReceived ignores handshake acks.
     */
    private boolean handshakeTimeout;


    private ReliableCommandSender commandSender;
    private UdpRecvSocket udpRecvSocket;
    private UdpSendSocket udpSendSocket;
    private VideoController videoController;
    private ControlUIManager controlUIManager;
    private FpsSupervisor fpsSupervisor;
    private Context context;
    private ControlTask controlTask;

    // For sending simple ctrl command
    private PlaneStatus planeStatus;

    private View photoBtn;
    private View videoBtn;

    /**
     * Started by handshake() and cancelled when a handshake ack arrives or in stop(); if it
     * finishes first it reports the failure, closes the waiting popup and marks the timeout.
     */
    private CountDownTimer handshakeCountDownTimer = new CountDownTimer(WAIT_TIMEOUT, WAIT_TIMEOUT) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Toast.makeText(context, context.getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
            controlUIManager.dismissWaitingPop();
            handshakeTimeout = true;
        }
    };

    /**
     * The context must be an Activity whose layout holds the photo and video views, since it is
     * cast and searched here. The send socket is created before the command sender because the
     * sender wraps it, and the sender is registered as the ack listener so its requests can
     * complete. ControlTask starts with pause set, so it sends nothing until restart().
     */
    public PlaneController(Context context) {
        this.context = context;
        photoBtn = ((Activity) context).findViewById(R.id.photo);
        videoBtn = ((Activity) context).findViewById(R.id.video);

        fpsSupervisor = new FpsSupervisor();
        fpsSupervisor.addListener(this);
        fpsSupervisor.start();

        controlUIManager = new ControlUIManager(context);
        controlUIManager.setControlListener(this);

        videoController = new VideoController(context);
        videoController.setVideoCtrlCallback(this);
        videoController.setFpsSupervisor(fpsSupervisor);

        // The multicast lock is handed to the receive socket, which is then started listening at
        // once.
        WifiManager wi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock mcLock = wi.createMulticastLock("PVTM UDP");

        udpRecvSocket = new UdpRecvSocket(mcLock);
        udpRecvSocket.setJpegRecvListener(videoController);
        udpRecvSocket.setCmdRecvListener(this);
        udpRecvSocket.receive();

        udpSendSocket = new UdpSendSocket(context);
        udpSendSocket.start();

        commandSender = new ReliableCommandSender(5, udpSendSocket);
        udpRecvSocket.setAckRecvListener(commandSender);
        commandSender.start();

        planeStatus = new PlaneStatus();

        controlTask = new ControlTask();
        controlTask.start();
    }

    /**
     * The control task is restarted only when the handshake is done and control is enabled,
     * mirroring the same condition in pause(), so a held or unconnected session stays silent after
     * resume.
     */
    public void resume() {
        controlUIManager.onResume();
        videoController.resume();
        udpRecvSocket.resume();
        fpsSupervisor.restart();
        if (planeReady && controlEnable) {
            controlTask.restart();

        }
    }

    public void pause() {
        controlUIManager.onPause();
        videoController.pause();
        udpRecvSocket.pause();
        fpsSupervisor.pause();
        if (planeReady && controlEnable) controlTask.pause();
    }

    /**
     * The timer is cancelled first so its onFinish cannot touch the UI after teardown, and the
     * command sender is stopped before the send socket it uses is closed.
     */
    public void stop() {
        handshakeCountDownTimer.cancel();
        commandSender.stop();
        // Wake the task after killing it so a paused task can leave its loop.
        controlTask.kill();
        controlTask.restart();
        udpRecvSocket.close();
        fpsSupervisor.close();
        videoController.stop();
        udpSendSocket.close();
        controlUIManager.onDestroy();
    }

    /**
     * Sends the handshake command to the plane and shows the waiting popup until the plane answers.
     */
    public void handshake() {
        // After success this is a no-op; before success each call commits another handshake
        // request and restarts the 5 s timer.
        if (!planeReady) {
            commandSender.commitCommand(
                    ReliableCommandSender.SendingRequest.newMustSendRequest(
                            CtrlCommand.newHandshakeCmd(),
                            new ReliableCommandSender.FinishSendingCallback() {
                                @Override
                                public void onFinishSending(boolean good, byte[] ack, int ackLen) {
                                    // Only a good result is acted on; a failed send leaves the
                                    // timer running, so the timeout path reports the failure.
                                    if (good) {
                                        handshakeCountDownTimer.cancel();
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                controlUIManager.dismissWaitingPop();
                                            }
                                        });
                                        // Byte 0 of the ack echoes the command. A 20-byte ack
                                        // carries the version in bytes 1 to 19. A 21-byte ack puts
                                        // an fps byte at 1, masked to unsigned so 0xFF gives 255
                                        // and not -1, with the version in bytes 2 to 20.
                                        if(ackLen > 1) {
                                            if(ackLen == 20) {
                                                fpvVersion = new String(ack, 1, 19, Charset.forName("ASCII"));
                                            } else if(ackLen == 21) {
                                                fpvVersion = new String(ack, 2, 19, Charset.forName("ASCII"));

                                                // fps
                                                int fpsInt = ack[1] & 0xFF;
                                                AviEncoder.setFPS(fpsInt);
                                            }
                                        } else {
                                            fpvVersion = "OLD";
                                        }
                                        // The ready flag is set before the camera-enable command
                                        // is queued, so ControlTask may start sending plane
                                        // packets as soon as control is enabled.
                                        planeReady = true;
                                        videoController.activate();
                                        videoResume();
                                    }
                                }
                            }
                    )
            );

            // The popup and timer start after the request is committed; either the ack callback or
            // onFinish dismisses the popup.
            controlUIManager.showWaitingPop();
            handshakeCountDownTimer.start();
        }
    }

    public boolean isPlaneReady() {
        return planeReady;
    }

    public String getFpvVersion() {
        // Returns null before the handshake, even when an older value is stored.
        return planeReady ? fpvVersion : null;
    }

    @Override
    public void onFpsUpdate(float fps) {
        // Higher frame rates give a longer send interval. For example, fps 6.5 gives (3.5 / 7) *
        // 20 + 20 = 30 ms; above 10 it is 40 ms, below 3 it is 20 ms, and the cast truncates
        // fractions.
        if (fps > FPS_UPPER_BOUND)
            controlTask.setInterval(ControlTask.MAX_INTERVAL);
        else if (fps < FPS_LOWER_BOUND)
            controlTask.setInterval(ControlTask.MIN_INTERVAL);
        else {
            int interval = (int) ((fps - FPS_LOWER_BOUND) / (FPS_UPPER_BOUND - FPS_LOWER_BOUND)
                    * (ControlTask.MAX_INTERVAL - ControlTask.MIN_INTERVAL) + ControlTask.MIN_INTERVAL);
            controlTask.setInterval(interval);
        }
    }

    @Override
    public void videoResume() {
        Log.d("video control callback", "video resume");
        CtrlCommand.Builder builder = new CtrlCommand.Builder();
        builder.setType(CtrlCommand.CMD_TYPE_CAMERA).
                setPayload(CtrlCommand.CMD_ENABLE_CAMERA);
        commandSender.commitCommand(
                ReliableCommandSender.SendingRequest.newMustSendRequest(builder.create(), null));
    }

    @Override
    public void videoPause() {
        Log.d("video control callback", "video pause");
        CtrlCommand.Builder builder = new CtrlCommand.Builder();
        builder.setType(CtrlCommand.CMD_TYPE_CAMERA).
                setPayload(CtrlCommand.CMD_DISABLE_CAMERA);
        commandSender.commitCommand(
                ReliableCommandSender.SendingRequest.newNormalSendRequest(builder.create(), null));
    }

    /**
     * Parses the version and fps exactly as the callback in handshake() does, then marks the plane
     * ready and restarts video.
     */
    @Override
    public void onAckReceived(byte[] ack, int ackLen) {
        // A handshake ack is ignored once the handshake has timed out.
        if (ack[0] == CtrlCommand.CMD_HANDSHAKE && !handshakeTimeout) {
            // cancel timer
            handshakeCountDownTimer.cancel();

            // UI
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlUIManager.dismissWaitingPop();
                }
            });
            if(ackLen > 1) {
                if(ackLen == 20) {
                    fpvVersion = new String(ack, 1, 19, Charset.forName("ASCII"));
                } else if(ackLen == 21) {
                    fpvVersion = new String(ack, 2, 19, Charset.forName("ASCII"));

                    // fps
                    int fpsInt = ack[1] & 0xFF;
                    AviEncoder.setFPS(fpsInt);
                }
            } else {
                fpvVersion = "OLD";
            }
            planeReady = true;

            videoController.activate();
            videoResume();
        }
    }

    @Override
    public void onCmdReceived(final byte[] cmd, int cmdLen) {
        // Only single-byte commands are handled, and any other first byte is ignored. The handler
        // runs on the UI thread and replays a tap on the matching button, so the UI manager's own
        // photo and video logic and state apply unchanged.
        if (cmdLen == 1) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (cmd[0]) {
                        case CtrlCommand.CMD_TAKE_PHOTO:
                            controlUIManager.onClick(photoBtn);
                            break;
                        case CtrlCommand.CMD_TAKE_VIDEO:
                            controlUIManager.onClick(videoBtn);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onVideoCtrlChange(boolean holdViewVisible) {
        if (planeReady) {
            if (!holdViewVisible) {
                Log.e("control task", "restart");
                controlEnable = true;
                controlTask.restart();
            } else {
                Log.e("control task", "pause");
                controlEnable = false;
                controlTask.pause();
                CtrlCommand.Builder builder = new CtrlCommand.Builder();
                builder.setType(CtrlCommand.CMD_TYPE_REMOTE_CTRL);
                byte[] payload = new byte[1];
                payload[0] = CtrlCommand.CMD_STOP_CTRL;
                builder.setPayload(payload);
                commandSender.commitCommand(
                        ReliableCommandSender.SendingRequest.newMustSendRequest(builder.create(), null));
            }
        }
    }

    @Override
    public void onCameraReverseChange(boolean camReverse) {
        videoController.reversedCamera(camReverse);
    }

    @Override
    public void onHandRecognizeChange(boolean handRecognizeEnable) {
        videoController.enableHandRecognize(handRecognizeEnable);
    }

    @Override
    public void onDirectionPanelChange(float[] dir) {
        // Maps stick deflection onto a byte around centre 128. Roll of 0 gives 128, 1 gives 256,
        // which is capped to 255, and -1 gives 0. Pitch is inverted, so dir[1] of 1 gives 0.
        int rollI = (int) (dir[0] * 128f + 128f);
        int pitchI = (int) (128f - dir[1] * 128f);

        Log.d("zsr", ("roll: " + rollI + ", pitch = " + pitchI));
        planeStatus.setRoll(rollI <= 0xFF ? rollI : 0xFF);
        planeStatus.setPitch(pitchI <= 0xFF ? pitchI : 0xFF);
        Log.e("roll", "" + rollI);
        Log.e("pitch", "" + pitchI);

    }

    @Override
    public void onThrottlePanelChange(float[] slide) {
        // Same mapping for the slide panel, with neither axis inverted; a throttle of 1 gives 256,
        // which is capped to 255.
        int yawI = (int) (slide[0] * 128f + 128f);
        int throttleI = (int) (slide[1] * 128f + 128f);

        Log.d("zsr", ("yaw: " + yawI + ", throttle = " + throttleI));
        planeStatus.setYaw(yawI <= 0xFF ? yawI : 0xFF);
        planeStatus.setThrottle(throttleI <= 0xFF ? throttleI : 0xFF);
        Log.e("yaw", "" + yawI);
        Log.e("throttle", "" + throttleI);


    }

    @Override
    public void onYawTrimChange(int yawTrim) {
        Log.e("yaw trim change", "" + yawTrim);
        // Trims, speed and the mode values are only stored in planeStatus; they reach the plane on
        // the next ControlTask tick, not at once.
        planeStatus.setYawTrim(yawTrim);
    }

    @Override
    public void onRollTrimChange(int rollTrim) {
        Log.e("roll trim change", "" + rollTrim);
        planeStatus.setRollTrim(rollTrim);
    }

    @Override
    public void onPitchTrimChange(int pitchTrim) {
        Log.e("pitch trim change", "" + pitchTrim);
        planeStatus.setPitchTrim(pitchTrim);
    }

    @Override
    public void onSpeedChange(int speed) {
        Log.e("speed change", "" + speed);
        planeStatus.setSpeed(speed);
    }

    @Override
    public void onHeadlessModeChange(int mode) {
        Log.e("headless mode change", "" + mode);
        planeStatus.setHeadless(mode);
    }

    @Override
    public void onVRModeChange(boolean vrMode) {
        Log.e("VR mode change", "" + vrMode);
        videoController.setVRMode(vrMode);
    }

    @Override
    public void onLightCtrlChange(int lightState) {
        Log.e("light ctrl change", "" + lightState);
        planeStatus.setLightON(lightState);
    }

    @Override
    public void onAltHoldModeChange(int altMode) {
        Log.e("althold mode change", "" + altMode);
        planeStatus.setAltHold(altMode);
    }

    @Override
    public void onOneKeyReturnModeChange(int returnMode) {
        Log.e("oneKeyReturn mode", "" + returnMode);
        planeStatus.setOneKeyReturn(returnMode);
    }

    @Override
    public void onAction(int what) {
        Log.e("action", "" + what);
        switch (what) {
            case PlaneStatus.FLIP:
                planeStatus.flipOneKeyFlip();
                break;
            case PlaneStatus.RETURN:
                planeStatus.flipOneKeyReturn();
                break;
            case PlaneStatus.PRE_TURN:
                planeStatus.flipOneKeyPreTurn();
                break;
            case PlaneStatus.TAKEOFF:
                planeStatus.flipOneKeyTakeOff();
                break;
            case PlaneStatus.LAND:
                planeStatus.flipOneKeyLand();
                break;
            case PlaneStatus.STOP:
                planeStatus.flipOneKeyStop();
                break;
            case PlaneStatus.ADJUST_GYROSCOPE:
                planeStatus.flipOneKeyAdjust();
                break;
            case PlaneStatus.FLIP_ONCE:
                planeStatus.flipOnce();
                break;
        }
    }

    @Override
    public void onFlip(int what, int val) {
        Log.e("action", "flip " + (what == PlaneStatus.FLIP_DIR_ROLL ? "roll val=" + val : "pitch val=" + val));
        planeStatus.flip(what, val);
    }

    @Override
    public boolean onTakePhoto() {
        Log.e("action", "take photo");
        return videoController.takePhoto();
    }

    @Override
    public boolean onTakeVideo() {
        Log.e("action", "take video");
        return videoController.takeVideo();
    }

    /**
     * Debug switches: the single-log flag logs every packet's hex payload, while the whole-log
     * flag is always false.
     */
    private static final boolean DEBUG_SHOW_SINGLE_LOG = true;
    @SuppressWarnings("PointlessBooleanExpression")
    private static final boolean DEBUG_SHOW_WHOLE_LOG = false && DEBUG_SHOW_SINGLE_LOG;

    /**
     * Background sender that serialises planeStatus every interval and hands it straight to the
     * send socket, not the reliable sender, so a lost packet is simply replaced by the next one.
     */
    class ControlTask extends Thread {

        static final int MAX_INTERVAL = 40;
        static final int MIN_INTERVAL = 20;
        /**
         * Milliseconds slept between packets, starting at 40 and retuned by onFpsUpdate.
         */
        int interval = MAX_INTERVAL;

        // Set here rather than in run, so a restart() or kill() that comes before run is kept.
        volatile boolean running = true;
        /**
         * Written under the task's lock; run() reads it unlocked first and then checks again under
         * the lock before waiting.
         */
        boolean pause = true;

        synchronized void setInterval(int interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    if (pause) {
                        synchronized (this) {
                            // Checked again under the lock, so a restart() just before is not lost.
                            while (pause) {
                                wait();
                            }
                        }
                        // After waking, a task killed while paused exits here; this is how stop()
                        // ends a paused thread.
                        if (!running) return;
                    }

                    // No packet is built until the handshake has succeeded, even if control was
                    // restarted earlier.
                    if (planeReady) {
                        CtrlCommand.Builder builder = new CtrlCommand.Builder();
                        builder.setType(CtrlCommand.CMD_TYPE_PLANE);
                        byte[] data = planeStatus.getBytes();
                        builder.setPayload(data);
                        if (DEBUG_SHOW_SINGLE_LOG) Log.d("payload", TransformUtil.bytesToHexStr(data));
                        udpSendSocket.submitCmd(builder.create());
                    }
                    // An interrupt during the sleep or wait is logged and the loop goes on, so
                    // only kill() ends the thread.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * notify() is enough because the only thread that waits on this lock is the task itself.
         */
        void restart() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        /**
         * Does not wake or interrupt the thread, so the pause takes effect on the next loop pass
         * and one more packet can go out.
         */
        void pause() {
            synchronized (this) {
                pause = true;
            }
        }

        /**
         * A sleeping task exits after its current interval; a paused one also needs restart() to
         * wake it.
         */
        void kill() {
            running = false;
        }
    }
}
