/*
 * Formats values for display: bytes as hex text through JPEGFactory, and milliseconds as minutes
 * and seconds.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import com.belveza.yeeplane.activity.fpvHT.common.JPEGFactory;

import java.util.Locale;

public class TransformUtil {
    /** Hex bytes separated by spaces. */
    public static String bytesToHexStr(byte[] data) {
        return JPEGFactory.bytesToHexString(data, 0, data.length);
    }

    /** Milliseconds as "mm:ss". */
    public static String ms2sec(int ms) {
        // Integer division drops the leftover milliseconds: 125999 ms gives 125 s, shown as
        // "02:05".
        int sec = ms / 1000;
        // Minutes are not capped at 59: 6000000 ms gives "100:00".
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    public static String ms2sec(String ms) {
        // Integer.parseInt throws NumberFormatException on text that is not a whole number.
        return ms2sec(Integer.parseInt(ms));
    }
}
