/*
 * Reads the screen size from the display metrics and gives it as an array or as a Rect at the
 * origin.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class UIUtil {
    /** {width, height} of the screen in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The metrics describe the current orientation, so width and height swap when the screen
        // turns.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static Rect getScreenRect(Context context) {
        int[] size = getScreenSize(context);
        // A Rect from (0,0); its right and bottom are the width and height.
        return new Rect(0, 0, size[0], size[1]);
    }
}
