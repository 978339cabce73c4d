/*
 * Drives the FPV control screen under Robolectric against the Aircraft helper. It checks the
 * frames, flip disarming and the camera buttons once the video has had time to play. start()
 * clears the static CONTROL_FLAG and builds the screen without idling. Each test then calls
 * play(), which advances the main looper clock by 500 ms, before anything that needs the camera.
 * The photo and recording tests inspect the phone folders named in Const and the paths handed to
 * the media scanner.
 */
package com.belveza.yeeplane.activity.fpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belveza.yeeplane.Aircraft;
import com.belveza.yeeplane.R;
import com.belveza.yeeplane.utils.ControlUtil;
import com.dash.Const;
import com.fpv.player.FpvVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The FPV control screen on its camera, against the aircraft on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainFPVActivityTest {
    private Aircraft aircraft;
    private ActivityController<MainFPVActivity> controller;
    private MainFPVActivity activity;

    @Before
    public void start() throws Exception {
        ControlUtil.CONTROL_FLAG = 0;
        aircraft = new Aircraft();
        controller = Robolectric.buildActivity(MainFPVActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        aircraft.close();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the clock 500 ms runs the delayed work that gets the camera playing; before that,
     * taking a photo reports that no device is connected.
     */
    private void play() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void framesGoOutOnceTheCameraPlays() throws Exception {
        click(R.id.farui_btn_takePic);
        assertEquals(activity.getString(R.string.no_connect_device), ShadowToast.getTextOfLatestToast());
        play();
        click(R.id.farui_btn_off);
        byte[] frame = aircraft.fresh();
        assertEquals(8, frame.length);
        // 0x66 fits in a signed byte and compares directly, while 128 and 0x99 need masking.
        assertEquals(0x66, frame[0]);
        assertEquals(128, frame[1] & 0xff);
        assertEquals(128, frame[2] & 0xff);
        assertEquals(0, frame[3]);
        assertEquals(128, frame[4] & 0xff);
        assertEquals(0x40, frame[5]);
        // Both sides are sign-extended ints, so the checksum compares without masking: 128 ^ 128 ^
        // 0 ^ 128 ^ 0x40 is -64 on each side.
        assertEquals(frame[1] ^ frame[2] ^ frame[3] ^ frame[4] ^ frame[5], frame[6]);
        assertEquals(0x99, frame[7] & 0xff);
    }

    @Test
    public void stopDisarmsTheFlip() throws Exception {
        play();
        click(R.id.farui_btn_off);
        click(R.id.farui_btn_flip);
        // Stop must disarm the armed flip, so a full right push gives flags 0x44 with the stop
        // pulse and an ordinary roll under 200 instead of the flip's full deflection.
        click(R.id.farui_btn_stop);
        View stick = activity.findViewById(R.id.JoystickControlViewRight);
        stick.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                stick.getWidth(), stick.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        byte[] frame = aircraft.fresh();
        assertEquals(0x44, frame[5]);
        assertTrue((frame[1] & 0xff) < 200);
    }

    @Test
    public void cameraButtons() throws Exception {
        play();
        FpvVideoView camera = activity.findViewById(R.id.video_view);
        click(R.id.farui_btn_takePic);
        assertEquals(activity.getString(R.string.take_picture_success), ShadowToast.getTextOfLatestToast());
        assertTrue(Const.PHONE_SNAPSHOT_PATH.endsWith("SIMREX FPV/Photo"));
        // One photo adds exactly one file to the phone snapshot folder.
        assertEquals(1, new File(Const.PHONE_SNAPSHOT_PATH).list().length);

        for (int i = 0; i < 2; i++) {
            // The second round starts at least a second after the first, and two recordings must
            // be left in PHONE_RECORD_PATH.
            Thread.sleep(1000 * i);
            click(R.id.farui_btn_video);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.farui_tv_recTime).getVisibility());
            click(R.id.farui_btn_video);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.farui_tv_recTime).getVisibility());
        }
        // Each recording is handed to the media scanner once it stops.
        File[] recordings = new File(Const.PHONE_RECORD_PATH).listFiles();
        assertEquals(2, recordings.length);
        for (File recording : recordings) {
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(recording.getPath()));
        }

        // The 3D button puts the video view into VR mode and shows layout_content3d; farui_btn_3d2
        // takes it out again.
        click(R.id.farui_btn_3d);
        assertTrue(camera.isVrMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_content3d).getVisibility());
        click(R.id.farui_btn_3d2);
        assertFalse(camera.isVrMode());

        // Rotate toggles the video view between 180 and 0 degrees.
        click(R.id.farui_btn_rotate);
        assertEquals(180f, camera.getRotation(), 0f);
        click(R.id.farui_btn_rotate);
        assertEquals(0f, camera.getRotation(), 0f);
    }
}
