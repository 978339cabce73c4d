/*
 * Builds a PlaneController for this screen and handshakes at once. The controller follows the
 * screen's lifecycle: resume in onResume, pause in onPause, stop in onDestroy. Both list buttons
 * share one click handler, which opens MediaListActivity with a type extra.
 */
package com.belveza.yeeplane.activity.fpvHT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.activity.MediaListActivity;
import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.activity.fpvHT.common.PlaneController;

import org.opencv.android.OpenCVLoader;

/**
 * The HT control screen: PlaneController links it to the aircraft; two buttons open the photo and
 * video lists.
 */
public class ControlActivity extends Activity implements View.OnClickListener {
    private PlaneController planeController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        // Loads the OpenCV native libraries from the app package. This runs before the controller
        // is created.
        OpenCVLoader.initDebug();
        planeController = new PlaneController(this);
        planeController.handshake();
        findViewById(R.id.photo_list).setOnClickListener(this);
        findViewById(R.id.video_list).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, MediaListActivity.class);
        // 0 for the photo_list button and 1 for any other view clicked here, which means
        // video_list.
        intent.putExtra("type", v.getId() == R.id.photo_list ? 0 : 1);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        planeController.resume();
    }

    /** Trims are stored when leaving the screen, if auto-save is on. */
    @Override
    protected void onPause() {
        // The controller is paused first, then the trims are saved; super.onPause comes last.
        planeController.pause();
        if (GlobalSettings.isAutoSave()) {
            GlobalSettings.saveFlightArguments();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the controller before the activity is torn down.
        planeController.stop();
        super.onDestroy();
    }
}
