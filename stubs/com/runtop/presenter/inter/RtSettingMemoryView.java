/*
 * Stand-in for the RT camera SDK's settings view interface (outside code that is not served).
 */
package com.runtop.presenter.inter;

import android.content.Context;

public interface RtSettingMemoryView {
    void getSDSpaceCallBack(int error, double space, double totalSpace);

    Context getMyContext();
}
