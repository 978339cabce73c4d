/*
 * Runs a live-video flight-control screen on top of PreviewActivity. onCreate adds the control
 * layout, wires the views, loads saved preferences and trim values, and starts a sender thread;
 * onStart then puts every toggle back to its default. The toggle states live in button tags.
 * onClick uses those tags to keep gravity steering, touch-path steering and voice commands apart,
 * and to block 360 roll and return-home while a conflicting mode is on. Every 50 ms the sender
 * thread reads the joysticks, trim bars, track view and speed level. Once playback has started and
 * the controls are switched on, it sends an 8-byte frame through sendFlyControllerData. Fields
 * such as isLoadEnd, isOn, isPath, currentSpeed and the 360-roll override are written on the UI
 * thread and read by that sender thread.
 */
package com.belveza.yeeplane.activity.fpv;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.FileFromPickActivity;
import com.belveza.yeeplane.activity.fpv.gosky.activities.PreviewActivity;
import com.belveza.yeeplane.entity.Control;
import com.belveza.yeeplane.utils.CMDSendUtil;
import com.belveza.yeeplane.utils.CommandListener;
import com.belveza.yeeplane.utils.ControlUtil;
import com.belveza.yeeplane.utils.GSensor;
import com.belveza.yeeplane.utils.RecognizerUtil;
import com.belveza.yeeplane.utils.SaveData;
import com.belveza.yeeplane.utils.SoundPlayUtils;
import com.belveza.yeeplane.view.JoystickControlView;
import com.belveza.yeeplane.view.SeekBarControlView;
import com.belveza.yeeplane.view.path.TrackView;
import com.runtop.other.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * One click handler, onClick, serves every button through a switch on the view id. Press-and-hold
 * stepping on the trim bars is handled by the inner OnTouchClickListener.
 */
public class MainFPVActivity extends PreviewActivity implements View.OnClickListener {
    /**
     * The photo, video, folder and 3D buttons exist in three copies: plain, "2" and "3". Handlers
     * keep their selected state in step. The 3D toggle state is stored only in the tag of the
     * plain copy.
     */
    ImageView faruiBtnBackground, faruiBtnBackground2, faruiBtnBackground3;
    ImageView faruiBtnExit;
    ImageView faruiBtnTakePic, faruiBtnTakePic2, faruiBtnTakePic3;
    ImageView faruiBtnVideo, faruiBtnVideo2, faruiBtnVideo3;
    ImageView faruiBtnFolder, faruiBtnFolder2, faruiBtnFolder3;
    ImageView faruiBtn3d, faruiBtn3d2, faruiBtn3d3;
    ImageView faruiBtnHeight;
    ImageView faruiBtnSpeed;
    ImageView faruiBtnGravity;
    ImageView faruiBtnOff;
    ImageView faruiBtnMore;
    ImageView faruiBtnLight;

    ImageView faruiBtnPath;
    ImageView faruiBtnFix;
    ImageView faruiBtnNohead;
    ImageView faruiBtnFlyback;
    ImageView faruiBtnFlip;
    ImageView faruiBtnVoice;
    ImageView faruiBtnUp;
    ImageView faruiBtnStop;
    ImageView faruiBtnDown;
    ImageView faruiBtnRotate;

    TextView faruiRecognizeText;
    ProgressBar faruiProgressbar;
    /**
     * The three recording timers are always reset, started, stopped and shown together in
     * videoRecordCallBack.
     */
    Chronometer faruiTvRecTime, faruiTvRecTime2, faruiTvRecTime3;
    RelativeLayout layoutContent3d;
    RelativeLayout layoutContentControl;
    LinearLayout layoutContentBottom;
    RelativeLayout layoutContent;
    TrackView faruiTrackView;
    JoystickControlView JoystickControlViewLeft;
    JoystickControlView JoystickControlViewRight;
    SeekBarControlView sbLeftDown, sbRightDown, sbRightUp;
    LinearLayout layoutContentJoyLeft;
    LinearLayout layoutContentSeekbarRight;
    LinearLayout layoutContentJoyRight;
    LinearLayout layoutContentSeekbarRightUp;
    LinearLayout layoutContentSecond;
    LinearLayout layoutContentCentent;
    LinearLayout layoutContent3dBg;
    LinearLayout layoutContentTop;
    /**
     * Fraction of the full stick range sent for left-right and front-back: 0.3, 0.6 or 1.0 from
     * the speed button, and forced to 1.0 while 360 roll is armed. getAileValue and getElevValue
     * turn it into a window around 127.5; at 0.3 that window is 89..166.
     */
    private float currentSpeed = 0.3f;

    /**
     * Preferences read once in onCreate: auto-save of trim progress, swapped joystick layout, and
     * whether button sounds play.
     */
    private boolean isAutoSave;
    private boolean isRightHand;
    private boolean isRing;
    /**
     * Mirrors the path button's tag. The sender thread reads it through getAileValue and
     * getElevValue to decide whether the track view drives left-right and front-back instead of
     * the right stick.
     */
    private boolean isPath;
    boolean is3Dmode;
    /**
     * Full path of the video being recorded. It is built when recording starts and is handed to
     * the media refresh when the stop callback arrives.
     */
    String recPath;

    /**
     * Time in milliseconds of the last back press that showed the exit hint. A second press within
     * 2000 ms of it closes the screen.
     */
    double exitTime;
    private MediaScannerConnection mMediaScannerConnection;
    /**
     * Left-right and front-back values sent in place of the live stick while a 360 roll is being
     * executed. 128 is the centred value they return to after the roll.
     */
    private int mX360 = 128, mY360 = 128;
    private RecognizerUtil recognizerUtil;

    /**
     * Tilt input that steers the right joystick while gravity mode is on. Tilt steering starts
     * when onResume is called and stops with onPause; both are called from the click handlers and
     * onStop.
     */
    private GSensor mGSensor = new GSensor() {

        @Override
        public void onOrientation(int valueUD, int valueLR) {
            // Each axis arrives on a 0..255 scale. Readings from 118 to 138 are snapped to the
            // exact centre 127.5, so small tilts of the phone leave the stick centred.
            float kV = valueUD;
            float kH = valueLR;
            if (valueUD <= 138 && valueUD >= 118) {
                kV = 127.5f;
            }
            if (valueLR <= 138 && valueLR >= 118) {
                kH = 127.5f;
            }
            // Maps the reading onto the view in pixels. With a 300-px wide view and valueLR 200, x
            // = 300 * 200 / 255 ≈ 235.3.
            float x = JoystickControlViewRight.getWidth() * kH / 255f;
            // The Y axis is inverted because screen Y grows downward. With a height of 300 and
            // valueUD 200, y = 300 - 235.3 = 64.7, near the top of the view.
            float y = JoystickControlViewRight.getHeight() - JoystickControlViewRight.getHeight() * kV / 255f;
            // Moving the knob programmatically means the sender thread reads the tilt through
            // getXValue and getYValue exactly as it would a finger drag.
            JoystickControlViewRight.move(x, y);
        }

        @Override
        public void onAcceleration(float ax, float ay, float az) {

        }
    };

    /**
     * Must run after the control layout has been added in onCreate, because every later call uses
     * these fields. Buttons get this activity as their click listener; backgrounds, layouts,
     * joysticks and trim bars get none.
     */
    private void setViewId() {
        faruiTvRecTime = (Chronometer) findViewById(R.id.farui_tv_recTime);
        faruiTvRecTime2 = (Chronometer) findViewById(R.id.farui_tv_recTime2);
        faruiTvRecTime3 = (Chronometer) findViewById(R.id.farui_tv_recTime3);
        faruiProgressbar = (ProgressBar) findViewById(R.id.farui_progressbar);
        faruiRecognizeText = (TextView) findViewById(R.id.farui_recognizeText);

        faruiBtnTakePic2 = (ImageView) findViewById(R.id.farui_btn_takePic2);
        faruiBtnTakePic2.setOnClickListener(this);
        faruiBtnVideo2 = (ImageView) findViewById(R.id.farui_btn_video2);
        faruiBtnVideo2.setOnClickListener(this);
        faruiBtnFolder2 = (ImageView) findViewById(R.id.farui_btn_folder2);
        faruiBtnFolder2.setOnClickListener(this);
        faruiBtn3d2 = (ImageView) findViewById(R.id.farui_btn_3d2);
        faruiBtn3d2.setOnClickListener(this);
        faruiBtnTakePic3 = (ImageView) findViewById(R.id.farui_btn_takePic3);
        faruiBtnTakePic3.setOnClickListener(this);
        faruiBtnVideo3 = (ImageView) findViewById(R.id.farui_btn_video3);
        faruiBtnVideo3.setOnClickListener(this);
        faruiBtnFolder3 = (ImageView) findViewById(R.id.farui_btn_folder3);
        faruiBtnFolder3.setOnClickListener(this);
        faruiBtn3d3 = (ImageView) findViewById(R.id.farui_btn_3d3);
        faruiBtn3d3.setOnClickListener(this);
        faruiBtnBackground2 = (ImageView) findViewById(R.id.farui_btn_background2);
        faruiBtnBackground3 = (ImageView) findViewById(R.id.farui_btn_background3);
        faruiBtnBackground = (ImageView) findViewById(R.id.farui_btn_background);
        layoutContent3d = (RelativeLayout) findViewById(R.id.layout_content3d);
        layoutContentControl = (RelativeLayout) findViewById(R.id.layout_content_control);
        layoutContentBottom = (LinearLayout) findViewById(R.id.layout_content_bottom);
        layoutContent = (RelativeLayout) findViewById(R.id.layout_content);
        faruiTrackView = (TrackView) findViewById(R.id.farui_trackView);
        JoystickControlViewLeft = (JoystickControlView) findViewById(R.id.JoystickControlViewLeft);
        JoystickControlViewRight = (JoystickControlView) findViewById(R.id.JoystickControlViewRight);
        sbLeftDown = (SeekBarControlView) findViewById(R.id.sb_left_down);
        sbRightDown = (SeekBarControlView) findViewById(R.id.sb_right_down);
        sbRightUp = (SeekBarControlView) findViewById(R.id.sb_right_up);
        layoutContentJoyLeft = (LinearLayout) findViewById(R.id.layout_content_joy_left);
        layoutContentSeekbarRight = (LinearLayout) findViewById(R.id.layout_content_seekbar_right);
        layoutContentJoyRight = (LinearLayout) findViewById(R.id.layout_content_joy_right);
        layoutContentSeekbarRightUp = (LinearLayout) findViewById(R.id.layout_content_seekbar_right_up);

        layoutContentSecond = (LinearLayout) findViewById(R.id.layout_content_second);
        layoutContentCentent = (LinearLayout) findViewById(R.id.layout_content_centent);
        layoutContent3dBg = (LinearLayout) findViewById(R.id.layout_content3d_bg);
        layoutContentTop = (LinearLayout) findViewById(R.id.layout_content_top);
        faruiBtnExit = (ImageView) findViewById(R.id.farui_btn_exit);
        faruiBtnExit.setOnClickListener(this);
        faruiBtnTakePic = (ImageView) findViewById(R.id.farui_btn_takePic);
        faruiBtnTakePic.setOnClickListener(this);
        faruiBtnVideo = (ImageView) findViewById(R.id.farui_btn_video);
        faruiBtnVideo.setOnClickListener(this);
        faruiBtnFolder = (ImageView) findViewById(R.id.farui_btn_folder);
        faruiBtnFolder.setOnClickListener(this);
        faruiBtnHeight = (ImageView) findViewById(R.id.farui_btn_height);
        faruiBtnHeight.setOnClickListener(this);
        faruiBtnSpeed = (ImageView) findViewById(R.id.farui_btn_speed);
        faruiBtnSpeed.setOnClickListener(this);
        faruiBtnGravity = (ImageView) findViewById(R.id.farui_btn_gravity);
        faruiBtnGravity.setOnClickListener(this);
        faruiBtnOff = (ImageView) findViewById(R.id.farui_btn_off);
        faruiBtnOff.setOnClickListener(this);
        faruiBtnMore = (ImageView) findViewById(R.id.farui_btn_more);
        faruiBtnMore.setOnClickListener(this);
        faruiBtnLight = (ImageView) findViewById(R.id.farui_btn_light);
        faruiBtnLight.setOnClickListener(this);
        faruiBtn3d = (ImageView) findViewById(R.id.farui_btn_3d);
        faruiBtn3d.setOnClickListener(this);
        faruiBtnPath = (ImageView) findViewById(R.id.farui_btn_path);
        faruiBtnPath.setOnClickListener(this);
        faruiBtnFix = (ImageView) findViewById(R.id.farui_btn_fix);
        faruiBtnFix.setOnClickListener(this);
        faruiBtnNohead = (ImageView) findViewById(R.id.farui_btn_nohead);
        faruiBtnNohead.setOnClickListener(this);
        faruiBtnFlyback = (ImageView) findViewById(R.id.farui_btn_flyback);
        faruiBtnFlyback.setOnClickListener(this);
        faruiBtnFlip = (ImageView) findViewById(R.id.farui_btn_flip);
        faruiBtnFlip.setOnClickListener(this);
        faruiBtnVoice = (ImageView) findViewById(R.id.farui_btn_voice);
        faruiBtnVoice.setOnClickListener(this);
        faruiBtnUp = (ImageView) findViewById(R.id.farui_btn_up);
        faruiBtnUp.setOnClickListener(this);
        faruiBtnStop = (ImageView) findViewById(R.id.farui_btn_stop);
        faruiBtnStop.setOnClickListener(this);
        faruiBtnDown = (ImageView) findViewById(R.id.farui_btn_down);
        faruiBtnDown.setOnClickListener(this);
        faruiBtnRotate = (ImageView) findViewById(R.id.farui_btn_rotate);
        faruiBtnRotate.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent builds the video preview and provides layout_gosky_content. That container
        // must exist before the control layout is inflated into it.
        super.onCreate(savedInstanceState);

        /**找到布局*/
        View controlView = getLayoutInflater().inflate(R.layout.activity_main, null);
        /**加载到里面*/
        layout_gosky_content.addView(controlView);

        // Opened once here and disconnected in onDestroy. scanFile(String, boolean) uses it only
        // while the field is non-null.
        mMediaScannerConnection = new MediaScannerConnection(this, null);
        mMediaScannerConnection.connect();
        setViewId();

        // Preferences are read only here, so a change saved elsewhere takes effect the next time
        // this screen is created.
        isAutoSave = SaveData.getAutoSave();
        isRightHand = SaveData.getRightHand();
        isRing = SaveData.getRing();
        // Called before any capture, since the snapshot and record paths used in onClick come from
        // Const.
        Const.setFileFolder("SIMREX FPV", "Video", "Photo");

        JoystickControlViewLeft.setDirection(false);
        JoystickControlViewLeft.setOnMoveChangeListener(new JoystickControlView.OnMoveChangeListener() {
            /**左摇杆移动时触发的回调*/
            @Override
            public void onMoveChange(float x, float y) {
                 /**关闭返航模式*/
                if ((boolean) faruiBtnFlyback.getTag()) {
                    // Tag, highlight and ControlUtil are cleared together, so the button display
                    // and the device state stay consistent. The Boolean cast relies on onStart
                    // having already stored a Boolean in the tag.
                    faruiBtnFlyback.setSelected(false);
                    faruiBtnFlyback.setTag(false);
                    ControlUtil.setFlyBack(false);
                }
            }
        });
        /**右摇杆回调*/
        JoystickControlViewRight.setOnMoveChangeListener(new JoystickControlView.OnMoveChangeListener() {
            @Override
            public void onMoveChange(float x, float y) {
                // Both axes are read on a fixed 0..255 scale, independent of currentSpeed. The
                // roll trigger therefore fires at the same physical stick position at every speed
                // level.
                int xValue = JoystickControlViewRight.getXValue(0, 255);
                int yValue = JoystickControlViewRight.getYValue(0, 255);
                /**最大移动的50%*/
                double max50 = 255 * 0.75;
                // The thresholds evaluate to 191.25 and 63.75, so they mark the outer quarter of
                // travel on each side.
                double min50 = 255 * 0.25;

                /**360翻滚模式下，摇杆推过边界时执行翻滚*/
                if ((xValue >= max50 || yValue >= max50 || xValue <= min50 || yValue <= min50)
                        && (boolean) faruiBtnFlip.getTag()) {
                    /**滤波，把接近0或255的值取为0或255*/
                    xValue = maxFilter(xValue);
                    // Example: with x = 200 and y = 128, x is snapped to 255 and y stays 128. That
                    // pair is what the sender thread sends during the roll.
                    yValue = maxFilter(yValue);
                    // Stores the snapped pair for the sender thread and switches it to sending
                    // that pair. The roll is disarmed on its own after about 300 ms.
                    resetDefaultSpeed(xValue, yValue);
                    ControlUtil.setFly360Roll(true);
                }

                /**上下半部分50%内一般与返航冲突，则关闭返航模式*/
                if ((boolean) faruiBtnFlyback.getTag() && (yValue >= max50 || yValue <= min50)) {
                    // Pushing the right stick into its top or bottom quarter cancels return-home.
                    // Sideways movement alone leaves it active.
                    faruiBtnFlyback.setSelected(false);
                    faruiBtnFlyback.setTag(false);
                    ControlUtil.setFlyBack(false);
                }
            }
        });
        /**监听该控件的宽高初始化完成*/
        faruiTrackView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself on the first layout pass, so setSpeedLevel runs exactly once,
                // after the track view has a size. Below API 16 only the older removal method
                // exists, hence the version branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    faruiTrackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    faruiTrackView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                faruiTrackView.setSpeedLevel(1);
            }
        });

        // Recognised voice commands drive the same right joystick and up/down buttons a finger
        // would. The sender thread therefore needs no separate path for them.
        recognizerUtil = new RecognizerUtil(getApplicationContext());
        recognizerUtil.setCommandListener(new CommandListener() {

            @Override
            public void onMessage(String message) {

            }

            @Override
            public void flyTo(int direction, String text) {
                // Centres the knob first, so each command starts from neutral rather than from the
                // last command's position.
                JoystickControlViewRight.move(
                        JoystickControlViewRight.getCenterX(),
                        JoystickControlViewRight.getCenterY()
                );

                // The offset from the edge is one sixth of the view width. For a 300-px view
                // styleValue is 50, and the knob goes to 50 or 250 on the chosen axis.
                int styleValue = JoystickControlViewRight.getWidth() / 6;
                // Directions 2 and 3 move vertically and keep the current X. Directions 0 and 1
                // move horizontally at the centre Y. Any other value leaves the knob centred.
                switch (direction) {
                    case 2:
                        JoystickControlViewRight.move(
                                JoystickControlViewRight.getPositionX(),
                                styleValue
                        );
                        break;
                    case 3:
                        JoystickControlViewRight.move(
                                JoystickControlViewRight.getPositionX(),
                                JoystickControlViewRight.getWidth() - styleValue
                        );
                        break;
                    case 0:
                        JoystickControlViewRight.move(
                                styleValue,
                                JoystickControlViewRight.getCenterY()
                        );
                        break;
                    case 1:
                        JoystickControlViewRight.move(
                                JoystickControlViewRight.getWidth() - styleValue,
                                JoystickControlViewRight.getCenterY()
                        );
                        break;
                }

                // After 3 s the knob returns to neutral, so a voice command gives a timed nudge
                // rather than a held input.
                JoystickControlViewRight.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JoystickControlViewRight.reset();
                    }
                }, 3000);
            }

            @Override
            public void flyUp(String text) {
                Log.d("test", "----------flyUp----------");
                // performClick runs the same onClick case as a tap, including its click sound and
                // the return-home cancel.
                faruiBtnUp.performClick();
                // The highlight lasts 3 s; after that the right stick is reset and the highlight
                // removed.
                faruiBtnUp.setSelected(true);
                faruiBtnUp.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JoystickControlViewRight.reset();
                        faruiBtnUp.setSelected(false);
                    }
                }, 3000);
            }

            @Override
            public void flyDown(String text) {
                Log.d("test", "----------flyDown----------");
                // Same timed pattern as flyUp, driven through the down button's onClick case.
                faruiBtnDown.performClick();
                faruiBtnDown.setSelected(true);
                faruiBtnDown.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JoystickControlViewRight.reset();
                        faruiBtnDown.setSelected(false);
                    }
                }, 3000);
            }
        });

        // Posted so it runs after layout, when the trim bar and the joystick containers have real
        // sizes and positions.
        sbRightUp.post(new Runnable() {
            @Override
            public void run() {
                // Rotating by -90 turns the horizontal trim bar upright. Its unrotated height is
                // then its on-screen thickness, which the X formulas below use through height / 2.
                layoutContentSeekbarRightUp.setRotation(-90);
                int width = getResources().getDisplayMetrics().widthPixels;
                if (isRightHand) {
                    /**右手模式：微调条移到左侧，并交换左右摇杆位置*/
                    int crosswidth = layoutContentSeekbarRightUp.getWidth() - (int) ((width - layoutContentSeekbarRightUp.getHeight() / 2) * 0.165f + layoutContentSeekbarRightUp.getHeight() / 2);
                    // Example with a screen width of 1920, bar width 600 and bar height 100: (1920
                    // - 50) * 0.165 + 50 = 358.55, cast to 358. crosswidth is then 600 - 358 =
                    // 242, and the bar moves to x = -242.
                    layoutContentSeekbarRightUp.setX(-crosswidth);
                    // Swaps the two joystick containers by exchanging their X positions; their Y
                    // positions are unchanged.
                    float x = layoutContentJoyLeft.getX();
                    layoutContentJoyLeft.setX(layoutContentJoyRight.getX());
                    layoutContentJoyRight.setX(x);
                } else {
                    // Left-hand layout: with a width of 1920 and a height of 100, the bar sits at
                    // x = (int)(1870 * 0.835) = 1561.
                    layoutContentSeekbarRightUp.setX((int) ((width - layoutContentSeekbarRightUp.getHeight() / 2) * 0.835));
                }
            }
        });
        /**为每个sbc设置最大值，和进度条默认值*/
        sbRightDown.setMax(ControlUtil.FINE_TUNING_LEFT_RIGHT.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN);
        sbRightUp.setMax(ControlUtil.FINE_TUNING_BEFORE_AFTER.MAX - ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN);
        sbLeftDown.setMax(ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN);
        // Saved progress is relative, 0..MAX-MIN. Adding MIN converts it to the absolute trim
        // value placed in each frame.
        sbRightDown.setCurrentProgress(SaveData.getCsbhLR());
        sbRightUp.setCurrentProgress(SaveData.getCsbhUD());
        sbLeftDown.setCurrentProgress(SaveData.getCsbhSP());
        // Adds press-and-hold stepping to the minus and plus views placed around each bar.
        bindCsbhEvent(sbRightDown);
        bindCsbhEvent(sbRightUp);
        bindCsbhEvent(sbLeftDown);

        // Must come before any playVoice call, because every click sound goes through
        // SoundPlayUtils.
        SoundPlayUtils.init(getApplication());

        // Only prepares the sensor. Tilt steering starts when the gravity button calls onResume.
        mGSensor.initSensor(MainFPVActivity.this);

        // Starts the 50 ms sender loop. It sends nothing until onStartPlayback sets isLoadEnd and
        // the on/off button sets isOn.
        sendCommand();

        Log.d("test", this.toString() + "     task id = " + this.getTaskId());
    }

    @Override
    protected void onStart() {
        // Setting isFirstLoad just before loading() makes the background image show again on every
        // start, not only the first.
        isFirstLoad = true;
        // Clears isLoadEnd. Until onStartPlayback runs, buttons that need the video link show a
        // toast instead of acting, and the sender thread stays idle.
        loading();
        super.onStart();
        layoutContent.setVisibility(View.VISIBLE);
        layoutContent3d.setVisibility(View.INVISIBLE);
        JoystickControlViewLeft.setDefaultPosition(2);
        layoutContentBottom.setVisibility(View.GONE);
        faruiBtnVoice.setVisibility(View.INVISIBLE);
        faruiBtnFlip.setVisibility(View.INVISIBLE);
        layoutContentControl.setVisibility(View.INVISIBLE);
        faruiTvRecTime.setVisibility(View.GONE);
        layoutContentSecond.setVisibility(View.INVISIBLE);

        // Each toggle tag is reset to a Boolean here, and the speed tag to 1. Click handlers and
        // listeners cast these tags, so they must hold values before any interaction.
        faruiBtnGravity.setTag(false);
        faruiBtnGravity.setSelected(false);
        faruiBtnOff.setTag(false);
        faruiBtnOff.setImageResource(R.mipmap.btn_off);
        // With isOn false no frames are sent until the on/off button is pressed again.
        isOn = false;
        faruiBtnSpeed.setTag(1);
        faruiBtnSpeed.setImageResource(R.mipmap.btn_three);
        currentSpeed = 0.3f;
        faruiBtnFlip.setTag(false);
        faruiBtnFlip.setSelected(false);
        faruiBtnHeight.setTag(false);
        faruiBtnHeight.setSelected(false);
        faruiBtnNohead.setTag(false);
        faruiBtnNohead.setSelected(false);
        ControlUtil.setFlyNoHead(false);
        faruiBtnPath.setTag(false);
        faruiBtnPath.setSelected(false);
        isPath = false;
        layoutContentJoyRight.setVisibility(View.VISIBLE);
        layoutContentSeekbarRightUp.setVisibility(View.VISIBLE);
        faruiTrackView.setVisibility(View.INVISIBLE);
        faruiTrackView.reset();
        faruiBtnMore.setTag(false);
        faruiBtnMore.setSelected(false);
        // Light starts on, and ControlUtil is told so that the device state matches the button.
        faruiBtnLight.setTag(true);
        ControlUtil.setLight(true);
        faruiBtnLight.setSelected(true);
        faruiBtnFlyback.setTag(false);
        faruiBtnFlyback.setSelected(false);
        ControlUtil.setFlyBack(false);
        faruiBtnVoice.setTag(false);
        faruiBtnVoice.setSelected(false);
        faruiBtn3d.setTag(false);
        faruiBtn3d.setSelected(false);

        // VR mode is forced off to match the cleared 3D tag.
        mVideoView.setVrMode(false);

        faruiBtnVideo.setTag(false);
        faruiBtnVideo.setSelected(false);
        faruiBtnVideo2.setSelected(false);
        faruiBtnVideo3.setSelected(false);
    }

    /**
     * Assumes the bar's parent holds the minus view at index 0 and the plus view at index 2. The
     * tags 1 and 2 tell click which way to step. Each view gets its own listener, so holding one
     * does not affect the other.
     */
    private void bindCsbhEvent(SeekBarControlView csbh) {
        ViewGroup vg = (ViewGroup) csbh.getParent();
        View left = vg.getChildAt(0);
        View right = vg.getChildAt(2);

        left.setTag(1);
        right.setTag(2);
        left.setOnTouchListener(new OnTouchClickListener(csbh));
        right.setOnTouchListener(new OnTouchClickListener(csbh));
    }

    @Override
    public void takePhotoCallBack(int resultCode, String fileName) {
        // resultCode 1 reports success and refreshes the media store for the file. Any negative
        // code shows a failure toast. Any other value shows nothing.
        if (resultCode == 1) {
            Toast.makeText(MainFPVActivity.this, R.string.take_picture_success, Toast.LENGTH_SHORT).show();
            SystemUtils.mediaFrush(getApplication(), fileName);
            Log.d("test", "fileName=" + fileName);
        } else if (resultCode < 0) {
            Toast.makeText(MainFPVActivity.this, R.string.take_picture_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void videoRecordCallBack(final int resultCode, String fileName) {
        // The parent handles the result first. The view changes are then wrapped in runOnUiThread,
        // so they run on the UI thread whichever thread delivers the callback.
        super.videoRecordCallBack(resultCode, fileName);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // resultCode is negative for an error and 0 when recording started. Any positive
                // value is treated as recording stopped.
                if (resultCode < 0) {
                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                } else if (resultCode == 0) {
                    // On start, all three timers restart from the current elapsed time with a
                    // "REC" prefix, and the video buttons show as selected.
                    faruiTvRecTime3.setVisibility(View.VISIBLE);
                    faruiTvRecTime2.setVisibility(View.VISIBLE);
                    faruiTvRecTime.setVisibility(View.VISIBLE);
                    faruiTvRecTime2.setText("REC 00:00:00");
                    faruiTvRecTime3.setText("REC 00:00:00");
                    faruiTvRecTime.setText("REC 00:00:00");
                    faruiTvRecTime.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime2.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime3.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime.setFormat("REC %s");
                    faruiTvRecTime2.setFormat("REC %s");
                    faruiTvRecTime3.setFormat("REC %s");

                    faruiBtnVideo.setSelected(true);
                    faruiBtnVideo2.setSelected(true);
                    faruiBtnVideo3.setSelected(true);
                    faruiTvRecTime.start();
                    faruiTvRecTime2.start();
                    faruiTvRecTime3.start();
                } else {
                    // On stop, the timers are hidden, rebased and halted. The file at recPath, set
                    // when recording began, is passed to the media refresh.
                    faruiBtnVideo.setSelected(false);
                    faruiBtnVideo2.setSelected(false);
                    faruiBtnVideo3.setSelected(false);
                    faruiTvRecTime.setVisibility(View.INVISIBLE);
                    faruiTvRecTime2.setVisibility(View.INVISIBLE);
                    faruiTvRecTime3.setVisibility(View.INVISIBLE);
                    faruiTvRecTime.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime2.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime3.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime.stop();
                    faruiTvRecTime2.stop();
                    faruiTvRecTime3.stop();

                    SystemUtils.mediaFrush(getApplication(), recPath);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Most cases play the click sound. Cases that need the video link check isLoadEnd first
        // and show a toast instead of acting.
        switch (view.getId()) {
            case R.id.farui_btn_3d:
            case R.id.farui_btn_3d2:
            case R.id.farui_btn_3d3:
                playVoice();
                // The 3D tag is flipped for the highlight, but the new VR state comes from
                // mVideoView itself, so the two are tracked separately.
                boolean status = (boolean) faruiBtn3d.getTag();
                status = !status ? true : false;
                faruiBtn3d.setTag(status);
                faruiBtn3d.setSelected(status);
                faruiBtn3d2.setSelected(status);
                faruiBtn3d3.setSelected(status);
                is3Dmode = mVideoView.isVrMode();
                is3Dmode = !is3Dmode;
                mVideoView.setVrMode(is3Dmode);
                Log.d("VrMode", "is3Dmode=" + is3Dmode);
                if (is3Dmode) {
                    layoutContent3d.setVisibility(View.VISIBLE);
                    layoutContent.setVisibility(View.GONE);
                    // In 3D mode the 3D background stays visible until playback has started.
                    if (isLoadEnd) {
                        layoutContent3dBg.setVisibility(View.GONE);
                    } else {
                        layoutContent3dBg.setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutContent3d.setVisibility(View.GONE);
                    layoutContent.setVisibility(View.VISIBLE);
                    layoutContent3dBg.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.farui_btn_down:
                playVoice();
                // A manual descend also cancels return-home, keeping the tag, highlight and
                // ControlUtil consistent.
                ControlUtil.setFlyDown();
                ControlUtil.setFlyBack(false);
                faruiBtnFlyback.setTag(false);
                faruiBtnFlyback.setSelected(false);
                break;
            case R.id.farui_btn_exit:
                playVoice();
                finish();
                break;
            case R.id.farui_btn_fix:
                if (!isLoadEnd) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Calibration is sent only while neither stick is touched. Otherwise the tap is
                // ignored, with no sound.
                if (!JoystickControlViewLeft.isTouch && !JoystickControlViewRight.isTouch) {
                    playVoice();
                    /**摇杆没有按着的时候执行*/
                    ControlUtil.setFlyCalibration();
                }
                break;
            case R.id.farui_btn_flip:
                if (!isLoadEnd) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Flip cannot be toggled while return-home or path mode is active.
                if ((boolean) faruiBtnFlyback.getTag() || isPath) {
                    break;
                }

                playVoice();
                boolean isOpen = (boolean) faruiBtnFlip.getTag();
                isOpen = !isOpen ? true : false;
                faruiBtnFlip.setTag(isOpen);
                faruiBtnFlip.setSelected(isOpen);
                // Arming the roll uses the full stick range, 1.0. Disarming restores the value for
                // the current speed tag: 1 gives 0.3, 2 gives 0.6, 3 gives 1.0.
                if (isOpen) {
                    currentSpeed = 1f;
                } else {
                    ControlUtil.setFly360Roll(false);
                    int speed = (int) faruiBtnSpeed.getTag();
                    switch (speed) {
                        case 1:
                            currentSpeed = 0.3f;
                            break;
                        case 2:
                            currentSpeed = 0.6f;
                            break;
                        case 3:
                            currentSpeed = 1.0f;
                            break;
                    }
                }
                break;
            case R.id.farui_btn_flyback:
                if (!isLoadEnd) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }

                /**360翻滚、轨迹、语音模式开启时或左摇杆不够高时不响应*/
                if ((boolean) faruiBtnFlip.getTag() || isPath || (boolean) faruiBtnVoice.getTag() || JoystickControlViewLeft.getYValue(0, 100) <= 40) {
                    break;
                }

                playVoice();
                boolean statueFlyBack = (boolean) faruiBtnFlyback.getTag();
                statueFlyBack = !statueFlyBack ? true : false;
                faruiBtnFlyback.setTag(statueFlyBack);
                faruiBtnFlyback.setSelected(statueFlyBack);
                ControlUtil.setFlyBack(statueFlyBack);
                break;
            case R.id.farui_btn_folder:
            case R.id.farui_btn_folder2:
            case R.id.farui_btn_folder3:
                // Opening the file picker is blocked while either stick is touched. VR mode is
                // switched off for the picker, but is3Dmode and the 3D tag keep their values.
                if (!JoystickControlViewLeft.isTouch && !JoystickControlViewRight.isTouch) {
                    playVoice();
                    Intent intentPhoto = new Intent(MainFPVActivity.this, FileFromPickActivity.class);
                    intentPhoto.putExtra("activityName", "fpv");
                    startActivity(intentPhoto);
                    if (is3Dmode) {
                        mVideoView.setVrMode(false);
                    }
                }
                break;
            case R.id.farui_btn_gravity:
                playVoice();
                // Turning gravity on first turns off path mode or voice mode, whichever is active,
                // then locks the right stick against touch so only tilt moves it. Turning it off
                // unlocks and recentres the stick.
                if (!mGSensor.isOpen()) {
                    if ((boolean) faruiBtnPath.getTag()) {
                        faruiBtnPath.setSelected(false);
                        faruiBtnPath.setTag(false);
                        isPath = false;
                        layoutContentJoyRight.setVisibility(View.VISIBLE);
                        layoutContentSeekbarRightUp.setVisibility(View.VISIBLE);
                        faruiTrackView.setVisibility(View.INVISIBLE);
                        faruiTrackView.reset();
                    } else if ((boolean) faruiBtnVoice.getTag()) {
                        faruiBtnVoice.setSelected(false);
                        faruiBtnVoice.setTag(false);
                        JoystickControlViewRight.setCanTouch(true);
                        JoystickControlViewRight.reset();
                        recognizerUtil.stopRecognize();
                        faruiRecognizeText.setVisibility(View.GONE);
                    }
                    JoystickControlViewRight.setCanTouch(false);
                    mGSensor.onResume();
                    faruiBtnGravity.setSelected(true);
                } else {
                    JoystickControlViewRight.setCanTouch(true);
                    JoystickControlViewRight.reset();
                    mGSensor.onPause();
                    faruiBtnGravity.setSelected(false);
                }
                break;
            case R.id.farui_btn_height:
                playVoice();
                // Height-hold sets whether the left stick is allowed to reset.
                boolean isHeight = (boolean) faruiBtnHeight.getTag();
                isHeight = !isHeight ? true : false;
                faruiBtnHeight.setTag(isHeight);
                faruiBtnHeight.setSelected(isHeight);
                JoystickControlViewLeft.setCanReset(isHeight);
                Log.d("boo", "isHeight=" + isHeight);
                // The bottom bar and voice button are shown only when both height-hold and the
                // control panel (the on/off tag) are on.
                if ((boolean) faruiBtnOff.getTag()) {
                    if (isHeight) {
                        layoutContentBottom.setVisibility(View.VISIBLE);
                        faruiBtnVoice.setVisibility(View.VISIBLE);
                    } else {
                        layoutContentBottom.setVisibility(View.GONE);
                        faruiBtnVoice.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.farui_btn_light:
                playVoice();
                boolean statueLight = (boolean) faruiBtnLight.getTag();
                statueLight = !statueLight ? true : false;
                faruiBtnLight.setTag(statueLight);
                faruiBtnLight.setSelected(statueLight);
                ControlUtil.setLight(statueLight);
                break;
            case R.id.farui_btn_more:
                playVoice();
                // The second row is shown when the tag is false and hidden when it is true; the
                // tag is flipped afterwards.
                boolean statueMore = (boolean) faruiBtnMore.getTag();
                if (statueMore) {
                    layoutContentSecond.setVisibility(View.INVISIBLE);
                } else {
                    layoutContentSecond.setVisibility(View.VISIBLE);
                }
                statueMore = !statueMore ? true : false;
                faruiBtnMore.setTag(statueMore);
                faruiBtnMore.setSelected(statueMore);
                break;
            case R.id.farui_btn_nohead:
                if (!isLoadEnd) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }
                playVoice();
                boolean isNoHead = (boolean) faruiBtnNohead.getTag();
                isNoHead = !isNoHead ? true : false;
                faruiBtnNohead.setSelected(isNoHead);
                faruiBtnNohead.setTag(isNoHead);
                ControlUtil.setFlyNoHead(isNoHead);
                break;
            case R.id.farui_btn_off:
                playVoice();
                // A true tag means the controls are shown and isOn lets the sender thread
                // transmit. Turning off hides the panel, bottom bar, flip and voice buttons and
                // stops frames.
                boolean statue = (boolean) faruiBtnOff.getTag();
                if (statue) {
                    faruiBtnOff.setImageResource(R.mipmap.btn_off);
                    layoutContentControl.setVisibility(View.GONE);
                    layoutContentBottom.setVisibility(View.GONE);
                    isOn = false;
                    faruiBtnFlip.setVisibility(View.INVISIBLE);
                    faruiBtnVoice.setVisibility(View.INVISIBLE);
                } else {
                    faruiBtnOff.setImageResource(R.mipmap.btn_on);
                    faruiBtnFlip.setVisibility(View.VISIBLE);
                    layoutContentControl.setVisibility(View.VISIBLE);
                    isOn = true;
                    // When the panel is turned on, the bottom bar and voice button return only if
                    // height-hold is already on.
                    boolean isHeight2 = (boolean) faruiBtnHeight.getTag();
                    if (isHeight2) {
                        faruiBtnVoice.setVisibility(View.VISIBLE);
                        layoutContentBottom.setVisibility(View.VISIBLE);
                    }
                }
                faruiBtnOff.setTag(!statue);
                break;
            case R.id.farui_btn_path:
                /**返航或360翻滚模式开启时不响应*/
                if ((boolean) faruiBtnFlyback.getTag() || (boolean) faruiBtnFlip.getTag()) {
                    break;
                }

                playVoice();
                // This local shadows the field. The field is set from it a few lines below, so the
                // sender thread sees the new state.
                boolean isPath = (boolean) faruiBtnPath.getTag();
                isPath = !isPath ? true : false;
                faruiBtnPath.setTag(isPath);
                faruiBtnPath.setSelected(isPath);
                this.isPath = isPath;
                if (isPath) {
                    // Enabling path mode turns off gravity or voice mode, then hides the right
                    // stick and its trim bar so the track view supplies left-right and front-back.
                    // Disabling shows them again and resets the track.
                    if (mGSensor.isOpen()) {
                        JoystickControlViewRight.setCanTouch(true);
                        JoystickControlViewLeft.setCanTouch(true);
                        JoystickControlViewRight.reset();
                        mGSensor.onPause();
                        faruiBtnGravity.setSelected(false);
                    } else if ((boolean) faruiBtnVoice.getTag()) {
                        faruiBtnVoice.setSelected(false);
                        faruiBtnVoice.setTag(false);
                        JoystickControlViewRight.setCanTouch(true);
                        JoystickControlViewRight.reset();
                        recognizerUtil.stopRecognize();
                        faruiRecognizeText.setVisibility(View.GONE);
                    }
                    layoutContentJoyRight.setVisibility(View.INVISIBLE);
                    layoutContentSeekbarRightUp.setVisibility(View.INVISIBLE);
                    faruiTrackView.setVisibility(View.VISIBLE);
                } else {
                    layoutContentJoyRight.setVisibility(View.VISIBLE);
                    layoutContentSeekbarRightUp.setVisibility(View.VISIBLE);
                    faruiTrackView.setVisibility(View.INVISIBLE);
                    faruiTrackView.reset();
                }
                break;
            case R.id.farui_btn_rotate:
                playVoice();
                if (!isLoadEnd) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }
                Log.d("isrotate", "isrotate=" + isrotate);
                // The button is disabled for 1.5 s so repeated taps cannot queue several
                // rotations.
                faruiBtnRotate.setEnabled(false);
                faruiBtnRotate.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faruiBtnRotate.setEnabled(true);
                    }
                }, 1500);
                // isrotate comes from the parent. It chooses between sending a 5-byte frame to the
                // device and turning the local video.
                if (isrotate) {
                    // The frame is header 0x55, the fixed values 1, 2, 3, then trailer 0xCC.
                    // Narrowing to byte keeps the low 8 bits, so 0xCC is stored as -52.
                    int[] rcmd = new int[5];
                    byte[] bytess = new byte[rcmd.length];
                    /** @format 消息头|1|2|3|消息尾*/
                    rcmd[0] = 0x55;
                    rcmd[1] = 1;
                    rcmd[2] = 2;
                    rcmd[3] = 3;
                    rcmd[4] = 0xCC;
                    for (int i = 0; i < rcmd.length; i++) {
                        bytess[i] = (byte) rcmd[i];
                    }
                    sendFlyControllerData(bytess);
                    Log.d("rotate", "" + Arrays.toString(rcmd));
                } else {
                    // Adds 180 and wraps at 360: a rotation of 0 becomes 180, and 180 returns to
                    // 0.
                    videoRotationDegree += 180;
                    videoRotationDegree %= 360;
                    setVideoRotation(videoRotationDegree);
                }
                break;
            case R.id.farui_btn_speed:
                // The tag cycles 1→2→3→1; 3 becomes 4, which the check turns back to 1. Each level
                // sets the icon and currentSpeed to 0.3, 0.6 or 1.0.
                int speed = (int) faruiBtnSpeed.getTag();
                speed++;
                speed = speed >= 4 ? 1 : speed;
                faruiBtnSpeed.setTag(speed);
                playVoice();
                switch (speed) {
                    case 1:
                        faruiBtnSpeed.setImageResource(R.mipmap.btn_three);
                        currentSpeed = 0.3f;
                        break;
                    case 2:
                        faruiBtnSpeed.setImageResource(R.mipmap.btn_six);
                        currentSpeed = 0.6f;
                        break;
                    case 3:
                        faruiBtnSpeed.setImageResource(R.mipmap.btn_ten);
                        currentSpeed = 1.0f;
                        break;
                }
                break;
            case R.id.farui_btn_stop:
                playVoice();
                /**如果正在 翻滚，则马上退出*/
                if (faruiBtnFlip.isSelected()) {
                    ControlUtil.setFly360Roll(false);
                    faruiBtnFlip.setSelected(false);
                    faruiBtnFlip.setTag(false);
                    int speedStop = (int) faruiBtnSpeed.getTag();
                    // Same mapping as the other speed restores, except that any tag other than 1
                    // or 2 gives 1.0.
                    currentSpeed = speedStop == 1 ? 0.3f : speedStop == 2 ? 0.6f : 1.0f;
                }
                // Stop always cancels return-home before sending the stop command, whether or not
                // a roll was in progress.
                ControlUtil.setFlyBack(false);
                faruiBtnFlyback.setTag(false);
                faruiBtnFlyback.setSelected(false);
                ControlUtil.setFlyStop();
                break;
            case R.id.farui_btn_takePic:
            case R.id.farui_btn_takePic2:
            case R.id.farui_btn_takePic3:
                // The re-enable is scheduled before the connection check, so all three buttons
                // come back after 1 s even when the capture is refused.
                faruiBtnTakePic.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faruiBtnTakePic.setEnabled(true);
                        faruiBtnTakePic2.setEnabled(true);
                        faruiBtnTakePic3.setEnabled(true);
                    }
                }, 1000);
                faruiBtnTakePic.setEnabled(false);
                faruiBtnTakePic2.setEnabled(false);
                faruiBtnTakePic3.setEnabled(false);
                if (!isLoadEnd) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The snapshot folder is created on first use if it does not exist.
                File filePath = new File(Const.PHONE_SNAPSHOT_PATH);
                if (!filePath.exists()) {
                    filePath.mkdirs();
                }
                Date curDate = new Date(System.currentTimeMillis());
                // File names have one-second resolution. The timestamp plus ".jpg" is the path
                // handed to both media scans below.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String tmpName = formatter.format(curDate);
                try {
                    mVideoView.takePicture(filePath.getAbsolutePath(), tmpName, -1, -1, 1);
                    Log.d("mVideoView", "file" + ": " + "file://" + Const.PHONE_SNAPSHOT_PATH + "/" + tmpName + ".jpg");
                    scanFile(Const.PHONE_SNAPSHOT_PATH + "/" + tmpName + ".jpg", this);
                    String fileSD_file = Const.PHONE_SNAPSHOT_PATH + "/" + tmpName + ".jpg";
                    MediaScannerConnection.scanFile(this, new String[]{fileSD_file.toString()}, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The shutter sound plays only when button sounds are on.
                if (isRing) {
                    SoundPlayUtils.play(2);
                }
                break;
            case R.id.farui_btn_up:
                playVoice();
                ControlUtil.setFlyUp();
                ControlUtil.setFlyBack(false);
                faruiBtnFlyback.setTag(false);
                faruiBtnFlyback.setSelected(false);
                break;
            case R.id.farui_btn_video:
            case R.id.farui_btn_video2:
            case R.id.farui_btn_video3:
                // faruiBtnVideo is re-enabled after 1 s, and the click sound plays before the
                // connection check.
                faruiBtnVideo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faruiBtnVideo.setEnabled(true);
                    }
                }, 1000);
                playVoice();
                if (!isLoadEnd) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }

                Date curDate1 = new Date(System.currentTimeMillis());
                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String tmpName1 = formatter1.format(curDate1);

                File filePath1 = new File(Const.PHONE_RECORD_PATH);
                if (!filePath1.exists()) {
                    filePath1.mkdirs();
                }
                // recording comes from the parent. A tap while recording stops it, and the stop
                // callback then hides the timers and refreshes recPath.
                if (recording) {
                    mVideoView.stopRecordVideo();
                } else {
                    // recPath is set before recording starts, as "<record
                    // folder>/<timestamp>.avi", so the stop callback can refresh that same file.
                    recPath = String.format("%s/%s.avi", Const.PHONE_RECORD_PATH, tmpName1);
                    try {
                        mVideoView.startRecordVideo(Const.PHONE_RECORD_PATH, tmpName1, -1, -1);
                        scanFile(recPath, this);
                        String fileSD_file = recPath;
                        MediaScannerConnection.scanFile(this, new String[]{fileSD_file.toString()}, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.farui_btn_voice:
                if (!isLoadEnd) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }
                playVoice();
                boolean isVoice = (boolean) faruiBtnVoice.getTag();
                isVoice = !isVoice ? true : false;
                faruiBtnVoice.setTag(isVoice);
                faruiBtnVoice.setSelected(isVoice);
                // Re-enables the voice button after 1 s.
                faruiBtnVoice.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faruiBtnVoice.setEnabled(true);
                    }
                }, 1000);

                // Enabling voice turns off gravity or path mode, whichever is active, so only one
                // source steers the right stick.
                if (isVoice) {
                    if (mGSensor.isOpen()) {
                        JoystickControlViewRight.setCanTouch(true);
                        JoystickControlViewRight.reset();
                        mGSensor.onPause();
                        faruiBtnGravity.setSelected(false);
                    } else if (this.isPath) {
                        faruiBtnPath.setSelected(false);
                        faruiBtnPath.setTag(false);
                        this.isPath = false;
                        layoutContentJoyRight.setVisibility(View.VISIBLE);
                        layoutContentSeekbarRightUp.setVisibility(View.VISIBLE);
                        faruiTrackView.setVisibility(View.INVISIBLE);
                        faruiTrackView.reset();
                    }
                    // The stick is locked and recentred so that only recognised commands move it.
                    // The hint text is cleared after 5 s while recognition keeps running.
                    JoystickControlViewRight.setCanTouch(false);
                    JoystickControlViewRight.reset();

                    /**启动语音监听*/
                    recognizerUtil.startRecognize();
                    faruiRecognizeText.setVisibility(View.VISIBLE);
                    faruiRecognizeText.setText(R.string.ic_voice_tips);
                    faruiRecognizeText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            faruiRecognizeText.setText("");
                        }
                    }, 5000);
                } else {
                    JoystickControlViewRight.setCanTouch(true);
                    JoystickControlViewRight.reset();

                    /**释放语音监听*/
                    recognizerUtil.stopRecognize();
                    faruiRecognizeText.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * 重置360翻滚恢复默认速度
     */
    private void resetDefaultSpeed(int nowX, int nowY) {
        // The snapped values are sent as they are for about 300 ms. The flag makes the sender
        // thread use mX360 and mY360 instead of the live stick.
        mX360 = nowX;
        mY360 = nowY;
        is360RollResetModeReseting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Neutral 128 is written from the worker thread before the UI post clears the
                // flag, so frames sent in that gap carry a centred stick.
                mX360 = 128;
                mY360 = 128;
                // Disarming is posted to the flip button because it changes views, which must
                // happen on the UI thread.
                faruiBtnFlip.post(new Runnable() {
                    @Override
                    public void run() {
                        ControlUtil.setFly360Roll(false);
                        faruiBtnFlip.setSelected(false);
                        faruiBtnFlip.setTag(false);
                        is360RollResetModeReseting = false;
                        /**恢复默认速度*/
                        int speed = (int) faruiBtnSpeed.getTag();
                        switch (speed) {
                            case 1:
                                currentSpeed = 0.3f;
                                break;
                            case 2:
                                currentSpeed = 0.6f;
                                break;
                            case 3:
                                currentSpeed = 1.0f;
                                break;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Snaps the outer quarters to the limits: 200 gives 255, 50 gives 0, 100 stays 100. The
     * thresholds match those in the right joystick listener.
     */
    private int maxFilter(int value) {
        double max50 = 255 * 0.75;
        double min50 = 255 * 0.25;
        if (value >= max50) {
            value = 255;
        } else if (value <= min50) {
            value = 0;
        }
        return value;
    }

    /**
     * Set by onStartPlayback and cleared by loading. It gates the sender thread and every button
     * that needs the video link.
     */
    boolean isLoadEnd = false;
    /**
     * Causes the next loading() call to show the background image. Cleared by loading and by
     * onStartPlayback.
     */
    boolean isFirstLoad = true;

    public void loading() {
        // Clearing isLoadEnd stops frames and blocks connection-dependent buttons until playback
        // starts again.
        isLoadEnd = false;
        /**首次加载时显示背景图*/
        if (isFirstLoad) {
            isFirstLoad = false;
            faruiBtnBackground.setVisibility(View.VISIBLE);
        }
        faruiProgressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStartPlayback() {
        // Called when the video starts playing. It ends the loading state, so frames can flow and
        // the buttons that need the link begin to work.
        super.onStartPlayback();
        faruiProgressbar.setVisibility(View.GONE);
        isLoadEnd = true;
        isFirstLoad = false;
        faruiBtnBackground.setVisibility(View.GONE);
        layoutContent3dBg.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        Log.d("test", "---start----onStop-------");
        // Stops frames, voice recognition and tilt input so nothing keeps steering while the
        // screen is hidden. onStart restores the defaults when the screen returns.
        super.onStop();
        isOn = false;
        /**如果正在语音监听，则停止监听*/
        if ((boolean) faruiBtnVoice.getTag()) {
            if (recognizerUtil != null) {
                recognizerUtil.stopRecognize();
                JoystickControlViewRight.setCanTouch(true);
                JoystickControlViewRight.reset();
            }
            faruiBtnVoice.setTag(false);
        }
        /**如果正在重力感应，则停止感应*/
        if (mGSensor != null && mGSensor.isOpen()) {
            mGSensor.onPause();
            JoystickControlViewRight.setCanTouch(true);
            JoystickControlViewRight.reset();
        }
        // Only the flag is cleared here; the video view's VR mode is set back by onStart.
        if (is3Dmode) {
            is3Dmode = false;
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects the command link, releases the sensor and the recognizer, and disconnects
        // the media scanner.
        super.onDestroy();
        CMDSendUtil.disconnect();
        /**释放重力感应*/
        if (mGSensor != null) {
            mGSensor.onDestory();
        }
        /**关闭语音监听*/
        if (recognizerUtil != null) {
            recognizerUtil.exitRecognize();
        }

        isOn = false;
        // Ends the sender loop once its current 50 ms sleep finishes.
        isStopThread = true;
        Log.d("test", "MainActivity  onDestroy");
        System.gc();
        if (mMediaScannerConnection != null) {
            mMediaScannerConnection.disconnect();
        }
    }

    /**
     * 两次点击退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only back presses; other keys return false, so default handling applies. A first
        // press, or one more than 2000 ms after the last hint, shows the hint; a second press
        // within 2000 ms finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                Toast.makeText(MainFPVActivity.this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            } else {
                this.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * 播放不同的声音
     */
    private void playVoice(int progress, Control control) {
        // Trim sounds play only when button sounds are on. Reaching MAX or MIN gives silence, MID
        // plays sound 3, and any other step plays sound 1.
        if (!isRing) {
            return;
        }
        if ((progress == control.MAX || progress == control.MIN)) {
            return;
        }
        if (progress == control.MID) {
            SoundPlayUtils.play(3);
        } else {
            SoundPlayUtils.play(1);
        }
    }

    /**
     * Plays click sound 4, but only when button sounds are enabled.
     */
    private void playVoice() {
        if (!isRing) {
            return;
        }
        SoundPlayUtils.play(4);
    }

    /**
     * isOn is set by the on/off button and cleared in onStart, onStop and onDestroy. isStopSend
     * skips sends without ending the loop. isStopThread ends the loop.
     */
    boolean isOn;
    boolean isStopSend;
    boolean isStopThread;
    /**是否使用360度翻滚重置模式*/
    boolean is360RollResetModeReseting = false;
    int reconnectCount = 0;

    /**
     * The frame layout is: 0x66 header, left-right, front-back, throttle, turn,
     * ControlUtil.CONTROL_FLAG, XOR checksum, 0x99 trailer.
     */
    private void sendCommand() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both arrays are reused on every iteration; only the bytes are passed to
                // sendFlyControllerData.
                int[] cmd = new int[8];
                byte[] bytes = new byte[cmd.length];
                // Runs on its own thread and reads UI-owned fields and views without locking.
                // Polling every 50 ms gives at most about 20 frames per second.
                while (!isStopThread) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    // A skipped cycle still waits the full 50 ms before checking again.
                    if (isStopSend) {
                        continue;
                    }

                    if (isOn && isLoadEnd) {
                        cmd[0] = 0x66;
                        // During a 360 roll the stored pair replaces the stick, so the roll input
                        // is held steady for its 300 ms.
                        if (is360RollResetModeReseting) {
                            cmd[1] = mX360;
                            cmd[2] = mY360;
                        } else {
                            cmd[1] = adjust(getAileValue());
                            cmd[2] = adjust(getElevValue());
                        }
                        // Throttle is the left stick Y on 1..255, with readings up to 2 forced to
                        // 0 so a stick resting near the bottom sends exactly 0.
                        cmd[3] = adjustTHR(JoystickControlViewLeft.getYValue(1, 255));
                        // Turn is the dead-zoned left stick X plus the turn trim offset (progress
                        // + MIN), clamped to 0..255.
                        cmd[4] = adjust(antiShake() + sbLeftDown.getCurrentProgress() + ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN);
                        cmd[5] = ControlUtil.CONTROL_FLAG;
                        // XOR of bytes 1 to 5, masked to one byte. For example, 128 ^ 128 ^ 0 ^
                        // 128 ^ flag reduces to 128 ^ flag.
                        cmd[6] = (cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5]) & 0xFF;
                        cmd[7] = 0x99;
                        for (int i = 0; i < cmd.length; i++) {
                            bytes[i] = (byte) cmd[i];
                        }

                        sendFlyControllerData(bytes);
                        Log.d("test", Arrays.toString(cmd));
                    }
                }
            }
        }).start();
    }

    /**
     * 获取前后方向的值
     */
    private int getElevValue() {
        int result;
        // In path mode with an active touch, the track point's Y is scaled by currentSpeed and
        // mapped onto 0..255. A value of 0 gives round(127.5) = 128; a value of 1 at speed 0.3
        // gives round(165.75) = 166.
        if (isPath && faruiTrackView.isMove()) {
            PointF point = faruiTrackView.getCurrentTouchPoint();
            float y = (point.y * currentSpeed + 1.0f) / 2.0f;
            result = Math.round(255.0f * y);
        } else {
            // Otherwise the stick Y is read on a window centred on 127.5 whose width follows
            // currentSpeed: 89..166 at 0.3, 51..204 at 0.6, 0..255 at 1.0. The front-back trim
            // offset is then added; adjust clamps the sum in sendCommand.
            result = JoystickControlViewRight.getYValue(
                    Math.round(127.5f - currentSpeed * 127.5f),
                    Math.round(currentSpeed * 127.5f + 127.5f))
                    + sbRightUp.getCurrentProgress() + ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN;
        }
        return result;
    }

    /**
     * 油门最小值为0
     */
    private int adjustTHR(int num) {
        // Readings of 0, 1 and 2 all become 0; 3 and above pass unchanged.
        return num <= 2 ? 0 : num;
    }


    /**
     * 获取左右方向的值
     */
    private int getAileValue() {
        int result;
        // Same scheme as getElevValue, using the X axis and the left-right trim bar.
        if (isPath && faruiTrackView.isMove()) {
            PointF point = faruiTrackView.getCurrentTouchPoint();
            float x = (point.x * currentSpeed + 1.0f) / 2.0f;
            result = Math.round(255.0f * x);
        } else {
            result = JoystickControlViewRight.getXValue(
                    Math.round(127.5f - currentSpeed * 127.5f),
                    Math.round(currentSpeed * 127.5f + 127.5f))
                    + sbRightDown.getCurrentProgress() + ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN;
        }
        return result;
    }

    /**
     * 最大值不能超255，最小值为0x00
     */
    private int adjust(int num) {
        // Keeps a frame value within one unsigned byte: 300 gives 255, -5 gives 0, 100 stays 100.
        if (num > 255) {
            num = 255;
        }
        if (num < 0) {
            num = 0x00;
        }
        return num;
    }

    /**
     * 抗抖动，使用抗抖动调整命令值
     */
    private int antiShake() {
        /**抖动比例*/
        double shakePercent = 0.2;
        /**扩展后的最大值*/
        int max = (int) (255 / (1 - shakePercent));
        /**保证为奇数*/
        if (max % 2 != 1) {
            // (int)(255 / 0.8) is 318, which is even, so max becomes 319.
            max++;
        }

        // middle = 319 / 2 + 1 = 160 and floatValue = (319 - 255) / 2 = 32, so the dead band is
        // 128..192.
        int middle = max / 2 + 1;
        /**抖动块范围*/
        int floatValue = (max - 255) / 2;
        /**得到x轴值*/
        int num = JoystickControlViewLeft.getXValue(0, max);
        // Readings inside the band become 128. Above it, 64 is subtracted, so 193..319 maps to
        // 129..255. Below it, 0..127 passes unchanged, which gives a continuous 0..255 output with
        // a widened centre.
        if (num >= middle - floatValue && num <= middle + floatValue) {
            num = 128;
        } else if (num > middle + floatValue) {
            num -= (floatValue * 2);
        }
        return num;
    }

    /**
     * One-shot scan through the static API; the completion callback only logs the path.
     */
    private void scanFile(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("TAG", "Finished scanning " + path);
            }
        });
    }

    /**
     * Uses the long-lived connection opened in onCreate with a fixed MIME type: video/mp4 when
     * isVideo is set, image/jpg otherwise.
     */
    private void scanFile(String filePath, boolean isVideo) {
        if (mMediaScannerConnection != null) {
            if (isVideo) {
                mMediaScannerConnection.scanFile(filePath, "video/mp4");
            } else {
                mMediaScannerConnection.scanFile(filePath, "image/jpg");
            }
        }
    }

    /**
     * One instance per minus or plus view. touch is written on the UI thread and polled by the
     * stepping thread started on each press.
     */
    class OnTouchClickListener implements View.OnTouchListener {

        private boolean touch = false;
        private SeekBarControlView csbh;

        public OnTouchClickListener(SeekBarControlView csbh) {
            this.csbh = csbh;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every event, so the view keeps receiving the gesture until
            // UP or CANCEL arrives.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch = true;
                    onAutoTouch(v);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touch = false;
                    break;
            }
            return true;
        }

        /**
         * 长按后自动加减
         * @param v
         */
        public void onAutoTouch(final View v) {
            // Each press starts a new thread that steps every 100 ms while touch stays true. The
            // step is posted after the sleep without checking touch again, so even a brief tap
            // produces one step.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if (!touch) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Posting to the view makes the bar change and the sound play on the UI
                        // thread rather than on this worker.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                click(v);
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Steps by one within 0..getMax. At a limit the progress stays where it is, but the sound
         * and the save still run.
         */
        private void click(View v) {
            int cp = csbh.getCurrentProgress();
            // Tag 1 (minus view) decrements and tag 2 (plus view) increments, as set in
            // bindCsbhEvent.
            switch ((int) v.getTag()) {
                case 1:
                    if (cp > 0) {
                        csbh.setCurrentProgress(cp - 1);
                    }
                    break;
                case 2:
                    if (cp < csbh.getMax()) {
                        csbh.setCurrentProgress(cp + 1);
                    }
                    break;
            }

            int progress;

            // The bar is matched by reference; anything other than the two right bars is treated
            // as the turn bar. Adding MIN gives the absolute trim for the sound, while the
            // relative progress is what gets saved when auto-save is on.
            if (csbh == sbRightDown) {
                progress = sbRightDown.getCurrentProgress() + ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN;
                playVoice(progress, ControlUtil.FINE_TUNING_LEFT_RIGHT);
                System.out.println("左右方向微调:" + progress);
                if (isAutoSave) {
                    SaveData.setCsbhLR(sbRightDown.getCurrentProgress());
                }
            } else if (csbh == sbRightUp) {
                progress = sbRightUp.getCurrentProgress() + ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN;
                playVoice(progress, ControlUtil.FINE_TUNING_BEFORE_AFTER);
                System.out.println("前后方向微调:" + progress);
                if (isAutoSave) {
                    SaveData.setCsbhUD(sbRightUp.getCurrentProgress());
                }
            } else {
                progress = sbLeftDown.getCurrentProgress() + ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN;
                playVoice(progress, ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN);
                System.out.println("转向微调:" + progress);
                if (isAutoSave) {
                    SaveData.setCsbhSP(sbLeftDown.getCurrentProgress());
                }
            }
        }

    }
}
