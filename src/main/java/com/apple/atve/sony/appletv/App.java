/*
 * Keeps process-wide state: onCreate stores this instance in a static field for getApplication and
 * getContext, creates the renderer that MainActivity later attaches to its GL view, and registers
 * the screen-event receiver. MainActivity reads and advances state to choose between a fresh
 * install and a rebuilt view.
 */
package com.apple.atve.sony.appletv;

import android.content.Context;

import com.apple.atve.generic.LunaChannelNotificationReceiver;
import com.apple.atve.lifecycle.BaseApplication;
import com.apple.atve.logger.Log;
import com.apple.atve.luna.LunaRenderer;

public class App extends BaseApplication {

    private LunaChannelNotificationReceiver lunaChannelNotificationReceiver;
    public LunaRenderer renderer;
    static private App sApplication;

    public enum State {
        STATE_UNINITIALISED,
        STATE_UPDATING_APP,
        STATE_RUNNING,
        STATE_ERROR
    }
    public State state = State.STATE_UNINITIALISED;

    static public App getApplication() {
        return sApplication;
    }
    static public Context getContext() {
        // Valid only after onCreate has set sApplication; an earlier call throws a
        // NullPointerException.
        return App.getApplication().getApplicationContext();
    }
    @Override
    public void onCreate()
    {
        Log.d("Lifecycle", "App - onCreate");
        super.onCreate();
        sApplication = this;
        renderer = new SonyLunaRenderer(App.getContext());
        if(lunaChannelNotificationReceiver == null) {
            lunaChannelNotificationReceiver = new LunaChannelNotificationReceiver();

            this.lunaChannelNotificationReceiver.registerScreenEvents(this.getApplicationContext());
        }

    }


}
