/*
 * Stand-in for the RT camera SDK's constants (outside code that is not served): the customer id and
 * the phone folders where the SDK keeps snapshots and recordings.
 */
package com.dash;

import android.os.Environment;

import java.io.File;

public class Const {
    public static String PHONE_RECORD_PATH;
    public static String PHONE_SNAPSHOT_PATH;
    private static String customerId;

    public static void setCustomerID(String id) {
        customerId = id;
    }

    /** Folders under external storage: root/video for recordings, root/photo for snapshots. */
    public static void setFileFolder(String root, String video, String photo) {
        String base = Environment.getExternalStorageDirectory().getPath() + File.separator + root;
        PHONE_RECORD_PATH = base + File.separator + video;
        PHONE_SNAPSHOT_PATH = base + File.separator + photo;
    }
}
