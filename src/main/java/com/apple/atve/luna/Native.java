/*
 * Declares the JNI entry points of the native "luna" library, together with the int constants and
 * plain data holders passed across that boundary. Event and frame-result groups are single codes,
 * while display, decoder, profile and quirk groups are power-of-two bit flags that can be ORed
 * into one int. The register* methods pass Java interface implementations to native code, and
 * DecoderCaps and DisplayCaps carry capability values into mediaDecoderCapsChanged and
 * displayCapsChanged.
 */
package com.apple.atve.luna;

import android.view.Surface;

import com.apple.atve.generic.LunaControlMessage;
import com.apple.atve.lifecycle.ProductFlavor;

public class Native
{
    static {
        // Runs at class initialization, so a missing library surfaces as UnsatisfiedLinkError on
        // first use. Reading only compile-time constants such as LUNA_EVENT_WINDOW_MAXIMIZED does
        // not trigger it, because those values are inlined.
        System.loadLibrary("luna");
    }

    /**
     * Codes for postLunaEvent: LunaRenderer posts 0, 1 and 4 for window states and 2 and 3 for
     * activity stop and destroy.
     */
    static public final int LUNA_EVENT_WINDOW_MINIMIZED = 0;
    static public final int LUNA_EVENT_WINDOW_MAXIMIZED = 1;
    static public final int LUNA_EVENT_ACTIVITY_STOP = 2;
    static public final int LUNA_EVENT_ACTIVITY_DESTROY = 3;
    static public final int LUNA_EVENT_WINDOW_UNFOCUSED = 4;
    
    static public enum tts_state_e {
        TTS_STATE_CREATED(0),
        TTS_STATE_READY(1),
        TTS_STATE_PLAYING(2),
        TTS_STATE_PAUSED(3);

        private final int id;
        tts_state_e(int id) {
            this.id = id;
        }

        /**
         * Returns the fixed id, for example 2 for TTS_STATE_PLAYING; this equals the ordinal only
         * because the constants are declared in id order.
         */
        public int getValue() {
            return id;
        }
    }

    /**
     * The first flavor check runs before the Android TV check, so it takes priority; a flavor
     * matching neither returns 1.
     */
    public static int getCdmMode() {
        if (ProductFlavor.isAmazon()) {
            return 0;
        }
        else if (ProductFlavor.isAndroidTv()) {
            return 2;
        }
        else {
            return 1;
        }
    }

    static public final int DISPLAY_TYPE_NONE = 0x0000;
    static public final int DISPLAY_TYPE_INTERNAL = 0x0001;
    static public final int DISPLAY_TYPE_HDMI = 0x0002;
    
    /**
     * Video bits 0x1–0x4 and audio bits 0x20–0x80 do not overlap, so a display with HDR10 and EAC3
     * reports 0x0041.
     */
    static public final int DISPLAY_CAP_FLAGS_NONE = 0x0000;
    static public final int DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10 = 0x0001;
    static public final int DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION = 0x0002;
    static public final int DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10_PLUS = 0x0004;

    static public final int DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3 = 0x0020;
    static public final int DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3 = 0x0040;
    static public final int DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC = 0x0080;
    /**
     * Equals 0x00E0; ANDing it with flags isolates the audio bits, for example 0x0041 & 0x00E0 =
     * 0x0040.
     */
    static public final int DISPLAY_CAP_MASK_SUPPORTS_AUDIO = DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3 |
                                                              DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3 |
                                                              DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC;

    /**
     * Audio bits here share the display values 0x20–0x80, but the HDR video bits sit at
     * 0x400–0x1000 rather than 0x1–0x4, so only the audio bits line up between the two groups.
     */
    static public final int DECODER_CAP_FLAGS_SUPPORTS_NONE = 0x0000;
    static public final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_AVC = 0x0001;
    static public final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HEVC = 0x0002;
    static public final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HDR10 = 0x0400;
    static public final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION = 0x0800;
    static public final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HDR10_PLUS = 0x1000;

    static public final int DECODER_CAP_FLAGS_SUPPORTS_AUDIO_AAC = 0x0010;
    static public final int DECODER_CAP_FLAGS_SUPPORTS_AUDIO_AC3 = 0x0020;
    static public final int DECODER_CAP_FLAGS_SUPPORTS_AUDIO_EAC3 = 0x0040;
    static public final int DECODER_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC = 0x0080;

    /**
     * Dolby Vision profile n is bit n, for example 1<<4 = 0x10 and 1<<9 = 0x200, while PROFILE_ANY
     * (-1) has every bit set.
     */
    static public final int PROFILE_ANY = -1;
    static public final int DOLBY_VISION_PROFILE_4 = 0x0010;
    static public final int DOLBY_VISION_PROFILE_5 = 0x0020;
    static public final int DOLBY_VISION_PROFILE_7 = 0x0080;
    static public final int DOLBY_VISION_PROFILE_8 = 0x0100;
    static public final int DOLBY_VISION_PROFILE_9 = 0x0200;

    /**
     * Flags for init: each quirk uses its own high bit, so two combine as, for example, 0x10000000
     * | 0x20000000 = 0x30000000; 0x40000000 is the highest bit that keeps an int positive.
     */
    static public final int QUIRK_FLAG_NONE = 0x00000000;
    static public final int QUIRK_DISABLE_DECODE_VIA_AUDIOTRACK = 0x20000000;
    static public final int QUIRK_USE_CODECS_SUPPORTING_MAX_DISPLAY_RESOLUTIONS = 0x10000000;
    static public final int QUIRK_SET_ZERO_TO_MAX_WIDTH_HEIGHT = 0x40000000;

    static public final int FPS_API_VERSION_DEFAULT = 0x00000001;

    /**
     * Results returned by drawFrame: LunaRenderer treats 1 as a drawn frame and 3 as termination,
     * and returns false for 0 and 2.
     */
    static public final int FRAME_RESULT_NO_ROOT = 0x0000;
    static public final int FRAME_RESULT_FRAME_DRAWN = 0x0001;
    static public final int FRAME_RESULT_FRAME_NO_CHANGE = 0x0002;
    static public final int FRAME_RESULT_APP_TERMINATED = 0x0003;

	/**
	 * Passed as varargs to multiTouchInput.
	 */
	static public class TouchPoint {
		public int id;
		public float x, y;
		public float pressure;
	};

	static public enum activity_state {
		ACTIVITY_STATE_BACKGROUND(0);

		private final int id;

		activity_state(int id) {
			this.id = id;
		}

		public int getValue() { return id; }
	}
	
	/**
	 * Has no constructor, so all fields start at 0; flags holds DECODER_CAP_FLAGS_* bits.
	 */
	static public class DecoderCaps {
        public int flags;
		public int maxVideoBuffer;
		public int videoBitrateLimitAvg;
		public int videoBitrateLimitPeak;
        public int highestPlayableFrameRate;
        public int avcMaxWidth;
        public int avcMaxHeight;
        public int hevcMaxWidth;
        public int hevcMaxHeight;
	};

    static public class DisplayCaps {
		public int hdcpVersion;
        public int displayWidth;
        public int displayHeight;
        public int flags;   /* DISPLAY_CAP_FLAGS_XXX */
		public int displayType;  /* DISPLAY_TYPE_XXX */
        /**
         * displayHeight is not assigned here but defaults to 0 in Java, so a new instance is all
         * zeros, that is NONE for both flags and displayType.
         */
        public DisplayCaps() {
            displayWidth = 0;
			hdcpVersion = 0;
            flags = DISPLAY_CAP_FLAGS_NONE;
			displayType = DISPLAY_TYPE_NONE;
        }
    };
    

	public static native void init(int quirks);
	
	public static native void registerControlMessage(LunaControlMessage controlMessage);
	
	/**
	 * LunaRenderer calls this once, on the first surface creation; arguments may be null.
	 */
	public static native void initLuna(String path,
                                       int surfaceWidth, int surfaceHeight,
                                       int xdpi, int ydpi,
                                       int frameRate, String[] arguments);
    
    public static native void surfaceDimensionsChanged(int width, int height,
                                                       int xdpi, int ydpi);
    public static native void surfaceRestored();
    
    /**
     * Returns one of the FRAME_RESULT_* codes.
     */
    public static native int drawFrame();		
	public static native void keyInput(int scanCode, int vCode, boolean isDown);
	public static native void multiTouchInput(boolean isDown, TouchPoint... points);
	public static native void postLunaEvent(int eventType);
	public static native double getPlayerPosition();
	public static native void vcSeek(int time);
	public static native void vcTrackSkip(boolean forward);
	public static native void ttsEngineKeyEvent(boolean isDown);
    public static native void ttsEngineError(int error);
    public static native void ttsUtteranceStarted(int charCount);
    public static native void ttsUtteranceEnded(int reason);
    public static native void ttsEngineStatus(int state, int previousState);
	
	/**
	 * Receives the URL-decoded string produced by LunaRenderer.executeDeepLink.
	 */
	public static native void deepLink(String url);
    public static native void mediaRegisterVideo(Surface surface, MediaRenderInterface renderInterface);

	public static native void OnNetworkConnectivityChanged(String details);
	public static native void audioOutputChanged(boolean isSIDEP);
	
	public static native void registerTextToSpeech(LunaTextToSpeechInterface tts);
	public static native void registerSecureStorage(SecureStorageInterface storage);
	public static native void registerDeviceProperties(DevicePropertiesInterface properties);
	public static native void fPSetExternFunctions(DevicePropertiesInterface properties);

    /**
     * Takes a DecoderCaps whose flags field holds DECODER_CAP_FLAGS_* bits.
     */
    public static native void mediaDecoderCapsChanged(DecoderCaps decoderCaps);
    public static native void displayCapsChanged(DisplayCaps displayCaps);
    
    public static native void registerMediaMetaData(LunaMediaMetaDataInterface mediaMetaData);
    public static native void registerAXVirtualViews(AxVirtualViewInterface axVirtualViews);
    public static native void virtualViewWasFocused(int viewId);
    public static native void onCaptionStatusChanged(boolean isEnabled);
    public static native void onCaptionLanguageChanged(String language);
    public static native void onScreenReaderStatusChanged(boolean isEnabled);

	public static native void talkBackLongpress();
}
