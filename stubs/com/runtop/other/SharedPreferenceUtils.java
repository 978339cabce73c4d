/*
 * Stand-in for the RT camera SDK's preference helper (outside code that is not served).
 */
package com.runtop.other;

import android.content.Context;

public class SharedPreferenceUtils {
    public static void setDefaultLanguage(Context context, String language) {
        context.getSharedPreferences("rt_sdk", Context.MODE_PRIVATE).edit().putString("language", language).apply();
    }
}
