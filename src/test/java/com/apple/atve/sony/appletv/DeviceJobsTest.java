/*
 * Launches the app under different device setups and checks what reaches the engine, read back
 * from the calls ShadowNative recorded. The setups cover display size and HDR, HDMI audio plug
 * events, registered decoders, remote keys, touches on the GL view, and device facts. Each test
 * starts a new process through AppHarness.launch, so the setup has to be in place before the
 * launch call.
 */
package com.apple.atve.sony.appletv;

import static com.apple.atve.sony.appletv.AppHarness.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import com.apple.atve.host.ShadowNative;
import com.apple.atve.luna.DevicePropertiesInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

/** Jobs 5 to 8 and 14: display and audio caps, decoder caps, remote keys, touch, device facts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHarness.QUALIFIERS)
public class DeviceJobsTest {

    @Test
    public void theHdmiAudioPlugSetsTheDisplayCapabilities() {
        // The display size comes from this system property; the uppercase X still parses as
        // 3840x2160.
        ShadowSystemProperties.override("vendor.display-size", "3840X2160");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f,
                Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION);
        AppHarness harness = AppHarness.launch();
        // Launch reports the display once.
        assertEquals(Arrays.asList("displayCapsChanged(type=1, 3840x2160, flags=0x3)"), calls("displayCapsChanged"));

        harness.activity.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        AppHarness.idle();
        // A plug-in with state 1 reports again with the same size, and the flags gain the bits
        // 0xe0 over 0x3.
        assertEquals("displayCapsChanged(type=1, 3840x2160, flags=0xe3)", calls("displayCapsChanged").get(1));

        ShadowSystemProperties.override("vendor.display-size", "unknown");
        harness.activity.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0));
        AppHarness.idle();
        // With the property unreadable, the size falls back to 1280x720, and unplugging returns
        // the flags to 0x3.
        assertEquals("displayCapsChanged(type=1, 1280x720, flags=0x3)", calls("displayCapsChanged").get(2));
    }

    /**
     * Builds a decoder-only codec entry; video MIME types get one flexible YUV colour format,
     * audio ones none.
     */
    private static MediaCodecInfo decoder(String name, MediaFormat format, MediaCodecInfo.CodecProfileLevel... levels) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build();
    }

    /**
     * CodecProfileLevel exposes its profile and level as public fields, so they are set directly.
     */
    private static MediaCodecInfo.CodecProfileLevel level(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    @Test
    public void theDecodersReachTheEngine() {
        ShadowMediaCodecList.addCodec(decoder("avc", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160)));
        ShadowMediaCodecList.addCodec(decoder("hevc", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160),
                level(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51),
                level(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51)));
        ShadowMediaCodecList.addCodec(decoder("aac", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)));
        ShadowMediaCodecList.addCodec(decoder("eac3", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_EAC3, 48000, 6)));

        // The codec list must be filled before launch, since the caps are reported when the new
        // process starts.
        AppHarness.launch();

        // AVC is declared at 3840x2160 yet reported as 1920x1080, while HEVC with Main10 profiles
        // keeps 3840x2160.
        assertEquals(Arrays.asList("mediaDecoderCapsChanged(flags=0x4d3, avc=1920x1080, hevc=3840x2160)"),
                calls("mediaDecoderCapsChanged"));
    }

    @Test
    public void anHevcDecoderWithoutMain10IsNotReported() {
        ShadowMediaCodecList.addCodec(decoder("hevc", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160),
                level(MediaCodecInfo.CodecProfileLevel.HEVCProfileMainStill, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51)));

        AppHarness.launch();

        // With only a MainStill profile, HEVC is not counted. No AVC decoder was added either, so
        // every field is zero.
        assertEquals(Arrays.asList("mediaDecoderCapsChanged(flags=0x0, avc=0x0, hevc=0x0)"), calls("mediaDecoderCapsChanged"));
    }

    @Test
    public void remoteKeysReachTheEngineButTheVolume() {
        AppHarness harness = AppHarness.launch();

        for (int keyCode : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_VOLUME_UP}) {
            // Each key is sent as a down event, then an up event.
            harness.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            harness.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }

        // DPAD_RIGHT (22) reaches the engine for both down and up, but volume up produces no call.
        assertEquals(Arrays.asList("keyInput(22, 0, true)", "keyInput(22, 0, false)"), calls("keyInput"));
    }

    @Test
    public void touchesReachTheEngine() {
        AppHarness harness = AppHarness.launch();
        // The GL view is the first child of the lunaRenderView container.
        View glView = ((ViewGroup) harness.activity.findViewById(R.id.lunaRenderView)).getChildAt(0);

        glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110f, 210f, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 110f, 210f, 0));

        // Each event sends the current pointers as id@x,y. Cancel sends true with an empty list,
        // while down and move send false.
        assertEquals(Arrays.asList("multiTouchInput(false, [0@100.0,200.0])", "multiTouchInput(false, [0@110.0,210.0])",
                "multiTouchInput(true, [])"), calls("multiTouchInput"));
    }

    @Test
    public void deviceFactsAnswerAndSystemChangesReachTheEngine() {
        AppHarness harness = AppHarness.launch();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is wired Ethernet, set after launch.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        DevicePropertiesInterface properties = ShadowNative.deviceProperties;

        assertEquals("Ethernet", properties.getNetworkConnectionType());
        // The frame rate is 0 in this setup, and quirk 1 is not set.
        assertEquals(0, properties.getHighestPlayableFrameRate());
        assertEquals(false, properties.hasQuirk(1));
        assertEquals("en-US", properties.getSystemLocale());

        // The surfaces come up and a frame is drawn before the system changes below are sent.
        harness.withSurfaces();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf((CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE)).setEnabled(true);
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        AppHarness.idle();

        // The connectivity broadcast gives exactly one report, naming the network type read above.
        assertEquals(Arrays.asList("OnNetworkConnectivityChanged(Ethernet)"), calls("OnNetworkConnectivityChanged"));
        // contains rather than equals, since the list may also hold earlier reports with other
        // values.
        assertTrue(calls("onCaptionStatusChanged").contains("onCaptionStatusChanged(true)"));
        assertTrue(calls("onScreenReaderStatusChanged").contains("onScreenReaderStatusChanged(true)"));
    }
}
