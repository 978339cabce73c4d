package com.belveza.yeeplane.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;


import com.belveza.yeeplane.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void launcherStartsHomeWithVersion() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belveza.yeeplane");
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertEquals("v1.0", ((TextView) home.findViewById(R.id.farui_tv_version)).getText().toString());
    }
}
