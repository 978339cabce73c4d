/*
 * Ties the video view to the screen's lifecycle: playback starts in onStart and stops in onStop,
 * and the view reports back through the Callback methods here. The recording flag follows the
 * record results from that callback. Subclasses send control frames through sendFlyControllerData,
 * which opens the UDP socket on first use; onDestroy closes it.
 */
package com.belveza.yeeplane.activity.fpv.gosky.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.belveza.yeeplane.R;
import com.fpv.player.FpvVideoView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The FPV aircraft's camera full screen, with layout_gosky_content over it for a subclass's
 * controls. Control bytes go to the aircraft by UDP: 192.168.1.1 port 5004 unless the
 * yeeplane.device.host setting names another host.
 */
public class PreviewActivity extends Activity implements FpvVideoView.Callback {
    private static final int PORT = 5004;

    protected FpvVideoView mVideoView;
    protected FrameLayout layout_gosky_content;
    /** Whether the aircraft turns its camera on the rotate command; this one does not. */
    protected boolean isrotate = false;
    protected int videoRotationDegree;
    protected boolean recording;

    private DatagramSocket socket;
    private InetAddress address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gosky_preview);
        mVideoView = (FpvVideoView) findViewById(R.id.video_view);
        mVideoView.setCallback(this);
        layout_gosky_content = (FrameLayout) findViewById(R.id.layout_gosky_content);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started when the screen becomes visible and stopped in onStop, so video runs only while
        // the screen can be seen.
        mVideoView.start();
    }

    @Override
    protected void onStop() {
        mVideoView.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The socket exists only if a frame was ever sent.
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Synchronized so that two callers cannot both find socket null and each open a socket. If the
     * host lookup fails, socket stays null and the next call tries again. Any IOException is
     * printed and that frame is dropped.
     */
    public synchronized void sendFlyControllerData(byte[] data) {
        try {
            if (socket == null) {
                // The host is resolved only on the first send, so a later change to
                // yeeplane.device.host is not seen by this instance.
                address = InetAddress.getByName(System.getProperty("yeeplane.device.host", "192.168.1.1"));
                socket = new DatagramSocket();
            }
            // The whole array goes out as one datagram.
            socket.send(new DatagramPacket(data, data.length, address, PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setVideoRotation(int degree) {
        // Turns the whole view through View.setRotation, in degrees clockwise.
        mVideoView.setRotation(degree);
    }

    @Override
    public void onStartPlayback() {
    }

    @Override
    public void takePhotoCallBack(int resultCode, String fileName) {
    }

    @Override
    public void videoRecordCallBack(int resultCode, String fileName) {
        // 0 means recording has started and a positive code means it has stopped. A negative code
        // leaves the flag as it was.
        if (resultCode == 0) {
            recording = true;
        } else if (resultCode > 0) {
            recording = false;
        }
    }
}
