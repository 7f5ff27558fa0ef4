package com.apple.atve.lifecycle;

import android.app.Application;

import androidx.work.Configuration;

import com.apple.atve.generic.LunaControlMessage;
import com.apple.atve.luna.Native;

/**
 * Connects the engine once when the process starts, and gives WorkManager its configuration so
 * that it starts on demand.
 */
public class BaseApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        Native.init(Native.QUIRK_FLAG_NONE);
        Native.registerControlMessage(new LunaControlMessage());
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
