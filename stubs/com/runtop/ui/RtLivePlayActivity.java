/*
 * Stand-in for the RT camera SDK's live preview screen (outside code that is not served). Its plain
 * stand-in stream shows one flat picture (two side by side in split screen); once the screen has
 * started it reports callBack_loading(), callBack_loadEnd(true) and then whether the camera's SD
 * card is recording (callBack_isSDCardRecord). The callBack_* methods are the SDK's hooks for its
 * subclasses and do nothing here.
 */
package com.runtop.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rtspclient.RTDeviceCmd;
import com.runtop.presenter.RtLivePlayPresenter;

public class RtLivePlayActivity extends Activity implements View.OnClickListener {
    protected FrameLayout rtLayoutPreView;
    protected Button rtBtnTakePic;
    protected Button rtBtnSplitScreen;
    protected RtLivePlayPresenter rtPresenter;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView secondPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 70, 90));

        LinearLayout pictures = new LinearLayout(this);
        ImageView picture = picture(frame);
        secondPicture = picture(frame);
        secondPicture.setVisibility(View.GONE);
        pictures.addView(picture);
        pictures.addView(secondPicture);

        rtBtnTakePic = button("SNAP");
        rtBtnSplitScreen = button("SPLIT");
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(rtBtnTakePic);
        buttons.addView(rtBtnSplitScreen);

        rtLayoutPreView = new FrameLayout(this);
        rtLayoutPreView.addView(pictures);
        rtLayoutPreView.addView(buttons, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(rtLayoutPreView);
        rtPresenter = new RtLivePlayPresenter(this, frame, pictures);
    }

    private ImageView picture(Bitmap frame) {
        ImageView view = new ImageView(this);
        view.setImageBitmap(frame);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return view;
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        return button;
    }

    /** Hides the SDK's own buttons. */
    public void hideUI() {
        rtBtnTakePic.setVisibility(View.GONE);
        rtBtnSplitScreen.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack_loading();
                RTDeviceCmd.setStreamUp(true);
                callBack_loadEnd(true);
                callBack_isSDCardRecord(RTDeviceCmd.isSDRecording());
            }
        });
    }

    @Override
    protected void onStop() {
        RTDeviceCmd.setStreamUp(false);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v == rtBtnTakePic) {
            // The camera answers a snapshot later, from the network: with an SD card it stores the
            // picture there, without one it asks the phone to save it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rtPresenter.isHaveSDCard()) {
                        RTDeviceCmd.sdFiles(true).add("IMG_" + System.currentTimeMillis() + ".jpg");
                        callBack_setTakePicState(true);
                    } else {
                        callBack_rvsData("SNAP_OK".getBytes(), 0);
                    }
                }
            });
        } else if (v == rtBtnSplitScreen) {
            secondPicture.setVisibility(secondPicture.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }
    }

    public void callBack_loading() {
    }

    public void callBack_loadEnd(boolean isSuccess) {
    }

    public void callBack_setTakePicState(boolean state) {
    }

    public void callBack_isSDCardRecord(boolean isRecordOn) {
    }

    public void callBack_setRecordState(boolean isSuccess, boolean status) {
    }

    public void callBack_getSaveFrameCount(int saveFrameCount) {
    }

    public void callBack_rvsData(byte[] data, int port) {
    }
}
