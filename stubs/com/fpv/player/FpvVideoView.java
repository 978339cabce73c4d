/*
 * Stand-in for the FPV aircraft's camera player (a device and its player, not rebuilt). It shows a
 * plain picture, one or two side by side in VR mode, writes that picture as a photo, creates the
 * recording's file, and tells its callback when it plays and what it saved.
 */
package com.fpv.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FpvVideoView extends View {
    public interface Callback {
        void onStartPlayback();

        void takePhotoCallBack(int resultCode, String fileName);

        void videoRecordCallBack(int resultCode, String fileName);
    }

    private static final int PICTURE = Color.rgb(60, 90, 60);
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static final int CONNECT_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private boolean vrMode;
    private String recordPath;

    public FpvVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Starts the stream; the callback hears once it plays, after the half second it takes to connect. */
    public void start() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onStartPlayback();
            }
        }, CONNECT_MS);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setVrMode(boolean vrMode) {
        this.vrMode = vrMode;
        invalidate();
    }

    public boolean isVrMode() {
        return vrMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPicture(canvas, getWidth(), getHeight());
    }

    private void drawPicture(Canvas canvas, int w, int h) {
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(PICTURE);
        if (vrMode) {
            canvas.drawRect(0, 0, w / 2 - 2, h, paint);
            canvas.drawRect(w / 2 + 2, 0, w, h, paint);
        } else {
            canvas.drawRect(0, 0, w, h, paint);
        }
    }

    /** Writes the current picture to dir/name.jpg (w, h of -1: 640x480); answers 1, or -1 when it cannot write. */
    public void takePicture(String dir, String name, int w, int h, int count) throws IOException {
        final String path = dir + File.separator + name + ".jpg";
        Bitmap bitmap = Bitmap.createBitmap(w > 0 ? w : DEFAULT_WIDTH, h > 0 ? h : DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        int code;
        try (FileOutputStream out = new FileOutputStream(path)) {
            code = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? 1 : -1;
        } catch (IOException e) {
            code = -1;
        }
        final int result = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.takePhotoCallBack(result, path);
            }
        });
    }

    /** Creates dir/name.avi and answers 0 (started), or -1 when it cannot. */
    public void startRecordVideo(String dir, String name, int w, int h) throws IOException {
        File file = new File(dir, name + ".avi");
        final int result = file.createNewFile() ? 0 : -1;
        recordPath = file.getPath();
        answerRecord(result);
    }

    /** Ends the recording and answers 1 (saved). */
    public void stopRecordVideo() {
        answerRecord(1);
    }

    private void answerRecord(final int result) {
        final String path = recordPath;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.videoRecordCallBack(result, path);
            }
        });
    }
}
