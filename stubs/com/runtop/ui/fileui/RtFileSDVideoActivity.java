/*
 * Stand-in for the RT camera SDK's file screen (outside code that is not served); see RtFileListActivity.
 */
package com.runtop.ui.fileui;

import com.rtspclient.RTDeviceCmd;

import java.util.List;

public class RtFileSDVideoActivity extends RtFileListActivity {
    @Override
    protected List<String> files() {
        return RTDeviceCmd.sdFiles(false);
    }
}
