package com.apple.atve.lifecycle;

import com.apple.atve.generic.PlayerHelper;
import com.apple.atve.logger.Log;

/**
 * Started when the activity goes to the background: after a short delay it pauses playback, the
 * player's audio track and the engine. While another app uses FairPlay it acts at once.
 * terminate() cancels what is still pending.
 */
public class VideoShutDownThread extends Thread {
    private static final String TAG = "VideoShutDownThread";
    private static final long PAUSE_DELAY_MS = 2000;

    private final BaseActivity mActivity;
    private final PlayerHelper mPlayerHelper;
    private volatile boolean mIsAnotherAppUsingFairplay = false;
    private volatile boolean mTerminated = false;

    public VideoShutDownThread(BaseActivity activity, PlayerHelper playerHelper) {
        mActivity = activity;
        mPlayerHelper = playerHelper;
    }

    public void setIsAnotherAppUsingFairplay() {
        mIsAnotherAppUsingFairplay = true;
    }

    public void terminate() {
        mTerminated = true;
        interrupt();
    }

    @Override
    public void run() {
        if (!mIsAnotherAppUsingFairplay) {
            try {
                Thread.sleep(PAUSE_DELAY_MS);
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted before pausing");
                return;
            }
        }
        if (mTerminated) {
            return;
        }
        Log.d(TAG, "Pausing playback in the background");
        mPlayerHelper.audioPause();
        mActivity.injectPauseEvent();
    }
}
