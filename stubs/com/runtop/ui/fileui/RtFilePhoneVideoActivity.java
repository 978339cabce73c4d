/*
 * Stand-in for the RT camera SDK's file screen (outside code that is not served); see RtFileListActivity.
 */
package com.runtop.ui.fileui;

import com.dash.Const;

import java.util.List;

public class RtFilePhoneVideoActivity extends RtFileListActivity {
    @Override
    protected List<String> files() {
        return filesIn(Const.PHONE_RECORD_PATH);
    }
}
