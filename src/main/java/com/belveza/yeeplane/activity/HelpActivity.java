/*
 * Shows one help page and closes when back is tapped; onCreate shows the string resource that
 * helpText() returns, so a subclass changes the page by overriding only that method.
 */
package com.belveza.yeeplane.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belveza.yeeplane.R;

/**
 * Help page on the controls of the RT and FPV screens.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.help_text)).setText(helpText());
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Hook for subclasses: the string resource id to show. This class gives the RT page.
     */
    protected int helpText() {
        return R.string.help_rt;
    }
}
