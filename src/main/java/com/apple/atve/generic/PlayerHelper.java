/*
 * Connects a native media player to Android, placing a SurfaceView for video and feeding an
 * AudioTrack stream for audio while reporting play, pause and stop to a media session. getInstance
 * keeps one shared instance, and later calls only swap its view and activity. Audio runs as setup,
 * then any mix of play, pause, flush, write and volume changes, then teardown; audioSetup releases
 * any earlier track and reuses its session id. The written-frame count and the last accepted
 * timestamp position and time are shared by write, flush, level and timestamp methods. Video
 * changes are posted to the UI thread and recompute the surface margins from the target window,
 * source size and blacking flag.
 */
package com.apple.atve.generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.session.PlaybackState;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.apple.atve.logger.Log;
import com.apple.atve.luna.LunaMediaSessionCompat;
import com.apple.atve.luna.MediaRenderInterface;
import com.apple.atve.luna.Native;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PlayerHelper implements MediaRenderInterface {
    private static final String TAG = "PlayerHelper";
    /**
     * Shared instance, set on the first getInstance call; nothing in this class resets it.
     */
    private static PlayerHelper sPlayerHelperSingleton = null;
    private LunaMediaSessionCompat mLunaMediaSession = null;

    /**
     * Frames handed to the track since the last setup or flush, seeded from the playback head so
     * it can be compared with it directly; audioWriteBuffer adds bytes divided by mFrameSize.
     */
    private int mNumFramesWritten = 0;
    /**
     * Bytes per frame for turning written bytes into frames: 2 times the channel count for 16-bit
     * PCM, otherwise 1, so compressed streams are counted in bytes.
     */
    private int mFrameSize = 0;
    /**
     * Session id taken from a released track and given to the next AudioTrack; it starts as
     * AUDIO_SESSION_ID_GENERATE, so the first track gets a fresh id.
     */
    private int mLastSessionId = AudioManager.AUDIO_SESSION_ID_GENERATE;

    /**
     * Result of reading the playback head; valid is false and position 0 when the track threw
     * IllegalStateException.
     */
    private class AudioHeadPosition {
        int position;
        boolean valid;
    }

    private AudioHeadPosition mAudioHeadPosition = null;
    private Activity mMainActivity;
    private SurfaceView mSurfaceView;
    private AudioTrack mAudioTrack;
    /**
     * Reused by audioPause, getValidTimestamp and audioGetTimestamp; audioGetTimestamp returns
     * this same object, so its fields change on later calls.
     */
    private AudioTimestamp mTimestamp;
    private Method mGetLatencyMethod;
    /**
     * Track buffer length in milliseconds, subtracted from the latency when a forced timestamp is
     * built; 0 with no track or an unhandled encoding.
     */
    private int mBufferCapacityMs;
    /**
     * Frame position and nanoTime of the last timestamp accepted by getValidTimestamp; a new
     * timestamp must pass both to be accepted.
     */
    private long mLastValidPosition;
    private long mLastValidTimestamp;
    /**
     * Target video rectangle in screen pixels; null until setVideoSurfaceBounds, and the first
     * layout with a known resolution fills it with the full screen.
     */
    private Rect mVideoWindow;
    /**
     * Source width and height, used only as a ratio; while null and not blacked, layout is
     * skipped.
     */
    private Point mVideoResolution;
    private boolean mVideoBlacked;
    private boolean mHasAudioFocus;

    private PlayerHelper(SurfaceView surfaceView, Activity mainActivity) {
        mSurfaceView = surfaceView;
        mMainActivity = mainActivity;

        mAudioTrack = null;
        mTimestamp = new AudioTimestamp();
        mGetLatencyMethod = null;
        mBufferCapacityMs = 0;
        mLastValidPosition = 0;
        mLastValidTimestamp = System.nanoTime();
        mVideoWindow = null;
        mVideoResolution = null;
        mVideoBlacked = false;
        mLunaMediaSession = new LunaMediaSessionCompat(mainActivity);
        // The session starts as stopped at position 0 until audioPlay or audioPause reports
        // otherwise.
        mLunaMediaSession.updatePlayBackState(PlaybackState.STATE_STOPPED, 0);
        // Focus is assumed held until the focus listener reports a transient loss.
        mHasAudioFocus = true;

        try {
            // Null parameter types select the no-argument getLatency; when it is absent the field
            // stays null and forced timestamps skip latency correction.
            mGetLatencyMethod = AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
        } catch (NoSuchMethodException e) {
            // Without getLatency, forced timestamps are not latency-compensated
        }

    }

    /**
     * On later calls the existing instance keeps its audio track, media session and layout state;
     * only the view and activity are replaced.
     */
    public static PlayerHelper getInstance(SurfaceView surfaceView, Activity mainActivity) {

        if (sPlayerHelperSingleton == null) {
            sPlayerHelperSingleton = new PlayerHelper(surfaceView, mainActivity);
        } else {
            sPlayerHelperSingleton.updatePlayerHelperParameters(surfaceView, mainActivity);
        }
        return sPlayerHelperSingleton;
    }

    private void updatePlayerHelperParameters(SurfaceView surfaceView, Activity mainActivity) {
        mSurfaceView = surfaceView;
        mMainActivity = mainActivity;
    }

    @Override
    public void enableScreensaver(final boolean enable) {
        // Keep-screen-on is the inverse of the flag, so enable=false keeps the display awake and
        // enable=true lets it sleep.
        mSurfaceView.getHolder().setKeepScreenOn(!enable);
    }

    @Override
    public String getAudioCodecName(String mimeType, int profile) {
        Log.d(TAG, "getAudioCodecName: MimeType: " + mimeType + " Profile " + profile);
        String codecStr = null;
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat format = new MediaFormat();
        // A profile of -1 adds no profile constraint, so any decoder for the MIME type can match.
        if (profile != -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
        }
        format.setString(MediaFormat.KEY_MIME, mimeType);

        codecStr = codecList.findDecoderForFormat(format);
        Log.d(TAG, "Codec String: " + codecStr);
        // findDecoderForFormat gives null when no decoder matches; it is mapped to an empty string
        // so callers never receive null.
        if (codecStr == null) {
            codecStr = "";
        }
        return codecStr;
    }

    @Override
    public String getVideoCodecName(String mimeType, int profile, int maxWidth, int maxHeight) {
        Log.d(TAG, "getVideoCodecName: MimeType: " + mimeType + " Profile " + profile + " maxWidth " + maxWidth + " maxHeight " + maxHeight);
        String codecStr = null;
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat format = new MediaFormat();
        if (profile != -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
        }
        format.setString(MediaFormat.KEY_MIME, mimeType);

        // Size limits are added only when both are positive; otherwise the match ignores
        // resolution.
        if (maxWidth > 0 && maxHeight > 0) {
            format.setInteger(MediaFormat.KEY_WIDTH, maxWidth);
            format.setInteger(MediaFormat.KEY_HEIGHT, maxHeight);
        }

        codecStr = codecList.findDecoderForFormat(format);
        Log.d(TAG, "Codec String: " + codecStr);
        if (codecStr == null) {
        	codecStr = "";
        }
        return codecStr;
    }

    @Override
    public void setVideoBlacking(final boolean muteVideo) {
        // Posted to the UI thread because it changes view layout; only real transitions act, so
        // repeating the current state does nothing.
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                System.out.println("setVideoBlacking: " + muteVideo);
                if (muteVideo && !mVideoBlacked) {
                    getDisplaySize();
                    mVideoBlacked = true;
                    setVideoSurfaceLayout();
                } else if (!muteVideo && mVideoBlacked) {
                    mVideoBlacked = false;
                    setVideoSurfaceLayout();
                }
            }
        });
    }

    /**
     * Reads the default display size in pixels through Display.getSize.
     */
    private Point getDisplaySize() {
        Display defaultDisplay = mMainActivity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        defaultDisplay.getSize(screenSize);
        return screenSize;
    }

    @Override
    public void setVideoAspectRatio(final int aspect_width,
        final int aspect_height) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                System.out.println("setVideoAspectRatio: (" + aspect_width + ", " + aspect_height + ")");
                // Stored as a Point whose x and y serve only as the aspect ratio for scaling.
                mVideoResolution = new Point(aspect_width, aspect_height);
                setVideoSurfaceLayout();
            }
        });
    }

    /**
     * Fits the source inside the window while keeping its aspect ratio, then centers it. Example:
     * window 1920x1080 and source 4:3 give scaleX 480 and scaleY 360, so scale 360, size
     * 1440x1080, left 240, top 0, right 1680, bottom 1080.
     */
    private void setVideoSurfaceLayout() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        Point screenSize = getDisplaySize();
        right = screenSize.x;
        bottom = screenSize.y;

        // Blacking needs no resolution; right stays at the screen width, so the right margin is 0
        // while the left margin is one pixel wider than the screen.
        if (mVideoBlacked) {
            System.out.println("setVideoSurfaceLayout: black.");
            // Push the surface just past the right edge of the screen
            left = screenSize.x + 1;
        } else {
            // Until an aspect ratio arrives there is nothing to scale, so the layout is left
            // unchanged.
            if (mVideoResolution == null)
                return;

            if (mVideoWindow == null) {
                mVideoWindow = new Rect(0, 0, screenSize.x, screenSize.y);
            }

            double scale;
            double scaleX = (double) mVideoWindow.width() / (double) mVideoResolution.x;
            double scaleY = (double) mVideoWindow.height() / (double) mVideoResolution.y;
            // Taking the smaller scale keeps the whole picture inside the window, leaving bars on
            // the other axis.
            scale = scaleX < scaleY ? scaleX : scaleY;

            int width = (int) ((double) mVideoResolution.x * scale);
            int height = (int) ((double) mVideoResolution.y * scale);

            // Each half is integer-divided before the window offset is added, so odd sizes can
            // shift the result by a pixel.
            left = mVideoWindow.width() / 2 - width / 2 + mVideoWindow.left;
            top = mVideoWindow.height() / 2 - height / 2 + mVideoWindow.top;
            right = left + width;
            bottom = top + height;
        }

        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        // Only RelativeLayout params are adjusted; with any other layout a warning is logged and
        // the surface keeps its place.
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
            System.out.println("setVideoSurfaceLayout: (" + left + ", " + top + ", " + right + ", " + bottom + ")");
            // Margins are measured from the display edges, so the right and bottom margins are the
            // screen size minus right and bottom; in the 4:3 example that gives 240, 0, 240, 0.
            lp.setMargins(left, top, screenSize.x - right, screenSize.y - bottom);
            mSurfaceView.setLayoutParams(lp);
            mSurfaceView.requestLayout();
        } else {
            Log.w("Unexpected Layout", "");
        }
    }

    @Override
    public void setVideoSurfaceBounds(int x, int y, int width, int height) {
        System.out.println("setVideoSurfaceBounds " + x + " " + y + " " + width + " " + height);

        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Width and height become Rect edges; the window is stored before the layout is
                // recomputed from it.
                mVideoWindow = new Rect(x, y, x + width, y + height);
                setVideoSurfaceLayout();
            }
        });
    }

    @Override
    public boolean audioSetup(String mimeType, int sampleRate, int channelCount, float volume) {
        // The earlier track's session id is kept so the new track joins the same audio session.
        if (mAudioTrack != null) {
            mLastSessionId = mAudioTrack.getAudioSessionId();
            mAudioTrack.release();
            mAudioTrack = null;
        }

        AudioManager audioManager = (AudioManager) mMainActivity.getSystemService(Context.AUDIO_SERVICE);
        // The focus result is only logged; setup continues even when focus is not granted.
        int audioFocusGranted = audioManager.requestAudioFocus(m_afChangeListener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN);

        if(audioFocusGranted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            Log.d("AudioFocus", "Taking focus");
        }

        audioManager.setMode(AudioManager.MODE_CURRENT);

        AudioFormat audioFormat = makeAudioFormat(mimeType, sampleRate, channelCount);
        int minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate, audioFormat.getChannelMask(), audioFormat.getEncoding());
        // Must be set before any write, because audioWriteBuffer divides by it.
        mFrameSize = 1;
        if (audioFormat.getEncoding() == AudioFormat.ENCODING_PCM_16BIT) {
            mFrameSize = 2 * channelCount;
        }
        // A 300 ms buffer, raised to the platform minimum when smaller. Example: 16-bit stereo at
        // 48000 Hz gives 57600 bytes.
        int bufferCapacity = calculateBufferSize(audioFormat, channelCount, 300/*ms*/);
        if (bufferCapacity < minBufferSize)
            bufferCapacity = minBufferSize;

        AudioAttributes att = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();

        mAudioTrack = new AudioTrack(att,
                               audioFormat,
                               bufferCapacity,
                               AudioTrack.MODE_STREAM,
                               mLastSessionId);

        // Computed from the final capacity, so a buffer raised to the minimum size reports more
        // than 300 ms.
        mBufferCapacityMs = getBufferCapacityInMs(audioFormat, channelCount, bufferCapacity);

        Log.i("audio", "setup - mime:" + mimeType + " sample rate:" + sampleRate + "channel count:" + channelCount);
        Log.i("audio", "setup - buffer size:" + bufferCapacity + " (" + mBufferCapacityMs + "ms.)");
	    Log.i("audio", "setup - volume:" + volume);

        mAudioTrack.setVolume(volume);

        // On failure the uninitialized track stays in mAudioTrack and is released by the next
        // setup or by teardown.
        boolean ready = mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED;
        Log.i("audio", "setup: " + ready);

        if (!ready) {
            return false;
        }

        // Counters restart for the new track so earlier positions cannot block its timestamps.
        mLastValidPosition = 0;
        mNumFramesWritten = 0;

        // Seeding the written count from the head position makes the queued level start at 0; a
        // failed read makes setup fail.
        mAudioHeadPosition = audioGetPlaybackHeadPosition();

        if (mAudioHeadPosition.valid) {
            mNumFramesWritten = mAudioHeadPosition.position;
        } else {
            Log.i("audio", "setup: Invalid audioPlaybackHeadPosition");
            return false;
        }

        return true;
    }

    @Override
    public void audioTeardown() {
        if (mAudioTrack != null) {
            // The session id is kept for the next setup even after teardown.
            mLastSessionId = mAudioTrack.getAudioSessionId();
            mAudioTrack.release();
            mAudioTrack = null;
            mBufferCapacityMs = 0;
        }

        //Removing Audio Focus
        AudioManager audioManager = (AudioManager) mMainActivity.getSystemService(Context.AUDIO_SERVICE);
        // Focus is abandoned whether or not a track existed; an IllegalArgumentException is logged
        // instead of thrown.
        try {
            audioManager.abandonAudioFocus(m_afChangeListener);
            Log.d("AudioFocus", "Releasing Audio Focus");
        } catch (IllegalArgumentException ex) {
            Log.e("AudioFocus", "Error with m_afChangeListener, value; " + m_afChangeListener.toString());
        }
    }

    @Override
    public void audioPlay() {
        // Without a track this is a no-op, as are pause and volume.
        if (mAudioTrack == null) return;
        try {
            mAudioTrack.play();

            // initial time for audio position
            mLastValidTimestamp = System.nanoTime();

            // Update the playback state
            mLunaMediaSession.updatePlayBackState(PlaybackState.STATE_PLAYING,
                                                  (long) Native.getPlayerPosition());

            Log.i("audio", "PLAY - " + mAudioTrack.getPlayState());
        } catch (IllegalStateException ex) {
            Log.e("audioPlay", "got IllegalStateException");
        }

    }

    @Override
    public void audioPause() {
        if (mAudioTrack == null) return;
        try {
            Log.i("audio", "PAUSE - " + mAudioTrack.getPlayState());

            // The frame position is captured before pausing, or 0 if the track has no timestamp,
            // so forced timestamps while paused report this position.
            mLastValidPosition = 0;
            if (mAudioTrack.getTimestamp(mTimestamp)) {
                mLastValidPosition = mTimestamp.framePosition;
            }
            mAudioTrack.pause();

            // Update the playback state
            mLunaMediaSession.updatePlayBackState(PlaybackState.STATE_PAUSED,
                                                  (long) Native.getPlayerPosition());

        } catch (IllegalStateException ex) {
            Log.e("audioPause", "got, IllegalStateException");
        }
    }

    @Override
    public void audioSetVolume(float volume) {
        if (mAudioTrack == null) return;
        try {
            mAudioTrack.setVolume(volume);
        } catch (IllegalStateException ex) {
            Log.e("audioSetVolume", "got IllegalStateException");
        }
    }

    @Override
    public void audioFlush() {
        Log.w("audio", "audioFlush numFramesWritten " + mNumFramesWritten + " mLastValidPosition " + mLastValidPosition);
        if (mAudioTrack == null) return;
        // The track is paused before flush because AudioTrack flushes only a stopped or paused
        // track.
        boolean wasPlaying = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (wasPlaying) {
            mAudioTrack.pause();
        }
        mAudioTrack.flush();

        // Cleared so the first timestamp after the flush is not rejected against the old position.
        mLastValidPosition = 0;

        mAudioHeadPosition = audioGetPlaybackHeadPosition();

        // If the head cannot be read, the written count becomes 0 and the track is not restarted,
        // even if it was playing.
        if (!mAudioHeadPosition.valid) {
            mNumFramesWritten = 0;
        } else {
            mNumFramesWritten = mAudioHeadPosition.position;

            if (wasPlaying) {
                mAudioTrack.play();
            }
        }
    }

    @Override
    public int audioWriteBuffer(ByteBuffer byteBuffer, int offset, int size) {

        // -6: audio track not set up
        if (mAudioTrack == null) return -6;

        ((Buffer) byteBuffer).position(offset);
        int written = mAudioTrack.write(byteBuffer, size, AudioTrack.WRITE_NON_BLOCKING);

        if (written < 0) {
            Log.w("audio", "failed to write data: " + written);
        } else {
            // Only the bytes actually taken are counted, so partial writes keep the frame count in
            // step with the track.
            mNumFramesWritten += written / mFrameSize;
        }
        return written;
    }

    /**
     * Returns the queued audio in milliseconds as frames written minus frames played, over the
     * sample rate.
     */
    public int audioGetLevelInMs() {
        if (mAudioTrack == null) return 0;
        // Compressed streams always report 0, since written counts bytes rather than frames for
        // them.
        if (mAudioTrack.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) {
            Log.w("audio", "report 0 level for bit streams");
            return 0;
        }

        int samplesPerSecond = mAudioTrack.getSampleRate();

            mAudioHeadPosition = audioGetPlaybackHeadPosition();

            int numFramesPlayed;

       if (mAudioHeadPosition.valid) {
            numFramesPlayed = mAudioHeadPosition.position;
       }
       else {
            Log.d("audio", "Returning 0 due to exception thrown");
            return 0;
       }

        // Example: 48000 frames written, 24000 played at 48000 Hz gives 24000 * 1000 / 48000 = 500
        // ms.
        int level = (mNumFramesWritten - numFramesPlayed) * 1000 / samplesPerSecond;
        // Before the head has moved the level is reported as 0, even if data is queued.
        if (numFramesPlayed == 0) {
            Log.d("audio", "Returning fake level 0 instead of calculated level " + level);
            return 0;
        } else {
            return level;
        }
    }

    @Override
    public AudioTimestamp audioGetTimestamp(boolean forceTimestamp) {
        if (mAudioTrack == null) return null;
        // The forced path always returns a timestamp, falling back to the last accepted or paused
        // position.
        if (forceTimestamp) {
            if (!getValidTimestamp(mTimestamp)) {
                mTimestamp.framePosition = mLastValidPosition;
            }

            // The timestamp is marked with the current time, not the track's own time.
            mTimestamp.nanoTime = System.nanoTime();

            if (mGetLatencyMethod != null) {
                try {
                    // getLatency returns in milliseconds
                    long latency = ((Integer) mGetLatencyMethod.invoke(mAudioTrack, (Object[]) null)).intValue();
                    Log.d("audio", "force timestamp (latency: " + latency + "ms.)");
                    // Convert nanoTime
                    mTimestamp.nanoTime += (latency - mBufferCapacityMs) * 1000000L; // ms to nanoseconds
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            return mTimestamp;
        } else {
            // The unforced path returns only a timestamp that moved forward in both position and
            // time, otherwise null.
            if (getValidTimestamp(mTimestamp)) {
                return mTimestamp;
            } else {
                return null;
            }
        }
    }

    public void setMediaSessionActive(boolean active) {
        Log.d("VoiceCommand", "setMediaSessionActive: " + active);
        mLunaMediaSession.setActive(active);
    }

    /**
     * Fills mTimestamp from the track and accepts it only if its frame position and nanoTime both
     * exceed the last accepted values, which it then records. Requires a non-null mAudioTrack.
     */
    public boolean getValidTimestamp(AudioTimestamp timestamp) {
        if (!mAudioTrack.getTimestamp(mTimestamp)) {
            return false;
        }
        if (mTimestamp.framePosition <= mLastValidPosition) {
            return false;
        }
        // The difference is compared instead of the raw values, as System.nanoTime ordering
        // requires.
        if (mTimestamp.nanoTime - mLastValidTimestamp <= 0) {
            return false;
        }
        mLastValidTimestamp = mTimestamp.nanoTime;
        mLastValidPosition = mTimestamp.framePosition;
        return true;
    }

    /**
     * Reports stopped when no track exists, so callers need no null check.
     */
    public int getAudioTrackPlayState() {
        if (mAudioTrack != null)
            return mAudioTrack.getPlayState();
        else
            return AudioTrack.PLAYSTATE_STOPPED;
    }

    /**
     * Maps a channel count to an output mask; 6 gives quad plus front center and LFE. Counts with
     * no case, including 2, 0 and above 8, fall back to stereo.
     */
    private static int getChannelMask(int channelCount) {
        int channelBitMask = AudioFormat.CHANNEL_OUT_STEREO;
        switch (channelCount) {
            case 1:
                channelBitMask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 3:
                channelBitMask = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 4:
                channelBitMask = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 5:
                channelBitMask = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 6:
                channelBitMask = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
                break;
            case 7:
                channelBitMask = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                break;
            case 8:
                channelBitMask = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_SIDE_LEFT
                        | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;
                break;
        }
        Log.i("audio", "channel mask: " + channelBitMask);
        return channelBitMask;
    }

    /**
     * Converts a duration to a byte capacity for the encoding; unhandled encodings get a fixed
     * 16384 bytes.
     */
    private int calculateBufferSize(AudioFormat audioFormat, int channelCount, int millisecond) {
        int bufferCapacity = 0;
        int encoding = audioFormat.getEncoding();
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT:
                int frameSize = channelCount * 2;
                // Rounds up to whole frames: 300 ms at 48000 Hz stereo is 57600 + 3 = 57603, / 4 =
                // 14400, * 4 = 57600 bytes.
                bufferCapacity = (millisecond * audioFormat.getSampleRate() * frameSize / 1000 + frameSize - 1) / frameSize * frameSize;
                break;
            case AudioFormat.ENCODING_AC3:
            case AudioFormat.ENCODING_E_AC3:
                // Uses the sample rate as bytes per second and rounds up to a multiple of 1024:
                // 300 ms at 48000 Hz gives 14400, rounded to 15360.
                bufferCapacity = ((millisecond * audioFormat.getSampleRate() / 1000 + 1023) / 1024) * 1024;
                break;
            default:
                bufferCapacity = 16384; /* a large enough number */
                Log.w("audio", "Capacity is 16KB for unhandled encoding type: " +
                               audioFormat.getEncoding());
        }

        return bufferCapacity;
    }

    /**
     * Reverses calculateBufferSize: 57600 PCM bytes at 48000 Hz stereo is 300 ms, and 15360 AC3
     * bytes is 320 ms; other encodings give 0.
     */
    private int getBufferCapacityInMs(AudioFormat audioFormat, int channelCount, int bufferCapacity) {
        int encoding = audioFormat.getEncoding();
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT:
                {
                    int frameSize = channelCount * 2;
                    return ((bufferCapacity * 1000) / frameSize) / audioFormat.getSampleRate();
                }
            case AudioFormat.ENCODING_AC3:
            case AudioFormat.ENCODING_E_AC3:
            {
                // Convert the buffer size to milliseconds.
                return (bufferCapacity * 1000) / audioFormat.getSampleRate();
            }
            default:
                Log.w("audio", "Capacity is 0 for unhandled encoding type: " + audioFormat.getEncoding());
                return 0;
        }
    }

    /**
     * AC3 and E-AC3 MIME types keep their encodings; every other MIME type is treated as 16-bit
     * PCM.
     */
    private static AudioFormat makeAudioFormat(String mimeType, int sampleRate, int channelCount) {
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AC3)) {
            encoding = AudioFormat.ENCODING_AC3;
        } else if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_EAC3)) {
            encoding = AudioFormat.ENCODING_E_AC3;
        } else {
            Log.w("audio", "unknown encoding, default to PCM");
        }

        Log.i("audio", mimeType + ": " + encoding);
        int channelBitMask = getChannelMask(channelCount);
        
        return new AudioFormat.Builder()
                              .setEncoding(encoding)
                              .setChannelMask(channelBitMask)
                              .setSampleRate(sampleRate)
                              .build();
    }

    /**
     * Only IllegalStateException is caught, so callers must ensure mAudioTrack is non-null first.
     */
    private AudioHeadPosition audioGetPlaybackHeadPosition() {

        AudioHeadPosition audioHeadPosition = new AudioHeadPosition();
        try {
            audioHeadPosition.position = mAudioTrack.getPlaybackHeadPosition();
            audioHeadPosition.valid = true;
        } catch (IllegalStateException ex) {
        	Log.e("AudioFocus", "IllegalStateException with mAudioTrack.getPlaybackHeadPosition()");
            //Fallback for playbackHeadPositon
            audioHeadPosition.position = 0;
            audioHeadPosition.valid = false;
        }
        return audioHeadPosition;
    }


    //Audio Focus code start here

    AudioManager.OnAudioFocusChangeListener m_afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // Only a transient loss clears the flag and only a full gain sets it; other changes, such
        // as permanent loss or ducking, are just logged.
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                mHasAudioFocus = false;
            }
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mHasAudioFocus = true;
            }
            Log.d("AudioFocus", "focusChange value " + focusChange);
        }
    };

    /**
     * Reflects the last focus event seen by the listener; true until a transient loss arrives.
     */
    public boolean hasAudioFocus(){
        return mHasAudioFocus;
    }
}
