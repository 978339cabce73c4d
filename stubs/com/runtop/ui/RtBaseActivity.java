/*
 * Stand-in for the RT camera SDK's base activity (outside code that is not served). doBund() binds
 * the SDK's device service; as with a bound service, the connection arrives later on the main
 * thread and calls OnServiceConnected().
 */
package com.runtop.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.rtspclient.RTDeviceCmd;

public abstract class RtBaseActivity extends Activity {
    protected RTDeviceCmd rtDeviceCmdUtils;
    private boolean bound;

    public abstract void OnServiceConnected();

    public void doBund() {
        bound = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bound && !isDestroyed()) {
                    rtDeviceCmdUtils = new RTDeviceCmd();
                    OnServiceConnected();
                }
            }
        });
    }

    public void unBund() {
        bound = false;
        rtDeviceCmdUtils = null;
    }
}
