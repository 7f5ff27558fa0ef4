/*
 * Plays a single progressive media URL with ExoPlayer on the supplied SurfaceView and reports
 * buffering, ready, ended, first-frame and error events to Native as numeric codes. Public calls
 * post their player work to the UI thread with runOnUiThread and return at once, so their boolean
 * result only says the request was queued. setUri builds a fresh player through initialize, and
 * the first READY state starts a self-rescheduling runnable that caches speed, position and
 * duration. The getters read those cached values instead of the player, and stopInternal releases
 * the player, stops the polling and zeroes the cache.
 */
package com.apple.atve.luna;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

public class ProgressiveDownloadPlayer implements Player.EventListener, VideoListener {
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;

    /**
     * Created by initialize, released and nulled by stopInternal; getters and setters use null to
     * mean no media is loaded.
     */
    private SimpleExoPlayer mPlayer = null;
    /**
     * Last playback state seen, so a READY event is handled only when the state actually changes.
     */
    private int mPlayerState;
    /**
     * True from initialize and after any BUFFERING event, so the end-of-buffering event is sent
     * once per buffering episode.
     */
    private boolean mBuffering;
    /**
     * Ensures the ready event and progress polling start only once per initialize.
     */
    private boolean mSentReady;
    private SurfaceView mPlayerSurface;
    private Activity mMainActivity;
    private Handler mProgressHandler = null;
    private Runnable mProgressRunnable = null;
    private Context mAppContext = null;
    /**
     * Cached values refreshed by the progress runnable; the duration may be C.TIME_UNSET until
     * known.
     */
    private float mSpeed = 0;
    private long mCurrentPositionMs = 0;
    private long mContentDurationMs = 0;

    public ProgressiveDownloadPlayer(SurfaceView surfaceview, Activity activity, Context appContext) {
        mMainActivity = activity;
        mPlayerSurface = surfaceview;
        mAppContext = appContext;
    }
    
    /**
     * A null surface tears playback down at once on the calling thread rather than posting to the
     * UI thread.
     */
    public void setVideoSurface(SurfaceView surfaceview) {
        if (surfaceview == null)
            stopInternal();
        
        mPlayerSurface = surfaceview;
    }
    
    /**
     * Runs inside setUri's UI-thread runnable, where runOnUiThread executes stopInternal
     * immediately, so the old player is released before the new one replaces it.
     */
    void initialize() {
        if (mPlayer != null)
            stop();
        
        mPlayerState = Player.STATE_IDLE;
        mPlayer = new SimpleExoPlayer.Builder(mAppContext).build();
        mPlayer.setVideoSurfaceView(mPlayerSurface);
        mPlayer.addListener(this);
        mPlayer.addVideoListener(this);
        // Handler with no looper argument binds to the current thread's looper, here the UI
        // thread, so the polling runs where the player lives.
        mProgressHandler = new Handler();
        mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                mSpeed = mPlayer.getPlaybackParameters().speed;
                mCurrentPositionMs = mPlayer.getCurrentPosition();
                mContentDurationMs = mPlayer.getContentDuration(); // may be C.TIME_UNSET
                mProgressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS);
            }
        };
        mBuffering = true;
        mSentReady = false;
    }
    
    private void stopInternal() {
        if (mPlayerSurface != null) {
            mPlayerSurface.getHolder().setKeepScreenOn(false);
        }
        if (mPlayer != null) {
            // Removing the callbacks stops the polling runnable from rescheduling itself against a
            // released player.
            mPlayer.release();
            mPlayer.setVideoSurfaceView(null);
            mPlayer = null;
        }
        
        if (mProgressHandler != null) {
            mProgressHandler.removeCallbacks(mProgressRunnable);
            mProgressHandler = null;
            mProgressRunnable = null;
        }
        
        // Zeroed so the getters report 0 once stopped.
        mSpeed = 0;
        mCurrentPositionMs = 0;
        mContentDurationMs = 0;
    }

    public void stop() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               stopInternal(); 
            }
        });
    }

    public boolean setUri(final String uriString, final double posInSeconds) {
        System.out.println("setUri: " + uriString + " posMs: " + posInSeconds);
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initialize();
                // Fallback when the package version name cannot be read; Util.getUserAgent then
                // builds the header from it.
                String userAgent = "com.apple.atve.progressivePlayer";
                try {
                    userAgent = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
                } catch (Exception e) {}
                Uri mediaUri = Uri.parse(uriString);
                DefaultExtractorsFactory extractorsFactory = 
                  new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
                // 8000 ms connect and read timeouts, with redirects between http and https
                // allowed.
                DefaultHttpDataSourceFactory httpFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(mAppContext, userAgent),
                    8000, 8000, true);
                DefaultDataSourceFactory dataSourceFactory =
                  new DefaultDataSourceFactory(mAppContext, httpFactory);
                ProgressiveMediaSource mediaSource =
                  new ProgressiveMediaSource.Factory(dataSourceFactory,
                        extractorsFactory).createMediaSource(mediaUri);
                // Seconds become whole milliseconds, e.g. 12.5 gives 12500; the cached position is
                // set so getCurrentPosition reports the start point before the first poll.
                long posMs = (long) (posInSeconds * 1000);
                mCurrentPositionMs = posMs;
                mPlayerSurface.getHolder().setKeepScreenOn(true);
                // Seeking before prepare makes playback begin at the requested position.
                mPlayer.seekTo(posMs);
                mPlayer.prepare(mediaSource, false, false);
            }
        });
        return true;
    }

    public float getRate() {
        if (mPlayer == null) {
            return 0.0f;
        }
        return mSpeed;
    }
    
    /**
     * Negative speeds are rejected; a positive speed starts playback at that rate with normal
     * pitch, and zero pauses while keeping the previous playback parameters.
     */
    public boolean setRate(final float speed) {
        if (mPlayer == null || speed < 0) {
            return false;
        }
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    return;
                }
                if (speed > 0) {
                    // Note that this is playing immediately.
                    mPlayer.setPlayWhenReady(true);
                    mPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1f, false));
                } else {
                    if (speed == 0) {
                        mPlayer.setPlayWhenReady(false);
                    }
                }
                mSpeed = speed;
            }
        });
        return true;
    }

    public boolean seekTo(double posInSeconds) {
        if (mPlayer == null) {
            return false;
        }
        final long posMs = (long) (posInSeconds * 1000);
        System.out.println("Seeking to " + posMs);
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    return;
                }
                mPlayer.seekTo(posMs);
                // Updated at once so position reads reflect the seek before the next poll.
                mCurrentPositionMs = posMs;
            }
        });
        return true;
    }

    public double getCurrentPosition() {
        if (mPlayer == null) {
            return 0;
        }
        return mCurrentPositionMs / 1000.0;
    }

    public boolean setVolume(final float vol) {
        if (mPlayer == null) {
            return false;
        }
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    return;
                }
                mPlayer.setVolume(vol);
            }
        });
        return true;
    }

    public double getDuration() {
        if (mPlayer == null) {
            return 0.0;
        }
        return mContentDurationMs / 1000.0;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        System.out.println("onPlayerStateChanged: " + playWhenReady
                + " playbackState: " + playbackState);
        // Code 3 carries the buffered percentage.
        if (playbackState == Player.STATE_BUFFERING) {
            mBuffering = true;
            Native.onProgressivePlayerStateChanged(3, mPlayer.getBufferedPercentage());
        } else if (playbackState == Player.STATE_READY && mPlayerState != playbackState) {
            if (mBuffering) {
                Native.onProgressivePlayerStateChanged(4, 100);
            }
            mBuffering = false;
            if (!mSentReady) {
                mContentDurationMs = mPlayer.getContentDuration(); // may be C.TIME_UNSET
                // The first poll runs after 200 ms, a fifth of the interval, and then every 1000
                // ms.
                mProgressHandler.postDelayed(mProgressRunnable, PROGRESS_UPDATE_INTERVAL_MS/5);
                Native.onProgressivePlayerStateChanged(1, 0);
                mSentReady = true;
            }
        } else if (playbackState == Player.STATE_ENDED) {
            Native.onProgressivePlayerStateChanged(5, 0);
        }
        mPlayerState = playbackState;
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        // A specific code goes out for a type value of 3 or a source error, and code 0 is sent
        // after it for every error.
        if (exception.type == 3) {
            Native.onProgressivePlayerError(6);
        } else if (exception.type == ExoPlaybackException.TYPE_SOURCE) {
            Native.onProgressivePlayerError(4);
        }
        Native.onProgressivePlayerError(0);
    }

    @Override
    public void onRenderedFirstFrame() {
        System.out.println("Rendered first frame :)\n");
        Native.onProgressivePlayerStateChanged(6, 0);
    }
    
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
}
