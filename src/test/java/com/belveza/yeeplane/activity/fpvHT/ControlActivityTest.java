/*
 * Drives the HT control screen under Robolectric while the test plays the aircraft through the
 * Aircraft helper. The test answers the handshake, streams JPEG frames in numbered packets and
 * sends camera commands. It then reads back the screen's type 2 control packets, its type 4
 * packets and the files the screen writes. start() fakes a connected Wi-Fi network, registers
 * gravity and magnetic sensors and empties the media folders before building the screen, so each
 * test sees only its own photos and videos. Most tests begin with handshake(), and the stick tests
 * open the control panel through openPanel() and sample frames with control(). Waiting goes
 * through waitFor() and next(), which poll with real sleeps because packets and files arrive in
 * real time rather than on the looper clock.
 */
package com.belveza.yeeplane.activity.fpvHT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belveza.yeeplane.Aircraft;
import com.belveza.yeeplane.BitmapHolder;
import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.activity.MediaListActivity;
import com.belveza.yeeplane.activity.fpvHT.activity.MediaListActivityTest;
import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.activity.fpvHT.common.VideoController;
import com.belveza.yeeplane.activity.fpvHT.cv.HandRecognizer;
import com.belveza.yeeplane.activity.fpvHT.util.AviDecoder;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;
import com.belveza.yeeplane.utils.RecognizerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import edu.cmu.pocketsphinx.Hypothesis;

/** The HT control screen against the aircraft on 127.0.0.1 (commands on 5004, answers to 5002). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class ControlActivityTest {
    private Aircraft aircraft;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    private SensorManager sensors;
    /**
     * Packet id for sendFrame; it keeps counting across frames within a test, so ids never repeat.
     */
    private int pid;

    @Before
    public void start() throws Exception {
        aircraft = new Aircraft();
        Context app = RuntimeEnvironment.getApplication();
        // The screen sees an active, connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Empties the folders shared with the media list tests, so checks such as a count of
        // exactly one file hold.
        MediaListActivityTest.emptyFolders();
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        aircraft.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 150 times, 20 ms apart, about 3 s in all, idling the main looper on each turn,
     * then asserts the condition so that a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** The next packet of this type from the phone. */
    private byte[] next(int type) throws Exception {
        // Packets of other types are read and dropped until one of the wanted type comes or 3 s
        // pass; the type is compared as a byte, so 0xFF matches -1.
        long end = System.nanoTime() + 3_000_000_000L;
        while (System.nanoTime() < end) {
            byte[] packet = aircraft.receive(200);
            if (packet != null && packet[0] == (byte) type) {
                return packet;
            }
        }
        throw new AssertionError("no packet of type " + type);
    }

    /**
     * The connecting popup is the latest popup window the application has shown.
     */
    private PopupWindow waiting() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void handshake() throws Exception {
        // The phone opens with the single byte 0xFF. The reply is a 21-byte type 2 packet with
        // byte 1 set to -1, bytes 2 to 9 holding "FPV-TEST" and the rest zero.
        assertArrayEquals(new byte[]{-1}, next(0xFF));
        byte[] ack = new byte[21];
        ack[0] = 2;
        ack[1] = -1;
        System.arraycopy("FPV-TEST".getBytes(), 0, ack, 2, 8);
        aircraft.send(ack);
        // The phone then sends {1, 1}, answered with {2, 1, 1}, after which the connecting popup
        // must close.
        assertArrayEquals(new byte[]{1, 1}, next(1));
        aircraft.send(new byte[]{2, 1, 1});
        waitFor(() -> !waiting().isShowing());
    }

    private static byte[] picture() {
        // A 160 × 120 picture, red on the top half and blue on the bottom, so flips and scaling
        // show up as colour. The clip limits the second fill to rows 60 to 119.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(0, 60, 160, 120);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Sends one JPEG frame in type 1 packets: type, packet id, image size, data; maybe losing the second. */
    private void sendFrame(byte[] jpeg, boolean loseOne) throws Exception {
        // Chunks of at most 500 bytes each get a 7-byte header: type 1, the 4-byte id big-endian
        // and the image length in 2 bytes, so images must stay under 65536 bytes. Worked: a
        // 1200-byte image goes as 500, 500 and 200 bytes from offsets 0, 500 and 1000.
        for (int offset = 0; offset < jpeg.length; offset += 500) {
            int len = Math.min(500, jpeg.length - offset);
            byte[] packet = new byte[7 + len];
            // The id is counted before the skip, so a lost chunk leaves a gap in the ids.
            pid++;
            if (loseOne && offset == 500) {
                continue;
            }
            packet[0] = 1;
            packet[1] = (byte) (pid >> 24);
            packet[2] = (byte) (pid >> 16);
            packet[3] = (byte) (pid >> 8);
            packet[4] = (byte) pid;
            packet[5] = (byte) (jpeg.length >> 8);
            packet[6] = (byte) jpeg.length;
            System.arraycopy(jpeg, offset, packet, 7, len);
            aircraft.send(packet);
        }
        // A short wait and an idle let the screen take in the frame before the caller checks
        // anything.
        Thread.sleep(30);
        idle();
    }

    private void sendFrames(int count) throws Exception {
        byte[] jpeg = picture();
        for (int i = 0; i < count; i++) {
            sendFrame(jpeg, false);
        }
    }

    private File[] files(String folder) {
        return new File(folder).listFiles();
    }

    @Test
    public void handshakeClosesThePopupAndEnablesTheCamera() throws Exception {
        // The connecting popup shows until the handshake is done.
        assertTrue(waiting().isShowing());
        handshake();
        ReflectionHelpers.ClassParameter<?>[] none = {};
        Object planeController = ReflectionHelpers.getField(activity, "planeController");
        // The version from the ack comes back with trailing zero bytes, which trim() strips.
        assertEquals("FPV-TEST", ReflectionHelpers.callInstanceMethod(planeController, "getFpvVersion", none)
                .toString().trim());
        // Six seconds on, past the 5 s limit that noAnswerShowsConnectFailedAfter5s measures, no
        // toast may have appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ShadowToast.shownToastCount() == 0);
    }

    @Test
    public void noAnswerShowsConnectFailedAfter5s() {
        // The popup still shows at 4.9 s and is gone by 5.1 s, replaced by a connect_fail toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(waiting().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(waiting().isShowing());
        assertEquals(activity.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoShowsFpsAndPhotosAreSavedAt640x480() throws Exception {
        handshake();
        byte[] jpeg = picture();
        // More than 1000 bytes means at least three chunks, so there is a second chunk to lose.
        assertTrue(jpeg.length > 1000);
        // A frame missing a chunk leaves the background view showing; twelve whole frames hide it,
        // and the fps label must read two digits, a point and two more.
        sendFrame(jpeg, true);
        assertEquals(View.VISIBLE, view(R.id.bg).getVisibility());
        sendFrames(12);
        assertEquals(View.INVISIBLE, view(R.id.bg).getVisibility());
        waitFor(() -> ((TextView) view(R.id.fps)).getText().toString().matches("fps: [1-9][0-9]\\.[0-9][0-9]"));

        click(R.id.photo);
        waitFor(() -> files(FileUtil.PHOTO_PATH).length == 1);
        waitFor(() -> activity.getString(R.string.take_picture_success).equals(ShadowToast.getTextOfLatestToast()));
        // The 160 × 120 frame is saved at 640 × 480, and its top still reads red.
        Bitmap photo = BitmapFactory.decodeFile(files(FileUtil.PHOTO_PATH)[0].getPath());
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertTrue(Color.red(photo.getPixel(320, 20)) > 200);

        // Reversing the camera turns the next photo upside down, with blue at the top and red at
        // the bottom.
        click(R.id.settings);
        click(R.id.rev_camera);
        assertTrue(GlobalSettings.isCameraReversed());
        files(FileUtil.PHOTO_PATH)[0].delete();
        // The old photo is deleted and the next one is taken a second later, so it falls in a
        // different second from the first.
        Thread.sleep(1000);
        click(R.id.photo);
        waitFor(() -> files(FileUtil.PHOTO_PATH).length == 1);
        Thread.sleep(200);
        photo = BitmapFactory.decodeFile(files(FileUtil.PHOTO_PATH)[0].getPath());
        assertTrue(Color.blue(photo.getPixel(320, 20)) > 200);
        assertTrue(Color.red(photo.getPixel(320, 460)) > 200);
    }

    @Test
    public void photosInOneSecondKeepTheVideoGoing() throws Exception {
        handshake();
        // Photos that share a second share a name; each one still hands its frame back.
        for (int i = 0; i < 25; i++) {
            sendFrames(1);
            click(R.id.photo);
        }
        Thread.sleep(1100);
        for (File photo : files(FileUtil.PHOTO_PATH)) {
            photo.delete();
        }
        // A green frame sent after the burst must fill the centre of the next photo, showing that
        // the burst left the video running.
        sendFrame(MediaListActivityTest.jpeg(Color.GREEN, 160, 120), false);
        click(R.id.photo);
        waitFor(() -> files(FileUtil.PHOTO_PATH).length == 1);
        Thread.sleep(300);
        Bitmap photo = BitmapFactory.decodeFile(files(FileUtil.PHOTO_PATH)[0].getPath());
        assertTrue(Color.green(photo.getPixel(320, 240)) > 200);
    }

    @Test
    public void recordingWritesAnAviWithEveryFrame() throws Exception {
        handshake();
        // Two frames come before recording starts; only the five sent while recording may end up
        // in the AVI.
        sendFrames(2);
        click(R.id.video);
        assertEquals(View.VISIBLE, view(R.id.record_time_bar).getVisibility());
        waitFor(() -> files(FileUtil.VIDEO_PATH).length == 1);
        Thread.sleep(100);
        sendFrames(5);
        Thread.sleep(500);
        click(R.id.video);
        waitFor(() -> activity.getString(R.string.record_success).equals(ShadowToast.getTextOfLatestToast()));
        File avi = files(FileUtil.VIDEO_PATH)[0];
        assertTrue(avi.getName().endsWith(".avi"));
        AviDecoder decoder = new AviDecoder(activity);
        decoder.setDataSource(avi.getPath());
        decoder.setDisplay(new BitmapHolder());
        // prepareAsync fills in the frame count later, so the test waits for it to pass zero
        // before checking that it is exactly 5.
        decoder.prepareAsync();
        waitFor(() -> decoder.getFrameNum() > 0);
        assertEquals(5, decoder.getFrameNum());
    }

    /**
     * Turns fractions in -1 to 1 into a touch point at centre + half the size × fraction, with y
     * inverted so fy 1 is the top edge. The root's and panel's offsets are added: a panel at left
     * 100 and width 200 in a root at 0 gives 100 + 100 × 2 = 300 for fx 1, its right edge.
     */
    private void drag(int panelId, int action, float fx, float fy) {
        View panel = view(panelId);
        View root = view(R.id.joystick_panel);
        float x = root.getLeft() + panel.getLeft() + panel.getWidth() / 2f * (1 + fx);
        float y = root.getTop() + panel.getTop() + panel.getHeight() / 2f * (1 - fy);
        panel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    /** A control frame built now: 0x66, roll, pitch, throttle, yaw, flags, xor, 0x99. */
    private byte[] control() throws Exception {
        // Drains old packets and drops one more that may predate the latest touch, then returns
        // the 8 bytes after the type byte of the next packet.
        aircraft.drain();
        next(2);
        byte[] packet = next(2);
        assertEquals(9, packet.length);
        byte[] frame = new byte[8];
        System.arraycopy(packet, 1, frame, 0, 8);
        return frame;
    }

    private static int u(byte b) {
        return b & 0xff;
    }

    private byte[] openPanel() throws Exception {
        handshake();
        click(R.id.control_panel_ctrl);
        return control();
    }

    @Test
    public void panelSendsControlFramesFromTheSticks() throws Exception {
        byte[] frame = openPanel();
        assertEquals(0x66, frame[0]);
        assertEquals(128, u(frame[1]));
        assertEquals(128, u(frame[2]));
        assertEquals(0, frame[3]);
        assertEquals(128, u(frame[4]));
        assertEquals(0x40, frame[5]);
        assertEquals(frame[1] ^ frame[2] ^ frame[3] ^ frame[4] ^ frame[5], frame[6]);
        assertEquals(0x99, u(frame[7]));
        long begin = System.nanoTime();
        for (int i = 0; i < 10; i++) {
            next(2);
        }
        // The ten intervals in nanoseconds divided by 10^7 give the mean in ms, which must be 15
        // to 60.
        long interval = (System.nanoTime() - begin) / 10_000_000;
        assertTrue(interval >= 15 && interval <= 60);

        // Full right on the direction stick gives roll 166 at the starting speed; moving to the
        // top centres roll and gives pitch 166.
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, 1, 0);
        assertEquals(166, u(control()[1]));
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_MOVE, 0, 1);
        frame = control();
        assertEquals(128, u(frame[1]));
        assertEquals(166, u(frame[2]));
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_UP, 0, 1);
        assertEquals(128, u(control()[2]));
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, 1, 0);
        // A cancel centres the stick just as a release does.
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_CANCEL, 1, 0);
        assertEquals(128, u(control()[1]));

        // Full up on the throttle stick gives 255 with yaw centred; moving to the left edge at
        // mid-height centres the throttle and drops yaw to 0.
        drag(R.id.throttle_panel_holder, MotionEvent.ACTION_DOWN, 0, 1);
        frame = control();
        assertEquals(255, u(frame[3]));
        assertEquals(128, u(frame[4]));
        drag(R.id.throttle_panel_holder, MotionEvent.ACTION_MOVE, -1, 0);
        frame = control();
        assertEquals(128, u(frame[3]));
        assertEquals(0, frame[4]);

        // Closing the panel sends the type 4 packet {4, -1}.
        click(R.id.control_panel_ctrl);
        assertArrayEquals(new byte[]{4, -1}, next(4));
    }

    @Test
    public void trimsStepWithinLimitsAndAreSaved() throws Exception {
        openPanel();
        // One roll step up and one pitch step up move roll to 129 and pitch to 127.
        click(R.id.roll_trim_plus);
        click(R.id.pitch_trim_plus);
        // Thirty yaw steps down stop at -23, and each step moves the yaw byte by two, giving 128 −
        // 46 = 82.
        for (int i = 0; i < 30; i++) {
            click(R.id.yaw_trim_minus);
        }
        byte[] frame = control();
        assertEquals(129, u(frame[1]));
        assertEquals(127, u(frame[2]));
        assertEquals(128 - 2 * 23, u(frame[4]));
        // Pausing stores the trim in the "settings" preferences; the screen is resumed so stop()
        // can tear it down as usual.
        controller.pause();
        assertEquals(-23, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("yawTrim", 0));
        controller.resume();
    }

    @Test
    public void speedLightHeadlessAndHeldKeys() throws Exception {
        openPanel();
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, 1, 0);
        // With the stick held full right, each speed click gives the next range: 204, 255, then
        // back to 166.
        int[] rolls = {204, 255, 166};
        for (int roll : rolls) {
            click(R.id.speed_ctrl);
            assertEquals(roll, u(control()[1]));
        }
        click(R.id.light_ctrl);
        // Light clears 0x40 and headless sets 0x10; the second headless click turns headless off
        // for the rest of the test.
        assertEquals(0, control()[5]);
        click(R.id.headless_ctrl);
        assertEquals(0x10, control()[5]);
        click(R.id.headless_ctrl);

        // Altitude hold shows its buttons and puts the throttle at 128.
        click(R.id.althold_ctrl);
        assertEquals(View.VISIBLE, view(R.id.althold_mode_buttons).getVisibility());
        assertEquals(128, u(control()[3]));
        int[][] keys = {{R.id.takeoff, 0x01}, {R.id.land, 0x02}, {R.id.stop, 0x04}, {R.id.adjust_gyroscope, 0x80}};
        for (int[] key : keys) {
            aircraft.drain();
            click(key[0]);
            int held = 0;
            byte[] frame;
            do {
                frame = next(2);
                // In a type 2 packet, byte 6 holds the flags, that is frame byte 5 shifted by the
                // leading type byte.
                if ((frame[6] & key[1]) != 0) {
                    held++;
                }
            } while (held == 0 || (frame[6] & key[1]) != 0);
            // Frames carrying the key's bit are counted until the first frame without it once the
            // run has begun; each key must last exactly 25 frames.
            assertEquals(25, held);
        }
    }

    @Test
    public void flipAndOneKeyReturn() throws Exception {
        openPanel();
        click(R.id.flip);
        aircraft.drain();
        // With the flip armed, a push to 0.8 of the way right fires the flip.
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, 0.8f, 0);
        int flips = 0;
        byte[] packet;
        do {
            packet = next(2);
            if ((packet[6] & 0x08) != 0) {
                assertEquals(255, u(packet[2]));
                flips++;
            }
        } while (flips == 0 || (packet[6] & 0x08) != 0);
        // Every flip frame has roll 255 (packet byte 2 is frame byte 1), and the flip must last
        // exactly 12 frames.
        assertEquals(12, flips);
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_UP, 0, 0);

        // One-key return sets 0x20; touching the direction stick, even at its centre, cancels it.
        click(R.id.one_key_return);
        assertEquals(0x60, control()[5]);
        drag(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(0x40, control()[5]);
    }

    private void tilt() {
        // Sends a magnetic-field reading and then a gravity reading to the tilt listeners.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{0, 30, -30}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[]{0, 6.93f, 6.93f}).build());
    }

    @Test
    public void tiltTrackVoiceAndVrMode() throws Exception {
        openPanel();
        click(R.id.gyroscope_ctrl);
        tilt();
        // With tilt control on, the reading gives roll 166.
        assertEquals(166, u(control()[1]));

        // Trajectory flight and voice control each turn tilt control off.
        click(R.id.trajectory_flight);
        tilt();
        assertEquals(128, u(control()[1]));
        View track = view(R.id.farui_trackView);
        assertEquals(View.VISIBLE, track.getVisibility());
        // An upward stroke from y 140 to y 20, followed by 40 ms on the looper clock, gives pitch
        // 166; the second trajectory click closes the track.
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 140, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 20, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertEquals(166, u(control()[2]));
        click(R.id.trajectory_flight);

        // Tilt is switched back on and altitude hold entered, which shows the voice switch;
        // turning voice on must then drop tilt, so roll stays 128.
        click(R.id.gyroscope_ctrl);
        click(R.id.althold_ctrl);
        // The recognizer lives in planeController's controlUIManager, and the switch is pressed
        // only once it exists.
        Object ui = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "planeController"), "controlUIManager");
        RecognizerUtil voice = ReflectionHelpers.getField(ui, "recognizerUtil");
        waitFor(() -> ReflectionHelpers.getField(voice, "recognizer") != null);
        click(R.id.voice_switch);
        tilt();
        assertEquals(128, u(control()[1]));
        voice.onPartialResult(new Hypothesis("TAKEOFF"));
        idle();
        // TAKEOFF sets 0x01 on top of the base 0x40.
        assertEquals(0x41, control()[5]);
        // Leaving altitude hold hides the voice switch and ends voice control.
        click(R.id.althold_ctrl);
        voice.onPartialResult(new Hypothesis("FORWARD"));
        idle();
        assertEquals(128, u(control()[2]));

        // VR mode swaps the button panel for the VR one and sends {4, -1}, as closing the control
        // panel does; the right VR button brings the panel back.
        click(R.id.vr_mode_ctrl);
        assertEquals(View.VISIBLE, view(R.id.vr_mode_button_panel).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.button_panel).getVisibility());
        assertArrayEquals(new byte[]{4, -1}, next(4));
        click(R.id.vr_mode_ctrl_right);
        assertEquals(View.VISIBLE, view(R.id.button_panel).getVisibility());
    }

    @Test
    public void aircraftCommandsAndTheOkGesturePressPhotoAndVideo() throws Exception {
        handshake();
        sendFrames(2);
        // {4, 1} from the aircraft takes a photo and {4, 2} starts recording, using the two frames
        // sent above as the picture.
        aircraft.send(new byte[]{4, 1});
        waitFor(() -> files(FileUtil.PHOTO_PATH).length == 1);
        aircraft.send(new byte[]{4, 2});
        waitFor(() -> view(R.id.record_time_bar).getVisibility() == View.VISIBLE);

        VideoController video = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "planeController"),
                "videoController");
        // The OK gesture stops the recording, so the time bar hides.
        video.onHandGestureRecognized(HandRecognizer.RecognitionResult.OK, new org.opencv.core.Rect(0, 0, 10, 10));
        idle();
        assertEquals(View.INVISIBLE, view(R.id.record_time_bar).getVisibility());
    }

    @Test
    public void mediaButtonsOpenTheLists() {
        // The photo list opens MediaListActivity with type 0, and the video list opens it with
        // type 1.
        click(R.id.photo_list);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("type", -1));
        click(R.id.video_list);
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
    }
}
