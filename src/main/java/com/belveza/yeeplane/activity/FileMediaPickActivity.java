/*
 * Shows a menu of four file browsers: phone video, phone photo, SD video and SD photo, each opened
 * with a plain Intent. The launching Intent's "isLocal" flag decides which pair the user sees.
 * When it is false, the local pair is hidden and the remote pair is shown; when it is true,
 * visibility stays as the layout sets it. Back finishes the screen, and activityName "rt" reopens
 * MainActivity, as in FileFromPickActivity.
 */
package com.belveza.yeeplane.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.belveza.yeeplane.R;
import com.runtop.ui.fileui.RtFilePhoneImageActivity;
import com.runtop.ui.fileui.RtFilePhoneVideoActivity;
import com.runtop.ui.fileui.RtFileSDImageActivity;
import com.runtop.ui.fileui.RtFileSDVideoActivity;

public class FileMediaPickActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView ivLocalVideo, ivLocalPhoto, ivRemoteVideo, ivRemotePhoto, back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_pick);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        ivLocalVideo = (ImageView)findViewById(R.id.iv_local_video);
        ivLocalPhoto = (ImageView)findViewById(R.id.iv_local_photo);
        ivRemoteVideo = (ImageView) findViewById(R.id.iv_remote_video);
        ivRemotePhoto = (ImageView) findViewById(R.id.iv_remote_photo);

        // The launching Intent must carry extras, or getExtras() returns null and this call
        // throws. If extras exist but "isLocal" is absent, it reads as false and the remote pair
        // is shown.
        boolean  isLocal =getIntent().getExtras()
                .getBoolean("isLocal");
        // Only the false case changes visibility; with true, the layout's own visibility is used
        // unchanged.
        if(!isLocal ){
            ivLocalPhoto.setVisibility(View.GONE);
            ivLocalVideo.setVisibility(View.GONE);
            ivRemotePhoto.setVisibility(View.VISIBLE);
            ivRemoteVideo.setVisibility(View.VISIBLE);
        }

    }

    private void initEvent() {

    }

    /**
     * Listeners go on all five views, including ones hidden with GONE, which cannot receive clicks
     * while hidden.
     */
    private void initData() {
        back.setOnClickListener(this);
        ivLocalVideo.setOnClickListener(this);
        ivLocalPhoto.setOnClickListener(this);
        ivRemoteVideo.setOnClickListener(this);
        ivRemotePhoto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each button maps to one browser activity, and no extras are passed on to it.
            case R.id.iv_local_video:
                Intent intentVideo = new Intent(FileMediaPickActivity.this, RtFilePhoneVideoActivity.class);
                startActivity(intentVideo);
                break;
            case R.id.iv_local_photo:
                Intent intentPhoto = new Intent(FileMediaPickActivity.this, RtFilePhoneImageActivity.class);
                startActivity(intentPhoto);
                break;
            case R.id.iv_remote_video:
                startActivity(new Intent(this,RtFileSDVideoActivity.class));
                break;

            case R.id.iv_remote_photo:
                startActivity(new Intent(this, RtFileSDImageActivity.class));
                break;

            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Same rule as FileFromPickActivity: a null or other activityName simply returns to the
        // previous screen.
        String activityName = getIntent().getStringExtra("activityName");
        if (activityName != null && activityName.equals("rt"))
            startActivity(new Intent(this, MainActivity.class));
    }

}
