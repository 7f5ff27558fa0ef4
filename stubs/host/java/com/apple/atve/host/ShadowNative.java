/*
 * call formats each call, spelling out array arguments with deepToString, and appends it to sCalls
 * under the class lock, so calls and reset see a consistent list. The register methods also keep
 * their argument in a public static field, so a test can call back into the app the way RunApp
 * writes userData through secureStorage.
 */
package com.apple.atve.host;

import android.view.Surface;

import com.apple.atve.generic.LunaControlMessage;
import com.apple.atve.luna.AxVirtualViewInterface;
import com.apple.atve.luna.DevicePropertiesInterface;
import com.apple.atve.luna.LunaMediaMetaDataInterface;
import com.apple.atve.luna.LunaTextToSpeechInterface;
import com.apple.atve.luna.MediaRenderInterface;
import com.apple.atve.luna.Native;
import com.apple.atve.luna.SecureStorageInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine (a renderer that is not part of this project): a Robolectric
 * shadow of every method of luna.Native. It prints each call on one line with its arguments,
 * keeps what is registered with it, answers drawFrame with a drawn frame and the rest with zero
 * or nothing.
 */
@Implements(Native.class)
public class ShadowNative {
    private static final List<String> sCalls = new ArrayList<>();

    public static LunaControlMessage controlMessage;
    public static SecureStorageInterface secureStorage;
    public static DevicePropertiesInterface deviceProperties;
    public static LunaTextToSpeechInterface textToSpeech;
    public static MediaRenderInterface mediaRender;
    public static LunaMediaMetaDataInterface mediaMetaData;
    public static AxVirtualViewInterface axVirtualViews;
    /** What drawFrame answers; a test may make the engine report its termination. */
    public static volatile int frameResult = Native.FRAME_RESULT_FRAME_DRAWN;

    /** Every call made so far, one line each, oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(sCalls);
    }

    /** Forgets the calls and what was registered, as for a new process. */
    public static synchronized void reset() {
        sCalls.clear();
        controlMessage = null;
        secureStorage = null;
        deviceProperties = null;
        textToSpeech = null;
        mediaRender = null;
        mediaMetaData = null;
        axVirtualViews = null;
        frameResult = Native.FRAME_RESULT_FRAME_DRAWN;
    }

    private static synchronized void call(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) line.append(", ");
            Object arg = args[i];
            line.append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
        }
        String text = line.append(')').toString();
        sCalls.add(text);
        System.out.println("[engine] " + text);
    }

    private static String hex(int value) {
        return "0x" + Integer.toHexString(value);
    }

    @Implementation
    public static void init(int quirks) { call("init", hex(quirks)); }

    @Implementation
    public static void registerControlMessage(LunaControlMessage message) {
        controlMessage = message;
        call("registerControlMessage", message);
    }

    @Implementation
    public static void initLuna(String path, int surfaceWidth, int surfaceHeight, int xdpi, int ydpi,
                                int frameRate, String[] arguments) {
        call("initLuna", path, surfaceWidth, surfaceHeight, xdpi, ydpi, frameRate, arguments);
    }

    @Implementation
    public static void surfaceDimensionsChanged(int width, int height, int xdpi, int ydpi) {
        call("surfaceDimensionsChanged", width, height, xdpi, ydpi);
    }

    @Implementation
    public static void surfaceRestored() { call("surfaceRestored"); }

    @Implementation
    public static int drawFrame() {
        call("drawFrame");
        return frameResult;
    }

    @Implementation
    public static void keyInput(int scanCode, int vCode, boolean isDown) { call("keyInput", scanCode, vCode, isDown); }

    @Implementation
    public static void multiTouchInput(boolean isDown, Native.TouchPoint... points) {
        String[] text = new String[points.length];
        for (int i = 0; i < points.length; i++) {
            text[i] = points[i].id + "@" + points[i].x + "," + points[i].y;
        }
        call("multiTouchInput", isDown, text);
    }

    @Implementation
    public static void postLunaEvent(int eventType) { call("postLunaEvent", eventType); }

    @Implementation
    public static double getPlayerPosition() {
        call("getPlayerPosition");
        return 0;
    }

    @Implementation
    public static void vcSeek(int time) { call("vcSeek", time); }

    @Implementation
    public static void vcTrackSkip(boolean forward) { call("vcTrackSkip", forward); }

    @Implementation
    public static void ttsEngineKeyEvent(boolean isDown) { call("ttsEngineKeyEvent", isDown); }

    @Implementation
    public static void ttsEngineError(int error) { call("ttsEngineError", error); }

    @Implementation
    public static void ttsUtteranceStarted(int charCount) { call("ttsUtteranceStarted", charCount); }

    @Implementation
    public static void ttsUtteranceEnded(int reason) { call("ttsUtteranceEnded", reason); }

    @Implementation
    public static void ttsEngineStatus(int state, int previousState) { call("ttsEngineStatus", state, previousState); }

    @Implementation
    public static void deepLink(String url) { call("deepLink", url); }

    @Implementation
    public static void mediaRegisterVideo(Surface surface, MediaRenderInterface renderInterface) {
        mediaRender = renderInterface;
        call("mediaRegisterVideo", surface, renderInterface);
    }

    @Implementation
    public static void OnNetworkConnectivityChanged(String details) { call("OnNetworkConnectivityChanged", details); }

    @Implementation
    public static void audioOutputChanged(boolean isSIDEP) { call("audioOutputChanged", isSIDEP); }

    @Implementation
    public static void registerTextToSpeech(LunaTextToSpeechInterface tts) {
        textToSpeech = tts;
        call("registerTextToSpeech", tts);
    }

    @Implementation
    public static void registerSecureStorage(SecureStorageInterface storage) {
        secureStorage = storage;
        call("registerSecureStorage", storage);
    }

    @Implementation
    public static void registerDeviceProperties(DevicePropertiesInterface properties) {
        deviceProperties = properties;
        call("registerDeviceProperties", properties);
    }

    @Implementation
    public static void fPSetExternFunctions(DevicePropertiesInterface properties) { call("fPSetExternFunctions", properties); }

    @Implementation
    public static void mediaDecoderCapsChanged(Native.DecoderCaps caps) {
        call("mediaDecoderCapsChanged", "flags=" + hex(caps.flags), "avc=" + caps.avcMaxWidth + "x" + caps.avcMaxHeight,
                "hevc=" + caps.hevcMaxWidth + "x" + caps.hevcMaxHeight);
    }

    @Implementation
    public static void displayCapsChanged(Native.DisplayCaps caps) {
        call("displayCapsChanged", "type=" + caps.displayType, caps.displayWidth + "x" + caps.displayHeight,
                "flags=" + hex(caps.flags));
    }

    @Implementation
    public static void registerMediaMetaData(LunaMediaMetaDataInterface metaData) {
        mediaMetaData = metaData;
        call("registerMediaMetaData", metaData);
    }

    @Implementation
    public static void registerAXVirtualViews(AxVirtualViewInterface views) {
        axVirtualViews = views;
        call("registerAXVirtualViews", views);
    }

    @Implementation
    public static void virtualViewWasFocused(int viewId) { call("virtualViewWasFocused", viewId); }

    @Implementation
    public static void onCaptionStatusChanged(boolean isEnabled) { call("onCaptionStatusChanged", isEnabled); }

    @Implementation
    public static void onCaptionLanguageChanged(String language) { call("onCaptionLanguageChanged", language); }

    @Implementation
    public static void onScreenReaderStatusChanged(boolean isEnabled) { call("onScreenReaderStatusChanged", isEnabled); }

    @Implementation
    public static void talkBackLongpress() { call("talkBackLongpress"); }
}
