package com.apple.atve.device;

import android.content.Context;

import com.apple.atve.generic.LunaDeviceProperties;

/**
 * Tells the engine what the display and its audio path can do; each device gives its own way.
 */
public abstract class DisplayCapabilities {

    public DisplayCapabilities(Context context, LunaDeviceProperties deviceProperties) {
    }

    /**
     * @param audioCaps   DISPLAY_CAP_FLAGS audio bits of Native
     * @param displayType a Native DISPLAY_TYPE value
     */
    public abstract void changeDisplayCaps(int audioCaps, int displayType);
}
