/*
 * Drives the live camera view from frames received over UDP. Each frame arrives in
 * onFrameReceived, which feeds it to the AVI encoder when recording and keeps it as the latest
 * frame for photos. It then decodes the frame, optionally rotates and smooths it, and draws it
 * full screen or as two VR halves. The playing flag gates all of this: start and activate set it,
 * pause and stop clear it, and resume restores it only if it was set before pause. Gestures
 * recognized on decoded frames either run a countdown that ends in takePhoto or toggle recording
 * through takeVideo. stop drops the context, so it must be the last call, because later UI posts
 * depend on it.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.cv.HandGestureRecognizer;
import com.belveza.yeeplane.activity.fpvHT.cv.HandRecognizer;
import com.belveza.yeeplane.activity.fpvHT.cv.ImageUtil;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpRecvSocket;
import com.belveza.yeeplane.activity.fpvHT.util.AviEncoder;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;
import com.belveza.yeeplane.activity.fpvHT.util.UIUtil;

import java.text.DecimalFormat;

/**
 * The UDP receiver, AVI encoder, gesture recognizer and FPS supervisor all report back through
 * this one object, and any callback that touches views posts that work with runOnUiThread.
 */
public class VideoController implements UdpRecvSocket.JpegRecvListener,AviEncoder.AviEncoderListener,HandGestureRecognizer.RecognitionCallback,FpsSupervisor.FpsUpdateListener{
    private static final boolean DEBUG = true;
    private static final int THREAD_NUM = 3;
    private static final long RECOGNIZE_INTERVAL = 3 * 1000;

    private boolean VRMode;

    private FpsSupervisor fpsSupervisor;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the controller; FileUtil.savePhoto gets it, and what 0 shows the photo-saved toast.
     */
    private Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(context, R.string.take_picture_success, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
            }
        }
    };
    //调试用，计算帧率
    private int frameCursor;
    /**
     * Ring of the last ten frame timestamps read by fpsCount; frameCursor is the next slot to
     * write and frameCnt counts every frame seen.
     */
    private long[] frameTime = new long[10];
    private int frameCnt;

    /**
     * Debug image tweaks changed by the show_fps and fpv_info click handlers and read on every
     * frame in onFrameReceived.
     */
    private boolean preprocess = false;
    private boolean sharpen = false;
    private float blurRadius = 4;

    /**
     * Latest received frame, kept so takePhoto has something to save; it is replaced and freed
     * only under the object lock.
     */
    private FrameBufferPool.FrameBuffer currentFrame;

    private Context context;

    private SurfaceView screenSurface;
    private SurfaceHolder screenHolder;

    private SurfaceView countdownSurface;
    private SurfaceHolder countdownHolder;

    /**
     * dstRect is the whole screen; the VR rects are its left and right halves limited to the
     * middle half of the height, e.g. a 1920x1080 screen gives (0,270,960,810) and
     * (960,270,1920,810).
     */
    private Rect dstRect;
    private Rect dstRectLeft;
    private Rect dstRectRight;
    private Paint paint;

    private ImageView bg;
    private ImageView video;
    private ImageView vrModeVideoLeft;
    private ImageView vrModeVideoRight;
    private View recordTimeBar;
    private View vrModeRecordTimeBarLeft;
    private View vrModeRecordTimeBarRight;
    private Chronometer chronometer;
    private Chronometer vrModeChronometerLeft;
    private Chronometer vrModeChronometerRight;
    private ImageView redDot;
    private ImageView vrModeRedDotLeft;
    private ImageView vrModeRedDotRight;
    private TextView fpsText;

    private boolean playing;
    /**
     * Remembers whether playback was on when pause ran, so resume restarts only playback that
     * pause stopped.
     */
    private boolean playingBeforePause;
    private boolean cameraReversed;
    private Matrix reverseMatrix;

    private RenderTask renderTask;

    private AviEncoder aviEncoder;
    private boolean recording;
    /**
     * Becomes false when a recording opens and true again only in onFinishEncoding, so takeVideo
     * refuses a new start while the encoder is still closing the previous file.
     */
    private boolean recordFinished;
    private Animation alphaAnimation;
    private boolean active;

    private HandGestureRecognizer handGestureRecognizer;
    private boolean recognizing;
    private Rect recognitionBound;
    /**
     * Time the last gesture bound arrived; onFrameReceived outlines the bound for 500 ms after it.
     */
    private long recognizeTime;

    private int countdownViewWidth;
    private CountdownTask countdownTask;

    private VideoCtrlCallback videoCtrlCallback;

    public static final boolean VIDEO_MODE_VGA = true;

    public VideoController(Context context){
        this.context = context;

        screenSurface = (SurfaceView)((Activity)context).findViewById(R.id.screen_surface);
        screenHolder = screenSurface.getHolder();

        countdownSurface = (SurfaceView)((Activity)context).findViewById(R.id.photo_countdown);
        countdownHolder = countdownSurface.getHolder();
        countdownSurface.setZOrderOnTop(true);
        countdownHolder.setFormat(PixelFormat.TRANSLUCENT);
        // The countdown task is built here because it sizes its arc square from the overlay width,
        // which is only known once the surface exists; before this runs countdownTask is null.
        countdownHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                countdownViewWidth = countdownSurface.getWidth();
                countdownTask = new CountdownTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            takePhoto();
                        }
                    }
                );
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        dstRect = UIUtil.getScreenRect(context);
        dstRectLeft = new Rect(0,dstRect.bottom/4,dstRect.right/2, dstRect.bottom/4*3);
        dstRectRight = new Rect(dstRect.right/2,dstRect.bottom/4,dstRect.right, dstRect.bottom/4*3);

        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);

        bg = ((ImageView)((Activity)context).findViewById(R.id.bg));
        video = ((ImageView)((Activity)context).findViewById(R.id.video));
        vrModeVideoLeft = ((ImageView)((Activity)context).findViewById(R.id.vr_mode_video_left));
        vrModeVideoRight = ((ImageView)((Activity)context).findViewById(R.id.vr_mode_video_right));
        recordTimeBar = ((Activity)context).findViewById(R.id.record_time_bar);
        vrModeRecordTimeBarLeft = ((Activity)context).findViewById(R.id.record_time_bar_left);
        vrModeRecordTimeBarRight = ((Activity)context).findViewById(R.id.record_time_bar_right);
        chronometer = (Chronometer)((Activity)context).findViewById(R.id.timer);
        vrModeChronometerLeft =(Chronometer)((Activity)context).findViewById(R.id.timer_left);
        vrModeChronometerRight =(Chronometer)((Activity)context).findViewById(R.id.timer_right);
        redDot = (ImageView)((Activity)context).findViewById(R.id.red_dot);
        vrModeRedDotLeft = (ImageView)((Activity)context).findViewById(R.id.red_dot_left);
        vrModeRedDotRight = (ImageView)((Activity)context).findViewById(R.id.red_dot_right);
        fpsText = (TextView)((Activity)context).findViewById(R.id.fps);

        // Debug-only controls: long-press on show_fps toggles the FPS label, a click on it cycles
        // the blur radius, and a click on fpv_info toggles sharpening.
        if (DEBUG) {
            ((Activity)context).findViewById(R.id.show_fps).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (fpsText.getVisibility() == View.VISIBLE) {
                        fpsText.setVisibility(View.INVISIBLE);
                    } else {
                        fpsText.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
            ((Activity)context).findViewById(R.id.show_fps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: starting from 4, clicks give radius 3, 2 and 1 with preprocessing
                    // on; the fourth click reaches 0, turns preprocessing off and resets the
                    // radius to 4.
                    blurRadius--;
                    if (blurRadius == 0) {
                        preprocess = false;
                        Toast.makeText(context, "Blur disabled", Toast.LENGTH_SHORT).show();
                        blurRadius = 4;
                    } else {
                        Toast.makeText(context, "Blur radius " + blurRadius, Toast.LENGTH_SHORT).show();
                        preprocess = true;
                    }
                }
            });
            ((Activity)context).findViewById(R.id.fpv_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharpen = !sharpen;
                    Toast.makeText(context, "Sharpen " + (sharpen ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
                }
            });
        }

        playing = false;
        // The starting orientation comes from the global settings and is also handed to the
        // encoder, so recorded and displayed frames agree.
        cameraReversed = GlobalSettings.isCameraReversed();
        reverseMatrix = new Matrix();
        reverseMatrix.postRotate(180);

        renderTask = new RenderTask();
        aviEncoder = new AviEncoder();
        aviEncoder.setAviEncoderListener(this);
        aviEncoder.setReversed(cameraReversed);
        // The encoder is started once here and killed only in stop.
        aviEncoder.start();

        recording = false;
        recordFinished = true;
        // Fades the red dot from opaque to clear over 500 ms and back, repeating, so it blinks
        // while a recording runs.
        alphaAnimation = new AlphaAnimation(1f,0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        // Results come back through onHandGestureRecognized on this object.
        handGestureRecognizer = new HandGestureRecognizer(3, 5000L, 3000L, this);
    }

    public interface VideoCtrlCallback {
        void videoPause();
        void videoResume();
    }

    public void setVideoCtrlCallback(VideoCtrlCallback cb) {
        videoCtrlCallback = cb;
    }

    /**
     * Moves the listener from any previous supervisor to the new one, so only one supervisor
     * drives the label; the argument must not be null, and it must be set before frames arrive
     * because onFrameReceived calls onFrame on it.
     */
    public void setFpsSupervisor(FpsSupervisor fpsSupervisor) {
        if (this.fpsSupervisor != null)
            this.fpsSupervisor.removeListener(this);
        this.fpsSupervisor = fpsSupervisor;
        this.fpsSupervisor.addListener(this);
    }

    @Override
    public void onFpsUpdate(float fps) {
        renderTask.setFps(fps);
        ((Activity)context).runOnUiThread(renderTask);
    }

    public void activate() {

        active = true;
        start();

    }

    public void enableHandRecognize(boolean enable) {
        recognizing = enable;
    }

    public void start() {
        playing = true;
    }

    public void resume() {
        if (playingBeforePause) {
            playing = true;
            if (videoCtrlCallback != null)
                videoCtrlCallback.videoResume();
        }
    }

    /**
     * Example: calling pause twice leaves playingBeforePause false after the second call, so a
     * later resume does nothing; the callback fires only when playback was actually on.
     */
    public void pause() {
        playingBeforePause = playing;
        playing = false;
        if (playingBeforePause && videoCtrlCallback != null) {
            videoCtrlCallback.videoPause();
        }
    }

    /**
     * Kills the encoder and shuts down the recognizer, then releases the held frame.
     */
    public void stop() {
        playing = false;
        aviEncoder.kill();
        handGestureRecognizer.shutdown();
        if (DEBUG && currentFrame != null) {
            currentFrame.free();
            currentFrame = null;
        }

        context = null;
    }

    /**
     * Takes effect from the next frame for both display and recording.
     */
    public void reversedCamera(boolean reversed) {
        cameraReversed = reversed;
        aviEncoder.setReversed(reversed);
    }

    public void setVRMode(boolean enable){
        VRMode = enable;
    }

    /**
     * Shares the object lock with the frame swap in onFrameReceived; returns false when playback
     * is off or no frame has been kept yet.
     */
    public synchronized boolean takePhoto() {

        if (playing && currentFrame != null) {
            FileUtil.savePhoto(currentFrame, cameraReversed, mediaHandler);
            return true;
        }
        return false;
    }
    /**
     * Toggle with three cases: recording stops it, idle with the last file finished starts a new
     * one, and idle with the encoder still closing returns false. It changes views, so callers run
     * it on the UI thread, as the gesture path does.
     */
    public boolean takeVideo() {

        if (playing) {
            if (recording || recordFinished) {
                if (!recording) {
                    recording = true;
                    recordFinished = false;
                    aviEncoder.openNewFile();

                    video.setImageResource(R.mipmap.btn_video2);
                    vrModeVideoLeft.setImageResource(R.mipmap.btn_video2);
                    vrModeVideoRight.setImageResource(R.mipmap.btn_video2);
                    recordTimeBar.setVisibility(View.VISIBLE);
                    vrModeRecordTimeBarLeft.setVisibility(View.VISIBLE);
                    vrModeRecordTimeBarRight.setVisibility(View.VISIBLE);
                    redDot.startAnimation(alphaAnimation);
                    vrModeRedDotLeft.setAnimation(alphaAnimation);
                    vrModeRedDotRight.setAnimation(alphaAnimation);
                    // Each chronometer base is reset to now so every timer counts from zero.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();
                    vrModeChronometerLeft.setBase(SystemClock.elapsedRealtime());
                    vrModeChronometerLeft.start();
                    vrModeChronometerRight.setBase(SystemClock.elapsedRealtime());
                    vrModeChronometerRight.start();
                    Toast.makeText(context, R.string.record_start, Toast.LENGTH_SHORT).show();
                } else {
                    recording = false;
                    recordTimeBar.setVisibility(View.INVISIBLE);
                    vrModeRecordTimeBarLeft.setVisibility(View.INVISIBLE);
                    vrModeRecordTimeBarRight.setVisibility(View.INVISIBLE);
                    redDot.clearAnimation();
                    vrModeRedDotLeft.clearAnimation();
                    vrModeRedDotRight.clearAnimation();
                    chronometer.stop();
                    vrModeChronometerLeft.stop();
                    vrModeChronometerRight.stop();
                    // The button icon is not restored here; that waits for onFinishEncoding once
                    // the encoder has closed the file.
                    aviEncoder.closeFile();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFrameReceived(FrameBufferPool.FrameBuffer data) {
        if (playing) {
            if (recording) {
                // The encoder receives the received buffer itself, not the rotated or smoothed
                // bitmap, and relies on its own reversed flag for orientation.
                aviEncoder.feed(data);
            }
            // The previous frame is freed only when the new one replaces it, so currentFrame stays
            // valid for takePhoto until the next frame arrives. The swap holds the same lock as
            // takePhoto, so a photo marks its frame in use before it can be freed here.
            if (DEBUG) {
                synchronized (this) {
                    if (currentFrame != null)
                        currentFrame.free();
                    currentFrame = data;
                }
            }
            // A frame that fails to decode returns null and is skipped for FPS counting, drawing
            // and recognition, though it was still recorded and kept.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data.bytes(), 0, data.size());
            if (bitmap != null) {
                if (cameraReversed)
                    bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),reverseMatrix,true);
                Bitmap processed;
                if (preprocess) {
                    processed = ImageUtil.smooth(bitmap, sharpen, blurRadius, 0.5f, 1.5f, 5, 10);
                } else {
                    processed = bitmap;
                }
                // Only frames that decoded count toward the measured frame rate.
                fpsSupervisor.onFrame();
                // The placeholder background is hidden once the first frame decodes; the check
                // runs here but the change is posted to the UI thread.
                if (bg.getVisibility() != View.INVISIBLE) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bg.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                // lockCanvas can return null when the surface is not ready, and the frame is then
                // dropped after a log line.
                Canvas c = screenHolder.lockCanvas();
                if (c == null) {
                    Log.e("canvas","null");
                }else {
                    if (VRMode) {
                        // The VR halves cover only the middle half of the height, so the canvas is
                        // cleared first to keep stale pixels out of the top and bottom bands.
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        c.drawBitmap(processed, new Rect(0, 0, processed.getWidth(), processed.getHeight()), dstRectLeft, paint);
                        c.drawBitmap(processed, new Rect(0, 0, processed.getWidth(), processed.getHeight()), dstRectRight, paint);
                    }else {
                        c.drawBitmap(processed, new Rect(0, 0, processed.getWidth(), processed.getHeight()), dstRect, paint);
                    }
                    // The outline stays for 500 ms after the last recognition; after that the
                    // bound is dropped so later frames skip this check.
                    if (recognitionBound != null) {
                        long now = System.currentTimeMillis();
                        if (now - recognizeTime < 500) {
                            c.drawRect(recognitionBound, paint);
                        } else {
                            recognitionBound = null;
                        }
                    }
                    screenHolder.unlockCanvasAndPost(c);
                    // The recognizer gets the rotated but unsmoothed bitmap, and only after the
                    // frame has been posted to the screen.
                    if (recognizing)
                        handGestureRecognizer.recognize(bitmap);

                }
            }
        }

    }

    @Override
    public void onHandGestureRecognized(final int result, org.opencv.core.Rect bound) {
        // The bound is stored in screen coordinates here and drawn by the frame path, not by this
        // callback.
        recognitionBound = rectTrans(bound);
        recognizeTime = System.currentTimeMillis();
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case HandRecognizer.RecognitionResult.HI:
                        // Each HI gesture starts a new countdown thread; two overlapping
                        // countdowns would both draw on the same surface and each take a photo.
                        new Thread(countdownTask).start();
                        break;
                    case HandRecognizer.RecognitionResult.OK:
                        takeVideo();
                        break;
                }
            }
        });
    }

    @Override
    public void onPacketLoss(int before, int now, float rate) {

    }

    // Maps a bound from the 448x256 recognition image onto the screen rect
    private Rect rectTrans(org.opencv.core.Rect origin) {
        // Example: on a 1920x1080 screen, a bound at x=224, y=128, 112x64 maps to left 960, top
        // 540, right 1440, bottom 810.
        Rect result = new Rect();
        result.left = (int) ((float)origin.x / 448.0 * dstRect.right);
        result.top = (int) ((float)origin.y / 256.0 * dstRect.bottom);
        result.right = result.left + (int) ((float)origin.width / 448.0 * dstRect.right);
        result.bottom = result.top + (int) ((float)origin.height / 256.0 * dstRect.bottom);
        return result;
    }

    /**
     * After ten frames, the oldest and newest of the ten timestamps span nine intervals, hence the
     * 9: frames 100 ms apart give 900 ms and 9/0.9 = 10 fps. Before that, frameCnt is divided by
     * the span from the first timestamp.
     */
    private void fpsCount() {
        frameTime[frameCursor] = System.currentTimeMillis();
        frameCnt++;
        frameCursor = (frameCursor + 1) % 10;
        if (frameCnt >= 10) {
            long t1 = frameTime[frameCursor];
            long t2 = frameTime[(frameCursor + 9) % 10];
            float fpsVal = 9 / ((float) (t2 - t1) / 1000);
            renderTask.setFps(fpsVal);
        } else {
            float fpsVal = frameCnt / ((float) (frameTime[frameCursor - 1] - frameTime[0]) / 1000);
            renderTask.setFps(fpsVal);
        }
    }

    @Override
    public void onReadyToEncode() {

    }

    @Override
    public void onFinishEncoding() {
        // recordFinished is set before the UI post, so takeVideo may start a new recording as soon
        // as this callback has run.
        recordFinished = true;
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                video.setImageResource(R.mipmap.btn_video);
                vrModeVideoLeft.setImageResource(R.mipmap.btn_video);
                vrModeVideoRight.setImageResource(R.mipmap.btn_video);
                Toast.makeText(context, R.string.record_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onEncodingError(int errorCode) {

    }

    private class RenderTask implements Runnable {

        /**
         * Written by setFps and read on the UI thread by run.
         */
        float fps;
        /**
         * Formats with two decimals, e.g. 9.5 shows as "fps: 9.50".
         */
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        @Override
        public void run() {
            fpsText.setText("fps: "  + decimalFormat.format(fps));
        }

        void setFps(float fps) {
            this.fps = fps;
        }

    }

    private class CountdownTask implements Runnable {
        /**
         * 2000 ms at 50 ms steps gives 41 frames and a 9-degree step between them.
         */
        private static final int PERIOD = 2000;
        private static final int UPDATE_INTERVAL = 50;
        private Paint cdPaint;
        private RectF rectF;
        private Runnable finishAction;

        CountdownTask(Runnable finishAction) {
            // The arc is drawn in a square as wide as the overlay, anchored at its top-left
            // corner.
            rectF = new RectF(0, 0, countdownViewWidth, countdownViewWidth);
            cdPaint = new Paint();
            cdPaint.setAntiAlias(true);
            cdPaint.setColor(Color.WHITE);
            cdPaint.setAlpha(128);
            this.finishAction = finishAction;
        }

        @Override
        public void run() {
            // Example: frameNum = 2000/50 + 1 = 41 and the step is 360/40 = 9, so the swept angle
            // grows by 9 degrees per frame from the top and closes the circle by the fortieth
            // frame.
            int frameNum = PERIOD / UPDATE_INTERVAL + 1;
            int i = 360 / (frameNum - 1);
            for (int i1 = 1; i1 <= frameNum; ++i1) {
                Canvas c = countdownHolder.lockCanvas();
                // The surface is translucent and stays on top, so each frame is cleared to
                // transparent first; otherwise earlier arcs would build up on the video. A
                // destroyed surface gives no canvas and the frame is skipped.
                if (c != null) {
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    c.drawArc(rectF, -90, i1 * i, true, cdPaint);
                    countdownHolder.unlockCanvasAndPost(c);
                }
                try {
                    // An interrupt is only logged; the loop goes on, so the countdown cannot be
                    // cut short this way.
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    if (DEBUG)
                        e.printStackTrace();
                }
            }
            // A last clear removes the finished circle so it does not cover the view when the
            // photo is taken.
            Canvas c = countdownHolder.lockCanvas();
            if (c != null) {
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                countdownHolder.unlockCanvasAndPost(c);
            }
            ((Activity)context).runOnUiThread(finishAction);
        }
    }
}
