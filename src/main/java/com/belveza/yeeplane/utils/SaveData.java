/*
 * Static getters and setters over BasePreferences keys. Each getter passes a default. On/off
 * settings default to auto-save on, right hand off, ring on and 720p off. Each trim defaults to
 * the centre of its ControlUtil range.
 */
package com.belveza.yeeplane.utils;

import com.belveza.yeeplane.entity.Control;

/**
 * Settings of the RT and FPV screens. Trims are stored as seek bar progress, 0..MAX-MIN of their
 * ControlUtil range, and start at its centre.
 */
public class SaveData extends BasePreferences {

    public static boolean getAutoSave() {
        return getValue("autoSave", true);
    }

    public static void setAutoSave(boolean autoSave) {
        setValue("autoSave", autoSave);
    }

    public static boolean getRightHand() {
        return getValue("rightHand", false);
    }

    public static void setRightHand(boolean rightHand) {
        setValue("rightHand", rightHand);
    }

    public static boolean getRing() {
        return getValue("ring", true);
    }

    public static void setRing(boolean ring) {
        setValue("ring", ring);
    }

    public static boolean getView720p() {
        return getValue("view720p", false);
    }

    public static void setView720p(boolean view720p) {
        setValue("view720p", view720p);
    }

    /**
     * Keyed by csbhLR; the default is the centre of the left/right trim range.
     */
    public static int getCsbhLR() {
        return getValue("csbhLR", centre(ControlUtil.FINE_TUNING_LEFT_RIGHT));
    }

    public static void setCsbhLR(int progress) {
        setValue("csbhLR", progress);
    }

    public static int getCsbhUD() {
        return getValue("csbhUD", centre(ControlUtil.FINE_TUNING_BEFORE_AFTER));
    }

    public static void setCsbhUD(int progress) {
        setValue("csbhUD", progress);
    }

    public static int getCsbhSP() {
        return getValue("csbhSP", centre(ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN));
    }

    public static void setCsbhSP(int progress) {
        setValue("csbhSP", progress);
    }

    public static void setSpeed(int speed) {
        setValue("speed", speed);
    }

    /**
     * The centre is taken from the range's width, not offset by MIN, because the stored value is
     * seek bar progress. For MAX-MIN = 33, 16.5 rounds up to 17.
     */
    private static int centre(Control control) {
        return Math.round((control.MAX - control.MIN) / 2f);
    }
}
