/*
 * Stand-in for the RT camera (a device, not rebuilt): it holds the state of the stand-in stream and
 * of the camera's SD card, which keeps recording while no screen shows the stream. The camera has
 * no SD card unless a test's own call inserts one.
 */
package com.rtspclient;

import java.util.ArrayList;
import java.util.List;

public class RTDeviceCmd {
    static boolean streamUp;
    static boolean sdCard;
    static boolean sdRecording;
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
        sdRecording = false;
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

    /** Starts a recording on the card, as the file name, or stops it; true when it is now recording. */
    public static boolean toggleSDRecord(String name) {
        sdRecording = !sdRecording;
        if (sdRecording) {
            sdVideos.add(name);
        }
        return sdRecording;
    }

    public static boolean isSDRecording() {
        return sdRecording;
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
