/*
 * Walks the pick flow: opens FileFromPickActivity as from the RT screen, clicks each source
 * button, then builds FileMediaPickActivity from the returned intent and checks which file screen
 * each button opens. It also checks that back finishes and returns to MainActivity.
 */
package com.belveza.yeeplane.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.belveza.yeeplane.R;
import com.runtop.ui.fileui.RtFilePhoneImageActivity;
import com.runtop.ui.fileui.RtFilePhoneVideoActivity;
import com.runtop.ui.fileui.RtFileSDImageActivity;
import com.runtop.ui.fileui.RtFileSDVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The RT and FPV media pick: source first (SD card or phone), then photos or videos. */
@RunWith(RobolectricTestRunner.class)
public class FilePickTest {
    /**
     * Clicks the view and returns the intent of the activity it started, or null if it started
     * none.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds a fresh media pick screen from the given intent and returns the class name opened by
     * the button. getComponent() fails with an exception if no activity was started.
     */
    private static String opened(Intent pick, int button) {
        FileMediaPickActivity media = Robolectric.buildActivity(FileMediaPickActivity.class, pick).setup().get();
        return click(media, button).getComponent().getClassName();
    }

    @Test
    public void sdAndPhoneButtonsOpenTheirFileScreens() throws Exception {
        // Opened as from the RT screen.
        FileFromPickActivity from = Robolectric.buildActivity(FileFromPickActivity.class,
                new Intent().putExtra("activityName", "rt")).setup().get();
        // On the source screen, iv_local_photo is the SD card choice.
        Intent sd = click(from, R.id.iv_local_photo);
        // The default true makes this fail unless isLocal is present and false.
        assertFalse(sd.getBooleanExtra("isLocal", true));
        FileMediaPickActivity media = Robolectric.buildActivity(FileMediaPickActivity.class, sd).setup().get();
        // With the SD source the local photo button is hidden and the remote buttons are used.
        assertEquals(View.GONE, media.findViewById(R.id.iv_local_photo).getVisibility());
        assertEquals(View.VISIBLE, media.findViewById(R.id.iv_remote_video).getVisibility());
        assertEquals(RtFileSDImageActivity.class.getName(), opened(sd, R.id.iv_remote_photo));
        assertEquals(RtFileSDVideoActivity.class.getName(), opened(sd, R.id.iv_remote_video));

        // iv_local_video is the phone choice on the source screen.
        Intent phone = click(from, R.id.iv_local_video);
        // The default false makes this fail unless isLocal is present and true.
        assertTrue(phone.getBooleanExtra("isLocal", false));
        assertEquals(RtFilePhoneImageActivity.class.getName(), opened(phone, R.id.iv_local_photo));
        assertEquals(RtFilePhoneVideoActivity.class.getName(), opened(phone, R.id.iv_local_video));

        // back both finishes this screen and starts MainActivity.
        Intent back = click(from, R.id.back);
        assertTrue(from.isFinishing());
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The running RT screen comes back, not a second one over it.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                from.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
    }
}
