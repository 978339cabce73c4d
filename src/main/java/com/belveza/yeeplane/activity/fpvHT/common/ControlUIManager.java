/*
 * Runs the on-screen flight controls of an activity: buttons, two touch joysticks, three trim
 * gauges, tilt steering from the gravity and magnetic sensors, voice commands and a waiting popup.
 * It passes what the user asks for to a ControlListener. The constructor finds views in the
 * activity layout and wires click handlers. The joystick listeners, trim gauges and orientation
 * listener are built in a posted runnable, because they read view sizes that exist only after
 * layout. onClick flips mode fields, swaps button images, keeps tilt steering, trajectory flight
 * and voice control exclusive of one another, and may play a sound. The flip button sets a flag
 * that the stick listener, the sensor listener and a 5-second timer all read and clear.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.utils.CommandListener;
import com.belveza.yeeplane.utils.RecognizerUtil;
import com.belveza.yeeplane.view.path.TrackView;

/**
 * Serves as the click listener for every button it wires, so onClick branches on the view id. The
 * context passed in must be an Activity, because the constructor casts it to look up views.
 */
public class ControlUIManager implements View.OnClickListener{

    // 方向角阈值.
    private static final float YAW_VALID_THRESHOLD = 0.25f;

    // 翻滚阈值.
    private static final float FLIP_THRESHOLD = 0.5f;

    // 相差时间.
    private static final int FLIP_TIMEOUT = 5000;

    /**
     * Trims are kept locally in -23..23, where 0 is neutral. The listener receives value +
     * TRIM_OFFSET, so -23 is reported as 1, 0 as 24 and 23 as 47.
     */
    private static final int TRIM_MIN = -23;
    private static final int TRIM_MAX = 23;
    private static final int TRIM_OFFSET = 24;

    /**
     * Tells a PanelOnTouchListener which stick it drives. That decides the dead zone, the flip
     * check, the release position and which listener callback it calls.
     */
    private static final int THROTTLE_PANEL = 0;
    private static final int DIRECTION_PANEL = 1;

    /**
     * Indexed by the speed field, which cycles 0, 1, 2, so the array must keep exactly three
     * entries.
     */
    private static final int[] SPEED_DRAWABLE_IDS = {
            R.mipmap.btn_three,
            R.mipmap.btn_six,
            R.mipmap.btn_ten
    };

    /**
     * Must be an Activity: findViewById and the popup both rely on it.
     */
    private Context context;

    private SensorManager sensorManager;
    private Sensor gravitySensor;
    private Sensor magneticSensor;

    // 水平仪是否可用. (重力/磁场传感器)
    private boolean hasOrientationSensor;

    private View controlLayer;

    private ImageView controlPanelCtrl;
    private View controlPanel;
    /**
     * Mirrors the visibility of controlPanel; the control-panel button reads it to decide whether
     * to open or close.
     */
    private boolean controlPanelVisible;

    private View joyStickPanel;
    private View buttonsPanel;
    private View vrModeButtonsPanel;
    private View vrModeVideoTime;
    /**
     * Static, so code outside this class can reach the track view. Each new ControlUIManager
     * overwrites it with the view from its own activity.
     */
    public static TrackView faruiTrackView;
    private ImageView trajectoryFlight;
    private ImageView voiceSwitch;
    private TextView faruiRecognizeText;

    private ImageView gyroscopeCtrl;
    private boolean gyroscopeEnabled;
    /**
     * Static copy of the trajectory button's Boolean tag, which is what this class reads. It is
     * written together with the tag in the constructor and in the trajectory and tilt branches of
     * onClick.
     */
    public static boolean isPath ;
    private ImageView speedCtrl;
    /**
     * Speed mode 0, 1 or 2; indexes SPEED_DRAWABLE_IDS and is passed to onSpeedChange.
     */
    private int speed;

    private ImageView lightCtrl;
    /**
     * 1 means on, 0 means off; starts at 1 and is toggled with XOR.
     */
    private int lightON;

    private ImageView headlessCtrl;
    /**
     * 0 or 1, toggled with XOR and passed unchanged to onHeadlessModeChange.
     */
    private int headlessEnable;

    private ImageView revCtrl;
    /**
     * Starts from the persisted setting and is written back on every toggle.
     */
    private boolean cameraReversed;

    private ImageView vrModeCtrl;
    private ImageView vrModeCtrlLeft;
    private ImageView vrModeCtrlRight;

    private ImageView handRecognizeCtrl;
    private boolean handRecognizeEnabled;

    private ImageView oneKeyReturnBtn;
    /**
     * 0 or 1. It is cleared by takeoff, land, stop, any touch on the direction stick and any tilt
     * sensor event.
     */
    private int oneKeyReturn;

    private ImageView altHoldCtrl;
    /**
     * 0 or 1. It decides where the throttle handle rests: at the bottom when 0, at the centre when
     * 1.
     */
    private int altHoldMode;
    private View altHoldButtons;

    private ImageView settingBtn;
    private View settingButtonsTwo,settingButtonsThree;

    /**
     * Kept within TRIM_MIN..TRIM_MAX by the plus and minus handlers.
     */
    private int yawTrim;
    private int rollTrim;
    private int pitchTrim;

    /**
     * Null until the posted setup has run; onResume checks for that, but the trim handlers and the
     * control-panel button use them directly.
     */
    private TrimUIManager yawTrimUIManager;
    private TrimUIManager rollTrimUIManager;
    private TrimUIManager pitchTrimUIManager;

    private CountDownTimer flipCountDownTimer;
    /**
     * Set by the flip button. It is cleared by a second press, by the timer's onFinish, or when
     * the direction stick or the tilt crosses FLIP_THRESHOLD, whichever comes first.
     */
    private boolean waitingForFlip = false;
    private ImageView flipBtn;

    private View throttlePanel;
    private View throttleHandle;

    private View directionPanel;
    private View directionHandle;

    /**
     * Stays null when the device lacks either sensor; the tilt button refuses to turn on in that
     * case, so it is never registered null.
     */
    private OrientationSensorListener orientationSensorListener;

    private SoundPool soundPool;
    /**
     * Load handles returned by SoundPool.load; play takes these, not the raw resource ids.
     */
    private int shootSoundId, recordSoundId, dingSoundId, trimSoundId, middleSoundId;
    private int shootStreamId, recordStreamId, dingStreamId, trimStreamId, middleStreamId;

    private RecognizerUtil recognizerUtil;
    // Recentres the stick 3 s after a voice command; a newer command restarts the wait.
    private final Runnable resetDirectionTask = new Runnable() {
        @Override
        public void run() {
            resetDirectionPanel();
        }
    };
    /**
     * Created once by initPopupWindow in the constructor; onDestroy dismisses it if it is showing.
     */
    private PopupWindow waiting;
    /**
     * The posted setup runs its body only while this is false and then sets it. The voice switch
     * also writes it.
     */
    private boolean initialized = false;

    /**
     * Stick arrays are {x, y} in -1..1, with x positive to the right and y positive upward. Trim
     * callbacks receive the offset value, 1..47. Mode values are the 0/1 or boolean fields as they
     * stand after the toggle.
     */
    public interface ControlListener {
        void onAction(int action);
        void onFlip(int flipType, int direction);
        void onDirectionPanelChange(float[] control);
        void onThrottlePanelChange(float[] control);
        void onSpeedChange(int speedMode);
        void onHeadlessModeChange(int headlessEnable);
        boolean onTakePhoto();
        boolean onTakeVideo();
        void onVideoCtrlChange(boolean videoCtrl);
        void onCameraReverseChange(boolean cameraReversed);
        void onLightCtrlChange(int lightCtrl);
        void onVRModeChange(boolean vrModeCtrl);
        void onHandRecognizeChange(boolean handRecognizeEnable);
        void onOneKeyReturnModeChange(int oneKeyReturn);
        void onAltHoldModeChange(int altHoldMode);
        void onPitchTrimChange(int pitchTrim);
        void onRollTrimChange(int rollTrim);
        void onYawTrimChange(int yawTrim);
    }

    /**
     * Several onClick branches call this without a null check, so setControlListener must be
     * called before the user can press those buttons.
     */
    private ControlListener listener;

    /**
     * Finds and wires views in a fixed order. Sizes are not read here; anything that needs them is
     * deferred to the posted runnable below.
     */
    public ControlUIManager(Context context) {
        this.context = context;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // getRotationMatrix needs both readings, so tilt steering is offered only when both
        // sensors exist.
        hasOrientationSensor = (gravitySensor != null) && (magneticSensor != null);

        controlLayer = ((Activity) context).findViewById(R.id.control_layer);

        controlPanelCtrl = (ImageView) controlLayer.findViewById(R.id.control_panel_ctrl);
        controlPanelCtrl.setOnClickListener(this);

        controlPanel = controlLayer.findViewById(R.id.control_panel);
        // The control panel starts hidden, which matches controlPanelVisible = false and the first
        // click opening it.
        controlPanel.setVisibility(View.INVISIBLE);
        controlPanelVisible = false;

        joyStickPanel = controlLayer.findViewById(R.id.joystick_panel);

        buttonsPanel = controlLayer.findViewById(R.id.button_panel);

        vrModeButtonsPanel = controlLayer.findViewById(R.id.vr_mode_button_panel);
        vrModeButtonsPanel.setVisibility(View.INVISIBLE);

        vrModeVideoTime = controlLayer.findViewById(R.id.vr_mode_video_time);
        vrModeVideoTime.setVisibility(View.INVISIBLE);

        faruiTrackView = (TrackView) controlLayer.findViewById(R.id.farui_trackView);

        trajectoryFlight = (ImageView) controlLayer.findViewById(R.id.trajectory_flight);
        trajectoryFlight.setOnClickListener(this);

        voiceSwitch = (ImageView) controlLayer.findViewById(R.id.voice_switch);
        voiceSwitch.setOnClickListener(this);
        // Looked up on the activity rather than on controlLayer, so it may sit outside the control
        // layer.
        faruiRecognizeText = (TextView) ((Activity) context).findViewById(R.id.farui_recognizeText);
        // The voice button is shown only while altitude hold is on; see the althold_ctrl branch.
        voiceSwitch.setVisibility(View.INVISIBLE);

        gyroscopeCtrl = (ImageView) controlLayer.findViewById(R.id.gyroscope_ctrl);
        gyroscopeCtrl.setOnClickListener(this);
        gyroscopeEnabled = false;

        speedCtrl = (ImageView) controlLayer.findViewById(R.id.speed_ctrl);
        speedCtrl.setOnClickListener(this);
        speed = 0;

        lightCtrl = (ImageView) controlLayer.findViewById(R.id.light_ctrl);
        lightCtrl.setOnClickListener(this);
        lightON = 1;

        headlessCtrl = (ImageView) controlLayer.findViewById(R.id.headless_ctrl);
        headlessCtrl.setOnClickListener(this);
        headlessEnable = 0;

        revCtrl = (ImageView) controlLayer.findViewById(R.id.rev_camera);
        revCtrl.setOnClickListener(this);
        // Restored from persisted settings, so camera reversal survives restarts even when
        // auto-save of trims is off.
        cameraReversed = GlobalSettings.isCameraReversed();

        vrModeCtrl = (ImageView) controlLayer.findViewById(R.id.vr_mode_ctrl);
        vrModeCtrl.setOnClickListener(this);

        vrModeCtrlLeft = (ImageView) controlLayer.findViewById(R.id.vr_mode_ctrl_left);
        vrModeCtrlLeft.setOnClickListener(this);

        vrModeCtrlRight = (ImageView) controlLayer.findViewById(R.id.vr_mode_ctrl_right);
        vrModeCtrlRight.setOnClickListener(this);

        handRecognizeCtrl = (ImageView) controlLayer.findViewById(R.id.hand_recognize);
        handRecognizeCtrl.setOnClickListener(this);
        handRecognizeEnabled = false;

        oneKeyReturnBtn = (ImageView) controlLayer.findViewById(R.id.one_key_return);
        oneKeyReturnBtn.setOnClickListener(this);
        oneKeyReturn = 0;

        altHoldCtrl = (ImageView) controlLayer.findViewById(R.id.althold_ctrl);
        altHoldCtrl.setOnClickListener(this);
        altHoldMode = 0;

        altHoldButtons = controlLayer.findViewById(R.id.althold_mode_buttons);
        altHoldButtons.setVisibility(View.INVISIBLE);

        settingBtn = (ImageView) controlLayer.findViewById(R.id.settings);
        settingBtn.setOnClickListener(this);

        settingButtonsTwo = controlLayer.findViewById(R.id.setting_Buttons_two);
        settingButtonsTwo.setVisibility(View.INVISIBLE);
        settingButtonsThree = controlLayer.findViewById(R.id.setting_Buttons_three);
        settingButtonsThree.setVisibility(View.INVISIBLE);

        controlLayer.findViewById(R.id.yaw_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.yaw_trim_plus).setOnClickListener(this);
        // With auto-save off the trims start at 0, yet each press still calls
        // GlobalSettings.setYawTrim and the other setters.
        yawTrim = (GlobalSettings.isAutoSave()) ? GlobalSettings.getYawTrim() : 0;

        controlLayer.findViewById(R.id.roll_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.roll_trim_plus).setOnClickListener(this);
        rollTrim = (GlobalSettings.isAutoSave()) ? GlobalSettings.getRollTrim() : 0;

        controlLayer.findViewById(R.id.pitch_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.pitch_trim_plus).setOnClickListener(this);
        pitchTrim = (GlobalSettings.isAutoSave()) ? GlobalSettings.getPitchTrim() : 0;

        flipBtn = (ImageView) controlLayer.findViewById(R.id.flip);
        flipBtn.setOnClickListener(this);
        // Tick interval equals the duration, so this timer exists only to call onFinish after 5
        // seconds and disarm the flip.
        flipCountDownTimer = new CountDownTimer(FLIP_TIMEOUT, FLIP_TIMEOUT) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                waitingForFlip = false;
                // Restores the unarmed flip image so the button reflects waitingForFlip.
                flipBtn.setImageResource(R.mipmap.btn_flip);
            }
        };

        controlLayer.findViewById(R.id.takeoff).setOnClickListener(this);
        controlLayer.findViewById(R.id.land).setOnClickListener(this);
        controlLayer.findViewById(R.id.stop).setOnClickListener(this);
        controlLayer.findViewById(R.id.adjust_gyroscope).setOnClickListener(this);
        controlLayer.findViewById(R.id.photo).setOnClickListener(this);
        controlLayer.findViewById(R.id.video).setOnClickListener(this);

        controlLayer.findViewById(R.id.vr_mode_photo_left).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_photo_right).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_video_left).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_video_right).setOnClickListener(this);

        throttlePanel = ((Activity) context).findViewById(R.id.throttle_panel_holder);
        throttleHandle = ((Activity) context).findViewById(R.id.throttle_handle);

        directionPanel = ((Activity) context).findViewById(R.id.direction_panel_holder);
        directionHandle = ((Activity) context).findViewById(R.id.direction_handle);

        // Posted so it runs once the views have been measured. The touch listeners, trim gauges
        // and orientation listener copy widths and heights in their constructors and never re-read
        // them, so they need real sizes here.
        controlPanel.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    // Both sticks share joyStickPanel as root, which is used to turn raw screen
                    // coordinates into panel coordinates.
                    throttlePanel.setOnTouchListener(new PanelOnTouchListener(throttlePanel, throttleHandle, joyStickPanel, THROTTLE_PANEL));

                    directionPanel.setOnTouchListener(new PanelOnTouchListener(directionPanel, directionHandle, joyStickPanel, DIRECTION_PANEL));

                    yawTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.yaw_trim), TrimUIManager.YAW);
                    rollTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.roll_trim), TrimUIManager.ROLL);
                    pitchTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.pitch_trim), TrimUIManager.PITCH);

                    // 测试陀螺仪是否可用.
                    if (hasOrientationSensor)
                        orientationSensorListener = new OrientationSensorListener(directionPanel, directionHandle);

                    // Marks setup done so a later run of this runnable does nothing.
                    initialized = true;
                }
            }
        });

        // At most 5 sounds play at once on the music stream. load is asynchronous, so a play
        // issued before loading finishes may be silent.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        shootSoundId = soundPool.load(context, R.raw.shutter, 1);
        recordSoundId = soundPool.load(context, R.raw.di, 1);
        dingSoundId = soundPool.load(context, R.raw.ding, 1);
        //控制部分添加声音
        trimSoundId = soundPool.load(context, R.raw.btn_turn, 1);
        middleSoundId=soundPool.load(context,R.raw.btn_middle,1);
        initPopupWindow();
        // Removes itself on the first layout callback, so setSpeedLevel(1) runs once, after the
        // track view has a size. Below API 16 only the older removal method exists.
        faruiTrackView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    faruiTrackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    faruiTrackView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                faruiTrackView.setSpeedLevel(1);
            }
        });
        // The tag must hold a Boolean before any click, because onClick casts getTag() to Boolean
        // in several branches.
        trajectoryFlight.setTag(false);
        trajectoryFlight.setSelected(false);
        isPath=false;
        // Trajectory flight starts off, so the direction stick and the roll and pitch trims are
        // shown and the track view is hidden and cleared.
        directionPanel.setVisibility(View.VISIBLE);
        controlLayer.findViewById(R.id.roll_trim).setVisibility(View.VISIBLE);
        controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.VISIBLE);
        faruiTrackView.setVisibility(View.INVISIBLE);
        faruiTrackView.reset();

        //语音初始化
        voiceSwitch.setTag(false);
        // Same Boolean-tag rule as the trajectory button: onClick and other branches cast this
        // tag.
        voiceSwitch.setSelected(false);
        recognizerUtil = new RecognizerUtil(context);
        recognizerUtil.setCommandListener(new CommandListener() {
            @Override
            public void onMessage(String s) {

            }

            // Voice direction: i is 0 for left, 1 for right, 2 for forward and 3 for back. The
            // handle moves to a fixed point and full deflection is reported. Any other i moves
            // nothing but still schedules the recentre.
            @Override
            public void flyTo(int i, String s) {
                int centerX, centerY;
                int r = directionHandle.getWidth() / 2;
                switch (i) {

                    case 0:
                        //flyLeft
                        centerX = directionPanel.getWidth() / 6;
                        centerY = directionPanel.getHeight() / 2;
                        directionHandle.layout(centerX - r,
                                centerY - r,
                                centerX + r,
                                centerY + r);
                        if (listener != null) {
                            listener.onDirectionPanelChange(new float[]{-1, 0});
                        }
                        break;
                    case 1:
                        //flyRight
                        centerX = directionPanel.getWidth() / 6 * 5;
                        centerY = directionPanel.getHeight() / 2;
                        directionHandle.layout(centerX - r,
                                centerY - r,
                                centerX + r,
                                centerY + r);
                        if (listener != null) {
                            listener.onDirectionPanelChange(new float[]{1, 0});
                        }
                        break;
                    case 2:
                        //flyForward
                        centerX = directionPanel.getWidth() / 2;
                        // With a panel 270 px high, forward puts the handle centre at y = 30 and
                        // back at 270/9*8 = 240.
                        centerY = directionPanel.getHeight() / 9;
                        directionHandle.layout(centerX - r,
                                centerY - r,
                                centerX + r,
                                centerY + r);
                        if (listener != null) {
                            listener.onDirectionPanelChange(new float[]{0, 1});
                        }
                        break;
                    case 3:
                        //flyBack
                        centerX = directionPanel.getWidth() / 2;
                        centerY = directionPanel.getHeight() / 9 * 8;
                        directionHandle.layout(centerX - r,
                                centerY - r,
                                centerX + r,
                                centerY + r);
                        if (listener != null) {
                            listener.onDirectionPanelChange(new float[]{0, -1});
                        }
                        break;

                }

                // The task is posted on the handle's own queue, so this removal finds the earlier
                // posting and each new command starts a fresh 3-second wait.
                directionHandle.removeCallbacks(resetDirectionTask);
                directionHandle.postDelayed(resetDirectionTask, 3000);
            }

            // Voice takeoff: performClick runs the takeoff branch of onClick, including cancelling
            // one-key return and the ding. The button then stays highlighted for 3 seconds before
            // the direction stick is recentred.
            @Override
            public void flyUp(String s) {
                Log.d("test", "----------flyUp----------");

                controlLayer.findViewById(R.id.takeoff).performClick();
                controlLayer.findViewById(R.id.takeoff).setSelected(true);
                controlLayer.findViewById(R.id.takeoff).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetDirectionPanel();
                        controlLayer.findViewById(R.id.takeoff).setSelected(false);
                    }
                }, 3000);
            }

            // Voice landing, the same way as flyUp but through the land button.
            @Override
            public void flyDown(String s) {
                Log.d("test", "----------flyDown----------");

                controlLayer.findViewById(R.id.land).performClick();
                controlLayer.findViewById(R.id.land).setSelected(true);
                controlLayer.findViewById(R.id.land).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetDirectionPanel();
                        controlLayer.findViewById(R.id.land).setSelected(false);
                    }
                }, 3000);
            }
        });
    }

    /**
     * Puts both sticks back at rest and reports those values, so the aircraft gets neutral input
     * after a pause.
     */
    public void onResume() {
        resetDirectionPanel();
        resetThrottlePanel();

        // Sensors are registered only when tilt steering was on; onPause unregisters them under
        // the same condition, so the pair stays balanced.
        if (gyroscopeEnabled) {
            sensorManager.registerListener(orientationSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(orientationSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        // Trim gauges do not exist until the posted setup has run, so each is checked for null.
        if (rollTrimUIManager != null) {
            rollTrimUIManager.invalidate(rollTrim);
        }

        if (yawTrimUIManager != null) {
            yawTrimUIManager.invalidate(yawTrim);
        }

        if (pitchTrimUIManager != null) {
            pitchTrimUIManager.invalidate(pitchTrim);
        }
    }

    /**
     * Must be paired with onResume; listeners registered by the tilt button stay registered only
     * while gyroscopeEnabled is true.
     */
    public void onPause() {
        if (gyroscopeEnabled) {
            sensorManager.unregisterListener(orientationSensorListener, gravitySensor);
            sensorManager.unregisterListener(orientationSensorListener, magneticSensor);
        }
    }

    /**
     * soundPool is null afterwards, so no click that plays a sound may arrive after this call.
     */
    public void onDestroy() {
        recognizerUtil.exitRecognize();
        soundPool.release();
        soundPool = null;
        if (waiting.isShowing()) {
            waiting.dismiss();
        }
    }

    /**
     * Centres the handle from the current panel size using integer halves. With a 300x300 panel
     * and a 60 px handle it is laid out at 120..180 on both axes. Then {0, 0} is reported.
     */
    private void resetDirectionPanel() {
        // 重置方向摇杆.
        int centerX, centerY, r;
        centerX = directionPanel.getWidth() / 2;
        centerY = directionPanel.getHeight() / 2;
        r = directionHandle.getWidth() / 2;
        directionHandle.layout(centerX - r,
                centerY - r,
                centerX + r,
                centerY + r);
        Log.d("voice_switch", "centerX: " + centerX + ", centerY = " + centerY + ", r = " + r +
                ", centerX-r = " + (centerX - r) + ", centerY-r = " + (centerY - r) + ", " +
                "centerX+r = " + (centerX + r) + ", centerY+r = " + (centerY + r));
        if (listener != null) {
            listener.onDirectionPanelChange(new float[] {0f, 0f});
        }
    }

    /**
     * Rest position depends on altitude hold. With a 300 px high panel and a 60 px handle, hold
     * off gives bottomY = 270 and a layout of 240..300, reported as y = -1. Hold on centres the
     * handle and reports y = 0.
     */
    private void resetThrottlePanel() {
        // 重置油门.
        int r, centerX, centerY, bottomY;
        r = throttleHandle.getWidth() / 2;
        centerX = throttlePanel.getWidth() / 2;
        centerY = throttlePanel.getHeight() / 2;
        if (altHoldMode == 0) {
            // Sits the handle flush with the bottom edge: its centre is half its height above the
            // panel's bottom.
            bottomY = throttlePanel.getHeight() - throttleHandle.getHeight() / 2;
            throttleHandle.layout(centerX - r,
                    bottomY - r,
                    centerX + r,
                    bottomY + r);
            if (listener != null) {
                listener.onThrottlePanelChange(new float[] {0, -1f});
            }
        } else {

            throttleHandle.layout(centerX - r,
                    centerY - r,
                    centerX + r,
                    centerY + r);
            if (listener != null) {
                listener.onThrottlePanelChange(new float[] {0, 0f});
            }
        }
    }

    /**
     * Clears one-key return and tells the listener. It is used by takeoff, land, stop, touches on
     * the direction stick and tilt events, and it calls the listener without a null check.
     */
    private void cancelOneKeyReturn() {
        oneKeyReturn = 0;
        oneKeyReturnBtn.setImageResource(R.mipmap.btn_flyback);
        listener.onOneKeyReturnModeChange(oneKeyReturn);
    }

    /**
     * ringtone starts from the setting. Branches that play their own sound set it to false so the
     * closing ding does not also play. Branches that return early skip the ding.
     */
    @Override
    public void onClick(View v) {
        boolean ringtone = GlobalSettings.isRingtoneOn();
        switch (v.getId()) {
            case R.id.one_key_return:
                // One-key return is ignored while trajectory flight is on, and the early return
                // also skips the ding.
                if (!(Boolean) trajectoryFlight.getTag()) {
                    oneKeyReturn ^= 1;
                    oneKeyReturnBtn.setImageResource((oneKeyReturn == 1) ? R.mipmap.btn_flyback2 : R.mipmap.btn_flyback);
                    listener.onOneKeyReturnModeChange(oneKeyReturn);
                    break;
                } else {
                    return;
                }
            case R.id.althold_ctrl:
                // XOR toggles between 0 and 1. The throttle rest position, the hold buttons and
                // the voice button all follow the new value.
                altHoldMode ^= 1;
                if (altHoldMode == 1) {
                    altHoldCtrl.setImageResource(R.mipmap.btn_height2);
                    altHoldButtons.setVisibility(View.VISIBLE);
                    voiceSwitch.setVisibility(View.VISIBLE);
                } else {
                    altHoldCtrl.setImageResource(R.mipmap.btn_height);
                    altHoldButtons.setVisibility(View.INVISIBLE);
                    voiceSwitch.setVisibility(View.INVISIBLE);
                    // Voice control is hidden with altitude hold, so it is turned off with it.
                    if ((Boolean) voiceSwitch.getTag()) {
                        voiceSwitch.performClick();
                    }
                }
                // Moves the throttle handle to the rest position for the new mode (bottom or
                // middle) and reports it before the mode change is sent.
                resetThrottlePanel();
                listener.onAltHoldModeChange(altHoldMode);
                break;
            case R.id.yaw_trim_minus:
                // At the limit the value does not change and nothing is saved or reported, but the
                // sound still plays. Pressing minus at -23 keeps -23, so the listener still last
                // saw 1.
                if (yawTrim > TRIM_MIN) {
                    --yawTrim;
                    GlobalSettings.setYawTrim(yawTrim);
                    yawTrimUIManager.invalidate(yawTrim);
                    if (listener != null) {
                        listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                    }
                }
                if(ringtone){
                    // The middle sound plays when the trim lands on 0, which marks neutral; other
                    // values play the trim sound.
                    soundPool.play(yawTrim!=0?trimSoundId:middleSoundId,0.8f, 0.8f,1,0,1.0f);
                    ringtone = false;
                }
                break;
            case R.id.yaw_trim_plus:
                // Mirror of minus: at 23 the press changes nothing but still plays a sound. At 22
                // it moves to 23 and reports 47.
                if (yawTrim < TRIM_MAX) {
                    ++yawTrim;
                    GlobalSettings.setYawTrim(yawTrim);
                    yawTrimUIManager.invalidate(yawTrim);
                    if (listener != null) {
                        listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                    }
                }
                if(ringtone){
                    soundPool.play(yawTrim!=0?trimSoundId:middleSoundId,0.8f, 0.8f,1,0,1.0f);
                    ringtone = false;
                }
                break;
            case R.id.roll_trim_minus:
                // Roll follows the same bounds, save, redraw, report and sound pattern as yaw.
                if (rollTrim > TRIM_MIN) {
                    --rollTrim;
                    GlobalSettings.setRollTrim(rollTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    if (listener != null) {
                        listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                    }
                }
                if(ringtone){
                    soundPool.play(rollTrim!=0?trimSoundId:middleSoundId,0.8f, 0.8f,1,0,1.0f);
                    ringtone = false;
                }
                break;
            case R.id.roll_trim_plus:
                if (rollTrim < TRIM_MAX) {
                    ++rollTrim;
                    GlobalSettings.setRollTrim(rollTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    if (listener != null) {
                        listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                    }
                }
                if(ringtone){
                    soundPool.play(rollTrim!=0?trimSoundId:middleSoundId,0.8f, 0.8f,1,0,1.0f);
                    ringtone = false;
                }
                break;
            case R.id.pitch_trim_minus:
                // Pitch follows the same pattern; note that the listener receives the offset
                // value, not the signed one.
                if (pitchTrim > TRIM_MIN) {
                    --pitchTrim;
                    GlobalSettings.setPitchTrim(pitchTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    if (listener != null) {
                        listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                    }
                }
                if(ringtone){
                    soundPool.play(pitchTrim!=0?trimSoundId:middleSoundId,0.8f, 0.8f,1,0,1.0f);
                    ringtone = false;
                }
                break;
            case R.id.pitch_trim_plus:
                if (pitchTrim < TRIM_MAX) {
                    ++pitchTrim;
                    GlobalSettings.setPitchTrim(pitchTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    if (listener != null) {
                        listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                    }
                }
                if(ringtone){
                    soundPool.play(pitchTrim!=0?trimSoundId:middleSoundId,0.8f, 0.8f,1,0,1.0f);
                    ringtone = false;
                }
                break;
            case R.id.flip:
                // Flip is ignored during trajectory flight; returning here also skips the ding.
                if ((Boolean) trajectoryFlight.getTag()) {
                    return;
                }
                // The first press only arms the flip and sends FLIP; the flip itself is sent
                // when the stick or tilt next crosses the threshold. A second press disarms it.
                if (!waitingForFlip) {
                    waitingForFlip = true;
                    // Starts the 5-second window. If nothing crosses the threshold before
                    // onFinish, the flip is disarmed without sending onFlip.
                    flipCountDownTimer.start();
                    flipBtn.setImageResource(R.mipmap.btn_flip2);
                    // 翻滚
                    listener.onAction(PlaneStatus.FLIP);
                } else {
                    waitingForFlip = false;
                    flipCountDownTimer.cancel();
                    flipBtn.setImageResource(R.mipmap.btn_flip);
                }
                break;
            case R.id.takeoff:
                // 起飞.
                listener.onAction(PlaneStatus.TAKEOFF);
                // Takeoff, land and stop all cancel an active one-key return after sending their
                // own action.
                if (oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            case R.id.land:
                // 降落.
                listener.onAction(PlaneStatus.LAND);
                if (oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            case R.id.stop:
                // 急停.
                listener.onAction(PlaneStatus.STOP);
                if (oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            case R.id.adjust_gyroscope:
                // 四轴调整.
                listener.onAction(PlaneStatus.ADJUST_GYROSCOPE);
                break;
            case R.id.photo:
            case R.id.vr_mode_photo_left:
            case R.id.vr_mode_photo_right:
                // The shutter sound plays only if the listener reports the photo was taken.
                // ringtone is cleared either way, so a failed photo plays neither shutter nor
                // ding.
                if (listener.onTakePhoto()) {
                    if (ringtone) {
                        shootStreamId = soundPool.play(shootSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                    }
                }
                ringtone = false;
                break;
            case R.id.video:
            case R.id.vr_mode_video_left:
            case R.id.vr_mode_video_right:
                // Same rule as photo: the record sound plays only on success, and the ding is
                // suppressed in both cases.
                if (listener.onTakeVideo()) {
                    if (ringtone) {
                        recordStreamId = soundPool.play(recordSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                    }
                }
                ringtone = false;
                break;
            case R.id.settings:
                // Toggles the second settings row and swaps the settings image to match its
                // visibility.
                if (settingButtonsTwo.getVisibility() == View.VISIBLE) {
                    settingButtonsTwo.setVisibility(View.INVISIBLE);
                    settingBtn.setImageResource(R.mipmap.btn_more);
                } else {
                    settingButtonsTwo.setVisibility(View.VISIBLE);
                    settingBtn.setImageResource(R.mipmap.btn_more2);
                }
                break;
            case R.id.gyroscope_ctrl:
                // Without both sensors the tilt button only shows a message, and the early return
                // skips the ding.
                if (!hasOrientationSensor) {
                    Toast.makeText(context, "您的设备未配备重力传感器或地磁传感器,请使用手动操作", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Turning tilt off unregisters both sensors and recentres the direction stick so
                // no tilted value is left active.
                if (gyroscopeEnabled) {
                    gyroscopeCtrl.setImageResource(R.mipmap.btn_gravity);
                    sensorManager.unregisterListener(orientationSensorListener, gravitySensor);
                    sensorManager.unregisterListener(orientationSensorListener, magneticSensor);
                    gyroscopeEnabled = false;
                    // 重置方向摇杆.
                    resetDirectionPanel();
                } else {
                    gyroscopeCtrl.setImageResource(R.mipmap.btn_gravity2);
                    sensorManager.registerListener(orientationSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
                    sensorManager.registerListener(orientationSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
                    gyroscopeEnabled = true;
                    // Turning tilt on turns off trajectory flight if it is on; otherwise it turns
                    // off voice control if that is on. Both cannot be on at once because each of
                    // their own branches turns the other off.
                    if((Boolean)trajectoryFlight.getTag()){
                        trajectoryFlight.setTag(false);
                        trajectoryFlight.setSelected(false);
                        isPath=false;
                        directionPanel.setVisibility(View.VISIBLE);
                        controlLayer.findViewById(R.id.roll_trim).setVisibility(View.VISIBLE);
                        controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.VISIBLE);
                        faruiTrackView.setVisibility(View.INVISIBLE);
                        faruiTrackView.reset();
                    }else {
                        if ((Boolean) voiceSwitch.getTag()) {
                            voiceSwitch.setSelected(false);
                            voiceSwitch.setTag(false);
                            // 重置方向摇杆.
                            resetDirectionPanel();
                            recognizerUtil.stopRecognize();
                            faruiRecognizeText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.speed_ctrl:
                // Cycles 0 → 1 → 2 → 0.
                ++speed;
                speed %= 3;
                speedCtrl.setImageResource(SPEED_DRAWABLE_IDS[speed]);
                listener.onSpeedChange(speed);
                break;
            case R.id.headless_ctrl:
                headlessEnable ^= 1;
                headlessCtrl.setImageResource((headlessEnable == 1) ? R.mipmap.btn_head2 : R.mipmap.btn_head);
                listener.onHeadlessModeChange(headlessEnable);
                break;
            case R.id.trajectory_flight:
                // This local shadows the static field of the same name; the static copy is updated
                // explicitly below.
                boolean isPath = (boolean) trajectoryFlight.getTag();
                if (!isPath) {
                    isPath = true;
                } else {
                    isPath = false;
                }
                trajectoryFlight.setTag(isPath);
                trajectoryFlight.setSelected(isPath);

                ControlUIManager.isPath=isPath;

                if(isPath) {
                    // Tilt control, trajectory flight and voice control exclude one another.
                    if (gyroscopeEnabled) {
                        // performClick runs the tilt branch above while it is enabled, so it turns
                        // tilt off, recentres the stick and plays its own ding through the nested
                        // onClick.
                        gyroscopeCtrl.performClick();
                    }
                    if ((Boolean) voiceSwitch.getTag()) {
                        voiceSwitch.setSelected(false);
                        voiceSwitch.setTag(false);
                        // 重置方向摇杆.
                        resetDirectionPanel();
                        recognizerUtil.stopRecognize();
                        faruiRecognizeText.setVisibility(View.GONE);
                    }
                    // Trajectory mode hides the direction stick and the roll and pitch trims and
                    // shows the track view.
                    directionPanel.setVisibility(View.INVISIBLE);
                    controlLayer.findViewById(R.id.roll_trim).setVisibility(View.INVISIBLE);
                    controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.INVISIBLE);
                    faruiTrackView.setVisibility(View.VISIBLE);
                }else{
                    directionPanel.setVisibility(View.VISIBLE);
                    controlLayer.findViewById(R.id.roll_trim).setVisibility(View.VISIBLE);
                    controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.VISIBLE);
                    faruiTrackView.setVisibility(View.INVISIBLE);
                    // Leaving trajectory mode clears the drawn track so the next session starts
                    // empty.
                    faruiTrackView.reset();
                }
                break;

            case R.id.voice_switch:
                // The Boolean tag is the on/off state of voice control.
                boolean statue = (boolean) voiceSwitch.getTag();
                if (!statue) {
                    statue = true;
                } else {
                    statue = false;
                }
                voiceSwitch.setTag(statue);
                voiceSwitch.setSelected(statue);
                // Re-enables the voice button one second after each toggle.
                voiceSwitch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        voiceSwitch.setEnabled(true);
                    }
                }, 1000);

                if(statue) {
                    // Turning voice on turns off tilt steering and trajectory flight, recentres
                    // the stick, then starts recognition.
                    if (gyroscopeEnabled) {
                        gyroscopeCtrl.performClick();
                    }
                    if ((Boolean) trajectoryFlight.getTag()) {
                        trajectoryFlight.setSelected(false);
                        trajectoryFlight.setTag(false);
                        directionPanel.setVisibility(View.VISIBLE);
                        controlLayer.findViewById(R.id.roll_trim).setVisibility(View.VISIBLE);
                        controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.VISIBLE);
                        faruiTrackView.setVisibility(View.INVISIBLE);
                        faruiTrackView.reset();
                    }

                    initialized = true;
                    // 重置方向摇杆.
                    resetDirectionPanel();
                    recognizerUtil.startRecognize();
                    faruiRecognizeText.setVisibility(View.VISIBLE);
                    faruiRecognizeText.setText(R.string.ic_voice_tips);
                    // The tip text is cleared after 5 seconds, but the text view stays visible
                    // until voice control is turned off.
                    faruiRecognizeText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            faruiRecognizeText.setText("");
                        }
                    }, 5000);
                }else {
                    // Turning voice off recentres the stick before stopping recognition, so a
                    // voice-set direction is not left applied.
                    initialized = false;
                    // 重置方向摇杆.
                    resetDirectionPanel();
                    recognizerUtil.stopRecognize();
                    faruiRecognizeText.setVisibility(View.GONE);
                }
                break;
            case R.id.rev_camera:
                // Toggled, reported and persisted in that order; there is no image swap for this
                // button.
                cameraReversed = !cameraReversed;
                listener.onCameraReverseChange(cameraReversed);
                GlobalSettings.changeCameraReverseSetting(cameraReversed);
                break;
            case R.id.light_ctrl:
                lightON ^= 1;
                lightCtrl.setImageResource((lightON == 1 ? R.mipmap.btn_light2 : R.mipmap.btn_light));
                listener.onLightCtrlChange(lightON);
                break;
            case R.id.vr_mode_ctrl:
                // Entering VR mode swaps to the VR button set, shows the video time, force-closes
                // the control panel, and reports video control as true before the VR change.
                buttonsPanel.setVisibility(View.INVISIBLE);
                vrModeButtonsPanel.setVisibility(View.VISIBLE);
                vrModeVideoTime.setVisibility(View.VISIBLE);
                controlPanelCtrl.setImageResource(R.mipmap.btn_off);
                controlPanel.setVisibility(View.INVISIBLE);
                controlPanelVisible = false;
                listener.onVideoCtrlChange(true);
                listener.onVRModeChange(true);
                break;
            case R.id.vr_mode_ctrl_left:
            case R.id.vr_mode_ctrl_right:
                // Leaving VR restores the normal buttons, but the control panel stays closed until
                // its own button is pressed.
                buttonsPanel.setVisibility(View.VISIBLE);
                vrModeButtonsPanel.setVisibility(View.INVISIBLE);
                vrModeVideoTime.setVisibility(View.INVISIBLE);
                listener.onVRModeChange(false);
                break;
            case R.id.hand_recognize:
                handRecognizeEnabled = !handRecognizeEnabled;
                handRecognizeCtrl.setImageResource(handRecognizeEnabled ? R.mipmap.btn_gesture2 : R.mipmap.btn_gesture);
                listener.onHandRecognizeChange(handRecognizeEnabled);
                break;

            case R.id.control_panel_ctrl:
                // Closing hides the panel and the third settings row and reports video control as
                // true. Opening reports false.
                if (controlPanelVisible) {
                    controlPanelCtrl.setImageResource(R.mipmap.btn_off);
                    // 控制面板关闭
                    controlPanel.setVisibility(View.INVISIBLE);
                    settingButtonsThree.setVisibility(View.INVISIBLE);
                    controlPanelVisible = false;
                    listener.onVideoCtrlChange(true);
                } else {
                    //刷新微调游标位置
                    yawTrimUIManager.invalidate(yawTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    controlPanelCtrl.setImageResource(R.mipmap.btn_on);
                    controlPanel.setVisibility(View.VISIBLE);
                    settingButtonsThree.setVisibility(View.VISIBLE);
                    controlPanelVisible = true;
                    listener.onVideoCtrlChange(false);
                }
                break;
        }
        // Plays the generic ding unless a branch already played its own sound or cleared the flag.
        if (ringtone) {
            dingStreamId = soundPool.play(dingSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
        }
    }

    /**
     * Replaces any earlier listener; the sticks, sensors and voice commands all report through
     * this one.
     */
    public void setControlListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Drags a handle inside a circular area and reports its offset as {x, y} in -1..1. Touches are
     * handled only on the container it is attached to.
     */
    private class PanelOnTouchListener implements View.OnTouchListener {

        private int panelRadius = 0;
        private View container;
        private View handle;
        private View root;

        /**
         * Geometry is read once in the constructor, so the panel must already be laid out and must
         * not change size afterwards.
         */
        private int centerX, centerY, bottomY, offsetX, offsetY, handleRadius;
        private int which;
        private int yawThreshold;

        PanelOnTouchListener(View container, View handle, View root, int which) {
            this.container = container;
            this.handle = handle;
            this.which = which;
            this.root = root;

            centerX = container.getWidth() / 2;
            centerY = container.getHeight() / 2;
            bottomY = container.getHeight() - handle.getHeight() / 2;
            // The touch position is taken from raw screen coordinates minus these offsets. The
            // mapping holds while the container sits directly inside root and root's parent starts
            // at the screen's top-left.
            offsetX = root.getLeft() + container.getLeft();
            offsetY = root.getTop() + container.getTop();
            handleRadius = handle.getWidth() / 2;
            Log.d("ZSR", "handleRadius: " + handleRadius);
            // Radius is the shorter half-side minus the handle radius, so the handle stays inside
            // the panel. A 300x400 panel with a 60 px handle gives 150 - 30 = 120, and the dead
            // zone becomes (int)(0.25 * 120) = 30.
            panelRadius = ((centerX < centerY) ? centerX : centerY) - handle.getWidth() / 2;
            yawThreshold = (int) (YAW_VALID_THRESHOLD * panelRadius);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // While tilt steering is on, the direction stick swallows touches so only the sensors
            // move it.
            if(which==DIRECTION_PANEL&&gyroscopeEnabled){
                return true;
            }
            // Any touch event on the direction stick, including a release, cancels one-key return.
            if (oneKeyReturn == 1 && which == DIRECTION_PANEL) {
                cancelOneKeyReturn();
            }
            int X = (int) motionEvent.getRawX() - offsetX;
            int Y = (int) motionEvent.getRawY() - offsetY;
            if (which == THROTTLE_PANEL) {
                // Horizontal dead zone for the throttle: small sideways drift snaps back to the
                // centre column before clamping.
                if (Math.abs(X - centerX) <= yawThreshold) {
                    X = centerX;
                }
            }
            // Defaults to the centre; release and cancel overwrite these before use.
            int newX = centerX, newY = centerY;
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    /*
                    * 最大的距离，我们小封装了一点，应该跟centerx中心和centerY求距离
                    * panelRadius就是圆的半径 让圆和矩形的距离最大就是横纵坐标的最小值
                    * centerX能走的最大范围就是centerX ，所以求横纵坐标最小值是centerX还是centerY
                    * */
                case MotionEvent.ACTION_MOVE:
                    double d, arc;
                    // Inside the circle the handle follows the finger; outside, it is placed on
                    // the rim along the same angle.
                    if ((X - centerX) * (X - centerX) + (Y - centerY) * (Y - centerY) <= panelRadius * panelRadius) {
                        newX = X;
                        newY = Y;
                    } else {
                        d = X - centerX;
                        if(d != 0) {
                            // atan returns -π/2..π/2, so π is added for touches left of centre.
                            // Example with centre (150, 200) and radius 120: a touch at (0, 200)
                            // gives d = -150, arc = π, so the handle sits at (30, 200).
                            arc = Math.atan((double) (Y - centerY) / d);
                            if (d < 0) {
                                arc += Math.PI;
                            }
                            newX = (int) (centerX + Math.cos(arc) * panelRadius);
                            newY = (int) (centerY + Math.sin(arc) * panelRadius);
                        }else{
                            // Straight above or below the centre atan cannot be used (d is 0), so
                            // the handle is pinned to the top or bottom of the rim.
                            newX = centerX;
                            if(Y > centerY){
                                newY = centerY + panelRadius;
                            }else{
                                newY = centerY - panelRadius;
                            }
                        }
                    }
                    // An armed flip fires on the direction stick once either axis passes half the
                    // radius. The larger axis picks roll or pitch. Roll sends 255 for right and 0
                    // for left; pitch sends 0 when the handle is below centre and 255 when above.
                    if (waitingForFlip && which == DIRECTION_PANEL && (Math.abs(newX - centerX) > FLIP_THRESHOLD * panelRadius || Math.abs(newY - centerY) > FLIP_THRESHOLD * panelRadius)) {
                        waitingForFlip = false;
                        flipCountDownTimer.cancel();
                        flipBtn.setImageResource(R.mipmap.btn_flip);
                        // 翻滚类型: 0 横滚, 1 俯仰
                        if (Math.abs(newX - centerX) > Math.abs(newY - centerY)) {
                            listener.onFlip(PlaneStatus.FLIP_DIR_ROLL, newX - centerX > 0 ? 255 : 0);
                        } else {
                            listener.onFlip(PlaneStatus.FLIP_DIR_PITCH, newY - centerY > 0 ? 0 : 255);
                        }
                    }
                    handle.layout(newX - handleRadius,
                            newY - handleRadius,
                            handleRadius + newX,
                            handleRadius + newY);
                    Log.d("zsr", "newX: " + newX + ", newY = " + newY + ", handleRadius = " + handleRadius +
                            ", (newX - handleRadius) = " + (newX - handleRadius) + ", (newY - handleRadius) = " + (newY - handleRadius) + ", " +
                            "(newX + handleRadius) = " + (handleRadius + newX) + ", (newY + handleRadius) = " + (handleRadius + newY));
                    if (listener != null) {
                        // Screen y grows downward, so y is inverted to make up positive. With
                        // centre (150, 200) and radius 120, the handle at (30, 200) reports {-1,
                        // 0}.
                        float[] values = new float[] {(float) (newX - centerX) / panelRadius, (float) (centerY - newY) / panelRadius};
                        switch (which) {
                            case THROTTLE_PANEL:
                                listener.onThrottlePanelChange(values);
                                Log.d("panel", "THROTTLE_PANEL: " + values);
                                break;
                            case DIRECTION_PANEL:
                                listener.onDirectionPanelChange(values);
                                Log.d("panel", "DIRECTION_PANEL: " + values);
                                break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On release x always recentres. The direction stick recentres fully. The
                    // throttle keeps its current height without altitude hold (top plus half
                    // height is its current centre) and recentres with it.
                    newX = centerX;
                    if (which == THROTTLE_PANEL) {
                        if (altHoldMode == 0) {
                            newY = throttleHandle.getTop() + throttleHandle.getHeight() / 2;
                        } else {
                            newY = centerY;
                        }
                    } else {
                        newY = centerY;
                    }
                    handle.layout(newX - handleRadius,
                            newY - handleRadius,
                            handleRadius + newX,
                            handleRadius + newY);
                    if (listener != null) {
                        // Without altitude hold the throttle reports x = 0 and whatever height it
                        // was left at, so releasing does not cut throttle.
                        float[] values = new float[] {(float) (newX - centerX) / panelRadius, (float) (centerY - newY) / panelRadius};
                        switch (which) {
                            case THROTTLE_PANEL:
                                listener.onThrottlePanelChange(values);
                                break;
                            case DIRECTION_PANEL:
                                listener.onDirectionPanelChange(values);
                                break;
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Places one trim cursor along its gauge. Pitch moves vertically; yaw and roll move
     * horizontally.
     */
    private class TrimUIManager {

        static final int YAW = 0;
        static final int ROLL = 1;
        static final int PITCH = 2;

        float step;
        int centerX, centerY, cursorWidth, cursorHeight;
        View cursor;
        int type;

        TrimUIManager(View root, int type) {
            this.type = type;
            centerX = root.getWidth() / 2;
            centerY = root.getHeight() / 2;
            if (type == PITCH) {
                cursor = root.findViewById(R.id.pitch_trim_cursor);
                // Step is the free travel divided by 48 and scaled by 0.814. A gauge 300 px wide
                // with a 20 px cursor gives 280 / 48 * 0.814 ≈ 4.75 px per unit, so a trim of 23
                // sits (int) 109.2 = 109 px from centre.
                step = 1.0f * (root.getHeight() - cursor.getHeight()) / 48 * 0.814f;
            } else if (type == ROLL) {
                cursor = root.findViewById(R.id.roll_trim_cursor);
                step = 1.0f * (root.getWidth() - cursor.getWidth()) / 48 * 0.814f;
            } else {
                cursor = root.findViewById(R.id.yaw_trim_cursor);
                step = 1.0f * (root.getWidth() - cursor.getWidth()) / 48 * 0.814f;
            }
            // These hold half-sizes despite their names, so the layout below centres the cursor on
            // the computed point.
            cursorHeight = cursor.getHeight() / 2;
            cursorWidth = cursor.getWidth() / 2;
        }

        /**
         * Positive values move the pitch cursor down and the yaw and roll cursors right; 0 centres
         * the cursor. The value is the signed trim, not the offset value sent to the listener.
         */
        void invalidate(int value) {
            if (type == PITCH) {
                cursor.layout(centerX - cursorWidth,
                        (centerY + (int) (step * value)) - cursorHeight,
                        centerX + cursorWidth,
                        (centerY + (int) (step * value)) + cursorHeight);
            } else {
                cursor.layout(centerX + (int) (step * value) - cursorWidth,
                        centerY - cursorHeight,
                        centerX + (int) (step * value) + cursorWidth,
                        centerY + cursorHeight);
            }

        }

    }

    /**
     * Turns device tilt into direction-stick values and moves the direction handle to match.
     * Registered and unregistered by the tilt button and by onResume/onPause.
     */
    private class OrientationSensorListener implements SensorEventListener {

        float[] gravityValues = new float[3];
        float[] magneticValues = new float[3];
        int centerX, centerY, handleRadius, panelRadius;
        View container;
        View handle;

        double angleX, angleY;
        /**
         * Tilt of π/4 (45°) or more in any direction counts as full deflection.
         */
        static final double MAX_ARC = Math.PI / 4;

        OrientationSensorListener(View container, View handle) {
            this.container = container;
            this.handle = handle;

            centerX = container.getWidth() / 2;
            centerY = container.getHeight() / 2;
            handleRadius = handle.getWidth() / 2;
            // Same radius rule as the touch stick, so tilt and touch move the handle over the same
            // circle.
            panelRadius = ((centerX < centerY) ? centerX : centerY) - handleRadius;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Because events keep arriving while the sensors are registered, one-key return is
            // cleared on the next event after it is turned on.
            if (oneKeyReturn == 1) {
                cancelOneKeyReturn();
            }
            if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // 重力传感器.
                gravityValues = sensorEvent.values.clone();
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // 磁场传感器.
                magneticValues = sensorEvent.values.clone();
            }

            // The rotation matrix is rebuilt from the latest gravity and magnetic readings on
            // every event from either sensor.
            float[] res = new float[9];
            float[] values = new float[3];
            SensorManager.getRotationMatrix(res, null, gravityValues, magneticValues);
            SensorManager.getOrientation(res, values);
            // values[0] 方向角, values[1] 俯仰角, values[2] 翻滚角 (弧度)

            // 画方向球.

            angleX = values[1];
            // Pitch drives x and roll drives y.
            angleY = values[2];
            // Clamps the tilt vector's length to MAX_ARC while keeping its direction. Pitch 0.6
            // and roll 0.8 rad give norm 1.0, scaled to 0.471 and 0.628, so ratioX = -0.6 and
            // ratioY = 0.8.
            double norm = Math.sqrt(angleX * angleX + angleY * angleY);
            if (norm > MAX_ARC) {
                angleX *= MAX_ARC / norm;
                angleY *= MAX_ARC / norm;
            }
            float ratioX = (float) (-angleX / MAX_ARC);
            float ratioY = (float) (angleY / MAX_ARC);

            // 翻滚.
            // ratioX:right+
            //        left-
            // ratioY:forward+
            //        backward-
            if (waitingForFlip) {
                // Same threshold rule as the touch stick, but on the clamped ratios. The larger
                // axis picks roll or pitch, and a positive ratio sends 255.
                if (Math.abs(ratioX) > FLIP_THRESHOLD || Math.abs(ratioY) > FLIP_THRESHOLD) {
                    waitingForFlip = false;
                    flipCountDownTimer.cancel();
                    flipBtn.setImageResource(R.mipmap.btn_flip);
                    // 翻滚类型: 0 横滚, 1 俯仰
                    if (Math.abs(ratioX) > Math.abs(ratioY)) {
                        listener.onFlip(PlaneStatus.FLIP_DIR_ROLL, ratioX > 0 ? 255 : 0);
                    } else {
                        listener.onFlip(PlaneStatus.FLIP_DIR_PITCH, ratioY > 0 ? 255 : 0);
                    }
                }
            }

            // Reported on every event, not only on change, so the listener receives a steady
            // stream while tilt is on.
            if (listener != null) {
                listener.onDirectionPanelChange(new float[] {ratioX, ratioY});
            }
            // y is subtracted when laying out, so a positive ratioY moves the handle up, as on the
            // touch stick.
            int offsetX = (int) (panelRadius * ratioX);
            int offsetY = (int) (panelRadius * ratioY);
            handle.layout(centerX + offsetX - handleRadius,
                    centerY - offsetY - handleRadius,
                    centerX + offsetX + handleRadius,
                    centerY - offsetY + handleRadius);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }

    /**
     * Transparent, wrap-content popup built once. showWaitingPop and dismissWaitingPop reuse this
     * same instance.
     */
    private void initPopupWindow() {
        View v = LayoutInflater.from(context).inflate(R.layout.waiting, null);

        waiting = new PopupWindow(context);
        waiting.setContentView(v);
        waiting.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorTransparent)));
        waiting.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        waiting.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        waiting.setOutsideTouchable(false);
    }

    public void showWaitingPop() {
        // Centred over the control layer; calling it while the popup is already showing is left to
        // PopupWindow.
        waiting.showAtLocation(controlLayer, Gravity.CENTER, 0, 0);
    }

    public void dismissWaitingPop() {
        // Unlike onDestroy, this does not check isShowing first.
        waiting.dismiss();
    }
}
