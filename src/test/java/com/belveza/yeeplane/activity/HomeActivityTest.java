/*
 * Each test opens HomeActivity from the package's launch intent. It sets a Wi-Fi address and SSID
 * through Wifi, clicks a button and reads the activity started. This checks that the address picks
 * the control, settings and help screens, and that the permission answers create the folders or
 * close the screen.
 */
package com.belveza.yeeplane.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.Screenshot;
import com.belveza.yeeplane.Wifi;
import com.belveza.yeeplane.activity.fpv.MainFPVActivity;
import com.belveza.yeeplane.activity.fpvHT.ControlActivity;
import com.belveza.yeeplane.activity.fpvHT.activity.HTFPVHelpActivity;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {
    private HomeActivity home;

    @Before
    public void open() {
        // The same intent the launcher uses, so the screen starts as it does on a phone.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belveza.yeeplane");
        home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // Discards the activities started during setup, so each getNextStartedActivity later
        // returns only what a click started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the permission requests
        }
    }

    /**
     * The Wi-Fi is set before the click so the screen reads the new address. Idling the main
     * looper runs work the click posted.
     */
    private Intent click(String ip, String ssid, int button) throws Exception {
        Wifi.connect(ip, ssid);
        home.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The start command: opens the app as the launcher does and draws target/home.png. */
    @Test
    public void launcherStartsHomeWithVersion() throws Exception {
        // The version label must read v1.0.
        assertEquals("v1.0", ((TextView) home.findViewById(R.id.farui_tv_version)).getText().toString());
        Screenshot.save(home, "home");
    }

    @Test
    public void startPicksTheControlScreenByAddress() throws Exception {
        // Each row is an address, the screen it must open, and the boolean extra that screen must
        // carry, or null when no extra is checked.
        Object[][] cases = {{"172.16.10.2", MainFHActivity.class, "FH"}, {"192.168.1.5", MainFPVActivity.class, "FPV"},
                {"192.168.51.3", ControlActivity.class, "HT-FPV"}, {"192.168.99.4", MainActivity.class, null}};
        for (Object[] c : cases) {
            // Nothing opens at once; the control screen opens only after the delay below.
            assertNull(click((String) c[0], "drone", R.id.farui_btn_start));
            // 500 ms of main looper time lets the delayed start run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), next.getComponent().getClassName());
            if (c[2] != null) {
                // The named extra must be present and true.
                assertTrue(next.getBooleanExtra((String) c[2], false));
            }
        }
    }

    @Test
    public void settingsTellsAnFHAircraft() throws Exception {
        // Default true, so this fails unless FH is present and false on a 192.168.99 address.
        assertFalse(click("192.168.99.4", "drone", R.id.farui_btn_set).getBooleanExtra("FH", true));
        // A 10. address marks the aircraft as FH.
        assertTrue(click("10.1.1.4", "drone", R.id.farui_btn_set).getBooleanExtra("FH", false));
        // The SSID FH-drone alone marks it as FH, on an address that is otherwise not FH.
        assertTrue(click("192.168.99.4", "FH-drone", R.id.farui_btn_set).getBooleanExtra("FH", false));
    }

    @Test
    public void helpPicksThePageByAddress() throws Exception {
        // A 192.168.51 address opens the HT help page; a 192.168.99 address opens the RT page.
        assertEquals(HTFPVHelpActivity.class.getName(),
                click("192.168.51.3", "drone", R.id.farui_btn_help).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(),
                click("192.168.99.4", "drone", R.id.farui_btn_help).getComponent().getClassName());
    }

    @Test
    public void storagePermissionCreatesTheFoldersOrCloses() {
        // The storage request waits for the answer to the first one, or it would be answered empty.
        assertEquals(0, shadowOf(home).getLastRequestedPermission().requestCode);
        // A denied camera request still moves on to the storage request, which uses code 1.
        home.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // With both storage permissions granted, the photo and video folders exist and the screen
        // stays open.
        home.onRequestPermissionsResult(1, storage, granted);
        assertTrue(new File(FileUtil.PHOTO_PATH).isDirectory());
        assertTrue(new File(FileUtil.VIDEO_PATH).isDirectory());
        assertFalse(home.isFinishing());
        // If either storage permission is denied, the screen finishes.
        home.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(home.isFinishing());
    }
}
