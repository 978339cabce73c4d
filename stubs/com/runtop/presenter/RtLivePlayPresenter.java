/*
 * Stand-in for the RT camera SDK's live preview presenter (outside code that is not served). It
 * records to the phone or to the camera's SD card, saves the stream's current picture to the phone
 * and turns the picture around. A phone recording reports its saved frames (FPS a second) through
 * callBack_getSaveFrameCount once a second; a card recording is the camera's, which answers the
 * record command later with callBack_setRecordState.
 */
package com.runtop.presenter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dash.Const;
import com.rtspclient.RTDeviceCmd;
import com.runtop.ui.RtLivePlayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RtLivePlayPresenter {
    private static final int FPS = 25;

    private final RtLivePlayActivity screen;
    private final Bitmap frame;
    private final View picture;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean recordOn;
    private int savedFrames;

    private final Runnable frameCount = new Runnable() {
        @Override
        public void run() {
            savedFrames += FPS;
            screen.callBack_getSaveFrameCount(savedFrames);
            handler.postDelayed(this, 1000);
        }
    };

    public RtLivePlayPresenter(RtLivePlayActivity screen, Bitmap frame, View picture) {
        this.screen = screen;
        this.frame = frame;
        this.picture = picture;
    }

    /** The SDK's retry-and-stop-recording switch; the stand-in stream never drops, so it has no effect. */
    public void setIsRetryAndStopRec(boolean retryAndStopRec) {
    }

    /**
     * Starts or stops a recording: on the phone, 1 when it starts and 0 when it stops; with an SD
     * card the command goes to the camera, which answers later, and this returns -1.
     */
    public int videoRecord() {
        String name = "VID_" + System.currentTimeMillis() + ".avi";
        if (isHaveSDCard()) {
            final boolean on = RTDeviceCmd.toggleSDRecord(name);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    screen.callBack_setRecordState(true, on);
                }
            });
            return -1;
        }
        recordOn = !recordOn;
        handler.removeCallbacks(frameCount);
        if (recordOn) {
            try {
                File dir = new File(Const.PHONE_RECORD_PATH);
                dir.mkdirs();
                new File(dir, name).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            savedFrames = 0;
            handler.postDelayed(frameCount, 1000);
        }
        return recordOn ? 1 : 0;
    }

    public void rotationImage() {
        picture.setRotation((picture.getRotation() + 180) % 360);
    }

    public boolean isRecordOn() {
        return recordOn;
    }

    public boolean isHaveSDCard() {
        return RTDeviceCmd.hasSDCard();
    }

    /** Writes the current picture as a JPEG under Const.PHONE_SNAPSHOT_PATH; true when written. */
    public boolean takePicToPhone() {
        File dir = new File(Const.PHONE_SNAPSHOT_PATH);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"))) {
            return frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    public int getFps() {
        return FPS;
    }
}
