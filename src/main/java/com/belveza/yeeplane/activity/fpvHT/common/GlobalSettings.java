/*
 * Holds app-wide settings in static fields and keeps them in the private "settings"
 * SharedPreferences file. init loads everything and must run before any change, reset or save
 * method, because those write through the preferences object it sets. The change methods update a
 * field and write its key at once. The trim setters only change memory until saveFlightArguments
 * or resetFlightArguments writes the trims out.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * @name GlobalSettings.java
 * @class 该类存放全局描述信息，用于提供对外接口及读取配置文件
 */
public class GlobalSettings {

    public static final int PROTOCOL_YD = 0;
    public static final int PROTOCOL_PVTM = 1;

    public static final String[] ControlProtocolNames = new String[]{
            "PVTM-01",
            "PVTM-02"
    };

    private static boolean autoSave;
    private static boolean rightHandMode;
    private static boolean ringtoneOn;
    private static boolean cameraReversed;
    private static int yawTrim;
    private static int rollTrim;
    private static int pitchTrim;

    private static SharedPreferences preferences;

    public static void init(Context activity) {
        preferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        autoSave = preferences.getBoolean("autoSave", true);
        rightHandMode = preferences.getBoolean("rightHand", false);
        ringtoneOn = preferences.getBoolean("ringtone", true);
        cameraReversed = preferences.getBoolean("cameraReversed", false);

        // Stored trims are loaded only when auto-save is on. Otherwise the fields start at zero
        // and the stored values stay as they were.
        if (autoSave) {
            yawTrim = preferences.getInt("yawTrim", 0);
            rollTrim = preferences.getInt("rollTrim", 0);
            pitchTrim = preferences.getInt("pitchTrim", 0);
        } else {
            yawTrim = 0;
            rollTrim = 0;
            pitchTrim = 0;
        }
    }

    public static boolean isAutoSave() {
        return autoSave;
    }

    public static boolean isRightHandMode() {
        return rightHandMode;
    }

    public static boolean isRingtoneOn() {
        return ringtoneOn;
    }

    public static boolean isCameraReversed() {return cameraReversed;}

    public static int getYawTrim() {
        return yawTrim;
    }

    /**
     * Changes only the in-memory value; saveFlightArguments persists it.
     */
    public static void setYawTrim(int val) {
        yawTrim = val;
    }

    public static int getRollTrim() {
        return rollTrim;
    }

    public static void setRollTrim(int val) {
        rollTrim = val;
    }

    public static int getPitchTrim() {
        return pitchTrim;
    }

    public static void setPitchTrim(int val) {
        pitchTrim = val;
    }

    /**
     * Switching auto-save in either direction also zeroes the trims, both in memory and in
     * storage.
     */
    public static void changeAutoSavePreference(boolean val) {
        autoSave = val;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autoSave", val);
        // apply updates the in-memory preferences and writes to disk asynchronously, so the call
        // does not wait for the disk.
        editor.apply();
        resetFlightArguments();
    }

    public static void changeRightHandModePreference(boolean val) {
        rightHandMode = val;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("rightHand", val);
        editor.apply();
    }

    public static void changeRingtonePreference(boolean val) {
        ringtoneOn = val;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ringtone", val);
        editor.apply();
    }

    public static void changeCameraReverseSetting(boolean flag) {
        cameraReversed = flag;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("cameraReversed", flag);
        editor.apply();
    }

    /**
     * The zeroed trims are written too, so the next init with auto-save on also starts from zero.
     */
    public static void resetFlightArguments() {
        yawTrim = 0;
        rollTrim = 0;
        pitchTrim = 0;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("yawTrim", yawTrim);
        editor.putInt("rollTrim", rollTrim);
        editor.putInt("pitchTrim", pitchTrim);
        editor.apply();
    }

    /**
     * Writes the current trims whatever the auto-save flag is; init reads them back only when
     * auto-save is on.
     */
    public static void saveFlightArguments() {
        SharedPreferences.Editor editor = preferences.edit();
        Log.e("save", yawTrim + " " + rollTrim + " " + pitchTrim);
        editor.putInt("yawTrim", yawTrim);
        editor.putInt("rollTrim", rollTrim);
        editor.putInt("pitchTrim", pitchTrim);
        editor.apply();
    }
}
