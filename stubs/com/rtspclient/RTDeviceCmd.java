/*
 * Stand-in for the RT camera (a device, not rebuilt): it holds the state of the stand-in stream and
 * of the camera's SD card. The camera has no SD card unless a test's own call inserts one.
 */
package com.rtspclient;

import java.util.ArrayList;
import java.util.List;

public class RTDeviceCmd {
    static boolean streamUp;
    static boolean sdCard;
    static double sdUsedPercent;
    static double sdTotalGB;
    static final List<String> sdPhotos = new ArrayList<>();
    static final List<String> sdVideos = new ArrayList<>();

    /** True while the stand-in stream is up. */
    public static boolean checkConnectState() {
        return streamUp;
    }

    public static void setStreamUp(boolean up) {
        streamUp = up;
    }

    /** Gives the camera an SD card with its used share (percent) and size (GB). Tests only. */
    public static void insertSDCard(double usedPercent, double totalGB) {
        sdCard = true;
        sdUsedPercent = usedPercent;
        sdTotalGB = totalGB;
    }

    public static void removeSDCard() {
        sdCard = false;
        sdPhotos.clear();
        sdVideos.clear();
    }

    public static boolean hasSDCard() {
        return sdCard;
    }

    public static double sdUsedPercent() {
        return sdUsedPercent;
    }

    public static double sdTotalGB() {
        return sdTotalGB;
    }

    /** The files on the card: photos, or videos. */
    public static List<String> sdFiles(boolean photos) {
        return photos ? sdPhotos : sdVideos;
    }

    public static void formatSD() {
        sdPhotos.clear();
        sdVideos.clear();
        sdUsedPercent = 0;
    }
}
