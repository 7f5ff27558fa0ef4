/*
 * Builds a Native.DisplayCaps from the caller's audio flags and display type, then passes it to
 * Native.displayCapsChanged. For the internal display, the width and height are parsed from the
 * vendor.display-size system property, which is read through reflection, with 1280x720 as the
 * fallback. HDR flags for the default display are ORed into the same flags word before the caps
 * are sent, so both the audio bits and the HDR bits reach Native.
 */
package com.apple.atve.sony.appletv;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.apple.atve.device.DisplayCapabilities;
import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.logger.Log;
import com.apple.atve.luna.Native;

public class SonyChangeDisplayCaps extends DisplayCapabilities {
    private static final String TAG = "SonyDisplayCaps";

    public SonyChangeDisplayCaps(Context context, LunaDeviceProperties deviceProperties) {
        super(context,deviceProperties);
    }

    @Override
    public void changeDisplayCaps(int audioCaps, int displayType) {

        Log.d(TAG, String.format("changeDisplayCaps with audioType: %d and displayType: %d",audioCaps, displayType));
        Native.DisplayCaps caps = new Native.DisplayCaps();

        caps.displayType = displayType;
        // This assignment must come before the HDR OR below; doing it afterwards would overwrite
        // the HDR bits.
        caps.flags = audioCaps;

        // Only the internal display gets a size; for other types the DisplayCaps size fields are left as
        // they are.
        if( caps.displayType == Native.DISPLAY_TYPE_INTERNAL )
        {
            String size = getSystemProperty("vendor.display-size");
            try
            {
                // For example, "3840X2160" is lowercased and split into 3840 and 2160. A null
                // size, a value without an "x" such as "1920" (index out of bounds), or non-digits
                // all throw and fall into the catch.
                String[] dims = size.toLowerCase().split("x");
                caps.displayWidth = Integer.parseInt(dims[0]);
                caps.displayHeight = Integer.parseInt(dims[1]);
            }
            catch(Exception e)
            {
                caps.displayWidth = 1280;
                caps.displayHeight = 720;
                Log.d("caps", String.format("Failed to parse vendor.display-size = '%s' defaulting to %dx%d",
                        size, caps.displayWidth, caps.displayHeight));
            }
        }

        caps.flags |= getHdrSupportFlags();

        Native.displayCapsChanged(caps);
    }

    /**
     * Reflection is used because android.os.SystemProperties is not public SDK API. Since get is
     * static, the receiver passed to invoke is ignored. Any failure is printed to stdout and
     * yields null.
     */
    private static String getSystemProperty(String key) {
        String systemProperty = null;
        try {
            Class systemPropertyClass = Class.forName("android.os.SystemProperties");
            systemProperty = (String) systemPropertyClass
                    .getMethod("get", String.class)
                    .invoke(systemPropertyClass, key);
        } catch (Exception e) {
            System.out.println("Failed to read system property " + key + " " + e);
        }
        return systemProperty;
    }

    private static int getHdrSupportFlags() {
        int hdrSupport = 0;

        System.out.println("Checking HDR capabilities:");

        // Display.getHdrCapabilities exists only from API 24 (N), so older devices report no HDR.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }

        DisplayManager displayManager = (DisplayManager) App.getContext().getSystemService(Context.DISPLAY_SERVICE);
        if(displayManager == null) {
            return 0;
        }

        // Reads the default display only. Other HDR types than Dolby Vision and HDR10 add nothing.
        int[] supportedHdrTypes = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getHdrCapabilities().getSupportedHdrTypes();
        // A type listed twice just sets the same bit again.
        for (int supportedHdrType : supportedHdrTypes) {
            switch (supportedHdrType) {
                case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                    hdrSupport |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION;
                    Log.d("caps", "\tDoVi");
                    break;
                case Display.HdrCapabilities.HDR_TYPE_HDR10:
                    hdrSupport |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10;
                    Log.d("caps", "\tHDR10");
                    break;
                default:
                    Log.d("caps", "\tUnknown(" + supportedHdrType + ")");
                    break;
            }
        }
        return hdrSupport;
    }
}
