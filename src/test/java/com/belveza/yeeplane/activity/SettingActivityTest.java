/*
 * Opens the settings screen under Robolectric after Wifi.connect and checks where its switches,
 * reset and card controls store and show their values. The address passed to open() picks the set
 * of settings. One address leads to values kept in SaveData and the other to values kept in
 * GlobalSettings. The FH extra changes how the card section behaves. Each helper idles the main
 * looper so the screen's posted work has run before a value is read.
 */
package com.belveza.yeeplane.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.Wifi;
import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.utils.BasePreferences;
import com.belveza.yeeplane.utils.SaveData;
import com.rtspclient.RTDeviceCmd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The card inserted by sdCardSpaceAndFormat is removed after each test so the next screen
     * opens without it.
     */
    @After
    public void noCard() {
        RTDeviceCmd.removeSDCard();
    }

    /**
     * The connection is made before the screen is built, so the screen is created with that
     * address already set.
     */
    private static SettingActivity open(String ip, boolean fh) throws Exception {
        Wifi.connect(ip, "drone");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("FH", fh)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static void click(SettingActivity settings, int id) {
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(SettingActivity settings, int id) {
        return ((Switch) settings.findViewById(id)).isChecked();
    }

    @Test
    public void rtSwitchesShowAndStoreSaveData() throws Exception {
        // Ring is forced off first so that one click must turn it on.
        SaveData.setRing(false);
        SettingActivity settings = open("192.168.99.3", false);
        assertFalse(checked(settings, R.id.swc_ring));
        assertTrue(checked(settings, R.id.swc_save));
        click(settings, R.id.ll_ring);
        click(settings, R.id.ll_right_hand);
        click(settings, R.id.ll_save);
        click(settings, R.id.ll_720p);
        assertTrue(SaveData.getRing());
        assertTrue(SaveData.getRightHand());
        assertFalse(SaveData.getAutoSave());
        // A freshly opened screen reads the stored 720p choice back.
        assertTrue(checked(open("192.168.99.3", false), R.id.swc_720p));
        assertEquals("V1.0", ((TextView) settings.findViewById(R.id.tv_appVersion)).getText().toString());
    }

    @Test
    public void htSwitchesStoreGlobalSettings() throws Exception {
        GlobalSettings.setYawTrim(5);
        SettingActivity settings = open("192.168.51.3", false);
        assertTrue(checked(settings, R.id.swc_save));
        click(settings, R.id.ll_save);
        click(settings, R.id.ll_ring);
        click(settings, R.id.ll_right_hand);
        assertFalse(GlobalSettings.isAutoSave());
        assertEquals(0, GlobalSettings.getYawTrim());
        assertFalse(GlobalSettings.isRingtoneOn());
        assertTrue(GlobalSettings.isRightHandMode());
        // The HT switches leave SaveData alone, so its autosave stays on.
        assertTrue(SaveData.getAutoSave());
    }

    @Test
    public void resetReturnsTrimsToTheirCentre() throws Exception {
        // The trims are moved off centre before the reset; afterwards they read 24, 24 and 48, and
        // the speed preference reads 30.
        SaveData.setCsbhLR(30);
        SaveData.setCsbhSP(0);
        SettingActivity settings = open("192.168.99.3", false);
        click(settings, R.id.ll_reset);
        assertEquals(24, SaveData.getCsbhLR());
        assertEquals(24, SaveData.getCsbhUD());
        assertEquals(48, SaveData.getCsbhSP());
        assertEquals(30, BasePreferences.getSharedPreferences().getInt("speed", 0));
        assertEquals(settings.getString(R.string.reset_to_default_succcess), ShadowToast.getTextOfLatestToast());

        // The HT screen resets GlobalSettings instead and shows a different toast.
        GlobalSettings.setPitchTrim(-7);
        settings = open("192.168.51.3", false);
        click(settings, R.id.ll_reset);
        assertEquals(0, GlobalSettings.getPitchTrim());
        assertEquals(settings.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdCardSpaceAndFormat() throws Exception {
        TextView info = open("192.168.99.3", false).findViewById(R.id.tv_tfInfo);
        // With no card the space label is empty.
        assertEquals("", info.getText().toString());

        RTDeviceCmd.insertSDCard(40, 8.0);
        SettingActivity settings = open("192.168.99.3", false);
        info = settings.findViewById(R.id.tv_tfInfo);
        // A card given 40 and 8.0 shows 3.20 GB of 8.00 GB, that is 0.40 × 8.00; formatting brings
        // the first figure to 0.00.
        assertEquals("3.20 GB/8.00 GB", info.getText().toString());
        click(settings, R.id.tf_format);
        assertEquals("0.00 GB/8.00 GB", info.getText().toString());
        // Calling the space callback with 16, 0, 0 makes the screen report a wrong card type.
        settings.getSDSpaceCallBack(16, 0, 0);
        assertEquals(settings.getString(R.string.sd_card_type_error), ShadowToast.getTextOfLatestToast());

        RTDeviceCmd.insertSDCard(40, 8.0);
        // With the FH extra the label stays empty and formatting reports failure, even with a card
        // inserted.
        settings = open("192.168.99.3", true);
        assertEquals("", ((TextView) settings.findViewById(R.id.tv_tfInfo)).getText().toString());
        click(settings, R.id.tf_format);
        assertEquals(settings.getString(R.string.format_fail), ShadowToast.getTextOfLatestToast());
    }
}
