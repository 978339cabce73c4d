/*
 * Stand-in for the RT camera SDK's SD card presenter (outside code that is not served). It asks the
 * stand-in camera for its card and answers later on the main thread: error 3 when there is no card,
 * else 0 with the used share (percent) and the size (GB).
 */
package com.runtop.presenter;

import android.os.Handler;

import com.rtspclient.RTDeviceCmd;
import com.runtop.presenter.inter.RtSettingMemoryView;

public class RtSettingMemoryPresenter {
    private static final int ERROR_NO_CARD = 3;

    private RtSettingMemoryView view;
    private final Handler handler;
    private RTDeviceCmd device;

    public RtSettingMemoryPresenter(RtSettingMemoryView view) {
        this.view = view;
        this.handler = new Handler(view.getMyContext().getMainLooper());
    }

    public void setRtDeviceCmdUtils(RTDeviceCmd device) {
        this.device = device;
    }

    public void getSDSpace() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null || device == null) {
                    return;
                }
                if (RTDeviceCmd.hasSDCard()) {
                    view.getSDSpaceCallBack(0, RTDeviceCmd.sdUsedPercent(), RTDeviceCmd.sdTotalGB());
                } else {
                    view.getSDSpaceCallBack(ERROR_NO_CARD, 0, 0);
                }
            }
        });
    }

    public void formatSD() {
        if (device != null && RTDeviceCmd.hasSDCard()) {
            RTDeviceCmd.formatSD();
        }
        getSDSpace();
    }

    public void dettach() {
        view = null;
    }
}
