/*
 * Handles the HDMI audio plug broadcast and the dream start and stop broadcasts. For a plug event
 * it works out a display type and an audio capability mask, reports connected or disconnected to
 * the renderer through the subclass, and then passes the mask and type on to DisplayCapabilities.
 * Dream broadcasts only flip a flag, and a dream stop also calls the registered callback.
 * Subclasses decide how renderer events are sent and how HDMI audio capabilities are computed.
 */
package com.apple.atve.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.logger.Log;
import com.apple.atve.luna.LunaRenderer;
import com.apple.atve.luna.Native;

/**
 * Turns the HDMI audio plug broadcast into the renderer's display state and the engine's display
 * capabilities, and tracks the screensaver.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BaseBroadcastReceiver";

    public interface LunaKeyPressCallback {
        void recoverFromDreamingCallback();
    }

    private final LunaDeviceProperties mDeviceProperties;
    private final DisplayCapabilities mDisplayCapabilities;
    private LunaKeyPressCallback mLunaKeyPressCallback;
    /**
     * Volatile so that a read through getIsScreenSaverActive on another thread sees the value set
     * by the latest dream broadcast.
     */
    private volatile boolean mIsScreenSaverActive = false;

    public BaseBroadcastReceiver(LunaDeviceProperties deviceProperties, Context context, DisplayCapabilities displayCapabilities) {
        mDeviceProperties = deviceProperties;
        mDisplayCapabilities = displayCapabilities;
    }

    public void registerLunaKeyPresscallback(LunaKeyPressCallback callback) {
        mLunaKeyPressCallback = callback;
    }

    public boolean getIsScreenSaverActive() {
        return mIsScreenSaverActive;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(action)) {
            // A missing state extra reads as 0, so only an explicit state of 1 counts as plugged.
            boolean plugged = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
            int displayType = Native.DISPLAY_TYPE_NONE;
            // A built-in display wins over the plug state. An unplugged device with its own screen
            // still gets INTERNAL and a connected event, and its audio caps stay 0.
            if (mDeviceProperties.hasBuiltinDisplay()) {
                displayType = Native.DISPLAY_TYPE_INTERNAL;
            } else if (plugged) {
                displayType = Native.DISPLAY_TYPE_HDMI;
            }
            int audioCaps = 0;
            if (plugged) {
                // The encodings extra is null when the broadcast carries none, and the subclass
                // gets it as it is.
                audioCaps = getAudioCapabilitiesHdmi(context, intent, intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS));
            }
            Log.d(TAG, "HDMI audio plug: " + plugged + " display type: " + displayType);
            // The event follows the display type rather than the plug state, so only a NONE type
            // reports disconnected.
            dispatchRendererEvent(displayType != Native.DISPLAY_TYPE_NONE
                    ? LunaRenderer.StateEvent.STATE_EVENT_HDMI_CONNECTED
                    : LunaRenderer.StateEvent.STATE_EVENT_HDMI_DISCONNECTED);
            mDisplayCapabilities.changeDisplayCaps(audioCaps, displayType);
        } else if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
            mIsScreenSaverActive = true;
        } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
            mIsScreenSaverActive = false;
            // Null until registerLunaKeyPresscallback is called, so a dream stop before then only
            // clears the flag.
            if (mLunaKeyPressCallback != null) {
                mLunaKeyPressCallback.recoverFromDreamingCallback();
            }
        }
    }

    protected abstract void dispatchRendererEvent(LunaRenderer.StateEvent state);

    protected abstract int getAudioCapabilitiesHdmi(Context context, Intent intent, int[] allAudioEncodings);
}
