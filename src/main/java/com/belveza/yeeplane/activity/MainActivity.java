/*
 * Runs the drone control screen on top of the live video preview. Touch joysticks, trim bars,
 * phone tilt, a drawn track and voice commands all feed one set of fields. A background thread
 * reads those fields every 50 ms and sends an 8-value control packet. Toggle buttons keep their
 * on/off state in their view tags, which onStart resets and onClick flips, and the modes return
 * home, 360 roll, path, voice and gravity refuse or switch off one another. Callbacks from the
 * parent playback activity report loading, photo and recording results and update the overlay, and
 * sending runs only while power is on and loading has ended.
 */
package com.belveza.yeeplane.activity;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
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
import com.rtspclient.RTDeviceCmd;
import com.runtop.other.SystemUtils;
import com.runtop.ui.RtLivePlayActivity;

/**
 * Button state lives in view tags: Boolean tags for on/off toggles and an Integer tag from 1 to 3
 * for the speed button. onStart writes the tag of each toggle button that onClick, the joystick
 * listeners and onStop cast, so those casts rely on onStart having run first; a null tag would
 * fail on unboxing.
 */
public class MainActivity extends RtLivePlayActivity {
    ImageView faruiBtnExit;
    ImageView faruiBtnOff;
    ImageView faruiBtnTakePic;
    ImageView faruiBtnVideo;
    ImageView faruiBtnFolder;
    ImageView faruiBtn3d;
    ImageView faruiBtnPath;
    ImageView faruiBtnNohead;
    ImageView faruiBtnFix;
    ImageView faruiBtnFlip;
    ImageView faruiBtnVoice;
    ImageView faruiBtnUp;
    ImageView faruiBtnStop;
    ImageView faruiBtnDown;
    ImageView faruiBtnSpeed;
    ImageView faruiBtnHeight;
    ImageView faruiBtnGravity;
    ImageView faruiBtnFlyback;
    ImageView faruiBtnLight;
    ImageView faruiBtnMore;
    ImageView faruiBtnRotate;


    ImageView faruiBtnBackground;
    RelativeLayout layoutContent;
    RelativeLayout layoutContentControl;
    LinearLayout layoutContentBottom;
    RelativeLayout layoutContent3d;
    ImageView faruiBtnTakePic2;
    ImageView faruiBtnVideo2;
    ImageView faruiBtnFolder2;
    ImageView faruiBtn3d2;
    ImageView faruiBtnTakePic3;
    ImageView faruiBtnVideo3;
    ImageView faruiBtnFolder3;
    ImageView faruiBtn3d3;
    ImageView faruiBtnBackground2;
    ImageView faruiBtnBackground3;
    ProgressBar faruiProgressbar;
    TextView faruiRecognizeText;
    Chronometer faruiTvRecTime;
    Chronometer faruiTvRecTime2;
    Chronometer faruiTvRecTime3;
    TrackView faruiTrackView;
    LinearLayout layoutContentTop;
    JoystickControlView JoystickControlViewLeft;
    JoystickControlView JoystickControlViewRight;
    SeekBarControlView sbLeftDown;
    SeekBarControlView sbRightDown;
    SeekBarControlView sbRightUp;
    LinearLayout layoutContentJoyLeft;
    LinearLayout layoutContentSeekbarRight;
    LinearLayout layoutContentJoyRight;
    LinearLayout layoutContentSeekbarRightUp;
    LinearLayout layoutContentSecond;
    //画面是否在访问
    boolean isOn;
    /**
     * Mirrors the path button's tag. getAileValue and getElevValue read it on the sending thread
     * to choose the track point over the right joystick.
     */
    private boolean isPath;

    /**
     * Scales the right stick's output range around 127.5. It is 0.3, 0.6 or 1.0 from the speed
     * button, and is forced to 1.0 while 360 roll is armed. At 0.3 the stick spans 89 to 166; at
     * 1.0 it spans the full 0 to 255.
     */
    private float currentSpeed = 0.3f;
    /**
     * Coordinates sent in place of the right stick while is360RollResetModeReseting is set. 128 is
     * the centred value they return to after the roll burst.
     */
    private int mX360 = 128;
    private int mY360 = 128;


    boolean isStopSend; //停止命令，不再发送
    /**
     * Set in onDestroy. The sending loop checks it at the top of each pass and leaves its loop.
     */
    boolean isStopThread; //结束线程提交任务
    LinearLayout layoutContentCentent;
    LinearLayout layoutContent3dBg;
    private RecognizerUtil recognizerUtil;
    /**
     * These three preferences are read once in onCreate. isAutoSave decides whether trim steps are
     * written back to SaveData, isRightHand swaps the stick layout, and isRing gates each sound
     * this screen plays.
     */
    private boolean isAutoSave;
    private boolean isRightHand;
    private boolean isRing;

    /**
     * isLoadEnd is false until callBack_loadEnd and is cleared again by callBack_loading; it gates
     * sending and decides whether the 3D view hides its background. isFirstLoad is set true in
     * onStart, so only the first loading callback after each start shows the placeholder
     * background.
     */
    boolean isLoadEnd = false;
    boolean isFirstLoad = true;
    /**
     * True during the 300 ms roll burst started by resetDefaultSpeed, while the sender uses mX360
     * and mY360 instead of the stick.
     */
    boolean is360RollResetModeReseting = false;
    /**
     * Shared by onCreate and the sending thread. A connect attempt happens when it is a multiple
     * of 200: count 0 gives an immediate attempt, then every 200th pass while disconnected.
     */
    int reconnectCount = 0;
    /**
     * Counts "recording on" reports from callBack_isSDCardRecord since onStart. An "off" report
     * while it is 0 is ignored.
     */
    int firstCount = 0;


    /**
     * Looks up the overlay views through the activity and routes the buttons' clicks to onClick.
     * It must run after the inflated layout is attached in onCreate, or findViewById finds
     * nothing. The background images, layouts, timers and stick views get no click listener.
     */
    private void setViewId() {
        faruiTvRecTime = findViewById(R.id.farui_tv_recTime);
        faruiTvRecTime2 = findViewById(R.id.farui_tv_recTime2);
        faruiTvRecTime3 = findViewById(R.id.farui_tv_recTime3);

        faruiProgressbar = findViewById(R.id.farui_progressbar);
        faruiRecognizeText = findViewById(R.id.farui_recognizeText);
        faruiBtnTakePic2 = findViewById(R.id.farui_btn_takePic2);
        faruiBtnTakePic2.setOnClickListener(this);
        faruiBtnVideo2 =  findViewById(R.id.farui_btn_video2);
        faruiBtnVideo2.setOnClickListener(this);
        faruiBtnFolder2 =  findViewById(R.id.farui_btn_folder2);
        faruiBtnFolder2.setOnClickListener(this);
        faruiBtn3d2 =  findViewById(R.id.farui_btn_3d2);
        faruiBtn3d2.setOnClickListener(this);
        faruiBtnTakePic3 =  findViewById(R.id.farui_btn_takePic3);
        faruiBtnTakePic3.setOnClickListener(this);
        faruiBtnVideo3 =  findViewById(R.id.farui_btn_video3);
        faruiBtnVideo3.setOnClickListener(this);
        faruiBtnFolder3 =  findViewById(R.id.farui_btn_folder3);
        faruiBtnFolder3.setOnClickListener(this);
        faruiBtn3d3 =  findViewById(R.id.farui_btn_3d3);
        faruiBtn3d3.setOnClickListener(this);
        faruiBtnBackground2 =  findViewById(R.id.farui_btn_background2);
        faruiBtnBackground3 =  findViewById(R.id.farui_btn_background3);
        faruiBtnBackground = findViewById(R.id.farui_btn_background);
        layoutContent3d = findViewById(R.id.layout_content3d);
        layoutContentControl = findViewById(R.id.layout_content_control);
        layoutContentBottom = findViewById(R.id.layout_content_bottom);
        layoutContent = findViewById(R.id.layout_content);
        faruiTrackView = findViewById(R.id.farui_trackView);
        JoystickControlViewLeft = findViewById(R.id.JoystickControlViewLeft);
        JoystickControlViewRight = findViewById(R.id.JoystickControlViewRight);
        sbLeftDown = findViewById(R.id.sb_left_down);
        sbRightDown = findViewById(R.id.sb_right_down);
        sbRightUp = findViewById(R.id.sb_right_up);
        layoutContentJoyLeft = findViewById(R.id.layout_content_joy_left);
        layoutContentSeekbarRight = findViewById(R.id.layout_content_seekbar_right);
        layoutContentJoyRight = findViewById(R.id.layout_content_joy_right);
        layoutContentSeekbarRightUp = findViewById(R.id.layout_content_seekbar_right_up);
        layoutContentSecond = findViewById(R.id.layout_content_second);
        layoutContentCentent = findViewById(R.id.layout_content_centent);
        layoutContent3dBg = findViewById(R.id.layout_content3d_bg);
        layoutContentTop = findViewById(R.id.layout_content_top);

        faruiBtnExit = findViewById(R.id.farui_btn_exit);
        faruiBtnExit.setOnClickListener(this);
        faruiBtnTakePic = findViewById(R.id.farui_btn_takePic);
        faruiBtnTakePic.setOnClickListener(this);
        faruiBtnVideo = findViewById(R.id.farui_btn_video);
        faruiBtnVideo.setOnClickListener(this);
        faruiBtnFolder = findViewById(R.id.farui_btn_folder);
        faruiBtnFolder.setOnClickListener(this);
        faruiBtnHeight = findViewById(R.id.farui_btn_height);
        faruiBtnHeight.setOnClickListener(this);
        faruiBtnSpeed = findViewById(R.id.farui_btn_speed);
        faruiBtnSpeed.setOnClickListener(this);
        faruiBtnGravity = findViewById(R.id.farui_btn_gravity);
        faruiBtnGravity.setOnClickListener(this);
        faruiBtnOff = findViewById(R.id.farui_btn_off);
        faruiBtnOff.setOnClickListener(this);
        faruiBtnMore = findViewById(R.id.farui_btn_more);
        faruiBtnMore.setOnClickListener(this);
        faruiBtnLight = findViewById(R.id.farui_btn_light);
        faruiBtnLight.setOnClickListener(this);
        faruiBtn3d = findViewById(R.id.farui_btn_3d);
        faruiBtn3d.setOnClickListener(this);
        faruiBtnPath = findViewById(R.id.farui_btn_path);
        faruiBtnPath.setOnClickListener(this);
        faruiBtnFix = findViewById(R.id.farui_btn_fix);
        faruiBtnFix.setOnClickListener(this);
        faruiBtnNohead = findViewById(R.id.farui_btn_nohead);
        faruiBtnNohead.setOnClickListener(this);
        faruiBtnFlyback = findViewById(R.id.farui_btn_flyback);
        faruiBtnFlyback.setOnClickListener(this);
        faruiBtnFlip = findViewById(R.id.farui_btn_flip);
        faruiBtnFlip.setOnClickListener(this);
        faruiBtnVoice = findViewById(R.id.farui_btn_voice);
        faruiBtnVoice.setOnClickListener(this);
        faruiBtnUp = findViewById(R.id.farui_btn_up);
        faruiBtnUp.setOnClickListener(this);
        faruiBtnStop = findViewById(R.id.farui_btn_stop);
        faruiBtnStop.setOnClickListener(this);
        faruiBtnDown = findViewById(R.id.farui_btn_down);
        faruiBtnDown.setOnClickListener(this);
        faruiBtnRotate = findViewById(R.id.farui_btn_rotate);
        faruiBtnRotate.setOnClickListener(this);

    }

    //重力感应：把手机倾斜映射到右摇杆位置
    private GSensor mGSensor = new GSensor() {
        // Maps a tilt reading to a point on the right stick. The sensor's x value drives the
        // stick's vertical axis and its y value the horizontal axis, and readings from 118 to 138
        // count as level and snap to the centre 127.5.
        @Override
        public void onOrientation(int xVal, int yVal) {

            float y = xVal;
            float x = yVal;
            if (xVal <= 138 && xVal >= 118) {
                y = 127.5f;
            }
            if (yVal <= 138 && yVal >= 118) {
                x = 127.5f;
            }

            // Example with a 300 px square stick: yVal 200 gives x = 200 * 300 / 255 ≈ 235. xVal
            // 128 gives y = 127.5, so y = 300 - 150 = 150. xVal 255 gives y = 0, the top edge,
            // because the vertical value is inverted for screen coordinates.
            x = x * JoystickControlViewRight.getWidth() / 255f;
            y = JoystickControlViewRight.getHeight() - JoystickControlViewRight.getHeight() * y / 255f;
            JoystickControlViewRight.move(x, y);
        }

        @Override
        public void onAcceleration(float x, float y, float z) {

        }
    };


    /**
     * Builds the overlay, reads preferences, wires the stick, voice and trim listeners, and starts
     * the sending thread. The thread is started once here and ends only when onDestroy sets
     * isStopThread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Inflated without a parent and added to the inherited rtLayoutPreView below, so the
        // controls sit inside the preview container.
        View contentView = getLayoutInflater().inflate(R.layout.activity_main, null);
        hideUI();
        // Runs once at creation with reconnectCount 0, so it makes one connect attempt and leaves
        // the count at 1. Later attempts come from the sending loop.
        if (!CMDSendUtil.isConnected()) {//如果未连接成功  则每过200次循环重新连接一次
            if (reconnectCount % 200 == 0) {
                boolean isOK = CMDSendUtil.connect();
                System.out.println("重连:" + isOK);
            } else if (reconnectCount % 10000 == 0) {
                System.gc();
            }
            reconnectCount++;
        }
        rtLayoutPreView.addView(contentView);
        // Must follow addView, because the lookups go through the activity's window.
        setViewId();

        isAutoSave = SaveData.getAutoSave();
        isRightHand = SaveData.getRightHand();

        isRing = SaveData.getRing();



        Const.setCustomerID("0x48545F014600");
        Const.setFileFolder("SKYVIEW CAM", "Video", "Photo");


        // 方向控制
        JoystickControlViewLeft.setDirection(false);
        // Any movement of the left stick cancels return home, clearing both the button state and
        // the command flag.
        JoystickControlViewLeft.setOnMoveChangeListener(new JoystickControlView.OnMoveChangeListener() {
            @Override
            public void onMoveChange(float x, float y) {
                if ((boolean) (faruiBtnFlyback.getTag())) {
                    faruiBtnFlyback.setSelected(false);
                    faruiBtnFlyback.setTag(false);
                    ControlUtil.setFlyBack(false);
                }
            }
        });
        // Reads both axes on 0 to 255 against thresholds of 191.25 and 63.75. If either axis
        // passes one while 360 roll is armed, each axis is snapped with maxFilter and a 300 ms
        // roll burst starts. Example: x 220 and y 140 become x 255 and y 140, so the burst pushes
        // fully to one side. Return home is cancelled only by the vertical axis leaving the 63.75
        // to 191.25 band.
        JoystickControlViewRight.setOnMoveChangeListener(new JoystickControlView.OnMoveChangeListener() {
            @Override
            public void onMoveChange(float x, float y) {
                int xValue = JoystickControlViewRight.getXValue(0, 255);
                int yValue = JoystickControlViewRight.getYValue(0, 255);
                final double maxMove50 = (255 * 0.75);
                final double minMove50 = (255 * 0.25);
                if (xValue >= maxMove50 || yValue >= maxMove50 || xValue <= minMove50 || yValue <= minMove50) {//右摇杆移动超过25%
                    if ((boolean) (faruiBtnFlip.getTag())) {//是否开启 360翻滚
                        xValue = maxFilter(xValue);
                        yValue = maxFilter(yValue);

                        resetDefaultSpeed(xValue, yValue);

                        ControlUtil.setFly360Roll(true);
                    }
                }
                if (((boolean) faruiBtnFlyback.getTag())) {  // 是否开启一键返航
                    if (yValue >= maxMove50 || yValue <= minMove50) {
                        faruiBtnFlyback.setSelected(false);
                        faruiBtnFlyback.setTag(false);
                        ControlUtil.setFlyBack(false);
                    }
                }
            }
        });


        faruiTrackView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    faruiTrackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    faruiTrackView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                faruiTrackView.setSpeedLevel(1);
            }
        });

        // Voice results move the right stick as a finger would, and the sending loop then picks up
        // the stick position.
        recognizerUtil = new RecognizerUtil((getApplicationContext()));
        recognizerUtil.setCommandListener(new CommandListener() {
            @Override
            public void onMessage(String message) {
            }

            // Centres the stick, then pushes it one sixth of its width from an edge. ord 0 goes to
            // the left, 1 to the right, 2 to the top keeping the current x, and 3 to a y of width
            // minus the offset; other values leave it centred. Example: width 300 gives offSet 50,
            // so ord 1 moves to x 250 at centre height. A reset follows after 3000 ms.
            @Override
            public void flyTo(int ord, String result) {
                JoystickControlViewRight.move(JoystickControlViewRight.getCenterX(), JoystickControlViewRight.getCenterY());

                int offSet = JoystickControlViewRight.getWidth() / 6;
                switch (ord) {
                    case 0:
                        JoystickControlViewRight.move(offSet, JoystickControlViewRight.getCenterY());
                        break;
                    case 1:
                        JoystickControlViewRight.move(JoystickControlViewRight.getWidth() - offSet, JoystickControlViewRight.getCenterY());
                        break;
                    case 2:
                        JoystickControlViewRight.move(JoystickControlViewRight.getPositionX(), offSet);
                        break;
                    case 3:
                        JoystickControlViewRight.move(JoystickControlViewRight.getPositionX(), JoystickControlViewRight.getWidth() - offSet);
                        break;
                }
                //延迟回到中心
                JoystickControlViewRight.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JoystickControlViewRight.reset();
                    }
                }, 3000);

            }

            // Goes through onClick via performClick, so it sends the climb and cancels return home
            // just as a tap does. It then highlights the button for 3000 ms. The delayed task also
            // recentres the right stick.
            @Override
            public void flyUp(String result) {
                Log.d("test", "----------flyUp----------");
                faruiBtnUp.performClick();
                faruiBtnUp.setSelected(true);
                faruiBtnUp.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JoystickControlViewRight.reset();
                        faruiBtnUp.setSelected(false);
                    }
                }, 3000);
            }

            // Mirror of flyUp for the descend button, with the same 3000 ms highlight and stick
            // reset.
            @Override
            public void flyDown(String result) {
                Log.d("test", "----------flyDown----------");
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
        //设置前后左右微调seekbar的位置
        sbRightUp.post(new Runnable() {
            // Posted to the view's queue so the sizes are read after the view is laid out. After
            // the -90° rotation the bar is placed at about 83.5% of the screen width, or mirrored
            // to about 16.5% in right-hand mode, which also swaps the two stick containers.
            // Example: screen 1920 px and bar height 100. Normal x is (int)((1920 - 50) * 0.835) =
            // 1561. Right-hand gives (int)(1870 * 0.165 + 50) = 358, and crosswidth is the bar
            // width minus 358.
            @Override
            public void run() {
                layoutContentSeekbarRightUp.setRotation(-90);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int w = metrics.widthPixels;
                if (isRightHand) {

                    int crosswidth = layoutContentSeekbarRightUp.getWidth() - (int) (((w - (layoutContentSeekbarRightUp.getHeight() / 2)) * 0.165f) + (layoutContentSeekbarRightUp.getHeight() / 2));
                    layoutContentSeekbarRightUp.setX(-crosswidth);
                    //遥控也同时换位
                    float tempX = layoutContentJoyLeft.getX();
                    layoutContentJoyLeft.setX(layoutContentJoyRight.getX());
                    layoutContentJoyRight.setX(tempX);
                } else {
                    layoutContentSeekbarRightUp.setX((int) (((w - (layoutContentSeekbarRightUp.getHeight() / 2)) * 0.835)));
                }

            }
        });

        //设置seekbar的最大值
        sbRightDown.setMax(ControlUtil.FINE_TUNING_LEFT_RIGHT.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN);
        // Each bar's progress is an offset from MIN, so progress 0 to MAX - MIN stands for trim
        // MIN to MAX. click and the sending loop add MIN back.
        sbRightUp.setMax(ControlUtil.FINE_TUNING_BEFORE_AFTER.MAX - ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN);
        sbLeftDown.setMax(ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN);

        //把保存的微调数据赋值给seekbar
        sbRightDown.setCurrentProgress(SaveData.getCsbhLR());
        // Saved values are raw progress offsets, because click stores getCurrentProgress without
        // MIN, so they load back directly.
        sbRightUp.setCurrentProgress(SaveData.getCsbhUD());
        sbLeftDown.setCurrentProgress(SaveData.getCsbhSP());

        bindCsbhEvent(sbRightDown);
        bindCsbhEvent(sbRightUp);
        bindCsbhEvent(sbLeftDown);

        //初始化声音播放工具类
        SoundPlayUtils.init(getApplication());
        // The sensor is set up here. The gravity button switches it with onResume and onPause, and
        // onDestroy releases it.
        mGSensor.initSensor(this);
        //开启发送数据线程
        sendCommand();

        Log.d("test", this.toString() + "     task id = " + this.getTaskId());
    }


    /**
     * Resets the toggle buttons each time the screen becomes visible. Power goes off, so nothing
     * is sent, and speed returns to level 1. The light is switched on and its command sent. Roll,
     * height, no-head, path, return home, voice, 3D and the record buttons are cleared, and
     * firstCount restarts at 0.
     */
    @Override
    protected void onStart() {


        isFirstLoad = true;
        super.onStart();
        //设置按钮选择状态

        //默认左右视线
        layoutContent.setVisibility(View.VISIBLE);
        layoutContent3d.setVisibility(View.INVISIBLE);

        JoystickControlViewLeft.setDefaultPosition(2);
        layoutContentBottom.setVisibility(View.GONE);
        faruiBtnVoice.setVisibility(View.INVISIBLE);

        faruiBtnFlip.setVisibility(View.INVISIBLE);
        layoutContentControl.setVisibility(View.INVISIBLE);

        faruiTvRecTime.setVisibility(View.GONE);
        layoutContentSecond.setVisibility(View.INVISIBLE);

        //复位重力感应
        faruiBtnGravity.setTag(false);
        faruiBtnGravity.setSelected(false);

        //复位开关
        faruiBtnOff.setTag(false);
        faruiBtnOff.setImageResource(R.mipmap.btn_off);
        isOn = false;

        //复位速度
        faruiBtnSpeed.setTag(1);
        faruiBtnSpeed.setImageResource(R.mipmap.btn_three);
        currentSpeed = 0.3f;

        //复位360翻滚
        faruiBtnFlip.setTag(false);
        faruiBtnFlip.setSelected(false);

        //复位定高
        faruiBtnHeight.setTag(false);
        faruiBtnHeight.setSelected(false);

        //复位无头
        faruiBtnNohead.setTag(false);
        faruiBtnNohead.setSelected(false);
        ControlUtil.setFlyNoHead(false);

        //复位路径
        faruiBtnPath.setTag(false);
        faruiBtnPath.setSelected(false);
        isPath = false;

        layoutContentJoyRight.setVisibility(View.VISIBLE);
        layoutContentSeekbarRightUp.setVisibility(View.VISIBLE);
        faruiTrackView.setVisibility(View.INVISIBLE);
        faruiTrackView.reset();

        //复位更多
        faruiBtnMore.setTag(false);
        faruiBtnMore.setSelected(false);

        //复位灯
        faruiBtnLight.setTag(true);
        ControlUtil.setLight(true);
        faruiBtnLight.setSelected(true);

        //复位返航
        faruiBtnFlyback.setTag(false);
        faruiBtnFlyback.setSelected(false);
        ControlUtil.setFlyBack(false);

        //复位语音
        faruiBtnVoice.setTag(false);
        faruiBtnVoice.setSelected(false);

        //复位3d
        faruiBtn3d.setTag(false);
        faruiBtn3d.setSelected(false);

        //复位录制按钮
        faruiBtnVideo.setTag(false);
        faruiBtnVideo.setSelected(false);
        faruiBtnVideo2.setSelected(false);
        faruiBtnVideo3.setSelected(false);

        firstCount = 0;

    }


    /**
     * Takes the children at positions 0 and 2 of the bar's parent as the decrease and increase
     * arrows. It tags them 1 and 2 for click and gives each its own repeat listener bound to the
     * same bar. The layout must put the arrows at those positions.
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

    /**
     * Repeats a trim step while an arrow is held. ACTION_DOWN starts a worker thread, and
     * ACTION_UP or ACTION_CANCEL stops it by clearing touch. Returning true for every event keeps
     * the rest of the gesture, including the release, coming to this listener.
     */
    class OnTouchClickListener implements View.OnTouchListener {
        private boolean touch = false;
        private SeekBarControlView csbh;

        public OnTouchClickListener(SeekBarControlView csbh) {
            this.csbh = csbh;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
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
         * Posts one step to the UI thread every 100 ms while touch holds. The first step lands
         * about 100 ms after the press, and a one-second hold gives about ten. Once the loop has
         * started, a release during the sleep still lets one last step through.
         */
        public void onAutoTouch(final View v) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (touch) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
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
         * Moves the bar one step within 0 to getMax. It then adds that axis's MIN to get the trim
         * value, plays the step sound and, with auto-save on, stores the raw progress. Any bar
         * other than sbRightDown and sbRightUp is treated as the turn trim. Example: at progress 0
         * a decrease changes nothing, the value stays at MIN, and playVoice stays silent because
         * MIN is excluded.
         */
        private void click(View v) {
            int cp = csbh.getCurrentProgress();
            switch ((int) (v.getTag())) {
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
            if (csbh == sbRightDown) {
                int progress = sbRightDown.getCurrentProgress() + ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN;
                playVoice(progress, ControlUtil.FINE_TUNING_LEFT_RIGHT);
                System.out.println("左右方向微调:" + progress);
                if (isAutoSave) {
                    SaveData.setCsbhLR(sbRightDown.getCurrentProgress());
                }
            } else if (csbh == sbRightUp) {
                int progress = sbRightUp.getCurrentProgress() + ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN;
                playVoice(progress, ControlUtil.FINE_TUNING_BEFORE_AFTER);
                System.out.println("前后方向微调:" + progress);
                if (isAutoSave) {
                    SaveData.setCsbhUD(sbRightUp.getCurrentProgress());
                }
            } else {
                int progress = sbLeftDown.getCurrentProgress() + ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN;
                playVoice(progress, ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN);
                System.out.println("转向微调:" + progress);
                if (isAutoSave) {
                    SaveData.setCsbhSP(sbLeftDown.getCurrentProgress());
                }
            }
        }
    }

    /**
     * Runs the parent's click handling first, then handles this screen's buttons by id. Most
     * toggles read their tag, flip it, mirror it into the selected state and send the matching
     * ControlUtil flag. Several modes refuse to start, or switch others off, depending on what is
     * already active.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {

            case R.id.farui_btn_height://定高按钮
                playVoice();
                // Height hold lets the left stick spring back through setCanReset. Only while
                // power is on does it also show the bottom panel and the voice button. With power
                // off, the panel waits for the power toggle, which checks this tag.
                boolean isHeight = (boolean) (faruiBtnHeight.getTag());
                if (!isHeight) {
                    isHeight = true;
                } else {
                    isHeight = false;
                }
                faruiBtnHeight.setTag(isHeight);
                faruiBtnHeight.setSelected(isHeight);

                JoystickControlViewLeft.setCanReset(isHeight); //处理定高

                if ((boolean) faruiBtnOff.getTag()) {//如果现在是開 显示定高下面的功能
                    if (isHeight) {
                        layoutContentBottom.setVisibility(View.VISIBLE);
                        faruiBtnVoice.setVisibility(View.VISIBLE);
                    } else {
                        layoutContentBottom.setVisibility(View.GONE);
                        faruiBtnVoice.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case R.id.farui_btn_speed://速度按钮
                // The tag cycles 1 → 2 → 3 → 1. Each level sets currentSpeed, which widens or
                // narrows the right stick's range in getAileValue and getElevValue.
                int progress = (int) (faruiBtnSpeed.getTag()); //1为初速  2为中等速度  3为高速
                progress++;
                if (progress >= 4) {
                    progress = 1;
                }
                faruiBtnSpeed.setTag(progress);
                playVoice();
                switch (progress) {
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

            case R.id.farui_btn_gravity://重力感应按钮  这个按钮比较特殊
                playVoice();
                // Gravity state comes from mGSensor.isOpen, not from the tag. Turning it on
                // switches off path mode or, if path is off, voice, then locks the right stick so
                // touch no longer moves it. Turning it off unlocks and recentres the stick.
                if (!mGSensor.isOpen()) {//如果当前关闭  则开启
                    if ((boolean) (faruiBtnPath.getTag())) {//当前是否开启路径按钮
                        faruiBtnPath.setSelected(false);
                        faruiBtnPath.setTag(false);
                        isPath = false;

                        layoutContentJoyRight.setVisibility(View.VISIBLE);
                        layoutContentSeekbarRightUp.setVisibility(View.VISIBLE);
                        faruiTrackView.setVisibility(View.INVISIBLE);
                        faruiTrackView.reset();
                    } else if ((boolean) (faruiBtnVoice.getTag())) {//是否开启语音按钮
                        faruiBtnVoice.setSelected(false);
                        faruiBtnVoice.setTag(false);
                        JoystickControlViewRight.setCanTouch(true);
                        JoystickControlViewRight.reset();
                        recognizerUtil.stopRecognize(); //停止语音监听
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

            case R.id.farui_btn_off://开关按钮

                playVoice();
                // Power on shows the control panel and roll button and sets isOn, which lets the
                // sending loop transmit. The bottom panel and voice button also appear if height
                // hold is on. Power off hides them and stops transmission. The tag is flipped at
                // the end, after both branches have read the old value.
                boolean statue = (boolean) faruiBtnOff.getTag();
                if (statue) {//当前为开  则关闭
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
                    boolean ishight = (boolean) faruiBtnHeight.getTag();

                    if (ishight) {
                        faruiBtnVoice.setVisibility(View.VISIBLE);
                        layoutContentBottom.setVisibility(View.VISIBLE);
                    }

                }
                faruiBtnOff.setTag(!statue);
                break;

            case R.id.farui_btn_more://更多按钮
                playVoice();
                boolean statueMore = (boolean) faruiBtnMore.getTag();
                if (statueMore) {
                    layoutContentSecond.setVisibility(View.INVISIBLE);
                } else {
                    layoutContentSecond.setVisibility(View.VISIBLE);
                }
                faruiBtnMore.setTag(!statueMore);
                faruiBtnMore.setSelected(!statueMore);
                break;

            case R.id.farui_btn_light://灯按钮
                playVoice();
                // The light command is sent on each toggle; onStart switches it on.
                boolean statueLight = (boolean) (faruiBtnLight.getTag());
                if (!statueLight) {
                    statueLight = true;
                } else {
                    statueLight = false;
                }
                faruiBtnLight.setTag(statueLight);
                faruiBtnLight.setSelected(statueLight);
                ControlUtil.setLight(statueLight);//发送 开的状态   关的状态

                break;

            case R.id.farui_btn_flyback://一键返航
                // Return home toggles only when all of these hold: connected, 360 roll off, path
                // off, voice off, and the left stick's throttle above 40 on a 0 to 100 scale.
                // Otherwise the tap is ignored without the click sound; throttle at 35, for
                // example, ends the case with no change. The left stick, the right stick's
                // vertical axis, up, down and stop all cancel it.
                if (!RTDeviceCmd.checkConnectState()) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    if (!(boolean) faruiBtnFlip.getTag()) { //判断360度翻滚没开启
                        if (!isPath) { //判断路径没开启
                            if (!(boolean) faruiBtnVoice.getTag()) { //判断语音没开启
                                if (JoystickControlViewLeft.getYValue(0, 100) > 40) { //判断左遥杆的油门大于40%
                                    playVoice();
                                    boolean statueFlyBack = (boolean) faruiBtnFlyback.getTag();
                                    if (!statueFlyBack) {
                                        statueFlyBack = true;
                                    } else {
                                        statueFlyBack = false;
                                    }
                                    faruiBtnFlyback.setTag(statueFlyBack);
                                    faruiBtnFlyback.setSelected(statueFlyBack);

                                    ControlUtil.setFlyBack(statueFlyBack);
                                }
                            }
                        }
                    } break;
                }

            case R.id.farui_btn_path://路径飞行
                // Path mode needs return home and 360 roll both off, and the local isPath shadows
                // the field until it is copied back. Turning it on releases gravity or, if gravity
                // is off, voice. It hides the right stick and the forward/back trim and shows the
                // track view, whose touch point replaces the stick in getAileValue and
                // getElevValue. Turning it off restores them and clears the track.
                if (!(boolean) faruiBtnFlyback.getTag()) {
                    if (!(boolean) faruiBtnFlip.getTag()) {
                        playVoice();
                        boolean isPath = (boolean) faruiBtnPath.getTag();
                        if (!isPath) {
                            isPath = true;
                        } else {
                            isPath = false;
                        }
                        faruiBtnPath.setTag(isPath);
                        faruiBtnPath.setSelected(isPath);
                        this.isPath = isPath;
                        if (isPath) {
                            if (mGSensor.isOpen()) {//判断重力感应有没有开启
                                JoystickControlViewRight.setCanTouch(true);
                                JoystickControlViewLeft.setCanTouch(true);
                                JoystickControlViewRight.reset();
                                mGSensor.onPause();

                                faruiBtnGravity.setSelected(false);
                            } else if ((boolean) faruiBtnVoice.getTag()) { //判断语音有没有开启
                                faruiBtnVoice.setSelected(false);
                                faruiBtnVoice.setTag(false);
                                JoystickControlViewRight.setCanTouch(true);
                                JoystickControlViewRight.reset();
                                recognizerUtil.stopRecognize(); //停止语音监听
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
                    }
                }
                break;

            case R.id.farui_btn_voice://语音
                // Needs a connection, and the button is re-enabled after 1000 ms. Turning voice on
                // switches off gravity or else path, locks the right stick and starts recognition,
                // so flyTo, flyUp and flyDown drive the stick. The hint text is cleared after 5000
                // ms, but the text view stays visible until voice is turned off.
                if (RTDeviceCmd.checkConnectState()) {
                    playVoice();
                    boolean isVoice = (boolean) faruiBtnVoice.getTag();
                    if (!isVoice) {
                        isVoice = true;
                    } else {
                        isVoice = false;
                    }
                    faruiBtnVoice.setTag(isVoice);
                    faruiBtnVoice.setSelected(isVoice);
                    faruiBtnVoice.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            faruiBtnVoice.setEnabled(true);
                        }
                    }, 1000);
                    if (isVoice) {
                        if (mGSensor.isOpen()) {//判断重力感应有没有开启
                            JoystickControlViewRight.setCanTouch(true);
                            JoystickControlViewRight.reset();
                            mGSensor.onPause();
                            faruiBtnGravity.setSelected(false);
                        } else if (isPath) { //判断路径有没有开启
                            faruiBtnPath.setSelected(false);
                            faruiBtnPath.setTag(false);
                            isPath = false;

                            layoutContentJoyRight.setVisibility(View.VISIBLE);
                            layoutContentSeekbarRightUp.setVisibility(View.VISIBLE);
                            faruiTrackView.setVisibility(View.INVISIBLE);
                            faruiTrackView.reset();
                        }
                        JoystickControlViewRight.setCanTouch(false);
                        JoystickControlViewRight.reset();
                        recognizerUtil.startRecognize(); //开始语音监听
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
                        recognizerUtil.stopRecognize(); //停止语音监听
                        faruiRecognizeText.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.farui_btn_fix://校准
                // Calibration is sent only when connected and when neither stick is being touched;
                // a touched stick makes the tap silent.
                if (!RTDeviceCmd.checkConnectState()) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                } else if (!JoystickControlViewLeft.isTouch && !JoystickControlViewRight.isTouch) {
                    playVoice();
                    ControlUtil.setFlyCalibration(); //地面校准
                }
                break;

            case R.id.farui_btn_nohead://无头
                // Sends the no-head flag with each toggle; onStart clears it.
                if (RTDeviceCmd.checkConnectState()) {
                    playVoice();
                    boolean isNoHead = (boolean) faruiBtnNohead.getTag();
                    if (!isNoHead) {
                        isNoHead = true;
                    } else {
                        isNoHead = false;
                    }
                    faruiBtnNohead.setSelected(isNoHead);
                    faruiBtnNohead.setTag(isNoHead);
                    ControlUtil.setFlyNoHead(isNoHead);
                } else {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                }

                break;

            // Up and down each send a one-off command and cancel return home, both its flag and
            // its button.
            case R.id.farui_btn_up://上升
                playVoice();
                ControlUtil.setFlyUp();
                ControlUtil.setFlyBack(false);
                faruiBtnFlyback.setTag(false);
                faruiBtnFlyback.setSelected(false);
                break;
            case R.id.farui_btn_stop://悬停
                playVoice();
                // The stop button ends an armed roll, with the speed of the speed button, and cancels
                // return home before it sends stop.
                if (faruiBtnFlip.isSelected()) {
                    ControlUtil.setFly360Roll(false);//stop the 360 roll when the rollResetModel is used
                    faruiBtnFlip.setSelected(false);
                    faruiBtnFlip.setTag(false);
                    // Tag 1 gives 0.3, 2 gives 0.6, and any other value 1.0.
                    int progressStop = (int) (faruiBtnSpeed.getTag());
                    currentSpeed = progressStop == 1 ? 0.3f : progressStop == 2 ? 0.6f : 1.0f;
                }
                ControlUtil.setFlyBack(false);
                faruiBtnFlyback.setTag(false);
                faruiBtnFlyback.setSelected(false);
                ControlUtil.setFlyStop();
                break;
            case R.id.farui_btn_down://下降
                playVoice();
                ControlUtil.setFlyDown();
                ControlUtil.setFlyBack(false);
                faruiBtnFlyback.setTag(false);
                faruiBtnFlyback.setSelected(false);
                break;
            case R.id.farui_btn_flip://360翻滚
                // 360 roll needs a connection, return home off and path off. Arming forces
                // currentSpeed to 1.0 so the stick spans 0 to 255. The roll itself starts from the
                // right stick listener once an axis passes the 25% thresholds. Disarming sends the
                // stop-roll flag and restores the speed from the speed tag.
                if (!RTDeviceCmd.checkConnectState()) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                } else if (!(boolean) faruiBtnFlyback.getTag()) {
                    if (!isPath) {
                        playVoice();
                        boolean isFlip = (boolean) faruiBtnFlip.getTag();
                        if (!isFlip) {
                            isFlip = true;
                        } else {
                            isFlip = false;
                        }
                        faruiBtnFlip.setTag(isFlip);
                        faruiBtnFlip.setSelected(isFlip);

                        //如果打开360就强制最高模式
                        if (isFlip) {
                            currentSpeed = 1.0f;
                        } else {
                            ControlUtil.setFly360Roll(false);//stop the 360 roll
                            int progress360 = (int) (faruiBtnSpeed.getTag());
                            switch (progress360) {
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
                    }
                }
                break;

            case R.id.farui_btn_exit:
                playVoice();
                finish();
                break;

            case R.id.farui_btn_takePic:
            case R.id.farui_btn_takePic2:
            case R.id.farui_btn_takePic3: {
                // The three photo buttons are disabled together and re-enabled after 1000 ms, so
                // taps on any copy within that second are ignored. The capture goes through the
                // parent's rtBtnTakePic via performClick.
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
                if (!RTDeviceCmd.checkConnectState()) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                } else {
                    rtBtnTakePic.performClick();
                    if (isRing) {
                        SoundPlayUtils.play(2);
                    }
                }
                break;
            }

            case R.id.farui_btn_video:
            case R.id.farui_btn_video2:
            case R.id.farui_btn_video3: {
                // Turns off retry-and-stop, then asks rtPresenter to switch recording. A result of
                // 1 is treated as started and shows the three timers at zero; 0 is treated as
                // stopped and hides them. Any other value leaves the display unchanged.
                faruiBtnVideo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faruiBtnVideo.setEnabled(true);
                    }
                }, 1000);
                playVoice();
                rtPresenter.setIsRetryAndStopRec(false);
                final int status = rtPresenter.videoRecord();
                if (status == 1) {
                    faruiTvRecTime3.setVisibility(View.VISIBLE);
                    faruiTvRecTime2.setVisibility(View.VISIBLE);
                    faruiTvRecTime.setVisibility(View.VISIBLE);
                    faruiTvRecTime2.setText("REC 00:00:00");
                    faruiTvRecTime3.setText("REC 00:00:00");
                    faruiTvRecTime.setText("REC 00:00:00");
                    faruiBtnVideo.setSelected(true);
                    faruiBtnVideo2.setSelected(true);
                    faruiBtnVideo3.setSelected(true);
                    Toast.makeText(this, R.string.record_start, Toast.LENGTH_SHORT).show();
                } else if (status == 0) {
                    faruiBtnVideo.setSelected(false);
                    faruiBtnVideo2.setSelected(false);
                    faruiBtnVideo3.setSelected(false);
                    faruiTvRecTime.setVisibility(View.INVISIBLE);
                    faruiTvRecTime2.setVisibility(View.INVISIBLE);
                    faruiTvRecTime3.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, R.string.record_success, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.farui_btn_3d:
            case R.id.farui_btn_3d2:
            case R.id.farui_btn_3d3: {
                playVoice();
                // The state lives in faruiBtn3d's tag whichever copy is tapped, and all three
                // copies mirror it. The parent's split-screen button is clicked to switch the
                // picture. In 3D the normal overlay is hidden, and the 3D overlay's placeholder
                // background shows until loading has ended.
                boolean is3d = (boolean) faruiBtn3d.getTag();
                if (!is3d) {
                    is3d = true;
                } else {
                    is3d = false;
                }
                faruiBtn3d.setTag(is3d);
                faruiBtn3d.setSelected(is3d);
                faruiBtn3d2.setSelected(is3d);
                faruiBtn3d3.setSelected(is3d);

                rtBtnSplitScreen.performClick();

                if (is3d) {
                    layoutContent3d.setVisibility(View.VISIBLE);
                    layoutContent.setVisibility(View.GONE);//预览关闭

                    if (isLoadEnd) {// 加载完成则隐藏背景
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
            }

            case R.id.farui_btn_folder:
            case R.id.farui_btn_folder2:
            case R.id.farui_btn_folder3: {
                // Opens the file browser only while neither stick is touched, passing activityName
                // "rt".
                if (!JoystickControlViewLeft.isTouch && !JoystickControlViewRight.isTouch) {
                    playVoice();
                    Intent intentPhoto = new Intent(this, FileFromPickActivity.class);
                    intentPhoto.putExtra("activityName", "rt");
                    startActivity(intentPhoto);
                }
                break;
            }

            case R.id.farui_btn_rotate: {
                // The click sound plays before the connection check. After a request the button is
                // disabled for 1500 ms, so taps within that time are ignored.
                playVoice();
                if (!RTDeviceCmd.checkConnectState()) {
                    Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
                    break;
                }
                faruiBtnRotate.setEnabled(false);
                faruiBtnRotate.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faruiBtnRotate.setEnabled(true);
                    }
                }, 1500);
                rtPresenter.rotationImage();
                break;
            }

            default:
                break;
        }

    }

    // 360翻滚：短暂发送翻滚坐标，300毫秒后回中并恢复速度
    private void resetDefaultSpeed(int nowX, int nowY) {
        // The snapped coordinates are stored before the flag is raised. After 300 ms the worker
        // sets them back to 128 first, and the UI thread clears the flag later, so the last
        // packets of the burst carry the centre.
        mX360 = nowX;
        mY360 = nowY;

        is360RollResetModeReseting = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                //延时300毫秒
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mX360 = 128;
                mY360 = 128;

                // On the UI thread, the roll is disarmed, the button unselected and currentSpeed
                // restored from the speed tag, the same mapping the flip button uses.
                faruiBtnFlip.post(new Runnable() {
                    @Override
                    public void run() {
                        ControlUtil.setFly360Roll(false);
                        faruiBtnFlip.setSelected(false);
                        faruiBtnFlip.setTag(false);
                        is360RollResetModeReseting = false;

                        //复原速度
                        int progress360 = (int) (faruiBtnSpeed.getTag());
                        switch (progress360) {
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
     * Snaps a 0 to 255 axis value to an end: 191.25 or more becomes 255, 63.75 or less becomes 0,
     * and anything between is returned unchanged. Example: 200 → 255, 60 → 0, 150 → 150.
     */
    private int maxFilter(int num) {
        final double maxMove50 = (255 * 0.75);
        final double minMove50 = (255 * 0.25);
        if (num >= maxMove50) {
            num = 255;
        } else if (num <= minMove50) {
            num = 0;
        }
        return num;
    }


    /**
     * Clears isLoadEnd, which pauses the sending loop until callBack_loadEnd. It shows the
     * placeholder background only for the first load after onStart.
     */
    @Override
    public void callBack_loading() {
        super.callBack_loading();
        isLoadEnd = false;
        if (isFirstLoad) {
            isFirstLoad = false;
            faruiBtnBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets isLoadEnd whether or not loading succeeded, so sending can resume after a failed load
     * too. The backgrounds are hidden only on success.
     */
    @Override
    public void callBack_loadEnd(boolean isSuccess) {
        super.callBack_loadEnd(isSuccess);
        isLoadEnd = true;
        isFirstLoad = false;
        if (isSuccess) {
            faruiBtnBackground.setVisibility(View.GONE);
            layoutContent3dBg.setVisibility(View.GONE);
        }
    }

    /**
     * 拍照回调
     */
    @Override
    public void callBack_setTakePicState(boolean state) {
        if (isRing) {
            SoundPlayUtils.play(2);
        }
        if (state) {
            Toast.makeText(this, R.string.take_picture_success, Toast.LENGTH_SHORT).show();
            Log.d("PicState", "callBack_setTakePicState: 111111111111111111111");
        } else {
            Toast.makeText(this, R.string.take_picture_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 录像回调
     */
    @Override
    public void callBack_isSDCardRecord(boolean isRecordOn) {


        //检查连接
        if (!RTDeviceCmd.checkConnectState()) {
            Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
        } else {


            Log.d("SDCardRecord", "callBack_isSDCardRecord: " + isRecordOn);
            if (isRecordOn) {//判断录像开启成功
                playVoice();
                if (faruiTvRecTime.getVisibility() == View.GONE || faruiTvRecTime.getVisibility() == View.INVISIBLE) {
                    faruiTvRecTime.setVisibility(View.VISIBLE);
                    faruiTvRecTime2.setVisibility(View.VISIBLE);
                    faruiTvRecTime3.setVisibility(View.VISIBLE);

                    // Setting the base to the current elapsed time makes each Chronometer count
                    // from 00:00.
                    faruiTvRecTime.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime.setText("TF 00:00");
                    faruiTvRecTime.setFormat("TF %s");

                    faruiTvRecTime2.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime2.setText("TF 00:00");
                    faruiTvRecTime2.setFormat("TF %s");

                    faruiTvRecTime3.setBase(SystemClock.elapsedRealtime());
                    faruiTvRecTime3.setText("TF 00:00");
                    faruiTvRecTime3.setFormat("TF %s");

                    faruiTvRecTime2.start();
                    faruiTvRecTime3.start();
                    faruiTvRecTime.start();

                    faruiBtnVideo.setSelected(true);
                    faruiBtnVideo2.setSelected(true);
                    faruiBtnVideo3.setSelected(true);
                    Toast.makeText(this, R.string.record_start, Toast.LENGTH_SHORT).show();
                }

                firstCount++;
            } else {
                Log.d("count", "firstCount: " + firstCount);

                if (firstCount != 0) {
                    if (firstCount > 0) {
                        playVoice();
                    }
                    if (faruiTvRecTime.getVisibility() == View.VISIBLE) {
                        Toast.makeText(this, R.string.record_success, Toast.LENGTH_SHORT).show();
                    }
                    faruiBtnVideo.setSelected(false);
                    faruiTvRecTime.setVisibility(View.GONE);
                    faruiTvRecTime.stop();
                    faruiTvRecTime2.setVisibility(View.INVISIBLE);
                    faruiTvRecTime2.stop();
                    faruiTvRecTime2.setBase(SystemClock.elapsedRealtime());

                    faruiTvRecTime3.setVisibility(View.INVISIBLE);
                    faruiTvRecTime3.stop();
                    faruiTvRecTime3.setBase(SystemClock.elapsedRealtime());

                    faruiBtnVideo.setSelected(false);
                    faruiBtnVideo2.setSelected(false);
                    faruiBtnVideo3.setSelected(false);
                }

            }


        }

    }

    /**
     * Same display switch, driven by status. True starts the timers if the main one is hidden.
     * False stops all three, resets their bases and shows the success toast each time.
     */
    @Override
    public void callBack_setRecordState(boolean isSuccess, boolean status) {

        if (status) {//判断录像开启成功
            if (faruiTvRecTime.getVisibility() == View.GONE || faruiTvRecTime.getVisibility() == View.INVISIBLE) {
                faruiTvRecTime.setVisibility(View.VISIBLE);
                faruiTvRecTime2.setVisibility(View.VISIBLE);
                faruiTvRecTime3.setVisibility(View.VISIBLE);

                faruiTvRecTime.setBase(SystemClock.elapsedRealtime());
                faruiTvRecTime.setText("TF 00:00");
                faruiTvRecTime.setFormat("TF %s");

                faruiTvRecTime2.setText("TF 00:00");
                faruiTvRecTime2.setFormat("TF %s");

                faruiTvRecTime3.setText("TF 00:00");
                faruiTvRecTime3.setFormat("TF %s");

                faruiTvRecTime2.start();
                faruiTvRecTime3.start();
                faruiTvRecTime.start();

                faruiBtnVideo.setSelected(true);
                faruiBtnVideo2.setSelected(true);
                faruiBtnVideo3.setSelected(true);
                Toast.makeText(this, R.string.record_start, Toast.LENGTH_SHORT).show();
            }
        } else {
            faruiTvRecTime.setVisibility(View.INVISIBLE);
            faruiTvRecTime.stop();
            faruiTvRecTime.setBase(SystemClock.elapsedRealtime());

            faruiTvRecTime2.setVisibility(View.INVISIBLE);
            faruiTvRecTime2.stop();
            faruiTvRecTime2.setBase(SystemClock.elapsedRealtime());

            faruiTvRecTime3.setVisibility(View.INVISIBLE);
            faruiTvRecTime3.stop();
            faruiTvRecTime3.setBase(SystemClock.elapsedRealtime());

            faruiBtnVideo.setSelected(false);
            faruiBtnVideo2.setSelected(false);
            faruiBtnVideo3.setSelected(false);
            Toast.makeText(this, R.string.record_success, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * While recording runs and rtPresenter reports no card, videoRecord is called once more before
     * the parent stops; this is the same call the record buttons use to switch recording. Then
     * isOn is cleared, stopping transmission, and voice and gravity are switched off with the
     * right stick unlocked and centred.
     */
    @Override
    protected void onStop() {
        Log.d("test", "---start----" + "onStop" +
                "-------");
        if (rtPresenter.isRecordOn() && !rtPresenter.isHaveSDCard()) {
            rtPresenter.videoRecord();
        }
        super.onStop();
        isOn = false;
        if ((boolean) faruiBtnVoice.getTag()) {//关闭语音按钮
            if (recognizerUtil != null) {
                recognizerUtil.stopRecognize(); //停止语音监听
                JoystickControlViewRight.setCanTouch(true);
                JoystickControlViewRight.reset();
            }
            faruiBtnVoice.setTag(false);
        }
        if (mGSensor != null && mGSensor.isOpen()) {//关闭重力感应
            mGSensor.onPause();
            JoystickControlViewRight.setCanTouch(true);
            JoystickControlViewRight.reset();
        }
    }

    /**
     * Disconnects the command link, releases the sensor and recognizer, and sets isStopThread so
     * the sending loop exits within about one 50 ms sleep.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        CMDSendUtil.disconnect();
        if (mGSensor != null) {
            mGSensor.onDestory();
        }
        if (recognizerUtil != null) {
            recognizerUtil.exitRecognize();
        }
        isOn = false;
        isStopThread = true;
        Log.d("test", "MainActivity  onDestroy");

        System.gc();
    }

    /**
     * The first back press, or any press more than 2000 ms after the last hint, only shows a hint
     * and records the time; a second press within 2000 ms finishes. Back is consumed either way,
     * and other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                Toast.makeText(this, this.getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Time in ms of the last back press that showed the hint. It starts at 0, so the first press
     * always shows the hint.
     */
    double exitTime;


    /**
     * Trim step sound, played only when isRing is on: silent at either limit MIN or MAX, sound 3
     * at MID, and sound 1 elsewhere.
     */
    private void playVoice(int i, Control control) {


        if (isRing) {//如果开启音效
            if (i != control.MAX && i != control.MIN) {
                if (i == control.MID) { //中
                    SoundPlayUtils.play(3);
                } else {
                    SoundPlayUtils.play(1);
                }
            }
        }


    }

    /**
     * 播放按键声音
     */
    private void playVoice() {
        if (isRing) {//如果开启音效
            SoundPlayUtils.play(4);
        }
    }






    /**
     * 录像时间
     *
     * @param saveFrameCount 保存的帧数
     */
    @Override
    public void callBack_getSaveFrameCount(int saveFrameCount) {
        super.callBack_getSaveFrameCount(saveFrameCount);
        int sec = saveFrameCount / rtPresenter.getFps();
        String time = "REC " + SystemUtils.getTimerByPts(sec);
        runOnUiThread(new Runnable() {//刷新UI
            @Override
            public void run() {
                faruiTvRecTime.setText(time);
                faruiTvRecTime2.setText(time);
                faruiTvRecTime3.setText(time);
            }
        });

    }


    @Override
    public void callBack_rvsData(byte[] data, int port) {
        String temp = new String(data);
        if (temp.equals("SNAP_OK")) {//判断拍照成功
            if (!rtPresenter.isHaveSDCard()) {// SD卡没有内存
                if (isRing) {
                    SoundPlayUtils.play(2);
                }
                Log.d("sound", "111");


                boolean state = rtPresenter.takePicToPhone();
                if (state) {
                    Log.d("PicState", "callBack_setTakePicState: 2222222222222222222222");
                    Toast.makeText(this, R.string.take_picture_success, Toast.LENGTH_SHORT).show();
                } else if (!state) {
                    Toast.makeText(this, R.string.take_picture_fail, Toast.LENGTH_SHORT).show();
                }

            }else {Log.d("sound", "222");}

        } else if (temp.equals("REC_OK")) {
            if (!rtPresenter.isHaveSDCard()) {// SD卡没有内存
                playVoice();
                final int status = rtPresenter.videoRecord();
                if (status == 1) {
                    faruiTvRecTime3.setVisibility(View.VISIBLE);
                    faruiTvRecTime2.setVisibility(View.VISIBLE);
                    faruiTvRecTime.setVisibility(View.VISIBLE);
                    faruiTvRecTime2.setText("REC 00:00:00");
                    faruiTvRecTime3.setText("REC 00:00:00");
                    faruiTvRecTime.setText("REC 00:00:00");
                    faruiBtnVideo.setSelected(true);
                    faruiBtnVideo2.setSelected(true);
                    faruiBtnVideo3.setSelected(true);
                    Toast.makeText(this, R.string.record_start, Toast.LENGTH_SHORT).show();
                } else if (status == 0) {
                    faruiBtnVideo.setSelected(false);
                    faruiBtnVideo2.setSelected(false);
                    faruiBtnVideo3.setSelected(false);
                    faruiTvRecTime.setVisibility(View.INVISIBLE);
                    faruiTvRecTime2.setVisibility(View.INVISIBLE);
                    faruiTvRecTime3.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, R.string.record_success, Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            Toast.makeText(this, temp, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Starts the thread that, every 50 ms, builds and sends one packet when isStopSend is false,
     * power is on and loading has finished. When not connected, it tries to reconnect on every
     * 200th pass, about 10 s of sleeps apart, and skips sending. It loops until onDestroy sets
     * isStopThread.
     */
    private void sendCommand() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Packet of eight values: 0x66 header, stick X, stick Y, throttle, yaw,
                // ControlUtil flags, check value and 0x99 trailer. The array is reused on every
                // pass.
                int[] cmd = new int[8];
                while (true) {
                    if (isStopThread) {
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    if (!isStopSend && isOn && isLoadEnd) {
                        //连接失败

                        if (!CMDSendUtil.isConnected()) {
                            if (reconnectCount % 200 == 0) {
                                boolean isOK = CMDSendUtil.connect();
                                System.out.println("重连:" + isOK);
                            } else if (reconnectCount % 10000 == 0) {
                                System.gc();
                            }
                            reconnectCount++;
                            continue;
                        }


                        cmd[0] = 0x66;

                        //如果是360度翻滚的重置模式 就发送重置的坐标

                        if (is360RollResetModeReseting) {
                            cmd[1] = mX360;  //X坐标
                            cmd[2] = mY360; //Y坐标
                        } else {
                            cmd[1] = adjust(getAileValue()); //X坐标
                            cmd[2] = adjust(getElevValue()); //Y坐标
                            Log.d("TAG", "速度cmd[1]"+cmd[1]+",速度cmd[2]"+cmd[2]);
                        }


                        // The left stick is read on 1 to 255, and adjustTHR turns anything up to 2
                        // into 0, so the bottom of the stick sends exactly 0.
                        cmd[3] = adjustTHR(JoystickControlViewLeft.getYValue(1, 255));//油门
                        // Yaw is antiShake's 0 to 255 value plus the turn trim, clamped to 0 to
                        // 255 by adjust.
                        cmd[4] = adjust(antiShake() + sbLeftDown.getCurrentProgress() + ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN);//偏航
                        cmd[5] = ControlUtil.CONTROL_FLAG;//控制标志位
                        // Example: X 128, Y 128, throttle 0, yaw 128 and flags 0 give 128 ^ 128 ^
                        // 0 ^ 128 ^ 0 = 128 (0x80). The & 0xff keeps the result to one byte.
                        cmd[6] = (cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5]) & 0xff;//校验位

                        cmd[7] = 0x99;
                        CMDSendUtil.send(cmd);
                    }
                }
            }
        }).start();

    }


    /**
     * Values of 2 or less become 0; e.g. 2 → 0 and 3 → 3.
     */
    private int adjustTHR(int num) {
        return num <= 2 ? 0 : num;
    }

    /**
     * Forward/back value. With path mode on and the track moving, the track point is scaled by
     * currentSpeed and mapped to 0 to 255 with no trim; y 0.5 at speed 0.6 gives (0.3 + 1) / 2 =
     * 0.65 → 166, and y 0 gives 128. Otherwise the right stick is read on a range centred on 127.5
     * and 255 * currentSpeed wide, such as 89 to 166 at 0.3 or 51 to 204 at 0.6. The forward/back
     * trim is then added, and adjust clamps the sum later.
     */
    private int getElevValue() {
        int y;
        if (isPath && faruiTrackView.isMove()) {
            PointF point = faruiTrackView.getCurrentTouchPoint();
            Log.d("TrackView", "point: " + point);
            float pathY = (point.y * currentSpeed + 1f) / 2f;
            Log.d("TrackView", "y: " + pathY + ", currentSpeed = " + currentSpeed);
            int intY = Math.round(255f * pathY);
            Log.d("TrackView", "intY: " + intY);
            return intY;
        } else {
            float newRightY = 127.5f * currentSpeed;
            float newRightBottomY = 127.5f * currentSpeed;
            y = JoystickControlViewRight.getYValue(Math.round(127.5f - newRightY), Math.round(127.5f + newRightBottomY));
            y = y + sbRightUp.getCurrentProgress() + ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN;
        }
        return y;
    }

    /**
     * Left/right counterpart of getElevValue, using the track point's x and the sbRightDown trim.
     * At speed 1.0 the stick spans 0 to 255, and a track x of 1 maps to (1 + 1) / 2 → 255.
     */
    private int getAileValue() {
        int x;
        if (isPath && faruiTrackView.isMove()) {
            PointF point = faruiTrackView.getCurrentTouchPoint();
            float pathX = (point.x * currentSpeed + 1f) / 2f;
            int intX = Math.round(255f * pathX);
            return intX;
        } else {
            float newRightX = 127.5f * currentSpeed;
            float newRightBottomX = 127.5f * currentSpeed;
            x = JoystickControlViewRight.getXValue(Math.round(127.5f - newRightX), Math.round(127.5f + newRightBottomX));
            x = x + sbRightDown.getCurrentProgress() + ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN;
        }
        return x;
    }


    /**
     * Clamps to 0 to 255; e.g. 300 → 255, -5 → 0, 140 → 140.
     */
    private int adjust(int num) {
        if (num > 255) {
            num = 255;
        }
        return num < 0 ? 0 : num;
    }

    // 左摇杆中间区域视为回中，其余部分映射回0-255
    private int antiShake() {
        // Reads the stick on 0 to 319: 255 / 0.8 = 318.75, which is truncated to 318 and made odd.
        // Values from 128 to 192 around the middle 160 count as centre and return 128. Above that
        // band, 64 is subtracted, so 193 → 129 and 319 → 255; below it, the value passes through,
        // so 127 → 127. The band is 65 of 320 steps, about 20%.
        double shakePercent = 0.2;
        int maxValue = (int) (255 / (1 - shakePercent));
        if (maxValue % 2 != 1) {
            maxValue++;
        }
        int middleValue = maxValue / 2 + 1;
        int floatValue = (maxValue - 255) / 2;
        int num = JoystickControlViewLeft.getXValue(0, maxValue);
        if (num >= middleValue - floatValue && num <= middleValue + floatValue) {
            return 128;
        } else if (num > middleValue + floatValue) {
            return num - floatValue * 2;
        } else {
            return num;
        }
    }

}
