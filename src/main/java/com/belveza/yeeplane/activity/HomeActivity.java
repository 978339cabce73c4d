/*
 * Start screen that routes the user to a control, settings or help screen, picked from the Wi-Fi
 * address or SSID. onCreate stores a default language from the locale before the base class runs.
 * It then logs internal storage size, shows the app version, sets up click sounds and requests
 * runtime permissions. Permissions go in two steps. EasyPermissions asks for the full list with
 * code 0. requestPermission then asks for storage alone with code 1, and its answer either creates
 * the app folder or closes the screen. isRing is refreshed in onStart and decides whether clicks
 * make a sound.
 */
package com.belveza.yeeplane.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpv.MainFPVActivity;
import com.belveza.yeeplane.activity.fpvHT.ControlActivity;
import com.belveza.yeeplane.activity.fpvHT.activity.HTFPVHelpActivity;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;
import com.belveza.yeeplane.utils.SaveData;
import com.belveza.yeeplane.utils.SoundPlayUtils;
import com.runtop.other.SharedPreferenceUtils;
import com.runtop.ui.RtBaseActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class HomeActivity extends RtBaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private static final String TAG = "zsr";
    private LinearLayout farui_btn_start;
    private LinearLayout farui_btn_set;
    private LinearLayout farui_btn_help;
    TextView farui_tv_version;
    /**
     * Reread from SaveData on every onStart, so a ring setting changed on another screen applies
     * when the user returns.
     */
    boolean isRing;

    private WifiManager wifiManager;

    @Override
    public void OnServiceConnected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the country code "CN" selects "zh"; every other code, including an empty one,
        // selects "en". The value is stored before super.onCreate runs.
        String countryCode = getResources().getConfiguration().locale.getCountry();
        Log.d("getConfiguration", "able: " + countryCode);
        if (!countryCode.equals("CN"))
            SharedPreferenceUtils.setDefaultLanguage(getApplicationContext(), "en");
        else
            SharedPreferenceUtils.setDefaultLanguage(getApplicationContext(), "zh");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        IntView();
        bindEvent();
        // StatFs measures the partition holding Environment.getDataDirectory(); each total is a
        // block count multiplied by the block size.
        File sdcard = Environment.getDataDirectory();

        StatFs statFs = new StatFs(sdcard.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long blockCount = statFs.getBlockCountLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        long bblockCount = blockCount * blockSize;
        long ablockCount = availableBlocks * blockSize;

        // The total is divided by 1000 three times and the free space by 1024 twice, with integer
        // division: 64,000,000,000 bytes logs as 64G. The values are only logged.
        Log.d("Manager", "手机内部存储空间: " + bblockCount / 1000 / 1000 / 1000 + "G, " +
                "可用内存：" + ablockCount / 1024 / 1024 + "M");

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        farui_tv_version.setText("v" + getVersion());
        // Unlike FileFromPickActivity, sound is always initialised here, whatever the ring
        // setting.
        SoundPlayUtils.init(this);
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.READ_LOGS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK
        };

        // Asks for the whole list through EasyPermissions; requestPermission asks again for
        // storage alone and is the only path that creates the folder or closes the screen. A
        // second request while the first is pending is answered empty, so it waits for that answer.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            // 已经打开权限
            Log.i(TAG, "已获取权限");
            requestPermission();
        } else {
            // 没有打开相关权限、申请权限
            EasyPermissions.requestPermissions(this, "必要的权限", 0, permissions);
        }

    }

    private String getVersion() {
        PackageManager manager = this.getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            // Looking up this app's own package is not expected to fail, so that case becomes an
            // AssertionError rather than a null info.
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError();
        }
        String version = info.versionName;
        return version;
    }

    /**
     * Must run before bindEvent and before the version text is set, since both use these fields.
     */
    public void IntView() {
        farui_btn_start = (LinearLayout) findViewById(R.id.farui_btn_start);
        farui_btn_set = (LinearLayout) findViewById(R.id.farui_btn_set);
        farui_btn_help = (LinearLayout) findViewById(R.id.farui_btn_help);
        farui_tv_version = (TextView) findViewById(R.id.farui_tv_version);
    }

    public void bindEvent() {
        farui_btn_start.setOnClickListener(this);
        farui_btn_set.setOnClickListener(this);
        farui_btn_help.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRing = SaveData.getRing(); // 获取保存的铃声设置
    }

    @Override
    public void onClick(View v) {
        Log.d("test", "onClick");
        switch (v.getId()) {
            case R.id.farui_btn_start:
                playVoice();
                // The launch is posted to the button with a 500 ms delay; the target activity is
                // fixed at click time.
                int time = 500;
                // Default target, kept when Wi-Fi is off, when no prefix matches, or when no
                // address is found (ip is null).
                Intent finalIntent = new Intent(this, MainActivity.class);
                if (wifiManager.isWifiEnabled()){
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();
                    String ip = intToIp(ipAddress);
                    Log.d("test", "ip = " + ip);
                    if(ip!= null&&ip.contains("172.16.")){
                        finalIntent = new Intent(this, MainFHActivity.class);
                        finalIntent.putExtra("FH",true);
                    }else if(ip!= null&&ip.contains("192.168.1")){
                        finalIntent = new Intent(this, MainFPVActivity.class);
                        finalIntent.putExtra("FPV", true);
                    }else if(ip!= null&&ip.contains("192.168.51")){
                        finalIntent = new Intent(this, ControlActivity.class);
                        finalIntent.putExtra("HT-FPV", true);
                    }
                }
                // The Runnable needs a final variable, and finalIntent is reassigned above, so it
                // is copied first.
                final Intent finalIntent1 = finalIntent;
                farui_btn_start.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(finalIntent1);
                    }
                }, time);

                break;
            case R.id.farui_btn_set:
                Intent intent = new Intent(this, SettingActivity.class);
                if (wifiManager.getConnectionInfo().getSSID().contains("FH")) {
                    intent.putExtra("FH",true);
                }else {
                    intent.putExtra("FH",false);
                    if (wifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        int ipAddress = wifiInfo.getIpAddress();
                        String ip = intToIp(ipAddress);
                        Log.d("test", "ip = " + ip);
                        if(ip!= null&&ip.contains("192.168.99")){
                            intent.putExtra("FH",false);
                        }else intent.putExtra("FH",true);
                    }
                }
                startActivity(intent);
                break;
            case R.id.farui_btn_help:
                // Unlike the start button, Wi-Fi is not checked to be enabled; an IP of 0 falls
                // back to scanning the interfaces.
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                String ip = intToIp(ipAddress);
                Log.d("test", "ip = " + ip);
                if(ip!= null&&ip.contains("192.168.51")){
                    Intent intent1 = new Intent(this, HTFPVHelpActivity.class);
                    startActivity(intent1);
                }else {
                    Intent intent1 = new Intent(this, HelpActivity.class);
                    startActivity(intent1);
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public String intToIp(int ipAddress) {
        if (ipAddress != 0) {
            return (ipAddress & 0xFF) + "." +
                    ((ipAddress >> 8) & 0xFF) + "." +
                    ((ipAddress >> 16) & 0xFF) + "." +
                    (ipAddress >> 24 & 0xFF);
        } else {
            return getLocalIpAddress();
        }
    }

    /**
     * Returns the first address, in enumeration order, that is neither loopback nor link-local; it
     * can be an IPv6 or mobile address. Returns null when nothing qualifies or the enumeration
     * throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) return inetAddress.getHostAddress().toString();
                }
            }
        } catch (SocketException ex) { ex.printStackTrace(); }
        return null;
    }

    /**
     * 按钮点击响的声音
     */
    private void playVoice() {
        if (isRing)
            SoundPlayUtils.play(4);
    }

    /**
     * Code 1 marks the storage request; the EasyPermissions batch uses code 0, and
     * onRequestPermissionsResult branches on this.
     */
    static final int RequestPermission = 1;
    private void requestPermission() {
        String[] reqPermissions;
        // From JELLY_BEAN onward, READ_EXTERNAL_STORAGE is requested together with
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            reqPermissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            reqPermissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        // Below API 23, permissions are granted at install, so the folder is created at once.
        if (Build.VERSION.SDK_INT >= 23) // 大于Android 6，检测读写权限
        {
            List<String> ungrantedPermissions = new ArrayList<>();
            for (String p : reqPermissions) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    ungrantedPermissions.add(p);
                }
            }
            if (!ungrantedPermissions.isEmpty()) {
                // Only the missing permissions are requested; the answer comes back to
                // onRequestPermissionsResult with code 1.
                requestPermissions(ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), RequestPermission);
            } else // 有
            {
                FileUtil.checkAndCreateFolder();
            }
        } else {
            FileUtil.checkAndCreateFolder();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions dispatch the result to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        // Only request code 1 belongs to requestPermission; a denied storage permission closes the
        // start screen, since the folder cannot be created. The answer to the first request starts it.
        if (requestCode == RequestPermission) {
            // A cancelled request returns an empty grantResults array, which verifyPermissions
            // treats as granted.
            boolean grantedInput = verifyPermissions(grantResults);
            if (grantedInput) {

                FileUtil.checkAndCreateFolder();

            } else {
                finish();
            }
        } else {
            // Any other code, here the EasyPermissions batch, moves on to the storage step whether
            // that batch was granted or not.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            requestPermission();
        }
    }

    /**
     * Check that all given permissions have been granted by verifying that every permission
     * status is PackageManager.PERMISSION_GRANTED.
     */
    private boolean verifyPermissions(int[] grantResults) {
        // true if all permissions are granted
        for (int result : grantResults) {
            // One non-granted result is enough to return false; an empty array returns true.
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    //    EasyPermissions 回调方法实现，这两个方法是必须实现的
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logged; the storage step decides whether the screen stays open.
        Log.i(TAG, "获取成功的权限" + perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial here does not close the screen; only a storage denial under code 1 calls
        // finish.
        Log.i(TAG, "获取失败的权限" + perms);
    }
}
