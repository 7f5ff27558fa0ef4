/*
 * Extends the base broadcast receiver with Sony-specific handling: after the base class handles
 * each intent, a Sony state-change action whose WebEngineState extra is exactly "foreground" sets
 * a volatile flag. Nothing in this class sets that flag back to false except the public setter.
 * Renderer state events are forwarded to the renderer held by the App application. HDMI audio
 * capability is reported as a bitmask of Native flags built from a fixed encoding list, so it
 * never varies with the incoming intent.
 */
package com.apple.atve.sony.appletv;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;

import com.apple.atve.device.BaseBroadcastReceiver;
import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.logger.Log;
import com.apple.atve.luna.LunaRenderer;
import com.apple.atve.luna.Native;

public class SonyBroadcastReceiver extends BaseBroadcastReceiver {

    private static final String TAG = "SonyBroadcastReceiver";

    /**
     * Volatile so that a write from onReceive or the setter is seen by a reader on another thread
     * without locking.
     */
    private volatile boolean mIsAnotherAppUsingFairplay = false;

    private final String SONY_EXTRA_WEBENGINE_STATE = "WebEngineState";
    private final String SONY_FOREGROUND = "foreground";
    /**
     * Compared against intent.getAction() in onReceive; it is public and static so it can be used
     * without an instance.
     */
    public final static String SONY_ACTION_STATE_CHANGE = "com.sony.dtv.airplayapp.STATE_CHANGE";


    public SonyBroadcastReceiver(LunaDeviceProperties deviceProperties, Context context, SonyChangeDisplayCaps displayCapabilities) {
        super(deviceProperties, context, displayCapabilities);
    }

    /**
     * Returns the last value written; reading it does not reset the flag.
     */
    public boolean getIsAnotherAppUsingFairplay(){
        return mIsAnotherAppUsingFairplay;
    }

    public void setIsAnotherAppUsingFairplay(boolean isAnotherAppUsingFairplay) {
        mIsAnotherAppUsingFairplay = isAnotherAppUsingFairplay;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         * Calls the base class implementation to handle the events defined in
         * the base class first.
         */
        super.onReceive(context, intent);

        /*
         * Tracks the AirPlay UI moving to the foreground.
         */
        if(SONY_ACTION_STATE_CHANGE.equals(intent.getAction())) {
            Log.d("Lifecycle", "SONY_ACTION_STATE_CHANGE");
            String  airplayUIState = intent.getStringExtra(SONY_EXTRA_WEBENGINE_STATE);

            // The null check comes before equals because the extra may be absent. The match is
            // exact and case-sensitive, so any other state value, such as "background", leaves the
            // flag as it was.
            if ((airplayUIState!=null) && airplayUIState.equals(SONY_FOREGROUND)) {
                Log.d("Lifecycle", "AIRPLAY UI in foreground");

                mIsAnotherAppUsingFairplay = true;
            }
        }
    }

    @Override
    protected void dispatchRendererEvent(LunaRenderer.StateEvent state) {
        Log.d(TAG, "dispatchRendererEvent " + state);
        // Goes through the application-wide renderer rather than a renderer owned by this
        // receiver.
        App.getApplication().renderer.onStateEvent(state);
    }

    /**
     * Reports the audio capabilities over HDMI from a fixed list of encodings.
     */
    @Override
    protected int getAudioCapabilitiesHdmi(Context context, Intent intent, int[] allAudioEncodings) {
        // The context, intent and allAudioEncodings arguments are not read, so every call returns
        // the same mask.
        int[] encodings = new int[] {
                AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.ENCODING_AC3,
                AudioFormat.ENCODING_E_AC3,
                AudioFormat.ENCODING_E_AC3_JOC
        };

        Log.d("caps", "Audio encodings supported by HDMI:");

        // PCM falls to default and adds no bit, so the fixed list yields all three bits.
        int audioTypeSupported = 0;
        for (int encoding : encodings) {
            switch (encoding) {
                case AudioFormat.ENCODING_AC3:
                    Log.d("caps", "\tAC-3");
                    audioTypeSupported |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3;
                    break;
                case AudioFormat.ENCODING_E_AC3:
                    Log.d("caps", "\tEAC-3");
                    audioTypeSupported |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3;
                    break;
                case AudioFormat.ENCODING_E_AC3_JOC:
                    Log.d("caps", "\tEAC-3-JOC");
                    audioTypeSupported |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC;
                    break;
                default:
                    Log.d("caps", "\tUnknown encoding (" + encoding + ")");
                    break;
            }
        }

        // EAC-3-JOC implies EAC-3
        if ((audioTypeSupported & Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC) != 0  &&
                (audioTypeSupported & Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3) == 0) {
            // With the current list E_AC3 is already present, so this branch does not run. It only
            // takes effect if E_AC3 is removed from the list while E_AC3_JOC stays.
            Log.d("caps", "EAC-3 - force EAC3 support");
            audioTypeSupported |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3;
        }

        // EAC-3 implies AC-3
        if ((audioTypeSupported & Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3) != 0  &&
                (audioTypeSupported & Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3) == 0) {
            // This runs after the JOC step so that a JOC-only mask gains both bits.
            Log.d("caps", "EAC-3 - force AC3 support");
            audioTypeSupported |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3;
        }

        // For the current list, the returned mask is AC3 | EAC3 | EAC3_JOC.
        return audioTypeSupported;
    }
}
