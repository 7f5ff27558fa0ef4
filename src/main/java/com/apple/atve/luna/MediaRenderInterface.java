/*
 * Media output callbacks handed to native code, together with a video Surface, through
 * Native.mediaRegisterVideo: video bounds, blacking and aspect ratio, an audio sink that is set
 * up, fed, paused, flushed, timed and torn down, codec name lookup by MIME type and fourcc, and
 * screensaver control.
 */
package com.apple.atve.luna;

import android.media.AudioTimestamp;

import java.nio.ByteBuffer;

public interface MediaRenderInterface {
    public void setVideoSurfaceBounds(int left, int top, int width, int height);
    public void setVideoBlacking(boolean blacking);
    public void setVideoAspectRatio(int numerator, int denominator);

    public void  audioSetVolume(float volume);
    public void  audioFlush();
    public void  audioPause();
    public void  audioPlay();
    public boolean audioSetup(
        String codecName,
        int sampleRate,
        int channels,
        float initialVolume);
    public int audioWriteBuffer(
        ByteBuffer buffer,
        int offset,
        int size);

    /**
     * android.media.AudioTimestamp pairs a framePosition with a nanoTime, so the caller can relate
     * written audio frames to system time.
     */
    public AudioTimestamp audioGetTimestamp(boolean isPreciseTimestampEnabled);
    public void audioTeardown();

    public String getVideoCodecName(String mimeType, int fourcc, int videoWidthInPixels, int videoHeightInPixels);
    public String getAudioCodecName(String mimeType, int fourcc);
    
    public void enableScreensaver(boolean enable);
}
