/*
 * Builds a Robolectric WifiInfo with the given address and SSID and sets it as the app's current
 * Wi-Fi connection.
 */
package com.belveza.yeeplane;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** Puts the phone on a Wi-Fi network with this address. */
public class Wifi {
    public static void connect(String ip, String ssid) throws Exception {
        // A new WifiInfo from the shadow, since WifiInfo has no public constructor.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSSID(ssid);
        // Set on the application's WifiManager, so any later read of the connection info sees this
        // address and SSID until the next call.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }
}
