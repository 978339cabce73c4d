/*
 * Stand-in for the RT camera SDK's system helpers (outside code that is not served).
 */
package com.runtop.other;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.Locale;

public class SystemUtils {
    /** Seconds as "HH:MM:SS". */
    public static String getTimerByPts(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /** Has the media scanner pick up the file. */
    public static void mediaFrush(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
