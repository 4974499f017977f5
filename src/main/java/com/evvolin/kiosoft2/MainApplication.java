package com.evvolin.kiosoft2;

import android.app.Application;
import android.content.Context;

import com.evvolin.kiosoft2.config.ConfigManager;

/** Keeps the application context for the static helpers, and loads AppConfig at start. */
public class MainApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ConfigManager.load();
    }

    public static Context getContext() {
        return context;
    }
}
