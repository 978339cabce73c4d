/*
 * Stand-in for the RT camera SDK's live preview presenter (outside code that is not served). It
 * records to the phone or to the camera's SD card, saves the stream's current picture to the phone
 * and turns the picture around.
 */
package com.runtop.presenter;

import android.graphics.Bitmap;
import android.view.View;

import com.dash.Const;
import com.rtspclient.RTDeviceCmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RtLivePlayPresenter {
    private static final int FPS = 25;

    private final Bitmap frame;
    private final View picture;
    private boolean recordOn;

    public RtLivePlayPresenter(Bitmap frame, View picture) {
        this.frame = frame;
        this.picture = picture;
    }

    /** The SDK's retry-and-stop-recording switch; the stand-in stream never drops, so it has no effect. */
    public void setIsRetryAndStopRec(boolean retryAndStopRec) {
    }

    /** Starts or stops a recording: 1 when it starts, 0 when it stops. */
    public int videoRecord() {
        recordOn = !recordOn;
        if (recordOn) {
            String name = "VID_" + System.currentTimeMillis() + ".avi";
            if (isHaveSDCard()) {
                RTDeviceCmd.sdFiles(false).add(name);
            } else {
                try {
                    File dir = new File(Const.PHONE_RECORD_PATH);
                    dir.mkdirs();
                    new File(dir, name).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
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
