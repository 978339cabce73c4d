package com.belveza.yeeplane;

import android.app.Application;

import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.utils.BasePreferences;

/**
 * Loads the two settings stores before any screen reads them: SaveData (RT and FPV screens) and
 * GlobalSettings (HT screen).
 */
public class App extends Application {
    /**
     * Application.onCreate runs before any activity is created, so both settings stores are ready
     * when the first screen reads them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        BasePreferences.init(this, "yeeplane");
        GlobalSettings.init(this);
    }
}
