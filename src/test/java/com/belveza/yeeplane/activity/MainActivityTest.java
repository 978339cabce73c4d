/*
 * Drives the RT and FH control screens under Robolectric and checks the 8-byte frames that the
 * Aircraft helper picks up, along with the screens' buttons, sticks, sensors, voice, camera and
 * back key. Each test gets a fresh screen from start(), which first joins the leftover pulse
 * thread and clears the static flags so the previous test cannot leak into the frames. Frames are
 * read through switchOn(), which presses the switch button and takes a frame from
 * aircraft.fresh(). Bytes are compared through u() because values above 127 arrive as negative
 * Java bytes. Nearly every interaction ends with idle() so that work posted to the main looper
 * runs before anything is asserted.
 */
package com.belveza.yeeplane.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveza.yeeplane.Aircraft;
import com.belveza.yeeplane.R;
import com.belveza.yeeplane.utils.ControlUtil;
import com.belveza.yeeplane.utils.RecognizerUtil;
import com.belveza.yeeplane.utils.SaveData;
import com.dash.Const;
import com.rtspclient.RTDeviceCmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import edu.cmu.pocketsphinx.Hypothesis;

/** The RT control screen, flown against the aircraft on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainActivityTest {
    /**
     * Receives the frames the screen sends; it is created before the screen opens and closed in
     * stop() after the screen is destroyed.
     */
    private Aircraft aircraft;
    /**
     * Kept so a test can tear down the default screen and reopen another through open(), and so
     * stop() destroys whichever screen is current.
     */
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // ControlUtil keeps a static thread in its field t; joining it lets a thread left from the
        // previous test finish before CONTROL_FLAG is cleared.
        Thread pulse = ReflectionHelpers.getStaticField(ControlUtil.class, "t");
        // The field is null when no such thread was ever started, and then there is nothing to
        // wait for.
        if (pulse != null) {
            pulse.join();
        }
        // CONTROL_FLAG is static, so it is zeroed here rather than left to whatever the last test
        // set.
        ControlUtil.CONTROL_FLAG = 0;
        aircraft = new Aircraft();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The gravity sensor is registered before open() so it already exists when the screen is
        // created; the gravity test later fetches it with getDefaultSensor to send a reading.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        open(MainActivity.class);
    }

    private void open(Class<? extends MainActivity> screen) {
        // setup() carries the screen through create, start and resume, and idle() then runs what
        // those steps posted.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        aircraft.close();
    }

    /**
     * Runs the tasks due on the paused main looper without advancing its clock; delayed work needs
     * idleFor, as the path, voice and camera tests use.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    static void touch(View view, int action, float x, float y) {
        // The event has down time 0, the current uptime and meta state 0; x and y are in the
        // view's own coordinates, so (getWidth(), 0) is its top-right corner.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    /**
     * One click on farui_btn_off starts the frames and a second click stops them, as
     * switchSendsCentredFramesUntilOff shows.
     */
    private byte[] switchOn() throws Exception {
        click(R.id.farui_btn_off);
        return aircraft.fresh();
    }

    /**
     * Masks a signed byte into 0 to 255, so -128 reads as 128 and -1 as 255.
     */
    private static int u(byte b) {
        return b & 0xff;
    }

    @Test
    public void switchSendsCentredFramesUntilOff() throws Exception {
        // No frame may arrive in the wait of 300 before the switch is pressed.
        assertNull(aircraft.receive(300));
        byte[] frame = switchOn();
        // A centred frame has both right-stick bytes at 128, throttle 0, yaw 128 and flags 0x40,
        // with byte 6 the xor of bytes 1 to 5.
        assertEquals(8, frame.length);
        assertEquals(0x66, u(frame[0]));
        assertEquals(128, u(frame[1]));
        assertEquals(128, u(frame[2]));
        assertEquals(0, frame[3]);
        assertEquals(128, u(frame[4]));
        assertEquals(0x40, frame[5]);
        // Worked: 128 ^ 128 ^ 0 ^ 128 ^ 0x40 is 0xC0, which u() reads as 192.
        assertEquals(u((byte) (frame[1] ^ frame[2] ^ frame[3] ^ frame[4] ^ frame[5])), u(frame[6]));
        assertEquals(0x99, u(frame[7]));
        assertEquals(View.VISIBLE, view(R.id.layout_content_control).getVisibility());

        click(R.id.farui_btn_off);
        // The sleep and drain throw away frames sent before the second click took effect, so the
        // silence check only sees what comes after it.
        Thread.sleep(100);
        aircraft.drain();
        assertNull(aircraft.receive(300));
    }

    @Test
    public void fhScreenSendsTheSameFrames() throws Exception {
        // The default screen from start() is torn down first, so only the FH screen is running
        // while frames are read.
        controller.pause().stop().destroy();
        open(MainFHActivity.class);
        byte[] frame = switchOn();
        assertEquals(0x66, u(frame[0]));
        assertEquals(128, u(frame[1]));
        assertEquals(0x99, u(frame[7]));
    }

    @Test
    public void rightHandModeSwapsTheSticks() {
        controller.pause().stop().destroy();
        // The setting is stored before open() so the new screen reads it while laying out its
        // sticks.
        SaveData.setRightHand(true);
        open(MainActivity.class);
        assertTrue(view(R.id.layout_content_joy_left).getX() > view(R.id.layout_content_joy_right).getX());
    }

    @Test
    public void speedSetsTheRightStickRange() throws Exception {
        switchOn();
        View stick = view(R.id.JoystickControlViewRight);
        // Holding the right stick at its top-right corner gives full deflection on both axes, so
        // each range can be read straight off bytes 1 and 2.
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth(), 0);
        // Pairs of expected icon and full-deflection value; three clicks run through the ranges
        // and end on the one giving 166, the range the screen starts with.
        int[][] ranges = {{R.mipmap.btn_six, 204}, {R.mipmap.btn_ten, 255}, {R.mipmap.btn_three, 166}};
        for (int[] range : ranges) {
            click(R.id.farui_btn_speed);
            ImageView speed = (ImageView) view(R.id.farui_btn_speed);
            assertEquals(range[0], shadowOf(speed.getDrawable()).getCreatedFromResId());
            // A new frame is read after each click because the new range applies to the stick that
            // is already held.
            byte[] frame = aircraft.fresh();
            assertEquals(range[1], u(frame[1]));
            assertEquals(range[1], u(frame[2]));
        }
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth(), 0);
        // At the starting range the bottom-left corner reads 89 on both axes, which is 39 below
        // the centre.
        touch(stick, MotionEvent.ACTION_DOWN, 0, stick.getHeight());
        byte[] frame = aircraft.fresh();
        assertEquals(89, u(frame[1]));
        assertEquals(89, u(frame[2]));
        touch(stick, MotionEvent.ACTION_UP, 0, stick.getHeight());
        // Releasing the right stick brings roll back to 128.
        assertEquals(128, u(aircraft.fresh()[1]));
    }

    @Test
    public void leftStickGivesThrottleAndYaw() throws Exception {
        switchOn();
        View stick = view(R.id.JoystickControlViewLeft);
        // The top centre of the left stick is full throttle, 255 in byte 3.
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, 0);
        assertEquals(255, u(aircraft.fresh()[3]));
        // Moving to the left edge at mid-height centres the throttle at 128 and puts yaw at its
        // minimum, 0.
        touch(stick, MotionEvent.ACTION_MOVE, 0, stick.getHeight() / 2f);
        byte[] frame = aircraft.fresh();
        assertEquals(128, u(frame[3]));
        assertEquals(0, frame[4]);
        // The throttle keeps its height when released, the yaw returns to the centre.
        touch(stick, MotionEvent.ACTION_UP, 0, stick.getHeight() / 2f);
        frame = aircraft.fresh();
        assertEquals(128, u(frame[3]));
        assertEquals(128, u(frame[4]));
    }

    /**
     * Presses all the buttons together and keeps them down for about 440 ms, as four 110 ms sleeps
     * each followed by idle() so repeating looper work can run. It then releases them and waits
     * 150 ms more.
     */
    private void hold(View... buttons) throws Exception {
        for (View button : buttons) {
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        }
        for (int i = 0; i < 4; i++) {
            Thread.sleep(110);
            idle();
        }
        for (View button : buttons) {
            touch(button, MotionEvent.ACTION_UP, 1, 1);
        }
        Thread.sleep(150);
        idle();
    }

    /**
     * Finds a trim button by its position among the children of the named bar's parent.
     */
    private View trimButton(int bar, int index) {
        return ((ViewGroup) view(bar).getParent()).getChildAt(index);
    }

    @Test
    public void heldTrimsStepShiftTheFrameAndAreSaved() throws Exception {
        switchOn();
        hold(trimButton(R.id.sb_right_down, 2), trimButton(R.id.sb_right_up, 0), trimButton(R.id.sb_left_down, 2));
        // SaveData stores trims with an offset, 24 for the two right-stick axes and 48 for yaw,
        // the values the settings reset writes back; subtracting the offset gives the signed step
        // count.
        int x = SaveData.getCsbhLR() - 24;
        int y = SaveData.getCsbhUD() - 24;
        int yaw = SaveData.getCsbhSP() - 48;
        // A 440 ms hold must step each trim at least three times, which shows that a held button
        // repeats.
        assertTrue(x >= 3);
        assertTrue(y <= -3);
        assertTrue(yaw >= 3);
        byte[] frame = aircraft.fresh();
        // Each step moves its frame byte by one, so a stored 27 gives roll 128 + 3 = 131.
        assertEquals(128 + x, u(frame[1]));
        assertEquals(128 + y, u(frame[2]));
        assertEquals(128 + yaw, u(frame[4]));
    }

    /**
     * Flags are byte 5; masking keeps bit 0x80 from making the value negative.
     */
    private int flags() throws Exception {
        return aircraft.fresh()[5] & 0xff;
    }

    @Test
    public void buttonsSetTheFlagBits() throws Exception {
        switchOn();
        // Each of these buttons sets its bit on top of the base 0x40 for a limited time only.
        int[][] pulses = {{R.id.farui_btn_up, 0x01}, {R.id.farui_btn_down, 0x02}, {R.id.farui_btn_stop, 0x04},
                {R.id.farui_btn_fix, 0x80}};
        for (int[] pulse : pulses) {
            click(pulse[0]);
            assertEquals(0x40 | pulse[1], flags());
            // After 1100 ms the pulse has ended and the flags are back to 0x40.
            Thread.sleep(1100);
            assertEquals(0x40, flags());
        }
        // Light clears 0x40 and headless then adds 0x10, so the flags go 0x40, 0, 0x10.
        click(R.id.farui_btn_light);
        assertEquals(0, flags());
        click(R.id.farui_btn_nohead);
        assertEquals(0x10, flags());
    }

    @Test
    public void returnHomeNeedsThrottleAndNoFlip() throws Exception {
        switchOn();
        // With the throttle at zero, return home is refused and no 0x20 appears.
        click(R.id.farui_btn_flyback);
        assertEquals(0x40, flags());
        View throttle = view(R.id.JoystickControlViewLeft);
        // A point a third of the way down sits above the centre, so the throttle rises and keeps
        // that height after release, which lets the next click set 0x20.
        touch(throttle, MotionEvent.ACTION_DOWN, throttle.getWidth() / 2f, throttle.getHeight() / 3f);
        touch(throttle, MotionEvent.ACTION_UP, throttle.getWidth() / 2f, throttle.getHeight() / 3f);
        click(R.id.farui_btn_flyback);
        assertEquals(0x60, flags());
        // A second click turns return home off again, and with the flip armed it is refused.
        click(R.id.farui_btn_flyback);
        assertEquals(0x40, flags());
        click(R.id.farui_btn_flip);
        click(R.id.farui_btn_flyback);
        assertEquals(0x40, flags());
    }

    @Test
    public void armedFlipSendsAFullDeflectionFor300ms() throws Exception {
        switchOn();
        click(R.id.farui_btn_flip);
        assertTrue(view(R.id.farui_btn_flip).isSelected());
        View stick = view(R.id.JoystickControlViewRight);
        aircraft.drain();
        // A push to 90 percent of the width to the right fires the armed flip instead of an
        // ordinary move.
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() * 0.9f, stick.getHeight() / 2f);
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth() * 0.9f, stick.getHeight() / 2f);
        byte[] frame;
        // Frames are skipped until one carries bit 0x08, with each wait up to 2000.
        do {
            frame = aircraft.receive(2000);
        } while ((frame[5] & 0x08) == 0);
        // The flip sends full roll, 255, with pitch centred and flags 0x40 | 0x08.
        assertEquals(255, u(frame[1]));
        assertEquals(128, u(frame[2]));
        assertEquals(0x48, frame[5]);
        // After 400 ms the flip is over, roll is centred and the flip button is no longer
        // selected.
        Thread.sleep(400);
        idle();
        frame = aircraft.fresh();
        assertEquals(128, u(frame[1]));
        assertEquals(0x40, frame[5]);
        assertFalse(view(R.id.farui_btn_flip).isSelected());

        // Stop disarms the flip: the next push is an ordinary one at the speed button's speed.
        click(R.id.farui_btn_flip);
        click(R.id.farui_btn_stop);
        assertFalse(view(R.id.farui_btn_flip).isSelected());
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth(), stick.getHeight() / 2f);
        frame = aircraft.fresh();
        // At the starting range a full right push gives 166, and the stop pulse still shows in the
        // flags as 0x44.
        assertEquals(166, u(frame[1]));
        assertEquals(0x44, frame[5]);
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth(), stick.getHeight() / 2f);
    }

    @Test
    public void gravityMovesTheRightStickAndLocksTouch() throws Exception {
        switchOn();
        click(R.id.farui_btn_gravity);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A reading of x -5, y 5, z 8 must push both roll and pitch above 140, away from the
        // centre of 128.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[]{-5, 5, 8}).build());
        byte[] frame = aircraft.fresh();
        assertTrue(u(frame[1]) > 140);
        assertTrue(u(frame[2]) > 140);
        View stick = view(R.id.JoystickControlViewRight);
        // While gravity control is on, touching the top-left corner of the stick leaves roll at
        // the sensor's value.
        touch(stick, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(u(frame[1]), u(aircraft.fresh()[1]));
    }

    /**
     * Draws an upward stroke from y 150 to y 20, then advances the looper clock 40 ms so the path
     * starts driving the sticks.
     */
    private void drawUpwardPath() {
        View track = view(R.id.farui_trackView);
        touch(track, MotionEvent.ACTION_DOWN, 20, 150);
        touch(track, MotionEvent.ACTION_MOVE, 20, 20);
        touch(track, MotionEvent.ACTION_UP, 20, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    @Test
    public void drawnPathDrivesTheSticksUntilGravityTakesOver() throws Exception {
        switchOn();
        click(R.id.farui_btn_path);
        assertEquals(View.VISIBLE, view(R.id.farui_trackView).getVisibility());
        drawUpwardPath();
        byte[] frame = aircraft.fresh();
        // The upward path gives pitch 166, the starting range's full push, with roll centred.
        assertEquals(128, u(frame[1]));
        assertEquals(166, u(frame[2]));
        // Gravity control replaces the path: the path button is deselected, the track view hidden
        // and pitch returned to 128.
        click(R.id.farui_btn_gravity);
        assertFalse(view(R.id.farui_btn_path).isSelected());
        assertEquals(View.INVISIBLE, view(R.id.farui_trackView).getVisibility());
        assertEquals(128, u(aircraft.fresh()[2]));
    }

    @Test
    public void voiceCommandsMoveTheStickAndPressUp() throws Exception {
        switchOn();
        // The recognizer field is polled up to 100 times, 20 ms apart, about 2 s in all, with
        // idle() on each turn; the voice button is pressed only once the field exists.
        RecognizerUtil voice = ReflectionHelpers.getField(activity, "recognizerUtil");
        for (int i = 0; i < 100 && ReflectionHelpers.getField(voice, "recognizer") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        click(R.id.farui_btn_voice);
        // Results go straight into onPartialResult, with no audio involved.
        voice.onPartialResult(new Hypothesis("FORWARD"));
        idle();
        // FORWARD moves pitch to 154, 26 above the centre, and advancing the clock 3 s brings it
        // back to 128.
        assertEquals(154, u(aircraft.fresh()[2]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(128, u(aircraft.fresh()[2]));
        voice.onPartialResult(new Hypothesis("TAKEOFF"));
        idle();
        // TAKEOFF sets the up bit 0x01 on top of the base 0x40.
        assertEquals(0x41, flags());
    }

    @Test
    public void photoIsSavedToThePhoneOrTheCameraCard() {
        // Without a card the photo goes to the phone, leaving one file in PHONE_SNAPSHOT_PATH.
        click(R.id.farui_btn_takePic);
        assertEquals(activity.getString(R.string.take_picture_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Const.PHONE_SNAPSHOT_PATH).list().length);
        // With a card inserted the second photo still reports success, but the phone folder keeps
        // only the first file.
        RTDeviceCmd.insertSDCard(10, 8);
        ShadowToast.reset();
        click(R.id.farui_btn_takePic);
        RTDeviceCmd.removeSDCard();
        assertEquals(activity.getString(R.string.take_picture_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Const.PHONE_SNAPSHOT_PATH).list().length);
    }

    private String recordTime() {
        return ((TextView) view(R.id.farui_tv_recTime)).getText().toString();
    }

    @Test
    public void cameraButtons() {
        // Phone recording shows the time label, which reads "REC 00:00:02" after the clock
        // advances 2 s; farui_btn_video2 stops it.
        click(R.id.farui_btn_video);
        assertEquals(View.VISIBLE, view(R.id.farui_tv_recTime).getVisibility());
        assertEquals(activity.getString(R.string.record_start), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("REC 00:00:02", recordTime());
        click(R.id.farui_btn_video2);
        assertEquals(View.INVISIBLE, view(R.id.farui_tv_recTime).getVisibility());
        assertEquals(activity.getString(R.string.record_success), ShadowToast.getTextOfLatestToast());

        // The 3D button swaps the normal layout for layout_content3d, and farui_btn_3d3 swaps it
        // back.
        click(R.id.farui_btn_3d);
        assertEquals(View.VISIBLE, view(R.id.layout_content3d).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_content).getVisibility());
        click(R.id.farui_btn_3d3);
        assertEquals(View.VISIBLE, view(R.id.layout_content).getVisibility());

        click(R.id.farui_btn_rotate);
        // The rotated view is the first child of the first child of the content root; one click
        // must turn it to 180 degrees.
        View stream = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(180f, stream.getRotation(), 0f);

        click(R.id.farui_btn_folder);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileFromPickActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rt", next.getStringExtra("activityName"));
    }

    @Test
    public void cardRecordsOnTheCameraAndShowsAgainOnReturn() {
        // With a card, recording is labelled "TF " instead of "REC " and adds one file to
        // sdFiles(false).
        RTDeviceCmd.insertSDCard(10, 8);
        try {
            click(R.id.farui_btn_video);
            assertEquals(View.VISIBLE, view(R.id.farui_tv_recTime).getVisibility());
            assertTrue(recordTime().startsWith("TF "));
            assertEquals(activity.getString(R.string.record_start), ShadowToast.getTextOfLatestToast());
            assertEquals(1, RTDeviceCmd.sdFiles(false).size());
            click(R.id.farui_btn_video);
            assertEquals(View.INVISIBLE, view(R.id.farui_tv_recTime).getVisibility());
            assertEquals(activity.getString(R.string.record_success), ShadowToast.getTextOfLatestToast());

            // A third press starts a new recording, and after pause, stop, restart and resume the
            // screen shows it again.
            click(R.id.farui_btn_video);
            controller.pause().stop();
            idle();
            controller.restart().resume();
            idle();
            assertEquals(View.VISIBLE, view(R.id.farui_tv_recTime).getVisibility());
            assertTrue(recordTime().startsWith("TF "));
        } finally {
            // The card is removed even when an assertion fails, so later tests start without one.
            RTDeviceCmd.removeSDCard();
        }
    }

    @Test
    public void backTwiceCloses() {
        // The first back press only shows a toast, and the second finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
