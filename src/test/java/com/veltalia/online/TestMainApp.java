package com.veltalia.online;

import com.facebook.soloader.SoLoader;
import com.veltalia.online.ui.MainApp;

/**
 * The host's part under Robolectric: Fresco's SoLoader needs native library paths that Robolectric lacks,
 * so it is put in test mode before the app starts.
 */
public class TestMainApp extends MainApp {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
