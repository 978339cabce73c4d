/*
 * Lets the user choose between two file sources, each opening FileMediaPickActivity with a
 * different "isLocal" extra. The iv_local_video view shows the local image and sends true; the
 * iv_local_photo view shows the card image and sends false. Each click plays a sound when the
 * saved ring setting is on. Finishing also opens MainActivity when this screen was launched with
 * activityName "rt".
 */
package com.belveza.yeeplane.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.utils.SaveData;
import com.belveza.yeeplane.utils.SoundPlayUtils;

public class FileFromPickActivity extends Activity implements View.OnClickListener {
    private ImageView sdCard, folder, back;
    /**
     * Read once in initData; it gates both SoundPlayUtils.init and play, so play is reached here
     * only after init has run.
     */
    private boolean isRing;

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
        sdCard = (ImageView) findViewById(R.id.iv_local_photo);
        folder = (ImageView) findViewById(R.id.iv_local_video);

        // The layout's two views are reused as source buttons: iv_local_video (folder) shows the
        // local image and iv_local_photo (sdCard) the card image, both drawn at 70% size.
        folder.setImageResource(R.mipmap.btn_local);
        sdCard.setImageResource(R.mipmap.btn_card);
        folder.setScaleX(0.7f);
        folder.setScaleY(0.7f);
        sdCard.setScaleX(0.7f);
        sdCard.setScaleY(0.7f);
    }

    private void initEvent() {

    }

    private void initData() {
        back.setOnClickListener(this);
        folder.setOnClickListener(this);
        sdCard.setOnClickListener(this);
        isRing = SaveData.getRing(); // 获取保存的铃声设置
        if (isRing)
            SoundPlayUtils.init(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Intent intentVideo = null;
        Intent intentPhoto = null;
        switch (v.getId()) {
            // The folder button sends isLocal true, so the next screen leaves its layout's button
            // visibility as it is.
            case R.id.iv_local_video:
                intentPhoto = new Intent(FileFromPickActivity.this, FileMediaPickActivity.class);
                intentPhoto.putExtra("isLocal", true);
                intent = intentPhoto;
                startActivity(intent);
                playVoice();
                break;
            // The sdCard button sends isLocal false, which makes the next screen hide its local
            // pair and show the remote pair.
            case R.id.iv_local_photo:
                intentVideo = new Intent(FileFromPickActivity.this, FileMediaPickActivity.class);
                intentVideo.putExtra("isLocal", false);
                intent = intentVideo;
                startActivity(intent);
                playVoice();
                break;
            case R.id.back:
                playVoice();
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // When activityName is "rt", MainActivity is started after finishing; any other value, or
        // none, just returns to the previous screen.
        String activityName = getIntent().getStringExtra("activityName");
        if (activityName != null && activityName.equals("rt"))
            startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * 按钮点击响的声音
     */
    private void playVoice() {
        if (isRing)
            SoundPlayUtils.play(4);
    }

}
