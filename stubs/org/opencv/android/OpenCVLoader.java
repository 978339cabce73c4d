/*
 * Stand-in for the Android half of OpenCV (not served for a JVM): loads the native library that the
 * served desktop build (org.openpnp:opencv) carries for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
