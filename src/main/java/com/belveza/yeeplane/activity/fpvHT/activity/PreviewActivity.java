/*
 * The back button closes the screen. BitmapFactory.decodeFile returns null when the path is
 * missing or cannot be decoded, and the ImageView is then left empty.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belveza.yeeplane.R;

/**
 * Shows the photo named by the "path" extra full screen.
 */
public class PreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find image and back.
        setContentView(R.layout.activity_preview);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(
                BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
