/*
 * Wraps the platform audio and display services for a player: it sizes the video SurfaceView
 * through RelativeLayout margins and drives a streaming AudioTrack fed with PCM, AC3 or E-AC3
 * data. The video methods post their work to the UI thread and share mLayoutMargins and
 * mVideoBlacked, so blacking can shrink the surface and a later unblack can restore the last
 * requested bounds. The audio methods expect audioSetup first, then play, pause, flush, write and
 * timestamp calls, and audioTeardown last. Timestamp reads only accept positions that move forward
 * from mLastValidPosition and mLastValidTimestamp, which pause, flush and setup reset.
 */
package com.apple.atve.luna;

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
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PlayerHelper {
    private SurfaceView mSurfaceView;
    private Activity mMainActivity;

    private AudioTrack mAudioTrack;
    private AudioTimestamp mTimestamp;
    /**
     * Holds AudioTrack.getLatency when the platform exposes it, else stays null and forced
     * timestamps get no latency shift.
     */
    private Method mGetLatencyMethod;
    /**
     * Playable length of the track buffer in ms, from getBufferCapacityInMs; subtracted from the
     * latency in forced timestamps and 0 after teardown.
     */
    private int mBufferCapacityMs;
    /**
     * Highest frame position accepted so far; also the fallback position for forced timestamps,
     * set at pause and zeroed by setup and flush.
     */
    private long mLastValidPosition;
    /**
     * nanoTime of the last accepted timestamp; a new one must be strictly later to be accepted.
     */
    private long mLastValidTimestamp;

    // Last layout-specified rect.  This is to restore the full-screen layout when we
    // show video again after outputting a tiny video to blacken it.  When null, no
    // full-screen layout params were defined.
    private Rect mLayoutMargins;
    /**
     * True while the surface is shrunk to 1x1; while set, setVideoSurfaceLayout ignores every
     * layout request.
     */
    private boolean mVideoBlacked;

    public PlayerHelper(SurfaceView surfaceview, Activity activity) {
        mSurfaceView = surfaceview;
        mMainActivity = activity;

        mAudioTrack = null;
        mTimestamp = new AudioTimestamp();
        mGetLatencyMethod = null;
        mBufferCapacityMs = 0;
        mLastValidPosition = 0;
        mLastValidTimestamp = System.nanoTime();

        mLayoutMargins = null;
        mVideoBlacked = false;

        try {
            mGetLatencyMethod = AudioTrack.class.getMethod("getLatency");
        } catch (NoSuchMethodException e) {
        }
    }
    
    /**
     * The flag is inverted: allowing the screensaver clears keep-screen-on on the surface holder,
     * and disallowing it sets it.
     */
    public void enableScreensaver(boolean enabled){
        mSurfaceView.getHolder().setKeepScreenOn(!enabled);
    }
    

    public String getCodecNameForMimetype(String mimeType) {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        // Asks for a decoder that handles a 1280x720 video of this MIME type; an empty string
        // instead of null tells the caller none was found.
        String res = mcl.findDecoderForFormat(MediaFormat.createVideoFormat(mimeType, 1280, 720));
        Log.d("getCodecNameForMimetype", mimeType + " => " + res);
        if (res == null) {
            return "";
        }
        return res;
    }  

    // Used to remove the video surface when playing audio-only content
    // to remove unwanted static noise
    public void setVideoBlacking(final boolean muteVideo) {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("setVideoBlacking: " + muteVideo);
                // Each branch runs only on a real change of state, so repeated calls with the same
                // value do nothing.
                if (muteVideo && !mVideoBlacked) {
                    // Use a tiny video surface, 1px by 1px, to blacken screen and remove
                    // as much processing power as possible from playing hidden video frames
                    Point size = getDisplaySize();
                    // Margins of display width and height on the left and top plus 1 on the right
                    // and bottom leave a 1x1 surface; mVideoBlacked is set only after this call
                    // because setVideoSurfaceLayout refuses to change layout once it is true.
                    setVideoSurfaceLayout(size.x, size.y, 1, 1);
                    mVideoBlacked = true;
                } else if (!muteVideo && mVideoBlacked) {
                    // Cleared before the restore, or setVideoSurfaceLayout would drop the restore
                    // call.
                    mVideoBlacked = false;
                    if (mLayoutMargins != null) {
                        setVideoSurfaceLayout(mLayoutMargins.left, mLayoutMargins.top,
                                              mLayoutMargins.right, mLayoutMargins.bottom);
                    }
                }
            }
        });
    }

    private Point getDisplaySize() {
        Display display = mMainActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Fits the given aspect ratio inside the display and centres it; on a 1920x1080 display with
     * 4:3, scaleHeight 360 beats scaleWidth 480, giving a 1440x1080 surface at x 240, y 0.
     */
    public void setVideoAspectRatio(int aspectWidth, int aspectHeight) {
        final int width = aspectWidth;
        final int height = aspectHeight;
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point size = getDisplaySize();
                double scaleHeight = (double) size.y / height;
                double scaleWidth = (double) size.x / width;
                double scale = scaleHeight < scaleWidth ? scaleHeight : scaleWidth;
                int w = (int) (width * scale);
                int h = (int) (height * scale);
                setVideoSurfaceBounds(size.x / 2 - w / 2, size.y / 2 - h / 2, w, h);
            }
        });
    }

    /**
     * The four values are RelativeLayout margins, not a rectangle: right and bottom are distances
     * from the display edges.
     */
    private void setVideoSurfaceLayout(int x, int y, int right, int bottom) {
        if (mVideoBlacked) {
            return;
        }
        ViewGroup.LayoutParams lvp = mSurfaceView.getLayoutParams();
        if (lvp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lvp;
            lp.setMargins(x, y, right, bottom);
            mSurfaceView.setLayoutParams(lp);
        } else {
            Log.w("Unexpected Layout", "");
        }
    }

    public void setVideoSurfaceBounds(final int x, final int y, final int width, final int height) {
        System.out.println("setVideoSurfaceBounds2 " + x + " " + y + " " + width + " " + height);
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point size = getDisplaySize();
                // Recorded even while blacked, so unblacking restores the most recent bounds
                // rather than the ones current at blacking time.
                mLayoutMargins = new Rect(x, y, size.x - x - width, size.y - y - height);
                // Converts width and height to right and bottom margins; for a 1920x1080 display,
                // x 100, y 50, 800x600 gives right 1020 and bottom 430.
                setVideoSurfaceLayout(x, y, size.x - x - width, size.y - y - height);
            }
        });
    }
    
    /**
     * Only logs focus changes; it is kept as a field because abandonAudioFocus must receive the
     * same listener that requestAudioFocus was given.
     */
    AudioManager.OnAudioFocusChangeListener m_afChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.d("AudioFocus", "focusChange value " + focusChange);
            }
        };

    /**
     * Replaces any existing track, requests focus, then builds a streaming track whose buffer is
     * the larger of the platform minimum and a 300 ms target; returns whether the new track
     * reached STATE_INITIALIZED.
     */
    public boolean audioSetup(String mimeType, int rate, int channels) {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }

        // try to take audio focus. This prevents playback from taking place
        // while phonecalls, notifications, and other media playback is happening
        // on the device.
        AudioManager audioManager = (AudioManager) mMainActivity.getSystemService(Context.AUDIO_SERVICE);
        
        // request audio focus for music streaming
        int result = audioManager.requestAudioFocus(m_afChangeListener,
                                                      AudioManager.STREAM_MUSIC,
                                                      AudioManager.AUDIOFOCUS_GAIN);
        // Playback setup continues whether or not focus is granted; the result is only logged.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AudioFocus", "Taking focus");
        }
        audioManager.setMode(AudioManager.MODE_CURRENT);

        // The maximum buffer duration in ms. 
        // The actual available buffer size is the maximum between 
        // the device/Android minimum buffer size and the duration *rate*channel.
        int maxBufferDurationMs = 300;

        AudioFormat audioFormat = makeAudioFormat(mimeType, rate, channels);
        int androidMinimumBufferSize = AudioTrack.getMinBufferSize(rate, audioFormat.getChannelMask(), audioFormat.getEncoding());
        int targetBufferSize = calculateBufferSize(audioFormat, channels, maxBufferDurationMs);
        int bufferSize = targetBufferSize < androidMinimumBufferSize ? androidMinimumBufferSize : targetBufferSize;

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();

        // A new session id is generated for each track.
        mAudioTrack = new AudioTrack(audioAttributes, audioFormat, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        mBufferCapacityMs = getBufferCapacityInMs(audioFormat, channels, bufferSize);

        Log.i("audio", "setup - mime:" + mimeType + " sample rate:" + rate + "channel count:" + channels);
        Log.i("audio", "setup - buffer size:" + bufferSize + " (" + mBufferCapacityMs + "ms.)");
        mAudioTrack.setVolume(AudioTrack.getMaxVolume());

        boolean isAudioTrackInitialized = mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED;
        // A fresh track starts counting frames again, so the accepted position is reset to let its
        // first timestamps through.
        mLastValidPosition = 0;
        Log.i("audio", "setup: " + isAudioTrackInitialized);
        return isAudioTrackInitialized;
    }

    /**
     * Focus is abandoned even when no track exists, and an IllegalArgumentException from the
     * listener is logged instead of thrown.
     */
    public void audioTeardown() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
            mBufferCapacityMs = 0;
        }

        AudioManager audioManager = (AudioManager) mMainActivity.getSystemService(Context.AUDIO_SERVICE);
        try {
            audioManager.abandonAudioFocus(m_afChangeListener);
            Log.d("AudioFocus", "Releasing Audio Focus");
        } catch (IllegalArgumentException ex) {
            Log.e("AudioFocus", "Error with m_afChangeListener, value; " +
                  m_afChangeListener.toString());
        }
    }

    public void audioPlay() {
        if (mAudioTrack == null) {
            return;
        }
        try {
            mAudioTrack.play();
            // Restarts the time baseline so the first timestamp after play only needs to be later
            // than now.
            mLastValidTimestamp = System.nanoTime();
            Log.i("audio", "PLAY - " + mAudioTrack.getPlayState());
        } catch (IllegalStateException e) {
            Log.e("audioPlay", "got IllegalStateException");
        }
    }

    public void audioPause() {
        if (mAudioTrack == null) {
            return;
        }
        try {
            Log.i("audio", "PAUSE - " + mAudioTrack.getPlayState());
            // Zeroed first so that a failed getTimestamp leaves 0 rather than a stale position.
            mLastValidPosition = 0;
            if (mAudioTrack.getTimestamp(mTimestamp)) {
                // The frame position at pause becomes the fallback that forced timestamps report
                // while paused.
                mLastValidPosition = mTimestamp.framePosition;
            }
            mAudioTrack.pause();
        } catch (IllegalStateException e) {
            Log.e("audioPause", "got, IllegalStateException");
        }
    }
          
    public void audioSetVolume(float volume) {
        if (mAudioTrack == null) {
            return;
        }
        try {
            mAudioTrack.setVolume(volume);
        } catch (IllegalStateException e) {
            Log.e("audioSetVolume", "got IllegalStateException");
        }
    }

    public void audioFlush() {
        if (mAudioTrack == null) {
            return;
        }
      
        // AudioTrack.flush only discards data when the track is paused or stopped, so a playing
        // track is paused around the flush and then resumed.
        boolean isPlaying = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (isPlaying) {
            mAudioTrack.pause();
        }
        mAudioTrack.flush();
        // Reset so timestamps after the flush, whose positions may be lower than before, can be
        // accepted again.
        mLastValidPosition = 0;

        if (isPlaying) {
            mAudioTrack.play();
        }
    }
    
    /**
     * Returns -6 without a track; otherwise the non-blocking write returns the bytes taken, which
     * can be fewer than size, or a negative error code.
     */
    public int audioWriteBuffer(ByteBuffer audioBuffer, int offset, int size) {
        if (mAudioTrack == null) {
            return -6;
        }
        ((Buffer) audioBuffer).position(offset);
            
        int result = mAudioTrack.write(audioBuffer, size, AudioTrack.WRITE_NON_BLOCKING);
        if (result < 0) {
            Log.w("audio", "failed to write data: " + result);
        }
        return result;
    }

    /**
     * Returns current timestamp from the audio track.
     * IMPORTANT: this function can skip track time and must only be used if duration-exact accuracy isn't needed.
     */
    public AudioTimestamp audioGetTimestamp(boolean needsForce) {
        if (mAudioTrack == null) {
            return null;
        }

        // A forced timestamp is always returned: a fresh position if one was accepted, else the
        // last valid position, stamped with the current time.
        if (needsForce) {
            if (!getValidTimestamp(mTimestamp)) {
                mTimestamp.framePosition = mLastValidPosition;
            }
            mTimestamp.nanoTime = System.nanoTime();
            if (mGetLatencyMethod != null) {
                try {
                    // getLatency returns ms; e.g. latency 350 with a 300 ms buffer moves nanoTime
                    // 50 ms, 50,000,000 ns, later.
                    long latency = (Integer) mGetLatencyMethod.invoke(mAudioTrack, (Object[]) null);
                    Log.d("audio", "force timestamp (latency: " + latency + "ms.)");
                    mTimestamp.nanoTime += (latency - mBufferCapacityMs) * 1000000;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return mTimestamp;
            
        } else if (getValidTimestamp(mTimestamp)) {
            return mTimestamp;
        } else {
            return null;
        }
    }
    
    /**
     * Reads into mTimestamp and accepts it only if both frame position and nanoTime are strictly
     * past the last accepted values, then records them; needs a non-null mAudioTrack, which every
     * caller checks first.
     */
    public boolean getValidTimestamp(AudioTimestamp t) {
        if (mAudioTrack.getTimestamp(mTimestamp)) {
            if (mTimestamp.framePosition <= mLastValidPosition) {
                return false;
            }
            if (mTimestamp.nanoTime - mLastValidTimestamp <= 0) {
                return false;
            }
            
            mLastValidTimestamp = mTimestamp.nanoTime;
            mLastValidPosition = mTimestamp.framePosition;
            return true;
        } 
        return false;
    }

	/**
	 * Reports stopped when no track exists.
	 */
	public int getAudioTrackPlayState(){
		if(mAudioTrack != null)
			return mAudioTrack.getPlayState();
		else
			return AudioTrack.PLAYSTATE_STOPPED;
	}
	/**
	 * Maps a channel count of 1 to 8 to an output mask; any other count keeps the stereo default.
	 */
	private static int getChannelMask(int channels) {
        int config = AudioFormat.CHANNEL_OUT_STEREO;
        switch(channels) {
            case 1:
                config = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                config = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 3:
                config = AudioFormat.CHANNEL_OUT_STEREO | 
                         AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 4: 
                config = AudioFormat.CHANNEL_OUT_STEREO |
                         AudioFormat.CHANNEL_OUT_BACK_LEFT | 
                         AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 5:
                config = AudioFormat.CHANNEL_OUT_STEREO |
                         AudioFormat.CHANNEL_OUT_FRONT_CENTER | 
                         AudioFormat.CHANNEL_OUT_BACK_LEFT | 
                         AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 6:
                config = AudioFormat.CHANNEL_OUT_STEREO |
                         AudioFormat.CHANNEL_OUT_FRONT_CENTER | 
                         AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | 
                         AudioFormat.CHANNEL_OUT_BACK_LEFT |
                         AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 7:
                config = AudioFormat.CHANNEL_OUT_STEREO |
                         AudioFormat.CHANNEL_OUT_FRONT_CENTER | 
                         AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | 
                         AudioFormat.CHANNEL_OUT_BACK_LEFT |
                         AudioFormat.CHANNEL_OUT_BACK_RIGHT |
                         AudioFormat.CHANNEL_OUT_BACK_CENTER;
                break;
            case 8:
                config = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                break;
        }
        Log.i("audio", "channel mask: " + config);
        return config;
    }
    
    /**
     * Target buffer bytes for durationMs; 16-bit PCM rounds up to whole frames, e.g. 300 ms at
     * 48000 Hz stereo gives 57600 bytes, a multiple of the 4-byte frame.
     */
    private int calculateBufferSize(AudioFormat audioFormat, int channels, int durationMs) {
        int bufferSize = 0;
        switch (audioFormat.getEncoding()) {
            case AudioFormat.ENCODING_PCM_16BIT:
                int frameSize = 2 * channels;
                bufferSize = (durationMs * audioFormat.getSampleRate() * channels 
                              * 2 / 1000 + frameSize - 1) / frameSize * frameSize;
                break;
                
            case AudioFormat.ENCODING_AC3:
            case AudioFormat.ENCODING_E_AC3:
            {
                // Rounds up to the nearest multiple of 1,024 bytes.
                bufferSize = (durationMs * audioFormat.getSampleRate() / 1000 
                              + 1024 - 1) 
                             / 1024 * 1024;
                break;
            }
            default:
                Log.w("audio", "Capacity is 16KB for unhandled encoding type: " + audioFormat.getEncoding());
                bufferSize = 16*1024;
                break;
        }
        return bufferSize;
    }

    /**
     * Inverse of calculateBufferSize; 57600 PCM bytes at 48000 Hz stereo give 300 ms, and 15360
     * AC3 bytes at 48000 give 320 ms.
     */
    private int getBufferCapacityInMs(AudioFormat audioFormat, int channels, int bufferSize) {
        int capacity = 0;
        switch (audioFormat.getEncoding()) {
            case AudioFormat.ENCODING_PCM_16BIT:
                capacity = bufferSize * 1000 / (2 * channels * audioFormat.getSampleRate());
                break;
                
            case AudioFormat.ENCODING_AC3:
            case AudioFormat.ENCODING_E_AC3:
                // buffer size / bytes per second
                // note that bytes per second varies with the number of channels;
                // unclear how to factor this in to buffer size calculation.
                capacity = bufferSize * 1000 / audioFormat.getSampleRate();
                break;
                
            default:
                Log.w("audio", "Capacity is 0 for unhandled encoding type: " + audioFormat.getEncoding());
                // With a capacity of 0, forced timestamps add the full latency without any buffer
                // offset.
                capacity = 0;
                break;
        }
        return capacity;
    }

    /**
     * Any MIME type other than AC3 or E-AC3 is treated as 16-bit PCM.
     */
    private static AudioFormat makeAudioFormat(String mimeType, int rate, int channels) {
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AC3)) {
            encoding = AudioFormat.ENCODING_AC3;
        } else if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_EAC3)) {
            encoding = AudioFormat.ENCODING_E_AC3;
        } else {
            Log.w("audio", "unknown encoding, default to PCM");
        }
        Log.i("audio", mimeType + ": " + encoding);

       int channelConfig = getChannelMask(channels);
        return new AudioFormat.Builder()
                .setEncoding(encoding)
                .setChannelMask(channelConfig)
                .setSampleRate(rate)
                .build();
    }
}
