/*
 * Shows a settings screen whose switches and rows set hand mode, ringtone, auto-save and 720p
 * view, reset trim values, and show or format the memory card. For the first three switches, the
 * Wi-Fi address is read again on each load or change. If it contains 192.168.51 the value goes to
 * GlobalSettings; otherwise it goes to SaveData. Card space and formatting go through
 * RtSettingMemoryPresenter, which can be used only after OnServiceConnected has given it the
 * command utility. The presenter answers through getSDSpaceCallBack.
 */
package com.belveza.yeeplane.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.utils.ControlUtil;
import com.belveza.yeeplane.utils.SaveData;
import com.runtop.presenter.RtSettingMemoryPresenter;
import com.runtop.presenter.inter.RtSettingMemoryView;
import com.runtop.ui.RtBaseActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SettingActivity extends RtBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,RtSettingMemoryView {

    private LinearLayout tfFormat;
    private LinearLayout llReset;
    private LinearLayout llRing;
    private LinearLayout llRight;
    private LinearLayout llSave;
    private LinearLayout llView;
    private TextView tv_appVersion;
    private TextView tv_tfInfo;
    private Switch swcSave;
    private Switch swcRight;
    private Switch swcView;
    private Switch swcRing;
    private ImageView back;
    private CheckBox cbSet;
    private SeekBar sbAng;
    private SeekBar sbSpeed;
    private WifiManager wifiManager;
    /**
     * Set to true by each space callback and set back to false only when that callback reports
     * error 3.
     */
    boolean isHaveSDCard = false;
    /**
     * Read from the "FH" intent extra; when true, the card-space query is skipped and formatting
     * is refused.
     */
    Boolean isFh = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The WifiManager is taken before InitView, because InitView reads the connection address
        // from it straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_set);
        presenter = new RtSettingMemoryPresenter(this);
        wifiManager=(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // InitView sets the switches' initial states before bindOnclik attaches the change
        // listener, so loading saved values writes nothing back.
        InitView();
        bindOnclik();
        doBund();
        try {
            isFh = getIntent().getBooleanExtra("FH",false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void InitView(){

        // The address is read here once, and every onClick and onCheckedChanged branch that
        // depends on it reads it again, so a network change while the screen is open changes where
        // later writes go.
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiinfo.getIpAddress();
        String ip = intToIp(ipAddress);
        Log.d("test","ip = "+ip);
        back = (ImageView) findViewById(R.id.back);
        llReset = (LinearLayout) findViewById(R.id.ll_reset);
        llRing = (LinearLayout) findViewById(R.id.ll_ring);
        llRight = (LinearLayout) findViewById(R.id.ll_right_hand);
        llSave = (LinearLayout) findViewById(R.id.ll_save);
        llView = (LinearLayout) findViewById(R.id.ll_720p);
        tfFormat = (LinearLayout) findViewById(R.id.tf_format);

        swcSave = (Switch) findViewById(R.id.swc_save);
        if(ip!=null&&ip.contains("192.168.51")){
            swcSave.setChecked(GlobalSettings.isAutoSave());
        }else{
            swcSave.setChecked(SaveData.getAutoSave());
        }
        swcRight = (Switch) findViewById(R.id.swc_right_hand);
        if(ip!=null&&ip.contains("192.168.51")){
            swcRight.setChecked(GlobalSettings.isRightHandMode());
        }else{
            swcRight.setChecked(SaveData.getRightHand());
        }
        swcView = (Switch) findViewById(R.id.swc_720p);
        // The 720p switch always uses SaveData, whatever the address.
        swcView.setChecked(SaveData.getView720p());
        swcRing = (Switch) findViewById(R.id.swc_ring);
        if(ip!=null&&ip.contains("192.168.51")){
            swcRing.setChecked(GlobalSettings.isRingtoneOn());
        }else{
            swcRing.setChecked(SaveData.getRing());
        }
        tv_appVersion = (TextView) findViewById(R.id.tv_appVersion);
        // The label is "V" followed by this package's versionName.
        tv_appVersion.setText("V"+getVersion());
        tv_tfInfo = (TextView) findViewById(R.id.tv_tfInfo);

    }
    private String getVersion() {
        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(this.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package name, so a missing package is treated as
            // impossible rather than handled.
            throw new AssertionError();
        }
    }
    public void bindOnclik(){
        back.setOnClickListener(this);
        llReset.setOnClickListener(this);
        llRing.setOnClickListener(this);
        llSave.setOnClickListener(this);
        llView.setOnClickListener(this);
        llRight.setOnClickListener(this);
        llRight.setOnClickListener(this);
        tfFormat.setOnClickListener(this);
        swcRing.setOnCheckedChangeListener(this);
        swcSave.setOnCheckedChangeListener(this);
        swcRight.setOnCheckedChangeListener(this);
        swcView.setOnCheckedChangeListener(this);
    }

    @Override
    public void OnServiceConnected() {
        // The command utility must reach the presenter before getSDSpace or formatSD can be used,
        // which is why the space query is made here and not in onCreate.
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        if(!isFh){
            presenter.getSDSpace();
        }else{
            tfFormat.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            },1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.ll_reset:
                // The address decides which store is reset: GlobalSettings resets its own flight
                // arguments, while SaveData gets each trim value and a speed of 30.
                WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiinfo.getIpAddress();
                String ip = intToIp(ipAddress);
                Log.d("test","ip = "+ip);
                if(ip!=null&&ip.contains("192.168.51")){
                    GlobalSettings.resetFlightArguments();
                    Toast.makeText(this,getString(R.string.reset_success), Toast.LENGTH_SHORT).show();
                }else{

                    // Each trim value is set to half the span MAX−MIN, rounded. For example, a
                    // span of 0 to 25 gives 25/2f = 12.5, which Math.round turns into 13.
                    SaveData.setCsbhLR(Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT.MAX-ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN)/2f));
                    SaveData.setCsbhUD(Math.round((ControlUtil.FINE_TUNING_BEFORE_AFTER.MAX-ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN)/2f));
                    SaveData.setCsbhSP(Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MAX-ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN)/2f));
                    SaveData.setSpeed(30);
                    Toast.makeText(this, R.string.reset_to_default_succcess, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_right_hand:
                // Tapping a row calls performClick on its switch, which toggles it and fires
                // onCheckedChanged, so row taps and direct switch taps share one saving path.
                swcRight.performClick();
                break;
            case R.id.ll_ring:
                swcRing.performClick();
                break;
            case R.id.ll_save:
                swcSave.performClick();
                break;
            case R.id.ll_720p:
                swcView.performClick();
                break;
            case R.id.tf_format:
                if(!isHaveSDCard){
                }
                // The request is sent to the presenter only when not in FH mode; in FH mode the
                // user sees the format-fail message instead.
                if(!isFh){
                    presenter.formatSD();
                }else{
                    Toast.makeText(SettingActivity.this,R.string.format_fail,Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * Turns an int address that stores its first octet in the lowest byte into dotted form. For
     * example, 0x0132A8C0 gives 192.168.50.1. The & 0xFF mask keeps each octet between 0 and 255,
     * even for negative ints. A value of 0 means Wi-Fi reported no address, so the method looks at
     * the network interfaces instead.
     */
    public String intToIp(int i) {
        if(i!=0) {
            return (i & 0xFF) + "." +
                    ((i >> 8) & 0xFF) + "." +
                    ((i >> 16) & 0xFF) + "." +
                    (i >> 24 & 0xFF);
        }else
        {
            return getLocalIpAddress();
        }
    }

    /**
     * Gives the first address on any interface that is neither loopback nor link-local. This can
     * be an IPv6 address, which then never contains 192.168.51. It gives null when no interface
     * has such an address or the interfaces can't be listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    @Override
    public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {

        // A change event comes both from a direct tap on a switch and from performClick on its
        // row.
        switch (buttonView.getId()) {
            // 是否使用右手模式
            case R.id.swc_right_hand:
                WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiinfo.getIpAddress();
                String ip = intToIp(ipAddress);
                Log.d("test","ip = "+ip);
                // The store is chosen again at the moment of change, from the current address, and
                // not from the one read at startup.
                if(ip!=null&&ip.contains("192.168.51")){
                    GlobalSettings.changeRightHandModePreference(isChecked);
                }else{
                    SaveData.setRightHand(isChecked);
                }
                break;

            //是否打开声音
            case R.id.swc_ring:
                WifiInfo wifiinfo1 = wifiManager.getConnectionInfo();
                int ipAddress1 = wifiinfo1.getIpAddress();
                String ip1 = intToIp(ipAddress1);
                Log.d("test","ip = "+ip1);
                if(ip1!=null&&ip1.contains("192.168.51")){
                    GlobalSettings.changeRingtonePreference(isChecked);
                }else {
                    SaveData.setRing(isChecked);
                }
                break;

            //是否保存视频
            case R.id.swc_save:
                WifiInfo wifiinfo2 = wifiManager.getConnectionInfo();
                int ipAddress2 = wifiinfo2.getIpAddress();
                String ip2 = intToIp(ipAddress2);
                Log.d("test","ip = "+ip2);
                if(ip2!=null&&ip2.contains("192.168.51")){
                    GlobalSettings.changeAutoSavePreference(isChecked);
                }else{
                    SaveData.setAutoSave(isChecked);
                }
                break;
            case R.id.swc_720p:
                SaveData.setView720p(isChecked);
                break;
        }
    };
    @Override
    public void getSDSpaceCallBack(int error, double space, double totalSpace) {
        Log.d("test","space = "+space + "   totalSpace = "+totalSpace);
        // The flag is set first and then cleared only for error 3. Error 16 keeps it true, shows
        // the card-type message and leaves the space label unchanged.
        isHaveSDCard = true;
        if(error == 3){
            isHaveSDCard = false;
        }else if(error == 16){
            Toast.makeText(this,R.string.sd_card_type_error,Toast.LENGTH_SHORT).show();
        }else{
            // The space value is treated as a percentage, with anything above 100 clamped down.
            // For example, space 25 and total 32 give "8.00 GB/32.00 GB".
            if(space>100){
                space = 100;
            }
            tv_tfInfo.setText(String.format("%.2f",(float) space/100f*totalSpace)+" GB/"+String.format("%.2f",totalSpace)+" GB");
        }
    }

    @Override
    public Context getMyContext() {
        return this;
    }

    /**
     * Created in onCreate and detached in onDestroy, so it can't be used before the first or after
     * the second.
     */
    RtSettingMemoryPresenter presenter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is detached before unBund, so no callback reaches this activity after it
        // is destroyed.
        presenter.dettach();
        unBund();
    }
}
