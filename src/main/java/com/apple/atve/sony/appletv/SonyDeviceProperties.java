/*
 * Supplies Sony device properties. The firmware version is two build properties joined by a space,
 * and the device always reports a built-in display. Quirks and video limits come from a Profile
 * built once in the constructor. getProfile leaves every field at zero, so hasQuirk returns false
 * for any argument and each limit getter returns 0.
 */
package com.apple.atve.sony.appletv;

import android.content.Context;
import android.os.Build;

import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.logger.Log;

public class SonyDeviceProperties extends LunaDeviceProperties
{
    /**
     * Single-bit quirk value that hasQuirk tests against the profile's quirkFlags.
     */
    public static final int QUIRK_DISABLE_AC3_DECODING = 0x00000001;

    private class Profile
    {
        int quirkFlags;
        int videoBitrateLimitAvg;
        int videoBitrateLimitPeak;
        int maxVideoBuffer;
    }

    private Profile m_profile;

    public SonyDeviceProperties(Context context) {
        super(context);

        // Computed once, and every getter reads this same instance afterwards.
        m_profile = getProfile();
    }

    @Override
    public String getFirmwareVersion() {
        // For example, a build id "ABC" and incremental "123" give "ABC 123".
        String ret = getSystemProperty("ro.build.id") + " " + getSystemProperty("ro.build.version.incremental");

        Log.d("LunaDeviceProperties", "getFirmwareVersion " + ret);

        return ret;
    }

    @Override
    public boolean hasQuirk(int quirk) {
        // Returns true if any bit of quirk is set in quirkFlags. With quirkFlags 0, for example, 0
        // & 1 is 0, so the result is false.
        return (m_profile.quirkFlags & quirk) != 0;
    }

    @Override
    public int getVideoBitrateLimitAvg() { return m_profile.videoBitrateLimitAvg; }

    @Override
    public int getVideoBitrateLimitPeak() { return m_profile.videoBitrateLimitPeak; }

    @Override
    public int getMaxVideoBuffer() { return m_profile.maxVideoBuffer; }

    private Profile getProfile()
    {
        final Profile profile = new Profile();

        profile.quirkFlags = 0;
        profile.videoBitrateLimitAvg = 0;
        profile.videoBitrateLimitPeak = 0;
        profile.maxVideoBuffer = 0;

        switch(Build.MODEL)
        {

        }

        // default values for any model
        profile.videoBitrateLimitAvg = 0;
        profile.videoBitrateLimitPeak = 0;
        profile.maxVideoBuffer = 0;

        switch(Build.MODEL)
        {
        }

        return profile;
    }

    @Override
    public boolean hasBuiltinDisplay() {
        return true;
    }
}
