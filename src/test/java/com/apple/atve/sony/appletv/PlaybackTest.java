/*
 * Robolectric tests that launch the app through AppHarness, start audio on the engine's media
 * helper, and then check the outcome in two ways: through Android shadows (track state, view
 * layout, media session, accessibility, speech) and through calls(name), the record of native
 * calls the app made. Each test launches its own harness, and the playing helper is the shared
 * setup. Key codes 127 and 126 are Android's KEYCODE_MEDIA_PAUSE and KEYCODE_MEDIA_PLAY, handed to
 * the engine through keyInput.
 */
package com.apple.atve.sony.appletv;

import static com.apple.atve.sony.appletv.AppHarness.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;

import com.apple.atve.generic.LunaTextToSpeech;
import com.apple.atve.generic.PlayerHelper;
import com.apple.atve.host.ShadowNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Jobs 9 to 12: background, media output, MediaSession, speech. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHarness.QUALIFIERS)
public class PlaybackTest {

    /**
     * Brings up the surfaces so the engine starts, then takes the helper it registered in
     * ShadowNative.mediaRender. It opens a stereo AAC track at 48000 Hz and plays it. The cast
     * requires that helper to be the generic PlayerHelper, and the asserts guarantee that every
     * caller starts from a playing track.
     */
    private static PlayerHelper playing(AppHarness harness) {
        harness.withSurfaces();
        PlayerHelper player = (PlayerHelper) ShadowNative.mediaRender;
        assertTrue(player.audioSetup("audio/mp4a-latm", 48000, 2, 1.0f));
        player.audioPlay();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, player.getAudioTrackPlayState());
        return player;
    }

    @Test
    public void whileAnotherAppUsesFairPlayPauseIsAtOnceAndResumeInjectsPlay() {
        AppHarness harness = AppHarness.launch();
        PlayerHelper player = playing(harness);
        // The STATE_CHANGE broadcast with WebEngineState foreground is what makes the later pause
        // act at once. Compare resumeBeforeTheDelayKeepsPlaying, which has no broadcast.
        harness.activity.sendBroadcast(new Intent("com.sony.dtv.airplayapp.STATE_CHANGE").putExtra("WebEngineState", "foreground"));
        AppHarness.idle();

        harness.controller.pause();
        // The pause keys are not checked straight after pause(). The test polls until both the
        // true and false entries for 127 are recorded.
        AppHarness.waitFor(() -> calls("keyInput").size() == 2);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, player.getAudioTrackPlayState());
        assertEquals(Arrays.asList("keyInput(127, 0, true)", "keyInput(127, 0, false)"), calls("keyInput"));

        // Resume is checked without waiting: the 126 pair must already follow the pause pair when
        // resume() returns.
        harness.controller.resume();
        assertEquals(Arrays.asList("keyInput(127, 0, true)", "keyInput(127, 0, false)",
                "keyInput(126, 0, true)", "keyInput(126, 0, false)"), calls("keyInput"));
    }

    @Test
    public void whileTheScreensaverRunsResumeInjectsNoPlay() {
        AppHarness harness = AppHarness.launch();
        PlayerHelper player = playing(harness);
        harness.activity.sendBroadcast(new Intent("com.sony.dtv.airplayapp.STATE_CHANGE").putExtra("WebEngineState", "foreground"));
        AppHarness.idle();
        harness.controller.pause();
        AppHarness.waitFor(() -> player.getAudioTrackPlayState() == AudioTrack.PLAYSTATE_PAUSED);

        // Once the screensaver has started, resume must add nothing, so the list still holds only
        // the pause pair.
        harness.activity.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        AppHarness.idle();
        harness.controller.resume();

        assertEquals(Arrays.asList("keyInput(127, 0, true)", "keyInput(127, 0, false)"), calls("keyInput"));
    }

    @Test
    public void resumeBeforeTheDelayKeepsPlaying() throws Exception {
        AppHarness harness = AppHarness.launch();
        PlayerHelper player = playing(harness);

        // Without the broadcast, pause is deferred, and resuming at once must cancel it. The 2500
        // ms sleep is meant to outlast that delay, so a pause still pending would show in the
        // asserts.
        harness.controller.pause();
        harness.controller.resume();
        Thread.sleep(2500);

        assertEquals(AudioTrack.PLAYSTATE_PLAYING, player.getAudioTrackPlayState());
        assertTrue(calls("keyInput").isEmpty());
    }

    @Test
    public void theVideoIsLaidOutBlackedAndTheAudioWritten() {
        AppHarness harness = AppHarness.launch();
        PlayerHelper player = playing(harness);
        SurfaceView video = harness.activity.findViewById(R.id.videoSurfaceView);

        // Worked example on the 1920 by 1080 window. A 960 by 540 box at 4:3 keeps height 540 and
        // gets width 540 * 4 / 3 = 720. It is centred at left (960 - 720) / 2 = 120, with right
        // margin 1920 - 120 - 720 = 1080 and bottom margin 1080 - 540 = 540.
        player.setVideoSurfaceBounds(0, 0, 960, 540);
        player.setVideoAspectRatio(4, 3);
        AppHarness.idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals(Arrays.asList(120, 0, 1080, 540), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));

        player.setVideoBlacking(true);
        AppHarness.idle();
        // Blacking sets the left margin to 1921, one pixel past the 1920 wide window, so the
        // surface is moved off screen rather than hidden.
        assertEquals(1921, ((RelativeLayout.LayoutParams) video.getLayoutParams()).leftMargin);

        // audioWriteBuffer returns the bytes taken, here all 4096 from offset 0 of an 8192 byte
        // direct buffer.
        assertEquals(4096, player.audioWriteBuffer(ByteBuffer.allocateDirect(8192), 0, 4096));
        player.audioPause();
        // Flushing after the pause must leave the track paused, not stopped.
        player.audioFlush();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, player.getAudioTrackPlayState());
    }

    @Test
    public void anAc3TracksForcedTimestampIsAsNearToNowAsAPcmTracks() {
        AppHarness harness = AppHarness.launch();
        PlayerHelper player = playing(harness);
        // The shift is how far the forced timestamp lies from now, in milliseconds.
        long pcmShiftMs = (player.audioGetTimestamp(true).nanoTime - System.nanoTime()) / 1000000;
        // Before AC-3 is allowed, its track cannot be opened, and the older helper says so too.
        assertFalse(new com.apple.atve.luna.PlayerHelper(null, harness.activity).audioSetup("audio/ac3", 48000, 6));

        // The TV passes AC-3 through.
        ShadowAudioTrack.addAllowedNonPcmEncoding(AudioFormat.ENCODING_AC3);
        // The same helper is reopened for six channel AC-3, and its timestamp is read exactly as
        // the PCM one was.
        assertTrue(player.audioSetup("audio/ac3", 48000, 6, 1.0f));
        long ac3ShiftMs = (player.audioGetTimestamp(true).nanoTime - System.nanoTime()) / 1000000;

        // The two shifts may differ by at most 100 ms. For example, -3 and 40 pass, while -3 and
        // 150 fail.
        assertEquals(pcmShiftMs, ac3ShiftMs, 100);
    }

    @Test
    @Config(shadows = RecordingMediaSession.class)
    public void theMediaSessionShowsTheStateAndHandsTransportControlsToTheEngine() {
        AppHarness harness = AppHarness.launch();
        PlayerHelper player = playing(harness);
        // The helper in ShadowNative.mediaMetaData keeps its session in the private field
        // mMediaSession, which is read by reflection here to check isActive.
        MediaSession session = ReflectionHelpers.getField(ShadowNative.mediaMetaData, "mMediaSession");

        assertTrue(session.isActive());
        // RecordingMediaSession keeps the last state, metadata and callback the app set. The state
        // follows the audio helper: playing after playing(), paused after audioPause().
        assertEquals(PlaybackState.STATE_PLAYING, RecordingMediaSession.playbackState.getState());
        player.audioPause();
        assertEquals(PlaybackState.STATE_PAUSED, RecordingMediaSession.playbackState.getState());

        // Metadata arrives as JSON text, and its title and duration land in the matching
        // MediaMetadata keys.
        ShadowNative.mediaMetaData.updateMediaMetaData("{\"title\": \"Title\", \"duration\": 5000}");
        assertEquals("Title", RecordingMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(5000, RecordingMediaSession.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));

        // The session's transport controls reach the engine. A seek passes its position, skip to
        // next becomes vcTrackSkip(true), and play is sent as a key 126 press.
        RecordingMediaSession.callback.onSeekTo(3000);
        RecordingMediaSession.callback.onSkipToNext();
        RecordingMediaSession.callback.onPlay();
        assertEquals(Arrays.asList("vcSeek(3000)"), calls("vcSeek"));
        assertEquals(Arrays.asList("vcTrackSkip(true)"), calls("vcTrackSkip"));
        assertEquals("keyInput(126, 0, true)", calls("keyInput").get(0));

        // Stopping the activity must deactivate the session.
        harness.controller.pause().stop();
        assertTrue(!session.isActive());
    }

    @Test
    public void theEnginesTextIsSpoken() {
        AppHarness.launch();
        Context context = RuntimeEnvironment.getApplication();
        AccessibilityManager accessibility = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With accessibility enabled, androidSay goes out as an announcement event. The engine is
        // told started and ended for the id it returns, 1.
        shadowOf(accessibility).setEnabled(true);

        assertEquals(1, ShadowNative.textToSpeech.androidSay("Hello"));
        AccessibilityEvent event = shadowOf(accessibility).getSentAccessibilityEvents().get(0);
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, event.getEventType());
        assertEquals("[Hello]", event.getText().toString());
        assertEquals(Arrays.asList("ttsUtteranceStarted(1)"), calls("ttsUtteranceStarted"));
        assertEquals(Arrays.asList("ttsUtteranceEnded(1)"), calls("ttsUtteranceEnded"));

        LunaTextToSpeech speech = new LunaTextToSpeech(context);
        // The generic class speaks through TextToSpeech, and the shadow's listener is driven by
        // hand. The started list holds two entries because the record was not cleared after the
        // announcement above.
        assertEquals(1, speech.androidSay("Bonjour"));
        ShadowTextToSpeech shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Bonjour", shadow.getLastSpokenText());
        shadow.getUtteranceProgressListener().onStart("1");
        shadow.getUtteranceProgressListener().onError("1", -3);
        assertEquals(Arrays.asList("ttsUtteranceStarted(1)", "ttsUtteranceStarted(1)"), calls("ttsUtteranceStarted"));
        assertEquals(Arrays.asList("ttsEngineError(-3)"), calls("ttsEngineError"));

        // The older speech class, with a default locale that the engine does not support.
        new com.apple.atve.luna.LunaTextToSpeech(context);
        shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // onInit is fired by hand, and the test expects exactly one status report,
        // ttsEngineStatus(2, 0).
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadow.getUtteranceProgressListener().onStart("1");
        assertEquals(Arrays.asList("ttsEngineStatus(2, 0)"), calls("ttsEngineStatus"));
    }
}
